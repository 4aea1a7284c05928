package com.scoreloop.client.android.core.controller;

/**
 * One condition of a {@link SearchSpec}: the key's value must match the value as the match type says.
 */
class SearchCondition {

	final String key;
	final SearchMatchType matchType;
	/**
	 * SearchSpec.toJson puts the value into the JSON unchanged.
	 */
	final Object value;

	SearchCondition(String key, SearchMatchType matchType, Object value) {
		this.key = key;
		this.matchType = matchType;
		this.value = value;
	}
}
