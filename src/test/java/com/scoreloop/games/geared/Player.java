package com.scoreloop.games.geared;

import static org.junit.Assert.fail;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.adwhirl.AdWhirlLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test helper: runs GearActivity and plays it as a user does (touches on the game view, keys),
 * with the game's own thread advancing the frames in real time.
 */
final class Player {

	/** Recorded solutions (slot, x, y) of the first and the last level. */
	static final int[][] LEVEL_0 = { { 1, 200, 58 } };
	/**
	 * Steps are replayed in this order; each drop must land before the next.
	 */
	static final int[][] LEVEL_149 = { { 1, 183, 245 }, { 3, 212, 178 }, { 2, 206, 93 } };

	/** Activities of earlier tests, whose game threads still run. */
	private static final List<GearActivity> RUNNING = new ArrayList<>();

	final ActivityController<GearActivity> controller;
	final GearActivity activity;
	final GearView view;

	/** Starts the activity in a fresh process (no settings loaded, no ad shown yet). */
	Player() {
		this(null, true);
	}

	Player(final Intent intent, final boolean freshProcess) {
		// Earlier activities are never destroyed. Their thread field is cleared, then 50 ms pass
		// before static state is reset and the new activity built.
		for (final GearActivity running : RUNNING) {
			set(running, "thread", null);
		}
		sleep(50);
		// Nulling the Settings instance and clearing adsVisible make this start act as a first
		// launch.
		if (freshProcess) {
			set(Settings.class, "instance", null);
			set(GearActivity.class, "adsVisible", false);
		}
		controller = Robolectric.buildActivity(GearActivity.class, intent).setup();
		activity = controller.get();
		RUNNING.add(activity);
		view = (GearView) find(activity.findViewById(android.R.id.content), GearView.class);
		// Touches before this point would reach the splash instead of the game.
		waitFor("the game after the splash", () -> state() == GearView.State.GAME && !(Boolean) get(view, "waitingForLayout"));
	}

	// ---- state ---------------------------------------------------------------------------

	GearView.State state() {
		return (GearView.State) get(view, "state");
	}

	Game game() {
		return (Game) get(view, "game");
	}

	Hud hud() {
		return (Hud) get(view, "hud");
	}

	@SuppressWarnings("unchecked")
	List<Gear> gears() {
		return (List<Gear>) get(game(), "activeGears");
	}

	/** A gear's speed between two frames (the game clears and sets the speeds within a frame). */
	float speed(final Gear gear) {
		synchronized (get(view, "lock")) {
			return gear.getSpeed();
		}
	}

	Gear dragged() {
		return (Gear) get(game(), "draggedGear");
	}

	boolean levelEnded() {
		return (Boolean) game("levelEnded");
	}

	/** A field of the game, read between two frames. */
	Object game(final String field) {
		synchronized (get(view, "lock")) {
			return get(game(), field);
		}
	}

	View ad() {
		return find(activity.findViewById(android.R.id.content), AdWhirlLayout.class);
	}

	/** Starts a level the way the game's level select does, on the UI thread. */
	void startLevel(final int level) {
		synchronized (get(view, "lock")) {
			game().startLevel(level);
		}
	}

	/** Replaces the level on the board with the given gears and inventory, as a level file would. */
	void board(final int[] inventory, final Gear... gears) {
		// Under the view lock so the game thread never sees a half-replaced board. Only
		// inventory.length slots are copied: a shorter array leaves the later slots untouched, and
		// a longer one throws.
		synchronized (get(view, "lock")) {
			call(game(), "clearLevel");
			gears().addAll(Arrays.asList(gears));
			System.arraycopy(inventory, 0, game().getInventory(), 0, inventory.length);
		}
	}

	// ---- input ---------------------------------------------------------------------------

