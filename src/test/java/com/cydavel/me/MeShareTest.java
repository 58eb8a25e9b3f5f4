/*
 * Checks the invite screen reached from the me tab: each of its three poster pages must carry a QR
 * code for the user's download link, and the text share must offer that link through the system
 * chooser. The WeChat target must fail with a toast when that app is missing, and so must the QQ
 * Zone target. decodeQr cuts the code's square out of a poster and reads it with ZXing; share
 * opens a share dialog and taps one target in it. Native graphics mode makes posters real pixel
 * bitmaps the QR reader can decode.
 */
package com.cydavel.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cydavel.ccreader.R;
import com.cydavel.ccreading.reader.activity.ShareActivity;
import com.cydavel.ccreading.reader.activity.SlidingMenuActivity;
import com.cydavel.ccreading.reader.utils.ShareHelper;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeShareTest extends MeTestBase {

    private static String decodeQr(Bitmap poster) throws Exception {
        // If the poster layout moves the code out of this crop, decode throws NotFoundException.
        Bitmap code = Bitmap.createBitmap(poster, 240, 925, 240, 240);
        int[] pixels = new int[240 * 240];
        code.getPixels(pixels, 0, 240, 0, 0, 240, 240);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(240, 240, pixels))))
                .getText();
    }

    private static Dialog share(ShareActivity invite, int button, int target) {
        invite.findViewById(button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(target).performClick();
        // Idling the main looper runs the work the tap posted, such as toasts and started intents,
        // before the caller reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void inviteOffersTheLinkAsTextAndOnThreeQrPosters() throws Exception {
        // External storage is reported mounted; the last assertion expects the poster file on
        // disk.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        signIn();
        SlidingMenuActivity main = openMeTab();
        main.findViewById(R.id.invite_lay).performClick();
        ShareActivity invite = open(ShareActivity.class);
        String link = server.url() + "/share/toDownload?userid=" + userId;

        ViewPager pager = (ViewPager) invite.findViewById(R.id.viewPager);
        assertEquals(3, pager.getAdapter().getCount());
        for (int page = 0; page < 3; page++) {
            FrameLayout card = (FrameLayout) pager.getAdapter().instantiateItem(pager, page);
            ImageView image = (ImageView) card.findViewById(R.id.card_image);
            Bitmap poster = ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap();
            assertEquals(link, decodeQr(poster));
        }
        assertTrue(fetch(link, null).contains("邀请你一起读书"));

        // QQ takes the text through the system's share chooser.
        share(invite, R.id.fxkey_img, R.id.qq);
        Intent chooser = nextStarted();
        // The chooser wraps the actual send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("下载链接: " + link));

        // WeChat and QQ are not installed here.
        Dialog dialog = share(invite, R.id.fxkey_img, R.id.weixin);
        // The text dialog hides the QQ Zone target; the poster dialog below shows it.
        assertEquals(View.GONE, dialog.findViewById(R.id.qq_space).getVisibility());
        assertEquals("您还没有安装微信!", toast());
        dialog = share(invite, R.id.fxhaibao_img, R.id.qq_space);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.qq_space).getVisibility());
        assertEquals("分享失败！", toast());
        // The poster is written to disk even though the share fails.
        assertTrue(new File(ShareHelper.dataDir, ShareHelper.fileName).isFile());
    }
}
