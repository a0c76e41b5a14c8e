/*
 * Constants only, with no fields or methods; each name selects one author list.
 */
package com.torleren.bookwriter.fragments;

/**
 * The author lists of the explore screen: top rated authors and the followed ones.
 */
public enum UserListType {
    TopRated, Favourite
}
