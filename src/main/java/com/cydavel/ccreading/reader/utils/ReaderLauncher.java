/*
 * Opens books and book detail screens. Each reader entry point fills a new BookInfo with name,
 * apkName, paths, formatStyle, openType 3 and the id parsed from bookId, then calls
 * BaseReaderActivity.startReader. openReaderByChapter goes through openChapterChecked instead.
 * That method opens free chapters at once, but for paid ones it needs a stored token, looks up the
 * account and purchase state on a background thread and, back on the UI thread, opens the reader,
 * shows a pay dialog or sends the user to a top-up page. Both book-info methods start
 * BookInfoActivity with the id under the sybookid extra.
 */
package com.cydavel.ccreading.reader.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.cydavel.ccreader.R;
import com.cydavel.ccreader.codelib.io.ChannelUtils;
import com.cydavel.ccreader.codelib.prefs.PrefsHelper;
import com.cydavel.ccreader.data.AccountManager;
import com.cydavel.ccreader.data.UserAccount;
import com.cydavel.ccreader.model.BookInfo;
import com.cydavel.ccreader.ui.BaseReaderActivity;
import com.cydavel.ccreader.ui.UserInfoActivity;
import com.cydavel.ccreader.util.AuthFlowHelper;
import com.cydavel.ccreader.util.UserConfig;
import com.cydavel.ccreading.reader.activity.BookInfoActivity;
import com.cydavel.ccreading.reader.activity.LoginActivity;
import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.data.Chapter;
import com.cydavel.ccreading.reader.data.ChapterState;
import com.cydavel.ccreading.reader.b.ChapterLoader;
import com.cydavel.ccreading.reader.b.PayCallback;
import com.cydavel.codelib.crypto.hash.SignUtils;

public class ReaderLauncher {

	/**
	 * Passes xmlFile where the other entry points pass a chapter id, together with the caller's
	 * fromType.
	 */
	public static void openReaderFromSource(Activity activity, String name,
			String apkName, String unZipPath, String zipPath,
			String bookId,  String xmlFile, int fromType ,int formatStyle) {
		BookInfo bookInfo =new BookInfo();
		bookInfo.name=name;
		bookInfo.apkName=apkName;
		// A null or non-numeric bookId leaves bookInfo.id at its default; the parse error is only
		// printed, here and in the other entry points.
		if (bookId!=null) {
			try{
				bookInfo.id=Long.valueOf(bookId);
			}catch(NumberFormatException e){
				e.printStackTrace();
			}
		}
		bookInfo.zipPath=zipPath;
		bookInfo.unZipPath=unZipPath;
		bookInfo.openType=3;
		bookInfo.formatStyle=formatStyle;
		BaseReaderActivity.startReader(activity, bookInfo, xmlFile, fromType, true, false, false);
	}
	
	

	/**
	 * Runs the fee and purchase checks in openChapterChecked instead of starting the reader
	 * directly, so chapter must be non-null.
	 */
	public static void openReaderByChapter(Activity activity, String name,
			String apkName, String unZipPath, String zipPath,
			String bookId, Chapter chapter, int formatStyle) {
		BookInfo bookInfo =new BookInfo();
		bookInfo.name=name;
		bookInfo.apkName=apkName;
		if (bookId!=null) {
			try{
				bookInfo.id=Long.valueOf(bookId);
			}catch(NumberFormatException e){
				e.printStackTrace();
			}
		}
		bookInfo.zipPath=zipPath;
		bookInfo.unZipPath=unZipPath;
		bookInfo.openType=3;
		bookInfo.formatStyle=formatStyle;
		openChapterChecked(activity, bookInfo, chapter);
	}
	
	/**
	 * Starts the reader with a null chapter argument, a fromType of 1, and a different set of
	 * boolean flags from the other entry points.
	 */
	public static void openReaderPreview(Context context, String name,
			String apkName, String zipPath, String unZipPath, String channel,
			String bookId, String tryRead, int formatStyle) {
		BookInfo bookInfo =new BookInfo();
		bookInfo.name=name;
		bookInfo.apkName=apkName;
		if (bookId!=null) {
			try{
				bookInfo.id = Long.valueOf(bookId);
			}catch(NumberFormatException e){
				e.printStackTrace();
			}
		}
		bookInfo.zipPath=zipPath;
		bookInfo.unZipPath=unZipPath;
		bookInfo.openType=3;
		bookInfo.formatStyle=formatStyle;
		BaseReaderActivity.startReader(context, bookInfo, null, 1, false, true, false);
	}
	


