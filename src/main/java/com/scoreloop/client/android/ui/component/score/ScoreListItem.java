package com.scoreloop.client.android.ui.component.score;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.scoreloop.client.android.core.model.Score;
import com.scoreloop.client.android.ui.component.base.ComponentActivity;

/**
 * One row of the score list: the player's display name as title, a subtitle, a second title and a
 * second subtitle, shown in the TextViews of the subclass's layout.
 */
public abstract class ScoreListItem {

	private final ComponentActivity activity;
	private final String title;
	/**
	 * The subtitles and title2 may change after construction; a change shows the next time the row
	 * is bound.
	 */
	private String subTitle;
	private String title2;
	private String subTitle2;

	/**
	 * @param subTitle the first subtitle, may be null
	 */
	public ScoreListItem(final ComponentActivity activity, final Score score, final String subTitle) {
		this.activity = activity;
		// The title is fixed when the row is made.
		this.title = score.getUser().getDisplayName();
		this.subTitle = subTitle;
	}

	public void setSubTitle(final String subTitle) {
		this.subTitle = subTitle;
	}

	public void setTitle2(final String title2) {
		this.title2 = title2;
	}

	public void setSubTitle2(final String subTitle2) {
		this.subTitle2 = subTitle2;
	}

	/**
	 * The list's view type of this row; rows are only recycled into rows of the same type.
	 */
	public int getType() {
		// A subclass with a different layout must return its own type. Otherwise a recycled view
		// of another layout would be filled.
		return 0;
	}

	/**
	 * Fills the given view, or a new one inflated from getLayoutId() when it is null.
	 */
	public View getView(final View convertView, final ViewGroup parent) {
		// A recycled view already has this row's layout, because the adapter only recycles within
		// a type. Null fields show as empty text.
		final View view = convertView != null ? convertView
				: activity.getLayoutInflater().inflate(getLayoutId(), parent, false);
		((TextView) view.findViewById(getTitleId())).setText(title);
		((TextView) view.findViewById(getSubTitleId())).setText(subTitle);
		((TextView) view.findViewById(getTitle2Id())).setText(title2);
		((TextView) view.findViewById(getSubTitle2Id())).setText(subTitle2);
		return view;
	}

	protected abstract int getLayoutId();

	protected abstract int getTitleId();

	protected abstract int getSubTitleId();

	protected abstract int getTitle2Id();

	protected abstract int getSubTitle2Id();
}
