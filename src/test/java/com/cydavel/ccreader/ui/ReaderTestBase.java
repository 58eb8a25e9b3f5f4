package com.cydavel.ccreader.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.cydavel.ccreader.R;
import com.cydavel.ccreader.model.BookInfo;
import com.cydavel.ccreader.widgets.BookReaderView;
import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.test.AppTestBase;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * What the reader tests share: opening the reader as the launchers do, and touching and drawing its page.
 * Pages are laid out with real fonts (native graphics).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class ReaderTestBase extends AppTestBase {
    protected ActivityController<BookReaderActivity> controller;

    /** Starts the reader the way the launchers do and builds the screen it asked for. */
    protected BookReaderActivity open(String bookId, String chapterId, int position, boolean fromChapter,
                                      boolean showCatalog) {
        BookInfo info = new BookInfo();
        info.name = bookId;
        info.apkName = "书" + bookId;
        info.unZipPath = "作者";
        BaseReaderActivity.startReader(app(), info, chapterId, position, fromChapter, showCatalog, false);
        controller = Robolectric.buildActivity(BookReaderActivity.class, nextStarted()).setup();
        return controller.get();
    }

    /** Opens a book at a chapter and waits for its first page. */
    protected BookReaderActivity openAt(String bookId, String chapterId) throws Exception {
        final BookReaderActivity reader = open(bookId, chapterId, 1, true, false);
        waitForChapter(reader, Integer.parseInt(chapterId) - 1);
        return reader;
    }

    /** Waits until the chapter is read and its pages are laid out. */
    protected static void waitForChapter(final BookReaderActivity reader, final int chapterIndex) throws Exception {
        idleUntil(() -> reader.loaded && reader.getChapterIndex() == chapterIndex);
        idleFor(300);
    }

    protected static BookReaderView readerView(Activity reader) {
        return (BookReaderView) ((ViewGroup) reader.findViewById(R.id.reader_content_lay)).getChildAt(0);
    }

    /** A tap on the page at a fraction of its width and height. */
    protected static void tap(Activity reader, float xFraction, float yFraction) {
        View view = readerView(reader);
        tapAt(reader, view.getWidth() * xFraction, view.getHeight() * yFraction);
    }

    protected static void tapAt(Activity reader, float x, float y) {
        View view = readerView(reader);
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws the page as the screen would. */
    protected static void draw(Activity reader) {
        View view = readerView(reader);
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
    }

    protected static File bookFile(String bookId, String name) {
        return new File(ApiConfig.BOOK_DIR + "/" + bookId + "/" + name);
    }

    protected static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    protected static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** A tap on the latest dialog's button, and what it posts. */
    protected static void press(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static boolean dialogShowing(String text) {
        AlertDialog dialog = dialog();
        return dialog != null && dialog.isShowing()
                && String.valueOf(shadowOf(dialog).getMessage()).contains(text);
    }
}
