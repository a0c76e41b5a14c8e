/*
 * The three kinds of formatting that a removal can target, one constant for each.
 */
package com.torleren.bookwriter.fragments;

/**
 * Formatting that can be removed from the selected chapter text.
 */
enum FormatStyle {
    Bold, Italic, Centre
}
