/*
 * Holds a game result with its level, mode, context and user, and maps it to and from the
 * service's JSON. fromJson fills fields from a response and toJson writes them for a submit.
 * Context is only written here, never read back from JSON.
 */
package com.scoreloop.client.android.core.model;

import com.scoreloop.client.android.core.util.SetterIntent;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A result reached in a game mode, with the level it was reached in and the user who reached it.
 */
public class Score extends BaseEntity {

	private Double result;
	private Map<String, Object> context;
	private Integer level;
	private Integer mode;
	private User user;

	public Score(Double result, Map<String, Object> context) {
		this.result = result;
		this.context = context;
	}

	/**
	 * A score as the service sent it.
	 */
	public Score(JSONObject json) throws JSONException {
		// Fields the JSON does not fill stay null.
		fromJson(json);
	}

	@Override
	public String getTargetType() {
		return "score";
	}

	public Double getResult() {
		return result;
	}

	public Integer getLevel() {
		return level;
	}

	public void setLevel(Integer level) {
		this.level = level;
	}

	public User getUser() {
		return user;
	}

	@Override
	public void fromJson(JSONObject json) throws JSONException {
		super.fromJson(json);
		final SetterIntent intent = new SetterIntent();
		// org.json counts a missing key as null too, so result keeps its earlier value whenever
		// the response lacks it.
		if (!json.isNull("result")) {
			result = json.getDouble("result");
		}
		level = intent.getInteger(json, "level", SetterIntent.KeyMode.USE_NULL_WHEN_NO_KEY, SetterIntent.ValueMode.ALLOWS_NULL_VALUE);
		mode = intent.getInteger(json, "mode", SetterIntent.KeyMode.USE_NULL_WHEN_NO_KEY, SetterIntent.ValueMode.ALLOWS_NULL_VALUE);
		// The user is replaced only when this check passes; otherwise the earlier user stays.
		if (intent.hasJsonObjectValue(json, "user", SetterIntent.ValueMode.REQUIRES_NON_NULL_VALUE)) {
			user = new User((JSONObject) intent.getLastValue());
		}
	}

	@Override
	public JSONObject toJson() throws JSONException {
		final JSONObject json = super.toJson();
		// org.json's put with a null value removes the key, so a null result, level or mode is
		// left out rather than sent as null.
		json.put("result", result);
		json.put("level", level);
		json.put("mode", mode);
		if (context != null) {
			// The map becomes a nested object, e.g. {"coins": 3} is sent as "context": {"coins":
			// 3}.
			json.put("context", new JSONObject(context));
		}
		return json;
	}
}
