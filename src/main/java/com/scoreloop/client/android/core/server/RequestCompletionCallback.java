package com.scoreloop.client.android.core.server;

/**
 * Request completion callback. This callback is used to notify the completion
 * or failure of requests.
 */
public interface RequestCompletionCallback {

	/**
	 * Called for requests that finish successfully.
	 */
	public void onRequestCompleted(Request aRequest);

	/**
	 * Called for requests that fail.
	 */
	public void onRequestFailed(Request aRequest);
}
