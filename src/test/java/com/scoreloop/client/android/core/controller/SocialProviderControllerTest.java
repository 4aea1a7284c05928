package com.scoreloop.client.android.core.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.a.a.b;
import com.a.a.c;
import com.scoreloop.client.android.core.model.Message;
import com.scoreloop.client.android.core.model.MessageReceiver;
import com.scoreloop.client.android.core.model.Session;
import com.scoreloop.client.android.core.model.SocialProvider;
import com.scoreloop.client.android.core.model.User;
import com.scoreloop.client.android.core.spi.twitter.TwitterAuthRequest;
import com.scoreloop.client.android.core.spi.twitter.TwitterSocialProviderController;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Connecting the session user to each social network, started on an activity, and how each outcome reaches the
 * observer.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialProviderControllerTest {

	/** What an observer heard, in order. */
	static final class Heard implements SocialProviderControllerObserver {
		final List<String> events = new ArrayList<>();

		public void socialProviderControllerDidSucceed(final SocialProviderController controller) {
			events.add("ok");
		}

		public void socialProviderControllerDidFail(final SocialProviderController controller, final Throwable error) {
			events.add("fail");
		}

		public void socialProviderControllerDidCancel(final SocialProviderController controller) {
			events.add("cancel");
		}

		public void socialProviderControllerDidEnterInvalidCredentials(final SocialProviderController controller) {
			events.add("invalid");
		}
	}

	/** The Facebook sign-in client, made to end the sign-in as {@link #outcome} says. */
	@Implements(b.class)
	public static class ShadowSignIn {
		/**
		 * Chooses the callback that ends each sign-in: 0 calls the no-argument one, heard as a
		 * cancel. 1 and 2 pass an error object, and any other value passes an empty Bundle. Those
		 * three are each heard as a failure.
		 */
		static int outcome;

		@Implementation
		protected void a(final Activity activity, final String[] permissions, final int code, final b.a listener) {
			switch (outcome) {
			case 0:
				listener.a();
				break;
			case 1:
				listener.a(new com.a.a.a());
				break;
			case 2:
				listener.a(new c());
				break;
			default:
				listener.a(new Bundle());
			}
		}
	}

	private static final SocialProvider FACEBOOK = SocialProvider.getSocialProviderForIdentifier("com.facebook.v1");
	private static final SocialProvider TWITTER = SocialProvider.getSocialProviderForIdentifier("com.twitter.v1");

	private static void idle() {
		// Observer calls are checked only after everything posted to the main looper has run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Activity activity() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Each network: signed in, the credentials stored on the user and held by the service, the observer told. */
	@Test
	public void eachNetworkConnects() throws Exception {
		final Session session = Session.getCurrentSession();
		for (final String identifier : new String[] { "com.facebook.v1", "com.twitter.v1" }) {
			final SocialProvider provider = SocialProvider.getSocialProviderForIdentifier(identifier);
			final Heard heard = new Heard();
			SocialProviderController.getSocialProviderController(session, heard, provider).connect(activity());
			idle();
			// The identifier is the assertion message, so a failure names the network that did not
			// connect.
			assertEquals(provider.getIdentifier(), List.of("ok"), heard.events);
			assertTrue(provider.isUserConnected(session.getUser()));
		}
		// the same player with no credentials on this device: the service posts for it to both networks
		final User same = new User(new JSONObject().put("id", session.getUser().getIdentifier()));
		// This user has the same id but no credentials, so the "ok" below can only come from
		// credentials the service kept from the connects above.
		Session.setCurrentSession(new Session(session.getServer(), session.getGame(), session.getDevice(), same));
		final Message message = new Message();
		message.setTarget(session.getGame());
		message.addReceiver(new MessageReceiver(FACEBOOK, new String[0]));
		message.addReceiver(new MessageReceiver(TWITTER, new String[0]));
		final ControllersTest.Heard posted = new ControllersTest.Heard();
		new MessageController(posted).submitMessage(message);
		idle();
		assertEquals(List.of("ok"), posted.events);
		// Facebook alone sent again, Twitter then kept only on the device: the service refuses the message
		SocialProviderController.getSocialProviderController(Session.getCurrentSession(), new Heard(), FACEBOOK).connect(activity());
		idle();
		// These credentials are set on the user only, without a connect, so the service is not
		// given them.
		TWITTER.setCredentials(same, "token", "secret", "id");
		new MessageController(posted).submitMessage(message);
		idle();
		// This is the second event of the same observer; the first is the "ok" of the earlier
		// post.
		assertEquals(RequestControllerException.CODE_SOCIAL_PROVIDER_DISCONNECTED,
				((RequestControllerException) posted.events.get(1)).getErrorCode());
	}

	/** Twitter: the sign-in view's cancel, invalid credentials and failures, and a failed token request, reach the observer. */
	@Test
	public void twitterOutcomesReachTheObserver() {
		final Heard heard = new Heard();
		final TwitterSocialProviderController controller = (TwitterSocialProviderController) SocialProviderController
				.getSocialProviderController(Session.getCurrentSession(), heard, TWITTER);
		// These callbacks are called directly, with no connect, so each one alone decides what the
		// observer hears.
		controller.authViewControllerDidCancel();
		controller.authViewControllerDidReceiveInvalidCredentials();
		controller.authViewControllerDidFail(new Exception("page not loaded"));
		controller.authRequestDidFail(new TwitterAuthRequest(controller), new Exception("no token"));
		idle();
		assertEquals(List.of("cancel", "invalid", "fail", "fail"), heard.events);
		assertFalse(TWITTER.isUserConnected(Session.getCurrentSession().getUser()));
	}

	/** Facebook: a cancelled sign-in, a dialog error, a service error and a sign-in without a token reach the observer. */
	@Test
	@Config(shadows = ShadowSignIn.class, instrumentedPackages = "com.a.a")
	public void facebookOutcomesReachTheObserver() {
		final Heard heard = new Heard();
		// The loop runs outcomes 0 to 3, one connect each, all heard by the same observer in
		// order.
		for (ShadowSignIn.outcome = 0; ShadowSignIn.outcome < 4; ShadowSignIn.outcome++) {
			SocialProviderController.getSocialProviderController(Session.getCurrentSession(), heard, FACEBOOK).connect(activity());
			idle();
		}
		assertEquals(List.of("cancel", "fail", "fail", "fail"), heard.events);
		assertFalse(FACEBOOK.isUserConnected(Session.getCurrentSession().getUser()));
	}

	/** Twitter's request-token and access-token replies are told apart: only the access token becomes the credentials. */
	@Test
	public void twitterTellsItsTwoRequestsApart() throws Exception {
		final Heard heard = new Heard();
		final User user = Session.getCurrentSession().getUser();
		final TwitterSocialProviderController controller = (TwitterSocialProviderController) SocialProviderController
				.getSocialProviderController(Session.getCurrentSession(), heard, TWITTER);
		controller.connect(activity());
		// This runs only the first posted task, the request-token reply. That reply must leave the
		// user unconnected.
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertFalse("a request token is no credential", TWITTER.isUserConnected(user));
		idle();
		assertEquals(List.of("ok"), heard.events);
		final JSONObject credentials = user.toJson().getJSONObject("credentials").getJSONObject("com.twitter.v1");
		assertNotNull("the access token's user", credentials.optString("user_id", null));
		// A request the controller is not waiting for throws, and the observer hears nothing more.
		assertThrows(IllegalStateException.class, () -> controller.authRequestDidSucceed(new TwitterAuthRequest(controller)));
		assertEquals(1, heard.events.size());
	}
}
