package com.scoreloop.client.android.core.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The awards a game hands out, each under its own identifier.
 */
public class AwardList {

	private final List<Award> awards = new ArrayList<Award>();

	/**
	 * Duplicate identifiers are all kept, and the lookup returns the first of them.
	 */
	public AwardList(String... awardIdentifiers) {
		for (final String identifier : awardIdentifiers) {
			awards.add(new Award(this, identifier));
		}
	}

	/**
	 * The award with that identifier, or null.
	 */
	Award getAwardWithIdentifier(String identifier) {
		for (final Award award : awards) {
			// A null identifier matches no award, so the lookup returns null.
			if (award.getIdentifier().equals(identifier)) {
				return award;
			}
		}
		return null;
	}
}
