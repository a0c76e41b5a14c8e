package com.torleren.res;

import com.torleren.bookwriter.paid.R;

/**
 * Attribute arrays for the app's own views, in ascending id order as obtainStyledAttributes wants.
 */
public final class Styleable {
    /**
     * RowLayout: index 0 horizontal spacing, 1 vertical spacing.
     */
    public static final int[] RowLayoutStyles = {R.attr.horizontalSpacing, R.attr.verticalSpacing};
}
