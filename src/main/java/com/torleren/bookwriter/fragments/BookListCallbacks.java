package com.torleren.bookwriter.fragments;

import com.torleren.bookwriter.model.Book;

/**
 * A callback interface used to communicate
 * between the FragmentBookList screen and its host. 
 * 
 */
public interface BookListCallbacks {

    /**
     * onItemSelected opens the book, onPublishBook its publish screen and onCollaborateBook its
     * collaboration screen, each by book id. onShowReviews opens the book's reviews.
     */
    void onItemSelected(int bookId);
    
    void onPublishBook(int bookId);

    void onCollaborateBook(int bookId);
    
    void onShowReviews(Book book);
    
}
