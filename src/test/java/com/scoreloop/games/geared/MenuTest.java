/*
 * Exercises the menus and the Settings rules behind them through Player: level select pages and
 * locking, settings and progress kept across activity and app restarts, the timed reset-levels
 * press, statistics, rank thresholds, the credits, and ImageDownloader's retry and reuse. Most
 * tests first seed the SETTINGS shared preferences and then start a Player, so the game reads that
 * state at startup. Settings is also called directly to set and query progress.
 */
package com.scoreloop.games.geared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The menus: level select, settings, statistics and credits, and the rules behind them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp")
public class MenuTest {

	/**
	 * The preferences file the game keeps its settings and progress in; tests write to it before a
	 * Player starts.
	 */
	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("com.scoreloop.games.geared.SETTINGS", Context.MODE_PRIVATE);
	}

	/** Both pages of the level select; levels more than 5 past the highest completed are locked. */
	@Test
	public void levelSelectStartsOpenLevelsOnBothPages() {
		// With level 99 completed, levels up to 104 (5 past it) are open, which the taps below
		// rely on.
		prefs().edit().putBoolean("LEVEL_COMPLETED_099", true).commit();
		final Player p = new Player();
		p.tap(p.item("hud_menu.png"));
		p.tap(p.item("menu_main_level_select.png"));
		assertEquals(GearView.State.MENU_LEVEL_SELECT_PAGE1, p.state());
		// p.item with a number finds that level's button on the page now shown.
		p.tap(p.item(50));
		assertEquals(GearView.State.GAME, p.state());
		assertEquals(50, p.game().getLevelIndex());

		p.tap(p.item("hud_menu.png"));
		p.tap(p.item("menu_main_level_select.png"));
		p.tap(p.item("menu_level_select_levels_page2.png"));
		assertEquals(GearView.State.MENU_LEVEL_SELECT_PAGE2, p.state());
		// 105 is 6 past 99, so the tap is ignored and the page stays.
		p.tap(p.item(105));
		assertEquals("level 105 is locked", GearView.State.MENU_LEVEL_SELECT_PAGE2, p.state());
		p.tap(p.item(104));
		assertEquals(GearView.State.GAME, p.state());
		assertEquals(104, p.game().getLevelIndex());

		// the page of the current level opens; page 1 is one tap away
		p.tap(p.item("hud_menu.png"));
		p.tap(p.item("menu_main_level_select.png"));
		// Level select opens on the page holding the current level, 104, so page 2 comes up first.
		assertEquals(GearView.State.MENU_LEVEL_SELECT_PAGE2, p.state());
		p.tap(p.item("menu_level_select_levels_page1.png"));
		assertEquals(GearView.State.MENU_LEVEL_SELECT_PAGE1, p.state());
	}

	/** Level accessibility: a reset of the levels locks again all but the first five. */
	@Test
	public void accessibilityFollowsTheHighestCompletedLevel() {
		final Player p = new Player();
		// With nothing completed, only levels 0 to 4 are open.
		assertTrue(Settings.isLevelAccessible(4));
		assertFalse(Settings.isLevelAccessible(5));
		// Order does not matter: completing 10 after 30 leaves 30 the highest, so 35 opens and 36
		// stays locked.
		Settings.setLevelCompleted(30, true);
		Settings.setLevelCompleted(10, true);
		assertTrue(Settings.isLevelAccessible(35));
		assertFalse(Settings.isLevelAccessible(36));
		// resetLevels clears the progress, so the level select locks level 5 again.
		Settings.resetLevels();
		p.tap(p.item("hud_menu.png"));
		p.tap(p.item("menu_main_level_select.png"));
		p.tap(p.item(5));
		assertEquals(GearView.State.MENU_LEVEL_SELECT_PAGE1, p.state());
		p.tap(p.item(4));
		assertEquals(4, p.game().getLevelIndex());
	}

	/** The settings' choices stay across a restart of the activity and of the app; holding reset levels 5 s clears the progress. */
	@Test
	public void settingsAreKeptAndResetLevelsNeedsAHold() {
		// Level 3 is both completed and last played, so every restart below must open on level 3.
		prefs().edit().putBoolean("LEVEL_COMPLETED_003", true).putInt("LAST_PLAYED_LEVEL", 3).commit();
		Player p = new Player();
		p.tap(p.item("hud_menu.png"));
		p.tap(p.item("menu_main_settings.png"));
		p.tap(p.item("menu_settings_sound_off.png"));
		p.tap(p.item("menu_settings_double_tap.png"));
		p.tap(p.item("menu_settings_offset_big.png"));
		// The activity is taken through pause, stop and destroy before the next Player, so the new
		// one must read the settings back.
		p.controller.pause().stop().destroy();

		// One pass builds a new activity only, the other restarts the app; the three choices and
		// level 3 must hold in both.
		for (final boolean appRestart : new boolean[] { false, true }) {
			p = new Player(null, appRestart);
			assertFalse(Settings.hasSoundEffects());
			assertTrue(Settings.hasDoubleTapToReset());
			assertEquals(Settings.Offset.BIG, Settings.getOffset());
			assertEquals(3, p.game().getLevelIndex());
			p.controller.pause().stop().destroy();
		}

		p = new Player(null, true);
		p.tap(p.item("hud_menu.png"));
		p.tap(p.item("menu_main_settings.png"));
		p.tap(p.item("menu_settings_sound_on.png"));
		p.tap(p.item("menu_settings_single_tap.png"));
		p.tap(p.item("menu_settings_offset_small.png"));
		// Turning each choice back is checked straight away, without a restart.
		assertTrue(Settings.hasSoundEffects());
		assertFalse(Settings.hasDoubleTapToReset());
		assertEquals(Settings.Offset.SMALL, Settings.getOffset());

		// a press let go after 1 s resets nothing; a new press resets after 5 s
		final MenuItem reset = p.item("menu_settings_reset_levels.png");
		// Touches go to the button's centre: its position plus half its width and height.
		final float x = reset.position.x + reset.width / 2f;
		final float y = reset.position.y + reset.height / 2f;
		p.touch(MotionEvent.ACTION_DOWN, x, y);
		Player.sleep(1000);
		// Released after 1 s, well short of 5 s, so nothing is reset.
		p.touch(MotionEvent.ACTION_UP, x, y);
		// a press slid off the button and let go elsewhere ends as well
		final MenuItem help = p.item("menu_settings_offset_help.png");
		p.touch(MotionEvent.ACTION_DOWN, x, y);
		Player.sleep(1000);
		// The move goes down to the offset-help button, off the reset button, and the release
		// there must end the press too.
		p.touch(MotionEvent.ACTION_MOVE, x, help.position.y + help.height / 2f);
		p.touch(MotionEvent.ACTION_UP, x, help.position.y + help.height / 2f);
		// Timing starts at the third press; the reset must not come before it has been held for 5
		// s.
		final long pressed = System.nanoTime();
		p.touch(MotionEvent.ACTION_DOWN, x, y);
		Player.waitFor("the reset of the levels", () -> !Settings.isLevelCompleted(3));
		assertTrue(System.nanoTime() - pressed >= 5_000_000_000L);
		assertEquals(0, Settings.getCompletedLevelsNum());
		// After the reset the game goes back to level 0.
		assertEquals(0, p.game().getLevelIndex());
	}

	/** Settings persistence: progress of levels with one, two and three digits, moves and time survive an app restart. */
	@Test
	public void progressIsKeptAcrossAnAppRestart() {
		Player p = new Player();
		// Levels 7, 42 and 149 have one, two and three digits, while keys such as
		// LEVEL_COMPLETED_099 pad the number to three.
		Settings.setLevelCompleted(7, true);
		Settings.setLevelCompleted(42, true);
		Settings.setLevelCompleted(149, true);
		// One drop of level 0's first gear counts as a move, and the sleep lets at least one
		// second of playing time build up.
		p.drop(Player.LEVEL_0[0][0], 160, 100);
		Player.sleep(1500);
		final int moves = Settings.getMovesCount();
		final int time = Settings.getPlayingTime();
		assertTrue(moves > 0 && time >= 1);
		p.controller.pause().stop().destroy();

		p = new Player(null, true);
		assertEquals(3, Settings.getCompletedLevelsNum());
		assertTrue(Settings.isLevelCompleted(7) && Settings.isLevelCompleted(42) && Settings.isLevelCompleted(149));
		assertEquals(moves, Settings.getMovesCount());
		// Playing time can grow during the new startup, so only at least the saved value is
		// required.
		assertTrue(Settings.getPlayingTime() >= time);
		// 149 is itself completed and is the highest completed level, so it stays accessible.
		assertTrue(Settings.isLevelAccessible(149));
	}

	/** News images: a failed download is tried again; a loaded image is set on the UI thread and kept for the next view. */
	@Test
	public void newsImageIsLoadedAgainAfterAFailure() throws Exception {
		// A bare activity hosts two ImageViews, so the download has live views to set drawables
		// on.
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final LinearLayout layout = new LinearLayout(activity);
		final ImageView[] views = { new ImageView(activity), new ImageView(activity) };
		layout.addView(views[0]);
		layout.addView(views[1]);
		activity.setContentView(layout);
		// The file is deleted first, so the first download fails.
		final File file = new File(System.getProperty("java.io.tmpdir"), "news.png");
		file.delete();
		final String url = file.toURI().toString();
		ImageDownloader.download(url, views[0]);
		// ImageDownloader's downloader field going back to null marks the failed attempt as
		// finished.
		Player.waitFor("the failed download", () -> Player.get(ImageDownloader.class, "downloader") == null);
		// A real PNG now sits at the same URL; the image below can only appear if the earlier
		// failure did not stop a new attempt.
		Files.copy(activity.getAssets().open("giant/hud_reset.png"), file.toPath());
		ImageDownloader.download(url, views[0]);
		Player.waitFor("the image", () -> views[0].getDrawable() != null);
		// The second view gets the image at once, with no wait, so the loaded image was kept.
		ImageDownloader.download(url, views[1]);
		assertNotNull(views[1].getDrawable());
	}

	/** The statistics screen shows the moves made and the time played. */
	@Test
	public void statisticsCountMovesAndTime() throws Exception {
		final Player p = new Player();
		final int moves = Settings.getMovesCount();
		final int time = Settings.getPlayingTime();
		// A drop and a reset; only the drop adds a move, as the +1 below shows.
		p.drop(Player.LEVEL_0[0][0], 160, 100);
		p.tap(p.item("hud_reset.png"));
		// Sleeping 1.5 s makes sure at least one more whole second of playing time is counted.
		Player.sleep(1500);
		p.tap(p.item("hud_menu.png"));
		p.tap(p.item("menu_main_statistics.png"));
		assertEquals(GearView.State.MENU_STATISTICS, p.state());
		assertEquals(moves + 1, Settings.getMovesCount());
		assertTrue(Settings.getPlayingTime() >= time + 1);
		// drawFrame is private, so it is called by reflection on a 320 by 480 bitmap to draw the
		// statistics screen once without an error.
		final Method draw = GearView.class.getDeclaredMethod("drawFrame", Canvas.class);
		draw.setAccessible(true);
		draw.invoke(p.view, new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)));
		p.tap(p.item("menu_back_to_main.png"));
		assertEquals(GearView.State.MENU_MAIN, p.state());
	}

	/** Rank thresholds: 40 levels or 3 hours, 80 levels, all 150 levels. */
	@Test
	public void rankThresholds() {
		// Just below both thresholds: 39 levels and one second short of 3 hours give rank 0.
		assertEquals(0, Settings.getRank(39, 3 * 3600 - 1));
		assertEquals(1, Settings.getRank(40, 0));
		// 3 hours of play reach rank 1 alone, with no levels completed.
		assertEquals(1, Settings.getRank(0, 3 * 3600));
		assertEquals(1, Settings.getRank(79, 0));
		assertEquals(2, Settings.getRank(80, 0));
		assertEquals(2, Settings.getRank(149, 0));
		// Rank 3 needs all 150 levels; 149 still gives rank 2.
		assertEquals(3, Settings.getRank(150, 0));
		// Rank 3 is shown as "Master Engineer" from the app's strings.
		assertEquals("Master Engineer", Settings.getRankString(RuntimeEnvironment.getApplication(), 150, 0));
	}

	/** The credits from the main menu, and after the last level. */
	@Test
	public void creditsFromTheMenuAndAfterTheLastLevel() {
		// The game starts on level 149, the last of 150.
		prefs().edit().putInt("LAST_PLAYED_LEVEL", 149).commit();
		final Player p = new Player();
		p.tap(p.item("hud_menu.png"));
		p.tap(p.item("menu_main_credits.png"));
		assertEquals(GearView.State.MENU_CREDITS, p.state());
		p.tap(p.item("menu_back_to_main.png"));
		p.tap(p.item("hud_close.png"));

		assertEquals(149, p.game().getLevelIndex());
		p.play(Player.LEVEL_149);
		p.complete();
		// The level-end dialog's countdown is run down before the dialog is tapped.
		p.countdown();
		p.tapDialog(true);
		// After the last level the positive choice opens the credits, as there is no next level.
		assertEquals(GearView.State.MENU_CREDITS, p.state());
		assertTrue(Settings.isLevelCompleted(149));
		p.tap(p.item("hud_close.png"));
		// Closing the credits leaves the game on 149, with the level no longer in its ended state.
		assertEquals(149, p.game().getLevelIndex());
		assertFalse(p.levelEnded());
	}
}
