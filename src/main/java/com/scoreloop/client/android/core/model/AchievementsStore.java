/*
 * Declares a store of achievement JSON objects keyed by context identifier, with an emptiness
 * check and a bulk clear.
 */
package com.scoreloop.client.android.core.model;

import org.json.JSONObject;

public interface AchievementsStore {

	JSONObject getAchievement(String contextIdentifier);

	void putAchievement(String contextIdentifier, JSONObject achJson);

	boolean hasAchievements();

	void clearAchievements();

}
