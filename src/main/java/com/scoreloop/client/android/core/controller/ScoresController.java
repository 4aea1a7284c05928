package com.scoreloop.client.android.core.controller;

import com.scoreloop.client.android.core.model.Score;
import com.scoreloop.client.android.core.model.SearchList;
import com.scoreloop.client.android.core.model.Session;
import com.scoreloop.client.android.core.model.User;
import com.scoreloop.client.android.core.server.Request;
import com.scoreloop.client.android.core.server.RequestMethod;
import com.scoreloop.client.android.core.server.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads scores of the session game from the service: the range of a search list around a user.
 */
public class ScoresController extends RequestController {

	/**
	 * A null mode leaves "mode" out of the request, because JSONObject.put with a null value
	 * removes the key.
	 */
	private Integer mode;
	private int rangeLength = 25;
	private SearchList searchList;
	/**
	 * The list is empty until the first load succeeds.
	 */
	private List<Score> scores = Collections.emptyList();

	public ScoresController(RequestControllerObserver observer) {
		this(null, observer);
	}

	public ScoresController(Session session, RequestControllerObserver observer) {
		super(session, observer, false);
	}

	public void setMode(Integer mode) {
		this.mode = mode;
	}

	/**
	 * This is sent as "per_page"; no extra item is asked for.
	 */
	public void setRangeLength(int rangeLength) {
		this.rangeLength = rangeLength;
	}

	/**
	 * Null stands for the scores of all users.
	 */
	public void setSearchList(SearchList searchList) {
		this.searchList = searchList;
	}

	/**
	 * The scores loaded last, best first.
	 */
	public List<Score> getScores() {
		return scores;
	}

	/**
	 * Loads rangeLength scores of the search list around the user's own score (from the top when the list has none).
	 */
	public void loadRangeForUser(User user) {
		final JSONObject parameters = new JSONObject();
		try {
			parameters.put("user_id", user.getIdentifier());
			parameters.put("mode", mode);
			parameters.put("per_page", rangeLength);
			if (searchList != null) {
				// The search list is sent as {"id": identifier}. With none set, the key is left
				// out.
				parameters.put("search_list", new JSONObject().put("id", searchList.getIdentifier()));
			}
		}
		catch (final JSONException e) {
			throw new IllegalStateException(e);
		}
		prepareRequest();
		submitRequest(createRequest(String.format("/service/games/%s/scores", getGame().getIdentifier()), RequestMethod.GET,
				parameters));
	}

	@Override
	boolean handleResponse(Request request, Response response) throws Exception {
		// The reply must be an array of {"score": {...}} objects. One malformed element fails the
		// whole load.
		final JSONArray data = response.getJsonArray();
		final List<Score> loaded = new ArrayList<Score>();
		for (int i = 0; i < data.length(); i++) {
			loaded.add(new Score(data.getJSONObject(i).getJSONObject("score")));
		}
		// The list is replaced only after every element has parsed, so a failed load keeps the
		// previous scores.
		scores = loaded;
		return true;
	}
}
