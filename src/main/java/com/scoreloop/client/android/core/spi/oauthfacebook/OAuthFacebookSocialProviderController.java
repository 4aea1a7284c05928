/*
 * Runs Facebook sign-in for this social provider. startAuthentication first removes all WebView
 * cookies, then passes the activity, PERMISSIONS and -1 to fb.a along with an anonymous callback.
 * Each of the callback's four a overloads reports one outcome to the observer. The no-argument one
 * reports a cancel. The Bundle one stores the value of fb.b() as credentials and submits an
 * update. The two error-typed ones report a failure with the error they receive.
 */
package com.scoreloop.client.android.core.spi.oauthfacebook;

import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.a.a.b;
import com.a.a.c;
import com.scoreloop.client.android.core.controller.SocialProviderController;
import com.scoreloop.client.android.core.controller.SocialProviderControllerObserver;
import com.scoreloop.client.android.core.model.Session;

public final class OAuthFacebookSocialProviderController extends SocialProviderController {

	/**
	 * This list is passed unchanged to fb.a on every authentication attempt.
	 */
	private static final String[] PERMISSIONS = new String[] { "publish_stream", "read_stream", "offline_access" };

	public OAuthFacebookSocialProviderController(final Session session, final SocialProviderControllerObserver observer) {
		super(session, observer);
	}

	private OAuthFacebookSocialProvider getFacebookProvider() {
		return (OAuthFacebookSocialProvider) getSocialProvider();
	}

	@Override
	protected void startAuthentication() {
		// The sync manager is created before CookieManager is used, as older Android releases
		// require.
		CookieSyncManager.createInstance(getActivity());
		CookieManager.getInstance().removeAllCookie();
		final b fb = new b("YOUR_FACEBOOK_APP_ID");
		fb.a(getActivity(), PERMISSIONS, -1, new b.a() {

			@Override
			public void a() {
				getObserver().socialProviderControllerDidCancel(OAuthFacebookSocialProviderController.this);
			}

			@Override
			public void a(final Bundle bundle) {
				final String token = fb.b();
				// A completion that leaves fb.b() null is reported as a failure rather than stored
				// as a credential.
				if (token != null) {
					// Only the token is supplied; the secret and user id stay null, unlike the
					// Twitter controller.
					getFacebookProvider().setCredentials(getUser(), token, null, null);
					// The submit runs only after the credentials are set, so the update carries
					// the new token.
					update(UpdateMode.SUBMIT);
				} else {
					getObserver().socialProviderControllerDidFail(OAuthFacebookSocialProviderController.this,
							new IllegalStateException("completed w/o token"));
				}
			}

			@Override
			public void a(final com.a.a.a error) {
				getObserver().socialProviderControllerDidFail(OAuthFacebookSocialProviderController.this, error);
			}

			@Override
			public void a(final c failure) {
				getObserver().socialProviderControllerDidFail(OAuthFacebookSocialProviderController.this, failure);
			}

		});
	}
}
