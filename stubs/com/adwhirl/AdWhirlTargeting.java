/*
 * Stand-in for the AdWhirl ad network's targeting settings: no ads are requested here, so the
 * settings are only kept.
 */
package com.adwhirl;

public class AdWhirlTargeting {

	private static String keywords;
	private static boolean testMode;

	public static void setKeywords(final String keywords) {
		AdWhirlTargeting.keywords = keywords;
	}

	public static void setTestMode(final boolean testMode) {
		AdWhirlTargeting.testMode = testMode;
	}
}
