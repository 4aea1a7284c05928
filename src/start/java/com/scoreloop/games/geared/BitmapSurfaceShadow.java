/*
 * Stand-in for the device's display surface. Robolectric's SurfaceHolder hands out no canvas, so
 * this shadow gives every SurfaceView a holder that draws into a Bitmap the size of the screen;
 * each posted frame is kept so that the start can save it as a PNG.
 */
package com.scoreloop.games.geared;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class BitmapSurfaceShadow extends ShadowSurfaceView {

	private static Bitmap drawing;
	private static Bitmap lastFrame;

	private final SurfaceHolder holder = new FakeSurfaceHolder() {

		@Override
		public Canvas lockCanvas(final Rect dirty) {
			final Rect screen = Common.getDisplayRect();
			// The class lock guards the static bitmaps shared between the drawing thread and
			// getLastFrame.
			synchronized (BitmapSurfaceShadow.class) {
				// One bitmap is reused across frames and remade only when the screen size changes.
				// The rect's right and bottom are taken as width and height.
				if (drawing == null || drawing.getWidth() != screen.right || drawing.getHeight() != screen.bottom) {
					drawing = Bitmap.createBitmap(screen.right, screen.bottom, Bitmap.Config.ARGB_8888);
				}
				// Every frame starts opaque black, so nothing from the earlier frame shows
				// through.
				drawing.eraseColor(0xFF000000);
				return new Canvas(drawing);
			}
		}

		@Override
		public void unlockCanvasAndPost(final Canvas canvas) {
			synchronized (BitmapSurfaceShadow.class) {
				// A copy, so the erase at the next lockCanvas cannot change a frame already
				// posted.
				lastFrame = drawing.copy(Bitmap.Config.ARGB_8888, false);
			}
		}
	};

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return holder;
	}

	/**
	 * The last frame the game posted, or null before the first one.
	 */
	public static synchronized Bitmap getLastFrame() {
		return lastFrame;
	}
}
