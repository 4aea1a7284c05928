package com.scoreloop.client.android.core.model;

/**
 * A list the service selects scores from.
 */
public class SearchList {

	/**
	 * There is one shared instance, so every caller gets the same object.
	 */
	private static final SearchList BUDDIES_SCORE_SEARCH_LIST = new SearchList("#buddies");

	private final String identifier;

	private SearchList(String identifier) {
		this.identifier = identifier;
	}

	/**
	 * The scores of the user and the user's buddies.
	 */
	public static SearchList getBuddiesScoreSearchList() {
		return BUDDIES_SCORE_SEARCH_LIST;
	}

	public String getIdentifier() {
		return identifier;
	}
}
