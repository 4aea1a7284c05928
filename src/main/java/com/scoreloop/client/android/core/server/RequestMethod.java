package com.scoreloop.client.android.core.server;

/**
 * The HTTP method a request is sent with.
 */
public enum RequestMethod {
	/**
	 * The verbs a Request can carry; there are only these three.
	 */
	GET, POST, PUT
}
