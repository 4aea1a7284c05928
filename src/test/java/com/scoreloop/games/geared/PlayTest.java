package com.scoreloop.games.geared;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Playing: a level to its end, the reset, and the rules of gears, gravity and drops.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp")
public class PlayTest {

	private static Gear gear(final int teeth, final float x, final float y, final float speed, final boolean powered, final boolean goal,
			final boolean pink, final Gear.Direction falling) {
		// A null direction builds a gear that does not fall (last argument false); DOWN is passed
		// then so the direction is never null.
		return new Gear(speed, teeth, 0, x, y, falling == null ? Gear.Direction.DOWN : falling, powered, goal, pink, falling != null);
	}

	/** Distance between the teeth rims of two gears; 0 to 2 means they rest against each other. */
	private static float gap(final Gear a, final Gear b) {
		// Centre distance minus both radii. For example, diameters 40 and 60 with centres 52 apart
		// give a gap of 2.
		return a.getDistanceFrom(b.getX(), b.getY()) - (a.getDiameter() + b.getDiameter()) / 2f;
	}

	/** A level solved through its recorded solution; completed dialog with the ad countdown; replay, then next. */
	@Test
	public void playsALevelToTheEnd() {
		final Player p = new Player();
		assertEquals(0, p.game().getLevelIndex());
		// Copied before playing, because drops take gears out of this same array; the replay below
		// must bring back these counts.
		final int[] inventory = p.game().getInventory().clone();
		p.play(Player.LEVEL_0);
		p.complete();
		assertTrue(Settings.isLevelCompleted(0));
		for (final Gear gear : p.gears()) {
			// A solved level leaves every goal gear turning.
			assertTrue(!gear.isGoal() || p.speed(gear) != 0);
		}
		assertEquals(View.VISIBLE, p.ad().getVisibility());
		p.tapDialog(true);
		// Next is tapped while the ad is still visible, so the dialog stays.
		assertTrue("no next level during the countdown", p.levelEnded());

		// Left is replay. It reloads level 0 with its first inventory and hides the ad, even
		// during the countdown.
		p.tapDialog(false);
		// Lets the game thread act on the tap before the checks.
		Player.settle();
		assertFalse(p.levelEnded());
		assertEquals(0, p.game().getLevelIndex());
		assertArrayEquals(inventory, p.game().getInventory());
		assertEquals(View.GONE, p.ad().getVisibility());

		p.play(Player.LEVEL_0);
		p.complete();
		// Next only works once the countdown has run out.
		p.countdown();
		p.tapDialog(true);
		Player.settle();
		assertEquals(1, p.game().getLevelIndex());
		assertFalse(p.levelEnded());
		assertEquals(View.GONE, p.ad().getVisibility());
	}

	/** The HUD reset reloads the level at one tap, or only at a quick second tap when set so. */
	@Test
	public void resetsWithOneTapOrADoubleTap() {
		final Player p = new Player();
		// The gear count of the level as loaded; each drop adds one.
		final int gears = p.gears().size();
		p.play(Player.LEVEL_0[0]);
		final MenuItem reset = p.item("hud_reset.png");
		// With the default setting, a single tap undoes the drop.
		p.tap(reset);
		assertEquals(gears, p.gears().size());

		Settings.setDoubleTapToReset(true);
		p.play(Player.LEVEL_0[0]);
		p.tap(reset);
		// 500 ms apart is too slow to count as a double tap, so the dropped gear stays (gears +
		// 1).
		Player.sleep(500);
		p.tap(reset);
		assertEquals("two slow taps do not reset", gears + 1, p.gears().size());
		// This third tap follows the second at once, and the pair resets.
		p.tap(reset);
		assertEquals(gears, p.gears().size());
	}

