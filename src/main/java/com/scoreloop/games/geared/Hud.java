/*
 * Lays out and draws the in-game heads-up display: a four-piece frame, five gear buttons, a reset
 * button, a menu-or-close button and the level number, plus an optional strip above the frame left
 * for ads or a padding image. The constructor loads every bitmap. layout must run next, because it
 * sets the game area, the scale and every item position that the drawing, getter and hit-test
 * methods read. drawHud draws the strip and frame in shifted coordinates, then restores the
 * caller's translation and clip before drawing items at positions relative to the game area.
 * getButton hit-tests the same positions.
 */
package com.scoreloop.games.geared;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

public class Hud
{
	private final static int	N_GEARS	= 5;

	private Rect				gameArea;
	private float				gameScale;
	private Bitmap				background_tile;
	/**
	 * Gear buttons sit at indices 0 to 4 and the reset button at index N_GEARS, so loops over
	 * items.length cover both, and drawHud uses gear indices to pick the button under each count.
	 */
	private MenuItem[]			items	= new MenuItem[N_GEARS + 1];
	/**
	 * Chooses which of menuButton and closeButton is drawn and hit-tested; both occupy the same
	 * spot.
	 */
	private boolean				displayMenuButton;
	private MenuItem			menuButton;
	private MenuItem			closeButton;
	private Bitmap				frameTop;
	private Bitmap				frameLeft;
	private Bitmap				frameRight;
	private Bitmap				frameBottom;
	private Bitmap				framePaddingTopImage;
	/**
	 * Height in pixels of the strip above the frame: display height minus the frame's total
	 * height. Zero or negative means no strip is drawn.
	 */
	private int					framePaddingTop;
	private int					levelNumbersShadowDistanceHorizontal;
	private int					levelNumbersShadowDistanceVertical;
	private int					levelNumbersRight;
	private int					levelNumbersTop;

	private Bitmap				gearNumbers;
	private Bitmap				levelNumbers;

	/**
	 * Copy of framePaddingTop that isAdAlwaysVisible compares with the ad height; it stays 0 until
	 * layout runs.
	 */
	private int					spaceForAds	= 0;

	public Hud(Context context)
	{
		background_tile = Common.loadBitmap(context, ImageConstants.background_tile);
		frameTop = Common.loadBitmap(context, ImageConstants.hud_frame_top);
		frameLeft = Common.loadBitmap(context, ImageConstants.hud_frame_left);
		frameRight = Common.loadBitmap(context, ImageConstants.hud_frame_right);
		frameBottom = Common.loadBitmap(context, ImageConstants.hud_frame_bottom);
		gearNumbers = Common.loadBitmap(context, ImageConstants.hud_gear_numbers);
		levelNumbers = Common.loadBitmap(context, ImageConstants.hud_level_numbers);

		for (int i = 0; i < N_GEARS; ++i) {
			// Gear i loads hud_gear_ plus i plus ".png" and carries i as its discriminator, so
			// gear 0 reads "hud_gear_0.png".
			items[i] = new MenuItem(context, ImageConstants.hud_gear_ + i + ".png", i, true);
		}
		items[N_GEARS] = new MenuItem(context, ImageConstants.hud_reset, true);
		menuButton = new MenuItem(context, ImageConstants.hud_menu, true);
		closeButton = new MenuItem(context, ImageConstants.hud_close, true);
	}

