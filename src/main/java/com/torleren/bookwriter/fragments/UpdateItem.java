/*
 * Pairs a collaboration record from the server with the local Book it updates, for
 * UpdateCollaborationsTask to merge.
 */
package com.torleren.bookwriter.fragments;

import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.model.Collaboration;

final class UpdateItem {
    Book localBook;
    Collaboration remoteBook;
    
    public UpdateItem(Collaboration remoteBook, Book remoteStoryFromDatabase) {
        this.remoteBook = remoteBook;
        this.localBook = remoteStoryFromDatabase;
    }
}
