/*
 * Exercises the request controllers against the service behind the current session, with
 * Robolectric's paused main looper: a controller's answer is delivered only when idle runs the
 * looper, so each test submits, calls idle and then checks what its Heard observer recorded. play
 * and player put scores into the same service as other users and games, which the game-range tests
 * then count and order. Probe is a bare RequestController used to check the kept responses' time
 * to live and the paths by which a failure reaches the observer. pagedRangePages and
 * exceptionFromAFailedResponse check PagedRange and RequestControllerException directly, without
 * requests.
 */
package com.scoreloop.client.android.core.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.scoreloop.client.android.core.model.Achievement;
import com.scoreloop.client.android.core.model.AwardList;
import com.scoreloop.client.android.core.model.Device;
import com.scoreloop.client.android.core.model.Game;
import com.scoreloop.client.android.core.model.Message;
import com.scoreloop.client.android.core.model.MessageReceiver;
import com.scoreloop.client.android.core.model.Score;
import com.scoreloop.client.android.core.model.Session;
import com.scoreloop.client.android.core.model.SocialProvider;
import com.scoreloop.client.android.core.model.User;
import com.scoreloop.client.android.core.server.Request;
import com.scoreloop.client.android.core.server.RequestMethod;
import com.scoreloop.client.android.core.server.Response;
import com.scoreloop.client.android.core.server.Server;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The request controllers through the service of the session ScoreloopManagerSingleton.init sets up, and the
 * rules they rest on: paging, the kept responses' time to live, failures and cancels.
 */
@RunWith(RobolectricTestRunner.class)
public class ControllersTest {

	/** What an observer heard, in order: "ok" or the exception. */
	static final class Heard implements RequestControllerObserver {
		/**
		 * Strings and exceptions share one list so a test can compare the whole sequence with one
		 * List.of.
		 */
		final List<Object> events = new ArrayList<>();

		public void requestControllerDidReceiveResponse(final RequestController controller) {
			events.add("ok");
		}

		public void requestControllerDidFail(final RequestController controller, final Exception exception) {
			events.add(exception);
		}
	}

