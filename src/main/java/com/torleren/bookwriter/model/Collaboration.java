/*
 * Holder for one shared book. The constructor copies every argument into a public field with no
 * checks, so any field may be null or zero as received.
 */
package com.torleren.bookwriter.model;

import java.util.Date;

/**
 * One collaboration as the service returns it. text holds the book, compressed and Base64
 * encoded as collaborateBook sends it.
 */
public final class Collaboration {
    public String collaborationId;
    public String userId;
    public String userName;
    public int version;
    public String text;
    public Date createdDate;
    public Date lastEditedDate;
    /**
     * The last editor is kept by id and by name, so showing the name needs no further lookup.
     */
    public String lastEditedByUserId;
    public String lastEditedByUserName;
    /**
     * These three are stored as the ints given; this class gives them no meaning or range.
     */
    public int publishUnder;
    public int onlyAuthorPublish;
    public int onlyAuthorUnpublish;

    public Collaboration(String collaborationId, String userId, String userName, int version, String text, Date createdDate, Date lastEditedDate, String lastEditedByUserId, String lastEditedByUserName, int publishUnder, int onlyAuthorPublish, int onlyAuthorUnpublish)
    {
        this.collaborationId = collaborationId;
        this.userId = userId;
        this.userName = userName;
        this.version = version;
        this.text = text;
        this.createdDate = createdDate;
        this.lastEditedDate = lastEditedDate;
        this.lastEditedByUserId = lastEditedByUserId;
        this.lastEditedByUserName = lastEditedByUserName;
        this.publishUnder = publishUnder;
        this.onlyAuthorPublish = onlyAuthorPublish;
        this.onlyAuthorUnpublish = onlyAuthorUnpublish;
    }
}
