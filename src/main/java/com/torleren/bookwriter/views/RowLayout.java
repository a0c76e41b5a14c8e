/*
 * Lays out visible children left to right, wrapping to a new row when the next child would not fit
 * in the width. onMeasure measures each child, groups them into rows, and sizes the layout from
 * the widest row and the summed row heights plus spacing. It stores those rows for onLayout, which
 * repeats the wrap test while placing children and reads each row's height to step down. onLayout
 * therefore needs a prior measure pass, and the two wrap rules must stay in step for the row
 * heights to line up. Children marked GONE take part in neither pass.
 */
package com.torleren.bookwriter.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.torleren.res.Styleable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class RowLayout extends ViewGroup {
    /**
     * Rows from the latest measure pass; onLayout reads their heights to move between rows.
     */
    private List rows = Collections.emptyList();
    final private int verticalSpacing;
    final int horizontalSpacing;

    public RowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray customAttributes = context.obtainStyledAttributes(attrs, Styleable.RowLayoutStyles);

        // Index 0 of the styled attributes is horizontal spacing and index 1 vertical; unset
        // values default to 10 and 5 pixels.
        horizontalSpacing = customAttributes.getDimensionPixelSize(0, 10);
        verticalSpacing = customAttributes.getDimensionPixelSize(1, 5);

        // Returns the TypedArray to the framework once both values are read; it must not be used
        // afterwards.
        customAttributes.recycle();
    }
    public RowLayout(Context context) {
        super(context);
        verticalSpacing = 5;
        horizontalSpacing = 10;
    }
    public RowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray customAttributes = context.obtainStyledAttributes(attrs, Styleable.RowLayoutStyles);

        horizontalSpacing = customAttributes.getDimensionPixelSize(0, 10);
        verticalSpacing = customAttributes.getDimensionPixelSize(1, 5);

        customAttributes.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // Padding is subtracted so rows wrap inside the content area.
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec) - getHorizontalPadding();
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec) - getVerticalPadding();

        List rows = new ArrayList();
        // The first row exists before the loop, so even with no children there is one row, which
        // onLayout's first next() relies on.
        RowLine currentRow = new RowLine(this, widthSize, widthMode);
        rows.add(currentRow);

        for (View child : (List<View>) getVisibleChildren()) {
            LayoutParams lp = child.getLayoutParams();
            int childWidthSpec = makeChildMeasureSpec(lp.width, widthSize, widthMode);
            int childHeightSpec = makeChildMeasureSpec(lp.height, heightSize, heightMode);
            child.measure(childWidthSpec, childHeightSpec);

            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();

            // A child is always added: when the current row would overflow, it becomes the first
            // child of a fresh row.
            if (currentRow.wouldOverflow(childWidth)) {
                currentRow = new RowLine(this, widthSize, widthMode);
                rows.add(currentRow);
            }

            currentRow.addChild(childWidth, childHeight);
        }

        int totalHeight = 0;
        int maxRowWidth = 0;
        // Spacing goes only between rows, e.g. heights 30, 40 and 20 with spacing 5 give
        // 30+5+40+5+20 = 100.
        for (int i = 0; i < rows.size(); i++) {
            RowLine row = (RowLine) rows.get(i);

            totalHeight += row.getRowHeight();
            if (i < rows.size() - 1) {
                totalHeight += verticalSpacing;
            }

            maxRowWidth = Math.max(maxRowWidth, row.getRowWidth());
        }

        // An EXACTLY spec is used as given; otherwise the size wraps the content plus padding.
        int width = widthMode == MeasureSpec.EXACTLY ? MeasureSpec.getSize(widthMeasureSpec)
                                                    : getHorizontalPadding() + maxRowWidth;
        int height = heightMode == MeasureSpec.EXACTLY ? MeasureSpec.getSize(heightMeasureSpec)
                                                       : getVerticalPadding() + totalHeight;

        setMeasuredDimension(width, height);

        // Stored unmodifiable, so onLayout only reads it.
        this.rows = Collections.unmodifiableList(rows);
    }

    /**
     * MATCH_PARENT becomes EXACTLY the parent's content size, WRAP_CONTENT becomes AT_MOST that
     * size (or UNSPECIFIED when the parent is unspecified), and a fixed size becomes EXACTLY
     * itself, e.g. 48 px gives EXACTLY 48.
     */
    private static int makeChildMeasureSpec(int childDimension, int parentSize, int parentMode) {
        if (childDimension == LayoutParams.MATCH_PARENT) {
            return MeasureSpec.makeMeasureSpec(parentSize, MeasureSpec.EXACTLY);
        } else if (childDimension == LayoutParams.WRAP_CONTENT) {
            int mode = parentMode == MeasureSpec.UNSPECIFIED ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST;
            return MeasureSpec.makeMeasureSpec(parentSize, mode);
        } else {
            return MeasureSpec.makeMeasureSpec(childDimension, MeasureSpec.EXACTLY);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Right edge of the content area, in this view's own coordinates.
        int maxWidth = getMeasuredWidth() - getPaddingRight();

        int left = getPaddingLeft();
        int top = getPaddingTop();

        Iterator rowIter = rows.iterator();
        RowLine currentRow = (RowLine) rowIter.next();

        for (View child : (List<View>) getVisibleChildren()) {
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();

            // Same wrap test as measurement: the next child moves down by the current row's height
            // plus vertical spacing.
            if (left + width > maxWidth) {
                left = getPaddingLeft();
                top += currentRow.rowHeight + verticalSpacing;

                // The hasNext guard keeps the last row current if layout wraps more often than
                // measurement did.
                if (rowIter.hasNext()) {
                    currentRow = (RowLine) rowIter.next();
                }
            }

            child.layout(left, top, left + width, top + height);
            left += width + horizontalSpacing;
        }
    }

    /**
     * Builds a fresh list of the children not GONE, in child order; INVISIBLE children still take
     * space.
     */
    private List getVisibleChildren() {
        List children = new ArrayList();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                children.add(child);
            }
        }
        return children;
    }

    private int getVerticalPadding() {
        return getPaddingTop() + getPaddingBottom();
    }

    private int getHorizontalPadding() {
        return getPaddingLeft() + getPaddingRight();
    }
}
