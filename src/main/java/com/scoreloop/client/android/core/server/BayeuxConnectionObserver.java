package com.scoreloop.client.android.core.server;

import org.json.JSONObject;

/**
 * Receives errors and messages from a BayeuxConnection; filterMessage runs before a message is
 * handled.
 */
interface BayeuxConnectionObserver {
	static interface SecureBayeuxConnectionObserver extends BayeuxConnectionObserver {
	}

	/**
	 * The error code is boxed and so may be null.
	 */
	void onError(BayeuxConnection connection, Integer error, Object data, String member, int step);

	void onMessage(BayeuxConnection connection, JSONObject message);
	
	/**
	 * Filters a received message before it is handled.
	 * 
	 * @return the message to handle
	 */
	JSONObject filterMessage(BayeuxConnection connection, JSONObject message);
}
