/*
 * Tests that a solved level's score reaches the service and its submit observer, that the friends
 * menu leads to a leaderboard built from the game's own rows, and how the buddy banner chooses
 * whom to compare with. Scores are placed on the service directly through ScoreController, either
 * for the current session or for buddy sessions derived from it, and are read back with
 * ScoresController. The idle helper drains the main looper so that request callbacks have run
 * before any assertion. The field heard gathers the statuses the submit observer receives within
 * one test, and Player drives the game the way a user would.
 */
package com.scoreloop.games.geared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.scoreloop.client.android.core.controller.RequestController;
import com.scoreloop.client.android.core.controller.RequestControllerException;
import com.scoreloop.client.android.core.controller.RequestControllerObserver;
import com.scoreloop.client.android.core.controller.ScoreController;
import com.scoreloop.client.android.core.controller.ScoresController;
import com.scoreloop.client.android.core.model.Device;
import com.scoreloop.client.android.core.model.Score;
import com.scoreloop.client.android.core.model.Session;
import com.scoreloop.client.android.core.model.User;
import com.scoreloop.client.android.ui.LeaderboardsScreenActivity;
import com.scoreloop.client.android.ui.ScoreloopManagerSingleton;
import com.scoreloop.client.android.ui.component.score.ScoreListActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Scores: the submit of a solved level, the friends leaderboard, the buddy banner, and their rules.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp")
public class ScoresTest {

	/** Statuses the submit observer heard. */
	private final List<Object> heard = new ArrayList<>();

	/**
	 * Runs every task queued on the main looper, so that callbacks posted by a request have fired
	 * before the caller checks its result.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Another player on the current session's service and game. */
	private static Session buddy(final String id, final String login) throws JSONException {
		final Session current = Session.getCurrentSession();
		final User user = new User(new JSONObject().put("id", id));
		user.setLogin(login);
		// Shares the current session's server and game and uses its own device, so scores sent
		// through this session land in the same leaderboards as the player's.
		return new Session(current.getServer(), current.getGame(), new Device("device-" + id), user);
	}

	/** A score of the session's user, sent through ScoreController. */
	private static void submit(final Session session, final int level, final double seconds) {
		final Score score = new Score(seconds, null);
		score.setLevel(level);
		final List<Object> events = new ArrayList<>();
		// The observer records "ok" on a response or the exception on a failure; after idle
		// exactly one "ok" must be present, so a failed submit fails the calling test right here.
		new ScoreController(session, observer(events)).submitScore(score);
		idle();
		assertEquals(List.of("ok"), events);
	}

	private static RequestControllerObserver observer(final List<Object> events) {
		return new RequestControllerObserver() {

			public void requestControllerDidReceiveResponse(final RequestController controller) {
				events.add("ok");
			}

			public void requestControllerDidFail(final RequestController controller, final Exception exception) {
				events.add(exception);
			}
		};
	}

	/** The player's own score as the service holds it, read back through ScoresController. */
	private static Score ownScore() {
		// The observer's list is discarded; the loaded scores are read afterwards through
		// getScores, once idle has let the response arrive.
		final ScoresController controller = new ScoresController(observer(new ArrayList<>()));
		final User me = Session.getCurrentSession().getUser();
		controller.loadRangeForUser(me);
		idle();
		for (final Score score : controller.getScores()) {
			if (me.equals(score.getUser())) {
				return score;
			}
		}
		// Null when the loaded range holds no score whose user equals the current user.
		return null;
	}

	private static Score score(final String userId, final String login, final int level) throws JSONException {
		// Every such score has result 60; only the level and the user vary, which is all the
		// banner compares.
		return new Score(new JSONObject().put("result", 60).put("level", level).put("user", new JSONObject().put("id", userId).put("login", login)));
	}

	/**
	 * Reads the text of the banner's state label inside the view held in buddyStateView.
	 */
	private static String banner(final GearView view) {
		return ((TextView) ((View) Player.get(view, "buddyStateView")).findViewById(R.id.buddy_score_state)).getText().toString();
	}

