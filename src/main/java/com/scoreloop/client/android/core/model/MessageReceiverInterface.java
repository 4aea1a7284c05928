/*
 * Contract for a receiver kind: its type name, session support, and conversion to user ids.
 */
package com.scoreloop.client.android.core.model;

public interface MessageReceiverInterface {

	String getType();

	boolean isSupportedBy(Session session);

	String[] toUserIdentifiers(Object... objects);
}
