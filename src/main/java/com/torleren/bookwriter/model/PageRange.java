/*
 * Holds a start-end span with a sequence number, a label and an owning SpanStyle. toString prints
 * "start - end".
 */
package com.torleren.bookwriter.model;

public final class PageRange implements Comparable {

    public int sequence;
    public SpanStyle owner;
    public int start;
    public int end;
    public String label;

    PageRange(SpanStyle owner, int sequence, int start, int end, String label) {
        this.sequence = sequence;
        this.owner = owner;
        this.start = start;
        this.end = end;
        this.label = label;
    }

    public String toString() {
        return String.valueOf(start) + " - " + String.valueOf(end);
    }

    /**
     * Orders by start, then by end: 5-9 sorts before 5-12, which sorts before 6-7.
     */
    public int compareTo(Object obj) {
        PageRange other = (PageRange) obj;
        if (start != other.start) {
            return Integer.valueOf(start).compareTo(Integer.valueOf(other.start));
        } else {
            return Integer.valueOf(end).compareTo(Integer.valueOf(other.end));
        }
    }
}
