package com.scoreloop.client.android.core.controller;

import java.util.Collections;
import java.util.List;

/**
 * The range of a list a controller has loaded: rangeLength items from an offset. A page asks the service for one item
 * more than the range, which tells whether a next range exists. Before the first items arrive both directions are open.
 */
class PagedRange<T> {

	private int offset;
	/**
	 * The default of 25 makes a page ask for 26 items.
	 */
	private int rangeLength = 25;
	private List<T> items = Collections.emptyList();
	private boolean initialized;
	private boolean hasNext;

	void setOffset(int offset) {
		this.offset = offset;
	}

	int getPageSize() {
		return rangeLength + 1;
	}

	int getRangeLength() {
		return rangeLength;
	}

	void setRangeLength(int rangeLength) {
		this.rangeLength = rangeLength;
	}

	/**
	 * Drops the items and returns to offset 0; the range length stays.
	 */
	void clear() {
		offset = 0;
		items = Collections.emptyList();
		initialized = false;
		hasNext = false;
	}

	/**
	 * Takes the items of a page: the first rangeLength of them; one more means there is a next range.
	 */
	void setItems(List<T> page) {
		// With rangeLength 25, a page of 26 keeps 25 and sets hasNext. A page of 25 or fewer is
		// kept whole and ends the list.
		hasNext = page.size() > rangeLength;
		// subList is a view backed by page, so changes to page still show through.
		items = hasNext ? page.subList(0, rangeLength) : page;
		initialized = true;
	}

	List<T> getItems() {
		return items;
	}

	boolean isInitialized() {
		return initialized;
	}

	boolean hasNextRange() {
		return !initialized || hasNext;
	}

	boolean hasPreviousRange() {
		return !initialized || offset > 0;
	}

	int getNextOffset() {
		return offset + rangeLength;
	}

	int getPreviousOffset() {
		// Clamped at 0: from offset 10 with length 25, the previous offset is 0, not -15.
		return Math.max(0, offset - rangeLength);
	}
}
