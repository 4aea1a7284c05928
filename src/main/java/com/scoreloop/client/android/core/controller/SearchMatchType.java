package com.scoreloop.client.android.core.controller;

/**
 * How a {@link SearchCondition} compares a value.
 */
enum SearchMatchType {
	/**
	 * The lower-cased name is the key sent to the service: "exact".
	 */
	EXACT
}
