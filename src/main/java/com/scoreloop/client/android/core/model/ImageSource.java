/*
 * Names a source of images and provides two shared preset instances that callers can reference
 * directly instead of constructing their own.
 */
package com.scoreloop.client.android.core.model;

import com.scoreloop.client.android.core.PublishedFor__2_0_0;

public interface ImageSource {

	@PublishedFor__2_0_0
	public static final ImageSource IMAGE_SOURCE_SCORELOOP = new ScoreloopImageSource();

	@PublishedFor__2_0_0
	public static final ImageSource IMAGE_SOURCE_DEFAULT = new EmptyImageSource();

	/**
	 * Returns the name of the image source.
	 */
	String getName();

}