	/** Meshing gears turn the other way at the teeth ratio; a gear touching two that turn alike jams the level until removed. */
	@Test
	public void meshingGearsTurnAndJam() {
		final Player p = new Player();
		final Gear power = gear(12, 100, 388, 4, true, false, false, null);
		final Gear hover = gear(18, 203, 368, 0, false, false, true, null);
		final Gear goal = gear(6, 265, 300, 0, false, true, false, null);
		p.board(new int[] { 2, 0, 0, 0, 0 }, power, hover, goal);
		Player.settle();
		// The driven gear turns against the power gear at the teeth ratio: -4 * 12 / 18 = -2.67.
		assertEquals(-4 * 12 / 18f, p.speed(hover), 0.01f);
		// The goal does not touch the hover gear yet.
		assertEquals(0, p.speed(goal), 0);

		// wedged between two gears that mesh: it turns the same way as one of them
		p.play(new int[] { 0, 130, 160 });
		// Index 3: power, hover and goal come first, in the order given to board.
		final Gear wedged = p.gears().get(3);
		assertTrue(gap(wedged, power) <= 7 && gap(wedged, hover) <= 7);
		Player.waitFor("the jam", () -> (Boolean) p.game("jammed"));
		// The second slot-0 gear reaches the goal. It then turns, but the jam keeps the level
		// open.
		p.play(new int[] { 0, 224, 150 });
		assertTrue(p.speed(goal) != 0);
		Player.sleep(1000);
		assertFalse("a jammed level is not solved", p.levelEnded());

		// Dragged down to y 470, below the board, the wedged gear goes back to slot 0 (2 - 2 + 1 =
		// 1).
		p.touch(MotionEvent.ACTION_DOWN, wedged.getX(), wedged.getY());
		p.touch(MotionEvent.ACTION_MOVE, wedged.getX(), 470);
		p.touch(MotionEvent.ACTION_UP, wedged.getX(), 470);
		assertEquals(1, p.game().getInventory()[0]);
		p.complete();
		// Removing the jam leaves the power gear's speed as set.
		assertEquals(4, p.speed(power), 0);
	}

	/** Gravity: falling gears stop against the gears ahead of them and at the borders, in each direction. */
	@Test
	public void gravityStopsAgainstGearsAndBorders() {
		final Player p = new Player();
		final Gear power = gear(12, 160, 388, 2, true, false, false, null);
		final Gear goal = gear(12, 250, 250, 0, false, true, false, null);
		final Gear goal2 = gear(6, 100, 60, 0, false, true, false, null);
		final Gear down = gear(6, 30, 200, 0, false, false, false, Gear.Direction.DOWN);
		final Gear up = gear(6, 250, 380, 0, false, false, false, Gear.Direction.UP);
		final Gear left = gear(6, 250, 60, 0, false, false, false, Gear.Direction.LEFT);
		final Gear right = gear(6, 150, 140, 0, false, false, false, Gear.Direction.RIGHT);
		p.board(new int[] { 1, 0, 0, 0, 0 }, power, goal, goal2, down, up, left, right);
		p.drop(0, 160, 230);
		// 7 gears were boarded, so the dropped one makes 8 and sits last.
		Player.waitFor("the drop", () -> p.gears().size() == 8);
		final Gear dropped = p.gears().get(7);
		// Gravity must finish before positions are read.
		p.rest();

		// The rim of the downward gear stops at 428, the right one at 305, each within 1.
		assertEquals(428, down.getY() + down.getRadius(), 1);
		assertEquals(305, right.getX() + right.getRadius(), 1);
		for (final Gear[] pair : new Gear[][] { { dropped, power }, { up, goal }, { left, goal2 } }) {
			final float gap = gap(pair[0], pair[1]);
			// Each falling gear ends between 0 and 2 from the gear it fell onto.
			assertTrue("rests against the gear ahead: " + gap, gap >= 0 && gap <= 2);
		}
	}

