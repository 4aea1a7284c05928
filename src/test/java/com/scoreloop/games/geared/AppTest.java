/*
 * Drives the whole app through Robolectric with the Player helper: launch from the manifest, the
 * splash, HUD and menu navigation, hardware keys, the exit dialog, the ad banner and the sound
 * effects. Player starts GearActivity, taps menu items found by asset name, and reads fields by
 * name with Player.get. Player.settle and Player.waitFor let the app catch up before each
 * assertion. The class fixes the screen at 320 by 480 dp, and one test overrides this with a
 * taller screen.
 */
package com.scoreloop.games.geared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.view.KeyEvent;
import android.view.View;

import com.scoreloop.client.android.ui.ScoreloopManagerSingleton;

import java.io.DataInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * The app as its users run it: start, navigation, the ad banner and the sound effects.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp")
public class AppTest {

	/** The launcher intent of the manifest starts the game on the last played level. */
	@Test
	public void startsFromTheLauncherOnTheLastPlayedLevel() throws Exception {
		// The application comes from the manifest and must be GearApplication, and the manager
		// singleton must already exist once it has started.
		final Context app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof GearApplication);
		assertNotNull(ScoreloopManagerSingleton.get());
		// The last played level is written before any activity starts, so that startup reads 21;
		// commit rather than apply makes the write complete before the next step.
		app.getSharedPreferences("com.scoreloop.games.geared.SETTINGS", Context.MODE_PRIVATE).edit().putInt("LAST_PLAYED_LEVEL", 21).commit();
		// The launcher intent comes from the manifest, so this checks the manifest's entry point
		// as well as the class.
		final Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(GearActivity.class.getName(), launch.getComponent().getClassName());

		// The start time brackets the Player constructor, which the assertion below shows returns
		// only after the splash.
		final long start = System.nanoTime();
		final Player p = new Player(launch, true);
		// 2.9 s instead of 3 s leaves a 0.1 s margin below the splash length.
		assertTrue("splash for 3 s", System.nanoTime() - start > 2_900_000_000L);
		assertTrue(p.activity.isResumed());
		assertEquals(21, p.game().getLevelIndex());

