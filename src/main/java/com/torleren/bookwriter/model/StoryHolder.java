/*
 * Wraps one Story so it can be passed where a Serializable object is needed.
 */
package com.torleren.bookwriter.model;

import java.io.Serializable;

public final class StoryHolder implements Serializable {
    public Story story;

    public StoryHolder(Story story) {
        this.story = story;
    }
}
