/*
 * Share overlay whose post text is the EXTRA_KEY_MESSAGE string put on the intent by GearActivity;
 * it is null when the extra is absent.
 */
package com.scoreloop.games.geared;

import com.scoreloop.client.android.ui.PostScoreOverlayActivity;

public class GearedPostScoreActivity extends PostScoreOverlayActivity {

	public static final String EXTRA_KEY_MESSAGE = "EXTRA_MESSAGE";

	@Override
	protected String getPostText() {
		return getIntent().getStringExtra(EXTRA_KEY_MESSAGE);
	}
}
