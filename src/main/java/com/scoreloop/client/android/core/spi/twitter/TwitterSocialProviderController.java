/*
 * Runs a three-step Twitter OAuth flow. startAuthentication fetches a request token, and its
 * success opens a TwitterAuthViewController showing that token. requestAccessToken then exchanges
 * the request token and its secret for an access token. When that succeeds, the token, secret and
 * user id become the provider's credentials and an update is submitted. Both requests report to
 * authRequestDidSucceed, which tells them apart by object identity. Every failure, cancel or
 * invalid-credentials signal is passed straight to the observer.
 */
package com.scoreloop.client.android.core.spi.twitter;

import com.scoreloop.client.android.core.controller.SocialProviderController;
import com.scoreloop.client.android.core.controller.SocialProviderControllerObserver;
import com.scoreloop.client.android.core.model.Session;
import com.scoreloop.client.android.core.spi.AuthRequest;
import com.scoreloop.client.android.core.spi.AuthRequestDelegate;
import com.scoreloop.client.android.core.spi.AuthViewController;

public class TwitterSocialProviderController extends SocialProviderController implements AuthRequestDelegate, AuthViewController.Observer {

	/**
	 * Created only after the request-token fetch succeeds.
	 */
	private TwitterAuthViewController authViewController;
	/**
	 * Set by startAuthentication; requestAccessToken reads its token and secret, so it must exist
	 * first.
	 */
	private TwitterAuthRequest tokenRequest;
	/**
	 * Set by requestAccessToken and matched by identity when the fetch reports success.
	 */
	private TwitterAuthRequest accessTokenRequest;

	public TwitterSocialProviderController(final Session session, final SocialProviderControllerObserver observer) {
		super(session, observer);
	}

	@Override
	protected void startAuthentication() {
		tokenRequest = new TwitterAuthRequest(this);
		tokenRequest.fetchRequestToken();
	}

	@Override
	public void authRequestDidSucceed(final AuthRequest request) {
		// Reference comparison matters here, because both fields hold the same request type.
		if (request == tokenRequest) {
			authViewController = new TwitterAuthViewController(getSession(), this);
			authViewController.setRequestToken(tokenRequest.getToken());
			authViewController.show(getActivity());
		}
		else if (request == accessTokenRequest) {
			final String token = accessTokenRequest.getToken();
			final String tokenSecret = accessTokenRequest.getTokenSecret();
			final String userId = accessTokenRequest.getUserId();
			getSocialProvider().setCredentials(getUser(), token, tokenSecret, userId);
			update(UpdateMode.SUBMIT);
		} else {
			// Any other request throws. This includes one left over from an earlier attempt whose
			// field was replaced by a later startAuthentication call.
			throw new IllegalStateException("unexpected request");
		}
	}

	/**
	 * A failure of either request is handled the same way, with no retry.
	 */
	@Override
	public void authRequestDidFail(final AuthRequest request, final Throwable e) {
		getObserver().socialProviderControllerDidFail(this, e);
	}

	@Override
	public void authViewControllerDidFail(final Throwable t) {
		getObserver().socialProviderControllerDidFail(this, t);
	}

	@Override
	public void authViewControllerDidReceiveInvalidCredentials() {
		getObserver().socialProviderControllerDidEnterInvalidCredentials(this);
	}

	@Override
	public void authViewControllerDidCancel() {
		getObserver().socialProviderControllerDidCancel(this);
	}

	@Override
	public void requestAccessToken() {
		accessTokenRequest = new TwitterAuthRequest(this);
		// If startAuthentication has not run, tokenRequest is null and this call throws
		// NullPointerException.
		accessTokenRequest.fetchAccessToken(tokenRequest.getToken(), tokenRequest.getTokenSecret());
	}
}