	/** A touch at game-area pixels (x, y), as the screen reports it. */
	boolean touch(final int action, final float x, final float y) {
		final Rect area = hud().getGameArea();
		final Rect display = Common.getDisplayRect();
		final float scale = Common.getDisplayScale();
		final long t = android.os.SystemClock.uptimeMillis();
		// Game-area pixels to screen pixels: add the area offset, scale, add the display offset.
		// With area.left 0, scale 1.5 and display.left 10, x 100 becomes 160.
		final MotionEvent e = MotionEvent.obtain(t, t, action, display.left + (area.left + x) * scale, display.top + (area.top + y) * scale, 0);
		final boolean handled = view.dispatchTouchEvent(e);
		// The event is not used after dispatch, so it goes back to the pool.
		e.recycle();
		return handled;
	}

	void tap(final float x, final float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	void tap(final MenuItem item) {
		tap(item.position.x + item.width / 2f, item.position.y + item.height / 2f);
	}

	/** A tap at board coordinates (the 320x480 space of the level data). */
	void tapBoard(final float x, final float y) {
		// Board units times the game scale. At scale 1.5, board (100, 200) becomes (150, 300).
		final float s = hud().getGameScale();
		tap(x * s, y * s);
	}

	/** The menu item (or HUD button) showing the given image, or the level item of that level. */
	MenuItem item(final Object id) {
		final Hud hud = hud();
		final MenuItem[] hudItems = (MenuItem[]) get(hud, "items");
		final MenuItem[] items = (MenuItem[]) get(view, "items");
		// Menu items first, then HUD items, then the menu and close buttons; the first match wins.
		// Arrays that are null are skipped.
		for (final Object o : new Object[] { items, hudItems, new MenuItem[] { (MenuItem) get(hud, "menuButton"), (MenuItem) get(hud, "closeButton") } }) {
			for (final MenuItem m : o == null ? new MenuItem[0] : (MenuItem[]) o) {
				// Items without an image are matched by discriminator, as level items are.
				if (id.equals(m.resourceId) || (m.resourceId == null && id.equals(m.discriminator))) {
					return m;
				}
			}
		}
		throw new AssertionError("no item " + id + " in " + state());
	}

	/**
	 * Takes a gear from inventory slot and drags it so that the gear stands at board (x, y),
	 * the finger held below it by the drag offset of the settings, then lets go.
	 */
	void drop(final int slot, final float x, final float y) {
		final MenuItem button = item("hud_gear_" + slot + ".png");
		final float s = hud().getGameScale();
		// Negated, the table entry for the current setting is how far the finger sits below the
		// gear. The gear then lands at (x, y).
		final float below = -((int[]) get(Game.class, "DRAGGED_GEAR_OFFSETS"))[Settings.getOffset().ordinal()];
		touch(MotionEvent.ACTION_DOWN, button.position.x + button.width / 2f, button.position.y + button.height / 2f);
		touch(MotionEvent.ACTION_MOVE, x * s, (y + below) * s);
		touch(MotionEvent.ACTION_UP, x * s, (y + below) * s);
	}

	/**
	 * Plays a recorded solution of the current level: steps {slot, x, y} drop a gear of that
	 * inventory slot at board (x, y); slot -1 taps the slider there.
	 */
	void play(final int[]... steps) {
		// Positions must be final before the first drop is aimed.
		rest();
		for (final int[] step : steps) {
			if (step[0] < 0) {
				tapBoard(step[1], step[2]);
				waitFor("the slider", () -> !(Boolean) game("sliderMoving"));
			} else {
				final int before = gears().size();
				drop(step[0], step[1], step[2]);
				// A refused drop adds no gear, so this wait fails after its timeout.
				waitFor("the drop at " + step[1] + "," + step[2], () -> gears().size() == before + 1);
			}
			rest();
		}
	}

	/** Waits for the solved level's completed dialog. */
	void complete() {
		waitFor("the level completed dialog", this::levelEnded);
	}

	/** Waits for the end of the completed dialog's ad countdown. */
	void countdown() {
		waitFor("the end of the countdown", () -> (Integer) game("adTimeLeft") <= 0);
	}

	/** Waits until no gear on the board has moved for a while. */
	void rest() {
		final String[] last = { "" };
		final int[] still = { 0 };
		waitFor("the gears to rest", () -> {
			final StringBuilder now = new StringBuilder();
			// Iterates a copy, not the live list the game thread changes.
			for (final Gear gear : gears().toArray(new Gear[0])) {
				now.append(gear.getX()).append(',').append(gear.getY()).append(' ');
			}
			still[0] = now.toString().equals(last[0]) ? still[0] + 1 : 0;
			last[0] = now.toString();
			sleep(40);
			// Rest means 8 snapshots in a row with no gear moved, at least about 320 ms of
			// stillness.
			return still[0] >= 8;
		});
	}

	/** Taps the completed dialog's next (right) or replay (left) button. */
	void tapDialog(final boolean next) {
		final Bitmap dialog = (Bitmap) get(game(), "levelEndedDialog");
		final Rect area = hud().getGameArea();
		// The dialog is centred in the game area; replay sits at 1/8 of its width, next at 7/8,
		// both at half height. The first difference is an int division: an odd difference drops
		// the half pixel. Area width 320 and dialog 256 give left 32 and next at x 256.
		final float left = (area.width() - dialog.getWidth()) / 2;
		tap(left + dialog.getWidth() * (next ? 7 : 1) / 8f, (area.height() - dialog.getHeight()) / 2 + dialog.getHeight() / 2f);
	}

	boolean key(final int keyCode) {
		return activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	// ---- time ----------------------------------------------------------------------------

	/** Lets the game thread run for a while (real time), serving the UI thread. */
	static void settle() {
		// 400 ms of real time, running the main looper every 10 ms so the game thread's UI posts
		// are served.
		final long end = System.nanoTime() + 400_000_000L;
		while (System.nanoTime() < end) {
			ShadowLooper.idleMainLooper();
			sleep(10);
		}
	}

	static void waitFor(final String what, final BooleanSupplier condition) {
		// Up to 15 s. After a success the looper is run once more, so UI work posted by that
		// change has run before the caller checks.
		final long end = System.nanoTime() + 15_000_000_000L;
		while (System.nanoTime() < end) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				ShadowLooper.idleMainLooper();
				return;
			}
			sleep(10);
		}
		fail("timed out waiting for " + what);
	}

