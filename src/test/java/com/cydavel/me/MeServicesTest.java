/*
 * Checks the app's background work: queued POST requests replayed when connectivity returns, the
 * download service resuming and finishing files recorded in its database, and the screen-on
 * service that follows a book page's life. Download tests seed a download_info row, start
 * DownLoadService with the broadcast_action intent, then read the row's state column, which these
 * tests expect to be "1" on success and "-1" on failure. serverIgnoringRange starts a local
 * HttpServer that sends the whole body whatever range is asked for, so full responses and missing
 * lengths are checked over real sockets.
 */
package com.cydavel.me;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;

import com.cydavel.ccreader.codelib.download.DownLoadService;
import com.cydavel.ccreader.codelib.download.DownloadDbHelper;
import com.cydavel.ccreader.codelib.io.FileUtils;
import com.cydavel.ccreading.reader.utils.PostRequestCache;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import android.os.PowerManager;
import com.cydavel.ccreading.reader.activity.BookInfoActivity;
import com.cydavel.ccreading.reader.service.ScreenService;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

public class MeServicesTest extends MeTestBase {

    @Test
    public void queuedPostsAreSentWhenTheNetworkComesBack() throws Exception {
        Context app = app();
        Map<String, String> form = new HashMap<String, String>();
        form.put("content", "离线时写的建议");
        PostRequestCache.cachePostRequest(app, "feedback", server.url() + "/user/feedback", form);
        // Port 1 on loopback refuses connections, so this entry can never be sent and must survive
        // the replay.
        PostRequestCache.cachePostRequest(app, "unreachable", "http://127.0.0.1:1/x", form);

        // With EXTRA_NO_CONNECTIVITY set nothing may be delivered; 300 ms is the window in which
        // no delivery may appear.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        idleFor(300);
        assertFalse(server.feedback().contains("guest: 离线时写的建议"));

        // A plain connectivity broadcast counts as the network being back and starts the replay.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // One read a check, since the file may be mid-rewrite; what could not be sent stays for the next time.
        idleUntil(() -> {
            String left = FileUtils.readInternal("myreadergoonpost.info", app);
            return server.feedback().contains("guest: 离线时写的建议") && left.contains("unreachable") && !left.contains("feedback");
        });
    }

