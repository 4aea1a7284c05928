package com.scoreloop.client.android.core.controller;

import com.scoreloop.client.android.core.PublishedFor__1_0_0;

/**
 * Interface to be implemented by classes that receive callbacks when a
 * {@link RequestController} has finished or failed.
 * 
 * @see RequestController
 */
public interface RequestControllerObserver {

	/**
	 * Called when a request has completed normally.
	 */
	@PublishedFor__1_0_0
	void requestControllerDidReceiveResponse(RequestController requestController);

	/**
	 * Called when a request has failed.
	 */
	@PublishedFor__1_0_0
	void requestControllerDidFail(RequestController requestController, Exception exception);
}
