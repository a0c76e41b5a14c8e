/*
 * Counts occurrences of a labelled name, starting at one. compareTo orders by count ascending, so
 * sorting puts smaller counts first.
 */
package com.torleren.bookwriter.model;

public final class NameCount implements Comparable {

    public String label;
    public String name;
    public int count;

    public NameCount(String label, String name) {
        this.label = label;
        this.count = 1;
        this.name = name;
    }

    public int compareTo(Object obj) {
        NameCount other = (NameCount) obj;
        return Integer.valueOf(count).compareTo(Integer.valueOf(other.count));
    }
}
