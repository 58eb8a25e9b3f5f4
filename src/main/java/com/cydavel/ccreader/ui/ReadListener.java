package com.cydavel.ccreader.ui;

import com.cydavel.ccreader.model.Bookmark;

/**
 * How a reader screen answers its base: redraw the page state, and open a book at a bookmark
 * (null opens it at the start). restoreBookmark blocks on the network and runs off the UI thread.
 */
public interface ReadListener {
	void onRefresh();

	boolean restoreBookmark(Bookmark bookmark);
}
