package com.torleren.bookwriter.fragments;

import com.torleren.bookwriter.model.Book;

/**
 * A callback interface used to communicate
 * between the FragmentBookList screen and its host. 
 * 
 */
public interface BookListCallbacks {

    /**
     * onItemSelected takes a book id, while the delete and publish callbacks take a list position.
     */
    void onItemSelected(int bookId);
    
    void onItemDeleted(int position);

    void onItemPublished(int position);
    
    void onBookSelected(Book o);
    
}
