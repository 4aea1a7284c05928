/*
 * Builds the online-play session from the game id in the app's assets and a device and player
 * identity kept in private preferences, makes it the current session, and keeps it in a static
 * instance that get returns. The identity is made once: when the preferences lack a user id, a
 * random device id, user id and login are written, and later starts read them back.
 * onGamePlayEnded submits a score through that session and reports the outcome to the observer as
 * status 1 or 2. destroy clears both the instance and the current session, so get returns null
 * until init runs again.
 */
package com.scoreloop.client.android.ui;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;
import android.content.SharedPreferences;

import com.scoreloop.client.android.core.controller.RequestController;
import com.scoreloop.client.android.core.controller.RequestControllerObserver;
import com.scoreloop.client.android.core.controller.ScoreController;
import com.scoreloop.client.android.core.model.Device;
import com.scoreloop.client.android.core.model.Game;
import com.scoreloop.client.android.core.model.Score;
import com.scoreloop.client.android.core.model.Session;
import com.scoreloop.client.android.core.model.User;
import com.scoreloop.client.android.core.server.Server;

/**
 * Sets up the online-play session for the application and submits the scores of finished games.
 */
public class ScoreloopManagerSingleton {

	private static final String PROPERTIES_FILE = "scoreloop.properties";
	private static final String PREFERENCES_NAME = "scoreloop";
	private static final String KEY_DEVICE_ID = "device.id";
	private static final String KEY_USER_ID = "user.id";
	private static final String KEY_USER_LOGIN = "user.login";

	private static final int STATUS_SUCCESS = 1;
	/**
	 * Status values passed to OnScoreSubmitObserver.onScoreSubmit.
	 */
	private static final int STATUS_ERROR = 2;

	/**
	 * Null before init and after destroy; get does not create it.
	 */
	private static ScoreloopManagerSingleton instance;

	private final Session session;
	private OnScoreSubmitObserver onScoreSubmitObserver;

	private ScoreloopManagerSingleton(final Session session) {
		this.session = session;
	}

	/**
	 * Builds the session for the game named by assets/scoreloop.properties (key game.id) and for the
	 * player kept in the "scoreloop" preferences, made on the first start, and makes it current.
	 */
	public static void init(final Context context) {
		final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// Only the user id is checked, so all three values are written together on the first start
		// and left as they are afterwards.
		if (!preferences.contains(KEY_USER_ID)) {
			// commit stores the values before the reads below take them back out.
			preferences.edit().putString(KEY_DEVICE_ID, UUID.randomUUID().toString())
					.putString(KEY_USER_ID, UUID.randomUUID().toString())
					.putString(KEY_USER_LOGIN, "player-" + UUID.randomUUID().toString().substring(0, 6)).commit();
		}
		try {
			// A JSONException from any of these steps is rethrown unchecked below, so init either
			// sets up a session or fails.
			final Game game = new Game(new JSONObject().put("id", readGameId(context)));
			final User user = new User(new JSONObject().put("id", preferences.getString(KEY_USER_ID, null)));
			user.setLogin(preferences.getString(KEY_USER_LOGIN, null));
			final Device device = new Device(preferences.getString(KEY_DEVICE_ID, null));
			final Session session = new Session(new Server(), game, device, user);
			// ScoreListActivity and PostScoreOverlayActivity reach this session through
			// Session.getCurrentSession.
			Session.setCurrentSession(session);
			instance = new ScoreloopManagerSingleton(session);
		} catch (final JSONException e) {
			// Unchecked, so callers of init need no try block; the app fails at start instead of
			// running without a session.
			throw new IllegalStateException(e);
		}
	}

	private static String readGameId(final Context context) {
		final Properties properties = new Properties();
		try {
			// The file must be in the app's assets; a missing or unreadable one ends init with an
			// IllegalStateException.
			final InputStream stream = context.getAssets().open(PROPERTIES_FILE);
			try {
				properties.load(stream);
			} finally {
				// Closed in finally so a failing load does not leave the asset stream open.
				stream.close();
			}
		} catch (final IOException e) {
			throw new IllegalStateException("cannot read assets/" + PROPERTIES_FILE, e);
		}
		// Null when the file has no game.id key.
		return properties.getProperty("game.id");
	}

	/**
	 * Drops the instance and the current session.
	 */
	public static void destroy() {
		instance = null;
		// The current session is unset as well, not only this instance.
		Session.setCurrentSession(null);
	}

	/**
	 * Returns the instance made by init.
	 */
	public static ScoreloopManagerSingleton get() {
		return instance;
	}

	public void setOnScoreSubmitObserver(final OnScoreSubmitObserver observer) {
		this.onScoreSubmitObserver = observer;
	}

	/**
	 * Submits the score for the session user and tells the observer the outcome.
	 */
	public void onGamePlayEnded(final Score score) {
		// A new controller per call; its observer turns the response or the failure into a status
		// for whichever observer is set when the answer arrives.
		final ScoreController controller = new ScoreController(session, new RequestControllerObserver() {

			public void requestControllerDidReceiveResponse(final RequestController requestController) {
				notifyObserver(STATUS_SUCCESS, null);
			}

			public void requestControllerDidFail(final RequestController requestController, final Exception exception) {
				notifyObserver(STATUS_ERROR, exception);
			}
		});
		controller.submitScore(score);
	}

	private void notifyObserver(final int status, final Exception error) {
		// With no observer set the outcome is dropped; the field is read when the answer comes,
		// not when the score was submitted.
		if (onScoreSubmitObserver != null) {
			onScoreSubmitObserver.onScoreSubmit(status, error);
		}
	}
}
