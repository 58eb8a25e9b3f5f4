/*
 * Downloads one file over HTTP into local storage, resuming after the bytes already on disk, and
 * reports progress. downloadFile first asks getFileExtension for the file type, stores it in the
 * row and appends it to the target path. It then reads the full length with one GET and fetches
 * the remaining range with a second. Unless type is 1, it broadcasts progress and rereads the row
 * after each chunk so that a state of -1 stops the transfer. Failures are turned into a
 * percentage, and a return value of 100 means complete.
 */
package com.cydavel.ccreader.codelib.download;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import com.cydavel.ccreader.codelib.io.ResponseUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.CoreConnectionPNames;

public class DownloadUtil {
    public static String cachedFileType = null;
    /**
     * @param urlPath       下载路径
     * @param downloadDir   文件保存路径
     * @param gameId        游戏id
     */
    public static int downloadFile(String urlPath, String downloadDir, int type, final Context context, String gameId, DownloadDbHelper dbHelper) {
        // 从网络获取文件类型并保存到本地
        int result = -1;
        String filePath = null;
        // The extension comes from a separate connection. The caller's downloadDir already ends
        // with a dot, so zip yields name.zip.
        String fileType = getFileExtension(urlPath);
        if (fileType != null) {
            dbHelper.execute("update download_info set filetype = ? where gameId = ?", new Object[]{fileType, gameId});
            filePath = downloadDir + fileType;
        } else {
            filePath = downloadDir;
        }

        File file = new File(filePath);
        long fileSize = 0;
        // 本地已下载的文件长度
        long fileLength = file.length();
        int code = -1;
        // An empty url returns -1 before any transfer and sends no broadcast.
        if (TextUtils.isEmpty(urlPath)) {
            return code;
        }
        InputStream is = null;
        RandomAccessFile tmpAccessFile = null;
        long processTotal = 0;
        try {
            DefaultHttpClient mHttpClient = new DefaultHttpClient();
            mHttpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
            mHttpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);
            // 用于断点续传下载的连接
            DefaultHttpClient rangeClient = new DefaultHttpClient();
            rangeClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
            rangeClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);

            HttpGet mHttpGet = new HttpGet(urlPath);
            HttpGet rangeGet = new HttpGet(urlPath);
            HttpResponse mHttpResponse = mHttpClient.execute(mHttpGet);
            HttpEntity mHttpEntity = mHttpResponse.getEntity();
            // Length of the whole resource from the first request; it is -1 when the server sends
            // none.
            fileSize = mHttpEntity.getContentLength();

            // Asks for the bytes after the local ones: with 4000 of 10000 on disk this sends
            // bytes=4000-10000.
            rangeGet.addHeader(new BasicHeader("Range", "bytes=" + fileLength
                    + "-" + fileSize));
            HttpResponse rangeResponse = rangeClient.execute(rangeGet);
            HttpEntity rangeEntity = rangeResponse.getEntity();
            if (rangeResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                // 服务器未按Range返回，响应是整个文件，从头写入
                fileLength = 0;
            }

            // Nothing is transferred when the local file already holds fileSize bytes or the
            // server reports length 0, and both count as complete (100). An unknown length throws
            // and ends in the catch block.
            if (fileSize != 0 && fileLength != fileSize) {
                if (fileSize <= 0) {
                    throw new RuntimeException("fileSize is unknown");
                }

                is = rangeEntity.getContent();
                if (is == null) {
                    throw new RuntimeException("stream is null");
                }

                tmpAccessFile = new RandomAccessFile(file, "rw");
                // Writing continues after the existing bytes, or starts over from 0 when the
                // server ignored the range.
                tmpAccessFile.seek(fileLength);
                byte[] buf = new byte[10 * 1024];
                int ch = -1;
                while ((ch = is.read(buf)) > 0) {
                    tmpAccessFile.write(buf, 0, ch);
                    processTotal += ch;
                    if (type != 1) {
                        // Percentage of the whole file, counting earlier bytes. For example, 5000
                        // of 10000 gives 50, and every chunk that lands on a multiple of 10
                        // broadcasts gameId/5000/10000.
                        int position = (int) (((double) (processTotal + fileLength) / fileSize) * 100);
                        if (position % 10 == 0) {
                            String fileCondition = gameId + ("/" + (processTotal + fileLength)) + ("/" + fileSize);
                            Intent intent = new Intent("BroadCast_download_app");
                            intent.putExtra("info", fileCondition);
                            context.sendBroadcast(intent);
                        }
                        // The row is reread on every chunk, and a state of -1 raises an exception
                        // that goes through the failure handling below.
                        Cursor cursor = dbHelper.query("select * from download_info where gameid = ?", new String[]{gameId});
                        if (cursor.getCount() != 0) {
                            cursor.moveToNext();
                            if (cursor.getString(5).equals("-1")) {
                                throw new Exception();
                            }
                        }
                        cursor.close();
                    }
                }
                is.close();
            }
            result = 100;
        } catch (Exception e) {
            e.printStackTrace();
            if (type!=1) {
                /**
                 * 发广播
                 */
                if(fileSize>0){
                    // Failure info has the form gameId/NO/done/total, and the return value is the
                    // percentage reached, so 3000 of 10000 returns 30.
                    String failCondition = gameId + "/NO" + ("/" + (processTotal + fileLength)) + ("/" + fileSize);
                    Intent intent = new Intent(
                            "BroadCast_download_app");
                    intent.putExtra("info", failCondition);
                    context.sendBroadcast(intent);
                    result = (int) (((double) (processTotal + fileLength) / fileSize) * 100);
                } else {
                    // Reached when the length is unknown or the request failed before it arrived.
                    result = 0;
                }
            }else{
                result = -1;
            }
        } finally {
            // Closes the stream and the file on every path, including after the close already made
            // on success.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (tmpAccessFile != null) {
                try {
                    tmpAccessFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * 读取资源的文件类型
     */
    public static String getFileExtension(String urlPath) {
        // Stays null when the url is empty, no dot is found, or the connection fails before a name
        // is read.
        String extension = null;
        String contentDisposition = "";

        if (ResponseUtils.isNotEmpty(urlPath)) {
            HttpURLConnection con = null;
            try {
                URL url = new URL(urlPath); // 使用URL类处理地址
                con = (HttpURLConnection) url.openConnection();
                con.connect();
                con.getResponseCode();
                // Once the response is read, getURL gives the address after any redirects, so the
                // fallback uses the final path.
                url = con.getURL();

                contentDisposition = con.getHeaderField("Content-Disposition");

                if (!ResponseUtils.isNotEmpty(contentDisposition)) {
                    contentDisposition = url.getFile();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                /* Clean-up connection. */
                if (con != null) {
                    con.disconnect();
                }
            }

            if (ResponseUtils.isNotEmpty(contentDisposition)
                    && contentDisposition.contains(".")) {
                // Keeps the text after the last dot, cut at the first quote or semicolon:
                // attachment; filename="book.zip" gives zip.
                extension = contentDisposition.substring(
                        contentDisposition.lastIndexOf(".") + 1,
                        contentDisposition.length()).split("[\";]")[0];
            }
        }
        return extension;
    }
}
