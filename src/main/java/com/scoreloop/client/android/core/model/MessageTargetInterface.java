/*
 * Contract for a message target: type, validity, and the identifier serialized by Message.
 */
package com.scoreloop.client.android.core.model;

public interface MessageTargetInterface {
	String getTargetType();

	boolean isTargetValid();

	String getIdentifier();
}
