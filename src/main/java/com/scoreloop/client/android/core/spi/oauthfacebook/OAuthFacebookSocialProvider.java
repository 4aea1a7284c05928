package com.scoreloop.client.android.core.spi.oauthfacebook;

import com.scoreloop.client.android.core.model.SocialProvider;

/**
 * This class is used for talking with Facebook.
 */

public final class OAuthFacebookSocialProvider extends SocialProvider {

	/**
	 * The controller class returned here is the one created for this provider, so it must accept a
	 * Session and a SocialProviderControllerObserver.
	 */
	@Override
	public Class<?> getControllerClass() {
		return OAuthFacebookSocialProviderController.class;
	}

	@Override
	public String getIdentifier() {
		// This identifier is what registers the provider, so changing it makes it a different
		// provider.
		return "com.facebook.v1";
	}
}
