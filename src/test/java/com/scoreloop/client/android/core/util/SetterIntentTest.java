/*
 * Checks SetterIntent, which reads typed values from a JSONObject under two separate rules: a
 * KeyMode for a key that is absent and a ValueMode for a key that is present with a JSON null. One
 * intent and one JSON fixture serve every assertion. The has-methods leave the value they found in
 * getLastValue.
 */
package com.scoreloop.client.android.core.util;

import static com.scoreloop.client.android.core.util.SetterIntent.KeyMode.COERCE_NULL_WHEN_NO_KEY;
import static com.scoreloop.client.android.core.util.SetterIntent.KeyMode.THROWS_WHEN_NO_KEY;
import static com.scoreloop.client.android.core.util.SetterIntent.KeyMode.USE_NULL_WHEN_NO_KEY;
import static com.scoreloop.client.android.core.util.SetterIntent.ValueMode.ALLOWS_AND_COERCES_NULL_VALUE;
import static com.scoreloop.client.android.core.util.SetterIntent.ValueMode.ALLOWS_NULL_VALUE;
import static com.scoreloop.client.android.core.util.SetterIntent.ValueMode.REQUIRES_NON_NULL_VALUE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

/**
 * SetterIntent: what an absent key (KeyMode) and a JSON null (ValueMode) give.
 */
public class SetterIntentTest {

	/**
	 * One intent is shared by all the assertions in a test, so getLastValue reflects only the
	 * latest has-call.
	 */
	private final SetterIntent intent = new SetterIntent();
	private final JSONObject json;

	public SetterIntentTest() throws JSONException {
		// The fixture holds one value per key: a string, a JSON null, an int, an object, an array
		// and an ISO date string; "none" is never a key.
		json = new JSONObject("{\"s\":\"x\",\"n\":null,\"i\":7,\"o\":{\"k\":1},\"a\":[1],\"d\":\"2011-02-03T04:05:06Z\"}");
	}

	@Test
	public void keyModeDecidesAnAbsentKey() throws Exception {
		// With THROWS_WHEN_NO_KEY an absent key raises JSONException whatever the value mode is.
		assertThrows(JSONException.class, () -> intent.getString(json, "none", THROWS_WHEN_NO_KEY, ALLOWS_AND_COERCES_NULL_VALUE));
		assertNull(intent.getString(json, "none", USE_NULL_WHEN_NO_KEY, ALLOWS_AND_COERCES_NULL_VALUE));
		// COERCE_NULL_WHEN_NO_KEY replaces a missing value with the empty value of its type: an
		// empty string, 0, or an empty object.
		assertEquals("", intent.getString(json, "none", COERCE_NULL_WHEN_NO_KEY, REQUIRES_NON_NULL_VALUE));
		assertEquals(Integer.valueOf(0), intent.getInteger(json, "none", COERCE_NULL_WHEN_NO_KEY, REQUIRES_NON_NULL_VALUE));
		assertEquals(0, intent.getJSONObject(json, "none", COERCE_NULL_WHEN_NO_KEY, REQUIRES_NON_NULL_VALUE).length());
		assertEquals("x", intent.getString(json, "s", THROWS_WHEN_NO_KEY, REQUIRES_NON_NULL_VALUE));
		assertEquals(Integer.valueOf(7), intent.getInteger(json, "i", THROWS_WHEN_NO_KEY, REQUIRES_NON_NULL_VALUE));
		assertEquals(1, intent.getJSONObject(json, "o", THROWS_WHEN_NO_KEY, REQUIRES_NON_NULL_VALUE).getInt("k"));
	}

	@Test
	public void valueModeDecidesANull() throws Exception {
		// the key is there, so the key mode plays no part
		assertThrows(JSONException.class, () -> intent.getString(json, "n", COERCE_NULL_WHEN_NO_KEY, REQUIRES_NON_NULL_VALUE));
		// ALLOWS_NULL_VALUE hands the null back as it is, where REQUIRES_NON_NULL_VALUE threw just
		// before.
		assertNull(intent.getString(json, "n", COERCE_NULL_WHEN_NO_KEY, ALLOWS_NULL_VALUE));
		// ALLOWS_AND_COERCES_NULL_VALUE turns the null into the integer's empty value, 0, even
		// though the key mode would throw on an absent key.
		assertEquals(Integer.valueOf(0), intent.getInteger(json, "n", THROWS_WHEN_NO_KEY, ALLOWS_AND_COERCES_NULL_VALUE));

		assertTrue(intent.hasStringValue(json, "s", REQUIRES_NON_NULL_VALUE));
		assertEquals("x", intent.getLastValue());
		// A null under REQUIRES_NON_NULL_VALUE fails the check and resets the last value, so the
		// "x" just read is gone.
		assertFalse(intent.hasStringValue(json, "n", REQUIRES_NON_NULL_VALUE));
		assertNull("no value is left over from the call before", intent.getLastValue());
		assertTrue(intent.hasStringValue(json, "s", ALLOWS_NULL_VALUE));
		// Under ALLOWS_NULL_VALUE a present null counts as a value and is stored as null; only an
		// absent key fails the check.
		assertTrue(intent.hasStringValue(json, "n", ALLOWS_NULL_VALUE));
		assertNull(intent.getLastValue());
		assertFalse(intent.hasStringValue(json, "none", ALLOWS_NULL_VALUE));

		// The date string is parsed into a Date: the epoch milliseconds of that timestamp with its
		// Z read as UTC.
		assertTrue(intent.hasDateValue(json, "d", REQUIRES_NON_NULL_VALUE));
		assertEquals(new Date(1296705906000L), intent.getLastValue());
		assertTrue(intent.hasJsonObjectValue(json, "o", REQUIRES_NON_NULL_VALUE));
		assertEquals(1, ((JSONObject) intent.getLastValue()).getInt("k"));
		assertTrue(intent.hasJsonArrayValue(json, "a", REQUIRES_NON_NULL_VALUE));
		// A null is not an array value when a non-null value is required.
		assertFalse(intent.hasJsonArrayValue(json, "n", REQUIRES_NON_NULL_VALUE));
	}
}
