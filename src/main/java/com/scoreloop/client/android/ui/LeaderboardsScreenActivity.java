package com.scoreloop.client.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.scoreloop.client.android.ui.component.score.ScoreListActivity;

/**
 * Opens the leaderboard named by the int extra "leaderboard"; 1 is the friends' score list.
 */
public class LeaderboardsScreenActivity extends Activity {

	private static final String EXTRA_LEADERBOARD = "leaderboard";
	private static final int LEADERBOARD_FRIENDS = 1;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra reads as 0, so only an explicit 1 opens the score list.
		if (getIntent().getIntExtra(EXTRA_LEADERBOARD, 0) == LEADERBOARD_FRIENDS) {
			startActivity(new Intent(this, ScoreListActivity.class));
		}
		// Finishes in every case, because this activity only dispatches and never shows a screen
		// of its own.
		finish();
	}
}
