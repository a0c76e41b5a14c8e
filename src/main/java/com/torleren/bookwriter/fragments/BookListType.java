/*
 * Passed to the explore fragment's hideProgress calls to pick which section has finished loading.
 */
package com.torleren.bookwriter.fragments;

/**
 * The online sections of the explore screen, each with its own progress bar.
 */
public enum BookListType {
    BOTW, Latest, Popular, TopAuthors, TopRated, Unrated
}
