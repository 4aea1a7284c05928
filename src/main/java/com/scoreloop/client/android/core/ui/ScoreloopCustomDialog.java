/*
 * Plain dialog whose only change is the platform's translucent, title-less, full-screen theme.
 */
package com.scoreloop.client.android.core.ui;

import android.app.Dialog;
import android.content.Context;

/**
 * This class is used internally.
 */
public class ScoreloopCustomDialog extends Dialog {

	public ScoreloopCustomDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
	}

}
