/*
 * Four constants with no fields; their order fixes the ordinal values.
 */
package com.torleren.bookwriter.model;

/**
 * Story list orders for StoryComparator; None leaves the order unchanged.
 */
public enum SortOrder {
	None, Latest, TopRated, Name
}
