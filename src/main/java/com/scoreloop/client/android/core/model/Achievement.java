package com.scoreloop.client.android.core.model;

import com.scoreloop.client.android.core.util.SetterIntent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user's achievement of an {@link Award}; the service gives it its identifier.
 */
public class Achievement extends BaseEntity {

	public static final String JSON_KEY = "achievement";

	private Award award;
	private String userIdentifier;

	/**
	 * Reads "id", "award_identifier" (looked up in awardList; null when absent or unknown) and "user_id".
	 */
	public Achievement(AwardList awardList, JSONObject json) throws JSONException {
		// The base fields are read first; the lookups below only add the award and the user.
		fromJson(json);
		final SetterIntent intent = new SetterIntent();
		// The award stays null when the key is missing or null, or when awardList has no award
		// with that identifier.
		if (intent.hasStringValue(json, "award_identifier", SetterIntent.ValueMode.REQUIRES_NON_NULL_VALUE)) {
			award = awardList.getAwardWithIdentifier((String) intent.getLastValue());
		}
		if (intent.hasStringValue(json, "user_id", SetterIntent.ValueMode.REQUIRES_NON_NULL_VALUE)) {
			userIdentifier = (String) intent.getLastValue();
		}
	}

	@Override
	public String getTargetType() {
		return JSON_KEY;
	}

	public Award getAward() {
		return award;
	}

	public void setUserIdentifier(String userIdentifier) {
		this.userIdentifier = userIdentifier;
	}

	/**
	 * Takes over the other achievement's award and user, and its identifier when takeIdentifier is set.
	 */
	public void update(Achievement achievement, boolean takeIdentifier) {
		if (takeIdentifier) {
			// Without takeIdentifier, this achievement keeps its own identifier.
			identifier = achievement.getIdentifier();
		}
		award = achievement.getAward();
		// The award is shared with the other achievement, not copied.
		userIdentifier = achievement.userIdentifier;
	}

	/**
	 * The achievement as the service reads it, with its identifier only when withIdentifier is set.
	 */
	public JSONObject toJSONObject(boolean withIdentifier) throws JSONException {
		// Without withIdentifier, everything the base toJson writes is left out, not just the
		// identifier.
		final JSONObject json = withIdentifier ? toJson() : new JSONObject();
		// A null award or user removes its key, since JSONObject.put with null removes the key.
		json.put("award_identifier", award != null ? award.getIdentifier() : null);
		json.put("user_id", userIdentifier);
		return json;
	}
}
