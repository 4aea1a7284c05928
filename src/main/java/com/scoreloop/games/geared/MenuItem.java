/*
 * Holds one tappable image: its bitmap, size, a top-left position set later by its owner, and a
 * discriminator that tells items apart, -1 when not given.
 */
package com.scoreloop.games.geared;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;

public class MenuItem
{
	final Bitmap	bitmap;
	final boolean	clickable;
	final int		discriminator;
	final Point		position;
	final int		width;
	final int		height;
	final String    resourceId;
	
	MenuItem(Context context, String resourceId, boolean clickable)
	{
		this(context, resourceId, -1, clickable);
	}
	
	/**
	 * Builds a bitmap-less hit area with an explicit size; it is always clickable.
	 */
	MenuItem(int discriminator, int width, int height)
	{
		this.resourceId = null;
		this.discriminator = discriminator;
		this.bitmap = null;
		this.clickable = true;
		this.position = new Point();
		this.width = width;
		this.height = height;
	}
		

	MenuItem(Context context, String resourceId, int discriminator, boolean clickable)
	{
		this.resourceId = resourceId;
		this.discriminator = discriminator;
		this.bitmap = Common.loadBitmap(context, resourceId);
		this.clickable = clickable;
		this.position = new Point();
		this.width = bitmap.getWidth();
		this.height = bitmap.getHeight();
	}

	boolean contains(float displayX, float displayY)
	{
		// The test is half-open: an item at x 10 with width 30 contains 10 but not 40.
		return displayX >= position.x && displayX < position.x + width && displayY >= position.y && displayY < position.y + height;
	}
}
