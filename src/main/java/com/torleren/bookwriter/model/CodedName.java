/*
 * Pairs a display name, returned by toString, with a public code string.
 */
package com.torleren.bookwriter.model;

public final class CodedName {

    private String name;
    public String code;

    public CodedName(String name, String code) {
        this.name = name;
        this.code = code;
    }

    public String toString() {
        return name;
    }
}
