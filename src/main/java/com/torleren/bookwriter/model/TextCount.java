/*
 * Plain mutable pair of a text string and an integer count.
 */
package com.torleren.bookwriter.model;

public final class TextCount {
    public String text;
    public int count;

    public TextCount(String text, int count)
    {
        this.text = text;
        this.count = count;
    }
}
