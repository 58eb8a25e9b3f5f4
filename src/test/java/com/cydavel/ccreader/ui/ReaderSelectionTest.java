/*
 * Checks the text selection of the reader page. A held touch is stepped down the page until it
 * lands on a line and starts a selection. The selection bar's highlight button turns that
 * selection into a ReadingProgress found at the same point. A tap on the highlight opens an edit
 * dialog and then a note dialog whose text is stored on it. Jumping to another chapter and back
 * shows that the highlight belongs to its chapter.
 */
package com.cydavel.ccreader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.cydavel.ccreader.R;
import com.cydavel.ccreader.progress.ReadingProgress;
import com.cydavel.ccreader.widgets.text.TextSelectController;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** Selecting text with a long press, keeping it as a highlight and writing a note on it. */
public class ReaderSelectionTest extends ReaderTestBase {

    @Test
    public void longPressSelectsTextThatIsKeptAsHighlightWithNote() throws Exception {
        BookReaderActivity reader = openAt("1003", "1");
        View page = readerView(reader);
        // The page is drawn before touching it, and again after each step, as the screen would
        // draw it.
        draw(reader);
        TextSelectController select = reader.getTextSelectHandler();
        float x = page.getWidth() * 0.5f;
        // The search for a line of text starts at 40% of the page height.
        float y = page.getHeight() * 0.4f;
        // a long press on a line of text (between lines there is nothing to select)
        while (true) {
            long time = SystemClock.uptimeMillis();
            page.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
            // The main looper moves on 400 ms with the finger still down, so the long press can
            // fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            draw(reader);
            // The search stops once a selection has started, or after passing 60% of the height;
            // each miss lifts the finger and moves 5 px lower.
            if (select.isSelecting() || y > page.getHeight() * 0.6f) {
                break;
            }
            page.dispatchTouchEvent(MotionEvent.obtain(time, time + 500, MotionEvent.ACTION_UP, x, y, 0));
            y += 5;
        }
        // A selection still in progress is not yet a highlight.
        assertNull(select.getHighlightAtPoint((int) x, (int) y));
        // Lifting the finger ends the long press and shows the selection bar.
        page.dispatchTouchEvent(MotionEvent.obtain(0, 500, MotionEvent.ACTION_UP, x, y, 0));
        draw(reader);
        View bar = reader.findViewById(R.id.reader_select_bar);
        assertEquals(View.VISIBLE, bar.getVisibility());

        // The highlight button hides the bar and keeps the selection as a highlight with no note.
        reader.findViewById(R.id.reader_highlight_btn).performClick();
        assertEquals(View.GONE, bar.getVisibility());
        draw(reader);
        ReadingProgress highlight = select.getHighlightAtPoint((int) x, (int) y);
        assertNotNull(highlight);
        assertNull(highlight.getNote());

        // a tap on the highlight offers its note
        tapAt(reader, x, y);
        AlertDialog edit = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The positive button of the first dialog opens a second dialog with a text field for the
        // note.
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog note = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(note).getView()).setText("雨巷");
        // Confirming stores the text on the same ReadingProgress object.
        note.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("雨巷", highlight.getNote());

        // it stays with its chapter
        reader.jumpToChapter(1);
        waitForChapter(reader, 1);
        draw(reader);
        // In chapter 1, the same point has no highlight.
        assertNull(select.getHighlightAtPoint((int) x, (int) y));
        reader.jumpToChapter(0);
        waitForChapter(reader, 0);
        draw(reader);
        // Back in chapter 0, the same highlight object is found again at that point.
        assertEquals(highlight, select.getHighlightAtPoint((int) x, (int) y));
    }
}
