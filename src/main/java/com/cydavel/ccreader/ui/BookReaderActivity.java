/*
 * Shows a book one chapter at a time on top of BaseReaderActivity, reading text from per-chapter
 * files and settling payment before a charged chapter is shown. loadChapter makes sure the catalog
 * is loaded, then startLoadTask runs loadChapterInternal on a LoadTask; that calls
 * fetchChapterContent, which checks login and purchase state, downloads the chapter file when
 * needed, detects its charset and splits it into TextElement ranges of one BookContent. Each
 * exception fetchChapterContent throws becomes a result code plus a follow-up: login screen, pay
 * dialog, billing download, recharge dialog or error. The catalog, chapterIndex, payInfo, unlocked
 * and loadingChapter fields are shared between the UI thread, the load task and the executor pool.
 * Alongside reading, onResume asks the server for the time already read and a one-second timer
 * counts toward 1800 seconds, while a battery receiver registered in onResume and dropped in
 * onPause keeps the bottom bar's icon current.
 */
package com.cydavel.ccreader.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.cydavel.async.LoadTask;
import com.cydavel.async.LoadTaskImpl;
import com.cydavel.billing.BillingManager;
import com.cydavel.billing.BillingRequest;
import com.cydavel.ccreader.R;
import com.cydavel.ccreader.codelib.io.ChannelUtils;
import com.cydavel.ccreader.codelib.io.FileUtils;
import com.cydavel.ccreader.codelib.io.NetworkUtils;
import com.cydavel.ccreader.codelib.prefs.PrefsHelper;
import com.cydavel.ccreader.data.AccountManager;
import com.cydavel.ccreader.data.UserAccount;
import com.cydavel.ccreader.model.Bookmark;
import com.cydavel.ccreader.util.AuthFlowCallback;
import com.cydavel.ccreader.util.AuthFlowHelper;
import com.cydavel.ccreader.util.ReadTheme;
import com.cydavel.ccreader.util.UserConfig;
import com.cydavel.ccreader.widgets.AbsBaseReadView;
import com.cydavel.ccreader.widgets.BookReaderView;
import com.cydavel.ccreader.widgets.CustomDigitalClock;
import com.cydavel.ccreading.reader.activity.LoginActivity;
import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.data.Chapter;
import com.cydavel.ccreading.reader.data.ChapterState;
import com.cydavel.ccreading.reader.data.OrderRequest;
import com.cydavel.ccreading.reader.b.ChapterLoader;
import com.cydavel.ccreading.reader.b.PayCallback;
import com.cydavel.ccreading.reader.task.AutoPayTask;
import com.cydavel.ccreading.reader.task.ResidenceTimeMessageTask;
import com.cydavel.ccreading.reader.task.SbccTask;
import com.cydavel.ccreading.reader.utils.DeviceUtils;
import com.cydavel.ccreading.reader.utils.LogUtil;
import com.cydavel.ccreading.reader.utils.PostRequestHelper;
import com.cydavel.ccreading.reader.utils.StatsReporter;
import com.cydavel.codelib.crypto.hash.SignUtils;
import com.cydavel.model.TextElement;
import com.cydavel.core.exception.ChapterErrorException;
import com.cydavel.core.exception.ChapterNeedBuyException;
import com.cydavel.core.exception.ChapterNeedDownloadException;
import com.cydavel.core.exception.ChapterNeedPayException;
import com.cydavel.core.exception.ChapterNotFoundException;
import com.cydavel.core.exception.ChapterPaidException;
import com.cydavel.core.exception.InsufficientCoinException;
import com.cydavel.model.book.data.BookContent;
import com.zhy.m.permission.MPermissions;
import com.zhy.m.permission.PermissionDenied;
import com.zhy.m.permission.PermissionGrant;
import org.mozilla.universalchardet.UniversalDetector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class BookReaderActivity extends BaseReaderActivity{

	/**
	 * Preferences holding the stored token, login phone number and billing channel; static and
	 * replaced by each onCreate, so every instance reads the one created last.
	 */
	public static PrefsHelper config;
	/**
	 * Battery drawables indexed as [read theme 0..4][charge tenths 0..10]; columns 0 and 1 hold
	 * the same lowest icon and row 3 repeats row 0. Example: theme 2 at 73% gives tenth 7, the
	 * green level 7 icon.
	 */
	private static final int[][] batteryIcons = {
		{R.drawable.battery_level_1, R.drawable.battery_level_1, R.drawable.battery_level_2, R.drawable.battery_level_3, R.drawable.battery_level_4, R.drawable.battery_level_5, R.drawable.battery_level_6, R.drawable.battery_level_7, R.drawable.battery_level_8, R.drawable.battery_level_9, R.drawable.battery_level_10},
		{R.drawable.cyan_battery_level_1, R.drawable.cyan_battery_level_1, R.drawable.cyan_battery_level_2, R.drawable.cyan_battery_level_3, R.drawable.cyan_battery_level_4, R.drawable.cyan_battery_level_5, R.drawable.cyan_battery_level_6, R.drawable.cyan_battery_level_7, R.drawable.cyan_battery_level_8, R.drawable.cyan_battery_level_9, R.drawable.cyan_battery_level_10},
		{R.drawable.green_battery_level_1, R.drawable.green_battery_level_1, R.drawable.green_battery_level_2, R.drawable.green_battery_level_3, R.drawable.green_battery_level_4, R.drawable.green_battery_level_5, R.drawable.green_battery_level_6, R.drawable.green_battery_level_7, R.drawable.green_battery_level_8, R.drawable.green_battery_level_9, R.drawable.green_battery_level_10},
		{R.drawable.battery_level_1, R.drawable.battery_level_1, R.drawable.battery_level_2, R.drawable.battery_level_3, R.drawable.battery_level_4, R.drawable.battery_level_5, R.drawable.battery_level_6, R.drawable.battery_level_7, R.drawable.battery_level_8, R.drawable.battery_level_9, R.drawable.battery_level_10},
		{R.drawable.red_battery_level_1, R.drawable.red_battery_level_1, R.drawable.red_battery_level_2, R.drawable.red_battery_level_3, R.drawable.red_battery_level_4, R.drawable.red_battery_level_5, R.drawable.red_battery_level_6, R.drawable.red_battery_level_7, R.drawable.red_battery_level_8, R.drawable.red_battery_level_9, R.drawable.red_battery_level_10},
	};

	private BookReaderView readerView;
	private ImageView batteryIcon;
	private View bottomLayout;
	private CustomDigitalClock clockView;
	/**
	 * Track and fill of the reading progress bar; onPageProgress resizes the fill's width on each
	 * page.
	 */
	private ImageView progressBg, progressBar;
	TextView progressText;//阅读进度
	/**
	 * Null while paused: onPause unregisters and clears it, and onResume builds and registers a
	 * new one.
	 */
	private BroadcastReceiver batteryReceiver;	//电池广播接收器

	/**
	 * Ticks once a second after the server reports under 30 minutes read; cancelled in onPause, in
	 * onResume before the next query, and when the count passes 1800.
	 */
	private Timer timer = null;
	/**
	 * Static, so the count carries across instances; seeded from the server's minutes times 60 and
	 * incremented on the timer thread.
	 */
	private static int readSeconds = 0;
	/**
	 * Start of the current visible session, paired with the current time in each StatsReporter
	 * call.
	 */
	private long resumeTime;
	private RequestQueue requestQueue;
	private LoadTask loadTask;
	/**
	 * Reported by isPageTurnLocked; starts false.
	 */
	private boolean forceLoad = false;
	/**
	 * Pool of five threads created in onCreate, used for catalog loading, payment calls, billing
	 * downloads and prefetching.
	 */
	private ExecutorService executor;
	/**
	 * Cached purchase state; fetchChapterContent reuses it across chapters only for a "book"
	 * purchase that needs no further buy, and refetches it otherwise.
	 */
	private ChapterState payInfo = null;
	/**
	 * Null until loaded by loadChapter, fetchChapterContent or restoreBookmark; loadChapter and
	 * restoreBookmark also set maxChapterIndex to its size minus one.
	 */
	ArrayList<Chapter> catalog;
	/**
	 * Index of the chapter on screen, written when fetchChapterContent succeeds and reset to 0 by
	 * resetReadPosition; progress, bookmarks and previous/next turns read it.
	 */
	private int chapterIndex;
	private String chapterName;
	//采用正在加载章节状态表示
	private boolean loadingChapter = false;

	/**
	 * Receives the timer's message 1 each second. Once readSeconds passes 1800 it stops the timer,
	 * reports the session so far and asks the server again through ResidenceTimeMessageTask, whose
	 * reply goes to timeRequestHandler.
	 */
	final Handler timerHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Strictly greater, so from a seed of 1740 (29 minutes) the branch first runs on
				// the 61st tick.
				if(readSeconds > 1800){
					timer.cancel();

					long currentTime = System.currentTimeMillis();
					StatsReporter.reportStats(BookReaderActivity.this, resumeTime, currentTime, 13, bookInfo.bookId);
					String channelId = ChannelUtils.getMetaData(BookReaderActivity.this, "Dream_Reader_CHANNELID");
					ConcurrentHashMap<String , String > params = new ConcurrentHashMap<String , String>();
					params.put("CDId", channelId);
					params.put("pid","13");
					new Thread(new ResidenceTimeMessageTask(BookReaderActivity.this,timeRequestHandler,params)).start();
				}
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Parses the reading-time reply as JSON. A head.flag of "0" carries content.time in minutes
	 * and may start the timer, "1" shows the thirty-minute reward toast, and anything else is only
	 * logged.
	 */
	private Handler timeRequestHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			LogUtil.log("查看"+msg.obj);
			// Replies that arrive after the activity started finishing are dropped, so no timer
			// starts for a closing screen.
			if (isFinishing()) return;
			switch (msg.what) {
				case 1:
					try {
						JSONObject response = new JSONObject((String)msg.obj);
						JSONObject head = response.getJSONObject("head");
						LogUtil.log("登录:" + head.getString("flag"));

						String flag = head.getString("flag");

						if(flag.equals("0")) {
							JSONObject content = response.optJSONObject("content");
							if (content != null) {
								int readMinutes = content.optInt("time");
								Log.e("=========run()********", "Server return: " + readMinutes);

								if (readMinutes < 30) {//判断是否已阅读30分钟
									// Example: a time of 12 seeds 720 seconds and starts a timer
									// whose first tick comes after 1 s; a time of 30 or more
									// starts nothing.
									readSeconds = readMinutes * 60;

									if(readSeconds < 1800){//小于指定时间
										// A fresh Timer each time; the previous one was cancelled
										// before this query was sent.
										timer = new Timer();
										timer.schedule(new TimerTask() {
											public void run() {
												// Runs on the Timer's own thread; the message moves
												// the 1800-second check back to timerHandler's
												// thread.
												readSeconds++;

												Message msg = new Message();
												msg.what = 1;
												timerHandler.sendMessage(msg);
											}
										}, 1000, 1000); // 延时1000ms后执行，1000ms执行一次

									}

								}
							}else{
								Log.e("BookReaderActivity","Request Timer Interface Error");
							}
						}else if(flag.equals("1")) {
							Toast.makeText(BookReaderActivity.this, "已阅读30分钟，畅读好礼+1天", Toast.LENGTH_LONG).show();
						}else{
							Log.e("=========run()********", "Server Respone flag value:"+flag);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				default:
					break;
			}
		}
	};

	private void resetState(){
	}


	/**
	 * Sends chapter text with a SignUtils signature over the channel id, a fixed key string and
	 * the chapter id joined together. SbccTask gets no handler, so its reply is not handled here.
	 */
	private void uploadContent(String chapterId, String content) {
		String channelId = ChannelUtils.getMetaData(this, "Dream_Reader_CHANNELID");
		ConcurrentHashMap<String , String > params = new ConcurrentHashMap<String , String>();
		params.put("CDId", channelId);
		params.put("chapterId", chapterId);
		params.put("content", content);
		params.put("sign", SignUtils.sign(channelId + "YOUR_SIGN_KEY" + chapterId));
		new Thread(new SbccTask(this, null, params)).start();
	}

	/**
	 * Synchronous wrapper used by restoreBookmark. It returns true for results 1 (shown), 0
	 * (handed to a dialog, download or pending payment), 4 (login needed) and 5 (recharge). It
	 * returns false for -1, 2 and 3, including the ChapterErrorException path, which falls through
	 * to 2.
	 */
	final boolean tryLoadChapter(int chapterIndex, int wordPosition, boolean lastPage, boolean fade) {
		int result = loadChapterInternal(chapterIndex, wordPosition, lastPage, fade);
		return result == 1 || result == 0 || result == 4 || result == 5;
	}

	private void stopLoadTask() {
		if (loadTask != null) {
			loadTask.cancel();
		}
	}

	/**
	 * Recolors the clock, progress text and progress bar from the current read theme.
	 */
	private void applyReadingTheme(){
		int theme = ReadTheme.getReadTheme(this);
		clockView.setTextColor(ReadTheme.getTextColor(theme));
		progressText.setTextColor(ReadTheme.getTextColor(theme));
		progressBg.setBackgroundColor(ReadTheme.getProgressBgColor(theme));
		progressBar.setBackgroundColor(ReadTheme.getProgressColor(theme));
		// Re-registering for the sticky ACTION_BATTERY_CHANGED makes the system deliver the
		// current battery state at once, so the icon is redrawn in the new theme's color. While
		// paused the receiver is null and nothing happens.
		if(batteryReceiver != null){
			unregisterReceiver(batteryReceiver);
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
			registerReceiver(batteryReceiver, intentFilter);
		}
	}

	/**
	 * Runs off the UI thread and maps fetchChapterContent's outcome to a code: -1 finishing, 1
	 * shown, 0 passed to a dialog, download or pending payment, 4 login needed, 5 recharge, 3
	 * other failure, and 2 for null content or a ChapterErrorException.
	 */
	private int loadChapterInternal(int chapterIndex, int wordPosition, boolean lastPage, boolean fade) {
		// Clamps into [0, maxChapterIndex]: with 10 chapters (max 9), -1 becomes 0 and 12 becomes
		// 9.
		if (chapterIndex < 0) {
			chapterIndex = 0;
		}
		else if(chapterIndex > maxChapterIndex) {
			chapterIndex = maxChapterIndex;
		}
		// Before anything has loaded, the previous index equals the new one, so onPageChanged sees
		// no chapter change on first open.
		final int prevIndex = loaded? this.chapterIndex : chapterIndex;
		final int newIndex = chapterIndex;
		// Word positions start at 1; 0 or a negative value is raised to 1.
		if (wordPosition < 1) {
			wordPosition = 1;
		}
		try {
			BookContent content = fetchChapterContent(chapterIndex);
			// A finishing activity gets no view update even though the content was fetched.
			if (isFinishing()) {
				return -1;
			}
			if (content != null) {
				readerView.loadContent(content, lastPage, wordPosition, fade);
				// The page refresh and the chapter-change callback are posted to the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						refreshPage();
						onPageChanged(prevIndex, newIndex);
					}
				});
				loadingChapter = false;
				return 1;
			}
		}
		catch (ChapterNotFoundException e) {
			loadingChapter = false;
			showChapterError(e, chapterIndex);
			return 0;
		}
		catch (ChapterErrorException e) {
			loadingChapter = false;
			showError(e);
		}
		catch (ChapterNeedPayException e) {
			loadingChapter = false;
			showLoginRequired(e, chapterIndex, wordPosition, lastPage, fade);
			return 4;
		}
		catch (ChapterNeedBuyException e) {
			loadingChapter = false;
			showPayDialog(e, chapterIndex, wordPosition, lastPage, fade);
			return 0;
		}
		catch (ChapterNeedDownloadException e) {
			// Kept true so the setLoading(false) that startLoadTask posts after this returns does
			// not clear the loading state while downloadBook's order runs.
			loadingChapter = true;
			downloadBook(e, chapterIndex, wordPosition, lastPage, fade);
			return 0;
		}
		catch (InsufficientCoinException e) {
			// loadingChapter is left as it was; the recharge dialog is posted to the UI thread.
			showRechargeDialog();
			return 5;
		}
		catch (ChapterPaidException e) {
			// A pending payment for pay type "hf" holds the loading state the same way a download
			// does.
			loadingChapter = true;
			return 0;
		}
		catch (Exception e) {
			loadingChapter = false;
			showError(e);
			return 3;
		}
		// Reached when content is null, or after a ChapterErrorException, whose catch block does
		// not return.
		loadingChapter = false;
		return 2;
	}

	/**
	 * Loads the catalog first when needed, then lets checkChapterState decide. A result of 0
	 * starts a load task, 1 blanks the view and calls reloadChapter, and anything else only blanks
	 * the view.
	 */
	private void loadChapter(final int chapterIndex, final int wordPosition, final boolean lastPage, final boolean fade) {
		if(catalog == null) {
			// Catalog loading runs on the pool, then this method runs again on the UI thread with
			// the same arguments; the second pass takes the else branch because catalog is now
			// set.
			executor.execute(new Runnable() {
				@Override
				public void run() {
					catalog = ChapterLoader.loadCatalogue(
							BookReaderActivity.this,
							bookInfo.bookId);
					if(catalog != null) {
						onCatalogLoaded(catalog);
						maxChapterIndex = catalog.size() - 1;
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(catalog == null) {
								showErrorMessage("获取章节信息失败");
							}
							else {
								loadChapter(chapterIndex, wordPosition, lastPage, fade);
							}
						}
					});
				}
			});
		}
		else {
			switch(checkChapterState(chapterIndex)) {
				case 0:
					loadTask = startLoadTask(chapterIndex, wordPosition, lastPage, fade);
					onChapterLoadStarted(chapterIndex);
					break;
				case 1:
					// Clears the page by loading null content 50 ms later through handler.
					handler.postDelayed(new Runnable(){
						@Override
						public void run() {
							readerView.loadContent(null, false, 0, false);
						}
					}, 50);
					reloadChapter();
					break;
				default:
					handler.postDelayed(new Runnable(){
						@Override
						public void run() {
							readerView.loadContent(null, false, 0, false);
						}
					}, 50);
			}
		}
	}

	/**
	 * Captures the arguments in a LoadRequest, shows progress and runs loadChapterInternal inside
	 * a LoadTaskImpl. The caller keeps the returned task so stopLoadTask can cancel it.
	 */
	private LoadTask startLoadTask(final int chapterIndex, final int wordPosition, final boolean lastPage, final boolean fade) {
		final LoadRequest request = new LoadRequest(chapterIndex, wordPosition, lastPage, fade);
		showLoadingProgress(true);
		LoadTask task = new LoadTaskImpl(){
			@Override
			public void execute() {
				final int result = loadChapterInternal(request.chapterIndex, request.wordPosition, request.lastPage, request.fade);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// setLoading(false) is ignored while loadingChapter is true.
						setLoading(false);
						if(result == 1) {
							// Progress is counted by chapter, not by page: index 4 of 20 chapters
							// shows 25%, and integer division makes index 0 of 3 show 33%.
							progressText.setText((chapterIndex + 1)*100/catalog.size() + "%");
						}
						else {
							// Any other result clears the page 50 ms later.
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									readerView.loadContent(null, false, 0, false);
								}
							}, 50);
						}
					}
				});
			}
		};
		task.start();
		return task;
	}

	/**
	 * Shows or hides the loading view from any thread by posting to the UI thread.
	 */
	private void setLoadingIndicator(final boolean loading) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(loading) {
					showLoading();
				}
				else {
					hideLoading();
				}
			}
		});
	}

	/**
	 * <p>存储上次阅读完成章节的索引
	 */
	
	private void saveReadIndex(int position) {
		// Builds the path <BOOK_DIR>/<bookId>/<bookId>.readedindex and creates the book folder. It
		// then writes "," plus the position as UTF-8 bytes, passing true where the chapter-file
		// writes pass false.
		String path = ApiConfig.BOOK_DIR + "/" + bookInfo.bookId + "/"
				+ bookInfo.bookId+".readedindex" ;
		FileUtils.makeDirs(ApiConfig.BOOK_DIR + "/" + bookInfo.bookId);
		try {
			FileUtils.writeFile(path, (","+position).getBytes("utf-8"), true);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * <p>获取指定章节的内容
	 */
	private BookContent fetchChapterContent(int position) throws Exception{
		LogUtil.log("getChapterContent");
		long startTime = System.currentTimeMillis();
		LogUtil.logEnabled("DevTrace", "getChapterContent at " + startTime, false);
		// The catalog is loaded here synchronously, on the calling load thread, when no earlier
		// load set it.
		if (catalog == null) {
			catalog = ChapterLoader.loadCatalogue(this,
				bookInfo.bookId);
			LogUtil.logEnabled("DevTrace",
				"getChapterContent - getBookCatalog after " + (System.currentTimeMillis() - startTime), false);
		}
		if (catalog == null) {
			throw new Exception("获取图书目录信息失败！");
		}
		// Callers pass an index already clamped by loadChapterInternal.
		final Chapter chapter = catalog.get(position);

		UserAccount user = AccountManager.getInstance(this).getCurrentUser();

		// Recorded before any charge check, so a chapter that then needs login or payment is still
		// written.
		saveReadIndex(position);
		
		// Any charge flag other than "0" takes the paid path, which first needs a stored token.
		// Without one, loadChapterInternal turns the exception into result 4 and opens the login
		// screen.
		if(!chapter.getChargeFlag().equals("0")) {
		    String token = config.getString("token", "");
		    if(token.equals("")) {
                throw new ChapterNeedPayException("该章节为付费章节,需登录后继续阅读");
            }
			// There is no purchase check for a bought chapter, for a limited-free one, or when the
			// pay dialog's onPay set unlocked for this load.
			if(!chapter.isBought() && !unlocked && !chapter.isLimitedFree()) {
				if(user == null) {
					throw new Exception("未正常登录！");
				}
				String feature_open_uid = user.getString("feature_open_uid");
				if (TextUtils.isEmpty(feature_open_uid)) {
					throw new Exception("未正常登录！");
				}
				// Refetched unless the cached state is a "book" purchase that needs no buy; the
				// query is keyed by book, chapter and the user's feature_open_uid.
				if(payInfo == null || !"book".equals(payInfo.getBuyType()) || payInfo.isNeedBuy()) {
					payInfo = ChapterLoader.fetchPurchaseInfo(this,
							bookInfo.bookId, chapter.getId(),
							feature_open_uid);
				}
				LogUtil.logEnabled("DevTrace",
						"getChapterContent - getPayInfo after " + (System.currentTimeMillis() - startTime), false);
				if(payInfo == null) {
					throw new Exception("获取章节信息失败！");
				}
				String pay = payInfo.getBuyType();
				pay = (pay == null ? "" : pay);
				// A "book" purchase with nothing left to buy counts as bought, and that is copied
				// onto the chapter.
				if("book".equals(pay) && ! payInfo.isNeedBuy()) {
					payInfo.setBought(true);
				}
				chapter.setBought(payInfo.isBought());
				// A non-free chapter stops here with ChapterNeedBuyException when payInfo says a
				// buy is needed, or when it is unbought and auto-pay is off or no pay type is set.
				// With auto-pay on and a pay type set, it continues to the download, which is
				// given payInfo.
				if (!payInfo.isFree()) {
					if (payInfo.isNeedBuy()) {
						throw new ChapterNeedBuyException("您请求的章节需要付费，想要购买吗？");
					} else {
						if (!payInfo.isBought()
								&& (!UserConfig.getInstance(this).isAutoPay() || TextUtils.isEmpty(UserConfig
								.getInstance(this).getPayType()))) {
							throw new ChapterNeedBuyException("您请求的章节需要付费，想要购买吗？");
						}
					}
				}
			}
			// Marks the book paid, which lets prefetchChapter fetch later charged chapters.
			bookInfo.paid = true;
		}
		chapter.setReadable(true);
		final String path = ApiConfig.BOOK_DIR + "/" + bookInfo.bookId + "/"
				+ chapter.getId()+".t" ;
		// Downloads when the .t file is missing, and always for a charged chapter not yet bought,
		// even if a file is cached. The fourth argument is true in exactly that
		// charged-and-unbought case.
		if (!new File(path).exists() || !chapter.isBought() && !chapter.getChargeFlag().equals("0")) {
			int ret = ChapterLoader.downloadChapter(this,
					chapter,
					UserConfig.getInstance(BookReaderActivity.this).getPayType(),
					!chapter.isBought()
							&& !chapter.getChargeFlag().equals("0"),
					payInfo);
			LogUtil.logEnabled("DevTrace",
					"getChapterContent - downloadChapterContent after " + (System.currentTimeMillis() - startTime), false);
			// A return of 0 leads to downloadBook's billing order and -3 to the recharge dialog.
			// Any other negative value becomes an error using the chapter's message when it has
			// one.
			if(ret == 0) {
				throw new ChapterNeedDownloadException();
			}
			if(ret < 0) {
				if(ret == -3) {
					throw new InsufficientCoinException();
				}
				else {
					if(chapter.getErrorMessage() != null) {
						throw new Exception(chapter.getErrorMessage());
					}
					else {
						throw new Exception("获取章节内容失败！");
					}
				}
			}
		}
		// The file is read twice: this pass only detects the charset, and the second decodes with
		// it.
		InputStream is = new FileInputStream(path);
		byte[] buffer = new byte[4096];
		UniversalDetector detector = new UniversalDetector(null);
		int len = 0;
		// Feeds 4096-byte blocks until isDone() returns true or the file ends. getDetectedCharset()
		// then gives the charset name, and GBK is used when it returns null.
		while ((len = is.read(buffer)) > 0 && !detector.isDone()) {
			detector.handleData(buffer, 0, len);
		}
		detector.dataEnd();
		String charset = detector.getDetectedCharset();
		if(charset == null){
			charset = "GBK";
		}
		detector.reset();
		is.close();
		// Prefetch of the next chapter starts before this one is decoded; past the last chapter it
		// does nothing.
		prefetchChapter(position + 1);
		BookContent result = new BookContent();
		result.offset = 0;
		StringBuilder content = new StringBuilder();
		is = new FileInputStream(path);
		InputStreamReader isr = new InputStreamReader(is, charset);
		BufferedReader bufferedReader = new BufferedReader(isr);
		// ln keeps the last non-empty line after the loop and becomes the ChapterPaidException
		// message.
		String ln = null, line;
		while ((line = bufferedReader.readLine()) != null) {
			if(!line.equals("")) {
				ln = "　　" + line.replaceAll("　", " ").trim();
				String stripped = ln.replaceAll("#(.*?)#", "");
				stripped = stripped.replaceAll("\\$(.*?)\\$", "");
				if(!TextUtils.isEmpty(stripped)) {
					TextElement text = new TextElement();
					text.setSource(content);
					text.setStart(content.length());
					content.append(stripped);
					text.setEnd(content.length());
					result.addElement(text);
				}
			}
		}
		is.close();
		isr.close();
		bufferedReader.close();
		// After reading, an unbought charged chapter with pay flag "1" is settled by its pay type.
		// "hf" discards the text and throws ChapterPaidException, "mxb" starts sendPayRequest
		// without content and still returns the text, and any other type is an error.
		if (!chapter.getChargeFlag().equals("0")) {
			if (!chapter.isBought() && "1".equals(chapter.getPayFlag())) {
				if("hf".equals(chapter.getPayType())) {
					result.clear();
					throw new ChapterPaidException(ln);
				}
				else if("mxb".equals(chapter.getPayType())) {
					sendPayRequest(chapter, null);
				}
				else {
					throw new Exception("支付出错！！！！");
				}
			}
			// Clearing needBuy lets the cached payInfo pass the reuse check above for a "book"
			// purchase.
			if (payInfo != null) {
				payInfo.setNeedBuy(false);
			}
		}
		// unlocked is single-use: one successful fetch consumes it.
		unlocked = false;
		result.text = content;
		chapterIndex = position;
		// true at the first chapter, false at the last, null in between; a one-chapter book gets
		// true because the first test wins.
		if (position <= 0) {
			result.boundary = true;
		} else if (position >= maxChapterIndex) {
			result.boundary = false;
		} else {
			result.boundary = null;
		}
		chapterName = catalog.get(position).getName();
		// Selections made on this page carry the book and chapter details.
		getTextSelectHandler().setChapterInfo(bookInfo.bookId, chapterIndex,
				bookInfo.bookName, chapterName, bookInfo.coverUrl,
				bookInfo.author);
		readerView.setChapterName(chapterName);
		// loaded stays false if the activity was destroyed during the fetch.
		if (!destroyed) {
			loaded = true;
		}
		LogUtil.logEnabled("DevTrace", "getChapterContent- done after " + (System.currentTimeMillis() - startTime), false);
		return result;
	}

	/**
	 * Returns the first bookmark of the current chapter whose word position lies on this page, in
	 * [first, last). With words 120 to 240 on screen, a mark at 240 belongs to the next page.
	 * Otherwise it falls back to the base lookup.
	 */
	@Override
	protected Bookmark findCurrentBookmark() {
		int firstPosition = readerView.getWordPositionByPageNumAndLineNum();
		int lastPosition = readerView.getWordLastPositionByPageNumAndLineNum();
		String chapterId = catalog.get(chapterIndex).getId();
		Bookmark item;
		for(Iterator<Bookmark> i = bookmarks.iterator(); i.hasNext(); ) {
			item = i.next();
			if(chapterId.equals(item.chapterId)) {
				if(item.position >= firstPosition
						&& item.position < lastPosition) {
					return item;
				}
			}
		}
		return super.findCurrentBookmark();
	}

	@Override
	protected void refreshReaderView() {
		// Re-renders, then reapplies theme colors, which also redraws the battery icon while the
		// receiver is registered.
		if(readerView!=null){
			readerView.refreshView();
		}
		applyReadingTheme();
	}

	@Override
	protected void stopReaderView() {
		readerView.stopAnimation();
	}

	@Override
	protected boolean isPageTurnLocked() {
		return forceLoad;
	}

	@Override
	protected boolean isSwipeEnabled() {
		return true;
	}

	@Override
	protected boolean isTapEnabled() {
		return true;
	}

	@Override
	protected boolean hasProgressBar() {
		return true;
	}

	@Override
	protected boolean hasBatteryIcon() {
		return true;
	}

	@Override
	protected void onDestroyReader() {
		resetState();
		// Cancels an in-flight load task before the view is released.
		stopLoadTask();
		if(readerView != null) {
			readerView.release();
		}
	}

	/**
	 * Builds a new bookmark for the current position rather than looking up a stored one.
	 */
	@Override
	protected Bookmark getCurrentBookmark() {
		return createBookmark();
	}

	/**
	 * Returns null until the book, catalog and view exist and chapterIndex is inside the catalog.
	 */
	@Override
	protected Bookmark createBookmark() {
		if(bookInfo == null || catalog == null ||readerView == null) {
			return null;
		}
		if (TextUtils.isEmpty(chapterName)) {
			chapterName = "";
		}
		if(catalog == null || catalog.size() == 0 || chapterIndex >= catalog.size()) {
			return null;
		}
		Bookmark bookmark = new Bookmark();
		int position = readerView.getWordPositionByPageNumAndLineNum();
		// Word positions are 1-based, so anything below 1 is stored as 1.
		position = (position < 1? 1:position);
		String line  = readerView.getCurLineString();
		if (TextUtils.isEmpty(line)) {
			line = "";
		}
		bookmark.source = bookInfo.source;
		// pageCount is taken from chapters.size(), not from the reader's page count.
		bookmark.pageCount = chapters.size();
		bookmark.bookId = bookInfo.bookId;
		bookmark.bookName = bookInfo.bookName;
		bookmark.chapterId = catalog.get(chapterIndex).getId();
		bookmark.chapterIndex = chapterIndex;
		bookmark.chapterName =  chapterName;
		bookmark.position = position;
		bookmark.time = System.currentTimeMillis() + "";
		bookmark.date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").
				format(new Date(System.currentTimeMillis()));
		
		bookmark.content = line;
		bookmark.author = bookInfo.author;
		bookmark.type = 1;
		return bookmark;
	}

	@Override
	protected void onReaderReady() {
	}

	/** 充值 **/
	protected void showRechargeDialog() {
		// Called from the load thread, so the dialog is posted to the UI thread. Choice 1 opens
		// the recharge page, and choice 0 closes the reader when no chapter has been shown yet.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				AuthFlowHelper.showConfirmDialog(BookReaderActivity.this, "您的虫币余额不足，是否立即充值！", "立即充值", new AuthFlowCallback(){
					@Override
					public void onResult(int which) {
						switch(which){
							case 1:
								String CM_CDId = ChannelUtils.getMetaData(BookReaderActivity.this,
										"Dream_Reader_CHANNELID");
								String phone = AccountManager.getInstance(BookReaderActivity.this).getCurrentUser()
										.getString("feature_open_uid");
								String baseUrl = ApiConfig.BASE_URL;
								// The recharge URL carries the channel id, the user's
								// feature_open_uid as phone, and a signature over both joined by
								// the fixed key string; the page opens with request code 18.
								String url = baseUrl
										+ "/user/recharge?CDId="
										+ CM_CDId
										+ "&phone="
										+ phone
										+ "&"
										+ "sign="
										+ SignUtils.sign(CM_CDId
										+ "YOUR_SIGN_KEY" + phone);
								startActivityForResult(new Intent(BookReaderActivity.this, UserInfoActivity.class)
												.putExtra("url", url)
												.putExtra(
														"cm",
														ChannelUtils.getMetaData(
																BookReaderActivity.this,
																"UMENG_CHANNEL"))
												.putExtra("token",
														config.getString("token", ""))
												.putExtra("title",
														R.string.recharge),
										18);
								break;
							case 0:
								if(!loaded) {
									finish();
								}
								break;
						}
					}
				});
			}
		});
	}

	/**
	 * Opens the previous chapter on its last page with a fade; from chapter 0, the index -1 is
	 * clamped back to 0 in loadChapterInternal.
	 */
	protected void turnToPrevChapter(){
		loadPage(chapterIndex - 1, true, true);
	}

	/**
	 * Opens the next chapter on its first page; past the end, the index is clamped to
	 * maxChapterIndex.
	 */
	protected void turnToNextChapter(){
		loadPage(chapterIndex + 1, false, true);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Results for request 18, the recharge page, stop here and never reach the base class.
		if (requestCode != 18) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Preferences, request queue and pool exist before super.onCreate, and setTheme is called
		// before it so the theme is in effect when the activity's views are inflated.
		config = new PrefsHelper(this); 
		requestQueue = Volley.newRequestQueue(this);
		executor = Executors.newFixedThreadPool(5);
		if(ReadTheme.getReadTheme(getApplicationContext()) == THEME_NIGHT){
			setTheme(R.style.rm_theme_night);
		} else{
			setTheme(R.style.rm_theme_day);
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPause() {
		// Unregisters and clears the receiver so onResume registers a fresh one, stops the read
		// timer, and reports the time since resumeTime with the value 13.
		if (batteryReceiver != null) {
			unregisterReceiver(batteryReceiver);
			batteryReceiver = null;
		}
		if(timer != null)
			timer.cancel();
		long currentTime = System.currentTimeMillis();
		StatsReporter.reportStats(this, resumeTime, currentTime, 13, bookInfo.bookId);
		super.onPause();
	}

	@Override
	protected void onResume() {
		//记录阅读时间
		resumeTime = System.currentTimeMillis();
		// Cancels any timer left from before, then asks the server for the time already read;
		// timeRequestHandler decides whether a new timer starts.
		if(timer != null)
			timer.cancel();
		String channelId = ChannelUtils.getMetaData(this, "Dream_Reader_CHANNELID");
		ConcurrentHashMap<String , String > params = new ConcurrentHashMap<String , String>();
		params.put("CDId", channelId);
		params.put("pid","13");
		new Thread(new ResidenceTimeMessageTask(this,timeRequestHandler,params)).start();
		if(batteryReceiver == null) {
			batteryReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL,
							0);
					int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE,
							100);
					// Converts the level to tenths: 57 of scale 100 gives 5, a full charge gives
					// 10, and empty gives 0, which shares the lowest icon.
					level = level * 100 / scale / 10;
					if (level >= 0 && level <= 10 && batteryIcon != null) {
						int theme = ReadTheme.getReadTheme(BookReaderActivity.this);
						// Themes outside 0..4 fall back to row 0 of batteryIcons.
						if(theme < 0 || theme > 4) {
							theme = 0;
						}
						batteryIcon.setImageResource(batteryIcons[theme][level]);
					}
				}
			};
		}

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		// Registering for the sticky battery action delivers the current level right away.
		registerReceiver(batteryReceiver, intentFilter);
		super.onResume();

	}

	/**
	 * 发送短信权限的回调
	 */
	@PermissionGrant(106)
	public void onSmsPermissionGranted() {

	}

	/**
	 * 发送权限申请被拒绝后的回调
	 */
	@PermissionDenied(106)
	public void onSmsPermissionDenied() {
		Toast.makeText(this, "如果拒绝虫虫阅读读取短信可能会影响阅读！", Toast.LENGTH_LONG).show();
	}

	/**
	 * Hands results to MPermissions; request code 106 reaches the two annotated methods above
	 * through BookReaderActivity$$PermissionProxy.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		MPermissions.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
	}

	@Override
	protected void applyPageIndex(int pageIndex) {
		if(readerView != null) {
			readerView.jumpToPage(pageIndex);
		}	
	}

	/**
	 * Always starts at word 1; lastPage chooses the chapter's first or last page.
	 */
	protected void loadPage(final int chapterIndex, final boolean lastPage, final boolean fade){
		loadChapter(chapterIndex, 1, lastPage, fade);
	}
	
	@Override
	protected void addBottomBar(ViewGroup contentLay) {
		bottomLayout = getLayoutInflater().inflate(R.layout.reader_bottom_lay, null);
		if(contentLay instanceof RelativeLayout) {
			// Full width, own height, pinned to the bottom. Applied only when the container is a
			// RelativeLayout.
			RelativeLayout.LayoutParams bParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			bParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			bottomLayout.setLayoutParams(bParams);
		}
		progressText = (TextView) bottomLayout.findViewById(R.id.page_progress_tv);
		clockView = (CustomDigitalClock) bottomLayout.findViewById(R.id.time_cdc);
		progressBg = (ImageView) bottomLayout.findViewById(R.id.page_progress_bg);
		progressBar = (ImageView) bottomLayout.findViewById(R.id.page_progress_iv);
		// The theme colors need the views found above, so this runs after the lookups; the battery
		// icon is set separately below.
		applyReadingTheme();
		int theme = ReadTheme.getReadTheme(this);
		if(theme < 0 || theme > 4) {
			theme = 0;
		}
		batteryIcon = (ImageView) bottomLayout.findViewById(R.id.battery_status_iv);
		// Shows column 4 until the first battery broadcast arrives after onResume.
		batteryIcon.setImageResource(batteryIcons[theme][4]);
		contentLay.addView(bottomLayout);
	}

	/**
	 * Runs the chapter payment on the pool. For pay type "hf" with content, four #...# tokens lead
	 * to an order, and otherwise a $digits$ chapter id is sent to /book/rep.htm and the reply's
	 * replacement is ordered. Other pay types call orderVipChapter when the chapter is charged and
	 * its cm flag is not "0".
	 */
	protected void sendPayRequest(final Chapter chapter, final String content) {
		if(isFinishing()) {
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				if("hf".equals(chapter.getPayType())) {
					if(content != null) {
						ArrayList<String> items = new ArrayList<String>();
						// Tokens are runs of word characters, slashes and dots between # signs:
						// "#x##y##p##q#" yields x, y, p and q, and q then p go into the
						// BillingRequest in that order.
						Pattern p = Pattern.compile("#([\\w/\\.]*)#");
						Matcher m = p.matcher(content);
						while (!m.hitEnd() && m.find()) {
							items.add(m.group(1));
						}
						if(items.size() == 4) {
							if(!chapter.getChargeFlag().equals("0") && !"0".equals(chapter.getCmFlag())) {
								BillingManager.orderChapter(BookReaderActivity.this,
										new BillingRequest(config.getString("cmchannle",
												"YOUR_CM_CHANNEL_ID"),
												items.get(3),
												items.get(2),
												BillingRequest.BillingType.PAY_TYPE_ONE),
										new OrderRequest(
												BookReaderActivity.this,
												requestQueue,
												new OrderRequest.PayResultListener() {
													@Override
													public void onSuccess(
															JSONObject content) {
														chapter.setBought(true);
													}

													@Override
													public void onFailure(boolean cancel) {
														chapter.setBought(false);
														if(!loaded) {
															finish();
														}
													}
												},
												config.getString("login_phonenum",
														""),
												chapter.getId(),
												bookInfo.bookId,
												items.get(2), items.get(3),
												1, null));
							}
						}
						else {
							boolean prepared = false;
							// If this pool thread has no Looper, one is prepared for replyHandler;
							// Looper.loop below then runs on this thread to deliver the reply.
							if (Looper.myLooper() == null) {
								prepared = true;
								Looper.prepare();
							}
							String chapterId = null;
							// The last $digits$ match wins: "$12$ text $34$" gives 34.
							Matcher chapterMatcher = Pattern.compile("\\$(\\d+)\\$").matcher(content);
							while(!chapterMatcher.hitEnd() && chapterMatcher.find()) {
								chapterId = chapterMatcher.group(1);
							}
							if(chapterId != null) {
								final String chapterIdCopy = chapterId;
								Handler replyHandler = new Handler(Looper.myLooper()){
									@Override
									public void handleMessage(Message msg) {
										LogUtil.log("msg.what"+msg.what);
										switch(msg.what){
											case 1:
												try {
													JSONObject response3 = new JSONObject((String)msg.obj);
													JSONObject Object_head = response3.getJSONObject("head");
													if (Object_head.getString("flag").equals("0")) {
														JSONObject Object_content = response3.getJSONObject("content");
														long repChapId=Object_content.getLong("repChapterId");
														long repBookId=Object_content.getLong("repBookId");
														// -1 for either id means there is no replacement, so
														// nothing is ordered.
														if(repChapId!=-1 && repBookId!=-1){
															LogUtil.log("单张付费");
															BillingManager.orderChapter(getApplicationContext(),
																	new BillingRequest(config.getString("cmchannle",
																			"YOUR_CM_CHANNEL_ID"),
																			repBookId+"",
																			repChapId+"",
																			BillingRequest.BillingType.PAY_TYPE_ONE),
																	new OrderRequest(
																			getApplicationContext(),
																			requestQueue,
																			null,
																			config.getString("login_phonenum",
																					""),
																			chapterIdCopy,
																			bookInfo.bookId,
																			repChapId+"",
																			repBookId+"", 1, null));
														}
													}
												} catch (JSONException e) {
													e.printStackTrace();
												}
												break;
											default:
												break;
										}
									}
								};
								HashMap<String, String> params = new HashMap<String, String>();
								params.put("phone", config.getString("login_phonenum",""));
								params.put("chapterId", chapterId);
								params.put("bookId", bookInfo.bookId);
								params.put("CDId",ChannelUtils.getMetaData(getApplicationContext(), "Dream_Reader_CHANNELID"));
								params.put("facility", DeviceUtils.getDeviceId(getApplicationContext()));
								params.put("yxs", ApiConfig.YXS + "");
								params.put("network",NetworkUtils.getNetworkType(getApplicationContext()));
								PostRequestHelper.postRequest(BookReaderActivity.this,requestQueue,replyHandler,"/book/rep.htm", params);
								if(prepared) {
									Looper.loop();
								}
							}
						}
					}
				}
				else if(!chapter.getChargeFlag().equals("0") && !"0".equals(chapter.getCmFlag())) {
					BillingManager.orderVipChapter(BookReaderActivity.this,
							new BillingRequest(config.getString("cmchannle",
									"YOUR_CM_CHANNEL_ID"),
									chapter.getCmBookId(),
									chapter.getCmChapterId(),
									chapter.getCmFeeCode(),
									chapter.getCmFeeDesc(),
									BillingRequest.BillingType.PAY_TYPE_ONE),
							new OrderRequest(
									BookReaderActivity.this,
									requestQueue,
									new OrderRequest.PayResultListener() {
										@Override
										public void onSuccess(
												JSONObject content) {
											chapter.setBought(true);
										}

										//订单请求失败
										@Override
										public void onFailure(boolean cancel) {
											// A failed or cancelled order closes the reader only
											// when nothing has been shown yet.
											chapter.setBought(false);
											if(!loaded) {
												finish();
											}
										}
									},
									config.getString("login_phonenum",
											""),
									chapter.getId(),
									bookInfo.bookId,
									chapter.getCmChapterId(),
									chapter.getCmBookId(),
									1, null));
				}
			}
		});
	}

	/**
	 * Unless finishing, posts a toast and opens LoginActivity on the UI thread.
	 */
	protected void showLoginRequired(final Exception e, final int chapterIndex, final int wordPosition, final boolean lastPage, final boolean fade) {
		if(!isFinishing()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					//需要登录
					Toast.makeText(BookReaderActivity.this,"本章为收费内容，请登录后阅读！", Toast.LENGTH_LONG).show();
					startActivity(new Intent(BookReaderActivity.this, LoginActivity.class));
				}
			});
		}
	}

	@Override
	protected boolean isLoginRequired() {
		//阅读不需要登录
		return false;
	}

	/**
	 * Called on the load thread. It fills payInfo when missing, reporting a login error if there
	 * is no user or no feature_open_uid, then shows the pay dialog on the UI thread.
	 */
	protected void showPayDialog(final Exception e, final int chapterIndex,
			final int wordPosition, final boolean lastPage, final boolean fade) {
		if(isFinishing()) {
			return;
		}
		if(payInfo == null) {
			UserAccount user = AccountManager.getInstance(this).getCurrentUser();
			if(user == null) {
				showError(new Exception("请先登录！"));
				return;
			}
			String feature_open_uid = user.getString("feature_open_uid");
			if (TextUtils.isEmpty(feature_open_uid)) {
				showError(new Exception("请先登录！"));
				return;
			}
			payInfo = ChapterLoader.fetchPurchaseInfo(this,
					bookInfo.bookId, catalog.get(chapterIndex).getId(),
					feature_open_uid);
		}
		if (payInfo == null) {
			showError(new Exception("获取章节信息失败！"));
			return;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// This local config is the UserConfig and shadows the static PrefsHelper config
				// inside the dialog callbacks.
				final UserConfig config = UserConfig.getInstance(BookReaderActivity.this);
				final UserAccount user = AccountManager.getInstance(BookReaderActivity.this).getCurrentUser();
				// The boolean argument is true only when the user's account flag is set and the
				// pay type is not "mxb".
				AuthFlowHelper.showPayDialog(BookReaderActivity.this,
						catalog.get(chapterIndex).getName(),
						bookInfo.price, payInfo,
						(user != null && user.getBoolean("feature_cmcc_login") && !"mxb".equals(config.getPayType())), new PayCallback() {
							@Override
							public void onCancel() {
								
								// Cancelling turns auto-pay off both on the server (type "2",
								// signed over the channel id, key string and 0, with the reply
								// ignored) and in UserConfig.
								String CM_CDId = ChannelUtils.getMetaData(BookReaderActivity.this, "Dream_Reader_CHANNELID");
								ConcurrentHashMap<String, String> para = new ConcurrentHashMap<String, String>();
								para.put("CDId", CM_CDId);
								para.put("type","2");
								para.put("sign", SignUtils.sign(CM_CDId + "YOUR_SIGN_KEY" + 0));
								new Thread(new AutoPayTask(BookReaderActivity.this, null, para)).start();
								UserConfig.getInstance(BookReaderActivity.this).setAutoPay(false);
							}

							@Override
							public void onPay(int chapterOff, boolean queryPayInfo) {
								// unlocked lets the next fetchChapterContent skip its purchase
								// check once; the pay type becomes "mxb".
								unlocked = true;
								Handler handler = new Handler() {
									@Override
									public void handleMessage(Message msg) {
										super.handleMessage(msg);
										LogUtil.log("虚拟币请求返回 " + msg.obj);
										if (isFinishing()) return;
										switch (msg.what) {
											case 1:
												try {

													JSONObject response = new JSONObject((String)msg.obj);
													JSONObject Object_head = response.getJSONObject("head");

													// Auto-pay is turned on locally only after the
													// server answers flag "0" to the type "1" request.
													if(Object_head.getString("flag").equals("0")){
														UserConfig.getInstance(BookReaderActivity.this).setAutoPay(true);
													}
												} catch (JSONException e) {
													e.printStackTrace();
												}
												break;

											default:
												break;
										}
									}
								};
								bookInfo.paid = true;
								catalog.get(chapterIndex).setReadable(true);
								config.setPayType("mxb");
									
								String CM_CDId = ChannelUtils.getMetaData(BookReaderActivity.this, "Dream_Reader_CHANNELID");
								ConcurrentHashMap<String, String> para = new ConcurrentHashMap<String, String>();
								para.put("CDId", CM_CDId);
								para.put("type","1");
								para.put("sign", SignUtils.sign(CM_CDId + "YOUR_SIGN_KEY" + 0));
								new Thread(new AutoPayTask(BookReaderActivity.this, handler, para)).start();
								// Reloads the chapter right away, without waiting for the
								// AutoPayTask reply.
								loadChapter(chapterIndex, wordPosition, lastPage, fade);
							}
				});
			}
		});
	}

	@Override
	protected boolean onReaderTouch(MotionEvent event) {
		return readerView != null? readerView.handleTouch(event) : false;
	}

	@Override
	protected void jumpToChapter(int chapterIndex) {
		// Out-of-range indexes are ignored here rather than clamped; a jump opens the chapter's
		// first page without fade.
		if(chapterIndex >= 0 && chapterIndex <= maxChapterIndex) {
			loadPage(chapterIndex, false, false);
		}
	}

	/**
	 * <p>下载书籍
	 */
	protected void downloadBook(final Exception e, final int chapterIndex, final int wordPosition, final boolean lastPage, final boolean fade) {
		// Reached when downloadChapter returned 0. On the pool, it orders the chapter through
		// BillingManager: orderChapter for charge flag "0" and orderVipChapter otherwise, with no
		// request queue when the cm flag is "0". On success, the content is made plain text, saved
		// as the chapter's .t file, and the chapter is loaded again.
		final long startTime = System.currentTimeMillis();
		LogUtil.logEnabled("DevTrace", "dealDownloadBook at " + startTime, false);
		if(isFinishing()) {
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				LogUtil.logEnabled("DevTrace", "dealDownloadBook started at " + (System.currentTimeMillis() - startTime), false);
				final Chapter chapter = catalog.get(chapterIndex);
				if(chapter.getChargeFlag().equals("0")) {
					BillingManager.orderChapter(BookReaderActivity.this,
						new BillingRequest(config.getString("cmchannle",
								"YOUR_CM_CHANNEL_ID"),
								chapter.getCmBookId(),
								chapter.getCmChapterId(),
								chapter.getCmFeeCode(),
								chapter.getCmFeeDesc(),
								BillingRequest.BillingType.PAY_TYPE_ONE),
						new OrderRequest(
								BookReaderActivity.this,
								"0".equals(chapter.getCmFlag())? null : requestQueue,
								new OrderRequest.PayResultListener() {
									@Override
									public void onSuccess(JSONObject content) {
										
										LogUtil.logEnabled("DevTrace", "dealDownloadBook content returned at " + (System.currentTimeMillis() - startTime), false);
										String path = ApiConfig.BOOK_DIR + "/" + bookInfo.bookId + "/"
												+ chapter.getId()+".t";
										FileUtils.makeDirs(ApiConfig.BOOK_DIR + "/" + bookInfo.bookId);

										try {
											String chapterText = content.getString("content");
											if(chapterText == null) {
												throw new JSONException("");
											}
											// Converts HTML to lines: br and p tags become
											// newlines, and any run of spaces and newlines ending
											// in a newline collapses to one. Remaining tags are
											// dropped and a few entities are decoded, so "a<br/>
											// <br/>b" becomes "a\nb".
											chapterText = chapterText.replaceAll("<\\s?br\\s?/>", "\n");
											chapterText = chapterText.replaceAll("<\\s?p\\s?>", "\n");
											chapterText = chapterText.replaceAll("<\\s?p\\s?/>", "\n");
											chapterText = chapterText.replaceAll("(\n| )*\n", "\n");
											chapterText = chapterText.replaceAll("<([^>]*)>", "");
											chapterText = chapterText.replace("&nbsp;", " ");
											chapterText = chapterText.replace("&lt;", "<");
											chapterText = chapterText.replace("&gt;", ">");
											chapterText = chapterText.replace("&yen;", "¥");
											chapterText = chapterText.replace("&times;", "×");
											chapterText = chapterText.replace("&divide;", "÷");
											chapterText = chapterText.replace("&middot;", "·");

											if(chapter.needUploadContent()) {
												uploadContent(chapter.getId(), chapterText);
											}
											String preChapterId = content.getString("preChapterId");
											String nextChapterId = content.getString("nextChapterId");
											// The "#pre##next#" trailer is removed again by
											// fetchChapterContent's #...# filter.
											String text = new StringBuffer(chapterText).append("#" + preChapterId + "##" + nextChapterId + "#").toString();
											LogUtil.logEnabled("DevTrace", "dealDownloadBook content at " + (System.currentTimeMillis() - startTime), false);
											chapter.setBought(true);
											FileUtils.writeFile(
													path, text.getBytes(), false);
											LogUtil.logEnabled("DevTrace", "dealDownloadBook ended at " + (System.currentTimeMillis() - startTime), false);
											// With the chapter marked bought and its file written,
											// the reload reads the file instead of downloading
											// again.
											if(!destroyed) {
												loadChapter(chapterIndex, wordPosition, lastPage, fade);
											}
										} catch (JSONException e) {
											e.printStackTrace();
											if(!destroyed) {
												showError(new Exception("获取章节内容失败，请稍后再试！"));
											}
										}
									}

									@Override
									public void onFailure(boolean cancel) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												// setLoading(true) also clears loadingChapter,
												// ending the hold set when the download began.
												setLoading(true);
											}
										});
										// A cancelled order closes the reader if nothing has been
										// shown; any other failure reports an error.
										if(cancel) {
											if(!loaded) {
												finish();
											}
										}
										else {
											if(!destroyed) {
												showError(new Exception("获取章节内容失败，请稍后再试！"));
											}
										}
									}
								},
								config.getString("login_phonenum", ""),
								chapter.getId(),
								bookInfo.bookId,
								chapter.getCmChapterId(),
								chapter.getCmBookId(),
								1, null));
					}
					else {
						// Charged chapters go through orderVipChapter with the same text
						// processing on success.
						BillingManager.orderVipChapter(BookReaderActivity.this,
								new BillingRequest(config.getString("cmchannle",
										"YOUR_CM_CHANNEL_ID"),
										chapter.getCmBookId(),
										chapter.getCmChapterId(),
										chapter.getCmFeeCode(),
										chapter.getCmFeeDesc(),
										BillingRequest.BillingType.PAY_TYPE_ONE),
								new OrderRequest(
										BookReaderActivity.this,
										"0".equals(chapter.getCmFlag())? null : requestQueue,
										new OrderRequest.PayResultListener() {
											@Override
											public void onSuccess(JSONObject content) {
												
												LogUtil.logEnabled("DevTrace", "dealDownloadBook content returned at " + (System.currentTimeMillis() - startTime), false);
												String path = ApiConfig.BOOK_DIR + "/" + bookInfo.bookId + "/"
														+ chapter.getId()+".t";
												FileUtils.makeDirs(ApiConfig.BOOK_DIR + "/" + bookInfo.bookId);

												try {
													String chapterText = content.getString("content");
													if(chapterText == null) {
														throw new JSONException("");
													}
													chapterText = chapterText.replaceAll("<\\s?br\\s?/>", "\n");
													chapterText = chapterText.replaceAll("<\\s?p\\s?>", "\n");
													chapterText = chapterText.replaceAll("<\\s?p\\s?/>", "\n");
													chapterText = chapterText.replaceAll("(\n| )*\n", "\n");
													chapterText = chapterText.replaceAll("<([^>]*)>", "");
													chapterText = chapterText.replace("&nbsp;", " ");
													chapterText = chapterText.replace("&lt;", "<");
													chapterText = chapterText.replace("&gt;", ">");
													chapterText = chapterText.replace("&yen;", "¥");
													chapterText = chapterText.replace("&times;", "×");
													chapterText = chapterText.replace("&divide;", "÷");
													chapterText = chapterText.replace("&middot;", "·");

													if(chapter.needUploadContent()) {
														uploadContent(chapter.getId(), chapterText);
													}
													String preChapterId = content.getString("preChapterId");
													String nextChapterId = content.getString("nextChapterId");
													String text = new StringBuffer(chapterText).append("#" + preChapterId + "##" + nextChapterId + "#").toString();
													LogUtil.logEnabled("DevTrace", "dealDownloadBook content at " + (System.currentTimeMillis() - startTime), false);
													chapter.setBought(true);
													FileUtils.writeFile(
															path, text.getBytes(), false);
													LogUtil.logEnabled("DevTrace", "dealDownloadBook ended at " + (System.currentTimeMillis() - startTime), false);
													loadChapter(chapterIndex, wordPosition, lastPage, fade);
												} catch (JSONException e) {
													e.printStackTrace();
													if(!destroyed) {
														showError(new Exception("获取章节内容失败，请稍后再试！"));
													}
												}
											}

											@Override
											public void onFailure(boolean cancel) {
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														setLoading(true);
													}
												});
												if(cancel) {
													if(!loaded) {
														finish();
													}
												}
												else {
													if(!destroyed) {
														showError(new Exception("获取章节内容失败，请稍后再试！"));
													}
												}
											}
										},
										config.getString("login_phonenum", ""),
										chapter.getId(),
										bookInfo.bookId,
										chapter.getCmChapterId(),
										chapter.getCmBookId(),
										1, null));
					}
				}
			});
	}

	@Override
	protected void setLoading(boolean loading) {
		// While loadingChapter holds, a request to stop loading is dropped and a request to start
		// loading clears the flag; a call that gets past this reaches refreshLoadState.
		if(loadingChapter) {
			if(!loading) {
				return;
			}
			else {
				loadingChapter = false;
			}
		}
		refreshLoadState();
	}

	@Override
	protected void resetReadPosition() {
		chapterIndex = 0;
	}

	@Override
	protected View createReaderView() {
		// Built on the application context; the listener's onTurnPrev and onTurnNext switch
		// chapters, and onPageProgress updates the bottom bar.
		readerView = new BookReaderView(getApplicationContext());
		readerView.setTurnChapterListener(new AbsBaseReadView.TurnChapterListener() {
			@Override
			public void onTurnPrev() {
				turnToPrevChapter();
			}
			
			@Override
			public void onPageProgress(int pageIndex, int pageCount) {
				// Bottom bar insets follow the reader's left content padding on both sides.
				int paddingLeft = readerView.getContentPaddingLeft();
				clockView.setPadding(paddingLeft, 0, paddingLeft, 0);
				progressText.setPadding(paddingLeft, 0, paddingLeft, 0);
				progressText.setText((chapterIndex+1)*100/catalog.size() + "%");
				RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
				// The fill width scales with the page: a progressWidth of 300 at page 2 of 10
				// gives 60.
				rlParams.width = progressWidth * pageIndex / pageCount;
				progressBar.setLayoutParams(rlParams);
			}
			
			@Override
			public void onTurnNext() {
				turnToNextChapter();
			}
		});
		readerView.setTextSelectHandler(getTextSelectHandler());
		return readerView;
	}

	@Override
	protected int getPageCount() {
		return readerView != null ? readerView.getPageNum() : 0;
	}

	@Override
	protected void setFontSize(int fontSize) {
		readerView.setFontSize(fontSize);
	}

	@Override
	protected int getCurrentPage() {
		return readerView != null? readerView.getCurrentPage() : 0;
	}

	protected void prefetchChapter(final int position) {
		// Only an existing next chapter is fetched, only when it is free or the book is already
		// paid, and only with preloading on; the work runs on the pool.
		if(position <= catalog.size() - 1) {
			final Chapter chapter = catalog.get(position);
			//查看章节是否为VIP章节
			if(chapter.getChargeFlag().equals("0") || bookInfo.paid) {
				final UserConfig userConfig = UserConfig.getInstance(this);
				if(userConfig.isPreloadEnabled()) {
					executor.execute(new Runnable() {
						@Override
						public void run() {
							final String chapterId = chapter.getId();
							boolean vip = false;
							// A charged chapter needs a logged-in user and a fresh purchase query,
							// and vip is true when it is not yet bought. This local payInfo
							// shadows the field, which is what downloadChapter receives.
							if(!chapter.getChargeFlag().equals("0")) {
								UserAccount user = AccountManager.getInstance(BookReaderActivity.this).getCurrentUser();
								if(user == null) {
									return;
								}
								String feature_open_uid = user.getString("feature_open_uid");
								if (TextUtils.isEmpty(feature_open_uid)) {
									return;
								}
								ChapterState payInfo = ChapterLoader.fetchPurchaseInfo(BookReaderActivity.this,
										bookInfo.bookId, chapter.getId(),
										feature_open_uid);
								if(payInfo == null) {
									return;
								}
								if(! payInfo.isBought()) {
									vip = true;
								}
							}
							int ret = ChapterLoader.downloadChapter(BookReaderActivity.this,
									chapter,
									userConfig.getPayType(), vip, BookReaderActivity.this.payInfo);
							// A return of 0 triggers the same billing order as downloadBook, but
							// silently. Null content is skipped, failures are not reported, the
							// chapter is also marked readable, and nothing is reloaded.
							if(ret == 0) {
								if(chapter.getChargeFlag().equals("0")) {
									BillingManager.orderChapter(BookReaderActivity.this,
											new BillingRequest(config.getString("cmchannle",
													"YOUR_CM_CHANNEL_ID"),
													chapter.getCmBookId(),
													chapter.getCmChapterId(),
													chapter.getCmFeeCode(),
													chapter.getCmFeeDesc(),
													BillingRequest.BillingType.PAY_TYPE_ONE),
											new OrderRequest(
													BookReaderActivity.this,
													"0".equals(chapter.getCmFlag())? null : requestQueue,
													new OrderRequest.PayResultListener() {
														@Override
														public void onSuccess(JSONObject content) {
															String path = ApiConfig.BOOK_DIR + "/" + bookInfo.bookId + "/"
																	+ chapterId+".t";
															FileUtils.makeDirs(ApiConfig.BOOK_DIR + "/" + bookInfo.bookId);

															try {
																String chapterText = content.getString("content");
																if(chapterText != null) {
																	chapterText = chapterText.replaceAll("<\\s?br\\s?/>", "\n");
																	chapterText = chapterText.replaceAll("<\\s?p\\s?>", "\n");
																	chapterText = chapterText.replaceAll("<\\s?p\\s?/>", "\n");
																	chapterText = chapterText.replaceAll("(\n| )*\n", "\n");
																	chapterText = chapterText.replaceAll("<([^>]*)>", "");
																	chapterText = chapterText.replace("&nbsp;", " ");
																	chapterText = chapterText.replace("&lt;", "<");
																	chapterText = chapterText.replace("&gt;", ">");
																	chapterText = chapterText.replace("&yen;", "¥");
																	chapterText = chapterText.replace("&times;", "×");
																	chapterText = chapterText.replace("&divide;", "÷");
																	chapterText = chapterText.replace("&middot;", "·");

																	if(chapter.needUploadContent()) {
																		uploadContent(chapter.getId(), chapterText);
																	}
																	String preChapterId = content.getString("preChapterId");
																	String nextChapterId = content.getString("nextChapterId");
																	String text = new StringBuffer(chapterText).append("#" + preChapterId + "##" + nextChapterId + "#").toString();
																	chapter.setBought(true);
																	chapter.setReadable(true);
																	FileUtils.writeFile(
																			path, text.getBytes(), false);
																}
															} catch (JSONException e) {
																e.printStackTrace();
															}
														}

														@Override
														public void onFailure(boolean cancel) {
															//预取错误不提示
														}
													},
													config.getString("login_phonenum", ""),
													chapterId,
													bookInfo.bookId,
													chapter.getCmChapterId(),
													chapter.getCmBookId(),
													1, null));
								}
								else {
									BillingManager.orderVipChapter(BookReaderActivity.this,
											new BillingRequest(config.getString("cmchannle",
													"YOUR_CM_CHANNEL_ID"),
													chapter.getCmBookId(),
													chapter.getCmChapterId(),
													chapter.getCmFeeCode(),
													chapter.getCmFeeDesc(),
													BillingRequest.BillingType.PAY_TYPE_ONE),
											new OrderRequest(
													BookReaderActivity.this,
													"0".equals(chapter.getCmFlag())? null : requestQueue,
													new OrderRequest.PayResultListener() {
														@Override
														public void onSuccess(JSONObject content) {
															
															String path = ApiConfig.BOOK_DIR + "/" + bookInfo.bookId + "/"
																	+ chapterId+".t" ;
															FileUtils.makeDirs(ApiConfig.BOOK_DIR + "/" + bookInfo.bookId);

															try {
																String chapterText = content.getString("content");
																if(chapterText != null) {
																	chapterText = chapterText.replaceAll("<\\s?br\\s?/>", "\n");
																	chapterText = chapterText.replaceAll("<\\s?p\\s?>", "\n");
																	chapterText = chapterText.replaceAll("<\\s?p\\s?/>", "\n");
																	chapterText = chapterText.replaceAll("(\n| )*\n", "\n");
																	chapterText = chapterText.replaceAll("<([^>]*)>", "");
																	chapterText = chapterText.replace("&nbsp;", " ");
																	chapterText = chapterText.replace("&lt;", "<");
																	chapterText = chapterText.replace("&gt;", ">");
																	chapterText = chapterText.replace("&yen;", "¥");
																	chapterText = chapterText.replace("&times;", "×");
																	chapterText = chapterText.replace("&divide;", "÷");
																	chapterText = chapterText.replace("&middot;", "·");

																	if(chapter.needUploadContent()) {
																		uploadContent(chapter.getId(), chapterText);
																	}
																	String preChapterId = content.getString("preChapterId");
																	String nextChapterId = content.getString("nextChapterId");
																	String text = new StringBuffer(chapterText).append("#" + preChapterId + "##" + nextChapterId + "#").toString();
																	chapter.setBought(true);
																	chapter.setReadable(true);
																	FileUtils.writeFile(
																			path, text.getBytes(), false);
																}
															} catch (JSONException e) {
																e.printStackTrace();
															}
														}

														@Override
														public void onFailure(boolean cancel) {
															//预取错误不提示
														}
													},
													config.getString("login_phonenum", ""),
													chapterId,
													bookInfo.bookId,
													chapter.getCmChapterId(),
													chapter.getCmBookId(),
													1, null));
								}
							}
						}
					});
				}
			}
		}
	}

	@Override
	protected void refreshBookmarkState() {
		super.refreshBookmarkState();
		// Same [first, last) page-range test as findCurrentBookmark, run after the base refresh.
		int firstPosition = readerView.getWordPositionByPageNumAndLineNum();
		int lastPosition = readerView.getWordLastPositionByPageNumAndLineNum();
		String chapterId = catalog.get(chapterIndex).getId();
		boolean marked = false;
		Bookmark item;
		for(Iterator<Bookmark> i = bookmarks.iterator(); i.hasNext(); ) {
			item = i.next();
			if(chapterId.equals(item.chapterId)) {
				if(item.position >= firstPosition
						&& item.position < lastPosition) {
					marked = true;
					break;
				}
			}
		}
		// The match result shows or hides the bookmark flag on the page.
		showBookmarkFlag(marked);
	}

	@Override
	protected int getChapterIndex() {
		int result = chapterIndex;
		LogUtil.log("result: " + result);
		return result;
	}

	@Override
	protected ReadListener createReadListener() {
		return new ReadListener(){
			@Override
			public void onRefresh() {
				refreshPage();
			}

			@Override
			public boolean restoreBookmark(Bookmark bookmark) {
				// Reloads the catalog synchronously on each restore, replacing the cached one; a
				// missing or empty catalog gives false.
				catalog = ChapterLoader.loadCatalogue(BookReaderActivity.this,bookInfo.bookId);
				if(catalog != null) {
					if(catalog.size() != 0) {
						onCatalogLoaded(catalog);
						maxChapterIndex = catalog.size() - 1;
						int index = 0;
						// Without a bookmark, the book opens at chapter 0, word 1.
						int position = 1;
						if (bookmark != null) {
							index = indexOfChapter(bookmark.chapterId);
							position = bookmark.position;
						}
						// Same chapter-based percentage as in startLoadTask, shown from the UI thread
						// (this runs on the restore worker).
						final String percent = (index+1)*100/catalog.size() + "%";
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progressText.setText(percent);
							}
						});
						// Loads synchronously through tryLoadChapter, so the result reports
						// whether the chapter was shown or handed to a follow-up.
						return tryLoadChapter(index, position, false, false);
					}
				}
				return false;
			}
		};
	}

	/**
	 * Argument holder that startLoadTask's task reads when it runs.
	 */
	private class LoadRequest {
		public int chapterIndex;
		public int wordPosition;
		public boolean lastPage;
		public boolean fade;

		public LoadRequest(int chapterIndex, int wordPosition, boolean lastPage, boolean fade) {
			this.chapterIndex = chapterIndex;
			this.wordPosition = wordPosition;
			this.lastPage = lastPage;
			this.fade = fade;
		}
	}
}
