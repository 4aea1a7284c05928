/*
 * Initialises the Scoreloop manager singleton when the process starts and destroys it on
 * terminate, so activities can call get().
 */
package com.scoreloop.games.geared;

import android.app.Application;

import com.scoreloop.client.android.ui.ScoreloopManagerSingleton;

public class GearApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		
		ScoreloopManagerSingleton.init(this);
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
		
		ScoreloopManagerSingleton.destroy();
	}
	
}
