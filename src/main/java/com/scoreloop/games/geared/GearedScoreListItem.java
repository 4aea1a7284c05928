/*
 * A Scoreloop score row for the game. Its subtitle shows the level, title2 shows a rank string
 * from Settings computed from levels and seconds, and subtitle2 shows the result as elapsed time.
 * The layout and view-id overrides map these fields onto R.layout.list_item_score.
 */
package com.scoreloop.games.geared;

import android.content.Context;

import com.scoreloop.client.android.core.model.Score;
import com.scoreloop.client.android.ui.component.base.ComponentActivity;
import com.scoreloop.client.android.ui.component.score.ScoreListItem;

public class GearedScoreListItem extends ScoreListItem {

	public GearedScoreListItem(final ComponentActivity activity, final Score score) {
		// The ranking argument is passed as null.
		super(activity, score, null);
		
		/* We set the level reached */
		if(score.getLevel() != null){
			setSubTitle(score.getLevel().toString());
		}
		
		setTitle2(getRankString(activity, score));
		setSubTitle2(getTimeString(score));
	}

	static private String getRankString(final Context context, final Score score){
		final Double duration = score.getResult();
		final Integer levels = score.getLevel();
		
		// A missing level or result is treated as 0 before the rank lookup.
		final int levelsInt = levels != null ? levels.intValue() : 0;
		final int seconds = duration != null ? duration.intValue() : 0;
		
		return Settings.getRankString(context, levelsInt, seconds);		
	}
	
	static private String getTimeString(final Score score){
		final Double duration = score.getResult();
		final int seconds = duration != null ? duration.intValue() : 0;
		final StringBuilder buffer = new StringBuilder();
		
		// Splits the result in seconds into h:mm:ss. Example: 3725 gives sec 5, min 2 and hr 1,
		// which is printed as "(1:02:05)". Hours are not wrapped, so 90000 seconds shows as 25.
		final int sec = seconds % 60;
		
		final int min = (seconds / 60) % 60;
		
		final int hr = (seconds / 3600);
		
		buffer.append('(');
		buffer.append(hr);
		buffer.append(':');
		// Minutes and seconds are padded to two digits, while hours keep whatever width they need.
		if(min < 10){
			buffer.append('0');
		}
		buffer.append(min);
		buffer.append(':');
		if(sec < 10){
			buffer.append('0');
		}
		buffer.append(sec);
		buffer.append(')');
		
		return buffer.toString();
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.list_item_score;
	}

	@Override
	protected int getSubTitleId() {
		return R.id.list_item_score_result;
	}

	@Override
	protected int getSubTitle2Id() {
		return R.id.list_item_score_result2;
	}
	
	@Override
	protected int getTitle2Id() {
		return R.id.list_item_score_title2;
	}
	
	@Override
	protected int getTitleId() {
		return R.id.list_item_score_title;
	}
	
}
