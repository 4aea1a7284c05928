/*
 * Hosts the game screen: it stacks the game view and a hidden ad banner in one frame and runs a
 * background loop that updates the view about every 25 ms. It hands work to the UI thread through
 * one static handler. submitScore takes completed levels and playing time from Settings and posts
 * them to that handler, which reports the game-play end to Scoreloop. The onScoreSubmit callback
 * records what was sent and may queue the rank-sharing dialog. A counter guarded by
 * submitScoreLock tracks submits in flight, and shownDialogId tells the shared click listener
 * which dialog answered.
 */
package com.scoreloop.games.geared;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.AdWhirlManager;
import com.adwhirl.AdWhirlTargeting;
import com.scoreloop.client.android.core.model.Ranking;
import com.scoreloop.client.android.core.model.Score;
import com.scoreloop.client.android.ui.OnScoreSubmitObserver;
import com.scoreloop.client.android.ui.ScoreloopManagerSingleton;
import com.scoreloop.client.android.ui.component.base.ComponentActivity;
import com.scoreloop.client.android.ui.component.score.ScoreListActivity;
import com.scoreloop.client.android.ui.component.score.ScoreListItem;
import com.scoreloop.client.android.ui.component.score.ScoreListItemDelegate;

public class GearActivity extends Activity implements Runnable, OnScoreSubmitObserver, DialogInterface.OnClickListener, ScoreListItemDelegate {

	private static final int DIALOG_EXIT_CONFIRMATION = 2;
	private static final int DIALOG_SHARE_RANK_CONFIRMATION = 1;
	/**
	 * Target length of one loop iteration in milliseconds; run sleeps whatever is left of it after
	 * the view update.
	 */
	private static final int FRAME_TIME = 25;
	private static final int MESSAGE_ADS_VISIBILITY = 3;
	private static final int MESSAGE_BUDDY_DIALOG = 2;
	private static final int MESSAGE_DIALOG = 1;
	private static final int MESSAGE_SCORE = 0;
	/**
	 * Floor on the per-frame sleep, so the loop still yields when an update overruns FRAME_TIME.
	 */
	private static final int MIN_SLEEP_TIME = 8;
	private static final int REQUIRED_FPS = 40;

	/**
	 * Last visibility requested through setAdsVisible; compared there so a message is posted only
	 * on a change.
	 */
	private static boolean adsVisible;
	/**
	 * Static so the static setAdsVisible can reach it; it is assigned in onCreate, so onCreate
	 * must run before any message is posted.
	 */
	private static Handler handler;

	/* INSTANCE VARIABLES */

	private AdWhirlLayout adView;
	private AudioManager audioManager;
	/**
	 * Index into the R.array.ranks string array, read when the share dialog is built and when its
	 * positive button is handled.
	 */
	private int rankToShare;
	private boolean submitScoreFromCache;
	private int submittedTime;
	/**
	 * Count of submits started but not yet answered by onScoreSubmit; it is guarded by
	 * submitScoreLock.
	 */
	private int submittingScore;
	private final Object submitScoreLock = new Object();
	private int submittedScore;
	/**
	 * Id of the dialog currently expected to answer onClick; -1 means none.
	 */
	private int shownDialogId = -1;
	/**
	 * Volatile so that the loop thread sees the change when onPause clears this field or onResume
	 * replaces it.
	 */
	private volatile Thread thread;
	private GearView view;

	@Override
	public void onCreate(final Bundle icicle) {
		super.onCreate(icicle);

		Common.setDisplaySize(this);
		Settings.loadSettingsIfNotLoaded(this);

		/* We override the Score List UI */
		ScoreListActivity.setScoreListItemDelegate(this);
		
		this.audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);

		this.view = new GearView(this);

		/* The Ad banner (AdWhirl) */
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setKeywords(getString(R.string.adwhirl_keywords));
		AdWhirlTargeting.setTestMode(false);

		/*** Ad View ***/
		adView = new AdWhirlLayout(this, "YOUR_ADWHIRL_SDK_KEY");

		adView.setMaxWidth(Common.getAdWidth());
		adView.setMaxHeight(Common.getAdHeight());

