/*
 * Tests rank sharing by driving the game activity's score submit, answering the rank dialog, and
 * then opening the post screen with the intent that the dialog's OK produced. On the post screen,
 * checkboxes are ticked and OK or cancel is pressed. Results are read from two places: the
 * messages the session's server keeps, and the credentials on the session user. Server answers and
 * sign-ins finish through tasks posted to the main looper, so every action is followed by idle()
 * before anything is asserted.
 */
package com.scoreloop.games.geared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import com.scoreloop.client.android.core.model.Session;
import com.scoreloop.client.android.ui.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Sharing a new rank: the share dialog after a successful submit, and the post screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp")
public class ShareTest {

	private static final String FACEBOOK = "com.facebook.v1";
	private static final String TWITTER = "com.twitter.v1";

	private static void idle() {
		// Runs the tasks queued on the main looper, which is where request callbacks and sign-in
		// results arrive; without this call, submits and posts never complete.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The messages the service keeps, as "receivers: text" (no library call reads them back). */
	@SuppressWarnings("unchecked")
	private static List<String> keptMessages() throws Exception {
		final List<String> kept = new ArrayList<>();
		// Reads the server's "messages" list, oldest first, and turns each message into its
		// receiver types, in the order sent, plus its text, e.g. "[com.twitter.v1]: hello".
		for (final JSONObject message : (List<JSONObject>) Player.get(Session.getCurrentSession().getServer(), "messages")) {
			final List<String> receivers = new ArrayList<>();
			for (int i = 0; i < message.getJSONArray("receivers").length(); i++) {
				receivers.add(message.getJSONArray("receivers").getJSONObject(i).getString("receiver_type"));
			}
			kept.add(receivers + ": " + message.getString("text"));
		}
		return kept;
	}

	private static GearedPostScoreActivity postScreen(final Intent intent) {
		return Robolectric.buildActivity(GearedPostScoreActivity.class, intent).setup().get();
	}

	private static void tick(final Activity post, final boolean facebook, final boolean twitter) {
		((CheckBox) post.findViewById(R.id.facebook_checkbox)).setChecked(facebook);
		((CheckBox) post.findViewById(R.id.twitter_checkbox)).setChecked(twitter);
	}

	/** The token the user holds for the network, or "" when not connected. */
	private static String token(final String provider) throws Exception {
		final JSONObject credentials = Session.getCurrentSession().getUser().toJson().getJSONObject("credentials");
		// Returns "" rather than null when the user has no credentials for the provider, so the
		// tests can compare against an empty token or call isEmpty().
		return credentials.has(provider) ? credentials.getJSONObject(provider).getString("token") : "";
	}

	/** A new rank: share dialog, OK, the post screen with the rank message, posted to Twitter and kept by the service; a higher rank is offered by its name. */
	@Test
	public void newRankIsSharedToANetwork() throws Exception {
		final Player p = new Player();
		Player.set(p.activity, "thread", null);
		Player.sleep(50);
		// Completing levels 0 to 39, which is 40 levels, gives the rank Mechanic, as the dialog
		// message asserted below shows; levels 40 to 79 later bring the total to 80 and the rank
		// Engineer.
		for (int level = 0; level < 40; level++) {
			Settings.setLevelCompleted(level, true);
		}
		p.activity.submitScore(false);
		idle();
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("You have reached the rank Mechanic. Do you want to share it with your friends?", shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		final Intent intent = shadowOf(p.activity).getNextStartedActivity();
		assertEquals(GearedPostScoreActivity.class.getName(), intent.getComponent().getClassName());
		final String text = "I have reached the rank Mechanic in a gear puzzle game!";
		assertEquals(text, intent.getStringExtra(GearedPostScoreActivity.EXTRA_KEY_MESSAGE));
		assertFalse(dialog.isShowing());
		p.activity.submitScore(false);
		idle();
		// No new dialog is shown for a rank that has already been offered, so the earlier dialog
		// stays dismissed after the repeat submit.
		assertFalse("the same rank is not offered again", dialog.isShowing());
		for (int level = 40; level < 80; level++) {
			Settings.setLevelCompleted(level, true);
		}
		p.activity.submitScore(false);
		idle();
		final AlertDialog higher = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(higher.isShowing());
		assertEquals("You have reached the rank Engineer. Do you want to share it with your friends?", shadowOf(higher).getMessage());
		// The higher rank is declined. The post screen below is built from the first intent, so
		// its text still names Mechanic.
		higher.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		final GearedPostScoreActivity post = postScreen(intent);
		assertEquals(text, ((TextView) post.findViewById(R.id.sl_post_text)).getText().toString());
		tick(post, false, true);
		post.findViewById(R.id.button_ok).performClick();
		idle();
		assertTrue(post.isFinishing());
		// Only the ticked network appears as a receiver, so the message is kept for Twitter alone.
		assertEquals(List.of("[" + TWITTER + "]: " + text), keptMessages());
	}

	/** The post screen: cancel posts nothing; OK connects only the ticked networks not yet connected, then posts. */
	@Test
	public void postScreenConnectsOnlyWhatItMustAndCancelPostsNothing() throws Exception {
		final Intent intent = new Intent().putExtra(GearedPostScoreActivity.EXTRA_KEY_MESSAGE, "hello");
		final GearedPostScoreActivity cancelled = postScreen(intent);
		tick(cancelled, true, true);
		cancelled.findViewById(R.id.cancel_button).performClick();
		idle();
		assertTrue(cancelled.isFinishing());
		// Both networks were ticked before cancel, yet no sign-in happened and no message was
		// kept.
		assertEquals("", token(FACEBOOK));
		assertTrue(keptMessages().isEmpty());

		final GearedPostScoreActivity first = postScreen(intent);
		tick(first, false, true);
		first.findViewById(R.id.button_ok).performClick();
		idle();
		// The first OK, with only Twitter ticked, signs in to Twitter and stores its token.
		final String twitterToken = token(TWITTER);
		assertFalse(twitterToken.isEmpty());

		final GearedPostScoreActivity post = postScreen(intent);
		tick(post, true, true);
		post.findViewById(R.id.button_ok).performClick();
		idle();
		assertTrue(post.isFinishing());
		assertFalse(token(FACEBOOK).isEmpty());
		// An unchanged token shows that the second OK signed in only to the network that was still
		// unconnected and reused the existing Twitter credentials.
		assertEquals("Twitter is not signed in again", twitterToken, token(TWITTER));
		// Two messages are kept, in order: the first to Twitter alone, the second to both
		// networks. The cancelled screen added none.
		assertEquals(List.of("[" + TWITTER + "]: hello", "[" + FACEBOOK + ", " + TWITTER + "]: hello"), keptMessages());
	}
}
