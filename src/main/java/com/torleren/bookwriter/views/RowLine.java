/*
 * Accumulates one row's width and height during RowLayout's measuring pass. wouldOverflow tests a
 * child against the current row before addChild commits it. Spacing is added only between
 * children, never after the last one, so rowWidth is the row's exact content width.
 */
package com.torleren.bookwriter.views;

import android.view.View.MeasureSpec;

/**
 * One row of a RowLayout while measuring. Its wrap test is the one onLayout uses: a child goes to
 * the next row when it would end past the available width.
 */
final class RowLine {
    private final RowLayout layout;
    private final int maxWidth;
    private final int widthMode;
    /**
     * Where the next child would start: the row width plus one spacing, or 0 while empty.
     */
    private int nextLeft = 0;
    private int rowWidth = 0;
    int rowHeight = 0;

    RowLine(RowLayout layout, int maxWidth, int widthMode) {
        this.layout = layout;
        this.maxWidth = maxWidth;
        this.widthMode = widthMode;
    }

    /**
     * Even on an empty row a child wider than maxWidth reports overflow, because nextLeft is 0 and
     * the child alone exceeds the limit.
     */
    boolean wouldOverflow(int childWidth) {
        // An unspecified width never wraps.
        return widthMode != MeasureSpec.UNSPECIFIED && nextLeft + childWidth > maxWidth;
    }

    void addChild(int childWidth, int childHeight) {
        // With horizontal spacing 8, adding widths 50 then 30 gives rowWidth 50 and nextLeft 58,
        // then rowWidth 88 and nextLeft 96.
        rowWidth = nextLeft + childWidth;
        nextLeft = rowWidth + layout.horizontalSpacing;
        rowHeight = Math.max(rowHeight, childHeight);
    }

    int getRowHeight() {
        return rowHeight;
    }

    int getRowWidth() {
        return rowWidth;
    }
}
