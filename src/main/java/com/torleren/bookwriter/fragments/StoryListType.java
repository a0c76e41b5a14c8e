/*
 * Plain constants with no attached values; their declaration order fixes each ordinal.
 */
package com.torleren.bookwriter.fragments;

/**
 * The story lists of the explore screen: the saved stories and the four online lists.
 */
public enum StoryListType {
    MyBookshelf, TopRated, Latest, Popular, Unrated
}
