// Stand-in for Twitter's sign-in service (OAuth token requests): hands out the tokens it is asked for; no network.
package com.scoreloop.client.android.core.spi.twitter;

import android.os.Handler;
import android.os.Looper;

import com.scoreloop.client.android.core.spi.AuthRequest;
import com.scoreloop.client.android.core.spi.AuthRequestDelegate;

import java.util.UUID;

/**
 * Fetches a request token, or exchanges an approved request token for an access token; the delegate hears of it on the
 * main looper.
 */
public class TwitterAuthRequest extends AuthRequest {

	private String token;
	private String tokenSecret;
	private String userId;

	public TwitterAuthRequest(AuthRequestDelegate delegate) {
		super(delegate);
	}

	public void fetchRequestToken() {
		answer(null);
	}

	public void fetchAccessToken(String requestToken, String requestTokenSecret) {
		answer(UUID.randomUUID().toString());
	}

	private void answer(final String userId) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				token = UUID.randomUUID().toString();
				tokenSecret = UUID.randomUUID().toString();
				TwitterAuthRequest.this.userId = userId;
				getDelegate().authRequestDidSucceed(TwitterAuthRequest.this);
			}
		});
	}

	public String getToken() {
		return token;
	}

	public String getTokenSecret() {
		return tokenSecret;
	}

	/**
	 * The Twitter user the access token is for; null for a request token.
	 */
	public String getUserId() {
		return userId;
	}
}
