/*
 * Receives Scoreloop RSS feed callbacks and passes unread news to the GearView. Each received item
 * goes straight to the view, while a loaded feed hands over its first item without a persistent
 * read flag. Failures are only logged. setRead marks an item read persistently, so withLoadedFeed
 * skips it later.
 */
package com.scoreloop.games.geared;

import android.util.Log;

import com.scoreloop.client.android.core.addon.RSSFeed;
import com.scoreloop.client.android.core.addon.RSSFeedObserver;
import com.scoreloop.client.android.core.addon.RSSItem;

import java.util.List;

public class NewsObserver implements RSSFeedObserver, RSSFeed.Continuation
{
	private static final boolean	ENABLED = false;
	private GearView	view;
	private RSSFeed		feed;

	public NewsObserver(GearView view)
	{
		this.view = view;
	}

	public void refresh()
	{
	}

	@Override
	public void feedDidFailToReceiveNextItem(RSSFeed feed, Exception exception)
	{
		Log.e("GEARED", "News observer failed", exception);
	}

	@Override
	public void feedDidRequestNextItem(RSSFeed feed)
	{
		Log.d("GEARED", "News observer requested item");
	}

	@Override
	public void feedDidReceiveNextItem(RSSFeed feed, RSSItem item)
	{
		Log.d("GEARED", "News observer received response: " + item);
		view.setLastUnreadMessage(item);
	}

	@Override
	public void withLoadedFeed(List<RSSItem> items, Exception exception)
	{
		// A non-null list is still scanned after an exception.
		if (exception != null) {
			Log.e("GEARED", "News continuation failed", exception);
		}
		if (items != null) {
			for (RSSItem item : items) {
				if (!item.hasPersistentReadFlag()) {
					view.setLastUnreadMessage(item);
					break;
				}
			}
		}
	}

	public void setRead(RSSItem item)
	{
		item.setHasPersistentReadFlag(true);
	}
}
