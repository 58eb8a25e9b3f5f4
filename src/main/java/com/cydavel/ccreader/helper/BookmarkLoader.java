/*
 * Loads a book's bookmarks off the main thread and delivers them to a LoadCallback on the UI
 * thread. A new Thread reads the list through BookmarkReader, using the application context
 * inherited from MainThreadUtils, and rewrites each bookmark's extra through StringUtils.convert.
 * Results go back through runOnUiThread.
 */
package com.cydavel.ccreader.helper;

import com.cydavel.ccreader.model.Bookmark;
import com.cydavel.ccreader.util.BookmarkReader;
import com.cydavel.ccreader.util.StringUtils;
import com.cydavel.log.Logger;

import java.util.ArrayList;

public class BookmarkLoader extends MainThreadUtils {

    public static void loadBookmarks(final String bookId,
                                     final LoadCallback callback) {

        // the result is not used; loading always starts
        if (callback != null) {
            callback.isCancelled();
        }

        new Thread() {
            // Kept as a field of the anonymous thread so that the Runnable posted from the finally
            // block can read whatever value it reached. It stays null if getBookmarks throws.
            ArrayList<Bookmark> bookmarks = null;

            @Override
            public void run() {
                try {

                    bookmarks = BookmarkReader.getBookmarks(getAppContext(),
                            bookId);

                    // A null list from getBookmarks throws here and takes the error path. A
                    // failure inside the loop leaves the list only partly converted.
                    int size = bookmarks.size();
                    for (int i = 0; i < size; i++) {
                        String extra = bookmarks.get(i).extra;
                        bookmarks.get(i).extra = StringUtils.convert(extra);
                    }
                } catch (final Exception e) {
                    Logger.debug("SystemBookmarkView", "loadData", e);
                    MainThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onError(e.getMessage());
                            }
                        }
                    });
                } finally {
                    // Runs after the catch block as well, so on failure onError is posted first
                    // and onLoaded second. From this worker thread both are posted to the same
                    // handler queue and run in that order.
                    MainThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                // The list goes in as a single vararg, so the callback reads it as
                                // args[0]. A null list arrives as args[0] == null.
                                callback.onLoaded(bookmarks);
                            }
                        }
                    });
                }
            }
        }.start();
    }
}
