/*
 * Serializable author record whose constructor stores each argument unchanged. Being Serializable
 * lets it be put into a Bundle or an Intent extra.
 */
package com.torleren.bookwriter.model;

import java.io.Serializable;

/**
 * An author as the service and the favourite authors table describe one.
 */
public final class User implements Serializable {
    public String userId;
    public String userName;
    public String location;
    public String biography;
    /**
     * Counts are stored as the ints given, with no range check.
     */
    public int numStories;
    public int followers;

    public User(String userId, String userName, String location, String biography, int numStories, int followers)
    {
        this.userId = userId;
        this.userName = userName;
        this.location = location;
        this.biography = biography;
        this.numStories = numStories;
        this.followers = followers;
    }
}
