package com.scoreloop.client.android.core.controller;

import com.scoreloop.client.android.core.PublishedFor__2_1_0;
import com.scoreloop.client.android.core.server.Response;
import com.scoreloop.client.android.core.util.SetterIntent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class defining error information of a failed Request. Each
 * RequestControllerException has an errorCode, an errorMessage, detail bits
 * and, for some error codes, additional userInfo.
 * 
 * Error codes:
 * 
 * 0: Undefined
 * 
 * 40: Buddy add request failed as buddy is already added
 * 
 * 41: Buddy remove request skipped as buddy was already removed
 * 
 * 110: A social provider is disconnected
 * 
 * Use the userInfo in combination with code 110.
 * 
 * The userInfo attribute holds a list under the key
 * "disconnectedProviderIdentifiers", containing any of the provider
 * identifiers "com.facebook.v1", "com.twitter.v1" or "com.myspace.v1".
 * 
 * Details:
 * 
 * You can call hasDetail() to see if there is detailed information on the
 * provided field. Have a look at DETAIL_XXX statics.
 * 
 * If there is a failed username: hasUsernameDetail() is a helper method to see
 * if any of the username details is set.
 * 
 * Successful Response Codes:
 * 
 * Responses with status code 200 or 201 are successful and produce no
 * exception.
 * 
 */
public class RequestControllerException extends Exception {

	private static final long serialVersionUID = 1L;

	@PublishedFor__2_1_0
	public static final int CODE_UNDEFINED = 0;

	@PublishedFor__2_1_0
	public static final int CODE_BUDDY_ADD_REQUEST_ALREADY_ADDED = 40;

	@PublishedFor__2_1_0
	public static final int CODE_BUDDY_REMOVE_REQUEST_ALREADY_REMOVED = 41;

	@PublishedFor__2_1_0
	public static final int CODE_SOCIAL_PROVIDER_DISCONNECTED = 110;

	@PublishedFor__2_1_0
	public static final int DETAIL_USER_UPDATE_REQUEST_INVALID_USERNAME = 0x01;

	@PublishedFor__2_1_0
	public static final int DETAIL_USER_UPDATE_REQUEST_USERNAME_TOO_SHORT = 0x02;

	@PublishedFor__2_1_0
	public static final int DETAIL_USER_UPDATE_REQUEST_USERNAME_TAKEN = 0x04;

	@PublishedFor__2_1_0
	public static final int DETAIL_USER_UPDATE_REQUEST_INVALID_EMAIL = 0x08;

	@PublishedFor__2_1_0
	public static final int DETAIL_USER_UPDATE_REQUEST_EMAIL_TAKEN = 0x10;

	@PublishedFor__2_1_0
	public static final int DETAIL_USER_UPDATE_REQUEST_IMAGE_TOO_LARGE = 0x20;

	@PublishedFor__2_1_0
	public static final int DETAIL_USER_UPDATE_REQUEST_UNSUPPORTED_MIME_TYPE = 0x40;

	private String errorMessage;
	private Map<String, Object> userInfo;
	private int details = 0;
	private int errorCode;

	@PublishedFor__2_1_0
	public final static String INFO_KEY_DISCONNECTED_PROVIDER_IDENTIFIERS = "disconnectedProviderIdentifiers";

	/**
	 * Bit values within details for code 110 only; they match the low three DETAIL_USER_UPDATE
	 * values.
	 */
	private static final Integer facebookDetail = 1;
	private static final Integer twitterDetail = 2;
	private static final Integer myspaceDetail = 4;

	public RequestControllerException() {
		super("Request failed");
	}

	public RequestControllerException(String errorMessage) {
		// Keeps the fixed "Request failed" text as getMessage(); the given text is only available
		// through getErrorMessage().
		this();
		this.errorMessage = errorMessage;
	}

	@PublishedFor__2_1_0
	public String getErrorMessage() {
		return errorMessage;
	}

