package com.scoreloop.client.android.core.model;

/**
 * The device the game runs on.
 */
public class Device {

	/**
	 * The identifier is fixed when the device is created; nothing changes it.
	 */
	private final String identifier;

	public Device(String identifier) {
		this.identifier = identifier;
	}

	public String getIdentifier() {
		return identifier;
	}
}
