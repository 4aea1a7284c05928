package com.scoreloop.client.android.core.controller;

import com.scoreloop.client.android.core.PublishedFor__1_1_0;
import com.scoreloop.client.android.core.PublishedFor__2_0_0;
import com.scoreloop.client.android.core.model.Device;
import com.scoreloop.client.android.core.model.Game;
import com.scoreloop.client.android.core.model.Session;
import com.scoreloop.client.android.core.model.User;
import com.scoreloop.client.android.core.server.Request;
import com.scoreloop.client.android.core.server.RequestCompletionCallback;
import com.scoreloop.client.android.core.server.RequestMethod;
import com.scoreloop.client.android.core.server.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GamesController extends RequestController {
	/**
	 * Lists games either for a user or globally, optionally narrowed to a search list and to the
	 * current device.
	 */
	private class LoadGamesRequest extends Request {

		private final Device device;
		private final int offset;
		private final int perPage;
		private final String searchListId;
		private final User user;


		public LoadGamesRequest(RequestCompletionCallback requestCompletionCallback, User user, String searchListId, Device device, int offset,
				int perPage) {
			super(requestCompletionCallback);
			this.offset = offset;
			this.perPage = perPage;
			this.user = user;
			this.searchListId = searchListId;
			this.device = device;
		}

		@Override
		public JSONObject getParameters() {
			final JSONObject parameters = new JSONObject();

			try {
				parameters.put("offset", this.offset);
				parameters.put("per_page", this.perPage);
				// The search list is only sent when one was chosen
				if (searchListId != null) {
					JSONObject searchList = new JSONObject();

					searchList.put("id", this.searchListId);
					// Device equal null means that there is no device filter
					if (this.device != null) {
						final SearchSpec searchSpec = new SearchSpec();

						final SearchCondition searchCondition = new SearchCondition("playable_by_device", SearchMatchType.EXACT, this.device
								.getIdentifier());

						searchSpec.addCondition(searchCondition);
						searchList.put("definition", searchSpec.toJson());
					}
					parameters.put("search_list", searchList);
				}

			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}

			return parameters;
		}

		@Override
		public RequestMethod getMethod() {
			return RequestMethod.GET;
		}

		@Override
		public String getUrl() {
			// With a user the user's games path is used; otherwise the global games list.
			return this.user != null ? String.format("/service/users/%s/games", this.user.getIdentifier()) : "/service/games";
		}
	}

	private boolean loadsDevicesPlatformOnly = true;

	@SuppressWarnings("unchecked")
	private final PagedRange<Game> range = new PagedRange();

	private String searchListId = null;

	private User user = null;

	@PublishedFor__1_1_0
	public GamesController(RequestControllerObserver requestControllerObserver) {
		super(null, requestControllerObserver, false);
	}

	@PublishedFor__1_1_0
	public GamesController(Session session, RequestControllerObserver requestControllerObserver) {
		super(session, requestControllerObserver, false);
	}

	private void loadPage(int pageIndex) {
		prepareRequest();
		// The page index is stored as the range offset and also sent as "offset", so both stay in
		// step.
		this.range.setOffset(pageIndex);
		// The device filter is only applied when platform-only loading is on, and only inside a
		// search list.
		final Device device = this.loadsDevicesPlatformOnly ? getSession().getDevice() : null;
		final Request request = new LoadGamesRequest(getRequestCompletionCallback(), this.user, this.searchListId, device, pageIndex, this.range.getPageSize());
		// 600000 ms keeps a cached response for ten minutes.
		request.setTimeToLive(600000L);
		submitRequest(request);
	}

	private void loadRange(String searchListId, User user) {
		// Compares references, not contents; the list ids passed in are string literals, so
		// repeating the same list keeps the current range and user.
		if (this.searchListId != searchListId) {
			// Switching lists drops the previous user and loaded items before the new ones are
			// stored.
			reset();
			this.searchListId = searchListId;
			this.user = user;
		}
		// Every list load starts again at offset 0.
		loadPage(0);
	}

	/**
	 * Clears the filter state and items; the page size set through setRangeLength is left to the
	 * range.
	 */
	private void reset() {
		this.user = null;
		this.searchListId = null;
		this.range.clear();
	}

	@Override
	boolean handleResponse(Request request, Response response) throws Exception {
		// Any status other than 200, or a body without a JSON array, is reported as a failure by
		// throwing.
		if (response.getStatusCode() == 200 && response.getJsonArray() != null) {
			final List<Game> games = new ArrayList<Game>();
			final JSONArray data = response.getJsonArray();
			final int length = data.length();

			// The session game is read once per response, so the loop can reuse it for matching
			// entries.
			final Game currentSessionGame = getSession().getGame();
			for (int i = 0; i < length; i++) {
				final JSONObject gameJsonObject = data.getJSONObject(i).getJSONObject(Game.ENTITY_NAME);
				final Game game = new Game(gameJsonObject);
				// A matching entry updates and reuses the session's own Game instance, so the list
				// and the session share one object.
				if(currentSessionGame != null && currentSessionGame.equals(game)) {
					currentSessionGame.updateFromJson(gameJsonObject);
					games.add(currentSessionGame);
				} else {
					games.add(game);
				}
			}
			// Replaces the items of the current page; an empty array yields an empty list.
			this.range.setItems(games);
			return true;
		}
		throw new Exception("Request failed");
	}

	/**
	 * Returns the loaded games.
	 *
	 * @return loaded games.
	 */
	@PublishedFor__1_1_0
	public List<Game> getGames() {
		return this.range.getItems();
	}

	/**
	 * Returns whether the controller loads only games playable by the current device.
	 *
	 * @return true, if only games for the current device are loaded; false otherwise.
	 */
	@PublishedFor__1_1_0
	public boolean getLoadsDevicesPlatformOnly() {
		return this.loadsDevicesPlatformOnly;
	}

	@PublishedFor__1_1_0
	public int getRangeLength() {
		return this.range.getRangeLength();
	}

	/**
	 * Returns whether there is a next range.
	 *
	 * @return true, if there is a next range; false otherwise.
	 */
	@PublishedFor__1_1_0
	public boolean hasNextRange() {
		return this.range.hasNextRange();
	}

	/**
	 * Returns whether there is a previous range.
	 *
	 * @return true, if there is a previous range; false otherwise.
	 */
	@PublishedFor__1_1_0
	public boolean hasPreviousRange() {
		return this.range.hasPreviousRange();
	}

	@PublishedFor__2_0_0
	public void loadFirstRange() {
		// Unlike loadRange, this keeps the current list and user and only returns to offset 0.
		loadPage(0);
	}

	/**
	 * Loads the next range of games.
	 *
	 * @throws IllegalStateException if {@link #hasNextRange} returns false.
	 */
	@PublishedFor__1_1_0
	public void loadNextRange() {
		if (!hasNextRange()) {
			throw new IllegalStateException("There's no next range");
		}
		// Before the first response there is no offset to step from, so the first page is loaded.
		if (this.range.isInitialized()) {
			loadPage(this.range.getNextOffset());
		}
		else {
			loadPage(0);
		}
	}

	/**
	 * Loads the previous range of games.
	 *
	 * @throws IllegalStateException if {@link #hasPreviousRange} returns false.
	 */
	@PublishedFor__1_1_0
	public void loadPreviousRange() {
		if (!hasPreviousRange()) {
			throw new IllegalStateException("There's no previous range");
		}
		// Before the first response there is no offset to step from, so the first page is loaded.
		if (this.range.isInitialized()) {
			loadPage(this.range.getPreviousOffset());
		}
		else {
			loadPage(0);
		}
	}

	/**
	 * Loads a range of buddy games for the session user.
	 */
	@PublishedFor__1_1_0
	public void loadRangeForBuddies() {
		loadRange("#buddy_games", getSessionUser());
	}

	/**
	 * Loads a range of featured games.
	 */
	@PublishedFor__1_1_0
	public void loadRangeForFeatured() {
		loadRange("#featured_games", null);
	}

	/**
	 * Loads a range of new games.
	 */
	@PublishedFor__1_1_0
	public void loadRangeForNew() {
		loadRange("#new_games", null);
	}

	/**
	 * Loads a range of popular games.
	 */
	@PublishedFor__1_1_0
	public void loadRangeForPopular() {
		loadRange("#popular_games", null);
	}

	/**
	 * Loads a range of games of the given user.
	 *
	 * @param user to be queried.
	 *
	 * @throws IllegalArgumentException if user is null.
	 */
	@PublishedFor__1_1_0
	public void loadRangeForUser(User user) {
		if (user == null) {
			throw new IllegalArgumentException("user must not be null");
		}
		// Compares with equals, so loading the same user again without a search list keeps the
		// range and restarts at offset 0.
		if (!user.equals(this.user) || this.searchListId != null) {
			// Reset also clears the search list id, so the request goes to the user's games path
			// without a list.
			reset();
			this.user = user;
		}
		loadPage(0);
	}

	/**
	 * Specifies whether the controller should load only games playable by the current device.
	 *
	 * <p>
	 * The default is true.
	 * </p>
	 * 
	 * <p>
	 * <strong>Attention:</strong> Changing this property won't change any already loaded games!
	 * </p>
	 * 
	 * @param loadsDevicesPlatformOnly the controller should load only games for the current device. 
	 */
	@PublishedFor__1_1_0
	public void setLoadsDevicesPlatformOnly(boolean loadsDevicesPlatformOnly) {
		this.loadsDevicesPlatformOnly = loadsDevicesPlatformOnly;
	}

	@PublishedFor__1_1_0
	public void setRangeLength(int rangeLength) {
		this.range.setRangeLength(rangeLength);
	}

}