	@PublishedFor__2_1_0
	public Map<String, Object> getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(Map<String, Object> userInfo) {
		this.userInfo = userInfo;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/**
	 * Returns null for a successful response. Callers must check for null before throwing or
	 * reporting.
	 */
	public static RequestControllerException fromResponse(Response response) {
		RequestControllerException result = null;
		int statusCode = response.getStatusCode();
		// Only 200 and 201 count as success; any other status, including other 2xx codes, yields
		// an exception, and for success the method returns null.
		if (statusCode != 200 && statusCode != 201) {
			result = new RequestControllerException("RequestError");
			final SetterIntent intent = new SetterIntent();
			try {
				// A missing or null "error" object throws JSONException, so the result keeps the
				// "RequestError" message, code 0 and no details.
				JSONObject error = intent.getJSONObject((JSONObject) response.getData(),
						"error", SetterIntent.KeyMode.THROWS_WHEN_NO_KEY,
						SetterIntent.ValueMode.REQUIRES_NON_NULL_VALUE);
				
				String message = intent.getString(error, "message",
						SetterIntent.KeyMode.USE_NULL_WHEN_NO_KEY,
						SetterIntent.ValueMode.ALLOWS_NULL_VALUE);
				result.setErrorMessage(message);
				
				Integer code = intent.getInteger(error, "code",
						SetterIntent.KeyMode.USE_NULL_WHEN_NO_KEY,
						SetterIntent.ValueMode.ALLOWS_NULL_VALUE);
				if (code != null) {
					result.setErrorCode(code);
				}
				
				// Coerced to a value when absent or null, so setDetails receives an int; a null
				// here would fail on unboxing.
				Integer details = intent.getInteger(error, "details",
					      SetterIntent.KeyMode.COERCE_NULL_WHEN_NO_KEY,
					      SetterIntent.ValueMode.ALLOWS_AND_COERCES_NULL_VALUE);
				// Must run before the switch below, because the provider bits are read back
				// through hasDetail.
				result.setDetails(details);
				
				if (code != null) {
					switch (code) {
						// Provider bits share the details field with the DETAIL_USER_UPDATE
						// constants, so 1, 2 and 4 mean providers only under this code. Example:
						// details 5 gives facebook and myspace.
						case CODE_SOCIAL_PROVIDER_DISCONNECTED:
							List<String> disconnected = new ArrayList<String>();
							if (result.hasDetail(facebookDetail)) {
								disconnected.add("com.facebook.v1");
							}
							if (result.hasDetail(twitterDetail)) {
								disconnected.add("com.twitter.v1");
							}
							if (result.hasDetail(myspaceDetail)) {
								disconnected.add("com.myspace.v1");
							}
							// The list may be empty when no provider bit is set; the key is still
							// present.
							Map<String, Object> infos = new HashMap<String, Object>();
							infos.put(INFO_KEY_DISCONNECTED_PROVIDER_IDENTIFIERS, disconnected);
							result.setUserInfo(infos);
							break;
						default:
							break;
					}
				}

			} catch (JSONException e) {
				// malformed error payload: keep whatever was parsed so far
			}

		}
		return result;
	}

	public void addDetail(int bit) {
		details |= bit;
	}

	@PublishedFor__2_1_0
	public boolean hasDetail(int bit) {
		// True if any bit of the mask is set, not all of them.
		return (details & bit) != 0;
	}

	/**
	 * Example: details 0x04 returns true, while 0x08 alone returns false.
	 */
	public boolean hasUsernameDetail() {
		int check = 0;
		check |= DETAIL_USER_UPDATE_REQUEST_INVALID_USERNAME;
		check |= DETAIL_USER_UPDATE_REQUEST_USERNAME_TOO_SHORT;
		check |= DETAIL_USER_UPDATE_REQUEST_USERNAME_TAKEN;

		return this.hasDetail(check);
	}

	/**
	 * Replaces all bits, unlike addDetail, which ORs a bit in.
	 */
	public void setDetails(int details) {
		this.details = details;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	@PublishedFor__2_1_0
	public int getErrorCode() {
		return errorCode;
	}

}
