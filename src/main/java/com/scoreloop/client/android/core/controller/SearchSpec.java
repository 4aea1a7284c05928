package com.scoreloop.client.android.core.controller;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The conditions that narrow a search list, sent to the service as its definition.
 */
class SearchSpec {

	private final List<SearchCondition> conditions = new ArrayList<SearchCondition>();

	void addCondition(SearchCondition condition) {
		conditions.add(condition);
	}

	/**
	 * Each condition as key -> {match type: value}, e.g. {"playable_by_device": {"exact": "d1"}}.
	 */
	JSONObject toJson() throws JSONException {
		final JSONObject json = new JSONObject();
		for (final SearchCondition condition : conditions) {
			// Locale.US keeps the key independent of the device locale. Two conditions on the same
			// key leave only the later one, since put overwrites.
			json.put(condition.key, new JSONObject().put(condition.matchType.name().toLowerCase(Locale.US), condition.value));
		}
		return json;
	}
}