	static void sleep(final long ms) {
		try {
			Thread.sleep(ms);
		} catch (final InterruptedException e) {
			// An interrupt ends the test instead of shortening the wait.
			throw new AssertionError(e);
		}
	}

	// ---- reflection ------------------------------------------------------------------------

	static Object get(final Object target, final String name) {
		try {
			// A Class target means a static field, read with a null receiver.
			return field(target, name).get(target instanceof Class ? null : target);
		} catch (final IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	static void set(final Object target, final String name, final Object value) {
		try {
			field(target, name).set(target instanceof Class ? null : target, value);
		} catch (final IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	static Object call(final Object target, final String name, final Object... args) {
		// Matches on name and argument count only, among the target class's own declared methods;
		// the first match is invoked. Inherited methods are not found.
		for (final Method m : target.getClass().getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				try {
					m.setAccessible(true);
					return m.invoke(target, args);
				} catch (final ReflectiveOperationException e) {
					throw new AssertionError(e);
				}
			}
		}
		throw new AssertionError("no method " + name);
	}

	private static Field field(final Object target, final String name) {
		// Walks up to the superclasses; the nearest declaration of the name wins.
		for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				final Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (final NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new AssertionError("no field " + name);
	}

	/**
	 * Depth-first; returns the first view of that type, or null if there is none.
	 */
	private static View find(final View root, final Class<?> type) {
		if (type.isInstance(root)) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				final View v = find(((ViewGroup) root).getChildAt(i), type);
				if (v != null) {
					return v;
				}
			}
		}
		return null;
	}
}
