/*
 * Stand-in for the AdWhirl ad network's banner view. The ad network cannot be had here: this is a
 * plain banner (a solid colour and a word) that shows where the game places its ad.
 */
package com.adwhirl;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdWhirlLayout extends FrameLayout {

	private int maxWidth = Integer.MAX_VALUE;
	private int maxHeight = Integer.MAX_VALUE;

	public AdWhirlLayout(final Activity context, final String keyAdWhirl) {
		super(context);
		setBackgroundColor(Color.rgb(0x1A, 0x5F, 0xB4));
		final TextView banner = new TextView(context);
		banner.setText("AD");
		banner.setTextColor(Color.WHITE);
		banner.setGravity(Gravity.CENTER);
		addView(banner, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMaxWidth(final int width) {
		maxWidth = width;
	}

	public void setMaxHeight(final int height) {
		maxHeight = height;
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		super.onMeasure(MeasureSpec.makeMeasureSpec(Math.min(MeasureSpec.getSize(widthMeasureSpec), maxWidth), MeasureSpec.getMode(widthMeasureSpec)),
				MeasureSpec.makeMeasureSpec(Math.min(MeasureSpec.getSize(heightMeasureSpec), maxHeight), MeasureSpec.getMode(heightMeasureSpec)));
	}
}
