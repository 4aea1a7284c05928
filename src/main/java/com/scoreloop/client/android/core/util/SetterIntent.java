package com.scoreloop.client.android.core.util;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads values from the service's JSON. The get methods say through a KeyMode what an absent key gives and through a
 * ValueMode what a JSON null gives; the has methods tell whether a value is there and keep it as the last value.
 */
public class SetterIntent {

	public enum KeyMode {
		THROWS_WHEN_NO_KEY, USE_NULL_WHEN_NO_KEY, COERCE_NULL_WHEN_NO_KEY
	}

	public enum ValueMode {
		REQUIRES_NON_NULL_VALUE, ALLOWS_NULL_VALUE, ALLOWS_AND_COERCES_NULL_VALUE
	}

	private Object lastValue;

	public String getString(final JSONObject json, final String key, final KeyMode keyMode, final ValueMode valueMode)
			throws JSONException {
		// read returns false for an absent key or a JSON null; the answer is then lastValue, which
		// is null or the coerced "".
		return read(json, key, keyMode, valueMode, "") ? json.getString(key) : (String) lastValue;
	}

	public Integer getInteger(final JSONObject json, final String key, final KeyMode keyMode, final ValueMode valueMode)
			throws JSONException {
		// An absent key under COERCE_NULL_WHEN_NO_KEY gives 0. Under USE_NULL_WHEN_NO_KEY it gives
		// null.
		return read(json, key, keyMode, valueMode, 0) ? Integer.valueOf(json.getInt(key)) : (Integer) lastValue;
	}

	public JSONObject getJSONObject(final JSONObject json, final String key, final KeyMode keyMode,
			final ValueMode valueMode) throws JSONException {
		return read(json, key, keyMode, valueMode, new JSONObject()) ? json.getJSONObject(key) : (JSONObject) lastValue;
	}

	/**
	 * True when json holds a non-null value under key. Otherwise lastValue becomes null or the coerced value, or a
	 * JSONException is thrown, as the modes say.
	 */
	private boolean read(final JSONObject json, final String key, final KeyMode keyMode, final ValueMode valueMode,
			final Object coerced) throws JSONException {
		// Cleared first, so a value from an earlier call never becomes this call's answer.
		lastValue = null;
		// A null json is treated like a json that lacks the key.
		if (json == null || !json.has(key)) {
			if (keyMode == KeyMode.THROWS_WHEN_NO_KEY) {
				throw new JSONException("no value for " + key);
			}
			if (keyMode == KeyMode.COERCE_NULL_WHEN_NO_KEY) {
				lastValue = coerced;
			}
			return false;
		}
		// A JSON null is told apart from an absent key: valueMode governs it, not keyMode.
		if (json.isNull(key)) {
			if (valueMode == ValueMode.REQUIRES_NON_NULL_VALUE) {
				throw new JSONException("null value for " + key);
			}
			if (valueMode == ValueMode.ALLOWS_AND_COERCES_NULL_VALUE) {
				lastValue = coerced;
			}
			return false;
		}
		return true;
	}

	public boolean hasStringValue(final JSONObject json, final String key, final ValueMode valueMode) throws JSONException {
		// Under a mode that takes nulls, a JSON null still returns true and keeps null as the last
		// value.
		return has(json, key, valueMode) && keep(json.isNull(key) ? null : json.getString(key));
	}

	public boolean hasDateValue(final JSONObject json, final String key, final ValueMode valueMode) throws JSONException {
		if (!has(json, key, valueMode)) {
			return false;
		}
		try {
			return keep(json.isNull(key) ? null : Formats.dateFormat.parse(json.getString(key)));
		}
		catch (final ParseException e) {
			// A string that does not parse as a date is reported as a JSONException, so callers
			// handle only one exception type.
			throw new JSONException("not a date: " + json.getString(key));
		}
	}

	public boolean hasJsonObjectValue(final JSONObject json, final String key, final ValueMode valueMode)
			throws JSONException {
		return has(json, key, valueMode) && keep(json.isNull(key) ? null : json.getJSONObject(key));
	}

	public boolean hasJsonArrayValue(final JSONObject json, final String key, final ValueMode valueMode)
			throws JSONException {
		return has(json, key, valueMode) && keep(json.isNull(key) ? null : json.getJSONArray(key));
	}

	/**
	 * True when key is there and its value is not a JSON null, or the mode takes a null.
	 */
	private boolean has(final JSONObject json, final String key, final ValueMode valueMode) {
		lastValue = null;
		// An absent key gives false whatever the mode. REQUIRES_NON_NULL_VALUE also turns a JSON
		// null into false instead of throwing.
		return json.has(key) && (valueMode != ValueMode.REQUIRES_NON_NULL_VALUE || !json.isNull(key));
	}

	private boolean keep(final Object value) {
		lastValue = value;
		return true;
	}

	/**
	 * The value found by the last has call.
	 */
	public Object getLastValue() {
		return lastValue;
	}
}
