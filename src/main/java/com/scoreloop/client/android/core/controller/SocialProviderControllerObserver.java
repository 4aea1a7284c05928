package com.scoreloop.client.android.core.controller;

/**
 * Hears how connecting the session user to a social provider ended.
 */
public interface SocialProviderControllerObserver {

	/**
	 * The user is connected and the service holds the credentials.
	 */
	void socialProviderControllerDidSucceed(SocialProviderController controller);

	/**
	 * Every failure of the update request arrives here: a failure in the response, an error while
	 * reading it, or the request's own exception.
	 */
	void socialProviderControllerDidFail(SocialProviderController controller, Throwable error);

	void socialProviderControllerDidCancel(SocialProviderController controller);

	void socialProviderControllerDidEnterInvalidCredentials(SocialProviderController controller);
}
