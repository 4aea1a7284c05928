/*
 * Loads one game's details from the server and merges them into a Game object held by the
 * controller. The game comes lazily from the session unless setGame picks another one. loadGame
 * sends a GET for that game, and handleResponse writes the returned JSON back into the same
 * object, so holders of that object see the update in place.
 */
package com.scoreloop.client.android.core.controller;

import com.scoreloop.client.android.core.PublishedFor__2_1_0;
import com.scoreloop.client.android.core.model.Entity;
import com.scoreloop.client.android.core.model.Game;
import com.scoreloop.client.android.core.model.Session;
import com.scoreloop.client.android.core.server.Request;
import com.scoreloop.client.android.core.server.RequestCompletionCallback;
import com.scoreloop.client.android.core.server.RequestMethod;
import com.scoreloop.client.android.core.server.Response;

import org.json.JSONObject;

public class GameController extends RequestController {

	private class LoadGameRequest extends Request {

		private final Entity entity;

		public LoadGameRequest(RequestCompletionCallback requestCompletionCallback, Entity entity) {
			super(requestCompletionCallback);
			this.entity = entity;
		}

		@Override
		public JSONObject getParameters() {
			return new JSONObject();
		}

		@Override
		public RequestMethod getMethod() {
			return RequestMethod.GET;
		}

		@Override
		public String getUrl() {
			// Builds the path from the entity identifier; for example, identifier "abc" gives
			// "/service/games/abc".
			return String.format("/service/games/%s", this.entity.getIdentifier());
		}
	}

	private Game game = null;

	@PublishedFor__2_1_0
	public GameController(RequestControllerObserver requestControllerObserver) {
		this(null, requestControllerObserver);
	}

	@PublishedFor__2_1_0
	public GameController(Session session, RequestControllerObserver requestControllerObserver) {
		super(session, requestControllerObserver, false);
	}

	@Override
	boolean handleResponse(Request request, Response response) throws Exception {
		// Only status 200 with a body counts as success; any other status or a missing body throws
		// rather than returning false.
		if (response.getStatusCode() == 200 && response.getData() != null) {
			final JSONObject jsonObject = (JSONObject) response.getData();
			// Updates the existing Game rather than replacing it, so a game shared with the
			// session is refreshed too.
			getGame().updateFromJson(jsonObject.getJSONObject(Game.ENTITY_NAME));
			return true;
		}
		throw new Exception("Request failed");
	}

	@Override
	@PublishedFor__2_1_0
	public Game getGame() {
		// Falls back to the session game only while none is set, and throws if the session has
		// none either.
		if (this.game == null) {
			this.game = getSession().getGame();
			if (this.game == null) {
				throw new IllegalStateException("no session game available");
			}
		}
		return this.game;
	}

	@PublishedFor__2_1_0
	public void loadGame() {
		prepareRequest();
		final Request request = new LoadGameRequest(getRequestCompletionCallback(), getGame());
		request.setTimeToLive(600000L);
		submitRequest(request);
	}

	@PublishedFor__2_1_0
	public void setGame(Entity entity) {
		// Passing null clears the choice, so the next getGame falls back to the session game
		// again.
		if (entity == null) {
			this.game = null;
		}
		else {
			if (!Game.ENTITY_NAME.equals(entity.getTargetType())) {
				throw new IllegalArgumentException("entity must be of type Game");
			}
			// An entity passes only if its target type says Game and it is also an actual Game
			// instance.
			if (entity instanceof Game) {
				this.game = (Game) entity;
			}
			else {
				throw new IllegalArgumentException("In this release Entity must be a Game instance");
			}
		}
	}
}
