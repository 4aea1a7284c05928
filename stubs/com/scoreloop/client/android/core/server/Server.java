// Stand-in for the online-play service: answers each request the library submits from memory, with the game and user of
// each session set up on it and the data earlier requests put there (users, games, achievements, scores, messages, social
// credentials); no network.
package com.scoreloop.client.android.core.server;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The service. It answers on the main looper, as the network would, and not a request cancelled before then.
 */
public class Server {

	/**
	 * The error code, and the detail bit per provider, of a message to a provider the sender is not connected to.
	 */
	private static final int CODE_SOCIAL_PROVIDER_DISCONNECTED = 110;
	private static final Map<String, Integer> PROVIDER_DETAILS = Map.of("com.facebook.v1", 1, "com.twitter.v1", 2,
			"com.myspace.v1", 4);

	/**
	 * Best first: more levels, then less time.
	 */
	private static final Comparator<JSONObject> BY_RANK = Comparator.comparingInt((JSONObject score) -> -score.optInt("level"))
			.thenComparingDouble(score -> score.optDouble("result"));

	private final Handler handler = new Handler(Looper.getMainLooper());
	/** User id -> id and login. */
	private final Map<String, JSONObject> users = new HashMap<>();
	/** User id -> provider id -> credentials. */
	private final Map<String, JSONObject> credentials = new HashMap<>();
	/** Game id (first seen first) -> ids of the users who submitted to it. */
	private final Map<String, Set<String>> players = new LinkedHashMap<>();
	/** "game/user/award" -> achievement. */
	private final Map<String, JSONObject> achievements = new HashMap<>();
	/** "game/mode" -> user id -> that user's best score. */
	private final Map<String, Map<String, JSONObject>> scores = new HashMap<>();
	private final List<JSONObject> messages = new ArrayList<>();

	/**
	 * Holds the game a session is set up for and the session's user, as the service holds both before either sends
	 * anything.
	 */
	public void open(final String gameId, final String userId) {
		players.putIfAbsent(gameId, new LinkedHashSet<>());
		users.putIfAbsent(userId, new JSONObject(Map.of("id", userId)));
	}

	/**
	 * Takes a request and completes it, through its callback, on the main looper.
	 */
	public void addRequest(final Request request) {
		handler.post(() -> {
			if (request.getState() == Request.State.CANCELLED) {
				return;
			}
			request.execute();
			final Response response;
			try {
				response = answer(request.getMethod(), request.getUrl(), request.getParameters());
			}
			catch (final Exception e) {
				request.fail(e);
				request.getCallback().onRequestFailed(request);
				return;
			}
			request.complete(response);
			request.getCallback().onRequestCompleted(request);
		});
	}

	private Response answer(final RequestMethod method, final String url, final JSONObject parameters) throws JSONException {
		final String[] path = url.split("/");
		final String id = path.length > 3 ? path[3] : null;
		switch (method + " " + url.replaceFirst("^(/service/\\w+)/[^/]+", "$1/*")) {
		case "GET /service/games/*":
			return players.containsKey(id) ? ok(200, "game", game(id)) : error(404, "unknown game " + id, 0, 0);
		case "GET /service/games":
			return games(null, parameters);
		case "GET /service/users/*/games":
			return users.containsKey(id) ? games(id, parameters) : error(404, "unknown user " + id, 0, 0);
		case "POST /service/games/*/achievements":
			return submitAchievement(id, parameters.getJSONObject("achievement"));
		case "POST /service/games/*/scores":
			return submitScore(id, parameters.getJSONObject("score"));
		case "GET /service/games/*/scores":
			return scoreRange(id, parameters);
		case "PUT /service/users/*":
			return updateUser(id, parameters.getJSONObject("user"));
		case "POST /service/users/*/messages":
			return submitMessage(id, parameters.getJSONObject("message"));
		default:
			return error(404, "no " + method + " " + url, 0, 0);
		}
	}

	/**
	 * The games of a list: with a user, those the user played, or with "#buddy_games" those another user played; else
	 * all, "#new_games" newest first, "#popular_games" most players first. Every game plays on every device. One page of
	 * them from "offset".
	 */
	private Response games(final String userId, final JSONObject parameters) throws JSONException {
		final JSONObject searchList = parameters.optJSONObject("search_list");
		final String list = searchList != null ? searchList.getString("id") : null;
		final List<String> games = new ArrayList<>();
		for (final Map.Entry<String, Set<String>> game : players.entrySet()) {
			final Set<String> gamePlayers = game.getValue();
			if (userId == null || ("#buddy_games".equals(list) ? gamePlayers.size() > (gamePlayers.contains(userId) ? 1 : 0)
					: gamePlayers.contains(userId))) {
				games.add(game.getKey());
			}
		}
		if ("#new_games".equals(list)) {
			Collections.reverse(games);
		}
		else if ("#popular_games".equals(list)) {
			games.sort(Comparator.comparingInt(game -> -players.get(game).size()));
		}
		else if (list != null && !"#featured_games".equals(list) && !"#buddy_games".equals(list)) {
			return error(404, "unknown search list " + list, 0, 0);
		}
		final int from = Math.min(parameters.optInt("offset"), games.size());
		final JSONArray page = new JSONArray();
		for (final String game : games.subList(from, Math.min(from + parameters.optInt("per_page", games.size()), games.size()))) {
			page.put(new JSONObject().put("game", game(game)));
		}
		return new Response(page, null, 200, null);
	}

