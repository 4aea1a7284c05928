/*
 * Pairs a receiver interface with user ids. toJson writes the interface type and, when ids exist,
 * a users array. Equality and hashing depend only on the receiver interface.
 */
package com.scoreloop.client.android.core.model;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageReceiver {
	private final MessageReceiverInterface receiverInterface;
	private final String[] userIds;

	public MessageReceiver(MessageReceiverInterface receiverInterface, String[] userIds) {
		this.receiverInterface = receiverInterface;
		this.userIds = userIds;
	}

	public MessageReceiverInterface getReceiverInterface() {
		return receiverInterface;
	}

	public JSONObject toJson() throws JSONException {
		JSONObject result = new JSONObject();
		result.put("receiver_type", getReceiverInterface().getType());
		// userIds must not be null; an empty array leaves out the users key.
		if (userIds.length > 0) {
			result.put("users", new JSONArray(Arrays.asList(userIds)));
		}
		return result;
	}

	@Override
	public boolean equals(final Object rhs) {
		final boolean result;
		if (rhs == null) {
			result = false;
		}
		else if (!(rhs instanceof MessageReceiver)) {
			// This falls back to Object.equals, which is identity, so it yields false here.
			result = super.equals(rhs);
		}
		else {
			final MessageReceiver other = (MessageReceiver) rhs;
			result = other == this ? true : getReceiverInterface().equals(other.getReceiverInterface());
		}
		return result;
	}

	@Override
	public int hashCode() {
		// Hashes the same field that equals compares, so equal receivers share a hash.
		return getReceiverInterface().hashCode();
	}
}
