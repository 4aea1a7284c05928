package com.scoreloop.client.android.core.util;

import android.util.Log;

/**
 * Writes the library's debug output to the Android log.
 */
public final class Logger {

	private Logger() {
	}

	public static void log(final String tag, final String text) {
		// Every message goes out at debug level, under the tag the caller passes.
		Log.d(tag, text);
	}
}
