package com.scoreloop.client.android.core.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A game known to the service; messages can be posted about it.
 */
public class Game extends BaseEntity implements MessageTargetInterface {

	public static final String ENTITY_NAME = "game";

	public Game(JSONObject json) throws JSONException {
		fromJson(json);
	}

	private Game(String identifier) {
		super(identifier);
	}

	/**
	 * The session's game when it has that identifier, else a game known only by it.
	 */
	public static Game forIdentifier(Session session, String identifier) {
		final Game game = session.getGame();
		// A null identifier always gives a new game, even when the session's game has none either.
		return game != null && identifier != null && identifier.equals(game.getIdentifier()) ? game : new Game(identifier);
	}

	@Override
	public String getTargetType() {
		return ENTITY_NAME;
	}

	@Override
	public boolean isTargetValid() {
		// A game is a message target only once it has an identifier.
		return hasIdentifier();
	}

	/**
	 * Takes over the values the service sent.
	 */
	public void updateFromJson(JSONObject json) throws JSONException {
		fromJson(json);
	}
}