		final FrameLayout.LayoutParams adParams = new FrameLayout.LayoutParams(Common.getAdWidth(), Common.getAdHeight());

		// The trackball handler moves focus back to the game view and returns false, so the event
		// is reported as unhandled and not dispatched to the children.
		final FrameLayout layout = new FrameLayout(this) {
    		@Override
            public boolean dispatchTrackballEvent(final MotionEvent event) {
    			// Always keep the focus on the view
				view.requestFocus();

    			return false;
            };
			
    	};
    	
    	layout.setFocusable(false);
    	layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

    	// Creates the layout for the view
    	final FrameLayout.LayoutParams viewLayout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
    			ViewGroup.LayoutParams.FILL_PARENT);
    	
    	viewLayout.gravity = Gravity.TOP;
    	
    	// The game view is added first and the banner second, so the banner is drawn above the
    	// view at the top edge.
    	layout.addView(view, viewLayout);
    	
    	adParams.gravity = Gravity.TOP;
    	
    	layout.addView(adView, adParams);
    	
    	// The banner starts hidden and adsVisible is reset to match, so the next
    	// setAdsVisible(true) actually posts a message.
    	adView.setVisibility(View.GONE);
		adView.setEnabled(false);
		adView.setFocusable(false);
		GearActivity.adsVisible = false;
		
		setContentView(layout);

		// Set our submitted score observer
		ScoreloopManagerSingleton.get().setOnScoreSubmitObserver(this);

		GearActivity.handler = new Handler() {

			@Override
			public void handleMessage(final Message msg) {
                if (msg.what == MESSAGE_DIALOG) {
                    GearActivity.this.shownDialogId = msg.arg1;
                    // Removing the dialog first forces onCreateDialog to rebuild it, so the share
                    // dialog shows the current rankToShare rather than a cached text.
                    GearActivity.this.removeDialog(GearActivity.this.shownDialogId);
                    GearActivity.this.showDialog(GearActivity.this.shownDialogId);
                } else if (msg.what == MESSAGE_SCORE) {
					Log.i("GEARED", "Sending score [" + msg.arg1 + ", " + msg.arg2 + "]");
					// arg1 carries completed levels and arg2 carries playing time, as packed by
					// submitScore; the time becomes the score result and the levels become its
					// level.
					final Score score = new Score(new Double(msg.arg2), null);
					score.setLevel(msg.arg1);
					ScoreloopManagerSingleton.get().onGamePlayEnded(score);
                } else if (msg.what == MESSAGE_BUDDY_DIALOG) {
                	GearActivity.this.view.tryToShowBuddyDialog();
                } else if (msg.what == MESSAGE_ADS_VISIBILITY) {
					final boolean visible = msg.arg1 > 0;

					System.out.println("SETTING ADS VISIBILITY TO: " + visible);

					// Visibility, enabled state and focusability are switched together so a hidden
					// banner cannot take input or focus.
					adView.setVisibility(visible ? View.VISIBLE : View.GONE);
					adView.setEnabled(visible);
					adView.setFocusable(visible);
					
					if (visible) {
						adView.bringToFront();
					}
                }
			}
		};

	}

	@Override
	protected void onSaveInstanceState(final Bundle icicle) {
		super.onSaveInstanceState(icicle);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();

		this.view.setVisible(true);
		Settings.loadSettingsIfNotLoaded(this);

		// A fresh thread is started on each resume; the loop in run only continues while
		// this.thread still points to it.
		this.thread = new Thread(this);
		this.thread.start();
	}

	@Override
	public void onPause() {
		super.onPause();

		this.view.setVisible(false);
		// Clearing the field ends the loop after its current iteration, because run checks
		// this.thread against its own thread.
		this.thread = null;
		Settings.saveSettings(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public synchronized boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean keyConsumed = false;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The game view gets the back key first, and the exit confirmation appears only when
			// the view does not consume it.
			keyConsumed = this.view.handleBackKey();

			if (!keyConsumed) {
				this.shownDialogId = DIALOG_EXIT_CONFIRMATION;
				this.showDialog(this.shownDialogId);
				keyConsumed = true;
			}
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			keyConsumed = this.view.handleMenuKey();
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			// Volume keys change the music stream with the system volume UI and are always
			// consumed here.
			this.audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
					AudioManager.FLAG_SHOW_UI);
			keyConsumed = true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {

			this.audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
					AudioManager.FLAG_SHOW_UI);

			keyConsumed = true;
		}

		return keyConsumed ? true : super.onKeyDown(keyCode, event);
	}

	public void run() {
		Settings.startPlayingTimeUpdates();

		long before, now, diff;
		float fpsRatio = 1.0f;

		// Because before starts at 0, the first diff is the whole clock value, which the 100 ms
		// cap below reduces to 100.
		now = 0;
		while (this.thread == Thread.currentThread()) {
			Settings.updatePlayingTime();

			before = now;
			now = System.currentTimeMillis();
			diff = now - before;

			// The elapsed time passed to the view is capped at 100 ms, so a long stall is seen as
			// one 100 ms step.
			this.view.update(this, fpsRatio, Math.min(100, diff));

			final long effectiveFrameTime = System.currentTimeMillis() - now;

			// Example: a 10 ms update leaves 25 - 10 = 15 ms of sleep, and a 30 ms update gives
			// -5, which is raised to 8.
			final int sleepTime = Math.max((int) (FRAME_TIME - effectiveFrameTime), GearActivity.MIN_SLEEP_TIME);

			try {
				Thread.sleep(sleepTime);
			} catch (final InterruptedException e) {
				e.printStackTrace();
			}

			// Ratio of the real frame length to FRAME_TIME: (15 + 10) / 25 = 1.0 on time, and (8 +
			// 30) / 25 = 1.52 after an overrun, passed to the next update.
			fpsRatio = (sleepTime + effectiveFrameTime) / (float) FRAME_TIME;
		}
	}

	/**
	 * Posts the change to the handler so the banner is changed on the handler's thread, and skips
	 * the post when the requested state matches the last one.
	 */
	public static void setAdsVisible(final boolean visible) {
		if (adsVisible != visible) {
			final Message message = Message.obtain(GearActivity.handler, MESSAGE_ADS_VISIBILITY, visible ? 1 : 0, 0);
			message.sendToTarget();

			adsVisible = visible;
		}
	}

	/**
	 * Resubmits in cache mode when more levels are completed than in the last sent score, or when
	 * playing time has grown by more than 900 since the last send. Example: last sent 5 levels,
	 * now 6, gives a submit.
	 */
	public void tryToSubmitScoreFromCache() {
		final int numCompLevels = Settings.getCompletedLevelsNum();
		final int playingTime = Settings.getPlayingTime();

		/*
		 * Send current score to the server if more levels were completed than
		 * in the last sent score or more than 900 seconds of play have passed
		 */
		if (numCompLevels > Settings.getLastScoreSent()
				|| (playingTime - Settings.getLastTimeSent()) > 900) {
			// Let's try to send to the server
			submitScore(true);
		}

	}

	public void showBuddyDialog() {
		final Message message = Message.obtain(handler, MESSAGE_BUDDY_DIALOG, this.submittedScore, this.submittedTime);
		message.sendToTarget();
	}

	public void submitScore(final boolean fromCache) {
		synchronized (this.submitScoreLock) {
			// A cache submit is dropped while any submit is still in flight; a normal submit
			// always goes ahead and increments the count.
			if (this.submittingScore > 0 && fromCache) {
				return;
			}

			this.submittingScore += 1;
			this.submitScoreFromCache = fromCache;

			// Update score values
			this.submittedScore = Settings.getCompletedLevelsNum();
			this.submittedTime = Settings.getPlayingTime();
			}

		// The message carries the snapshot taken above: arg1 holds completed levels and arg2 holds
		// playing time.
		final Message message = Message.obtain(handler, MESSAGE_SCORE, this.submittedScore, this.submittedTime);
		message.sendToTarget();
	}

	public void onScoreSubmit(final int status, final Exception error) {
		// Only a status of 1 counts as success here; any other status is logged as failed.
		final boolean result = status == 1;

		synchronized (this.submitScoreLock) {
			// The last sent score is recorded whatever the status, so the thresholds in
			// tryToSubmitScoreFromCache are measured from this submit.
			Settings.setLastScoreSent(this.submittedScore, this.submittedTime);

			// The rank is offered only for a successful, non-cache submit with no other submit in
			// flight.
			final boolean postRank = result && !this.submitScoreFromCache && this.submittingScore == 1;

			if (postRank) {
				final int rank = Settings.getRank();

				// The rank is shared only when it exceeds the last one shared, and it is stored
				// before the dialog is queued, so the same rank is never offered twice.
				if (rank > Settings.getLastRankSent()) {
					this.rankToShare = rank;
					Settings.setLastRankSent(this.rankToShare);
					final Message message = Message.obtain(handler, MESSAGE_DIALOG, DIALOG_SHARE_RANK_CONFIRMATION, 0);
					message.sendToTarget();
				}

				this.view.scoreSubmittedCallback();
			}

			this.submittingScore -= 1;
		}

		Log.i("GEARED", "Score submit " + (result ? "succeeded" : "failed"));
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		final Dialog dialog;
		if (id == DIALOG_SHARE_RANK_CONFIRMATION) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			final Resources res = getResources();

			final String[] ranks = res.getStringArray(R.array.ranks);
			// rankToShare must be a valid index into R.array.ranks.
			final String rankStr = ranks[rankToShare];

			builder.setMessage(res.getString(R.string.share_rank_confirmation, rankStr));
			builder.setPositiveButton(R.string.ok, this);
			builder.setNegativeButton(R.string.cancel, this);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(final DialogInterface dialog) {
					Log.i("GEARED", "Does not want to share rank (dialog cancelled).");
					GearActivity.this.shownDialogId = -1;
					dialog.dismiss();
				}
			});

			dialog = builder.create();
		} else if (id == DIALOG_EXIT_CONFIRMATION) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setMessage(R.string.exit_confirmation);
			builder.setPositiveButton(R.string.quit, this);
			builder.setNegativeButton(R.string.cancel, this);

			dialog = builder.create();
		} else {
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	public void onClick(final DialogInterface dialog, final int which) {
		// One listener serves both dialogs, and shownDialogId, set when each dialog was shown,
		// decides which one answered.
		if (this.shownDialogId == DIALOG_SHARE_RANK_CONFIRMATION) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				Log.i("GEARED", "Starting GearedPostScoreActivity");
				final Resources res = getResources();

				final String[] ranks = res.getStringArray(R.array.ranks);
				final String rankStr = ranks[this.rankToShare];

				final Intent intent = new Intent(GearActivity.this, GearedPostScoreActivity.class);

				// The share message goes to GearedPostScoreActivity under EXTRA_KEY_MESSAGE, where
				// getPostText reads it back.
				intent.putExtra(GearedPostScoreActivity.EXTRA_KEY_MESSAGE, res.getString(R.string.share_rank_message, rankStr));

				startActivity(intent);
			} else {
				Log.i("GEARED", "Does not want to share rank");
			}

			this.shownDialogId = -1;
			dialog.dismiss();
		} else if (this.shownDialogId == DIALOG_EXIT_CONFIRMATION) {
			if (which == DialogInterface.BUTTON_NEGATIVE) {
				this.shownDialogId = -1;
				dialog.dismiss();
			} else {
				// Any button other than negative on the exit dialog dismisses it and finishes the
				// activity.
				dialog.dismiss();
				finish();
			}
		}

	}

	/**
	 * Specification of the scoreloop.Model.ListItem
	 */
	public ScoreListItem createItem(final ComponentActivity activity, final Score score, final Ranking ranking) {
			// The ranking argument is not used, and every row is built from the score alone.
			return new GearedScoreListItem(activity, score);
	}

	public ScoreListItem createHighlightedItem(final ComponentActivity activity, final Score score,
			final Ranking ranking) {
			return new GearedHighlightedScoreListItem(activity, score);
	}

}
