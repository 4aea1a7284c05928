/*
 * A score row that differs from GearedScoreListItem only in its item type and its highlighted
 * layout; GearActivity.createHighlightedItem returns it.
 */
package com.scoreloop.games.geared;

import com.scoreloop.client.android.core.model.Score;
import com.scoreloop.client.android.ui.component.base.ComponentActivity;

public class GearedHighlightedScoreListItem extends GearedScoreListItem {

	
	public GearedHighlightedScoreListItem(final ComponentActivity activity, final Score score) {
		super(activity, score);
	}
	
	@Override
	public int getType() {
		return 21;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.list_item_score_highlighted;
	}
	
}
