/*
 * Shares text, images and web pages to QQ, Qzone and WeChat, and saves bitmaps to files. The QQ
 * and Qzone methods use the Tencent instance made by initTencent, and the WeChat methods use the
 * API registered by registerWeChat, so each must be initialised first. Each WeChat share wraps a
 * media object in a WXMediaMessage, then in a SendMessageToWX request with a millisecond-timestamp
 * transaction and a session or timeline scene. saveScreenshot writes through saveBitmap using the
 * static fileName.
 */
package com.cydavel.ccreading.reader.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ShareHelper {
    /**
     * Static, so the directory chosen by the last saveScreenshot call is visible to every
     * instance.
     */
    public static File dataDir;
    /**
     * Static name read by saveScreenshot; its extension decides the image format, so it must be
     * set before saving.
     */
    public static String fileName;
    private Context context;
    private IWXAPI wxApi;
    private Tencent tencent;

    /**
     * filePath and fileName are joined by plain concatenation, so filePath must end with a
     * separator; an existing file at that path is deleted first.
     */
    public static void saveBitmap(String filePath, String fileName, Bitmap bmp) {
        File dirFile = new File(filePath);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        File file = new File(filePath + fileName);
        if (file.exists()) {
            file.delete();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // PNG is written at quality 100 and jpg or jpeg at 75, with the extension compared
            // case-insensitively; any other or missing extension leaves the newly opened file
            // empty.
            if (fileName != null && !"".equals(fileName)) {
                int lastIndexOf = fileName.lastIndexOf(".");
                if (lastIndexOf != -1 && lastIndexOf + 1 < fileName.length()) {
                    String suffixName = fileName.substring(lastIndexOf + 1).toLowerCase();
                    if ("png".equals(suffixName)) {
                        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                    } else if ("jpg".equals(suffixName) || "jpeg".equals(suffixName)) {
                        bmp.compress(Bitmap.CompressFormat.JPEG, 75, out);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Always encodes as PNG at quality 100 into memory.
     */
    public static byte[] bitmapToBytes(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        // Recycling after compress is possible because the encoded bytes are already in the
        // stream; with needRecycle true, callers must not use the bitmap afterwards.
        if (needRecycle) {
            bmp.recycle();
        }

        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Targets QQ's JumpActivity explicitly and wraps the intent in a chooser; if starting it
     * throws, the bare send intent is started instead.
     */
    public void shareText(Activity activity, String text) {
        Intent sendIntent = new Intent();
        sendIntent.setAction("android.intent.action.SEND");
        sendIntent.putExtra("android.intent.extra.TEXT", text);
        sendIntent.setType("text/plain");

        try {
            sendIntent.setClassName("com.tencent.mobileqq",
                    "com.tencent.mobileqq.activity.JumpActivity");
            Intent chooser = Intent.createChooser(sendIntent, "选择分享途径");

            if (chooser != null) {
                activity.startActivity(chooser);
            }
        } catch (Exception ex) {
            activity.startActivity(sendIntent);
        }
    }

    /**
     * Image share through the QQ SDK; shareImageToQzone sends the same keys and differs only in
     * the cflag value.
     */
    public void shareImageToQQ(Activity activity, String imagePath, IUiListener listener) {
        Bundle params = new Bundle();
        params.putInt("req_type", 5);
        params.putString("imageLocalUrl", imagePath);
        params.putInt("cflag", 2);
        tencent.shareToQQ(activity, params, listener);
    }

    /**
     * Passes a single image URL string, whereas shareWebpageToQzone passes the image URL as a
     * list.
     */
    public void shareWebpageToQQ(Activity activity, String targetUrl, String imageUrl, String title, String summary, IUiListener listener) {
        Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", title);
        params.putString("summary", summary);
        params.putString("targetUrl", targetUrl);
        params.putString("imageUrl", imageUrl);
        tencent.shareToQQ(activity, params, listener);
    }

    /**
     * Must run before any WeChat share; it stores the Context, then creates and registers the API
     * object with the app ID.
     */
    public void registerWeChat(Context ctx) {
        this.context = ctx;
        wxApi = WXAPIFactory.createWXAPI(context, "WX_APP_ID_PLACEHOLDER", true);
        wxApi.registerApp("WX_APP_ID_PLACEHOLDER");
    }

    /**
     * The thumbnail is a 120x120 scaled bitmap, and passing true recycles it once it has been
     * encoded to PNG bytes.
     */
    public void shareImageToWeChatTimeline(Bitmap bitmap) {
        WXImageObject imgObj = new WXImageObject(bitmap);
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, 120, 120, true);
        msg.thumbData = bitmapToBytes(thumbBmp, true);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneTimeline;
        wxApi.sendReq(req);
    }

    /**
     * Uses the same string as both the text object's text and the message description.
     */
    public void shareTextToWeChatSession(String text) {
        WXTextObject textObj = new WXTextObject();
        textObj.text = text;
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;
        msg.description = text;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        wxApi.sendReq(req);
    }

    /**
     * Builds the same message as shareImageToWeChatTimeline but targets a chat session and does
     * not recycle the scaled thumbnail.
     */
    public void shareImageToWeChatSession(String path, Bitmap bitmap) {
        WXImageObject imgObj = new WXImageObject(bitmap);
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, 120, 120, true);
        msg.thumbData = bitmapToBytes(thumbBmp, false);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        wxApi.sendReq(req);
    }

    /**
     * Encodes thumb to PNG bytes for the image object without recycling it.
     */
    public void shareWebpageToWeChatSession(String targetUrl, Bitmap thumb, String text, String title) {
        WXWebpageObject webPage = new WXWebpageObject();
        webPage.webpageUrl = targetUrl;
        WXImageObject imgObj = new WXImageObject(thumb);
        imgObj.imageData = bitmapToBytes(thumb, false);
        WXMediaMessage msg = new WXMediaMessage(webPage);
        msg.title = "";
        msg.mediaObject = imgObj;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        wxApi.sendReq(req);
    }

    /**
     * setThumbImage receives the caller's bitmap directly, unlike the image shares, which scale it
     * to 120x120 first.
     */
    public void shareWebpageToWeChatTimeline(String targetUrl, String text, String title, Bitmap thumb) {
        WXWebpageObject webPage = new WXWebpageObject();
        webPage.webpageUrl = targetUrl;
        WXMediaMessage msg = new WXMediaMessage(webPage);
        msg.title = text;
        msg.description = title;
        msg.setThumbImage(thumb);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneTimeline;
        wxApi.sendReq(req);
    }

    public void shareTextToWeChatTimeline(String text) {
        WXTextObject textObj = new WXTextObject();
        textObj.text = text;
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;
        msg.description = text;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneTimeline;
        wxApi.sendReq(req);
    }

    /**
     * True only when the external storage state equals MEDIA_MOUNTED.
     */
    public boolean isExternalStorageMounted() {
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Does nothing for a null or empty imagePath; unlike shareWebpageToQzone it goes through
     * shareToQQ.
     */
    public void shareImageToQzone(Activity activity, String imagePath, IUiListener listener) {
        if (!TextUtils.isEmpty(imagePath)) {
            Bundle params = new Bundle();
            params.putInt("req_type", 5);
            params.putString("imageLocalUrl", imagePath);
            params.putInt("cflag", 1);
            tencent.shareToQQ(activity, params, listener);
        }
    }

    /**
     * The image URL is wrapped in a one-element list, which is the form passed to shareToQzone.
     */
    public void shareWebpageToQzone(Activity activity, String targetUrl, String imageUrl, String title, String summary, IUiListener listener) {
        Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", title);
        params.putString("summary", summary);
        params.putString("targetUrl", targetUrl);
        ArrayList<String> imageUrls = new ArrayList<String>();
        imageUrls.add(imageUrl);
        params.putStringArrayList("imageUrl", imageUrls);

        tencent.shareToQzone(activity, params, listener);
    }

    /**
     * Saves under CCReader/data/ on external storage when it is mounted, otherwise under the
     * system data directory.
     */
    public void saveScreenshot(Bitmap bitmap) {
        isExternalStorageMounted();
        if (isExternalStorageMounted()) {
            dataDir = Environment.getExternalStorageDirectory();
        } else {
            dataDir = Environment.getDataDirectory();
        }
        dataDir = new File(dataDir.getPath() + "/CCReader/data/");
        // A plain file occupying the path is deleted so the directory can be created there.
        if (!dataDir.isDirectory()) {
            dataDir.delete();
            dataDir.mkdirs();
        }
        if (!dataDir.exists()) {
            dataDir.mkdirs();
        }
        // The trailing '/' is needed because saveBitmap concatenates path and name.
        saveBitmap(dataDir.getPath() + "/", fileName, bitmap);
    }

    /**
     * Must run before any QQ or Qzone share, since those use the instance created here.
     */
    public void initTencent(Context context) {
        tencent = Tencent.createInstance("TENCENT_APP_ID_PLACEHOLDER", context);
    }
}