	/** A solved level sends levels and time; the observer hears 1; the banner compares with a buddy. */
	@Test
	public void solvedLevelSubmitsTheScoreAndShowsTheBuddyBanner() throws Exception {
		// Bob stands at level 3 before the game starts; solving level 0 gives the player a score
		// of 1, so the banner should read 3 - 1 = 2 levels behind.
		submit(buddy("u-bob", "bob"), 3, 100);
		final Player p = new Player();
		// Records the status and then forwards it to the activity, so the game's own handling of
		// the outcome still runs.
		ScoreloopManagerSingleton.get().setOnScoreSubmitObserver((status, error) -> {
			heard.add(status);
			p.activity.onScoreSubmit(status, error);
		});
		p.play(Player.LEVEL_0);
		p.complete();
		Player.waitFor("the score submit", () -> !heard.isEmpty());
		assertEquals(List.of(1), heard);
		assertEquals(1, Settings.getLastScoreSent());
		final Score sent = ownScore();
		assertEquals(Integer.valueOf(1), sent.getLevel());
		assertEquals(Settings.getLastTimeSent(), sent.getResult().intValue());
		Player.waitFor("the buddy banner", () -> !banner(p.view).isEmpty());
		assertEquals("2 levels behind bob", banner(p.view));

		// progress ahead of the last sent score goes out from the cache
		Settings.setLevelCompleted(9, true);
		// With levels 0 and 9 completed the progress is 2, one above the last score sent, so the
		// game sends it again without another solve.
		Player.waitFor("the cached progress", () -> Settings.getLastScoreSent() == 2);
		assertEquals(Integer.valueOf(2), ownScore().getLevel());
	}

