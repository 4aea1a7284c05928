// Stand-in for Twitter's sign-in page: the user approves the request token at once; nothing is shown, no network.
package com.scoreloop.client.android.core.spi.twitter;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.scoreloop.client.android.core.model.Session;
import com.scoreloop.client.android.core.spi.AuthViewController;

/**
 * Asks the user to approve a request token; the observer hears the approval on the main looper.
 */
public class TwitterAuthViewController extends AuthViewController {

	private String requestToken;

	public TwitterAuthViewController(Session session, Observer observer) {
		super(observer);
	}

	/**
	 * The token the user is asked to approve.
	 */
	public void setRequestToken(String requestToken) {
		this.requestToken = requestToken;
	}

	@Override
	public void show(Activity activity) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				getObserver().requestAccessToken();
			}
		});
	}
}
