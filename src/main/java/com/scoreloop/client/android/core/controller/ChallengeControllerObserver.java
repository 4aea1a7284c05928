/*
 * Extends the general request observer with challenge-specific failure callbacks, each handed the
 * failing controller, so observers can tell a balance failure from an accept or reject failure.
 */
package com.scoreloop.client.android.core.controller;

import com.scoreloop.client.android.core.PublishedFor__1_0_0;

public interface ChallengeControllerObserver extends RequestControllerObserver {
	@PublishedFor__1_0_0
	void challengeControllerDidFailOnInsufficientBalance(ChallengeController controller);

	@PublishedFor__1_0_0
	void challengeControllerDidFailToAcceptChallenge(ChallengeController controller);

	@PublishedFor__1_0_0
	void challengeControllerDidFailToRejectChallenge(ChallengeController controller);
}
