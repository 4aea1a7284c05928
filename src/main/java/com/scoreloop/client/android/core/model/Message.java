/*
 * Builds an outgoing message from a target, a receiver list without duplicates, optional text and
 * a type, and serializes it with toJson. The target must be set before toJson is called, because
 * targetToJson throws IllegalStateException when it is null. JSON errors inside the helpers are
 * also rethrown as IllegalStateException. The type defaults to TARGET_INFERRED.
 */
package com.scoreloop.client.android.core.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Message {

	public enum Type {
		ABUSE_REPORT("abuse_report"), RECOMMENDATION("recommendation"), TARGET_INFERRED(null);

		/**
		 * Null for TARGET_INFERRED, and toJson then writes no message_type key.
		 */
		private final String typeString; // can be null

		private Type(String typeString) {
			this.typeString = typeString;
		}

		public String getTypeString() {
			return typeString;
		}
	}

	private final List<MessageReceiver> receivers;
	private MessageTargetInterface target;
	private String text;
	private Type type;

	public Message() {
		this.receivers = new ArrayList<MessageReceiver>();
		this.type = Type.TARGET_INFERRED;
	}

	private JSONArray receiversToJson() {
		final JSONArray result = new JSONArray();
		// Receivers are serialized in insertion order, each through its own toJson.
		for (MessageReceiver messageReceiver : getReceivers()) {
			try {
				result.put(messageReceiver.toJson());
			}
			catch (JSONException jsonException) {
				throw new IllegalStateException(jsonException);
			}
		}
		return result;
	}

	private JSONObject targetToJson() {
		if (getTarget() == null) {
			throw new IllegalStateException();
		}
		final JSONObject result = new JSONObject();
		try {
			result.put("id", getTarget().getIdentifier());
			result.put("target_type", getTarget().getTargetType());
		}
		catch (JSONException jsonException) {
			throw new IllegalStateException(jsonException);
		}
		return result;
	}

	/**
	 * Copies the target, text, type and receivers into a new list, but the target and receiver
	 * objects are shared with the copy.
	 */
	public Message copy() {
		final Message result = new Message();
		// Assigned directly so that an unset target can be copied, since setTarget rejects null.
		result.target = getTarget();
		result.setType(getType());
		result.setText(getText());
		for (MessageReceiver messageReceiver : getReceivers()) {
			result.addReceiver(messageReceiver);
		}
		return result;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public void addReceiver(MessageReceiver receiver) {
		// Uses MessageReceiver.equals, which compares only receiver interfaces, so a second
		// receiver with the same interface but other user ids is ignored.
		if (receivers.contains(receiver) == false) {
			receivers.add(receiver);
		}
	}

	public void setTarget(MessageTargetInterface target) {
		if (target == null) {
			throw new IllegalArgumentException();
		}
		this.target = target;
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Returns the internal list itself, so changes made through it skip the duplicate check in
	 * addReceiver.
	 */
	public List<MessageReceiver> getReceivers() {
		return receivers;
	}

	public MessageTargetInterface getTarget() {
		return this.target;
	}

	public String getText() {
		return text;
	}

	public Type getType() {
		return this.type;
	}

	public JSONObject toJson() throws JSONException {
		final JSONObject result = new JSONObject();

		result.put("target", targetToJson());
		result.put("receivers", receiversToJson());

		if (getText() != null) {
			result.put("text", getText());
		}

		final String messageType = getType().getTypeString();
		if (messageType != null) {
			result.put("message_type", messageType);
		}

		return result;
	}
}
