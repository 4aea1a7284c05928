/*
 * Runs the game's single drawing surface: it shows a splash screen while a background thread
 * builds the sound manager, HUD and game, then moves between the game and several menu screens.
 * The state field drives everything. setState loads that screen's bitmaps and menu items, doLayout
 * and layoutMenu position them, update advances the animations, and drawFrame paints them. Most
 * shared fields are guarded by lock, because the loader thread, the layout and touch callbacks,
 * and the caller of update all touch them. update does nothing until layout has run after the last
 * state change; it then slides the buddy banner and the news box, checks the long-press level
 * reset, and renders a frame. Touches are mapped into game-area coordinates and passed either to
 * the game or to the menu hit test.
 */
package com.scoreloop.games.geared;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Region;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.scoreloop.client.android.core.addon.RSSItem;
import com.scoreloop.client.android.core.model.Score;
import com.scoreloop.client.android.ui.LeaderboardsScreenActivity;

import java.util.List;

public class GearView extends SurfaceView implements Runnable {

    /**
     * The first level-select page holds levels 0 to 79, and page 2 starts at level 80.
     * onItemAction uses the same boundary to pick which page to open.
     */
    private static final int LEVELS_PER_PAGE = 80;

    /**
     * Cells per grid row, and also the number of columns in the level sprite sheet, so a cell is
     * the sheet width divided by 8.
     */
    private static final int LEVELS_PER_ROW = 8;

    /**
     * Each value selects which bitmaps and menu items setState loads and which branch layoutMenu,
     * update and drawFrame take.
     */
    public enum State {
        SPLASH, MENU_MAIN, MENU_LEVEL_SELECT_PAGE1, MENU_LEVEL_SELECT_PAGE2, MENU_SETTINGS, MENU_STATISTICS, MENU_CREDITS, GAME
    }

    /**
     * Minimum splash duration in milliseconds; run sleeps for whatever loading did not use. For
     * example, a load of 1200 ms gives a 1800 ms sleep.
     */
    private static final long SPLASH_MIN_TIME = 3000;

    /**
     * How long, in milliseconds, the buddy banner stays fully open before update starts sliding it
     * back.
     */
    private static final long BUDDY_STATE_TIME_INTERVAL = 3000L;

    /**
     * Milliseconds after the main menu becomes visible before the news box starts to peek up to
     * its title height.
     */
    private static final long UNREAD_MESSAGE_TIME_INTERVAL = 2000L;

    /**
     * The reset-levels button must be held continuously for more than this many milliseconds
     * before update wipes level progress.
     */
    private static final int RESET_LEVELS_PRESS_TIME = 5000;

    /**
     * Guards state, items, the animation positions, the reset timer and the game's update, draw
     * and touch calls across the loader, UI and update threads.
     */
    private final Object lock = new Object();

    private SoundManager soundManager;

    private Hud hud;

    private Game game;

    /**
     * renderFrame draws only while this is true.
     */
    private boolean visible;

    /**
     * Null until init calls setState(SPLASH).
     */
    private State state;

    private Bitmap splashBackground;

    private Bitmap splashTitle;

    private Bitmap splashBottom;

    private Bitmap statisticsFont;

    private Bitmap[] rankLevels;

    /**
     * Menu items for the current screen, rebuilt by each state change and null in GAME and SPLASH.
     * Index order is fixed: layoutMenu and drawMenu address items by index, for example statistics
     * labels at 2 to 5 and level cells from index 4 on.
     */
    private MenuItem[] items;

    private Bitmap optionUnderlineImage;

    private Bitmap levelItems;

    private Bitmap levelBorderHighlight;

    /**
     * Set whenever new items exist without positions. update and onTouchEvent skip their work
     * while it is true, and doLayout clears it.
     */
    private boolean waitingForLayout;

    /**
     * Makes the ad visibility check in update run only once, on the first frame after the splash.
     */
    private boolean adsInitialized;

    private View unreadMessageView;

    /**
     * News item shown in the slide-up box; null makes update slide the box down to 0.
     */
    private RSSItem unreadMessage;

    /**
     * Set when the user reads the current item. Once the box has fallen back to its closed height,
     * update drops unreadMessage.
     */
    private RSSItem messageJustRead;

    /**
     * Drawing and hit-test offset of the news box inside the game area, recomputed by update on
     * every main-menu frame.
     */
    private int unreadMessageViewX;

    private int unreadMessageViewY;

    /**
     * Peek height at which only the title strip shows: the title's height plus its bottom padding.
     */
    private int unreadMessageViewClosedPosition;

    /**
     * Fully open height: the measured box height plus a scaled 6.
     */
    private int unreadMessageViewMaxPosition;

    /**
     * How far the box has risen above its baseline, from 0 (hidden) to the maximum.
     */
    private int unreadMessageViewPosition;

    /**
     * When true, update raises the box to its full height; otherwise it settles back to the peek
     * height.
     */
    private boolean unreadMessageViewOpened;

    private View unreadMessageTitleView;

    private View buddyStateView;

    /**
     * How far the banner has slid down from above the top edge; 0 means fully hidden.
     */
    private int buddyStateViewPosition;

    /**
     * Banner height plus any part of the game area covered by the ad, so a fully open banner
     * clears the ad.
     */
    private int buddyStateViewMaxPosition;

    private boolean buddyStateViewShown;

    /**
     * Zero while the banner is sliding in; otherwise the time it became fully open, which starts
     * the hold period.
     */
    private long buddyStateOpenedTime;

    /**
     * Time the reset-levels press started, or 0 when no press is active.
     */
    private long resetLevelsButtonPressedTime;

    /**
     * Start time for the delayed news peek, reset each time the main menu appears.
     */
    private long mainMenuVisibleTime;

    private NewsObserver newsObserver;

    private ScoreObserver scoreObserver;

    /**
     * All setup happens in init; the heavy loading continues on a background thread.
     */
    public GearView(GearActivity context) {
        super(context);
        init();
    }

    public void setVisible(boolean visible) {
        // Returning to the main menu replays the same reset as entering it through setState: the
        // box is hidden, the peek delay restarts and news is fetched again.
        if (visible && (state == State.MENU_MAIN)) {
            unreadMessageViewOpened = false;
            unreadMessageViewPosition = 0;
            mainMenuVisibleTime = System.currentTimeMillis();

            newsObserver.refresh();
        }
        this.visible = visible;
    }

    private void init() {
        // The splash bitmaps are loaded synchronously here, before any frame can draw, because
        // drawSplash needs them straight away. Nothing else loads them.
        splashBackground = loadBitmap("background_tile.png");
        splashTitle = loadBitmap("menu_main_title.png");
        splashBottom = loadBitmap("splash_bottom.png");
        // Only sets state, because setState returns before touching hud, which is still null at
        // this point.
        setState(State.SPLASH);

        newsObserver = new NewsObserver(this);
        scoreObserver = new ScoreObserver(this);
        scoreObserver.refresh(false);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so these views are never attached. doLayout and layoutMenu
        // measure and lay them out by hand, and drawFrame draws them onto the canvas.
        unreadMessageView = inflater.inflate(R.layout.unread_message, null);
        unreadMessageTitleView = unreadMessageView.findViewById(R.id.unread_message_title);
        buddyStateView = inflater.inflate(R.layout.buddy_score_state, null);

        // Remains true until the first doLayout, so update renders nothing before the view has a
        // size.
        waitingForLayout = true;

        Thread loader = new Thread(this);
        loader.start();
    }

