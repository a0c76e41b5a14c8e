/*
 * Holder for a story message. Besides storing its arguments, the constructor derives sentAt and
 * userName from them.
 */
package com.torleren.bookwriter.model;

import java.util.Calendar;

/**
 * One message about a story between two users. message may be null. userId is the other user
 * in a list of conversations and the sender within one conversation.
 */
public final class StoryMessage {
    public String storyId;
    public String userId;
    public String fromUserId;
    public String fromUserName;
    public String toUserId;
    public String toUserName;
    public Calendar date;
    /**
     * The same Calendar as date, under the name the conversation list reads.
     */
    public Calendar sentAt;
    public String message;
    public boolean isNew;
    /**
     * Name of userId: the sender's name when userId sent the message, otherwise the recipient's.
     */
    public String userName;

    public StoryMessage(String storyId, String userId, String fromUserId, String fromUserName, String toUserId, String toUserName, Calendar date, String message, boolean isNew)
    {
        this.storyId = storyId;
        this.userId = userId;
        this.fromUserId = fromUserId;
        this.fromUserName = fromUserName;
        this.toUserId = toUserId;
        this.toUserName = toUserName;
        this.date = date;
        // This is the same object, not a copy, so changing one Calendar changes the other.
        this.sentAt = date;
        this.message = message;
        this.isNew = isNew;
        // For userId "a", a fromUserId of "a" gives fromUserName and a fromUserId of "b" gives
        // toUserName. A null userId always gives toUserName.
        this.userName = userId != null && userId.equals(fromUserId) ? fromUserName : toUserName;
    }
}
