/*
 * Holder for a story review. The constructor stores each argument unchanged, so comment may be
 * null as well as date.
 */
package com.torleren.bookwriter.model;

import java.util.Calendar;

/**
 * One user's rating of a story, with an optional comment. date may be null.
 */
public final class Review {
    public String storyId;
    public String userId;
    public String userName;
    public int rating;
    public String comment;
    public Calendar date;
    /**
     * Stored as given; nothing here changes it after construction.
     */
    public boolean reported;

    public Review(String storyId, String userId, String userName, int rating, String comment, Calendar date, boolean reported)
    {
        this.storyId = storyId;
        this.userId = userId;
        this.userName = userName;
        this.rating = rating;
        this.comment = comment;
        this.date = date;
        this.reported = reported;
    }
}
