/*
 * Describes one server call (URL, JSON parameters, method, completion callback) and tracks its
 * lifecycle in a State field. The expected path is IDLE, optionally ENQUEUED, then EXECUTING,
 * ending in COMPLETED, FAILED or CANCELLED. These steps are checked only by assert statements, so
 * with assertions disabled any order is accepted. Each finishing method sets response and
 * exception so that at most one of them is non-null afterwards. GET requests also yield an
 * MD5-based hash of URL and parameters.
 */
package com.scoreloop.client.android.core.server;

import com.scoreloop.client.android.core.util.Logger;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

public class Request {

	public enum State {
		CANCELLED, COMPLETED, ENQUEUED, EXECUTING, RETRY, FAILED, IDLE,
	}

	/**
	 * Shared by all instances: the first request gets id 0, the next 1, and so on.
	 */
	private static int idCounter = 0;

	/**
	 *  Generates a uniqueId for each request so that they can
	 *  be uniquely identified within the library easily
	 */
	public static int nextId() {
		return idCounter++;
	}
	
	private final RequestCompletionCallback	callback;
	private JSONObject						extras;
	private Exception						exception;
	private boolean							persistent;
	private JSONObject						parameters;
	private String							url;
	private RequestMethod					method;
	private Object							userData;
	private Response						response;
	private int								retryCount;
	private long							timeout;
	private long							timeToLive;
	private final int						requestId;
	private State							state;
	
	public Request(RequestCompletionCallback callback) {	
		this.callback = callback;
		state = State.IDLE;
		// Defaults are a GET method, not persistent, zero timeout and zero retries; timeToLive
		// keeps Java's default of 0.
		method = RequestMethod.GET;
		timeout = 0;
		persistent = false;
		retryCount = 0;
		requestId = nextId();
	}

	public boolean isPersistent() {
		return persistent;
	}

	/**
	 * Only GET requests are hashed; any other method returns null, as does a missing MD5 provider.
	 * The hex string comes from a positive BigInteger, so leading zero bytes are dropped and the
	 * result can be shorter than 32 characters.
	 */
	public String getHash() {
		if (method != RequestMethod.GET)
			return null;
		String s;
		try {
			s = getUrl() + getParameters();
		} catch (Exception e) {
			return null;
		}
		MessageDigest digest;
		try {
			digest = java.security.MessageDigest.getInstance("MD5");
			digest.reset();
			Logger.log("Request", " MD5(" + s + ")");
			digest.update(s.getBytes());
			byte[] hash = digest.digest(s.getBytes());
			BigInteger hashInt = new BigInteger(1, hash);
			return hashInt.toString(16);
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}

	/**
	 * @hide
	 */
	public void setUserData(Object userData) {
		this.userData = userData;
	}

	/**
	 * @hide
	 */
	public Object getUserData() {
		return userData;
	}

	/**
	 * @hide
	 */
	public JSONObject getParameters() {
		return parameters;
	}

	/**
	 * @hide
	 */
	public RequestCompletionCallback getCallback() {
		// A request built with a null callback throws IllegalStateException here instead of
		// returning null.
		if (callback != null) {
			return callback;
		} else {
			throw new IllegalStateException();
		}
	}

	/**
	 * @hide
	 */
	public void setPersistent(boolean persistent) {
		this.persistent = persistent;
	}

	/**
	 * @hide
	 */
	public RequestMethod getMethod() {
		return method;
	}

	/**
	 * @hide
	 */
	public Exception getException() {
		return exception;
	}

	/**
	 * @hide
	 */
	public JSONObject getExtras() {
		return extras;
	}

	/**
	 * @hide
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @hide
	 */
	public int getRequestId() {
		return requestId;
	}

	/**
	 * @hide
	 */
	public Response getResponse() {
		return response;
	}

	/**
	 * @hide
	 */
	public synchronized State getState() {
		return state;
	}

	/**
	 * @hide
	 */
	public void setExtras(JSONObject extras) {
		this.extras = extras;
	}

	/**
	 * @hide
	 */
	public boolean isFinished() {
		State state = getState();
		// RETRY, IDLE, ENQUEUED and EXECUTING all count as unfinished.
		return ((state == State.COMPLETED) || (state == State.CANCELLED) || (state == State.FAILED));
	}

	/**
	 * @hide
	 */
	public boolean isRetrying() {
		return getState() == State.RETRY;
	}

	/**
	 * @hide
	 */
	public void cancel() {
		assert (state == State.EXECUTING) || (state == State.ENQUEUED);
		state = State.CANCELLED;
		response = null;
		exception = null;
	}

	/**
	 * @hide
	 */
	public void complete(Response response) {
		assert state == State.EXECUTING;
		state = State.COMPLETED;
		this.response = response;
		this.exception = null;
	}

	/**
	 * @hide
	 */
	public void enqueue() {
		assert state == State.IDLE;
		state = State.ENQUEUED;
	}

	/**
	 * @hide
	 */
	public void execute() {
		assert state == State.IDLE || state == State.ENQUEUED;
		state = State.EXECUTING;
	}

	/**
	 * @hide
	 */
	public void fail(Exception exception) {
		assert state == State.EXECUTING;
		state = State.FAILED;
		this.response = null;
		this.exception = exception;
	}

	/**
	 * @hide
	 */
	public int incrementRetryCount() {
		// Unlike the other transitions this one has no assert, so it can be called from any state;
		// the first call returns 1.
		state = State.RETRY;
		return ++retryCount;
	}

	/**
	 * @hide
	 */
	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	/**
	 * @hide
	 */
	public long getTimeout() {
		return timeout;
	}

	/**
	 * For a GET request: how long, in milliseconds, a successful response may answer the same request again.
	 */
	public void setTimeToLive(long timeToLive) {
		this.timeToLive = timeToLive;
	}

	/**
	 * @hide
	 */
	public long getTimeToLive() {
		return timeToLive;
	}
}
