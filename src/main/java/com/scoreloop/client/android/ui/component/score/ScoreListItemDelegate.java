package com.scoreloop.client.android.ui.component.score;

import com.scoreloop.client.android.core.model.Ranking;
import com.scoreloop.client.android.core.model.Score;
import com.scoreloop.client.android.ui.component.base.ComponentActivity;

/**
 * Makes the rows of the score list.
 */
public interface ScoreListItemDelegate {

	/**
	 * Row for another player's score.
	 */
	ScoreListItem createItem(ComponentActivity activity, Score score, Ranking ranking);

	/**
	 * Row for the session user's own score.
	 */
	ScoreListItem createHighlightedItem(ComponentActivity activity, Score score, Ranking ranking);
}
