/*
 * Orders Story objects for sorting by the chosen SortOrder: Latest puts the newest createdDate
 * first, TopRated puts the highest averageRating first, and Name sorts titles in ascending String
 * order. For dates and titles, a null sorts after any non-null value and two nulls compare equal.
 */
package com.torleren.bookwriter.model;

import java.util.Comparator;

public final class StoryComparator implements Comparator {
	private SortOrder order;

	public StoryComparator(SortOrder order) {
		super();
		this.order = order;
	}

	@Override
	public int compare(Object arg0, Object arg1) {
		int result = 0;
		Story story1 = (Story) arg0;
		Story story2 = (Story) arg1;

		switch (order) {
		case Latest:
			// Example: story1 with a null date and story2 with any date gives 1, so story1 moves
			// behind story2.
			if (story2.createdDate != null || story1.createdDate != null) {
				if (story1.createdDate == null) {
					result = 1;
				} else if (story1.createdDate != null && story2.createdDate == null) {
					result = -1;
				} else {
					result = story2.createdDate.compareTo(story1.createdDate);
				}
			}
			break;
		case TopRated:
            result = Double.valueOf(story2.averageRating).compareTo(Double.valueOf(story1.averageRating));
			break;
		case Name:
			if (story2.title != null || story1.title != null) {
				if (story1.title == null) {
					result = 1;
				} else if (story1.title != null && story2.title == null) {
					result = -1;
				} else {
					result = story1.title.compareTo(story2.title);
				}
			}
		}

		return result;
	}
}
