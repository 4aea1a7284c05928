package com.scoreloop.client.android.core.addon;

/**
 * Callbacks for a feed that is read one item at a time.
 */
public interface RSSFeedObserver {

	/**
	 * Each callback names its feed, so one observer can serve several feeds.
	 */
	void feedDidFailToReceiveNextItem(RSSFeed feed, Exception exception);

	void feedDidReceiveNextItem(RSSFeed feed, RSSItem item);

	void feedDidRequestNextItem(RSSFeed feed);
}
