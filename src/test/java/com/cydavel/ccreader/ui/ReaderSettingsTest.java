/*
 * Changes font size, line spacing and theme through the reader's menu and settings panel. It
 * measures each layout change by the last character position that fits on the first page. It then
 * destroys and reopens the reader to check that ReadConfig and ReadTheme kept every setting. Last,
 * it toggles night mode from the menu and checks the theme and the style marks.
 */
package com.cydavel.ccreader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cydavel.ccreader.R;
import com.cydavel.ccreader.util.ReadConfig;
import com.cydavel.ccreader.util.ReadTheme;
import com.cydavel.ccreader.widgets.StyleAdapter;

import org.junit.Test;

/** Font size, line spacing and theme from the settings panel, kept for the next reading. */
public class ReaderSettingsTest extends ReaderTestBase {

    @Test
    public void settingsChangeThePageAndAreKept() throws Exception {
        BookReaderActivity reader = openAt("1001", "2");
        // The last character position on the first page measures how much text fits, and is
        // compared after each change.
        int pageEnd = readerView(reader).getWordLastPositionByPageNumAndLineNum();
        // A tap in the middle of the page opens the menu, whose item 2 opens the settings panel.
        tap(reader, 0.5f, 0.5f);
        ((GridView) reader.findViewById(R.id.reader_menu_grid)).performItemClick(null, 2, 2);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.reader_setting_panel).getVisibility());
        for (int i = 0; i < 3; i++) {
            reader.findViewById(R.id.reader_font_bigger).performClick();
        }
        idleFor(100);
        // Three taps on the larger-font button bring the font size shown to 24.
        assertEquals("24", text(reader, R.id.reader_font_size_tv));
        // fewer characters fit on the first page
        int biggerEnd = readerView(reader).getWordLastPositionByPageNumAndLineNum();
        assertTrue(biggerEnd < pageEnd);
        ((RadioButton) reader.findViewById(R.id.reader_spacing_2)).setChecked(true);
        idleFor(100);
        int widerEnd = readerView(reader).getWordLastPositionByPageNumAndLineNum();
        // Wider line spacing (level 2) fits fewer lines, so the first page ends earlier again.
        assertTrue(widerEnd < biggerEnd);
        ((GridView) reader.findViewById(R.id.reader_style_grid)).performItemClick(null, 1, 1);
        TextView progress = (TextView) reader.findViewById(R.id.page_progress_tv);
        // Style 1 takes effect at once: the page progress text uses that theme's text color.
        assertEquals(ReadTheme.getTextColor(1), progress.getCurrentTextColor());

        // The reader is destroyed and reopened so that only saved settings can explain the next
        // checks.
        controller.pause().stop().destroy();
        reader = openAt("1001", "2");
        assertEquals(24, ReadConfig.getFontSizeSp(reader, null));
        assertEquals(2, ReadConfig.getLineSpacingLevel(reader));
        // The same font and spacing reproduce the same page break as before the restart.
        assertEquals(widerEnd, readerView(reader).getWordLastPositionByPageNumAndLineNum());
        assertEquals(ReadTheme.getTextColor(1),
                ((TextView) reader.findViewById(R.id.page_progress_tv)).getCurrentTextColor());
        // the night toggle of the menu goes back to the day theme
        tap(reader, 0.5f, 0.5f);
        ((GridView) reader.findViewById(R.id.reader_menu_grid)).performItemClick(null, 3, 3);
        // Menu item 3 switches the theme back to 0.
        assertEquals(0, ReadTheme.getReadTheme(reader));
        // and the style panel marks only that one
        assertFalse(((StyleAdapter) ((GridView) reader.findViewById(R.id.reader_style_grid)).getAdapter())
                .getStyle(1).reversed);
    }
}
