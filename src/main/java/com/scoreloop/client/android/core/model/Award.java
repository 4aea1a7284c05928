package com.scoreloop.client.android.core.model;

/**
 * Something a user can achieve in a game; it belongs to the game's {@link AwardList}.
 */
public class Award {

	private final AwardList awardList;
	private final String identifier;

	/**
	 * Awards can only be created inside this package; AwardList creates each one with itself as
	 * owner.
	 */
	Award(AwardList awardList, String identifier) {
		this.awardList = awardList;
		this.identifier = identifier;
	}

	public AwardList getAwardList() {
		return awardList;
	}

	public String getIdentifier() {
		return identifier;
	}
}