	static void idle() {
		// Runs the main looper's pending work, where the controllers deliver their answers; called
		// after each submit before the events are checked.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Another player, in the given game (null: the current one), on the current session's service. */
	private static Session player(final String userId, final String gameId) throws JSONException {
		// New players share the current session's server, so their scores land in the same service
		// the controllers query.
		final Session current = Session.getCurrentSession();
		// A null gameId reuses the current game object itself, which ids then prints as G.
		return new Session(current.getServer(), gameId == null ? current.getGame() : new Game(new JSONObject().put("id", gameId)),
				new Device("d-" + userId), new User(new JSONObject().put("id", userId)));
	}

	/** The session's user plays the session's game: a score goes to the service. */
	private static void play(final Session session) {
		final Heard heard = new Heard();
		final Score score = new Score(60d, null);
		score.setLevel(1);
		new ScoreController(session, heard).submitScore(score);
		idle();
		// The submit has to succeed, since the later counts and orders of games rest on this score
		// being stored.
		assertEquals(List.of("ok"), heard.events);
	}

	/** The games' identifiers, the current session's game as "G". */
	private static String ids(final List<Game> games) {
		final List<String> ids = new ArrayList<>();
		for (final Game game : games) {
			// Compared by reference; another Game object with the same identifier prints that
			// identifier, not G.
			ids.add(game == Session.getCurrentSession().getGame() ? "G" : game.getIdentifier());
		}
		return ids.toString();
	}

	/** The service's copy of a submitted achievement; a bad one fails with the parsed service error. */
	@Test
	public void submitsAnAchievement() throws Exception {
		// The award list knows two identifiers; the first achievement names one of them and the
		// bad one below names neither.
		final AwardList awards = new AwardList("first_gear", "all_levels");
		final Achievement achievement = new Achievement(awards, new JSONObject().put("award_identifier", "all_levels"));
		final Heard heard = new Heard();
		final AchievementController controller = new AchievementController(heard);
		controller.setAchievement(achievement);
		controller.submitAchievement();
		idle();
		assertEquals(List.of("ok"), heard.events);
		final String id = controller.getAchievement().getIdentifier();
		assertNotNull(id);
		assertEquals("all_levels", controller.getAchievement().getAward().getIdentifier());
		// The achievement passed in carries the session user's id afterwards, not only the
		// service's copy.
		assertEquals(Session.getCurrentSession().getUser().getIdentifier(), achievement.toJSONObject(false).getString("user_id"));
		// A second submit of the same achievement keeps the identifier the first one got.
		controller.submitAchievement();
		idle();
		assertEquals("the service's copy keeps its identifier", id, controller.getAchievement().getIdentifier());

		final Heard bad = new Heard();
		final AchievementController badController = new AchievementController(bad);
		badController.setAchievement(new Achievement(awards, new JSONObject().put("award_identifier", "unknown")));
		badController.submitAchievement();
		idle();
		assertEquals(1, bad.events.size());
		// The failure is the service error parsed into an exception with a message.
		assertNotNull(((RequestControllerException) bad.events.get(0)).getErrorMessage());
	}

	/**
	 * On a fresh install the game loads from the service, and a second load within ten minutes comes at once from the
	 * kept response; the service knows the session's user too.
	 */
	@Test
	public void loadsTheGame() throws Exception {
		final Heard user = new Heard();
		final GamesController games = new GamesController(user);
		// On a fresh install nothing has been played, so the session user's game list comes back
		// empty but successfully.
		games.loadRangeForUser(Session.getCurrentSession().getUser());
		idle();
		assertEquals(List.of("ok"), user.events);
		assertTrue(games.getGames().isEmpty());
		// A new Game object with the current game's id, so assertSame below shows the controller
		// keeps the object it was given.
		final Game game = new Game(new JSONObject().put("id", Session.getCurrentSession().getGame().getIdentifier()));
		final Heard heard = new Heard();
		final GameController controller = new GameController(heard);
		controller.setGame(game);
		controller.loadGame();
		// Nothing is heard before the looper runs.
		assertTrue(heard.events.isEmpty());
		idle();
		assertEquals(List.of("ok"), heard.events);
		assertSame(game, controller.getGame());
		controller.loadGame();
		// Heard without idle: the second load within the time to live is answered at once from the
		// kept response.
		assertEquals(List.of("ok", "ok"), heard.events);
	}

	/** Kept responses: a failure is not kept; a success answers within its time to live and for its own service only. */
	@Test
	public void keptResponsesLiveTheirTimeToLive() throws Exception {
		final Heard heard = new Heard();
		final GameController controller = new GameController(heard);
		controller.setGame(new Game(new JSONObject().put("id", "g9")));
		controller.loadGame();
		idle();
		// g9 has no score yet, so loading it fails with a service error.
		assertTrue("the service does not know the game yet", heard.events.get(0) instanceof RequestControllerException);
		// Once u9 has played g9 the service knows it; since the failure was not kept, the next
		// load goes to the service again.
		play(player("u9", "g9"));
		controller.loadGame();
		// Still one event right after loadGame, where a kept answer would have been heard at once.
		assertEquals("a failure is not kept", 1, heard.events.size());
		idle();
		assertEquals("ok", heard.events.get(1));

		final Heard probed = new Heard();
		final Probe probe = new Probe(probed, null);
		// A time to live of 500 ms, so the second identical GET is answered at once from the kept
		// response.
		probe.submitRequest(probe.get(500));
		idle();
		probe.submitRequest(probe.get(500));
		assertEquals(List.of("ok", "ok"), probed.events);
		// 600 ms passes the 500 ms time to live, so the third GET waits for the looper.
		Thread.sleep(600);
		probe.submitRequest(probe.get(500));
		assertEquals("the time to live is over", 2, probed.events.size());
		idle();
		assertEquals(3, probed.events.size());

		final Session current = Session.getCurrentSession();
		final Heard other = new Heard();
		// A session on a new Server with the same game, device and user is not answered from the
		// kept responses, so they are kept per service.
		new GameController(new Session(new Server(), current.getGame(), current.getDevice(), current.getUser()), other).loadGame();
		assertTrue(other.events.isEmpty());
		// Lets that load run; its outcome is not checked.
		idle();
	}

	/** The games of a user, of the buddies, featured, new and popular, one range at a time. */
	@Test
	public void loadsRangesOfGames() throws Exception {
		final Session me = Session.getCurrentSession();
		// Scores: the session user in G; u2 in G and g2; u2, u3 and u4 in g3, so G has two
		// players, g2 one and g3 three.
		play(me);
		play(player("u2", null));
		play(player("u2", "g2"));
		for (final String user : new String[] { "u2", "u3", "u4" }) {
			play(player(user, "g3"));
		}
		final Heard heard = new Heard();
		final GamesController controller = new GamesController(heard);
		controller.loadRangeForUser(new User(new JSONObject().put("id", "u2")));
		idle();
		// u2 has played all three games.
		assertEquals("[G, g2, g3]", ids(controller.getGames()));
		controller.loadRangeForBuddies();
		idle();
		assertEquals("[G, g2, g3]", ids(controller.getGames()));
		controller.loadRangeForUser(me.getUser());
		idle();
		assertEquals("the same user's own games, not the buddies'", "[G]", ids(controller.getGames()));
		controller.loadRangeForPopular();
		idle();
		// Matches the player counts: g3 with three, G with two, g2 with one.
		assertEquals("[g3, G, g2]", ids(controller.getGames()));
		controller.loadRangeForNew();
		idle();
		// Matches the reverse of the order in which the games first got a score: g3, then g2, then
		// G.
		assertEquals("[g3, g2, G]", ids(controller.getGames()));

		// Two games per range, so the three featured games take two ranges.
		controller.setRangeLength(2);
		controller.loadRangeForFeatured();
		idle();
		assertEquals("[G, g2]", ids(controller.getGames()));
		assertTrue(controller.hasNextRange());
		assertFalse(controller.hasPreviousRange());
		controller.loadNextRange();
		idle();
		assertEquals("[g3]", ids(controller.getGames()));
		assertFalse(controller.hasNextRange());
		assertTrue(controller.hasPreviousRange());
		controller.loadPreviousRange();
		idle();
		assertEquals("[G, g2]", ids(controller.getGames()));
		// Eight loads: user, buddies, user, popular, new, featured, next and previous, each heard
		// as ok.
		assertEquals(8, heard.events.size());
		for (final Object event : heard.events) {
			assertEquals("ok", event);
		}
	}

	/** PagedRange: a page one longer than the range tells of a next range; the previous one stops at 0. */
	@Test
	public void pagedRangePages() {
		final PagedRange<Integer> range = new PagedRange<>();
		range.setRangeLength(2);
		// The page is one item longer than the range, which shows whether a further item exists.
		assertEquals(3, range.getPageSize());
		// Before any items arrive, both directions report true.
		assertTrue(range.hasNextRange() && range.hasPreviousRange());
		range.setItems(List.of(1, 2, 3));
		// Three items for a range of two: the extra one is dropped from the items and marks a next
		// range.
		assertEquals(List.of(1, 2), range.getItems());
		assertTrue(range.hasNextRange());
		assertFalse(range.hasPreviousRange());
		range.setOffset(range.getNextOffset());
		// Two items at offset 2 are no more than the range length, so there is no next range.
		range.setItems(List.of(3, 4));
		assertEquals(List.of(3, 4), range.getItems());
		assertFalse(range.hasNextRange());
		assertTrue(range.hasPreviousRange());
		// The next offset was 0 + 2 = 2, and the previous one from 2 is 2 - 2 = 0.
		assertEquals(0, range.getPreviousOffset());
		range.setOffset(5);
		// From offset 5: previous is 5 - 2 = 3 and next is 5 + 2 = 7.
		assertEquals(3, range.getPreviousOffset());
		assertEquals(7, range.getNextOffset());
		// clear keeps the range length but drops the items and brings both flags back to their
		// initial true.
		range.clear();
		assertEquals(2, range.getRangeLength());
		assertTrue(range.getItems().isEmpty());
		assertTrue(range.hasNextRange() && range.hasPreviousRange());
	}

	/** A service error as a RequestControllerException: message, code, details, disconnected providers. */
	@Test
	public void exceptionFromAFailedResponse() throws Exception {
		final Message message = new Message();
		message.setTarget(Session.getCurrentSession().getGame());
		// Posting to a provider the session user is not connected to fails with that provider
		// listed as disconnected.
		message.addReceiver(new MessageReceiver(SocialProvider.getSocialProviderForIdentifier("com.twitter.v1"), new String[0]));
		final Heard heard = new Heard();
		new MessageController(heard).submitMessage(message);
		idle();
		RequestControllerException e = (RequestControllerException) heard.events.get(0);
		assertEquals(RequestControllerException.CODE_SOCIAL_PROVIDER_DISCONNECTED, e.getErrorCode());
		assertEquals(List.of("com.twitter.v1"), e.getUserInfo().get(RequestControllerException.INFO_KEY_DISCONNECTED_PROVIDER_IDENTIFIERS));

		// Code 110 with details 5 gives the two provider identifiers asserted below.
		e = RequestControllerException.fromResponse(error(422, "{\"message\":\"m\",\"code\":110,\"details\":5}"));
		assertEquals("m", e.getErrorMessage());
		assertEquals(List.of("com.facebook.v1", "com.myspace.v1"),
				e.getUserInfo().get(RequestControllerException.INFO_KEY_DISCONNECTED_PROVIDER_IDENTIFIERS));
		// Details 12 carries the taken-username and invalid-email details at once but not the
		// invalid-username one.
		e = RequestControllerException.fromResponse(error(422, "{\"message\":\"taken\",\"code\":7,\"details\":12}"));
		assertEquals(7, e.getErrorCode());
		assertTrue(e.hasDetail(RequestControllerException.DETAIL_USER_UPDATE_REQUEST_USERNAME_TAKEN));
		assertTrue(e.hasDetail(RequestControllerException.DETAIL_USER_UPDATE_REQUEST_INVALID_EMAIL));
		assertFalse(e.hasDetail(RequestControllerException.DETAIL_USER_UPDATE_REQUEST_INVALID_USERNAME));
		assertTrue(e.hasUsernameDetail());
		assertNull("only code 110 lists providers", e.getUserInfo());
		// An empty error object gives no message, code 0 and no detail.
		e = RequestControllerException.fromResponse(error(500, "{}"));
		assertNull(e.getErrorMessage());
		assertEquals(0, e.getErrorCode());
		assertFalse(e.hasDetail(0xff));
		// Unlike 200 and 201 below, status 202 gives an exception even without an error object,
		// with the generic message RequestError.
		e = RequestControllerException.fromResponse(new Response(new JSONObject(), null, 202, null));
		assertEquals("RequestError", e.getErrorMessage());
		assertNull(RequestControllerException.fromResponse(new Response(null, null, 200, null)));
		assertNull(RequestControllerException.fromResponse(new Response(null, null, 201, null)));
	}

	private static Response error(final int status, final String error) throws JSONException {
		// Puts the error JSON under the error key of the response body, where fromResponse reads
		// it.
		return new Response(new JSONObject().put("error", new JSONObject(error)), null, status, null);
	}

	/** A controller whose handling of a response throws the given failure, if any. */
	private static final class Probe extends RequestController {
		final Exception failure;

		Probe(final Heard heard, final Exception failure) {
			super(null, heard, false);
			this.failure = failure;
		}

		@Override
		boolean handleResponse(final Request request, final Response response) throws Exception {
			if (failure != null) {
				throw failure;
			}
			return true;
		}

		/** A GET of the service's games, kept for the given time. */
		Request get(final long timeToLive) {
			// Each call builds an equal GET on the same path, so a later one can be answered from
			// the kept response.
			final Request request = createRequest("/service/games", RequestMethod.GET, new JSONObject());
			request.setTimeToLive(timeToLive);
			return request;
		}
	}

	/** A failed request, an unreadable response and a dropped request reach the observer; a finished one is not dropped. */
	@Test
	public void failuresAndCancelsReachTheObserver() throws Exception {
		final Heard heard = new Heard();
		final Probe controller = new Probe(heard, new IllegalStateException("unreadable"));
		// A time to live of 0, so no kept response answers it.
		final Request failed = controller.get(0);
		final Exception offline = new java.io.IOException("offline");
		// Drives the request by hand: executed, failed with the offline error, then its callback
		// tells the controller, which hands the IOException to the observer.
		failed.execute();
		failed.fail(offline);
		failed.getCallback().onRequestFailed(failed);
		// This one gets a response, but handleResponse throws, and that exception reaches the
		// observer.
		controller.submitRequest(controller.get(0));
		idle();
		// The offline error first, then the unreadable one, in that order.
		assertEquals(List.of(offline, controller.failure), heard.events);

		final Heard games = new Heard();
		final GamesController gamesController = new GamesController(games);
		gamesController.loadRangeForPopular();
		idle();
		// A new load on the same controller drops the one not yet answered, so New is heard as
		// RequestCancelledException and Featured succeeds.
		gamesController.loadRangeForNew();
		gamesController.loadRangeForFeatured();
		idle();
		assertEquals(3, games.events.size());
		assertEquals("ok", games.events.get(0));
		assertTrue(games.events.get(1) instanceof RequestCancelledException);
		assertEquals("ok", games.events.get(2));
	}
}