	public void layout(Context context, int displayWidth, int displayHeight)
	{
		final int frameWidth = frameTop.getWidth();
		// The frame height stacks the top, side and bottom pieces, with frameLeft's height
		// standing for both sides.
		final int frameHeight = frameTop.getHeight() + frameBottom.getHeight() + frameLeft.getHeight();
		// compute vertical padding for ads
		framePaddingTop = displayHeight - frameHeight;
		// Example: an 800-pixel display with frame pieces 100, 540 and 60 high leaves a 100-pixel
		// strip above the frame.
		spaceForAds = framePaddingTop;

		// load view-specific padding image if there's space left
		if (framePaddingTopImage == null && framePaddingTop > 0) {
			// This is loaded only on the first layout that finds room; later layouts keep
			// whichever image was chosen, even if the strip size changes.
			framePaddingTopImage = Common.loadBitmap(context, ImageConstants.hud_padding_top);
			// check if image is shorter than the reserved space
			if (framePaddingTopImage == null || framePaddingTopImage.getHeight() < framePaddingTop) {
				// try fallback image
				framePaddingTopImage = Common.loadBitmap(context, ImageConstants.hud_padding_top_title);
			}
		}
		// This is the largest uniform scale at which the normal game size fits the frame. A 480 by
		// 700 frame with a 320 by 480 normal size gives min(1.5, 1.458) = 1.458, so the height
		// limits it.
		gameScale = Math.min(frameWidth / (float) Common.NORMAL_WIDTH, frameHeight / (float) Common.NORMAL_HEIGHT);
		int gameWidth = Math.round(gameScale * Common.NORMAL_WIDTH);
		int gameHeight = Math.round(gameScale * Common.NORMAL_HEIGHT);

		// The game area is centered horizontally and pinned to the bottom of the display, so any
		// leftover height ends up above it.
		int gameLeft = (displayWidth - gameWidth) / 2;
		int gameTop = displayHeight - gameHeight;
		gameArea = new Rect(gameLeft, gameTop, gameLeft + gameWidth, gameTop + gameHeight);

		final int barHeight = Common.getScaledSize(42);
		final int hudGap = Common.getScaledSize(3);
		final int hudLeftAndRightBorder = Common.getScaledSize(3);

		// Gear buttons run left to right from the border, separated by hudGap.
		int x = hudLeftAndRightBorder;
		for (int i = 0; i < N_GEARS; ++i) {
			items[i].position.x = x;
			// This centers each button on a bar barHeight tall at the bottom of the game area. A
			// 30-pixel button with a 42-pixel bar gets y = gameHeight - 36, spanning 36 to 6
			// pixels above the bottom.
			items[i].position.y = gameHeight - (items[i].height + barHeight) / 2;
			x += items[i].width + hudGap;
		}
		// Reset follows an extra double gap and is bottom-aligned 2 scaled pixels above the bottom
		// edge, rather than centered on the bar.
		x += hudGap * 2;
		items[N_GEARS].position.set(x, gameHeight - items[N_GEARS].height - Common.getScaledSize(2));

		// The menu and close buttons share the right-aligned slot, centered on the bar like the
		// gears.
		menuButton.position.set(gameWidth - hudLeftAndRightBorder - menuButton.width, gameHeight - (menuButton.height + barHeight) / 2);
		closeButton.position.set(gameWidth - hudLeftAndRightBorder - closeButton.width, gameHeight - (closeButton.height + barHeight)
				/ 2);
		levelNumbersShadowDistanceHorizontal = Common.getScaledSize(4);
		levelNumbersShadowDistanceVertical = Common.getScaledSize(4);
		// Level digits are centered on the bar and end 2 scaled pixels left of the menu button;
		// that spot holds even while the close button is shown.
		levelNumbersTop = gameHeight - (levelNumbers.getHeight() + barHeight) / 2;
		levelNumbersRight = menuButton.position.x - Common.getScaledSize(2);
	}

	public boolean isAdAlwaysVisible()
	{
		// True when the strip above the frame, scaled by the display scale, is at least as tall as
		// an ad.
		return spaceForAds * Common.getDisplayScale() >= Common.getAdHeight();
	}

	public void setDisplayMenuButton(boolean state)
	{
		displayMenuButton = state;
	}

	public float getGameScale()
	{
		return gameScale;
	}

	public Rect getGameArea()
	{
		return gameArea;
	}

	public void drawBackground(Canvas canvas)
	{
		// Tiles the background in one vertical column, one tile height per step, until the game
		// area's height is covered. The shift by gameArea.left is undone afterwards, so the
		// caller's translation is unchanged.
		canvas.translate(-gameArea.left, 0);
		int bgSize = background_tile.getHeight();
		for (int y = 0; y < gameArea.height(); y += bgSize) {
			canvas.drawBitmap(background_tile, 0, y, null);
		}
		canvas.translate(gameArea.left, 0);
	}

