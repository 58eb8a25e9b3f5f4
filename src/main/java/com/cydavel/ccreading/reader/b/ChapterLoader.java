/*
 * Fetches chapter text and book catalogues from the server and keeps them as files under
 * ApiConfig.BOOK_DIR/<bookId>, all through static methods. downloadChapter posts a signed request,
 * turns the returned HTML into plain text, appends a trailer of '#'-delimited sort numbers and
 * writes <sort>.t. When the server reports state 1, it looks up the price with fetchPurchaseInfo,
 * calls the pay endpoint and repeats the same POST. loadCatalogue refreshes <bookId>.chap and then
 * always hands off to readCatalogue, so the file on disk is the state those two share.
 * deleteChapterFiles removes entries given as paths relative to the book directory.
 */
package com.cydavel.ccreading.reader.b;

import android.content.Context;
import android.text.TextUtils;

import com.cydavel.ccreader.codelib.prefs.PrefsHelper;
import com.cydavel.ccreading.reader.utils.DeviceUtils;
import com.cydavel.ccreader.codelib.io.FileUtils;
import com.cydavel.ccreader.codelib.io.ResponseUtils;
import com.cydavel.ccreader.codelib.io.ChannelUtils;
import com.cydavel.ccreader.codelib.io.NetworkUtils;
import com.cydavel.ccreader.data.AccountManager;
import com.cydavel.ccreader.data.UserAccount;
import com.cydavel.ccreader.ui.BookReaderActivity;
import com.cydavel.ccreading.reader.hash.Md5Utils;
import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.data.Chapter;
import com.cydavel.ccreading.reader.data.ChapterState;
import com.cydavel.ccreading.reader.utils.FormatUtils;
import com.cydavel.ccreading.reader.utils.HttpClientUtil;
import com.cydavel.ccreading.reader.utils.LogUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads chapter texts and catalogues from the book server and caches them on disk.
 */
public class ChapterLoader {

    public ChapterLoader() {
    }