		// level 21 as levels.bin holds it: inventory first, then the gear count
		final DataInputStream in = new DataInputStream(app.getAssets().open("levels.bin"));
		// levels.bin starts with the level count, followed by one length-prefixed block for each
		// level.
		assertEquals(Settings.NUM_LEVELS, in.readInt());
		for (int i = 0; i < 21; i++) {
			// Each block's leading int is its byte length, so reading and skipping it passes one
			// level; after 21 passes the stream sits on level 21's length.
			in.skipBytes(in.readInt());
		}
		// Drops level 21's own length; its body opens with five inventory counts and then the gear
		// count.
		in.readInt();
		for (int i = 0; i < 5; i++) {
			assertEquals(in.readInt(), p.game().getInventory()[i]);
		}
		assertEquals(in.readInt(), p.gears().size());
		// The first gear of the loaded level must come up powered.
		assertTrue(p.gears().get(0).isPowered());
	}

	/** HUD menu button, close button, MENU and BACK keys, exit confirmation, volume keys; the keys during the splash. */
	@Test
	public void navigatesWithButtonsAndKeys() {
		final Player p = new Player();
		p.tap(p.item("hud_menu.png"));
		assertEquals(GearView.State.MENU_MAIN, p.state());
		p.tap(p.item("hud_close.png"));
		assertEquals(GearView.State.GAME, p.state());

		// MENU is consumed, returning true, and opens the main menu from the game.
		assertTrue(p.key(KeyEvent.KEYCODE_MENU));
		assertEquals(GearView.State.MENU_MAIN, p.state());
		p.tap(p.item("menu_main_settings.png"));
		assertEquals(GearView.State.MENU_SETTINGS, p.state());
		// BACK goes up one level at a time: settings to main here, then main to the game.
		p.key(KeyEvent.KEYCODE_BACK);
		assertEquals(GearView.State.MENU_MAIN, p.state());
		p.key(KeyEvent.KEYCODE_BACK);
		assertEquals(GearView.State.GAME, p.state());

		final AudioManager audio = (AudioManager) p.activity.getSystemService(Context.AUDIO_SERVICE);
		// The volume is set to a known 5 first, so that each key's step of one can be checked.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		assertTrue(p.key(KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(p.key(KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// BACK in the game does not quit at once; it shows an exit confirmation.
		p.key(KeyEvent.KEYCODE_BACK);
		Player.settle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The negative button closes the dialog, leaving the activity running and in GAME.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Player.settle();
		assertFalse(dialog.isShowing());
		assertFalse(p.activity.isFinishing());
		assertEquals(GearView.State.GAME, p.state());

		p.key(KeyEvent.KEYCODE_BACK);
		Player.settle();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The positive button finishes the activity.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Player.settle();
		assertTrue(p.activity.isFinishing());

		// during the splash MENU does nothing and BACK asks to exit
		final GearActivity splash = Robolectric.buildActivity(GearActivity.class).setup().get();
		// Player.get reads the activity's view field by name, and then the view's state field.
		final Object view = Player.get(splash, "view");
		splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals(GearView.State.SPLASH, Player.get(view, "state"));
		splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// The splash still gives way to the game while the exit dialog is showing.
		Player.waitFor("the game after the splash", () -> Player.get(view, "state") == GearView.State.GAME);
		Player.set(splash, "thread", null);
	}

	/** A tall screen has room above the game: the ad is always shown, in a new activity too, and the dialog has no countdown. */
	@Test
	@Config(qualifiers = "w320dp-h533dp-hdpi")
	public void adAlwaysShownWhereThereIsRoom() {
		// The class qualifiers are replaced by a 533 dp high hdpi screen, tall enough to leave
		// room for the banner.
		final Player p = new Player();
		Player.waitFor("the ad", () -> p.ad().getVisibility() == View.VISIBLE);
		// A game area top above 0 shows the game is pushed down to make room for the ad.
		assertTrue(p.hud().getGameArea().top > 0);
		p.play(Player.LEVEL_0);
		p.complete();
		// adTimeLeft is 0: with the ad already on screen, the level-end dialog has no countdown.
		assertEquals(0, (int) (Integer) p.game("adTimeLeft"));
		// The dialog's positive choice moves to the next level, index 1.
		p.tapDialog(true);
		assertEquals(1, p.game().getLevelIndex());
		Player.settle();
		assertEquals(View.VISIBLE, p.ad().getVisibility());

		// A new activity without an app restart must show the ad again.
		final Player again = new Player(null, false);
		Player.waitFor("the ad in a new activity", () -> again.ad().getVisibility() == View.VISIBLE);
	}

	/** Buttons, gears and a solved level sound; nothing sounds with the sound off. */
	@Test
	public void soundEffectsFollowTheSetting() {
		final Player p = new Player();
		// The SoundPool is reached through the view's soundManager field; its shadow records every
		// resource played.
		final ShadowSoundPool pool = shadowOf((SoundPool) Player.get(Player.get(p.view, "soundManager"), "pool"));
		p.tap(p.item("hud_menu.png"));
		assertTrue(pool.wasResourcePlayed(R.raw.sfx_button));
		p.tap(p.item("hud_close.png"));
		p.tap(p.item("hud_reset.png"));
		assertTrue(pool.wasResourcePlayed(R.raw.sfx_reset_button));
		p.play(Player.LEVEL_0);
		// Playing the level sounds both the pop and the drop of gears.
		assertTrue(pool.wasResourcePlayed(R.raw.sfx_gear_pop));
		assertTrue(pool.wasResourcePlayed(R.raw.sfx_gear_drop));
		p.complete();
		assertTrue(pool.wasResourcePlayed(R.raw.sfx_level_completed));

		// The dialog is left through its negative choice before the sound is turned off in the
		// settings menu.
		p.tapDialog(false);
		p.tap(p.item("hud_menu.png"));
		p.tap(p.item("menu_main_settings.png"));
		p.tap(p.item("menu_settings_sound_off.png"));
		// The record is cleared only after the sound-off tap, whose own click may have sounded, so
		// that only the sounds after it are checked.
		pool.clearPlayed();
		p.tap(p.item("hud_close.png"));
		p.tap(p.item("hud_reset.png"));
		p.play(Player.LEVEL_0);
		p.complete();
		// Every sound heard with the sound on must now stay silent.
		for (final int sound : new int[] { R.raw.sfx_button, R.raw.sfx_reset_button, R.raw.sfx_gear_pop, R.raw.sfx_gear_drop, R.raw.sfx_level_completed }) {
			assertFalse(pool.wasResourcePlayed(sound));
		}
	}
}
