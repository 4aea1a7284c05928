/*
 * Holds one server reply, fixed at construction: data, a message, a status code and an optional
 * error code. The array flag is computed once from the data's type.
 */
package com.scoreloop.client.android.core.server;

import org.json.JSONArray;
import org.json.JSONObject;

public class Response {

	private final Object	data;
	private final Integer	errorCode;
	private final boolean	array;
	private final String	message;
	private final int		statusCode;

	public Response(Object data, String message, int statusCode, Integer errorCode) {
		this.data = data;
		this.message = message;
		this.statusCode = statusCode;
		this.errorCode = errorCode;
		array = data instanceof JSONArray;
	}

	/**
	 * @hide
	 */
	public Object getData() {
		return data;
	}

	/**
	 * @hide
	 */
	public Integer getErrorCode() {
		return errorCode;
	}

	/**
	 * @hide
	 */
	public boolean isArray() {
		return array;
	}

	/**
	 * @hide
	 */
	public JSONArray getJsonArray() {
		// Throws ClassCastException unless isArray is true; null data returns null.
		return (JSONArray) data;
	}

	/**
	 * @hide
	 */
	public JSONObject getJsonObject() {
		// Fails the same way when data is a JSONArray.
		return (JSONObject) data;
	}

	/**
	 * @hide
	 */
	public int getStatusCode() {
		return statusCode;
	}
}