    /**
     * Returns 1 when a cached file is kept or new text was written, and -3 when the first
     * response's flag is "3" or the pay call answers with a nonzero flag. Every other exit returns
     * -1: "NO" or invalid JSON, other flags, no token or account, and JSONException. Along the way
     * it mutates the passed Chapter (price, free, pay way, pay state, downloaded), so callers
     * should read those fields after the call.
     */
    public static int downloadChapter(Context context, Chapter chapter, String paymentType, boolean isNecessity, ChapterState chapterState) {
        int result = -1;
        // Example: bookId "123" and chapter sort "7" give BOOK_DIR/123/7.t; the same path is
        // written on both success branches.
        String chapterFile = ApiConfig.BOOK_DIR + "/" + chapter.getBookId() + "/" + chapter.getChapterSort() + ".t";
        File file = new File(chapterFile);

        // isNecessity forces a network fetch even when the chapter file is already cached;
        // otherwise an existing file short-circuits to the else branch.
        if (isNecessity || !file.exists()) {
            //创建文件夹
            String bookDir = ApiConfig.BOOK_DIR + "/" + chapter.getBookId();
            // The book directory must exist before FileUtils.writeFile is reached on either
            // success branch.
            FileUtils.makeDirs(bookDir);
            //获取书的内容
            PrefsHelper preferenceUtil = new PrefsHelper(context);
            String bookURL = ApiConfig.SERVER_URL + "/book/contentbook";
            String channelID = ChannelUtils.getMetaData(context, "Dream_Reader_CHANNELID");
            String phoneNum = preferenceUtil.getString("login_phonenum", "");
            //请求参数
            List<NameValuePair> params3 = new ArrayList<NameValuePair>();
            params3.add(new BasicNameValuePair("bookid", chapter.getBookId()));
            params3.add(new BasicNameValuePair("cataloguesort", chapter.getChapterSort()));
            params3.add(new BasicNameValuePair("facility", DeviceUtils.getDeviceId(context)));
            params3.add(new BasicNameValuePair("network", NetworkUtils.getNetworkType(context)));
            params3.add(new BasicNameValuePair("CDId", channelID));
            params3.add(new BasicNameValuePair("phone", phoneNum));
            params3.add(new BasicNameValuePair("payWay", paymentType));
            // The signature is the MD5 of channelID, a fixed salt string, the phone number and the
            // chapter sort, concatenated in exactly that order; reordering the parts changes the
            // digest.
            params3.add(new BasicNameValuePair("sign", Md5Utils.stringMd5(channelID + "YOUR_SIGN_SALT" + phoneNum + chapter.getChapterSort())));
            //发送请求
            String jsonString = null;
            JSONObject jsonObject = null;
            jsonString = HttpClientUtil.httpPostEncoded(bookURL, context, params3);
            // HttpClientUtil signals a failed request with the literal "NO". Checking for it and
            // for JSON validity before parsing keeps those cases out of the JSONException handler
            // and returns -1 directly.
            if (jsonString.equals("NO") || !ResponseUtils.isValidJson(jsonString)) return result;
            try {
                jsonObject = new JSONObject(jsonString);
                JSONObject head = jsonObject.getJSONObject("head");
                String flag = head.getString("flag");
                // Flag "0" means content follows. "3" returns -3 without touching the chapter, "4"
                // stores the server's desc as the chapter's pay state, and any other flag is only
                // logged; all of these except "3" return -1.
                if (!flag.equals("0")) {
                    if (flag.equals("3")) {
                        LogUtil.logTagged("ReaderDebug", "虫币余额不足！！！");
                        return -3;
                    }
                    if (flag.equals("4")) {
                        LogUtil.logTagged("ReaderDebug", "支付方式不支持：" + head.optString("desc"));
                        chapter.setPayState(head.optString("desc"));
                    } else {
                        LogUtil.logTagged("ReaderDebug", "下载内容失败" + head.optString("desc"));
                    }
                    return result;
                }
                JSONObject content = jsonObject.getJSONObject("content");
                JSONObject newbook = content.getJSONObject("book");

                String previous = newbook.getString("precataloguesort") == null ?
                        "0" : newbook.getString("precataloguesort");
                String next = newbook.getString("nextcataloguesort") == null ?
                        "0" : newbook.getString("nextcataloguesort");
                String last = newbook.getString("cataloguesort") == null ?
                        "0" : newbook.getString("cataloguesort");
                // contentstr holds the server's numeric bookid as text, not chapter content. It
                // becomes the MiguBookId, the last trailer field and the bookId passed to
                // fetchPurchaseInfo.
                String contentstr = "" + newbook.getLong("bookid");
                int chapterId = newbook.getInt("id");
                // State 0 marks the chapter free. Every state other than 1 is treated as readable
                // and saved at once, while state 1 drops to the purchase path below.
                int state = content.getInt("state");
                if (state == 0) {
                    chapter.setPrice("0");
                    chapter.setFree(true);
                }
                if (state != 1) {
                    chapter.setMiguBookId(contentstr);
                    chapter.setMiguChapterSort(last);
                    chapter.setCouponAccount("");
                    chapter.setCouponPassword("");
                    chapter.setPayWay("");

                    if (TextUtils.isEmpty(chapter.getPayWay())) {
                        chapter.setPayWay(paymentType);
                    } else {
                        paymentType = chapter.getPayWay();
                    }

                    // Cleanup order matters. &nbsp; becomes a space, then <br/>, <p> and <p/>
                    // become newlines, then a single whitespace after each newline is dropped, and
                    // only then are the remaining tags stripped before trimSpaces. Example:
                    // "a<br/> b<i>c</i>" becomes "a\n b<i>c</i>", then "a\nb<i>c</i>", then
                    // "a\nbc". Running the catch-all tag removal first would erase the line
                    // breaks.
                    String chapterContent = FormatUtils.trimSpaces(content.getString("content").replace("&nbsp;", " ")
                            .replaceAll("<\\s?br\\s?/>", "\n")
                            .replaceAll("<\\s?p\\s?>", "\n")
                            .replaceAll("<\\s?p\\s?/>", "\n")
                            .replaceAll("\n\\s?", "\n")
                            .replaceAll("<([^>]*)>", ""));
                    StringBuffer sb = new StringBuffer(chapterContent);

                    // Trailer format is #prev##next##last##bookid#. With prev 6, next 8, last 7
                    // and bookid 123, the stored text ends in "#6##8##7##123#", so whatever reads
                    // .t files must strip this suffix.
                    chapterContent = sb.append("#" + previous + "#" + "#" + next + "#" + "#" + last + "#" + "#" + contentstr + "#").toString();
                    LogUtil.logTagged("ReaderDebug", "通过" + paymentType + "从自己服务器下载：(" + chapter.getBookId() + ", " + chapter.getChapterSort() + "),有内容");
                    if (chapterContent != null) {
                        LogUtil.logTagged("ReaderDebug", "通过" + paymentType + "从自己服务器下载：(" + chapter.getBookId() + ", " + chapter.getChapterSort() + "),成功");
                        LogUtil.logTagged("ReaderDebug", "通过" + paymentType + "自己服务器有内容：(" + chapter.getBookId() + ", " + chapter.getChapterSort() + "),获得咪咕章节(" + chapter.getMiguBookId() + "," + chapter.getMiguChapterSort() + ")获得书券账号(" + chapter.getCouponAccount() + "," + chapter.getCouponPassword() + ")");
                        LogUtil.logTagged("ReaderDebug", "通过" + paymentType + "自己服务器有内容：(" + chapter.getBookId() + ", " + chapter.getChapterSort() + "),支付状态：" + chapter.getPayState());
                        // Marking the chapter downloaded happens just before the file write, on
                        // the same path that returns 1.
                        chapter.setDownloaded("1");
                        FileUtils.writeFile(chapterFile, chapterContent.getBytes(), false);
                        result = 1;
                    } else {
                        return result;
                    }
                    return result;
                }

                // 章节需要购买：先支付，再重新请求内容
                if (!chapter.getNeedPay().equals("0") && BookReaderActivity.config.getString("token", "").equals("")) {
                    return result;
                }
                UserAccount account = AccountManager.getInstance(context).getUser();
                if (account == null) {
                    return result;
                }
                String openUid = account.getValue("feature_open_uid");
                if (TextUtils.isEmpty(openUid)) {
                    return result;
                }
                // The open uid goes to fetchPurchaseInfo as its userId, where it is sent as the
                // phone parameter; the returned price feeds the pay request.
                ChapterState purchaseInfo = fetchPurchaseInfo(context, contentstr, chapter.getChapterSort(), openUid);
                if (purchaseInfo == null) {
                    return result;
                }
                // Unlike the content request, this signature covers only channelID, the salt and
                // the book id. The chapter is identified by the server's numeric id taken from the
                // first response.
                String payResult = HttpClientUtil.httpGet(context,
                        ApiConfig.SERVER_URL + "/book/pay?goods=" + chapter.getBookId() + "&ctimid=" + chapterId
                                + "&phone=" + phoneNum + "&price=" + purchaseInfo.getPrice() + "&CDId=" + channelID + "&sign="
                                + Md5Utils.stringMd5(channelID + "YOUR_SIGN_SALT" + chapter.getBookId()), 0L, null);
                if (payResult.equals("NO") || !ResponseUtils.isValidJson(payResult)) {
                    return result;
                }
                // Any nonzero pay flag is reported as -3, the same code the first response uses
                // for flag "3".
                if (!new JSONObject(payResult).getJSONObject("head").getString("flag").equals("0")) {
                    return -3;
                }
                // After a successful payment the original POST is repeated to fetch the
                // now-purchased content.
                jsonString = HttpClientUtil.httpPostEncoded(bookURL, context, params3);
                if (jsonString.equals("NO") || !ResponseUtils.isValidJson(jsonString)) {
                    return result;
                }
                JSONObject paidJson = new JSONObject(jsonString);
                JSONObject paidHead = paidJson.getJSONObject("head");
                // Unlike the first pass, the retry saves the content whatever the state is. State
                // 1 here sets price "0" and free false, while state 0 sets free true.
                if (paidHead.getString("flag").equals("0")) {
                    JSONObject paidContent = paidJson.getJSONObject("content");
                    JSONObject paidBook = paidContent.getJSONObject("book");

                    String paidPrevious = paidBook.getString("precataloguesort") == null ?
                            "0" : paidBook.getString("precataloguesort");
                    String paidNext = paidBook.getString("nextcataloguesort") == null ?
                            "0" : paidBook.getString("nextcataloguesort");
                    String paidLast = paidBook.getString("cataloguesort") == null ?
                            "0" : paidBook.getString("cataloguesort");
                    String paidBookId = "" + paidBook.getLong("bookid");
                    int paidState = paidContent.getInt("state");
                    if (paidState == 0) {
                        chapter.setPrice("0");
                        chapter.setFree(true);
                    }
                    if (paidState == 1) {
                        chapter.setPrice("0");
                        chapter.setFree(false);
                    }
                    chapter.setMiguBookId(paidBookId);
                    chapter.setMiguChapterSort(paidLast);
                    chapter.setCouponAccount("");
                    chapter.setCouponPassword("");
                    chapter.setPayWay("");

                    if (TextUtils.isEmpty(chapter.getPayWay())) {
                        chapter.setPayWay(paymentType);
                    } else {
                        paymentType = chapter.getPayWay();
                    }

                    String paidChapterContent = FormatUtils.trimSpaces(paidContent.getString("content").replace("&nbsp;", " ")
                            .replaceAll("<\\s?br\\s?/>", "\n")
                            .replaceAll("<\\s?p\\s?>", "\n")
                            .replaceAll("<\\s?p\\s?/>", "\n")
                            .replaceAll("\n\\s?", "\n")
                            .replaceAll("<([^>]*)>", ""));
                    StringBuffer paidSb = new StringBuffer(paidChapterContent);

                    paidChapterContent = paidSb.append("#" + paidPrevious + "#" + "#" + paidNext + "#" + "#" + paidLast + "#" + "#" + paidBookId + "#").toString();
                    LogUtil.logTagged("ReaderDebug", "通过" + paymentType + "从自己服务器下载：(" + chapter.getBookId() + ", " + chapter.getChapterSort() + "),有内容");
                    if (paidChapterContent != null) {
                        LogUtil.logTagged("ReaderDebug", "通过" + paymentType + "从自己服务器下载：(" + chapter.getBookId() + ", " + chapter.getChapterSort() + "),成功");
                        LogUtil.logTagged("ReaderDebug", "通过" + paymentType + "自己服务器有内容：(" + chapter.getBookId() + ", " + chapter.getChapterSort() + "),获得咪咕章节(" + chapter.getMiguBookId() + "," + chapter.getMiguChapterSort() + ")获得书券账号(" + chapter.getCouponAccount() + "," + chapter.getCouponPassword() + ")");
                        LogUtil.logTagged("ReaderDebug", "通过" + paymentType + "自己服务器有内容：(" + chapter.getBookId() + ", " + chapter.getChapterSort() + "),支付状态：" + chapter.getPayState());
                        chapter.setDownloaded("1");
                        FileUtils.writeFile(chapterFile, paidChapterContent.getBytes(), false);
                        return 1;
                    }
                    return result;
                }
                if (flag.equals("3")) {
                    LogUtil.logTagged("ReaderDebug", "虫币余额不足！！！");
                    return -3;
                }
                if (flag.equals("4")) {
                    LogUtil.logTagged("ReaderDebug", "支付方式不支持：" + paidHead.optString("desc"));
                    chapter.setPayState(head.optString("desc"));
                    return result;
                }
                LogUtil.logTagged("ReaderDebug", "下载内容失败" + paidHead.optString("desc"));
                return result;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // An existing chapter file counts as success without any network access.
            result = 1;
        }
        return result;
    }

    /**
     * Queries the same contentbook endpoint with a GET query string and converts the answer into a
     * ChapterState. It returns null on "NO", invalid JSON, a nonzero flag or a JSONException.
     */
    public static ChapterState fetchPurchaseInfo(Context context, String bookId, String cataloguesort, String userId) {
        String channelId = ChannelUtils.getMetaData(context, "Dream_Reader_CHANNELID");
        String uri = ApiConfig.SERVER_URL + "/book/contentbook?" +
                "bookid=" + bookId + "&cataloguesort=" + cataloguesort + "&phone=" + userId + "&CDId=" + channelId + "&sign="
                + Md5Utils.stringMd5(channelId + "YOUR_SIGN_SALT" + bookId);
        String result = HttpClientUtil.httpGet(context, uri, 0L, null);
        ChapterState chapterState = null;
        if (result.equals("NO") || !ResponseUtils.isValidJson(result)) {
            return null;
        }
        try {
            JSONObject resJson = new JSONObject(result);
            JSONObject head = resJson.getJSONObject("head");
            if (head.getString("flag").equals("0")) {
                JSONObject content = resJson.getJSONObject("content");
                JSONObject newbook = content.getJSONObject("book");
                newbook.getInt("id");
                int state = content.getInt("state");
                content.optInt("price");
                int toll = content.optInt("toll");
                String chapterType = null;

                // The toll value picks the type label: 3 gives "book", 1 gives "chapter", and
                // every other value, including a missing toll (optInt yields 0), gives "wordsNum".
                if (toll == 3) {
                    chapterType = "book";
                } else if (toll == 1) {
                    chapterType = "chapter";
                } else {
                    chapterType = "wordsNum";
                }

                // Both branches read money and offprice and differ only in the last two boolean
                // arguments: state 1 passes false, false and every other state passes true, true.
                if (state == 1) {
                    int coin = content.optInt("money");
                    int rmb = content.optInt("offprice");
                    chapterState = new ChapterState(
                            coin,
                            rmb,
                            content.optInt("price", rmb),
                            chapterType,
                            true,
                            false,
                            false
                    );

                } else {
                    int count = content.optInt("money");
                    int rmb = content.optInt("offprice");
                    chapterState = new ChapterState(
                            count,
                            rmb,
                            content.optInt("price", rmb),
                            chapterType,
                            true,
                            true,
                            true
                    );
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return chapterState;
    }

    /**
     * Refreshes the cached catalogue and returns the parsed chapter list. When the cache file
     * exists and is non-empty, its modification time and text are passed to httpGet; otherwise 0
     * and null are passed.
     */
    public static ArrayList<Chapter> loadCatalogue(Context context, String bookID) {

        long time = 0;
        String oldcontent = null;
        File file = new File(ApiConfig.BOOK_DIR + "/" + bookID + "/" + bookID + ".chap");
        String filePath = ApiConfig.BOOK_DIR + "/" + bookID + "/" + bookID + ".chap";
        if (file.exists() && file.length() != 0) {
            time = file.lastModified();
            try {
                oldcontent = FileUtils.readFile(filePath);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // pageSize 10000 asks for the whole catalogue in a single page.
        String bookURL = ApiConfig.SERVER_URL + "/book/cataloguebook?" + "bookid=" + bookID + "&pageNo=1&pageSize=10000";

        String newcontent = HttpClientUtil.httpGet(context, bookURL, time, oldcontent);
        // The file is rewritten only when the request succeeded and the body differs from the
        // cached text. On "NO" the old file stays and is parsed below.
        if (!newcontent.equals("NO")) {
            if (!newcontent.equals(oldcontent)) {
                try {
                    FileUtils.makeDirs(ApiConfig.BOOK_DIR + "/" + bookID);
                    FileUtils.writeFile(filePath, newcontent.getBytes("utf-8"), false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Parsing always comes from disk, so fresh and cached catalogues go through the same code,
        // and a failed write leaves the previous file to be read.
        return readCatalogue(bookID);
    }

    /**
     * Expects content.book as an array of volumes, each holding a catalogue array, and flattens
     * all of them in order into one list. Every chapter starts unread, not downloaded and with an
     * empty remark.
     */
    public static ArrayList<Chapter> readCatalogue(String bookID) {
        String filePath = ApiConfig.BOOK_DIR + "/" + bookID + "/" + bookID + ".chap";
        ArrayList<Chapter> chaptersList = new ArrayList<>();
        try {
            String newcontent = FileUtils.readFile(filePath);
            JSONObject volumesdata = new JSONObject(newcontent);
            JSONObject volumesobj = volumesdata.getJSONObject("content");
            JSONArray volumes = volumesobj.getJSONArray("book");

            for (int j = 0; j < volumes.length(); j++) {
                JSONObject volume = volumes.getJSONObject(j);
                // The value is discarded, but a volume without a "volume" key still throws and
                // sends control to the catch block.
                volume.getString("volume");
                JSONArray catalogue = volume.getJSONArray("catalogue");
                for (int i = 0; i < catalogue.length(); i++) {
                    Chapter chapter = new Chapter();
                    JSONObject data = catalogue.getJSONObject(i);
                    chapter.setChapterName(data.getString("cataloguename"));
                    chapter.setChapterSort("" + data.getLong("cataloguesort"));
                    // Only paystate 2 marks a chapter as needing payment. Example: paystate 2
                    // gives needPay "1", while paystate 0 or 1 gives "0".
                    chapter.setNeedPay("" + (data.getInt("paystate") == 2 ? 1 : 0));
                    chapter.setReadState("0");
                    chapter.setDownloaded("0");
                    chapter.setRemark("");
                    chapter.setBookId(bookID);
                    chaptersList.add(chapter);
                }
            }
        } catch (Exception e) {
            // Any failure deletes the .chap file so the next loadCatalogue cannot reuse it. The
            // list is still returned, holding whatever chapters were added before the error, which
            // is an empty list if the read itself failed.
            e.printStackTrace();
            String deldir = ApiConfig.BOOK_DIR + "/" + bookID + "/" + bookID + ".chap";
            FileUtils.clean(new File(deldir), 2);
        }
        return chaptersList;
    }

    /**
     * Each entry is a path relative to ApiConfig.BOOK_DIR, for example "123/7.t" for a chapter
     * file or "123" for a whole book directory.
     */
    public static void deleteChapterFiles(ArrayList<String> chapterList) {
        for (int index = 0; index < chapterList.size(); index++) {
            File file = new File(ApiConfig.BOOK_DIR + "/" + chapterList.get(index));
            FileUtils.clean(file, 1);
        }
    }
}
