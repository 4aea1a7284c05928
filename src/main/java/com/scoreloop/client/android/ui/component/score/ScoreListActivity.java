/*
 * Shows a list of the buddies' scores for the current session user: onCreate starts a
 * ScoresController load, and when the response arrives each score becomes a row from the static
 * delegate, highlighted when it belongs to the session user. The delegate is shared by every
 * instance and has to be set through setScoreListItemDelegate before a response comes in. The
 * nested adapter serves those rows and takes its number of view types from the largest getType the
 * rows report, so row types have to be small numbers counting up from 0.
 */
package com.scoreloop.client.android.ui.component.score;

import java.util.ArrayList;
import java.util.List;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.scoreloop.client.android.core.controller.RequestController;
import com.scoreloop.client.android.core.controller.RequestControllerObserver;
import com.scoreloop.client.android.core.controller.ScoresController;
import com.scoreloop.client.android.core.model.Ranking;
import com.scoreloop.client.android.core.model.Score;
import com.scoreloop.client.android.core.model.SearchList;
import com.scoreloop.client.android.core.model.Session;
import com.scoreloop.client.android.core.model.User;
import com.scoreloop.client.android.ui.component.base.ComponentActivity;

/**
 * Shows the buddies' scores around the session user, one row per score made by the delegate.
 */
public class ScoreListActivity extends ComponentActivity implements RequestControllerObserver {

	/**
	 * Static, so it outlives any one activity and applies to every screen opened after it is set.
	 */
	private static ScoreListItemDelegate scoreListItemDelegate;

	private ListView listView;
	private ScoresController scoresController;

	/**
	 * Sets the delegate that makes the rows of every score list opened afterwards.
	 */
	public static void setScoreListItemDelegate(final ScoreListItemDelegate delegate) {
		scoreListItemDelegate = delegate;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		listView = new ListView(this);
		setContentView(listView);

		// The activity observes the load; the results arrive in
		// requestControllerDidReceiveResponse.
		scoresController = new ScoresController(this);
		scoresController.setSearchList(SearchList.getBuddiesScoreSearchList());
		// Asks for the range of the buddies' list for the session user; the scores are read back
		// from scoresController when the answer comes.
		scoresController.loadRangeForUser(Session.getCurrentSession().getUser());
	}

	public void requestControllerDidReceiveResponse(final RequestController requestController) {
		final User user = Session.getCurrentSession().getUser();
		// Read from the field; the controller passed to the callback is not used.
		final List<Score> scores = scoresController.getScores();
		final List<ScoreListItem> items = new ArrayList<ScoreListItem>();
		for (int i = 0; i < scores.size(); i++) {
			final Score score = scores.get(i);
			// A fresh Ranking for each row, with nothing set on it here.
			final Ranking ranking = new Ranking();
			// A row is highlighted when its score's user equals the session user, as decided by
			// User.equals.
			items.add(user.equals(score.getUser()) ? scoreListItemDelegate.createHighlightedItem(this, score, ranking)
					: scoreListItemDelegate.createItem(this, score, ranking));
		}
		// A new adapter for each response replaces whatever the list showed before.
		listView.setAdapter(new ScoreListAdapter(items));
	}

	public void requestControllerDidFail(final RequestController requestController, final Exception exception) {
		// Only logged; the list keeps what it showed, empty on the first load.
		Log.w("ScoreListActivity", "loading the scores failed", exception);
	}

	/**
	 * Adapter over a fixed list of rows; each row's getType() is its view type.
	 */
	private static class ScoreListAdapter extends BaseAdapter {

		private final List<ScoreListItem> items;
		private final int viewTypeCount;

		ScoreListAdapter(final List<ScoreListItem> items) {
			this.items = items;
			// Starting at 0 gives an empty list one view type; rows of types 0 and 1 give a count
			// of 2.
			int maxType = 0;
			for (final ScoreListItem item : items) {
				maxType = Math.max(maxType, item.getType());
			}
			this.viewTypeCount = maxType + 1;
		}

		public int getCount() {
			return items.size();
		}

		public ScoreListItem getItem(final int position) {
			return items.get(position);
		}

		public long getItemId(final int position) {
			// The position doubles as the id; the adapter gets no new rows after construction, so
			// ids stay stable.
			return position;
		}

		@Override
		public int getItemViewType(final int position) {
			// Always below getViewTypeCount, because the constructor counted up to the largest
			// type.
			return items.get(position).getType();
		}

		@Override
		public int getViewTypeCount() {
			return viewTypeCount;
		}

		public View getView(final int position, final View convertView, final ViewGroup parent) {
			// The row fills the recycled view; the list hands back only views of the same type, so
			// a row gets a view of its own layout.
			return items.get(position).getView(convertView, parent);
		}
	}
}