    /**
     * Runs on the loader thread. hud, game and soundManager are null until it gets here, which is
     * why the SPLASH paths in setState, doLayout and onTouchEvent never touch them.
     */
    @Override
    public void run() {
        long time = System.currentTimeMillis();

        soundManager = new SoundManager(getContext());
        hud = new Hud(getContext());
        game = new Game(this, hud, soundManager);
        // The last played level is started before leaving the splash, so the first GAME frame
        // already has a level to draw.
        game.startLevel(Settings.getLastPlayedLevel());
        optionUnderlineImage = loadBitmap("menu_option_underline.png");

        long loadingTime = System.currentTimeMillis() - time;
        // The time already spent loading counts toward the minimum splash time; a load longer than
        // 3000 ms gives a negative value and no sleep.
        long sleepTime = SPLASH_MIN_TIME - loadingTime;
        if (sleepTime > 0) {
            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // The splash leads straight into the game rather than the main menu. This call is made
        // from the loader thread, and it frees the splash bitmaps and runs doLayout.
        setState(State.GAME);
    }

    public void tryToShowBuddyDialog() {
        scoreObserver.refresh(true);
    }

    public void scoreSubmittedCallback() {
    }

    public void setLastUnreadMessage(RSSItem message) {
        synchronized (lock) {
            // The lock covers only the message swap. The view text and image are updated outside
            // it, on the caller's thread.
            if (unreadMessageViewOpened) {
                /* Never replace the message if it is already opened. */
                return;
            }
            unreadMessage = message;
        }

        if (message != null) {
            TextView descriptionView = (TextView) unreadMessageView.findViewById(R.id.unread_message_description);
            descriptionView.setText(message.getDescription());
            ImageView imageView = (ImageView) unreadMessageView.findViewById(R.id.unread_message_image);
            String imageUrl = message.getImageUrlString();
            // With no image URL the image is cleared, so an earlier message's picture cannot
            // remain next to the new text.
            if (imageUrl == null) {
                imageView.setImageBitmap(null);
            } else {
                ImageDownloader.download(imageUrl, imageView);
            }
            // The new text can change the box height. onLayout then runs doLayout and layoutMenu,
            // which re-measure the box and, because a message is now set, mark it opened.
            requestLayout();
        }
    }

    /*
     * Shows a short message comparing the user's completed levels with the
     * level of a buddy.
     */
    public void showBuddyScore(List<Score> scores) {
        Log.d("GEARED", "SHOW BUDDY SCORE");
        Log.d("GEARED", "List size: " + (scores == null ? 0 : scores.size()));
        // Read before the empty check; an empty or null list shows nothing.
        int userResult = Settings.getCompletedLevelsNum();
        if (scores == null || scores.isEmpty()) {
            return;
        }

        int buddyAhead = -1;
        int buddyBehind = -1;
        /*
         * Search from the end. Break when you find level greater than my
         * result.
         */
        for (int i = scores.size() - 1; i >= 0; i--) {
            Score score = scores.get(i);
            int buddyResult = score.getLevel().intValue();
            if (buddyResult > userResult) {
                buddyAhead = i;
                break;
            } else if (buddyResult < userResult) {
                /*
                 * Keep tacking this result in case there is no buddy ahead.
                 */
                buddyBehind = i;
            }
        }
        // Every score equals the user's own level, so there is nobody to compare against.
        if ((buddyBehind == -1) && (buddyAhead == -1)) {
            Log.d("GEARED", "No buddies with different score is list.");
            return;
        }

        /*
         * Post new message.
         */
        Score buddyScore = (buddyAhead != -1) ? scores.get(buddyAhead) : scores.get(buddyBehind);
        // Negative means the user trails. For example, user 10 against buddy 12 gives -2, which
        // picks the plural "behind" string with the count 2; -1 picks the singular one.
        int levelDifference = userResult - buddyScore.getLevel().intValue();
        Log.d("GEARED", "Level difference: " + levelDifference);
        String buddyName = buddyScore.getUser().getDisplayName();
        String message;
        Resources resources = getContext().getResources();
        if (levelDifference == -1) {
            message = resources.getString(R.string.buddy_score_behind_sg, buddyName);
        } else if (levelDifference < 0) {
            message = resources.getString(R.string.buddy_score_behind_pl, -levelDifference, buddyName);
        } else if (levelDifference == 0) {
            message = resources.getString(R.string.buddy_score_cought, buddyName);
        } else if (levelDifference == 1) {
            message = resources.getString(R.string.buddy_score_ahead_sg, buddyName);
        } else {
            message = resources.getString(R.string.buddy_score_ahead_pl, levelDifference, buddyName);
        }

        TextView buddyStateTextView = (TextView) buddyStateView.findViewById(R.id.buddy_score_state);
        buddyStateTextView.setText(message);
        // Resetting position and opened time restarts the slide-in in update from fully hidden,
        // even if a banner is already on screen.
        buddyStateViewPosition = 0;
        buddyStateOpenedTime = 0;
        buddyStateViewShown = true;
        // Triggers onLayout, and through it doLayout, which re-measures the banner for the new
        // text and recomputes its maximum slide.
        requestLayout();
    }

    private Bitmap loadBitmap(String resourceId) {
        return Common.loadBitmap(getContext(), resourceId);
    }

    public void setState(State state) {
        synchronized (lock) {
            // Re-entering the current screen is a no-op, so handleMenuKey in the main menu does
            // not reload assets or restart the news timer.
            if (this.state == state) {
                return;
            }
            this.state = state;

            // Release all resources.
            statisticsFont = null;
            rankLevels = null;
            items = null;
            levelItems = null;
            levelBorderHighlight = null;

            // Leaves before hud is used, because hud does not exist during the splash.
            if (state == State.SPLASH) {
                return;
            }

            // The splash images are dropped on the first move to any other state, and only init
            // loads them.
            splashBackground = null;
            splashTitle = null;
            splashBottom = null;

            // The HUD menu button appears only during gameplay.
            hud.setDisplayMenuButton(state == State.GAME);

            if (state == State.MENU_MAIN) {
                unreadMessageViewOpened = false;
                unreadMessageViewPosition = 0;
                mainMenuVisibleTime = System.currentTimeMillis();

                newsObserver.refresh();

                // Item 0 is a non-clickable title, and items 1 to 5 are buttons that onItemAction
                // tells apart by resource name.
                items = new MenuItem[6];
                items[0] = new MenuItem(getContext(), "menu_main_title.png", false);
                items[1] = new MenuItem(getContext(), "menu_main_level_select.png", true);
                items[2] = new MenuItem(getContext(), "menu_main_friends.png", true);
                items[3] = new MenuItem(getContext(), "menu_main_settings.png", true);
                items[4] = new MenuItem(getContext(), "menu_main_statistics.png", true);
                items[5] = new MenuItem(getContext(), "menu_main_credits.png", true);

            } else if (state == State.MENU_SETTINGS) {
                // The order must match rowItemCounts {2,3,1,3,4,1,1} in layoutMenu. The rows are:
                // back and title; sound label with on and off; the reset-level-button picture;
                // single tap, dash and double tap; offset label with off, small and big; offset
                // help; and reset levels. That adds up to 15.
                items = new MenuItem[15];
                items[0] = new MenuItem(getContext(), "menu_back_to_main.png", true);
                items[1] = new MenuItem(getContext(), "menu_settings_settings.png", false);
                items[2] = new MenuItem(getContext(), "menu_settings_sound_fx.png", false);
                items[3] = new MenuItem(getContext(), "menu_settings_sound_on.png", true);
                items[4] = new MenuItem(getContext(), "menu_settings_sound_off.png", true);
                items[5] = new MenuItem(getContext(), "menu_settings_reset_level_button.png", false);
                items[6] = new MenuItem(getContext(), "menu_settings_single_tap.png", true);
                items[7] = new MenuItem(getContext(), "menu_settings_dash.png", false);
                items[8] = new MenuItem(getContext(), "menu_settings_double_tap.png", true);
                items[9] = new MenuItem(getContext(), "menu_settings_offset.png", false);
                items[10] = new MenuItem(getContext(), "menu_settings_offset_off.png", true);
                items[11] = new MenuItem(getContext(), "menu_settings_offset_small.png", true);
                items[12] = new MenuItem(getContext(), "menu_settings_offset_big.png", true);
                items[13] = new MenuItem(getContext(), "menu_settings_offset_help.png", false);
                items[14] = new MenuItem(getContext(), "menu_settings_reset_levels.png", true);
            } else if (state == State.MENU_STATISTICS) {
                statisticsFont = loadBitmap("menu_statistics_numbers.png");
                // drawMenu indexes this array with Settings.getRank(), so the rank must be 0 to 3.
                rankLevels = new Bitmap[4];
                rankLevels[0] = loadBitmap("menu_statistics_rank_0.png");
                rankLevels[1] = loadBitmap("menu_statistics_rank_1.png");
                rankLevels[2] = loadBitmap("menu_statistics_rank_2.png");
                rankLevels[3] = loadBitmap("menu_statistics_rank_3.png");

                // Item 4 is the rank label, which layoutMenu and drawMenu follow with a rank image
                // instead of a line of digits.
                items = new MenuItem[6];
                items[0] = new MenuItem(getContext(), "menu_back_to_main.png", true);
                items[1] = new MenuItem(getContext(), "menu_statistics_statistics.png", false);
                items[2] = new MenuItem(getContext(), "menu_statistics_levels_completed.png", false);
                items[3] = new MenuItem(getContext(), "menu_statistics_total_time_playing.png", false);
                items[4] = new MenuItem(getContext(), "menu_statistics_rank.png", false);
                items[5] = new MenuItem(getContext(), "menu_statistics_number_of_moves.png", false);
            } else if (state == State.MENU_LEVEL_SELECT_PAGE1 || state == State.MENU_LEVEL_SELECT_PAGE2) {
                levelItems = loadBitmap((state == State.MENU_LEVEL_SELECT_PAGE1) ? "menu_level_select_level_items1.png"
                        : "menu_level_select_level_items2.png");
                levelBorderHighlight = loadBitmap("menu_level_select_level_border_highlight.png");

                // Page 1 shows 80 levels in 10 full rows starting at level 0. Page 2 shows 70
                // levels in 9 rows, the last row holding 6, starting at level 80.
                int numLevels = (state == State.MENU_LEVEL_SELECT_PAGE1) ? LEVELS_PER_PAGE : 70;
                int firstLevel = (state == State.MENU_LEVEL_SELECT_PAGE1) ? 0 : LEVELS_PER_PAGE;
                int numLevelRows = (state == State.MENU_LEVEL_SELECT_PAGE1) ? LEVELS_PER_PAGE / LEVELS_PER_ROW : 9;

                // Four header items (back, title and the two page tabs) come before the level
                // cells, which is the offset of 4 used in layoutMenu, drawMenu and onItemAction.
                items = new MenuItem[numLevels + 4];
                items[0] = new MenuItem(getContext(), "menu_back_to_main.png", true);
                items[1] = new MenuItem(getContext(), "menu_level_select_levels.png", false);
                items[2] = new MenuItem(getContext(), "menu_level_select_levels_page1.png", true);
                items[3] = new MenuItem(getContext(), "menu_level_select_levels_page2.png", true);

                int levelItemWidth = levelItems.getWidth() / LEVELS_PER_ROW;
                // Cell size comes from the page's sprite sheet. For example, a 400x500 page-1
                // sheet gives 50x50 cells across 8 columns and 10 rows.
                int levelItemHeight = levelItems.getHeight() / numLevelRows;

                for (int i = 0; i < numLevels; i++) {
                    // These items carry no bitmap or resource name. drawMenu and onItemAction
                    // recognise them by that and read the level index from discriminator.
                    items[(i + 4)] = new MenuItem(firstLevel + i, levelItemWidth, levelItemHeight);
                }
            } else if (state == State.MENU_CREDITS) {
                items = new MenuItem[4];
                items[0] = new MenuItem(getContext(), "menu_back_to_main.png", true);
                items[1] = new MenuItem(getContext(), "menu_credits_credits.png", false);
                items[2] = new MenuItem(getContext(), "menu_credits_text.png", false);
                items[3] = new MenuItem(getContext(), "menu_credits_bottom.png", false);
            }
            waitingForLayout = true;
        }

        // Called outside the synchronized block because doLayout takes the lock itself. New items
        // get positions at once rather than waiting for a layout pass.
        doLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Repositions everything when the view size changes and after requestLayout calls made for
        // the banner or news box.
        doLayout();
    }

    private void doLayout() {
        // There is nothing to position on the splash, and hud may still be null.
        if (state == State.SPLASH) {
            synchronized (lock) {
                waitingForLayout = false;
            }
        } else {
            synchronized (lock) {
                // The HUD is laid out to the display size first, because every position below is
                // relative to the game area it computes.
                hud.layout(getContext(), Common.getDisplayWidth(), Common.getDisplayHeight());
                Rect gameArea = hud.getGameArea();
                int width = gameArea.width();
                int height = gameArea.height();

                int itemHorizontalOffset = Common.getScaledSize(Common.MENU_HORIZONTAL_OFFSET);
                int topOffset = Common.getScaledSize(Common.MENU_TOP_OFFSET);
                int bottomOffset = Common.getScaledSize(Common.MENU_BOTTOM_OFFSET);

                // Layout buddy state character.
                buddyStateView.measure(MeasureSpec.makeMeasureSpec(width - itemHorizontalOffset, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height - bottomOffset - topOffset, MeasureSpec.AT_MOST));
                // The banner is laid out at the origin; drawFrame moves it into place with canvas
                // translations.
                int buddyStateViewWidth = buddyStateView.getMeasuredWidth();
                int buddyStateViewHeight = buddyStateView.getMeasuredHeight();
                buddyStateView.layout(0, 0, buddyStateViewWidth, buddyStateViewHeight);
                Rect displayRect = Common.getDisplayRect();
                // Converts the ad height from screen pixels into game-area units: subtract the
                // display offset, divide by the scale, then subtract the game area's top. For
                // example, a 100 px ad with top 0 and scale 2 over an area starting at 20 gives 50
                // - 20 = 30 extra pixels of slide.
                int maxAdOverlap = (int) ((Common.getAdHeight() - displayRect.top) / Common.getDisplayScale() - gameArea.top);
                // No extra slide is added when the HUD reports the ad as always visible, or when
                // the ad ends above the game area.
                if (hud.isAdAlwaysVisible() || (maxAdOverlap < 0)) {
                    maxAdOverlap = 0;
                }
                buddyStateViewMaxPosition = buddyStateViewHeight + maxAdOverlap;
                // Layout menu stuff.
                if (state != State.GAME) {
                    layoutMenu();
                }

                waitingForLayout = false;
            }
        }
    }

    /**
     * Positions are in game-area coordinates, because drawFrame translates the canvas to the game
     * area's corner before drawing items.
     */
    private void layoutMenu() {
        Rect gameArea = hud.getGameArea();
        int width = gameArea.width();
        int height = gameArea.height();

        int menuBackLeftOffset = Common.getScaledSize(Common.MENU_HORIZONTAL_OFFSET);
        int itemHorizontalOffset = Common.getScaledSize(Common.MENU_HORIZONTAL_OFFSET);
        int topOffset = Common.getScaledSize(Common.MENU_TOP_OFFSET);
        int bottomOffset = Common.getScaledSize(Common.MENU_BOTTOM_OFFSET);
        if (state == State.MENU_MAIN) {
            // Layout unread messages box.
            // Wrap unread message box so it does not coincide with the menu
            // item.
            unreadMessageView.measure(MeasureSpec.makeMeasureSpec(width - itemHorizontalOffset, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height - bottomOffset - topOffset, MeasureSpec.AT_MOST));
            int messageViewWidth = unreadMessageView.getMeasuredWidth();
            int messageViewHeight = unreadMessageView.getMeasuredHeight();
            unreadMessageView.layout(0, 0, messageViewWidth, messageViewHeight);
            // Reads the title's laid-out height, so this must follow the layout call just above.
            unreadMessageViewClosedPosition = unreadMessageTitleView.getHeight()
                    + unreadMessageTitleView.getPaddingBottom();
            unreadMessageViewMaxPosition = Common.getScaledSize(6) + messageViewHeight;

            // Layout menu items.
            if (unreadMessage != null) {
                unreadMessageViewOpened = true;
            }
            // The free height is split into equal gaps between items. For example, height 800,
            // offsets 40 and 40, and six items of 100 each give (720 - 600) / 5 = 24 per gap.
            int spacing = height - topOffset - bottomOffset;
            int i;
            for (i = 0; i < items.length; i++) {
                spacing -= items[i].height;
            }
            spacing /= items.length - 1;
            int y = topOffset;

            for (i = 0; i < items.length; i++) {
                items[i].position.x = (width - items[i].width) / 2;
                items[i].position.y = y;
                y += items[i].height + spacing;
            }
        } else if (state == State.MENU_SETTINGS) {
            int spacing = height - topOffset - bottomOffset;
            // Items per row in items order; the counts must add up to items.length.
            int[] rowItemCounts = { 2, 3, 1, 3, 4, 1, 1 };
            int[] rowWidths = new int[rowItemCounts.length];
            int[] rowHeights = new int[rowItemCounts.length];

            int index = 0;
            int maxRowWidth = 0;

            // Compute size of rows.
            for (int row = 0; row < rowHeights.length; row++) {
                int numItems = rowItemCounts[row];
                int rowWidth = 0;
                for (int j = 0; j < numItems; j++) {
                    rowWidth += items[index].width;
                    rowHeights[row] = Math.max(rowHeights[row], items[index].height);
                    index++;
                }

                // A row's natural width includes one fixed offset between neighbouring items.
                rowWidth += (numItems - 1) * itemHorizontalOffset;
                rowWidths[row] = rowWidth;

                // The title row does not count toward the grid width, so the back button and title
                // do not widen the option rows.
                if (row != 0) // Do not include title row.
                {
                    maxRowWidth = Math.max(maxRowWidth, rowWidth);
                }
                spacing -= rowHeights[row];
            }
            // Seven rows have six gaps, but rows 2 and 3 sit directly together (see the row != 2
            // check below), leaving five shared gaps.
            spacing /= rowHeights.length - 2;

            // Position first two items.
            int y = topOffset;
            items[0].position.x = menuBackLeftOffset;
            items[0].position.y = y + (rowHeights[0] - items[0].height) / 2;
            items[1].position.x = (width - items[1].width) / 2;
            items[1].position.y = y + (rowHeights[0] - items[1].height) / 2;
            y += rowHeights[0] + spacing;

            // Position remaining items.
            index = 2;
            int x, horizontalSpacing;
            for (int row = 1; row < rowItemCounts.length; row++) {
                int rowWidth = rowWidths[row];
                int rowHeight = rowHeights[row];
                int numItems = rowItemCounts[row];
                // Multi-item rows are stretched to the widest row's width by spreading the extra
                // width between items. For example, max 400, row 340 and 3 items add 30 to each
                // gap. Single-item rows are simply centred.
                if (numItems > 1) {
                    x = (width - maxRowWidth) / 2;
                    horizontalSpacing = (maxRowWidth - rowWidth) / (numItems - 1);
                } else {
                    x = (width - rowWidth) / 2;
                    horizontalSpacing = 0;
                }

                for (int i = 0; i < numItems; i++) {
                    items[index].position.x = x;
                    items[index].position.y = y;
                    x += horizontalSpacing + itemHorizontalOffset + items[index].width;
                    index++;
                }
                y += rowHeight;
                if (row != 2) {
                    y += spacing;
                }
            }
        } else if (state == State.MENU_STATISTICS) {
            int spacing = height - topOffset - bottomOffset;
            // The back button and the title share one line whose height is the taller of the two.
            int firstLineHeight = Math.max(items[0].height, items[1].height);
            for (int i = 1; i < items.length; i++) {
                if (i == 1) {
                    spacing -= firstLineHeight;
                } else {
                    spacing -= items[i].height;
                }
            }
            // Space is also reserved for the three digit lines (levels, time, moves) and for one
            // rank image, which drawMenu draws under their labels.
            spacing -= statisticsFont.getHeight() * 3;
            spacing -= rankLevels[0].getHeight();
            spacing /= items.length - 2;

            // Position first two items.
            int y = topOffset;
            items[0].position.x = menuBackLeftOffset;
            items[0].position.y = y + (firstLineHeight - items[0].height) / 2;
            items[1].position.x = (width - items[1].width) / 2;
            items[1].position.y = y + (firstLineHeight - items[1].height) / 2;
            y += firstLineHeight + spacing;

            for (int i = 2; i < items.length; i++) {
                items[i].position.x = (width - items[i].width) / 2;
                items[i].position.y = y;
                y += items[i].height + spacing;
                // Below the rank label comes a rank image; below the other labels comes a line of
                // digits. The next label is placed after it.
                if (i == 4) // Rank.
                {
                    y += rankLevels[0].getHeight();
                } else {
                    y += statisticsFont.getHeight();
                }
            }
        } else if (state == State.MENU_CREDITS) {
            int firstLineHeight = Math.max(items[0].height, items[1].height);
            int y = topOffset;
            items[0].position.x = menuBackLeftOffset;
            items[0].position.y = y + (firstLineHeight - items[0].height) / 2;
            items[1].position.x = (width - items[1].width) / 2;
            items[1].position.y = y + (firstLineHeight - items[1].height) / 2;
            // The gap under the header equals the top margin; the credits text is left-aligned
            // with the back button.
            y += firstLineHeight + topOffset;

            items[2].position.x = menuBackLeftOffset;
            items[2].position.y = y;
            items[3].position.x = (width - items[3].width) / 2;
            // The bottom image is anchored to the bottom margin rather than flowing after the
            // text.
            items[3].position.y = height - bottomOffset - items[3].height;
        } else if (state == State.MENU_LEVEL_SELECT_PAGE1 || state == State.MENU_LEVEL_SELECT_PAGE2) {
            int spacing = height - topOffset - bottomOffset;

            // Position first four items (all on one line).
            int firstLineWidth = 0;
            int firstLineHeight = 0;
            // Back, the title and the two page tabs share the first line.
            for (int i = 0; i < 4; i++) {
                firstLineWidth += items[i].width;
                firstLineHeight = Math.max(firstLineHeight, items[i].height);
            }

            int numLevelRows = (state == State.MENU_LEVEL_SELECT_PAGE1) ? LEVELS_PER_PAGE / LEVELS_PER_ROW : 9;
            int levelItemWidth = levelItems.getWidth() / LEVELS_PER_ROW;
            int levelItemHeight = levelItems.getHeight() / numLevelRows;
            // Vertical spacing is always computed for a full 10 rows, even on page 2, so the row
            // pitch stays the same between pages.
            int maxLevelRows = LEVELS_PER_PAGE / LEVELS_PER_ROW;

            spacing -= firstLineHeight;
            spacing -= maxLevelRows * levelItemHeight;
            spacing /= maxLevelRows + 1;

            int y = topOffset;
            items[0].position.x = menuBackLeftOffset;
            items[0].position.y = y + ((firstLineHeight - items[0].height) / 2);
            // Width left after the left margin, the four items and a right margin is split into
            // four gaps, one before each item after back. For example, width 480, margin 10 and
            // items totalling 380 give (480 - 400) / 4 = 20.
            int firstLineHorizontalSpacing = (width - (menuBackLeftOffset + firstLineWidth + itemHorizontalOffset)) / 4;
            int x = menuBackLeftOffset + items[0].width + firstLineHorizontalSpacing;
            for (int i = 1; i < 4; i++) {
                items[i].position.x = x;
                items[i].position.y = y + (firstLineHeight - items[i].height) / 2;
                x += items[i].width + firstLineHorizontalSpacing;
            }
            y += firstLineHeight + spacing;

            // Position level items evenly, using the same horizontal and
            // vertical spacing.
            int levelHorizontalSpacing = (width - levelItemWidth * LEVELS_PER_ROW - itemHorizontalOffset * 2)
                    / (LEVELS_PER_ROW - 1);
            // The smaller of the horizontal and vertical gaps is used both ways, so the grid
            // spacing is even. The first column moves right by half of the horizontal gap that was
            // given up.
            int levelSpacing = Math.min(levelHorizontalSpacing, spacing);
            int levelX = itemHorizontalOffset + (levelHorizontalSpacing - levelSpacing) / 2;
            for (int i = 4; i < items.length; i++) {
                items[i].position.x = levelX;
                items[i].position.y = y;
                // After the eighth cell of a row, x returns to the left edge and y moves down one
                // cell plus the gap.
                if ((i - 4) % LEVELS_PER_ROW == LEVELS_PER_ROW - 1) {
                    levelX = itemHorizontalOffset + (levelHorizontalSpacing - levelSpacing) / 2;
                    y += items[i].height + levelSpacing;
                } else {
                    levelX += items[i].width + levelSpacing;
                }
            }
        }
    }

    public void update(GearActivity activity, float speedFactor, long timeDelta) {
        // The whole frame, including rendering, is skipped until doLayout has positioned the
        // current screen.
        if (!waitingForLayout) {
            activity.tryToSubmitScoreFromCache();

            // Runs once, on the first frame after the splash when hud exists, and shows ads only
            // if the HUD keeps them always visible.
            if (!adsInitialized && state != State.SPLASH) {
                adsInitialized = true;
                if (hud.isAdAlwaysVisible()) {
                    GearActivity.setAdsVisible(true);
                }
            }

            if (buddyStateViewShown) {
                // The banner moves a fifth of its range per call, so it opens in five frames. For
                // example, a maximum of 100 gives a step of 20. It then holds for 3000 ms and
                // slides back the same way until it hides.
                int step = buddyStateViewMaxPosition / 5;
                if (buddyStateOpenedTime == 0) {
                    buddyStateViewPosition = Math.min(buddyStateViewMaxPosition, buddyStateViewPosition + step);
                    if (buddyStateViewPosition == buddyStateViewMaxPosition) {
                        buddyStateOpenedTime = System.currentTimeMillis();
                    }
                } else {
                    if (System.currentTimeMillis() - buddyStateOpenedTime > BUDDY_STATE_TIME_INTERVAL) {
                        buddyStateViewPosition = Math.max(0, buddyStateViewPosition - step);
                        if (buddyStateViewPosition == 0) {
                            buddyStateViewShown = false;
                        }
                    }
                }
            }
            if (state == State.MENU_SETTINGS) {
                // Locked because onItemAction, running under the lock from the touch thread,
                // writes the press time.
                synchronized (lock) {
                    if (resetLevelsButtonPressedTime != 0) {
                        if (System.currentTimeMillis() - resetLevelsButtonPressedTime > RESET_LEVELS_PRESS_TIME) {
                            Settings.resetLevels();
                            resetLevelsButtonPressedTime = 0;
                            // After the wipe, the game is restarted at level 0.
                            game.startLevel(0);
                        }
                    }
                }
            } else if (state == State.MENU_MAIN) {
                // The news box moves a tenth of its full height per frame.
                int step = unreadMessageViewMaxPosition / 10;
                synchronized (lock) {
                    // Once a read message has sunk back to the peek height, it is dropped, so the
                    // branch below slides the box fully out.
                    if (unreadMessage != null && unreadMessage == messageJustRead
                            && unreadMessageViewPosition <= unreadMessageViewClosedPosition) {
                        unreadMessage = null;
                    }
                    if (unreadMessage != null) {
                        // If opened, the box rises to full height. If above the peek height, it
                        // sinks to the peek height. If below, it rises to the peek height, but
                        // only after the 2000 ms delay. At exactly the peek height it stays put.
                        if (unreadMessageViewOpened) {
                            unreadMessageViewPosition = Math.min(unreadMessageViewMaxPosition, unreadMessageViewPosition
                                    + step);
                        } else if (unreadMessageViewPosition > unreadMessageViewClosedPosition) {
                            unreadMessageViewPosition = Math.max(unreadMessageViewClosedPosition,
                                    unreadMessageViewPosition - step);
                        } else if (unreadMessageViewPosition < unreadMessageViewClosedPosition) {
                            if (System.currentTimeMillis() - mainMenuVisibleTime > UNREAD_MESSAGE_TIME_INTERVAL) {
                                unreadMessageViewPosition = Math.min(unreadMessageViewClosedPosition,
                                        unreadMessageViewPosition + step);
                            }
                        }
                    } else {
                        unreadMessageViewPosition = Math.max(0, unreadMessageViewPosition - step);
                    }
                }

                Rect gameArea = hud.getGameArea();
                // The box is centred horizontally. Its top is measured up from a baseline a scaled
                // 39 above the game-area bottom, so a larger position draws it higher.
                unreadMessageViewX = (gameArea.width() - unreadMessageView.getWidth()) / 2;
                unreadMessageViewY = gameArea.height() - Common.getScaledSize(39) - unreadMessageViewPosition;
            } else if (state == State.GAME) {
                synchronized (lock) {
                    // The game is updated under the lock so that drawing and touch handling never
                    // see a half-updated level.
                    game.update(activity, speedFactor, timeDelta);
                }
            }

            renderFrame();
        }
    }

    private void renderFrame() {
        // Force draw to complete before returning.
        SurfaceHolder holder = getHolder();

        // Skipped while the surface is still being created or the view is hidden.
        if (!holder.isCreating() && visible) {
            Canvas canvas = null;
            try {
                canvas = holder.lockCanvas(null);
                if (canvas != null) {
                    // Synchronizing on the holder serializes the drawing with other code that
                    // locks the same holder.
                    synchronized (holder) {
                        drawFrame(canvas);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The canvas is posted even after a drawing exception, so the surface never stays
                // locked.
                if (canvas != null)
                    holder.unlockCanvasAndPost(canvas);
            }
        }
    }

    private void drawFrame(Canvas canvas) {
        float displayScale = Common.getDisplayScale();
        Rect displayRect = Common.getDisplayRect();
        canvas.save();
        // Everything after this is drawn in unscaled layout units. The display rect offset and
        // scale map them to the screen; onTouchEvent applies the inverse mapping.
        canvas.translate(displayRect.left, displayRect.top);
        canvas.scale(displayScale, displayScale);

        // The splash is drawn before the game area is read, because hud may not exist yet.
        if (state == State.SPLASH) {
            drawSplash(canvas);
            canvas.restore();
            return;
        }

        Rect gameArea = hud.getGameArea();
        if (gameArea == null) {
            canvas.restore();
            return;
        }

        // The clip is replaced, not intersected, with the game area; the translation then makes
        // item and view positions relative to that area.
        canvas.clipRect(gameArea, Region.Op.REPLACE);
        canvas.translate(gameArea.left, gameArea.top);

        synchronized (lock) {
            if (state == State.GAME) {
                game.draw(canvas);
            } else {
                hud.drawBackground(canvas);
                // Drawing order sets the layering: background, items, news box, then HUD. The
                // banner goes above all of these, and the game overlay goes last.
                drawMenu(canvas);
                if (state == State.MENU_MAIN && unreadMessageViewPosition != 0 && unreadMessage != null) {
                    canvas.save();
                    canvas.translate(unreadMessageViewX, unreadMessageViewY);
                    unreadMessageView.draw(canvas);
                    canvas.restore();
                }
                hud.drawHud(canvas, game.getInventory(), game.getLevelIndex());
            }

            if (buddyStateViewShown) {
                canvas.save();
                // At position 0 the banner's bottom edge sits a scaled 7 below the top, so it is
                // mostly hidden; each step of position moves it down by that many pixels.
                canvas.translate((gameArea.width() - buddyStateView.getWidth()) / 2, Common.getScaledSize(7)
                        + buddyStateViewPosition - buddyStateView.getHeight());
                buddyStateView.draw(canvas);
                canvas.restore();
            }

            if (state == State.GAME) {
                game.drawOverlay(canvas);
            }
        }

        canvas.restore();
    }

    private void drawSplash(Canvas canvas) {
        synchronized (lock) {
            int tileHeight = splashBackground.getHeight();
            int height = getHeight();
            // The background tile is repeated down the view's full height; only its height is
            // used, so it is drawn at x 0 once per row.
            for (int y = 0; y < height; y += tileHeight) {
                canvas.drawBitmap(splashBackground, 0, y, null);
            }

            // The bottom image is centred a scaled 10 above the display's bottom edge, and the
            // title is centred a scaled 10 below its top.
            canvas.drawBitmap(splashBottom, (Common.getDisplayWidth() - splashBottom.getWidth()) / 2, Common
                    .getDisplayHeight()
                    - Common.getScaledSize(10) - splashBottom.getHeight(), null);
            canvas.drawBitmap(splashTitle, (Common.getDisplayWidth() - splashTitle.getWidth()) / 2,
                    Common.getScaledSize(10), null);
        }
    }

    private void drawMenu(Canvas canvas) {
        Rect gameArea = hud.getGameArea();

        Paint levelInaccessiblePaint = new Paint();
        // Locked levels are drawn through this multiply filter instead of a plain draw.
        levelInaccessiblePaint.setColorFilter(new PorterDuffColorFilter(0x80FFFFFF, PorterDuff.Mode.MULTIPLY));
        for (int i = 0; i < items.length; i++) {
            MenuItem item = items[i];
            int positionX = item.position.x;
            int positionY = item.position.y;
            if (item.bitmap != null) {
                canvas.drawBitmap(item.bitmap, positionX, positionY, null);
                // The underline is stretched horizontally to the item width and aligned with its
                // bottom edge. For example, a 120 px item and a 60 px underline give a scale of 2.
                if (isUnderlined(item.resourceId)) {
                    float scaleX = (float) item.width / optionUnderlineImage.getWidth();
                    Matrix scaleMatrix = new Matrix();
                    scaleMatrix.setScale(scaleX, 1.0f);
                    scaleMatrix.postTranslate(positionX, positionY + item.height - optionUnderlineImage.getHeight());
                    canvas.drawBitmap(optionUnderlineImage, scaleMatrix, null);
                }
            } else {
                // A cell's sprite comes from its slot in the page sheet. For example, item 23 is
                // cell 19: column 19 % 8 = 3 and row 19 / 8 = 2, so the source is offset by 3 cell
                // widths and 2 cell heights.
                int levelIndex = item.discriminator;
                int levelItemIndex = i - 4;
                int srcX = (levelItemIndex % LEVELS_PER_ROW) * item.width;
                int srcY = (levelItemIndex / LEVELS_PER_ROW) * item.height;
                Rect src = new Rect(srcX, srcY, srcX + item.width, srcY + item.height);
                Rect dest = new Rect(positionX, positionY, item.position.x + item.width, item.position.y + item.height);
                canvas
                        .drawBitmap(levelItems, src, dest, Settings.isLevelAccessible(levelIndex) ? null
                                : levelInaccessiblePaint);
                // Completed levels get the highlight border drawn over the cell.
                if (Settings.isLevelCompleted(levelIndex)) {
                    canvas.drawBitmap(levelBorderHighlight, positionX, positionY, null);
                }
            }
        }

        if (state == State.MENU_STATISTICS) {
            StringBuilder buffer = new StringBuilder();

            // Levels completed.
            buffer.append(Settings.getCompletedLevelsNum());
            // The count is padded to at least three digits, so 7 becomes 007; longer values are
            // not cut.
            while (buffer.length() < 3) {
                buffer.insert(0, '0');
            }
            drawStatisticsValue(canvas, buffer.toString(), items[2].position.y + items[2].height);

            // Total time playing.
            int time = Settings.getPlayingTime();
            // The playing time is treated as seconds. For example, 3725 becomes 1 hour, 2 minutes
            // and 5 seconds, shown as 01:02:05; hours above 99 simply use more digits.
            int hours = time / 3600;
            time -= hours * 3600;
            int minutes = time / 60;
            time -= minutes * 60;
            int seconds = time;
            buffer.setLength(0);
            if (hours < 10) {
                buffer.append('0');
            }
            buffer.append(hours);
            buffer.append(':');
            if (minutes < 10) {
                buffer.append('0');
            }
            buffer.append(minutes);
            buffer.append(':');
            if (seconds < 10) {
                buffer.append('0');
            }
            buffer.append(seconds);
            drawStatisticsValue(canvas, buffer.toString(), items[3].position.y + items[3].height);

            // Rank.
            Bitmap rankImage = rankLevels[Settings.getRank()];
            // The rank image is centred directly under the rank label.
            canvas.drawBitmap(rankImage, (gameArea.width() - rankImage.getWidth()) / 2, items[4].position.y
                    + items[4].height, null);

            // Number of moves.
            buffer.setLength(0);
            buffer.append(Settings.getMovesCount());
            // The moves count is padded to at least six digits.
            while (buffer.length() < 6) {
                buffer.insert(0, '0');
            }
            drawStatisticsValue(canvas, buffer.toString(), items[5].position.y + items[5].height);
        }
    }

    /**
     * Underlines the current choice in each settings group and the current level-select page tab.
     * Settings are read on every frame, so a tap moves the underline on the next frame.
     */
    private boolean isUnderlined(String resourceId) {
        return (resourceId.equals("menu_settings_offset_off.png") && Settings.getOffset() == Settings.Offset.OFF)
                || (resourceId.equals("menu_settings_offset_small.png") && Settings.getOffset() == Settings.Offset.SMALL)
                || (resourceId.equals("menu_settings_offset_big.png") && Settings.getOffset() == Settings.Offset.BIG)
                || (resourceId.equals("menu_settings_sound_off.png") && !Settings.hasSoundEffects())
                || (resourceId.equals("menu_settings_sound_on.png") && Settings.hasSoundEffects())
                || (resourceId.equals("menu_settings_single_tap.png") && !Settings.hasDoubleTapToReset())
                || (resourceId.equals("menu_settings_double_tap.png") && Settings.hasDoubleTapToReset())
                || (resourceId.equals("menu_level_select_levels_page1.png") && state == State.MENU_LEVEL_SELECT_PAGE1)
                || (resourceId.equals("menu_level_select_levels_page2.png") && state == State.MENU_LEVEL_SELECT_PAGE2);
    }

    private void drawStatisticsValue(Canvas canvas, String value, int y) {
        int width = hud.getGameArea().width();
        char[] chars = value.toCharArray();
        // The digit strip holds 11 equal glyphs: 0 to 9, then ':' in slot 10. The value must
        // contain only those characters.
        int charWidth = statisticsFont.getWidth() / 11;
        int charHeight = statisticsFont.getHeight();
        // The string is centred across the game area. For example, "01:02:05" is 8 glyphs wide.
        int x = (width - chars.length * charWidth) / 2;

        Rect src = new Rect(0, 0, 0, charHeight);
        Rect dest = new Rect(x, y, x + charWidth, y + charHeight);
        for (int i = 0; i < chars.length; i++) {
            src.left = ((chars[i] == ':') ? 10 : chars[i] - '0') * charWidth;
            src.right = src.left + charWidth;
            canvas.drawBitmap(statisticsFont, src, dest, null);
            dest.left += charWidth;
            dest.right += charWidth;
        }
    }

    /**
     * From the main menu, back returns to the game; from any other menu, it returns to the main
     * menu. In the game or on the splash it returns false, leaving the key to the caller.
     */
    public boolean handleBackKey() {
        if (state == State.MENU_MAIN) {
            setState(State.GAME);
        } else if (state != State.GAME && state != State.SPLASH) {
            setState(State.MENU_MAIN);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Opens the main menu from any state except the splash; if the main menu is already showing,
     * setState does nothing.
     */
    public boolean handleMenuKey() {
        if (state == State.SPLASH) {
            return false;
        }
        setState(State.MENU_MAIN);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are ignored while hud may be null or while items have no positions yet.
        if (state == State.SPLASH || waitingForLayout) {
            return false;
        }

        // Ignore events from other pointers.
        int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
        if (pointerIndex != 0) {
            return false;
        }

        Rect displayRect = Common.getDisplayRect();
        float displayScale = Common.getDisplayScale();
        // This reverses drawFrame's scale and offset, then removes the game-area corner. For
        // example, screen x 250, rect left 10 and scale 2 give 120, and a game-area left of 20
        // gives 100.
        float x = (event.getX() - displayRect.left) / displayScale;
        float y = (event.getY() - displayRect.top) / displayScale;

        Rect area = hud.getGameArea();
        x -= area.left;
        y -= area.top;
        int action = event.getAction();

        synchronized (lock) {
            if (state == State.GAME) {
                return game.onTouchEvent(action, x, y);
            }
            // A press on the news box requires a message on the main menu, a point above the
            // bottom band, inside the title strip's width and below the box's top edge. Such a
            // press is consumed even when it changes nothing.
            if (action == MotionEvent.ACTION_DOWN && unreadMessage != null && state == State.MENU_MAIN
                    && y < area.height() - Common.getScaledSize(39) && x >= unreadMessageViewX
                    && x <= unreadMessageViewX + unreadMessageTitleView.getWidth() && y > unreadMessageViewY) {
                // A tap on the title toggles the box. If the box was fully open, the message is
                // marked read, so closing a read message lets update drop it.
                if (y <= unreadMessageViewY + unreadMessageTitleView.getHeight()) {
                    unreadMessageViewOpened = !unreadMessageViewOpened;
                    if (unreadMessageViewPosition == unreadMessageViewMaxPosition) {
                        newsObserver.setRead(unreadMessage);
                        messageJustRead = unreadMessage;
                    }
                } else if (unreadMessageViewOpened) {
                    String link = unreadMessage.getLinkUrlString();
                    if (link != null) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getContext().startActivity(intent);
                        newsObserver.setRead(unreadMessage);
                        messageJustRead = unreadMessage;
                        unreadMessageViewOpened = false;
                    }
                }
                return true;
            }
            // Touches outside the box go to the menu hit test.
            return onMenuTouch(action, x, y);
        }
    }

    private boolean onMenuTouch(int action, float x, float y) {
        // The HUD close button is checked first; any action on it cancels a pending reset press,
        // and a press on it returns to the game.
        MenuItem hudButton = hud.getButton(x, y);
        if (hudButton != null && hudButton.resourceId.equals("hud_close.png")) {
            resetLevelsButtonPressedTime = 0;
            if (action == MotionEvent.ACTION_DOWN) {
                soundManager.playEffect(SoundManager.SFX_BUTTON);
                setState(State.GAME);
            }
            return true;
        }

        // The first clickable item containing the point gets the action.
        for (int i = 0; i < items.length; i++) {
            MenuItem item = items[i];
            if (item.clickable && item.contains(x, y)) {
                onItemAction(action, i);
                return true;
            }
        }
        // Sliding off every item cancels the reset press. A DOWN that misses everything returns
        // false, so Android stops sending that gesture to this view.
        resetLevelsButtonPressedTime = 0;
        return false;
    }

    private void onItemAction(int action, int itemIndex) {
        String id = items[itemIndex].resourceId;

        // Reset levels needs a continuous press. DOWN and MOVE start the timer, update() resets
        // the levels after RESET_LEVELS_PRESS_TIME, and any other action, or a touch off the
        // button, cancels the press.
        if (id != null && id.equals("menu_settings_reset_levels.png")) {
            if ((action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_DOWN)) {
                if (resetLevelsButtonPressedTime == 0) {
                    resetLevelsButtonPressedTime = System.currentTimeMillis();
                }
                return;
            }
        }
        // Any other item, or any UP or CANCEL on the reset button, ends the long press.
        resetLevelsButtonPressedTime = 0;

        // Items act only on ACTION_DOWN, so a tap works at once and MOVE or UP events over a
        // button do nothing.
        if (action != MotionEvent.ACTION_DOWN) {
            return;
        }

        // Only level cells have no resource name; a tap on a locked level is ignored.
        if (id == null) {
            // handle level select
            int levelIndex = items[itemIndex].discriminator;
            if (Settings.isLevelAccessible(levelIndex)) {
                game.startLevel(levelIndex);
                soundManager.playEffect(SoundManager.SFX_BUTTON);
                setState(State.GAME);
            }
        } else if (id.equals("menu_main_level_select.png")) {
            soundManager.playEffect(SoundManager.SFX_BUTTON);
            // The level select opens on the page holding the current level: levels 0 to 79 are on
            // page 1, the rest on page 2.
            if (game.getLevelIndex() < LEVELS_PER_PAGE) {
                setState(State.MENU_LEVEL_SELECT_PAGE1);
            } else {
                setState(State.MENU_LEVEL_SELECT_PAGE2);
            }
        } else if (id.equals("menu_main_friends.png")) {
            soundManager.playEffect(SoundManager.SFX_BUTTON);
            Context context = getContext();
            Intent intent = new Intent(context, LeaderboardsScreenActivity.class);
            intent.putExtra("leaderboard", 1);
            context.startActivity(intent);
        } else if (id.equals("menu_main_settings.png")) {
            soundManager.playEffect(SoundManager.SFX_BUTTON);
            setState(State.MENU_SETTINGS);
        } else if (id.equals("menu_main_statistics.png")) {
            soundManager.playEffect(SoundManager.SFX_BUTTON);
            setState(State.MENU_STATISTICS);
        } else if (id.equals("menu_main_credits.png")) {
            soundManager.playEffect(SoundManager.SFX_BUTTON);
            setState(State.MENU_CREDITS);
        } else if (id.equals("menu_back_to_main.png")) {
            soundManager.playEffect(SoundManager.SFX_BUTTON);
            setState(State.MENU_MAIN);
        } else if (id.equals("menu_level_select_levels_page1.png")) {
            soundManager.playEffect(SoundManager.SFX_BUTTON);
            setState(State.MENU_LEVEL_SELECT_PAGE1);
        } else if (id.equals("menu_level_select_levels_page2.png")) {
            soundManager.playEffect(SoundManager.SFX_BUTTON);
            setState(State.MENU_LEVEL_SELECT_PAGE2);
        } else if (id.equals("menu_settings_offset_off.png")) {
            soundManager.playEffect(SoundManager.SFX_BUTTON);
            Settings.setOffset(Settings.Offset.OFF);
        } else if (id.equals("menu_settings_offset_small.png")) {
            soundManager.playEffect(SoundManager.SFX_BUTTON);
            Settings.setOffset(Settings.Offset.SMALL);
        } else if (id.equals("menu_settings_offset_big.png")) {
            soundManager.playEffect(SoundManager.SFX_BUTTON);
            Settings.setOffset(Settings.Offset.BIG);
        } else if (id.equals("menu_settings_sound_off.png")) {
            Settings.setSoundEffects(false);
        } else if (id.equals("menu_settings_sound_on.png")) {
            Settings.setSoundEffects(true);
            soundManager.playEffect(SoundManager.SFX_BUTTON);
        } else if (id.equals("menu_settings_single_tap.png")) {
            soundManager.playEffect(SoundManager.SFX_BUTTON);
            Settings.setDoubleTapToReset(false);
        } else if (id.equals("menu_settings_double_tap.png")) {
            soundManager.playEffect(SoundManager.SFX_BUTTON);
            Settings.setDoubleTapToReset(true);
        } else if (id.equals("menu_settings_reset_level_button.png")) {
            soundManager.playEffect(SoundManager.SFX_BUTTON);
            resetLevelsButtonPressedTime = System.currentTimeMillis();
        }
    }
}
