/*
 * Shows the post text with a check box for each of two social networks and an OK and a cancel
 * button; cancel just closes the screen, and OK gathers the ticked providers and starts
 * connectOrPost. connectOrPost runs again after each successful connect, so the ticked providers
 * are connected one at a time until none is left unconnected, and then one message with a receiver
 * per provider is submitted. The providers field is the state shared between the click and these
 * callbacks. A successful post finishes the activity, failures are only logged, and a cancelled
 * connect or invalid credentials does nothing, leaving the screen open.
 */
package com.scoreloop.client.android.ui;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.scoreloop.client.android.core.controller.MessageController;
import com.scoreloop.client.android.core.controller.RequestController;
import com.scoreloop.client.android.core.controller.RequestControllerObserver;
import com.scoreloop.client.android.core.controller.SocialProviderController;
import com.scoreloop.client.android.core.controller.SocialProviderControllerObserver;
import com.scoreloop.client.android.core.model.Message;
import com.scoreloop.client.android.core.model.MessageReceiver;
import com.scoreloop.client.android.core.model.Session;
import com.scoreloop.client.android.core.model.SocialProvider;

/**
 * Shows the post text and posts it to the social networks the player ticks, connecting each one
 * first when the session user is not connected to it yet.
 */
public abstract class PostScoreOverlayActivity extends Activity implements View.OnClickListener,
		SocialProviderControllerObserver, RequestControllerObserver {

	private static final String TAG = "PostScoreOverlay";
	/**
	 * Identifiers handed to SocialProvider.getSocialProviderForIdentifier for the two check boxes.
	 */
	private static final String FACEBOOK = "com.facebook.v1";
	private static final String TWITTER = "com.twitter.v1";

	private CheckBox facebookCheckbox;
	private CheckBox twitterCheckbox;
	/**
	 * The providers ticked at the last OK click; rebuilt on each click and read again by
	 * connectOrPost after every connect.
	 */
	private List<SocialProvider> providers;

	/**
	 * The text to post.
	 */
	protected abstract String getPostText();

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the findViewById calls below, which would otherwise find
		// none of these views.
		setContentView(R.layout.sl_post);
		((TextView) findViewById(R.id.sl_post_text)).setText(getPostText());
		facebookCheckbox = (CheckBox) findViewById(R.id.facebook_checkbox);
		twitterCheckbox = (CheckBox) findViewById(R.id.twitter_checkbox);
		// The activity listens to both buttons; onClick tells them apart by id.
		findViewById(R.id.button_ok).setOnClickListener(this);
		findViewById(R.id.cancel_button).setOnClickListener(this);
	}

	public void onClick(final View view) {
		if (view.getId() == R.id.cancel_button) {
			finish();
			return;
		}
		// A new list on each click, so a second OK starts from the current ticks and not from the
		// earlier ones.
		providers = new ArrayList<SocialProvider>();
		if (facebookCheckbox.isChecked()) {
			providers.add(SocialProvider.getSocialProviderForIdentifier(FACEBOOK));
		}
		if (twitterCheckbox.isChecked()) {
			providers.add(SocialProvider.getSocialProviderForIdentifier(TWITTER));
		}
		// With nothing ticked, the loop in connectOrPost finds nothing to connect and a message
		// with no receivers is submitted.
		connectOrPost();
	}

	/**
	 * Connects the first ticked provider the user is not connected to; once all are, posts.
	 */
	private void connectOrPost() {
		final Session session = Session.getCurrentSession();
		// Facebook is checked before Twitter, as added in onClick; returning after the first
		// connect keeps one connect running at a time, and socialProviderControllerDidSucceed
		// calls back in to check the rest.
		for (final SocialProvider provider : providers) {
			if (!provider.isUserConnected(session.getUser())) {
				SocialProviderController.getSocialProviderController(session, this, provider).connect(this);
				return;
			}
		}
		// Reached only when every ticked provider reports the session user as connected.
		final Message message = new Message();
		message.setTarget(session.getGame());
		for (final SocialProvider provider : providers) {
			message.addReceiver(new MessageReceiver(provider, new String[0]));
		}
		message.setText(getPostText());
		// The activity observes this request, so its response finishes the screen.
		new MessageController(this).submitMessage(message);
	}

	public void socialProviderControllerDidSucceed(final SocialProviderController controller) {
		// Re-runs the check from the first ticked provider, so the next unconnected one is
		// connected or, when none is left, the message is posted.
		connectOrPost();
	}

	public void socialProviderControllerDidFail(final SocialProviderController controller, final Throwable error) {
		// Only logged; nothing is posted and the screen stays open, so OK can be pressed again.
		Log.w(TAG, "connecting failed", error);
	}

	public void socialProviderControllerDidCancel(final SocialProviderController controller) {
	}

	public void socialProviderControllerDidEnterInvalidCredentials(final SocialProviderController controller) {
	}

	/**
	 * The overlay closes only after the service has answered the post.
	 */
	public void requestControllerDidReceiveResponse(final RequestController requestController) {
		finish();
	}

	public void requestControllerDidFail(final RequestController requestController, final Exception exception) {
		Log.w(TAG, "posting failed", exception);
	}
}