	public void drawHud(Canvas canvas, int[] gears, int level)
	{
		// The caller's clip is saved because both frame passes replace the clip; it is restored
		// before the items are drawn.
		Rect originalClip = canvas.getClipBounds();
		// Shifting by minus the game area's offset lets the strip and frame be drawn from x = 0;
		// the later shifts add back top and then left, so the net translation is zero.
		canvas.translate(-gameArea.left, -gameArea.top);

		canvas.clipRect(new Rect(0, 0, frameTop.getWidth(), gameArea.top), Region.Op.REPLACE);
		// draw reserved blank space (either black or specified image)
		if (framePaddingTop > 0) {
			// Black fills the strip when there is no image or it is too short. The image is drawn
			// bottom-aligned, so a 100-pixel strip with an 80-pixel image leaves 20 black pixels
			// above it.
			if (framePaddingTopImage == null || framePaddingTopImage.getHeight() < framePaddingTop) {
				canvas.drawColor(0xFF000000);
			}
			if (framePaddingTopImage != null) {
				canvas.drawBitmap(framePaddingTopImage, 0, framePaddingTop - framePaddingTopImage.getHeight(), null);
			}
		}
		// Moves down past the strip so the frame pieces are drawn from y = 0.
		canvas.translate(0, gameArea.top);

		// time to draw hud
		canvas.clipRect(new Rect(0,
				0,
				frameTop.getWidth(),
				frameTop.getHeight() + frameLeft.getHeight() + frameBottom.getHeight()), Region.Op.REPLACE);
		canvas.drawBitmap(frameTop, 0, 0, null);
		canvas.drawBitmap(frameLeft, 0, frameTop.getHeight(), null);
		// The right piece is aligned to the frame's right edge; both side pieces start below the
		// top piece, and the bottom piece follows the left piece's height.
		canvas.drawBitmap(frameRight, frameTop.getWidth() - frameRight.getWidth(), frameTop.getHeight(), null);
		canvas.drawBitmap(frameBottom, 0, frameTop.getHeight() + frameLeft.getHeight(), null);

		// Restores the caller's translation and clip so the item positions from layout apply
		// directly.
		canvas.translate(gameArea.left, 0);
		canvas.clipRect(originalClip, Region.Op.REPLACE);

		// ---------------------------------------
		// draw generic items
		// ---------------------------------------
		for (int i = 0; i < items.length; ++i) {
			canvas.drawBitmap(items[i].bitmap, items[i].position.x, items[i].position.y, null);
		}
		// Only one of menu and close is drawn, matching the one getButton accepts.
		if (displayMenuButton) {
			canvas.drawBitmap(menuButton.bitmap, menuButton.position.x, menuButton.position.y, null);
		}
		else {
			canvas.drawBitmap(closeButton.bitmap, closeButton.position.x, closeButton.position.y, null);
		}
		if (gears != null) {
			int digitWidth = (gearNumbers.getWidth() / 8); // only use digits 0..7
			int digitHeight = gearNumbers.getHeight();
			// All count digits share one row, with their bottom 6 scaled pixels above the bottom
			// of gear 0.
			int yPos = Math.round(items[0].position.y + items[0].height - 6 * gameScale - digitHeight);
			for (int i = 0; i < gears.length; ++i) {
				int digit = gears[i];
				// A count of zero draws nothing. Any other count n draws strip cell n unscaled,
				// starting at the gear's horizontal center.
				if (digit != 0) {
					int xPos = items[i].position.x + items[i].width / 2;
					Rect src = new Rect(digit * digitWidth, 0, (digit + 1) * digitWidth, digitHeight);
					Rect dst = new Rect(xPos, yPos, xPos + digitWidth, yPos + digitHeight);
					canvas.drawBitmap(gearNumbers, src, dst, null);
				}
			}
		}

		Paint p = new Paint();
		p.setAntiAlias(true);

		// The first pass draws a shadow offset up and left, multiplied green when the level is
		// completed and red otherwise; the untinted second pass draws over it.
		p.setColorFilter(new PorterDuffColorFilter(Settings.isLevelCompleted(level) ? 0xFF008000 : 0xFF800000, PorterDuff.Mode.MULTIPLY));
		drawLevelNumber(canvas,
				level + 1,
				levelNumbersRight - levelNumbersShadowDistanceHorizontal,
				levelNumbersTop - levelNumbersShadowDistanceVertical,
				p);

		p.setColorFilter(null);
		// The shown number is level + 1, so level 0 appears as "01".
		drawLevelNumber(canvas, level + 1, levelNumbersRight, levelNumbersTop, p);
	}

	private void drawLevelNumber(Canvas canvas, int number, int right, float top, Paint paint)
	{
		// Digit d covers x from d * digitWidth to (d + 1) * digitWidth of the strip, which holds
		// ten equal cells.
		int digitWidth = levelNumbers.getWidth() / 10;
		int digitHeight = levelNumbers.getHeight();
		float x = right;
		float scale = 1.0f;
		if (number >= 100) {
			scale = 0.8f;
		}
		// Numbers of 100 and up shrink to 0.8 and move down by half the lost height, 0.1 of the
		// digit height, so they stay centered on the same line.
		float removeHeightFactor = (1.0f - scale) * digitHeight / 2.0f;
		top += removeHeightFactor;
		int numbersDrawn = 0;

		// digits are drawn from right to left, at least two of them
		while (number > 0 || numbersDrawn < 2) {
			// The two-digit minimum means 7 draws "07" and 0 draws "00".
			int digitValue = number % 10;

			// determine coordinates for the digit and draw it
			Rect src = new Rect(digitValue * digitWidth, 0, (digitValue + 1) * digitWidth, digitHeight);
			RectF dest = new RectF(x - digitWidth * scale,
					top,
					x,
					top + digitHeight * scale);
			canvas.drawBitmap(levelNumbers, src, dest, paint);

			// adjust coordinates and values for next digit
			number /= 10;
			numbersDrawn++;
			// After the second digit the step is only three quarters of a digit, so a third digit
			// overlaps. For 123 with 20-pixel digits at scale 0.8, 3 covers right-16 to right, 2
			// covers right-32 to right-16, and 1 covers right-44 to right-28.
			if (numbersDrawn == 2) {
				x -= digitWidth * 0.75f * scale;
			}
			else {
				x -= digitWidth * scale;
			}
		}
	}

	public MenuItem getButton(float x, float y)
	{
		// Gear and reset items are checked before the menu-or-close slot, and the first hit wins.
		// Coordinates must be in the space of the positions set by layout; null means nothing was
		// hit.
		for (int i = 0; i < items.length; ++i) {
			if (items[i].contains(x, y)) {
				return items[i];
			}
		}
		if (displayMenuButton && menuButton.contains(x, y)) {
			return menuButton;
		}
		if (!displayMenuButton && closeButton.contains(x, y)) {
			return closeButton;
		}
		return null;
	}
}
