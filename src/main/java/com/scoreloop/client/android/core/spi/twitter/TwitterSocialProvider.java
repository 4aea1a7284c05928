package com.scoreloop.client.android.core.spi.twitter;

import com.scoreloop.client.android.core.model.SocialProvider;

/**
 * This class is used for talking with Twitter.
 */
public class TwitterSocialProvider extends SocialProvider {

	/**
	 * Returns the registered identifier for this social provider.
	 * 
	 * @return the identifier, must not be <code>null</code>.
	 */
	@Override
	public String getIdentifier() {
		// This registered identifier must not be null and must stay stable.
		return "com.twitter.v1";
	}

	@Override
	public Class<?> getControllerClass() {
		return TwitterSocialProviderController.class;
	}
}
