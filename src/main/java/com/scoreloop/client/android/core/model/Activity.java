/*
 * Models a feed activity built from a JSON object, which the constructor parses at once. fromJson
 * fills the message, relative time text, update date, target type and the user and game ids. The
 * user and game entities are not read from JSON: getUser and getGame build them on first call from
 * the stored ids and the constructor's session, then keep them. toJson writes the message,
 * formatted date and target type after the id that the base class writes.
 */
package com.scoreloop.client.android.core.model;

import com.scoreloop.client.android.core.PublishedFor__1_0_0;
import com.scoreloop.client.android.core.PublishedFor__2_0_0;
import com.scoreloop.client.android.core.PublishedFor__2_1_0;
import com.scoreloop.client.android.core.PublishedFor__2_2_0;
import com.scoreloop.client.android.core.util.Formats;
import com.scoreloop.client.android.core.util.SetterIntent;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity extends BaseEntity {

	/**
	 * Each size carries the lower-case name that getImageUrl puts into the size query parameter.
	 */
	@PublishedFor__2_2_0
	public static enum ImageSize {
		SMALL("small"),
		MEDIUM("medium"),
		LARGE("large");

		private final String sizeName;

		ImageSize(String sizeName) {
			this.sizeName = sizeName;
		}

		private String getSizeName() {
			return this.sizeName;
		}
	}

	public static String typeName = "activity";

	/**
	 * Holds the target_type read from JSON, which differs from getTargetType because that method
	 * returns the fixed type name.
	 */
	private String targetType;
	private String message;
	private Date updatedAt;
	private String timeAgo;
	private String gameId;
	private String userId;
	private Entity game;
	private Entity user;
	private final Session session;


	/**
	 * Parsing happens inside the constructor, so a JSONException from the base or this fromJson
	 * aborts construction.
	 */
	public Activity(Session session, JSONObject json) throws JSONException {
		this.session = session;
		fromJson(json);
	}

	private String getActivityTargetType() {
		return targetType;
	}

	@Override
	public String getTargetType() {
		return typeName;
	}

	@Override
	protected void collectAttributes(Object attributes) {
		super.collectAttributes(attributes);
		addAttribute(attributes, "date", getDate());
		addAttribute(attributes, "message", getMessage());
		addAttribute(attributes, "type", getActivityTargetType());
	}

	@Override
	public void fromJson(JSONObject json) throws JSONException {
		super.fromJson(json);

		final SetterIntent intent = new SetterIntent();
		// Each field below is assigned only when the intent reports a value under its key;
		// otherwise the field keeps its current value.
		if (intent.hasStringValue(json, "message", SetterIntent.ValueMode.REQUIRES_NON_NULL_VALUE)) {
			this.message = (String) intent.getLastValue();
		}
		if (intent.hasStringValue(json, "time_ago", SetterIntent.ValueMode.REQUIRES_NON_NULL_VALUE)) {
			this.timeAgo = (String) intent.getLastValue();
		}
		if (intent.hasDateValue(json, "updated_at", SetterIntent.ValueMode.REQUIRES_NON_NULL_VALUE)) {
			this.updatedAt = (Date) intent.getLastValue();
		}
		// Unlike the other fields, targetType is assigned on every call, so a missing or null key
		// can leave it null.
		this.targetType = intent.getString(json, "target_type", SetterIntent.KeyMode.USE_NULL_WHEN_NO_KEY,
				SetterIntent.ValueMode.ALLOWS_NULL_VALUE);
		if (intent.hasStringValue(json, "user_id", SetterIntent.ValueMode.REQUIRES_NON_NULL_VALUE)) {
			this.userId = (String) intent.getLastValue();
		}
		if (intent.hasStringValue(json, "game_id", SetterIntent.ValueMode.REQUIRES_NON_NULL_VALUE)) {
			this.gameId = (String) intent.getLastValue();
		}
	}

	@Override
	public JSONObject toJson() throws JSONException {
		JSONObject json = super.toJson();
		json.put("message", getMessage());
		// The date is written as text through the shared format, not as a Date object.
		json.put("updated_at", Formats.dateFormat.format(getDate()));
		json.put("target_type", getActivityTargetType());
		return json;
	}

	@PublishedFor__1_0_0
	public Date getDate() {
		return this.updatedAt;
	}

	@PublishedFor__2_0_0
	public Entity getGame() {
		// resolved lazily from the game id
		if (game == null) {
			// If the lookup yields null, the field stays null and the next call looks it up again.
			game = Game.forIdentifier(session, gameId);
		}
		return game;
	}

	@PublishedFor__2_2_0
	public String getImageUrl(ImageSize size) {
		// MEDIUM, for example, puts size=medium after the activity identifier in the image path.
		return "http://p.scoreloop.com" + String.format("/activities/%s/image?size=%s", getIdentifier(), size.getSizeName());
	}

	@PublishedFor__1_0_0
	public String getMessage() {
		return this.message;
	}

	@PublishedFor__2_1_0
	public String getTimeAgo() {
		return timeAgo;
	}

	@PublishedFor__2_0_0
	public Entity getUser() {
		// resolved lazily from the user id
		if (user == null) {
			user = User.forIdentifier(session, userId);
		}
		return user;
	}
}
