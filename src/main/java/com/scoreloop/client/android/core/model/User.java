package com.scoreloop.client.android.core.model;

import com.scoreloop.client.android.core.util.SetterIntent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A player known to the service, with the credentials of the social providers the player is connected to.
 */
public class User extends BaseEntity {

	private String login;
	/**
	 * Credentials start out empty; fromJson replaces them only when the JSON carries a credentials
	 * object.
	 */
	private JSONObject credentials = new JSONObject();

	public User(JSONObject json) throws JSONException {
		fromJson(json);
	}

	private User(String identifier) {
		super(identifier);
	}

	/**
	 * The session's user when it has that identifier, else a user known only by it.
	 */
	public static User forIdentifier(Session session, String identifier) {
		final User user = session.getUser();
		// A null identifier always gives a new user, even when the session's user has none either.
		return user != null && identifier != null && identifier.equals(user.getIdentifier()) ? user : new User(identifier);
	}

	@Override
	public String getTargetType() {
		return "user";
	}

	public String getDisplayName() {
		// The display name is the login, which stays null until it is set or read from JSON.
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	/**
	 * Social provider identifier -> that provider's credentials ("token", "secret", "user_id").
	 */
	JSONObject getCredentials() {
		// The object itself is returned, so SocialProvider.setCredentials writes straight into
		// this user.
		return credentials;
	}

	@Override
	public void fromJson(JSONObject json) throws JSONException {
		super.fromJson(json);
		final SetterIntent intent = new SetterIntent();
		if (intent.hasStringValue(json, "login", SetterIntent.ValueMode.REQUIRES_NON_NULL_VALUE)) {
			login = (String) intent.getLastValue();
		}
		if (intent.hasJsonObjectValue(json, "credentials", SetterIntent.ValueMode.REQUIRES_NON_NULL_VALUE)) {
			// The whole object is replaced, so locally set credentials missing from the JSON are
			// dropped.
			credentials = (JSONObject) intent.getLastValue();
		}
	}

	@Override
	public JSONObject toJson() throws JSONException {
		final JSONObject json = super.toJson();
		json.put("login", login);
		// Credentials go out with every serialized user, including the one ScoreController puts
		// into a score.
		json.put("credentials", credentials);
		return json;
	}
}