	/**
	 * A feeFlag of "0" counts as free and opens at once; any other value needs a stored login
	 * token. feeFlag must be non-null, because equals is called on it.
	 */
	private static void  openChapterChecked(final Activity activity,final BookInfo bookInfo, final Chapter chapter) {
		if(chapter.getFeeFlag().equals("0")){
            BaseReaderActivity.startReader(activity,bookInfo,chapter.getChapterId(),1,true,false,false);
        }else {
			PrefsHelper prefsHelper=new PrefsHelper(activity);
			String token=prefsHelper.getString("token", "");
			// An empty token counts as not logged in: a toast is shown, LoginActivity is started
			// and no reader opens.
			if(token.equals("")){
                Toast.makeText(activity,"本章为收费内容，请登录后阅读！",1).show();
                activity.startActivity(new Intent(activity,LoginActivity.class));
			}else {
				// Set before the purchase query, so every reader start further down gets a book
				// marked as charged.
				bookInfo.isCharged=true;
				// The account lookup and purchase query run on this plain thread; each toast and
				// activity start is posted back with runOnUiThread so it runs on the UI thread.
				new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final UserAccount account = AccountManager.getInstance(activity).getCurrentAccount();
                        // A missing account and an empty feature_open_uid value both end the flow
                        // with the same toast.
                        if (account == null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity, "未正常登录！", 1)
                                            .show();
                                }
                            });
                            return;
                        }

                        final ChapterState chapterState;
                        String uid = account.getFeatureValue("feature_open_uid");
                        if (TextUtils.isEmpty(uid)) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity, "未正常登录！", 1)
                                            .show();
                                }
                            });
                            return;
                        }
                        // A null result is handled on the UI thread below.
                        chapterState = ChapterLoader.fetchPurchaseInfo(activity,
                                bookInfo.name, chapter.getChapterId(), uid);

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // null means the query failed, so nothing opens.
                                if (chapterState == null) {
                                    Toast.makeText(activity, "获取章节信息失败！", 1).show();
                                    return;
                                }

                                if (chapterState.isPurchased()) {
                                    BaseReaderActivity.startReader(activity, bookInfo, chapter.getChapterId(), 1,
                                            true, false, false);
                                    return;
                                }

                                String price = chapterState.getPriceType();
                                if (price == null) {
                                    price = "";
                                }
                                // A price type of "book" forces the whole-book flag on, which
                                // always leads to the pay dialog below.
                                if ("book".equals(price)) {
                                    if (!chapterState.isBookPurchase()) {
                                        chapterState.setBookPurchase(true);
                                    }
                                }
                                final UserConfig userConfig = UserConfig.getInstance(activity);

                                // The dialog is shown for a whole-book purchase, or when auto-buy
                                // is off and either the pay type is not remembered or none is
                                // stored. Example: auto-buy off, remembered, pay type "hf" skips
                                // the dialog and reaches the final reader start; auto-buy on
                                // without a whole-book purchase also skips it.
                                if (chapterState.isBookPurchase()
                                        || (!chapterState.isAutoBuy()
                                        && !userConfig.isRememberPayType())
                                        || (!chapterState.isAutoBuy() && (userConfig
                                        .getPayType() == null || "".equals(userConfig
                                        .getPayType())))) {

                                    UserAccount currentAccount = AccountManager
                                            .getInstance(activity)
                                            .getCurrentAccount();
                                    // The fifth argument is true only when the current account has
                                    // feature_cmcc_login and the stored pay type is not "mxb".
                                    AuthFlowHelper.showPayDialog(
                                            activity,
                                            chapter.getChapterName(),
                                            bookInfo.formatStyle,
                                            chapterState,
                                            currentAccount != null
                                                    && currentAccount
                                                    .hasFeature("feature_cmcc_login")
                                                    && !"mxb".equals(userConfig.getPayType()),
                                            new PayCallback() {
                                                @Override
                                                public void onPay(int entry, boolean refresh) {
                                                    // Entry 0 stores "mxb" and any other entry "hf" in
                                                    // UserConfig for the pay-type checks on later
                                                    // chapters, then the reader opens; cancelling opens
                                                    // nothing.
                                                    userConfig.setPayType(entry == 0 ? "mxb"
                                                            : "hf");
                                                    BaseReaderActivity.startReader(activity, bookInfo,
                                                            chapter.getChapterId(), 1, true, false, false);
                                                }

                                                @Override
                                                public void onCancel() {
                                                }
                                            });

                                    return;
                                }
                                // Without auto-buy, paying by "mxb" needs a balance of at least
                                // the price; a price of 30 against a balance of 20 shows the
                                // low-balance toast and opens the top-up page instead of the
                                // reader.
                                if (!chapterState.isAutoBuy() && "mxb".equals(userConfig
                                        .getPayType())
                                        && chapterState.getPrice() > chapterState.getBalance()) {
                                    Toast.makeText(activity, "虫币余额不足，请充值！", 1)
                                            .show();
                                    String channel = ChannelUtils.getMetaData(activity,
                                            "Dream_Reader_CHANNELID");
                                    String phone = AccountManager
                                            .getInstance(activity)
                                            .getCurrentAccount()
                                            .getFeatureValue("feature_open_uid");
                                    // The sign query parameter is computed over the channel, a
                                    // fixed string and the phone value taken from
                                    // feature_open_uid.
                                    String sign = SignUtils
                                            .sign(channel
                                                    + "YOUR_SIGN_SALT"
                                                    + phone);
                                    String url = ApiConfig.BASE_URL
                                            + "/topup.htm?CDId=" + channel
                                            + "&phone=" + phone
                                            + "&sign=" + sign;
                                    // UserInfoActivity receives the top-up URL, a channel value
                                    // from manifest meta-data under cm, the stored token and the
                                    // recharge title resource id.
                                    activity.startActivity(new Intent(activity,
                                            UserInfoActivity.class).putExtra("url",
                                            url).putExtra(
                                            "cm",
                                            ChannelUtils.getMetaData(activity,
                                                    "UMENG_CHANNEL"))
                                            .putExtra(
                                                    "token",
                                                    new PrefsHelper(activity)
                                                            .getString("token", ""))
                                            .putExtra("title", R.string.recharge));
                                    return;
                                } else {
                                    // Every remaining case opens the reader: auto-buy on, a pay
                                    // type other than "mxb", or enough balance.
                                    BaseReaderActivity.startReader(activity, bookInfo, chapter.getChapterId(), 1,
                                            true, false, false);
                                    return;
                                }
                            }
                        });
                    }
                }).start();
			}

       }
	}

	/**
	 * FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing BookInfoActivity in the task
	 * rather than stacking a new copy on top.
	 */
	public static void openBookInfo(Context context,String bookId){
		Intent intent=new Intent();
		intent.putExtra("sybookid",bookId);
		intent.setClass(context,BookInfoActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	/**
	 * Opens at chapterId with a fixed fromType of 1 and skips the fee checks that
	 * openReaderByChapter runs.
	 */
	public static void openReaderDirect(Context context, String channel,
										String apkName, String chapterId, String encode, String name,
										int fromType, int bookLength, String xmlFile, String zipPath, String unZipPath, String bookId, int formatStyle) {
		BookInfo bookInfo =new BookInfo();
		bookInfo.name=name;
		bookInfo.apkName=apkName;
		if (bookId!=null) {
			try{
				bookInfo.id=Long.valueOf(bookId);
			}catch(NumberFormatException e){
				e.printStackTrace();
			}
		}
		bookInfo.zipPath=zipPath;
		bookInfo.unZipPath=unZipPath;
		bookInfo.openType=3;
		bookInfo.formatStyle=formatStyle;
		BaseReaderActivity.startReader(context, bookInfo, chapterId, 1, true, false, false);
	}


	/**
	 * Same extra as openBookInfo, but no intent flags are set here.
	 */
	public  static void openBookInfoInNewTask(Context context,String bookId){
		Intent intent=new Intent();
		intent.putExtra("sybookid",bookId);
		intent.setClass(context,BookInfoActivity.class);
		context.startActivity(intent);
	}
}
