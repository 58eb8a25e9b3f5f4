/*
 * Tests how the reader handles failures. If the server cannot be reached, it shows an error panel
 * that retry clears once the server is back. If the cached catalogue lists a chapter the server
 * lacks, it shows a toast, stays where it was and writes no content file.
 */
package com.cydavel.ccreader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.TextView;

import com.cydavel.ccreader.R;
import com.cydavel.ccreading.reader.data.ApiConfig;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

/** What the reader shows when the server can't be reached or a chapter can't be had. */
public class ReaderErrorTest extends ReaderTestBase {

    @Test
    public void unreachableServerShowsErrorAndRetryOpensTheBook() throws Exception {
        String url = ApiConfig.baseUrl;
        // Nothing on the local machine answers on port 9, so the connection fails.
        ApiConfig.setServer("http://127.0.0.1:9");
        final BookReaderActivity reader = open("1001", "1", 1, true, false);
        final TextView error = (TextView) reader.findViewById(R.id.reader_error_tv);
        idleUntil(() -> reader.findViewById(R.id.reader_error_lay).getVisibility() == View.VISIBLE);
        assertEquals("获取章节信息失败", error.getText().toString());
        // After the error the book counts as not loaded.
        assertFalse(reader.loaded);

        // The real server is restored before retrying, and the retry loads chapter index 0 and
        // hides the error panel.
        ApiConfig.setServer(url);
        reader.findViewById(R.id.reader_retry_btn).performClick();
        waitForChapter(reader, 0);
        assertEquals(View.GONE, reader.findViewById(R.id.reader_error_lay).getVisibility());
    }

    @Test
    public void chapterTheServerLacksShowsError() throws Exception {
        BookReaderActivity reader = openAt("1001", "1");
        controller.pause().stop().destroy();
        // a cached catalogue that lists a chapter the server doesn't have
        File catalogue = bookFile("1001", "1001.chap");
        // The first open cached the catalogue; the entry with cataloguesort 3 is rewritten to 99,
        // a chapter the server lacks.
        Files.write(catalogue.toPath(), read(catalogue).replace("\"cataloguesort\":3,", "\"cataloguesort\":99,")
                .getBytes("UTF-8"));
        catalogue.setLastModified(System.currentTimeMillis());

        final BookReaderActivity second = openAt("1001", "1");
        // Index 2 is the third catalogue entry, the rewritten one; the failed fetch leaves the
        // reader at index 0 and writes no 99.t file.
        second.jumpToChapter(2);
        waitForToast("获取章节内容失败！");
        assertEquals(0, second.getChapterIndex());
        assertFalse(bookFile("1001", "99.t").exists());
    }
}
