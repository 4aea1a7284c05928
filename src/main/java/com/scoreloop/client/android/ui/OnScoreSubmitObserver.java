package com.scoreloop.client.android.ui;

/**
 * Told the outcome of ScoreloopManagerSingleton.onGamePlayEnded.
 */
public interface OnScoreSubmitObserver {

	/**
	 * @param status 1 when the score was submitted, 2 when the submission failed
	 * @param error the failure, or null on success
	 */
	void onScoreSubmit(int status, Exception error);
}