	/** Main menu, friends: the leaderboard shows the scores in the game's rows, only the player's own highlighted. */
	@Test
	public void friendsMenuOpensTheLeaderboard() throws Exception {
		final Session me = Session.getCurrentSession();
		// A buddy with the same display name: the two rows differ only in the highlight, so that
		// highlight must depend on the user and not on the name. 3 * 3600 + 245 seconds is shown
		// as 3:04:05.
		submit(buddy("u-twin", me.getUser().getDisplayName()), 3, 3 * 3600 + 245);
		submit(me, 1, 59);
		final Player p = new Player();
		p.tap(p.item("hud_menu.png"));
		p.tap(p.item("menu_main_friends.png"));
		// The menu starts LeaderboardsScreenActivity, which in turn starts ScoreListActivity; each
		// activity is built from the intent its predecessor started.
		final Intent intent = shadowOf(p.activity).getNextStartedActivity();
		assertEquals(LeaderboardsScreenActivity.class.getName(), intent.getComponent().getClassName());
		final Intent list = shadowOf(Robolectric.buildActivity(LeaderboardsScreenActivity.class, intent).setup().get()).getNextStartedActivity();
		final ScoreListActivity screen = Robolectric.buildActivity(ScoreListActivity.class, list).setup().get();
		idle();
		final ListView view = (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		final ListAdapter rows = view.getAdapter();
		// Two rows with the higher level first; the rank title follows the level (3 is Mechanic, 1
		// is Apprentice).
		assertEquals(2, rows.getCount());
		final String name = me.getUser().getDisplayName();
		assertEquals("[" + name + ", 3, Mechanic, (3:04:05)]", texts(rows.getView(0, null, view)));
		assertEquals("[" + name + ", 1, Apprentice, (0:00:59)]", texts(rows.getView(1, null, view)));
		assertFalse(rows.getItem(0) instanceof GearedHighlightedScoreListItem);
		assertTrue(rows.getItem(1) instanceof GearedHighlightedScoreListItem);
	}

	private static String texts(final View row) {
		final List<String> texts = new ArrayList<>();
		for (final int id : new int[] { R.id.list_item_score_title, R.id.list_item_score_result, R.id.list_item_score_title2,
				R.id.list_item_score_result2 }) {
			texts.add(((TextView) row.findViewById(id)).getText().toString());
		}
		return texts.toString();
	}

	/** onGamePlayEnded: the observer hears 1 and no error on success, 2 and the service's error on failure. */
	@Test
	public void submitObserverHearsTheOutcome() {
		final List<Object> errors = new ArrayList<>();
		ScoreloopManagerSingleton.get().setOnScoreSubmitObserver((status, error) -> {
			heard.add(status);
			errors.add(error);
		});
		final Score score = new Score(30d, null);
		score.setLevel(2);
		// A valid score of level 2 should report status 1 with a null error.
		ScoreloopManagerSingleton.get().onGamePlayEnded(score);
		idle();
		// A score without a result fails, giving status 2 and a RequestControllerException.
		ScoreloopManagerSingleton.get().onGamePlayEnded(new Score(null, null));
		idle();
		assertEquals(List.of(1, 2), heard);
		assertNull(errors.get(0));
		assertTrue(errors.get(1) instanceof RequestControllerException);
	}

	/**
	 * The banner's buddy: from the end of the list the first one ahead, else the first one behind; ScoreObserver leaves
	 * out the player's own score and shows its cache when a refresh fails.
	 */
	@Test
	public void buddyBannerRules() throws Exception {
		final Player p = new Player();
		// Clearing the thread field stops the game thread, as Player's constructor does for
		// earlier activities, so that no frame runs between the direct calls below.
		Player.set(p.activity, "thread", null);
		Player.sleep(50);
		// Five completed levels put the player at level 5.
		for (int level = 0; level < 5; level++) {
			Settings.setLevelCompleted(level, true);
		}
		// From the end: dan (3) is behind and cat (5) is level, so bob (7) is the first one ahead,
		// which gives 7 - 5 = 2 behind.
		p.view.showBuddyScore(List.of(score("a", "ann", 9), score("b", "bob", 7), score("c", "cat", 5), score("d", "dan", 3)));
		assertEquals("2 levels behind bob", banner(p.view));
		// No one is ahead, so the banner falls back to dan at 4, the nearest one below, which
		// gives 1 level ahead.
		p.view.showBuddyScore(List.of(score("c", "cat", 5), score("d", "dan", 4), score("e", "eve", 2)));
		assertEquals("1 level ahead of dan", banner(p.view));
		p.view.showBuddyScore(List.of(score("c", "cat", 5)));
		assertEquals("level buddies are skipped", "1 level ahead of dan", banner(p.view));
		// Ann at 6 is ahead by 1, which takes precedence over eve, who is behind.
		p.view.showBuddyScore(List.of(score("a", "ann", 6), score("e", "eve", 2)));
		assertEquals("1 level behind ann", banner(p.view));

		// On the service the player holds level 8 and bob holds level 4.
		submit(Session.getCurrentSession(), 8, 60);
		submit(buddy("u-bob", "bob"), 4, 60);
		final List<List<Score>> shown = new ArrayList<>();
		// Records each list handed to showBuddyScore instead of drawing it.
		final GearView recorder = new GearView(p.activity) {

			@Override
			public void showBuddyScore(final List<Score> scores) {
				shown.add(new ArrayList<>(scores));
			}
		};
		final ScoreObserver observer = new ScoreObserver(recorder);
		observer.refresh(true);
		// The failed refresh shows the cached list, which is still empty because nothing has been
		// loaded yet.
		observer.requestControllerDidFail(null, new Exception("offline"));
		assertEquals(1, shown.size());
		assertTrue("the empty cache", shown.get(0).isEmpty());
		idle();
		observer.refresh(true);
		assertEquals(2, shown.size());
		// Once the load has completed, only bob's score remains: the player's own level-8 score is
		// left out.
		assertEquals(1, shown.get(1).size());
		assertEquals("bob", shown.get(1).get(0).getUser().getDisplayName());
		// Waits until the recorder view's own state field reads GAME, so that the view's startup
		// work ends within the test.
		Player.waitFor("the recorder's loader", () -> Player.get(recorder, "state") == GearView.State.GAME);
	}
}
