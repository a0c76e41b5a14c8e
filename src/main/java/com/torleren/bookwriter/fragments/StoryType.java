/*
 * Maps each online list to a fixed int so the type can be passed as a fragment argument.
 * fromOrdinal turns the int back by scanning values() for a matching value, not by using the
 * enum's ordinal or array index.
 */
package com.torleren.bookwriter.fragments;

/**
 * The online story list a stories screen shows. value is what travels in the STORYTYPE extra.
 */
public enum StoryType {
    TopRated(0), Latest(1), Popular(2);

    public final int value;

    StoryType(int value) {
        this.value = value;
    }

    /**
     * The type with this value, or null for any other number.
     */
    public static StoryType fromOrdinal(int value) {
        for (StoryType type : values()) {
            if (type.value == value)
                return type;
        }
        return null;
    }
}
