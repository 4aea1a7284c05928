/*
 * Sends a score to the session game's scores on the service and copies the service's answer back
 * into the same Score object. submitScore stores the score, builds the body and sends a POST.
 * handleResponse then updates that stored score.
 */
package com.scoreloop.client.android.core.controller;

import com.scoreloop.client.android.core.model.Score;
import com.scoreloop.client.android.core.model.Session;
import com.scoreloop.client.android.core.server.Request;
import com.scoreloop.client.android.core.server.RequestMethod;
import com.scoreloop.client.android.core.server.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Submits a {@link Score} of the session user in the session game; on success the score holds the service's copy.
 */
public class ScoreController extends RequestController {

	private Score score;

	public ScoreController(RequestControllerObserver observer) {
		this(null, observer);
	}

	public ScoreController(Session session, RequestControllerObserver observer) {
		super(session, observer, false);
	}

	public void submitScore(Score score) {
		// Kept so that handleResponse can update this very object once the response arrives.
		this.score = score;
		final JSONObject parameters = new JSONObject();
		try {
			// The session user's JSON is nested inside the score's JSON, e.g. {"score": {"result":
			// 12.5, "level": 2, "user": {...}}}.
			parameters.put("score", score.toJson().put("user", getSessionUser().toJson()));
		}
		catch (final JSONException e) {
			throw new IllegalStateException(e);
		}
		prepareRequest();
		submitRequest(createRequest(String.format("/service/games/%s/scores", getGame().getIdentifier()), RequestMethod.POST,
				parameters));
	}

	@Override
	boolean handleResponse(Request request, Response response) throws Exception {
		// A missing "score" object throws JSONException, which the base controller reports to the
		// observer as a failure rather than success.
		score.fromJson(response.getJsonObject().getJSONObject("score"));
		return true;
	}
}