	private static JSONObject game(final String id) throws JSONException {
		return new JSONObject().put("id", id);
	}

	private Response submitAchievement(final String gameId, final JSONObject achievement) throws JSONException {
		if (achievement.isNull("award_identifier") || achievement.isNull("user_id")) {
			return error(422, "an achievement needs an award_identifier and a user_id", 0, 0);
		}
		final String userId = achievement.getString("user_id");
		final String key = gameId + "/" + userId + "/" + achievement.getString("award_identifier");
		final JSONObject old = achievements.get(key);
		final JSONObject stored = new JSONObject(achievement.toString()).put("id",
				old != null ? old.getString("id") : UUID.randomUUID().toString());
		achievements.put(key, stored);
		play(gameId, userId);
		return ok(old != null ? 200 : 201, "achievement", stored);
	}

	/**
	 * Keeps the user's best score per game mode (mode 0 when none is given).
	 */
	private Response submitScore(final String gameId, final JSONObject score) throws JSONException {
		if (score.isNull("result") || !score.has("user")) {
			return error(422, "a score needs a result and a user", 0, 0);
		}
		final JSONObject user = score.getJSONObject("user");
		final String userId = user.getString("id");
		users.put(userId, new JSONObject().put("id", userId).put("login", user.opt("login")));
		final JSONObject stored = new JSONObject(score.toString()).put("id", UUID.randomUUID().toString())
				.put("mode", score.optInt("mode")).put("user_id", userId);
		stored.remove("user");
		final Map<String, JSONObject> modeScores = modeScores(gameId, stored.getInt("mode"));
		final JSONObject best = modeScores.get(userId);
		if (best == null || BY_RANK.compare(stored, best) <= 0) {
			modeScores.put(userId, stored);
		}
		play(gameId, userId);
		return ok(201, "score", withUser(stored));
	}

	/**
	 * "per_page" scores of a game mode around the user's own, best first. Every user's buddies are all the other users,
	 * so every search list holds every user's score.
	 */
	private Response scoreRange(final String gameId, final JSONObject parameters) throws JSONException {
		final List<JSONObject> list = new ArrayList<>(modeScores(gameId, parameters.optInt("mode")).values());
		list.sort(BY_RANK);
		int own = 0;
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getString("user_id").equals(parameters.optString("user_id"))) {
				own = i;
			}
		}
		final int length = parameters.getInt("per_page");
		final int from = Math.max(0, Math.min(own - length / 2, list.size() - length));
		final JSONArray range = new JSONArray();
		for (final JSONObject score : list.subList(from, Math.min(from + length, list.size()))) {
			range.put(new JSONObject().put("score", withUser(score)));
		}
		return new Response(range, null, 200, null);
	}

	/**
	 * Keeps the user's login and a copy of the credentials sent; answers with a copy of both.
	 */
	private Response updateUser(final String userId, final JSONObject user) throws JSONException {
		users.put(userId, new JSONObject().put("id", userId).put("login", user.opt("login")));
		final JSONObject userCredentials = user.optJSONObject("credentials");
		credentials.put(userId, new JSONObject(userCredentials != null ? userCredentials.toString() : "{}"));
		return ok(200, "user", new JSONObject(new JSONObject(users.get(userId).toString())
				.put("credentials", credentials.get(userId)).toString()));
	}

	/**
	 * Keeps a message whose sender is connected to each of its receivers.
	 */
	private Response submitMessage(final String userId, final JSONObject message) throws JSONException {
		final JSONObject connected = credentials.getOrDefault(userId, new JSONObject());
		final JSONArray receivers = message.getJSONArray("receivers");
		int details = 0;
		boolean disconnected = false;
		for (int i = 0; i < receivers.length(); i++) {
			final String provider = receivers.getJSONObject(i).getString("receiver_type");
			if (!connected.has(provider)) {
				disconnected = true;
				details |= PROVIDER_DETAILS.getOrDefault(provider, 0);
			}
		}
		if (disconnected) {
			return error(422, "not connected to every receiver", CODE_SOCIAL_PROVIDER_DISCONNECTED, details);
		}
		final JSONObject stored = new JSONObject(message.toString()).put("id", UUID.randomUUID().toString()).put("sender_id",
				userId);
		messages.add(stored);
		return ok(201, "message", stored);
	}

	private void play(final String gameId, final String userId) throws JSONException {
		players.computeIfAbsent(gameId, game -> new LinkedHashSet<>()).add(userId);
		if (!users.containsKey(userId)) {
			users.put(userId, new JSONObject().put("id", userId));
		}
	}

	private Map<String, JSONObject> modeScores(final String gameId, final int mode) {
		return scores.computeIfAbsent(gameId + "/" + mode, key -> new HashMap<>());
	}

	private JSONObject withUser(final JSONObject score) throws JSONException {
		return new JSONObject(score.toString()).put("user", users.get(score.getString("user_id")));
	}

	private static Response ok(final int status, final String key, final JSONObject value) throws JSONException {
		return new Response(new JSONObject().put(key, value), null, status, null);
	}

	private static Response error(final int status, final String message, final int code, final int details)
			throws JSONException {
		return new Response(new JSONObject().put("error",
				new JSONObject().put("message", message).put("code", code).put("details", details)), message, status, code);
	}
}
