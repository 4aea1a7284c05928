package com.scoreloop.client.android.core.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats the service uses in its JSON.
 */
public final class Formats {

	/**
	 * The service's dates, in UTC, e.g. "2010-05-31T13:45:00Z".
	 */
	public static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);

	static {
		// The pattern writes a literal 'Z', so it is only correct while the formatter itself works
		// in UTC.
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	private Formats() {
	}
}
