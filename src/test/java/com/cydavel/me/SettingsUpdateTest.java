/*
 * Tests the update check started from the settings screen. The row click starts UpdateService,
 * which the helper then creates and runs by hand. The service compares the server's latest version
 * with the installed one and either toasts, offers a download, or offers to install an APK already
 * in the download folder whose MD5 matches. The @Before step serves version 2 with a 40000-byte
 * body and points ApiConfig.downloadDir at external storage, so every test shares one APK path.
 * Downloads go through the shadowed DownloadManager, whose completion broadcast the test sends
 * itself; installation is checked from the intent that gets started.
 */
package com.cydavel.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.cydavel.ccreader.R;
import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.activity.SettingActivity;
import com.cydavel.ccreading.reader.service.UpdateService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

public class SettingsUpdateTest extends MeTestBase {
    /**
     * Body of the served update: filled with the byte 7 in setup, with its first byte set apart.
     */
    private final byte[] apk = new byte[40000];
    private File apkFile;

    @Before
    public void newVersionOnTheServer() {
        Arrays.fill(apk, (byte) 7);
        apk[0] = 'P';
        // Version code 2 and name "2.0"; a test that wants no update replaces this with code 1.
        server.setLatestVersion(2, "2.0", apk);
        // downloadDir is static and read by the service, so it is reset before each test; the APK
        // then sits at CCReader.apk inside it.
        ApiConfig.downloadDir = Environment.getExternalStorageDirectory() + "/CCReader/download";
        apkFile = new File(ApiConfig.downloadDir, "CCReader.apk");
    }

    /** Taps "检查更新" in Settings and runs the service it starts; returns the settings screen. */
    private SettingActivity checkForUpdate() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.update_lay).performClick();
        // Robolectric records started services instead of running them, so the intent is taken
        // from the application shadow, and the service is created and given one start command
        // here.
        Intent start = shadowOf(app()).getNextStartedService();
        assertEquals(UpdateService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1);
        return settings;
    }

    private static Dialog dialogTitled(final String title) throws Exception {
        // Polls until the newest dialog's title view reads the wanted text, so an earlier dialog
        // with another title doesn't count; any dialog checked must have an R.id.title_tv view.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && title.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_tv)).getText().toString()));
        return ShadowDialog.getLatestDialog();
    }

    private void writeApk(byte[] data) throws Exception {
        // FileOutputStream cannot create missing parent directories, so they are made first.
        apkFile.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(apkFile)) {
            out.write(data);
        }
    }

    @Test
    public void currentVersionIsSaidAndRemembered() throws Exception {
        // The same version code as the installed app, so no update is due.
        server.setLatestVersion(1, "1.0", apk);
        checkForUpdate();
        waitForToast("已经是最新版本！");
        // A fresh activity shows the remembered result and hides the dot view.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("已是最新版", text(settings, R.id.version_tv));
        assertEquals(View.GONE, settings.findViewById(R.id.dot_iv).getVisibility());
    }

    @Test
    public void newerVersionIsDownloadedThenInstalledThroughTheFileProvider() throws Exception {
        // With no APK on disk, the service has to offer a download rather than an install.
        apkFile.delete();
        checkForUpdate();
        Dialog offer = dialogTitled("发现新版本");
        assertEquals("虫虫阅读2.0版", ((TextView) offer.findViewById(R.id.version_tv)).getText().toString());
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Reopened, the version label shows the version that was found.
        assertEquals("新版2.0", text(settings, R.id.version_tv));

        // The system's download manager is there and enabled.
        PackageInfo downloads = new PackageInfo();
        downloads.packageName = "com.android.providers.downloads";
        downloads.applicationInfo = new ApplicationInfo();
        downloads.applicationInfo.packageName = downloads.packageName;
        downloads.applicationInfo.enabled = true;
        shadowOf(app().getPackageManager()).installPackage(downloads);
        offer.findViewById(R.id.update_tv).performClick();

        DownloadManager manager = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadowManager = shadowOf(manager);
        // The click must enqueue exactly one request with the shadow DownloadManager.
        assertEquals(1, shadowManager.getRequestCount());
        // The test is not handed the request id, so it scans up from 0 to the first id that holds
        // a request; with a count of one, that is the enqueued request.
        long id = 0;
        while (shadowManager.getRequest(id) == null) {
            id++;
        }
        DownloadManager.Request request = shadowManager.getRequest(id);
        assertEquals(apkFile.getPath(), shadowOf(request).getDestination().getPath());
        // The download manager fetches the file, then says it is done.
        writeApk(readAll(new java.net.URL(shadowOf(request).getUri().toString()).openStream()));
        // The broadcast carries the id found above so the app can match it to its request; idling
        // the main looper then delivers it.
        app().sendBroadcast(
                new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();

        dialogTitled("安装新版本").findViewById(R.id.update_tv).performClick();
        // Counts install dialogs among all dialogs shown, so a second install offer would also be
        // caught.
        int installOffers = 0;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            installOffers += "安装新版本".equals(((TextView) shown.findViewById(R.id.title_tv)).getText().toString()) ? 1 : 0;
        }
        assertEquals(1, installOffers);
        // The install intent must view the APK type through the app's FileProvider with read
        // permission granted, so the installer can open the content URI.
        Intent install = nextStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.cydavel.ccreader.fileProvider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void downloadedApkIsInstalledOnlyWhenItsMd5Matches() throws Exception {
        // The served body is already on disk, so its MD5 matches and the service goes straight to
        // the install offer.
        writeApk(apk);
        checkForUpdate();
        assertNotNull(dialogTitled("安装新版本"));

        // A 3-byte file cannot match; ShadowDialog.reset clears the old dialog so the wait sees
        // only the new one, and the service removes the stale file and offers a download.
        writeApk(new byte[] {1, 2, 3});
        ShadowDialog.reset();
        checkForUpdate();
        dialogTitled("发现新版本");
        assertFalse(apkFile.exists());
    }

    @Test
    public void downloadedApkWhoseMd5StartsWithZeroIsInstalled() throws Exception {
        byte[] data = "a".getBytes("UTF-8"); // MD5 0cc175b9c0f1b6a831c399e269772661
        // The hex form of this hash begins with 0, so the check covers a comparison that keeps the
        // leading zero; the server serves these same bytes.
        server.setLatestVersion(2, "2.0", data);
        writeApk(data);
        checkForUpdate();
        assertNotNull(dialogTitled("安装新版本"));
    }

    @Test
    public void unreachableServerIsReportedAndTheRowStays() throws Exception {
        // The check fails to get an answer from this address and ends with a toast, and no dialog
        // is shown.
        ApiConfig.setServer("http://127.0.0.1:9");
        checkForUpdate();
        waitForToast("请求更新解析错误！");
        assertEquals(0, ShadowDialog.getShownDialogs().size());
    }
}
