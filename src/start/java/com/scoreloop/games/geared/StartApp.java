/*
 * Starts the app under Robolectric by resolving the launcher activity from the package's launch
 * intent, setting it up and then running the main looper for six seconds of wall time. The frames
 * the game draws go through BitmapSurfaceShadow, configured here with native graphics and a fixed
 * screen size. The last frame posted is written to target/screen.png, and the run fails if none
 * was posted.
 */
package com.scoreloop.games.geared;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs the app the way the launcher does: the application from the manifest, then the launcher
 * activity of the manifest; lets it play past the splash and saves the screen as a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = BitmapSurfaceShadow.class, qualifiers = "w320dp-h533dp-hdpi")
public class StartApp {

	/**
	 * Relative to the working directory; its parent directory is made before the write.
	 */
	static final File SCREEN = new File("target/screen.png");
	/**
	 * Milliseconds of wall-clock time the app runs before its frame is taken.
	 */
	private static final long RUN_TIME = 6000;

	@Test
	public void run() throws Exception {
		final Context context = RuntimeEnvironment.getApplication();
		final Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		@SuppressWarnings("unchecked")
		final Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		System.out.println("Application " + context.getClass().getName() + ", launcher " + launcher.getName());

		// setup takes the activity through create, start, resume and visible, with the launch
		// intent as its intent.
		Robolectric.buildActivity(launcher, launch).setup();
		final long end = System.currentTimeMillis() + RUN_TIME;
		while (System.currentTimeMillis() < end) {
			// Runs the tasks posted to the main looper so far; with the 50 ms sleep that makes at
			// most 120 rounds in six seconds.
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}

		final Bitmap frame = BitmapSurfaceShadow.getLastFrame();
		// Null means the game never posted a frame to a surface.
		if (frame == null) {
			throw new IllegalStateException("the game drew no frame");
		}
		SCREEN.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(SCREEN)) {
			frame.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved the screen to " + SCREEN.getAbsolutePath());
	}
}