    @Test
    public void downloadServiceResumesAPartFileWithARangeRequestAndReportsProgress() throws Exception {
        final byte[] apk = new byte[64 * 1024];
        for (int i = 0; i < apk.length; i++) {
            // A byte pattern rather than zeros, so a misplaced or repeated chunk changes the bytes
            // and fails the final array compare.
            apk[i] = (byte) (i * 31);
        }
        server.setLatestVersion(2, "2.0", apk);
        Context app = app();
        File dir = new File(app.getFilesDir(), "downloads");
        dir.mkdirs();
        File target = new File(dir, "reader.apk");
        try (FileOutputStream out = new FileOutputStream(target)) {
            // The part file holds the first 20000 of 65536 bytes, which the service has to
            // continue from.
            out.write(apk, 0, 20000);
        }
        DownloadDbHelper db = new DownloadDbHelper(app);
        // State "0" with jindu "30" marks an unfinished download; the service writes to reader.apk
        // in this directory, as the final compare of target shows.
        db.execute("insert into download_info(name, gameid, type, url, state, jindu, filepath) values(?, ?, ?, ?, ?, ?, ?)",
                new Object[] {"reader", "g1", "2", server.url() + "/download/CCReader-2.0.apk", "0", "30", dir.getPath() + "/"});
        final List<String> progress = Collections.synchronizedList(new ArrayList<String>());
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each info string has the form gameid/bytes done/total.
                progress.add(intent.getStringExtra("info"));
            }
        }, new IntentFilter("BroadCast_download_app"));

        Robolectric.buildService(DownLoadService.class, new Intent("broadcast_action")).create()
                .startCommand(0, 1);
        idleUntil(() -> {
            Cursor row = db.query("select state, jindu from download_info where gameid = ?", new String[] {"g1"});
            row.moveToFirst();
            // Finished means state "1" and jindu "100" together.
            boolean done = "1".equals(row.getString(0)) && "100".equals(row.getString(1));
            row.close();
            return done;
        });
        assertArrayEquals(apk, readAll(new java.io.FileInputStream(target)));
        idleUntil(() -> progress.contains("g1/" + apk.length + "/" + apk.length));
        for (String info : progress) {
            // Every report must carry total 65536 and a done count above 20000, so progress starts
            // from the part file, not from zero.
            assertTrue(info, info.matches("g1/\\d+/" + apk.length) && Long.parseLong(info.split("/")[1]) > 20000);
        }
    }

    @Test
    public void bookPageKeepsTheScreenOnUntilItCloses() throws Exception {
        ActivityController<BookInfoActivity> details = Robolectric.buildActivity(BookInfoActivity.class,
                new Intent().putExtra("sybookid", "1001")).setup();
        idleUntil(() -> ((android.widget.TextView) details.get().findViewById(com.cydavel.ccreader.R.id.info_book_name))
                .getText().length() > 0);
        // Robolectric only records started services, so the service is built from the very intent
        // the book page sent.
        Intent start = shadowOf(app()).getNextStartedService();
        assertEquals(ScreenService.class.getName(), start.getComponent().getClassName());
        ServiceController<ScreenService> service = Robolectric.buildService(ScreenService.class, start).create();
        // The wake lock the service acquired on create must stay held until the service is
        // destroyed.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        details.pause().stop().destroy();
        // Destroying the page must ask for the service to stop; service.destroy then plays that
        // stop out and the lock is released.
        Intent stop = shadowOf(app()).getNextStoppedService();
        assertEquals(ScreenService.class.getName(), stop.getComponent().getClassName());
        service.destroy();
        assertFalse(lock.isHeld());
    }

    @Test
    public void downloadServiceStartedWithNothingToDownloadDoesNotCrash() {
        // No row exists in download_info here, so the command finds no work; the test passes if
        // nothing throws.
        Robolectric.buildService(DownLoadService.class, new Intent("broadcast_action")).create().startCommand(0, 1);
    }

    @Test
    public void multiThreadDownloadThatCannotConnectIsMarkedFailed() throws Exception {
        // Port 1 refuses the connection, so the multi-threaded path must record state -1.
        assertEquals("-1", download("http://127.0.0.1:1/reader.apk", true));
    }

    @Test
    public void downloadFromAServerThatIgnoresRangeRewritesThePartFileUnderItsName() throws Exception {
        byte[] apk = new byte[30000];
        // Bytes 0 to 19999 stay zero and 20000 to 29999 are 7; the part file below holds just the
        // zeros.
        Arrays.fill(apk, 20000, apk.length, (byte) 7);
        HttpServer http = serverIgnoringRange(apk);
        File target = new File(app().getFilesDir(), "downloads/reader.apk");
        target.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(target)) {
            out.write(apk, 0, 20000);
        }
        // The server sends all 30000 bytes with status 200 despite the part file; appending them
        // would leave 50000 bytes, so matching apk shows the file was rewritten from the start and
        // kept the name reader.apk rather than the CCReader.apk of the header.
        assertEquals("1", download("http://127.0.0.1:" + http.getAddress().getPort() + "/a", false));
        assertArrayEquals(apk, readAll(new java.io.FileInputStream(target)));
        http.stop(0);
    }

    @Test
    public void downloadWithNoContentLengthIsNotMarkedComplete() throws Exception {
        HttpServer http = serverIgnoringRange(new byte[30000]);
        // Under /chunked the response carries no length, and such a download must end at -1
        // instead of 1.
        assertEquals("-1", download("http://127.0.0.1:" + http.getAddress().getPort() + "/chunked", false));
        http.stop(0);
    }

    /** Inserts row g1 (reader.* in files/downloads), starts the service and returns the row's state once it is done. */
    private String download(String url, boolean multiThreading) throws Exception {
        DownloadDbHelper db = new DownloadDbHelper(app());
        db.execute("insert into download_info(name, gameid, type, url, state, jindu, filepath) values(?, ?, ?, ?, ?, ?, ?)",
                new Object[] {"reader", "g1", "2", url, "0", "0", app().getFilesDir() + "/downloads/"});
        Robolectric.buildService(DownLoadService.class, new Intent("broadcast_action")
                .putExtra("multiThreading", multiThreading)).create().startCommand(0, 1);
        idleUntilWorkersEnd();
        Cursor row = db.query("select state from download_info where gameid = ?", new String[] {"g1"});
        row.moveToFirst();
        String state = row.getString(0);
        row.close();
        return state;
    }

    /** Answers every GET with the whole body and a quoted file name, with no length under /chunked. */
    private static HttpServer serverIgnoringRange(byte[] body) throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"CCReader.apk\"");
            // A length of 0 makes HttpServer use chunked transfer, so no Content-Length reaches
            // the client; other paths get the exact body length.
            exchange.sendResponseHeaders(200, exchange.getRequestURI().getPath().equals("/chunked") ? 0 : body.length);
            // The body is always the whole array, whatever Range header the request carried.
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        return http;
    }
}
