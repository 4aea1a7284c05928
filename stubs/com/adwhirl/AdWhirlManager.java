/*
 * Stand-in for the AdWhirl ad network's configuration manager: there is no ad configuration to
 * fetch here, so the timeout is only kept.
 */
package com.adwhirl;

public class AdWhirlManager {

	private static long configExpireTimeout;

	public static void setConfigExpireTimeout(final long timeout) {
		configExpireTimeout = timeout;
	}
}