	/** Hover collision: no drop with the centre in the no-drop zone or on the slider, until the slider has moved away; nothing of it stays for the next level. */
	@Test
	public void noDropOnTheZoneOrTheSlider() {
		final Player p = new Player();
		// One gear in each of slots 0 and 1.
		p.board(new int[] { 1, 1, 0, 0, 0 }, gear(12, 60, 388, 2, true, false, false, null), gear(6, 280, 60, 0, false, true, false, null));
		Player.call(p.game(), "setNoDropZone", 160, 200, 128, 64);
		Player.call(p.game(), "setSliderZone", 90, 100, 230, 100, 128, 128, true);

		p.drop(1, 120, 220);
		// A refused drop leaves the gear in hand and does not add it to the board.
		assertNotNull("refused in the zone", p.dragged());
		assertEquals(2, p.gears().size());
		p.touch(MotionEvent.ACTION_DOWN, 120, 220);
		p.touch(MotionEvent.ACTION_MOVE, 120, 280);
		p.touch(MotionEvent.ACTION_UP, 120, 280);
		assertNull("dropped below the zone", p.dragged());
		assertEquals(3, p.gears().size());

		// The slot-0 gear is refused on the slider; letting it go below the board returns it to
		// the inventory.
		p.drop(0, 100, 110);
		assertNotNull("refused on the slider", p.dragged());
		p.touch(MotionEvent.ACTION_DOWN, 100, 110);
		p.touch(MotionEvent.ACTION_UP, 100, 470);
		assertNull(p.dragged());
		assertEquals(1, p.game().getInventory()[0]);

		p.tapBoard(90, 100);
		// Moving the slider frees its old spot for drops.
		Player.waitFor("the slider to move", () -> !(Boolean) p.game("sliderMoving"));
		p.drop(0, 100, 110);
		assertNull("dropped where the slider was", p.dragged());
		assertEquals(4, p.gears().size());

		// a level without a slider: a gear where the slider was is picked up
		final Gear free = gear(6, 230, 140, 0, false, false, false, null);
		// A fresh board with an empty inventory and no slider set. A gear on the old slider spot
		// must react to touch as any other.
		p.board(new int[5], gear(12, 60, 388, 2, true, false, false, null), gear(12, 230, 200, 0, false, true, false, null), free);
		p.rest();
		p.touch(MotionEvent.ACTION_DOWN, free.getX(), free.getY());
		assertSame(free, p.dragged());
	}

	/** The drag offset per setting; a gear let go mostly below the border goes back to the inventory, one just above it stays in hand. */
	@Test
	public void dragOffsetAndDropBackIntoTheInventory() {
		final Player p = new Player();
		p.board(new int[] { 0, 1, 0, 0, 0 }, gear(12, 60, 388, 2, true, false, false, null), gear(6, 280, 60, 0, false, true, false, null));
		final MenuItem slot = p.item("hud_gear_1.png");
		// Pixels the gear is held above the finger, one per Settings.Offset in declaration order.
		final int[] above = { 40, 70, 100 };
		for (final Settings.Offset offset : Settings.Offset.values()) {
			Settings.setOffset(offset);
			p.touch(MotionEvent.ACTION_DOWN, slot.position.x + slot.width / 2f, slot.position.y + slot.height / 2f);
			// The gear leaves the inventory on touch-down, not on release.
			assertEquals(0, p.game().getInventory()[1]);
			p.touch(MotionEvent.ACTION_MOVE, 160, 300);
			assertEquals(300 - above[offset.ordinal()], p.dragged().getY(), 0);

			// radius 40: the centre must be more than 20 below the border (441)
			final float finger = above[offset.ordinal()];
			// Released with the gear at 421, it stays in hand. One pixel lower (422), it goes back
			// to slot 1.
			p.touch(MotionEvent.ACTION_UP, 160, 421 + finger);
			assertNotNull(p.dragged());
			assertEquals(0, p.game().getInventory()[1]);
			// The refused release kept the gear in hand, so a move and a second release follow
			// without a new touch-down.
			p.touch(MotionEvent.ACTION_MOVE, 160, 421 + finger);
			p.touch(MotionEvent.ACTION_UP, 160, 422 + finger);
			assertNull(p.dragged());
			assertEquals(1, p.game().getInventory()[1]);
		}
	}
}
