/*
 * Downloads images by URL on one background thread and shows them in ImageViews. download answers
 * from a memory cache, joins a pending request for the same URL, or queues a task and starts the
 * worker if none runs. The worker fetches tasks in order outside the lock, posts each bitmap to
 * its views and caches it. One lock guards the maps, queue and worker field.
 */
package com.scoreloop.games.geared;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class ImageDownloader extends Thread
{
	public static void stopTasks()
	{
		// Clearing the queue makes the worker exit at its next check; a download already in
		// progress still finishes and updates its views.
		synchronized(lock) {
			taskMap.clear();
			tasks.clear();
		}
	}

	public static void download(String url, ImageView target)
	{
		synchronized (lock) {
			if (cache.containsKey(url)) {
				target.setImageBitmap(cache.get(url));
			}
			else if (taskMap.containsKey(url)) {
				// A second request for a pending URL only adds its view, so each URL is fetched
				// once.
				taskMap.get(url).targets.add(target);
			}
			else {
				Task task = new Task();
				task.url = url;
				task.targets.add(target);
				tasks.add(task);
				taskMap.put(url, task);
				if (downloader == null) {
					downloader = new ImageDownloader();
					downloader.start();
				}
			}
		}
	}

	private static class Task
	{
		String url;
		ArrayList<ImageView> targets = new ArrayList<ImageView>();
	};

	private static void copyStream(InputStream src, OutputStream dst) throws IOException
	{
		int bytesRead;
		int BUFFER_SIZE = 1024;
		byte[] buffer = new byte[BUFFER_SIZE];
		while ((bytesRead = src.read(buffer)) > -1) dst.write(buffer, 0, bytesRead);
	}

	private static byte[] readEntireStream(InputStream src) throws IOException
	{
		ByteArrayOutputStream dst = new ByteArrayOutputStream();
		try {
			copyStream(src, dst);
		}
		finally {
			src.close();
		}
		return dst.toByteArray();
	}

	private ImageDownloader()
	{
	}

	@Override
	public void run()
	{
		for (;;) {
			Task task;
			synchronized (lock) {
				if (tasks.isEmpty()) {
					// This field is cleared under the same lock that download uses, so a new task
					// is either seen by this worker or starts a fresh one.
					downloader = null;
					return;
				}
				task = tasks.remove(0);
			}

			Bitmap bitmap;
			try {
				URL url = new URL(task.url);
				Log.d("GEARED", "Downloading image from " + task.url);
				InputStream src = url.openStream();
				byte[] rawData = readEntireStream(src);
				bitmap = BitmapFactory.decodeByteArray(rawData, 0, rawData.length);
			}
			catch (Exception e) {
				e.printStackTrace();
				synchronized (lock) {
					taskMap.remove(task.url);
				}
				continue;
			}

			synchronized (lock) {
				taskMap.remove(task.url);
				// Views are updated on the UI thread.
				final BitmapDrawable drawable = new BitmapDrawable(bitmap);
				for (final ImageView target : task.targets) {
					target.post(new Runnable() {
						public void run() {
							target.setImageDrawable(drawable);
						}
					});
				}
				cache.put(task.url, bitmap);
			}
		}
	}

	private static final HashMap<String, Bitmap>	cache		= new HashMap<String, Bitmap>();
	private static final HashMap<String, Task>		taskMap = new HashMap<String, Task>();
	private static final ArrayList<Task>			tasks	= new ArrayList<Task>();
	private static final Object						lock	= new Object();
	private static ImageDownloader					downloader;
}
