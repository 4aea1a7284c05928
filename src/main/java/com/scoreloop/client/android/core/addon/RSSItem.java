package com.scoreloop.client.android.core.addon;

/**
 * One news item of the game's feed; news is switched off in this game, so nothing creates one yet.
 */
public class RSSItem {

	/**
	 * Only the read flag has a setter; nothing in this class assigns the other three fields, so
	 * their getters return null.
	 */
	private String description;
	private String imageUrlString;
	private String linkUrlString;
	private boolean persistentReadFlag;

	public String getDescription() {
		return description;
	}

	public String getImageUrlString() {
		return imageUrlString;
	}

	public String getLinkUrlString() {
		return linkUrlString;
	}

	public boolean hasPersistentReadFlag() {
		return persistentReadFlag;
	}

	public void setHasPersistentReadFlag(final boolean persistentReadFlag) {
		this.persistentReadFlag = persistentReadFlag;
	}
}
