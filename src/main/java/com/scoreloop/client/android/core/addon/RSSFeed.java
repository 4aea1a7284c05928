package com.scoreloop.client.android.core.addon;

import java.util.List;

/**
 * The game's news feed; news is switched off in this game, so only its types are used.
 */
public class RSSFeed {

	/**
	 * Receives the whole feed once it is loaded, or the exception that stopped the load.
	 */
	public interface Continuation {
		/**
		 * Success and failure share this one callback; both the items and the exception are
		 * passed.
		 */
		void withLoadedFeed(List<RSSItem> items, Exception exception);
	}
}
