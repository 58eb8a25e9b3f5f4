/*
 * Shows one book's detail page and runs every action on it. It loads the book from the server on a
 * worker thread and fills the views in bookInfoHandler. Only after that does it enable reading,
 * the shelf toggle, comments, sharing, praise, rewards, monthly tickets and payment. Each network
 * call is a Runnable task started on a new Thread; it posts its reply to one of the Handler
 * fields, which parses the JSON and treats head.flag "0" as success. The local shelf table decides
 * whether reading resumes from a saved position and whether the shelf button adds or removes the
 * book. A trailer video switches between inline portrait and full-screen landscape from
 * accelerometer readings. Payment outcomes return through LifecycleDispatcher into onPaySuccess,
 * onPayFailed and onPayCanceled.
 */
package com.cydavel.ccreading.reader.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.android.volley.toolbox.ImageLoader;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.cydavel.app.BaseContextActivity;
import com.cydavel.ccreader.R;
import com.cydavel.ccreader.data.AccountManager;
import com.cydavel.ccreader.data.UserAccount;
import com.cydavel.ccreader.application.ReaderApplication;
import com.cydavel.ccreader.codelib.io.ChannelUtils;
import com.cydavel.ccreader.codelib.io.DeviceInfo;
import com.cydavel.ccreader.codelib.io.NetworkUtils;
import com.cydavel.ccreader.codelib.prefs.PrefsHelper;
import com.cydavel.ccreader.sync.BookmarkSync;
import com.cydavel.ccreader.ui.UserInfoActivity;
import com.cydavel.ccreader.widgets.CatalogAdapter;
import com.cydavel.ccreading.reader.adapter.CommentAdapter;
import com.cydavel.ccreading.reader.adapter.InterestAdapter;
import com.cydavel.ccreading.reader.adapter.RewardAdapter;
import com.cydavel.ccreading.reader.hash.Md5Utils;
import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.data.Chapter;
import com.cydavel.ccreading.reader.data.Comment;
import com.cydavel.ccreading.reader.data.InterestBook;
import com.cydavel.ccreading.reader.data.RewardItem;
import com.cydavel.ccreading.reader.data.RewardRecord;
import com.cydavel.ccreading.reader.task.GetMoneyTask;
import com.cydavel.ccreading.reader.task.BookTask;
import com.cydavel.ccreading.reader.request.BookViewReportTask;
import com.cydavel.ccreading.reader.task.AwardMoneyTask;
import com.cydavel.ccreading.reader.task.AwardMonthlyTask;
import com.cydavel.ccreading.reader.task.AppPayTask;
import com.cydavel.ccreading.reader.task.PraiseTask;
import com.cydavel.ccreading.reader.task.SearchRecommendTask;
import com.cydavel.ccreading.reader.task.RewardsTask;
import com.cydavel.ccreading.reader.task.VideoClickTask;
import com.cydavel.ccreading.reader.service.ScreenService;
import com.cydavel.ccreading.reader.utils.BookrackDbHelper;
import com.cydavel.ccreading.reader.utils.ActionListener;
import com.cydavel.ccreading.reader.utils.DensityUtils;
import com.cydavel.ccreading.reader.utils.FormatUtils;
import com.cydavel.ccreading.reader.utils.LifecycleDispatcher;
import com.cydavel.ccreading.reader.utils.LifecycleListener;
import com.cydavel.ccreading.reader.utils.LogUtil;
import com.cydavel.ccreading.reader.utils.MessageHelper;
import com.cydavel.ccreading.reader.utils.PayResult;
import com.cydavel.ccreading.reader.utils.ReaderLauncher;
import com.cydavel.ccreading.reader.utils.ShareHelper;
import com.cydavel.ccreading.reader.utils.StatsReporter;
import com.cydavel.ccreading.reader.utils.TaskCallback;
import com.cydavel.ccreading.reader.view.FreeGridView;
import com.cydavel.ccreading.reader.view.LoadingView;
import com.cydavel.ccreading.reader.view.MyListView;
import com.cydavel.ccreading.reader.view.MyScrollView;
import com.cydavel.ccreading.reader.view.VideoView;
import com.tencent.connect.common.Constants;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import jp.wasabeef.glide.transformations.BlurTransformation;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the click listener for its own views and for the amount options in the pay
 * dialog. It is also the item listener for the comment list, a LifecycleListener that receives
 * payment outcomes, and the reload target of its LoadingView.
 */
public class BookInfoActivity extends BaseContextActivity implements
        OnClickListener, OnItemClickListener, LifecycleListener, LoadingView.ReloadListener {

    private TextView titleText;

    private LoadingView loadingView;

    /**
     * progressDialog is shown when a server request starts and dismissed by the handler that
     * receives the reply. loadingDialog is created in initViews and only dismissed in onResume.
     */
    private Dialog progressDialog;

    private Dialog loadingDialog;

    private ImageView bookIcon, playIcon, praiseImage;

    private TextView bookNameText, cateText, authorText, charNumText, clickSumText, // 点击(阅读)数
            shareText, bookStateText, praiseNumText, // 点赞数
            orderNumText, // 月票数
            rewardNumLabelText,
            rewardNumText, commentNumText, collectNumText,//收藏数
            chapterText, // 最新章节
            moreText;

    private LinearLayout dividerLay, daShangLay;

    private RelativeLayout interestLay, videoRl;

    private static final String accessTokenPath = ApiConfig.DATA_PATH
            + "/accessToken.o";

    /**
     * coverBitmap holds the cover downloaded after a successful load, and thumbBitmap holds a 150
     * by 150 copy used as the WeChat share thumbnail. Both are written by the download thread
     * started in bookInfoHandler and recycled in onDestroy.
     */
    private Bitmap coverBitmap, thumbBitmap = null;

    private int bookSex;

    private LinearLayout commentLay;

    /**
     * appliedPortrait records the orientation that orientationHandler last applied, while
     * isPortraitNow records what the accelerometer currently reports. RotationSensorListener only
     * sends angles while the two differ, and both start as false.
     */
    private boolean appliedPortrait;
    /**
     * sensorManager stays null until registerSensors runs, and unregisterSensors relies on that to
     * do nothing before the first registration.
     */
    private SensorManager sensorManager;
    private Sensor orientationSensor;
    private OrientationSensorListener orientationListener;
    private RotationSensorListener rotationListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews must run before loadBookInfo because loadBookInfo shows progressDialog, and
        // the reply handler writes into views that initViews looks up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.book_info_activity_new);
        // Praise can be sent once per activity instance, because the praise branch of onClick
        // clears this flag right after sending.
        canPraise = true;
        appContext = BookInfoActivity.this;
        initViews();
        // The loading state stays visible until bookInfoHandler switches it to content,
        // load-failed or network-error.
        loadingView.showLoading(null);
        loadBookInfo();
        // ScreenService runs for as long as this page exists, and onDestroy stops it again.
        startService(new Intent(this, ScreenService.class));
        logBuffer = new StringBuffer();
        // payReq is filled in place by applyPayParams for each WeChat order and sent by
        // launchWeixinPay.
        payReq = new PayReq();
        payWxApi = WXAPIFactory.createWXAPI(this, null);
        // The registration lets alipayHandler's dispatch calls reach this activity's onPay
        // callbacks, and onDestroy removes it.
        LifecycleDispatcher.getInstance(this).addListener(this);
    }

    /**
     * bookMess holds the brief text from the server. It stays null until a load succeeds, and the
     * expand toggle does nothing while it is null.
     */
    private String bookMess = null;
    /**
     * Maps each amount option's view id to the dialog root view that contains it, not to the
     * option itself, so every lookup goes through findViewById on that root. The entries outlive a
     * single dialog; opening the dialog again replaces the root stored under the same ids.
     */
    private SparseArray<View> selectViews = new SparseArray<View>();
    private int collectNum;
    private int orderNum;
    private UserAccount loginUser;

    /**
     * Wires one amount option by finding it under the given root, sending its clicks to onClick,
     * clearing its selection and recording the root under the option's id. After all eight calls,
     * getSelectedCoinAmount returns -1 until the user taps an option.
     */
    private void bindSelectView(int id, View view) {
        View v = view.findViewById(id);
        v.setOnClickListener(this);
        v.setSelected(false);
        selectViews.put(id, view);
    }

    private MessageHelper dialogHelper = null;

    /**
     * Used as the book name until the server reply replaces it, so sharing or shelf actions before
     * a load would use this default.
     */
    private String bookName = "好看阅读", coverUrl = null, author = null;
    /**
     * serialized is the server's bookserialized value: 2 shows the ongoing badge, and any other
     * value shows finished.
     */
    private int serialized = 0;
    /**
     * chapterNum holds the server's num value as text. Starting a never-read book calls
     * Integer.parseInt on it, so it must be numeric by then.
     */
    private String cpId = null, chapterNum = null;

    private LinearLayout addShelfLay, startReadLay, startReadVideoLay, videoLay;

    private RelativeLayout coverBgLay;

    private TextView downloadText, startReadText, startReadVideoText,
            addShelfText;

    /**
     * Guards the praise action; see onCreate and the praise branch.
     */
    private boolean canPraise;

    private Context appContext;

    /**
     * commentTotal is set to 0 on each successful load and replaced by the total returned from the
     * comment screen.
     */
    private int commentTotal = 0;

    private TextView expandText, //展开或者收起
            briefText;

    /**
     * currentChapter holds the first chapter from the server. It becomes null when the reply has
     * no firstcatalogue, and the read, catalogue and shelf actions then show a "still being
     * written" message instead of opening anything.
     */
    private Chapter currentChapter = new Chapter();

    protected Message tempMessage = new Message();

    /**
     * bookId comes from the launching Intent's sybookid extra. bookIdStr is the numeric id from
     * the server reply and stays null until the first successful load. Requests and shelf checks
     * below use one or the other exactly as written.
     */
    private String bookId = null, bookIdStr = null;

    /**
     * Receives one entry, the latest chapter, on each successful book reply. The catalogue list
     * shows this list, and the shelf insert reads its first entry.
     */
    private ArrayList<Chapter> catalogItems = new ArrayList<Chapter>();

    private ArrayList<Comment> commentItems = new ArrayList<Comment>();

    /**
     * rewardData holds the reward props parsed by balanceHandler. showRewardDialog copies it into
     * rewardItems, so editing a message in the dialog leaves rewardData unchanged.
     */
    private ArrayList<RewardItem> rewardData = new ArrayList<RewardItem>();

    private ArrayList<RewardRecord> rewardRecords = new ArrayList<RewardRecord>();

    private ArrayList<InterestBook> interestBooks = new ArrayList<InterestBook>();

    /**
     * 0 selects the reward dialog and 1 the monthly-ticket dialog. The value is set before the
     * balance request so balanceHandler knows which dialog to open when the reply arrives.
     */
    private int rewardKind = 0;

    private MyListView catalogList, commentList;

    private CommentAdapter commentAdapter;

    private FreeGridView interestGrid;

    private boolean unusedFlag = false;

    /**
     * Grid position of the highlighted option in the reward dialog, kept so that the next tap can
     * restore the old item's unselected look.
     */
    private int rewardSelectedPos = 0;

    private PayReq payReq;

    /**
     * bookSource is set to 1 on each successful load, and that value hides the share text. It is
     * passed to every ReaderLauncher call.
     */
    private int bookSource;

    private String bookType;

    /**
     * rewardItems is rebuilt from rewardData each time showRewardDialog runs. The commit button,
     * the advice result (request 4) and rewardHandler all index it with rewardSelectedIndex.
     */
    private ArrayList<RewardItem> rewardItems;

    // 初始化wx对象 (in onCreate: the activity has no Context before)
    private IWXAPI payWxApi;

    @Override
    public void onClick(View v) {
        // One switch handles every view that registered this activity as its listener, including
        // the amount options inside the pay dialog, which bindSelectView wires the same way.
        switch (v.getId()) {
            case R.id.vip_tv:
                // The current user is read again on every tap, so a login completed elsewhere
                // takes effect. A null user is sent to the login page instead.
                loginUser = AccountManager.getInstance(this).getCurrentUser();
                if (loginUser == null) {
                    startActivity(new Intent(this, LoginActivity.class));
                } else {
                    startActivity(new Intent(this, VipActivity.class));
                }
                break;
            case R.id.header_title:
                // The title reads "继续播放" only after scrolling has hidden a paused video, so
                // tapping it then just re-arms the orientation sensors.
                if ("继续播放".equals(titleText.getText().toString())) {
                    registerSensors();
                }
                break;
            case R.id.header_back:
                this.finish();
                break;
            case R.id.share:
                showShareDialog();
                break;
            case R.id.detail_book_icon:
            case R.id.playbtn:
            case R.id.info_video_lay:
                // A position above 1 and below the duration means a video was paused part-way, so
                // only the sensors are registered again. Otherwise the player and its loading
                // overlay are shown and given videoPathUrl, but only when videoUrl is set.
                // reportVideoPlay then skips the report if the file id is null or empty.
                if (!("").equals(videoFileId)) {
                    if (videoPosition > 1 && videoPosition < videoView.getDuration()) {
                        registerSensors();
                    } else {
                        if (videoUrl != null) {
                            videoRl.setVisibility(View.VISIBLE);
                            videoLoadingLay.setVisibility(View.VISIBLE);
                            videoView.setVideoPath(videoPathUrl);
                            registerSensors();
                        }
                    }
                    reportVideoPlay();
                }
                break;
            case R.id.info_expand_tv:
                // Toggles the brief. While it is collapsed to 3 lines the layout has fewer than 4
                // lines, so a tap lifts the limit; once expanded to 4 or more lines, a tap limits
                // it to 3 again. Example: a brief that wraps to 6 lines goes 3, 6, 3 lines on
                // successive taps. Before the first layout pass getLayout returns null and nothing
                // changes.
                if (bookMess != null) {
                    Layout layout = briefText.getLayout();
                    if (layout != null) {
                        if (layout.getLineCount() < 4) {
                            briefText.setMaxLines(Integer.MAX_VALUE);
                            expandText.setText("收起");
                        } else {
                            briefText.setMaxLines(3);
                            expandText.setText("展开");
                        }
                    }
                }
                break;
            case R.id.info_goto_catalog_tv:
                // A null chapter or a missing network connection each stop here with a message,
                // before the reader preview opens.
                if (currentChapter == null) {
                    dialogHelper.showMessage("作者大大正在码字中，敬请期待...");
                } else {
                    if (!NetworkUtils.isConnected(getApplicationContext())) {
                        dialogHelper.showMessage("网络连接失败，请稍后再试！");
                    } else {
                        // serialized goes in as text, so the value 2 is passed as "2"; the chapter
                        // count is passed unparsed.
                        ReaderLauncher.openReaderPreview(this, bookIdStr, bookName, coverUrl, author, serialized + "",
                                cpId, chapterNum, bookSource);
                    }
                }
                break;
            case R.id.reward:

                // The reward and monthly-ticket buttons differ only in rewardKind. The actual
                // dialog opens later, from balanceHandler, once the balance reply arrives.
                loginUser = AccountManager.getInstance(this).getCurrentUser();
                if (loginUser == null) {
                    startActivity(new Intent(this, LoginActivity.class));
                } else {
                    rewardKind = 0;
                    requestRewardInfo();
                }

                break;
            case R.id.month_ticket:
                loginUser = AccountManager.getInstance(this).getCurrentUser();
                if (loginUser == null) {
                    startActivity(new Intent(this, LoginActivity.class));
                } else {
                    rewardKind = 1;
                    requestRewardInfo();
                }
                break;
            case R.id.praise:
                if (canPraise) {
                    // The praise icon grows to twice its size over 300 ms around its centre and
                    // snaps back, because scaleView does not keep the final frame.
                    scaleView(praiseImage, 2f, 2f, 300);
                    // The count is raised locally to collectNum plus one at once, without waiting
                    // for the server's answer.
                    praiseNumText.setText("" + (collectNum + 1));

                    //点赞
                    String cdid = ChannelUtils.getChannel(BookInfoActivity.this, "Dream_Reader_CHANNELID");
                    ConcurrentHashMap<String, String> map = new ConcurrentHashMap<String, String>();
                    map.put("CDId", cdid);
                    map.put("bookid", bookId);
                    // The request sign is the MD5 of the channel id, the constant string in the
                    // code and the book id; the other requests below build their sign the same way
                    // with their own last part.
                    map.put("sign", Md5Utils.stringMd5(cdid + "SIGN_SALT_PLACEHOLDER" + bookId));
                    new Thread(
                            new PraiseTask(
                                    BookInfoActivity.this,
                                    praiseHandler, map)).start();
                    // Cleared right after sending, so later taps only show the "already praised"
                    // toast; nothing in this activity sets it back.
                    canPraise = false;
                } else {
                    Toast.makeText(BookInfoActivity.this, "已经点过赞了！", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.comment:
            case R.id.info_comment_lay:
                // Both comment buttons open BookCommentActivity with request code 1. Its result
                // replaces commentItems and the comment count in onActivityResult.
                Intent intent = new Intent();
                intent.putExtra("sybookid", bookId);
                intent.putExtra("title", R.string.commit_comment);
                intent.setClass(BookInfoActivity.this, BookCommentActivity.class);
                startActivityForResult(intent, 1);
                break;
            // Opens the same comment screen with a different title and the same request code, so
            // its result is handled the same way.
            case R.id.info_view_all_comment_tv:
                Intent allCommentsIntent = new Intent();
                allCommentsIntent.putExtra("sybookid", bookId);
                allCommentsIntent.putExtra("title", R.string.view_all_comment);
                allCommentsIntent.setClass(BookInfoActivity.this, BookCommentActivity.class);
                startActivityForResult(allCommentsIntent, 1);
                break;
            case R.id.info_start_reading_lay:
            case R.id.info_start_reading_hasvideo:
                // 跳转阅读
                if (currentChapter == null) {
                    dialogHelper.showMessage("作者大大正在码字中，敬请期待...");
                } else {

                    if (!NetworkUtils.isConnected(getApplicationContext())) {
                        dialogHelper.showMessage("网络连接失败，请稍后再试！");
                    } else {
                        // A book already in the shelf table resumes from its saved position. The
                        // "last" column holds "chapter#offset", and the loop keeps the value from
                        // the last matching row. Example: "12#345" opens chapter "12" at offset
                        // 345. Integer.valueOf throws if the part after "#" is missing or not a
                        // number.
                        if (shelfDb.exists(bookIdStr)) {// 读过，从上次位置继续
                            Cursor lastReadCursor = shelfDb
                                    .query("select * from goodlook_reader_shujia  where bookid = ?",
                                            new String[]{bookIdStr});
                            while (lastReadCursor.moveToNext()) {
                                lastReadInfo = lastReadCursor.getString(lastReadCursor
                                        .getColumnIndex("last")).split("#");
                            }
                            ReaderLauncher.openReaderFromSource(
                                    BookInfoActivity.this, bookIdStr,
                                    bookName, author, coverUrl, cpId,
                                    lastReadInfo[0],
                                    Integer.valueOf(lastReadInfo[1]),
                                    bookSource);
                            lastReadCursor.close();
                        } else {// 从未阅读过
                            // A book never read opens its first chapter straight from the local
                            // path BOOK_PATH/<bookIdStr>/<sort>.t at offset 0. For example, sort 1
                            // for book 88 gives BOOK_PATH + "/88/1.t".
                            String url = "" + currentChapter.getCatalogueSort();
                            String path = ApiConfig.BOOK_PATH + "/"
                                    + bookIdStr + "/" + url + ".t";
                            String chapterName = currentChapter.getCatalogueName();
                            ReaderLauncher.openReaderDirect(BookInfoActivity.this, path, bookName, url, chapterName,
                                    bookIdStr,
                                    Integer.parseInt(chapterNum),
                                    0,
                                    serialized + "",
                                    coverUrl,
                                    author,
                                    cpId,
                                    bookSource);
                        }
                    }
                }
                break;
            case R.id.info_add_to_shelf_lay:
                // Removing the book adds its id to shelfBookIds, a list only ever added to in this
                // activity, so each removal syncs every id removed so far on this page. Syncing
                // only happens when initViews found a stored login phone number.
                if (shelfDb.isOnShelf(bookId)) {
                    shelfBookIds.add(bookId);
                    shelfDb.deleteLocal(bookId);
                    addShelfText.setText("加入书架");
                    dialogHelper.showMessage("已移出书架.");
                    if (!phoneNum.equals("")) {
                        BookmarkSync.getInstance(BookInfoActivity.this)
                                .deleteBooks(phoneNum, shelfBookIds,
                                        BookInfoActivity.this,
                                        new ActionListener() {

                                            @Override
                                            public void onConfirmed() {
                                                Log.v("dbg123", "DbDeleteListener----"
                                                        + "单本移除书架成功");

                                            }
                                        });
                    }
                } else {

                    // addShelfLay only gets its click listener after a successful load, so
                    // currentChapter and catalogItems are already filled when this branch runs.
                    if (currentChapter == null) {
                        dialogHelper.showMessage("作者大大正在码字中，敬请期待...");
                    } else {
                        // A book already in the table (read before) only gets addShelf set to 1.
                        // Its saved last chapter (column 9, the part before "#") and its time
                        // (column 8) are reused for the sync. These column indexes are positional,
                        // so they depend on the table's column order.
                        if (shelfDb.exists(bookId)) {
                            LogUtil.logTagged("是否加入书架",
                                    "dbBookIsLive----" + "更新加入书架");
                            shelfDb.execute(
                                    "update goodlook_reader_shujia set addShelf = ? where bookid = ?",
                                    new Object[]{1, bookId});
                            Cursor cursor = shelfDb
                                    .query("select * from goodlook_reader_shujia where bookid = ?",
                                            new String[]{bookId});
                            if (cursor.moveToFirst()) {
                                String lastRead = cursor.getString(9);
                                shelfLastChapter = lastRead.split("#")[0];
                            }
                            lastReadTime = cursor.getString(8);
                            cursor.close();
                        } else {
                            LogUtil.logTagged("是否加入书架", "未阅读过" + "----" + "添加到书架");
                            // A new row starts unread, with last chapter "0" and the current time
                            // for the sync below. The last argument is the latest chapter name,
                            // taken from the first entry of catalogItems.
                            shelfDb.insertBook(bookId, bookName, coverUrl, chapterNum,
                                    author, "" + serialized, "0", 0, currentChapter.getCatalogueName(), cpId,
                                    "0", bookSource, 1, 0, catalogItems.get(0).getCatalogueName());
                            shelfLastChapter = "0";
                            lastReadTime = System.currentTimeMillis() + "";
                        }
                        addShelfText.setText("移出书架");
                        dialogHelper.showMessage("已加入书架");
                        // Sync runs only for users whose phone number was stored at login;
                        // everyone else only changes the local table.
                        if (!phoneNum.equals("")) {
                            BookmarkSync.getInstance(BookInfoActivity.this)
                                    .addBookmark(bookId, BookInfoActivity.this,
                                            shelfLastChapter, lastReadTime,
                                            phoneNum, new TaskCallback() {

                                                @Override
                                                public void onFinished() {
                                                    Log.v("dbg123",
                                                            "DbAddListener----"
                                                                    + "单本添加书架成功");

                                                }
                                            });
                        }
                    }
                }
                break;
            case R.id.info_da_shang_lay:
                // Reward-by-payment flow. It fetches the spendable coin balance, then builds a
                // dialog where the user picks or types an amount. The user pays with coins when
                // the balance covers it, otherwise with Alipay or WeChat. DecimalFormat "0.00"
                // turns coins into yuan at 100 coins per yuan, so 250 coins becomes "2.50".
                DecimalFormat df = new DecimalFormat("0.00");
                loginUser = AccountManager.getInstance(this).getCurrentUser();
                if (loginUser == null) {
                    startActivity(new Intent(this, LoginActivity.class));
                } else {
                    // Puts content.money into coinBalance and refreshes coinText if the dialog
                    // already exists. A non-zero flag shows the server's desc text, and a JSON
                    // error is only logged.
                    Handler myCoinHandler = new Handler() {

                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            LogUtil.log(
                                    "虚拟币请求返回 "
                                            + msg.obj);
                            if (!isFinishing()) {
                                switch (msg.what) {
                                    case 1:
                                        try {
                                            JSONObject jsonObject = new JSONObject(
                                                    (String) msg.obj);
                                            JSONObject headJo = jsonObject
                                                    .getJSONObject("head");
                                            if (headJo.getString("flag").equals(
                                                    "0")) {
                                                JSONObject json = jsonObject
                                                        .getJSONObject("content");
                                                if (json != null) {
                                                    coinBalance = json
                                                            .optInt("money");
                                                    if (coinText != null) {
                                                        coinText.setText("可用"
                                                                + coinBalance
                                                                + "虫币(赠送的虫币不可用于打赏)");
                                                    }
                                                } else {
                                                    Toast.makeText(appContext,
                                                            "获取当前可用虫币错误", Toast.LENGTH_SHORT)
                                                            .show();
                                                }
                                            } else {
                                                Toast.makeText(
                                                        appContext,
                                                        headJo.getString("desc"),
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        break;

                                    default:
                                        break;
                                }
                            }
                        }
                    };

                    // Handles the reply to a coin reward. It dismisses the progressDialog shown
                    // when the request started, then toasts success or the server's desc text.
                    Handler rewardResultHandler = new Handler() {

                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            LogUtil.log(
                                    "打赏请求返回 "
                                            + msg.obj);
                            progressDialog.dismiss();
                            if (!isFinishing()) {
                                switch (msg.what) {
                                    case 1:
                                        try {
                                            JSONObject jsonObject = new JSONObject(
                                                    (String) msg.obj);
                                            JSONObject headJo = jsonObject
                                                    .getJSONObject("head");
                                            if (headJo.getString("flag").equals(
                                                    "0")) {

                                                Toast.makeText(appContext, "打赏成功",
                                                        Toast.LENGTH_SHORT).show();
                                            } else {
                                                Toast.makeText(
                                                        appContext,
                                                        headJo.getString("desc"),
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        break;

                                    default:
                                        break;
                                }
                            }
                        }
                    };
                    // Balance request with type "1", whose sign uses "0" in place of a book id. It
                    // runs in parallel with building the dialog below, so the dialog first shows
                    // whatever coinBalance already held.
                    String cdid = ChannelUtils
                            .getChannel(appContext, "Dream_Reader_CHANNELID");
                    ConcurrentHashMap<String, String> map = new ConcurrentHashMap<String, String>();
                    map.put("CDId", cdid);
                    map.put("type", "1");

                    map.put("sign",
                            Md5Utils.stringMd5(cdid
                                    + "SIGN_SALT_PLACEHOLDER" + "0"));
                    new Thread(
                            new GetMoneyTask(
                                    appContext, myCoinHandler, map))
                            .start();

                    final LayoutInflater inflater = LayoutInflater.from(appContext);
                    // The 100 dp size is applied here and passed again to setContentView at the
                    // end, as the content view's layout params.
                    final Dialog payDialog = new Dialog(BookInfoActivity.this, R.style.cust_dialog);
                    final WindowManager.LayoutParams dialogParams = payDialog.getWindow().getAttributes();
                    dialogParams.width = DensityUtils.dpToPx(100);
                    dialogParams.height = DensityUtils.dpToPx(100);
                    payDialog.getWindow().setAttributes(dialogParams);
                    View popView = inflater.inflate(R.layout.dashang_popwindow, null);
                    // payArea holds the preset amounts and payArea2 the typed-amount field shown
                    // after choosing "more". The three pay buttons check payArea2's visibility to
                    // decide which amount applies.
                    payArea = (LinearLayout) popView.findViewById(R.id.pay_area);
                    payArea2 = (LinearLayout) popView.findViewById(R.id.pay_area2);


                    final EditText chargeNum = (EditText) popView
                            .findViewById(R.id.dashang_rmbje_et);
                    // Recomputes which pay buttons show, and their price labels, after every edit
                    // of the typed amount.
                    chargeNum.addTextChangedListener(new TextWatcher() {

                        @Override
                        public void onTextChanged(CharSequence s, int start,
                                                  int before, int count) {
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start,
                                                      int count, int after) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // Empty text is ignored, which also covers the setText("") below
                            // firing this method again. Text too large for an int, such as
                            // "3000000000", fails to parse, so the field is cleared and the labels
                            // reset.
                            String tmpStr = chargeNum.getText().toString()
                                    .trim();
                            if (!tmpStr.equals("")) {
                                int num = 0;
                                try {

                                    num = Integer.parseInt(tmpStr);
                                } catch (NumberFormatException e) {
                                    Toast.makeText(appContext,
                                            "虫币数量超出范围", Toast.LENGTH_SHORT).show();
                                    chargeNum.setText("");
                                    alipayBtn.setText("支付宝支付");
                                    wxPayBtn.setText("微信支付");
                                    return;
                                }
                                // When the balance is short, the coin button hides and both pay
                                // buttons show the price. For example, typing 250 with 100 coins
                                // gives "支付宝支付￥2.50". Typing 0 leaves priceYuanText at its
                                // previous value.
                                if (coinBalance < num) {
                                    alipayBtn.setVisibility(View.VISIBLE);
                                    wxPayBtn.setVisibility(View.VISIBLE);
                                    coinPayBtn.setVisibility(View.GONE);
                                    if (num > 0)
                                        priceYuanText = df.format(num / 100f);

                                    if (alipayBtn != null) {
                                        alipayBtn.setText("支付宝支付￥"
                                                + priceYuanText);
                                    }
                                    if (wxPayBtn != null) {
                                        wxPayBtn.setText("微信支付￥" + priceYuanText);
                                    }
                                } else {
                                    coinPayBtn.setVisibility(View.VISIBLE);
                                    alipayBtn.setVisibility(View.GONE);
                                    wxPayBtn.setVisibility(View.GONE);
                                }
                            }
                        }
                    });

                    // Shows the static coinBalance, which may still hold a value from earlier
                    // until myCoinHandler replies.
                    coinText = (TextView) popView.findViewById(R.id.xnbnum_tv);
                    coinText.setText("可用" + coinBalance + "虫币(赠送的虫币不可用于打赏)");
                    //绑定点击监听器
                    bindSelectView(R.id.v_100_lay, popView);
                    // All eight options share the same root, so selectViews ends up mapping every
                    // option id to this popView.
                    bindSelectView(R.id.v_500_lay, popView);
                    bindSelectView(R.id.v_1000_lay, popView);
                    bindSelectView(R.id.v_2000_lay, popView);
                    bindSelectView(R.id.v_5000_lay, popView);
                    bindSelectView(R.id.v_10000_lay, popView);
                    bindSelectView(R.id.v_50000_lay, popView);
                    bindSelectView(R.id.v_more_lay, popView);

                    TextView cancelBtn = (TextView) popView
                            .findViewById(R.id.cancel_dashang_button);
                    cancelBtn.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            payDialog.dismiss();
                        }
                    });

                    // The coin, Alipay and WeChat buttons share the selection state in selectViews
                    // and the static price fields. At any time, only the coin button or the two
                    // pay buttons are visible.
                    coinPayBtn = (Button) popView.findViewById(R.id.btn_paybyxnb);
                    coinPayBtn.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Pays with coins. While the typed field is shown, its amount must be
                            // at least 100 and within the balance. Otherwise the preset choice is
                            // used, where -1 from getSelectedCoinAmount means nothing is selected.
                            // Example: 80 typed is rejected with the minimum toast.
                            selectedCoinAmount = getSelectedCoinAmount();
                            if (payArea2.getVisibility() == View.VISIBLE) {
                                if (chargeNum.getText().toString().equals("") || Integer.parseInt(chargeNum.getText().toString()) < 100) {
                                    Toast.makeText(appContext, "虫币数量至少大于100个", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                //计算钱数
                                selectedCoinAmount = Integer.parseInt(chargeNum
                                        .getText().toString());
                                if (coinBalance < selectedCoinAmount) {
                                    Toast.makeText(appContext, "可用虫币数量不足，请购买", Toast.LENGTH_SHORT).show();
                                    alipayBtn.setVisibility(View.VISIBLE);
                                    wxPayBtn.setVisibility(View.VISIBLE);
                                    coinPayBtn.setVisibility(View.GONE);
                                    return;
                                }
                            }
                            if (selectedCoinAmount < 0) {
                                Toast.makeText(appContext, "请选择虫币数量", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // Repeats the balance check for preset amounts. A short balance swaps
                            // to the pay buttons instead of sending anything.
                            if (coinBalance < selectedCoinAmount) {
                                Toast.makeText(appContext, "可用虫币数量不足，请购买", Toast.LENGTH_SHORT).show();
                                alipayBtn.setVisibility(View.VISIBLE);
                                wxPayBtn.setVisibility(View.VISIBLE);
                                coinPayBtn.setVisibility(View.GONE);
                            } else {
                                // Sends the award with the coin amount in price and an empty
                                // ctimid, signed over the channel id, the constant and "0". The
                                // reply goes to rewardResultHandler, and the pay dialog closes at
                                // once.
                                String cdid = ChannelUtils.getChannel(appContext,
                                        "Dream_Reader_CHANNELID");
                                ConcurrentHashMap<String, String> map = new ConcurrentHashMap<String, String>();
                                map.put("CDId", cdid);
                                map.put("price", selectedCoinAmount + "");
                                map.put("bookid", bookIdStr);
                                map.put("ctimid", "");
                                map.put("sign",
                                        Md5Utils
                                                .stringMd5(cdid
                                                        + "SIGN_SALT_PLACEHOLDER" + "0"));
                                new Thread(
                                        new AwardMoneyTask(
                                                appContext, rewardResultHandler, map))
                                        .start();

                                Toast.makeText(appContext, "正在打赏，请稍等...", Toast.LENGTH_SHORT)
                                        .show();
                                progressDialog.show();
                                payDialog.dismiss();
                            }

                        }
                    });

                    alipayBtn = (Button) popView.findViewById(R.id.btn_payby_alipay);
                    alipayBtn.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Alipay button. Preset amounts are multiples of 100, so the integer
                            // division is exact: 500 coins gives priceYuan 5 and money "5.0". The
                            // typed path formats with two decimals instead, so 150 gives "1.50".
                            // With nothing selected, priceYuan keeps its last value.
                            selectedCoinAmount = getSelectedCoinAmount();
                            //计算钱数
                            if (selectedCoinAmount > 0) {
                                priceYuan = selectedCoinAmount / 100;
                            }
                            priceYuanText = priceYuan + "";
                            if (payArea2.getVisibility() == View.VISIBLE) {
                                if (chargeNum.getText().toString().equals("") || Integer.parseInt(chargeNum.getText().toString()) < 100) {
                                    Toast.makeText(appContext, "虫币数量至少大于100个", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                //计算钱数
                                selectedCoinAmount = Integer.parseInt(chargeNum
                                        .getText().toString());
                                priceYuanText = df.format(selectedCoinAmount / 100f);
                            }
                            if (selectedCoinAmount < 0) {
                                Toast.makeText(appContext, "请选择虫币数量", Toast.LENGTH_SHORT).show();
                            } else {

                                String cdid = ChannelUtils.getChannel(appContext,
                                        "Dream_Reader_CHANNELID");
                                ConcurrentHashMap<String, String> map = new ConcurrentHashMap<String, String>();
                                map.put("CDId", cdid);
                                // This button sends payWay "5" and the WeChat button sends "2".
                                // payHandler reads the payWay in the reply and treats "2" as
                                // WeChat and anything else as Alipay.
                                map.put("payWay", "5");
                                map.put("operate", "1");
                                map.put("money", priceYuanText + "");
                                map.put("price", selectedCoinAmount + "");
                                map.put("bookid", bookIdStr);
                                map.put("ctimid", "");
                                map.put("channel_2", "");
                                map.put("sign", Md5Utils.stringMd5(cdid
                                        + "SIGN_SALT_PLACEHOLDER" + "0"));
                                // The order reply goes to payHandler, which starts the matching
                                // payment SDK.
                                new Thread(
                                        new AppPayTask(
                                                appContext, payHandler,
                                                map)).start();

                                Toast.makeText(appContext, "正在请求支付宝支付，请稍等...", Toast.LENGTH_SHORT)
                                        .show();
                                progressDialog.show();
                                payDialog.dismiss();
                            }
                        }
                    });

                    wxPayBtn = (Button) popView
                            .findViewById(R.id.btn_payby_weixinpay);
                    // Same as the Alipay button except that payWay is "2", so payHandler takes its
                    // WeChat branch.
                    wxPayBtn.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            selectedCoinAmount = getSelectedCoinAmount();
                            //计算钱数
                            if (selectedCoinAmount > 0) {
                                priceYuan = selectedCoinAmount / 100;
                            }
                            priceYuanText = priceYuan + "";
                            if (payArea2.getVisibility() == View.VISIBLE) {
                                if (chargeNum.getText().toString().equals("") || Integer.parseInt(chargeNum.getText().toString()) < 100) {
                                    Toast.makeText(appContext, "虫币数量至少大于100个", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                //计算钱数
                                selectedCoinAmount = Integer.parseInt(chargeNum
                                        .getText().toString());
                                priceYuanText = df.format(selectedCoinAmount / 100f);
                            }
                            if (selectedCoinAmount < 0) {
                                Toast.makeText(appContext, "请选择虫币数量", Toast.LENGTH_SHORT).show();
                            } else {

                                String cdid = ChannelUtils.getChannel(appContext,
                                        "Dream_Reader_CHANNELID");
                                ConcurrentHashMap<String, String> map = new ConcurrentHashMap<String, String>();
                                map.put("CDId", cdid);
                                map.put("payWay", "2");
                                map.put("operate", "1");
                                map.put("money", priceYuanText + "");
                                map.put("price", selectedCoinAmount + "");
                                map.put("bookid", bookIdStr);
                                map.put("ctimid", "");
                                map.put("channel_2", "");
                                map.put("sign", Md5Utils.stringMd5(cdid
                                        + "SIGN_SALT_PLACEHOLDER" + "0"));
                                new Thread(
                                        new AppPayTask(
                                                appContext, payHandler,
                                                map)).start();

                                Toast.makeText(appContext, "正在请求微信支付，请稍等...", Toast.LENGTH_SHORT)
                                        .show();
                                progressDialog.show();
                                payDialog.dismiss();
                            }
                        }
                    });

                    // The dialog can be cancelled by back or outside touch; the cancel text
                    // dismisses it too.
                    payDialog.setContentView(popView, dialogParams);
                    payDialog.setCancelable(true);
                    payDialog.show();

                }
                break;
            case R.id.v_100_lay:
            case R.id.v_500_lay:
            case R.id.v_1000_lay:
            case R.id.v_2000_lay:
            case R.id.v_5000_lay:
            case R.id.v_10000_lay:
            case R.id.v_50000_lay:
            case R.id.v_more_lay:
                // Makes the options act like radio buttons: tapping an unselected option selects
                // it and clears the others through the shared root. "More" switches to the
                // typed-amount area and shows only the coin button until an amount is typed. A
                // preset updates the price labels and shows the coin button when the balance
                // covers the amount, otherwise the two pay buttons. Example: choosing 1000 with
                // 600 coins shows "支付宝支付￥10.0" and "微信支付￥10.0".
                int id = v.getId();
                // 将点击和其他选项关联起来
                if (selectViews.indexOfKey(id) >= 0) {
                    if (!v.isSelected()) {
                        LogUtil.log("切换");
                        int size = selectViews.size();

                        for (int i = 0; i < size; i++) {
                            int tmpId = selectViews.keyAt(i);
                            if (tmpId == id) {
                                selectViews.get(id).findViewById(id)
                                        .setSelected(true);
                            } else {
                                View tmpV = selectViews.get(id).findViewById(
                                        tmpId);
                                tmpV.setSelected(false);
                            }
                        }

                    }
                    if (v.getId() == R.id.v_more_lay) {
                        payArea.setVisibility(View.GONE);
                        payArea2.setVisibility(View.VISIBLE);
                        alipayBtn.setText("支付宝支付");
                        wxPayBtn.setText("微信支付");
                        coinPayBtn.setVisibility(View.VISIBLE);
                        alipayBtn.setVisibility(View.GONE);
                        wxPayBtn.setVisibility(View.GONE);
                    } else {

                        selectedCoinAmount = getSelectedCoinAmount();
                        //计算钱数
                        if (selectedCoinAmount > 0) {
                            priceYuan = selectedCoinAmount / 100;
                        }
                        if (alipayBtn != null) {
                            alipayBtn.setText("支付宝支付￥" + priceYuan);
                        }
                        if (wxPayBtn != null) {
                            wxPayBtn.setText("微信支付￥" + priceYuan);
                        }
                        if (coinBalance < selectedCoinAmount) {
                            alipayBtn.setVisibility(View.VISIBLE);
                            wxPayBtn.setVisibility(View.VISIBLE);
                            coinPayBtn.setVisibility(View.GONE);
                        } else {
                            coinPayBtn.setVisibility(View.VISIBLE);
                            alipayBtn.setVisibility(View.GONE);
                            wxPayBtn.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Local shelf table access, used by the read, shelf-toggle and shelf-label logic.
     */
    private BookrackDbHelper shelfDb;

    //==========视频播放相关=====================================
    private RelativeLayout videoLoadingLay;

    private SeekBar videoSeekBar;

    private TextView videoPosText, videoDurationText;

    private VideoView videoView;

    private Button playBtn;

    private ImageView fullScreenBtn, videoCloseBtn;

    private LinearLayout bottomControlLay;

    private MyScrollView detailScroll;

    /**
     * isPortraitNow and appliedPortrait are compared by both sensor listeners; videoControlsHidden
     * is set back to false when message 6 hides the controls.
     */
    private boolean isLandscape = false, isPortraitNow, videoControlsHidden;

    /**
     * Message 5 refreshes the progress and posts itself again after 500 ms, so it loops until
     * pauseVideo or onDestroy removes it. Message 6 hides the bottom controls.
     */
    Handler videoHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 5:
                    updateVideoProgress();
                    break;

                case 6://隐藏底部控件
                    bottomControlLay.setVisibility(View.GONE);
                    videoControlsHidden = false;
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * orientationMode is 1 for the inline portrait player and 2 for full-screen landscape.
     * onKeyDown reads it to decide what the back key does.
     */
    private int orientationMode;

    private String videoFileId, videoUrl;

    /**
     * videoPosition is the position saved by pauseVideo. The play click compares it with the
     * duration to choose between resuming and starting fresh.
     */
    private int videoPosition;

    /**
     * enterTime is set in onResume and sent in onPause as the start of the visit.
     */
    private long enterTime;

    /**
     * Saves the position so that a later tap can tell a paused video from a fresh start. It then
     * stops the progress loop and any pending control hide.
     */
    private void pauseVideo() {
        videoPosition = videoView.getCurrentPosition();
        videoView.pause();
        updatePlayButton();
        videoHandler.removeMessages(6);
        videoHandler.removeMessages(5);
    }

    /**
     * Reports a play of this book's video file, signed over the channel id, the constant and the
     * book id. No handler is passed, so the reply is not read here.
     */
    private void reportVideoPlay() {
        if (!(null == videoFileId || "".equals(videoFileId))) {
            //上传视频播放
            String cdid = ChannelUtils.getChannel(this,
                    "Dream_Reader_CHANNELID");
            ConcurrentHashMap<String, String> map = new ConcurrentHashMap<String, String>();
            map.put("CDId", cdid);
            map.put("bookId", bookId);
            map.put("videoFileId", videoFileId);
            map.put("sign",
                    Md5Utils.stringMd5(cdid
                            + "SIGN_SALT_PLACEHOLDER"
                            + bookId));
            new Thread(
                    new VideoClickTask(
                            BookInfoActivity.this, null, map))
                    .start();
        }
    }

    /**
     * Example: at 65000 ms of 180000 ms, the bar gets max 180000 and progress 65000, and both
     * labels show FormatUtils's text. The message sent at the end schedules the next refresh.
     */
    private void updateVideoProgress() {
        int position = videoView.getCurrentPosition();
        int duration = videoView.getDuration();
        videoPosText.setText("" + FormatUtils.formatDuration(position));
        videoDurationText.setText("" + FormatUtils.formatDuration(duration));
        videoSeekBar.setMax(duration);
        videoSeekBar.setProgress(position);
        videoHandler.sendEmptyMessageDelayed(5, 500);
    }

    /**
     * Puts the inline player back: portrait lock, status bar shown again, and player height and
     * top margin from the dimension resources. orientationMode 1 makes the back key leave the page
     * again.
     */
    private void switchToPortrait() {
        // 切换到竖屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, (int) getResources()
                .getDimension(R.dimen.video_height));
        params.topMargin = (int) getResources().getDimension(
                R.dimen.video_topMargin);
        videoRl.setLayoutParams(params);
        orientationMode = 1;
    }

    /**
     * Fills the window with the player in landscape, hides the status bar and the bottom controls,
     * and sets orientationMode 2 so the back key returns to portrait.
     */
    private void switchToLandscape() {
        // 切换到横屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        bottomControlLay.setVisibility(View.GONE);
        DisplayMetrics dm = new DisplayMetrics();
        BookInfoActivity.this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        videoRl.setLayoutParams(params);
        orientationMode = 2;
    }

    /**
     * 方向与当前已应用的方向不一致时，把设备角度发给处理器
     */
    public class RotationSensorListener implements SensorEventListener {
        /**
         * Receives the 888 messages; registerSensors passes orientationHandler here.
         */
        private Handler handler;

        public RotationSensorListener(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Ignores readings while the sensed and applied orientation agree, so
            // orientationHandler only gets messages when a switch is due.
            if (isPortraitNow == appliedPortrait)
                return;

            // The axes are negated, and an angle is only trusted when the horizontal part is at
            // least half the vertical one, that is 4(x²+y²) ≥ z²; otherwise the angle is -1.
            // Example for an upright phone: x = -2, y = -9.8 gives atan2(9.8, -2) ≈ 101.5°,
            // rounded to 102. Then 90 - 102 = -12, which is normalised to 348.
            float x = -event.values[SensorManager.DATA_X];
            float y = -event.values[SensorManager.DATA_Y];
            float z = -event.values[SensorManager.DATA_Z];
            float magnitude = x * x + y * y;
            int orientation = -1;
            if (magnitude * 4 >= z * z) {
                float oneEightyOverPi = 57.29577957855f;
                float angle = (float) Math.atan2(-y, x) * oneEightyOverPi;
                orientation = 90 - Math.round(angle);
                while (orientation >= 360) {
                    orientation -= 360;
                }
                while (orientation < 0) {
                    orientation += 360;
                }
            }

            // The angle travels in arg1, with -1 meaning the phone lies too flat to tell; what 888
            // is the code orientationHandler matches.
            if (handler != null)
                handler.obtainMessage(888, orientation, 0).sendToTarget();

        }
    }

    /**
     * 记录设备当前是否竖直，并在与已应用的方向一致时重新注册旋转监听
     */
    public class OrientationSensorListener implements SensorEventListener {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Uses the same angle computation as RotationSensorListener. A phone lying flat, with
            // x = 1, y = 1, z = -9.8, gives 4·2 = 8 < 96 and so the angle -1.
            float x = -event.values[SensorManager.DATA_X];
            float y = -event.values[SensorManager.DATA_Y];
            float z = -event.values[SensorManager.DATA_Z];
            float magnitude = x * x + y * y;
            // Don't trust the angle if the magnitude is small compared to the z
            // value
            int orientation = -1;
            if (magnitude * 4 >= z * z) {
                float oneEightyOverPi = 57.29577957855f;
                float angle = (float) Math.atan2(-y, x) * oneEightyOverPi;
                orientation = 90 - Math.round(angle);
                // normalize to 0 - 359 range
                while (orientation >= 360) {
                    orientation -= 360;
                }
                while (orientation < 0) {
                    orientation += 360;
                }
            }

            // 46–134 and 226–314 degrees count as landscape, and 316–359 and 1–44 as portrait. The
            // values -1, 0, 45, 135–225 and 315 leave isPortraitNow as it was.
            if (orientation > 45 && orientation < 135) {
                isPortraitNow = false;
            } else if (orientation > 225 && orientation < 315) {
                isPortraitNow = false;
            } else if ((orientation > 315 && orientation < 360)
                    || (orientation > 0 && orientation < 45)) {
                isPortraitNow = true;
            }

            // Once the device agrees with the applied orientation, the rotation listener is
            // registered again on the same accelerometer.
            if (appliedPortrait == isPortraitNow)
                sensorManager.registerListener(rotationListener, orientationSensor,
                        SensorManager.SENSOR_DELAY_UI);

        }

    }

    /**
     * Applies a screen orientation from the angle in arg1, using the same bands as
     * OrientationSensorListener.
     */
    private Handler orientationHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 888:
                    int orientation = msg.arg1;

                    // 46–134 selects reverse landscape and 226–314 normal landscape. Both go full
                    // screen with the player filling the window. 316–359 or 1–44 restores portrait
                    // at the inline size, and upside-down or boundary angles do nothing. Example:
                    // x = -9.8, y = 0 gives atan2(0, -9.8) = 180°, and 90 - 180 = -90 normalises
                    // to 270, so normal landscape. Each branch records the applied orientation so
                    // that RotationSensorListener goes quiet.
                    if (orientation > 45 && orientation < 135) {
                        // 切换到反向横屏
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        bottomControlLay.setVisibility(View.GONE);

                        DisplayMetrics dm = new DisplayMetrics();
                        BookInfoActivity.this.getWindowManager().getDefaultDisplay().getMetrics(dm);
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                LayoutParams.MATCH_PARENT,
                                LayoutParams.MATCH_PARENT);
                        videoRl.setLayoutParams(params);
                        orientationMode = 2;
                        isLandscape = true;
                        isPortraitNow = false;
                        appliedPortrait = false;
                    } else if (orientation > 135 && orientation < 225) {
                        // 倒置时不处理
                    } else if (orientation > 225 && orientation < 315) {

                        // 切换到横屏
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        bottomControlLay.setVisibility(View.GONE);

                        DisplayMetrics dm = new DisplayMetrics();
                        BookInfoActivity.this.getWindowManager().getDefaultDisplay().getMetrics(dm);
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                LayoutParams.MATCH_PARENT,
                                LayoutParams.MATCH_PARENT);
                        videoRl.setLayoutParams(params);
                        orientationMode = 2;
                        isLandscape = true;
                        isPortraitNow = false;
                        appliedPortrait = false;
                    } else if ((orientation > 315 && orientation < 360)
                            || (orientation > 0 && orientation < 45)) {
                        // 切换到竖屏
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

                        DisplayMetrics dm = new DisplayMetrics();
                        BookInfoActivity.this.getWindowManager().getDefaultDisplay().getMetrics(dm);
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                LayoutParams.MATCH_PARENT, (int) getResources()
                                .getDimension(R.dimen.video_height));
                        params.topMargin = (int) getResources().getDimension(
                                R.dimen.video_topMargin);
                        videoRl.setLayoutParams(params);
                        orientationMode = 1;

                        isLandscape = false;
                        isPortraitNow = true;
                        appliedPortrait = true;

                    }

                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Receives BookTask replies: -1 for failure, 1 with the JSON body, and any other code as a
     * network error. It also receives message 11, which onResume posts to refresh the shelf label.
     * The isFinishing guard stops replies that arrive late from touching a closing page.
     */
    Handler bookInfoHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LogUtil.log("纠错bookinfoactivity" + msg.obj);
            if (!isFinishing()) {
                switch (msg.what) {
                    case -1:
                        progressDialog.dismiss();
                        loadingView.showLoadFailed();
                        break;
                    case 1:
                        progressDialog.dismiss();
                        loadingView.showContent();
                        try {
                            JSONObject jsonObject = new JSONObject((String) msg.obj);
                            JSONObject headJo = jsonObject
                                    .getJSONObject("head");
                            // Requires content.booktotal and content.book with bookInfo,
                            // bookFilter and lastcatalogue. A missing one throws JSONException,
                            // which shows the failure state. firstcatalogue is optional.
                            if (headJo.getString("flag").equals("0")) {

                                JSONObject contentJo = jsonObject
                                        .getJSONObject("content");
                                JSONObject bookTotal = contentJo
                                        .getJSONObject("booktotal");
                                JSONObject bookRecord = contentJo
                                        .optJSONObject("bookrecord");
                                JSONObject bookJo = contentJo.getJSONObject("book");
                                JSONObject bookInfoJo = bookJo
                                        .getJSONObject("bookInfo");
                                JSONObject bookFilterJo = bookJo
                                        .getJSONObject("bookFilter");

                                JSONObject lastcatalogueJo = bookJo
                                        .getJSONObject("lastcatalogue");
                                chapterNum = bookJo.getString("num");

                                bookName = bookInfoJo.getString("bookname");
                                cpId = "" + bookInfoJo.getString("bookcpid");
                                bookIdStr = "" + bookInfoJo.getLong("id");
                                serialized = bookInfoJo.getInt("bookserialized");
                                JSONObject currentcatalogueJo = bookJo.optJSONObject("firstcatalogue");

                                // A row in the shelf table means the book has been opened before,
                                // so both start buttons read "继续阅读". The test uses the server id,
                                // so it matches rows keyed by bookIdStr.
                                if (shelfDb
                                        .exists(bookIdStr)) {
                                    // 正在阅读或者已经阅读完成。
                                    startReadText.setText("继续阅读");
                                    startReadVideoText.setText("继续阅读");
                                }

                                if (currentcatalogueJo == null) {
                                    currentChapter = null;
                                } else {
                                    // The first chapter is marked as not downloaded and free.
                                    currentChapter.setCatalogueSort("" + currentcatalogueJo.getLong("cataloguesort"));
                                    currentChapter.setCatalogueName(currentcatalogueJo.getString("cataloguename"));
                                    currentChapter.setDownloadFlag("0");
                                    currentChapter.setFreeFlag("1");
                                }

                                if (lastcatalogueJo == null) {
                                    chapterText.setText("未知");
                                } else {
                                    String lastSort = lastcatalogueJo.optString(
                                            "cataloguesort");
                                    // For example, a cataloguesort of 120 shows "第120章".
                                    chapterText.setText("第" + lastSort + "章");
                                }

                                //书类型
                                bookType = bookFilterJo.getString("booktype");
                                // The Volley ImageLoader puts the cover into bookIcon, with no
                                // placeholder or error image (both resource ids are 0).
                                imageLoader.get(
                                        bookInfoJo.getString("bookcover"),
                                        ImageLoader.getImageListener(bookIcon, 0,
                                                0));
                                coverUrl = bookInfoJo.getString("bookcover");
                                //书名
                                bookNameText.setText(bookInfoJo.getString("bookname"));
                                //分类
                                cateText.setText(bookType);
                                //点击数
                                clickSumText.setText(bookTotal.getString("read"));
                                //作者
                                authorText.setText(bookInfoJo.getString("author"));
                                author = bookInfoJo.getString("author");

                                //字数
                                charNumText.setText(bookJo.getString("sum"));
                                // With bookSource set to 1 here, the share text is hidden.
                                bookSource = 1;

                                if (bookSource == 1) {
                                    shareText.setVisibility(View.GONE);
                                } else {
                                    shareText.setVisibility(View.VISIBLE);
                                }
                                //性别
                                bookSex = bookFilterJo.getInt("booksex");

                                // 模糊封面作为背景
                                Glide.with(appContext)
                                        .load(coverUrl)
                                        .bitmapTransform(
                                                new CenterCrop(appContext),
                                                new BlurTransformation(appContext, 10))
                                        .into(new SimpleTarget<GlideDrawable>() {
                                            // Glide delivers the cover centre-cropped and blurred
                                            // with radius 10, and it becomes the header
                                            // background.
                                            @Override
                                            public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                                                coverBgLay.setBackgroundDrawable(resource);
                                            }
                                        });

                                if (serialized == 2) {
                                    bookNameText
                                            .setCompoundDrawablesWithIntrinsicBounds(
                                                    0,
                                                    0,
                                                    R.drawable.lian_zai, 0);
                                    bookStateText.setText("连载中");
                                } else {
                                    bookNameText
                                            .setCompoundDrawablesWithIntrinsicBounds(
                                                    0,
                                                    0,
                                                    R.drawable.wan_jie, 0);
                                    bookStateText.setText("已完结");
                                }

                                //简介
                                bookMess = bookInfoJo.getString("bookmess");
                                // The expand link is shown only when the last visible line is
                                // ellipsized. When no layout exists yet, its visibility stays as
                                // the layout file set it.
                                briefText.setText(bookMess);
                                Layout layout = briefText.getLayout();
                                if (layout != null) {
                                    int linesNum = layout.getLineCount();
                                    if (layout.getEllipsisCount(linesNum - 1) > 0) {
                                        expandText
                                                .setVisibility(View.VISIBLE);
                                    } else {
                                        expandText
                                                .setVisibility(View.INVISIBLE);
                                    }
                                }
                                // Comments are not part of this reply; the list is only filled
                                // from BookCommentActivity's result in onActivityResult.
                                commentTotal = 0;
                                //只添加最新章节
                                Chapter chapterInfo = new Chapter();
                                // Adds the latest chapter as the single catalogue row, marked new,
                                // not downloaded, not free and unread. createtime is read as epoch
                                // milliseconds and formatted yyyy-MM-dd in the device time zone.
                                JSONObject jo = bookJo
                                        .getJSONObject("lastcatalogue");
                                chapterInfo.setCatalogueSort("" + jo
                                        .getLong("cataloguesort"));
                                chapterInfo.setCatalogueName(jo
                                        .getString("cataloguename"));
                                chapterInfo.setNewFlag("1");
                                chapterInfo.setDownloadFlag("0");
                                chapterInfo
                                        .setFreeFlag("0");
                                chapterInfo.setReadFlag("0");
                                String date = (new SimpleDateFormat(
                                        "yyyy-MM-dd")
                                        .format(new Date(
                                                jo.getLong("createtime"))));
                                chapterInfo
                                        .setUpdateTime(date);
                                catalogItems.add(chapterInfo);
                                catalogList.setAdapter(new CatalogAdapter(BookInfoActivity.this,
                                        catalogItems, -1, false));
                                // Tapping the row opens the reader at that chapter, through
                                // CatalogItemClickListener.
                                catalogList
                                        .setOnItemClickListener(new CatalogItemClickListener());

                                // 下载封面，生成分享用缩略图
                                new Thread() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Background download of the cover for sharing, with a
                                            // 3-second connect timeout. A non-200 response leaves
                                            // both bitmaps unchanged. A body that cannot be
                                            // decoded falls back to the default cover as the
                                            // thumbnail. Network errors are only logged.
                                            URL url = new URL(coverUrl);

                                            HttpURLConnection connection = (HttpURLConnection) url
                                                    .openConnection();

                                            connection.setConnectTimeout(3000);

                                            connection.setRequestMethod("GET");
                                            int code = connection
                                                    .getResponseCode();

                                            if (code == HttpURLConnection.HTTP_OK) {
                                                InputStream is = connection
                                                        .getInputStream();
                                                coverBitmap = BitmapFactory
                                                        .decodeStream(is);
                                                if (coverBitmap != null) {
                                                    thumbBitmap = Bitmap
                                                            .createScaledBitmap(
                                                                    coverBitmap,
                                                                    150, 150,
                                                                    true);
                                                } else {
                                                    thumbBitmap = BitmapFactory
                                                            .decodeResource(
                                                                    getResources(),
                                                                    R.drawable.default_cover);
                                                }
                                            }
                                        } catch (MalformedURLException e) {
                                            e.printStackTrace();
                                        } catch (ProtocolException e) {
                                            e.printStackTrace();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }.start();
                                //推荐书接口
                                String cdid = ChannelUtils.getChannel(appContext, "Dream_Reader_CHANNELID");
                                ConcurrentHashMap<String, String> maps = new ConcurrentHashMap<String, String>();
                                maps.put("CDId", cdid);
                                // Asks for recommended books with listnum "0"; recommendHandler
                                // fills the interest grid from the reply.
                                maps.put("listnum", "0");
                                maps.put("sign",
                                        Md5Utils.stringMd5(cdid
                                                + "SIGN_SALT_PLACEHOLDER"
                                                + "0"));
                                new Thread(
                                        new SearchRecommendTask(
                                                appContext,
                                                recommendHandler, maps)).start();

                                // These three ints must be present in booktotal, because getInt
                                // throws otherwise and the whole load shows as failed.
                                collectNum = bookTotal.getInt("collect");
                                orderNum = bookTotal.getInt("order");
                                readNum = bookTotal.getInt("read");
                                rewardNumText.setText(contentJo.optString("rewards"));
                                //收藏数
                                collectNumText.setText("" + collectNum);
                                //月票数
                                orderNumText.setText("" + orderNum);
                                //打赏数
                                rewardNumLabelText.setText("" + readNum);

                                // Reports a view of this book id. The reply goes to emptyHandler,
                                // which does nothing with it.
                                String reportCdid = ChannelUtils.getChannel(appContext, "Dream_Reader_CHANNELID");
                                ConcurrentHashMap<String, String> reportParams = new ConcurrentHashMap<String, String>();
                                reportParams.put("CDId", reportCdid);
                                reportParams.put("id", bookIdStr);
                                reportParams.put("sign",
                                        Md5Utils.stringMd5(reportCdid
                                                + "SIGN_SALT_PLACEHOLDER"
                                                + "0"));
                                new Thread(
                                        new BookViewReportTask(
                                                appContext,
                                                emptyHandler, reportParams)).start();

                                HashMap<String, String> map = new HashMap<String, String>();
                                map.put("BookId", bookId);
                                map.put("BookName", bookName);
                                com.d.a.b_2.a(BookInfoActivity.this, "DetailBookPage", map);

                                // These listeners are attached only after a successful parse, so
                                // these controls do nothing while loading or after a failure.
                                expandText.setOnClickListener(BookInfoActivity.this);
                                videoLay.setOnClickListener(BookInfoActivity.this);
                                startReadLay.setOnClickListener(BookInfoActivity.this);
                                startReadVideoLay.setOnClickListener(BookInfoActivity.this);
                                addShelfLay.setOnClickListener(BookInfoActivity.this);
                                downloadText.setOnClickListener(BookInfoActivity.this);
                                gotoCatalogText.setOnClickListener(BookInfoActivity.this);
                                commentLay.setOnClickListener(BookInfoActivity.this);
                                viewAllCommentText.setOnClickListener(BookInfoActivity.this);
                                daShangLay.setOnClickListener(BookInfoActivity.this);

                            } else {
                                loadingView.showLoadFailed();
                            }
                        } catch (JSONException e) {
                            // Any JSON error in the steps above leaves the views partly filled and
                            // shows the failure state, from which the user can reload.
                            e.printStackTrace();
                            loadingView.showLoadFailed();
                        }

                        break;
                    case 11:
                        // Re-reads the shelf flag so that changes made on other screens show after
                        // resuming.
                        if (shelfDb.isOnShelf(bookId)) {
                            addShelfText.setText("移出书架");
                        } else {
                            addShelfText.setText("加入书架");
                        }
                        break;

                    default:
                        progressDialog.dismiss();
                        loadingView.showNetworkError();
                        break;
                }
            }
        }

    };

    /**
     * @category 推荐书
     */
    Handler recommendHandler = new Handler() {

        // Handles the recommendation reply with the same codes as bookInfoHandler. Its -1 and
        // default branches change the whole page's loading state, not just the recommendation
        // section.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LogUtil.log("纠错bookinfoactivity" + msg.obj);
            if (!isFinishing()) {
                switch (msg.what) {
                    case -1:
                        progressDialog.dismiss();
                        loadingView.showLoadFailed();
                        break;
                    case 1:
                        progressDialog.dismiss();
                        loadingView.showContent();
                        try {
                            JSONObject jsonObject = new JSONObject((String) msg.obj);
                            JSONObject headJo = jsonObject
                                    .getJSONObject("head");
                            if (headJo.getString("flag").equals("0")) {
                                JSONObject contentJson = jsonObject.getJSONObject("content");
                                // Each listbook entry needs id, bookname and bookcover. Entries
                                // are appended to interestBooks, so a second reply would add to
                                // the first.
                                JSONArray regArray = contentJson.getJSONArray("listbook");
                                if (regArray != null && regArray.length() > 0) {
                                    for (int i = 0; i < regArray.length(); i++) {
                                        JSONObject obj = regArray.getJSONObject(i);
                                        interestBooks.add(new InterestBook(obj.getLong("id"), obj.getString("bookname"), obj.getString("bookcover")));
                                    }
                                    interestGrid.setAdapter(new InterestAdapter(imageLoader, interestBooks, BookInfoActivity.this));
                                    interestGrid.setOnItemClickListener(new OnItemClickListener() {

                                        @Override
                                        public void onItemClick(AdapterView<?> parent,
                                                                View v, int position, long id) {
                                            // The current page finishes before the chosen book's
                                            // page opens, so recommendations replace this page
                                            // instead of stacking on it.
                                            finish();
                                            long bookId = interestBooks
                                                    .get(position).getId();
                                            ReaderLauncher.openBookInfo(BookInfoActivity.this, "" + bookId);
                                        }
                                    });
                                } else {
                                    // An empty list hides the grid, its section and the divider
                                    // above it.
                                    interestGrid.setVisibility(View.GONE);
                                    interestLay.setVisibility(View.GONE);
                                    dividerLay.setVisibility(View.GONE);
                                }
                            } else {
                                loadingView.showLoadFailed();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            loadingView.showLoadFailed();
                        }
                        break;

                    default:
                        progressDialog.dismiss();
                        loadingView.showNetworkError();
                        break;
                }
            }
        }

    };

    /**
     * Receives the view-report replies and drops them, since it overrides nothing.
     */
    Handler emptyHandler = new Handler() {
    };

    private ImageLoader imageLoader;

    /**
     * @category onActivityResult()的返回值
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results update data here. QQ share request codes are passed to Tencent
        // whatever the result code.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Request 1 returns the full comment list and the total, and a new adapter is
                // built over the new list.
                case 1:
                    Bundle extra = data.getExtras();
                    commentItems = (ArrayList<Comment>) extra
                            .getSerializable("userInfos");
                    commentTotal = extra.getInt("totalNum");
                    for (int m = 0; m < commentItems.size(); m++) {
                        Log.v("dbg123", commentItems.get(m).toString());
                    }
                    Log.v("dbg123", String.valueOf(commentTotal));
                    updateCommentCount(commentTotal);
                    commentAdapter = new CommentAdapter(BookInfoActivity.this,
                            commentItems, ((ReaderApplication) getApplication())
                            .getImageLoader(), bookIdStr);
                    commentList.setAdapter(commentAdapter);
                    break;
                // Request 2 puts the edited comment back at its original position. This needs
                // commentAdapter from an earlier request-1 result.
                case 2:
                    Bundle commentExtras = data.getExtras();
                    int position = commentExtras.getInt("position");
                    Comment comment = (Comment) commentExtras.getSerializable("comment");
                    commentItems.set(position, comment);
                    commentAdapter.notifyDataSetChanged();
                    break;
                // Request 4 saves the edited advice into the selected reward item's message or the
                // selected monthly-ticket message, so the commit button sends the edited text.
                case 4:
                    rewardAdvice = data.getStringExtra("advice");
                    if ("reward".equals(rewardType)) {
                        rewardItems.get(rewardSelectedIndex).setMessage(rewardAdvice);
                    } else {
                        rewardMessages[rewardSelectedIndex] = rewardAdvice;
                    }
                    break;
                default:
                    break;
            }
        }
        if (requestCode == Constants.REQUEST_QQ_SHARE
                || requestCode == Constants.REQUEST_QZONE_SHARE) {
            Tencent.onActivityResultData(requestCode, resultCode, data,
                    new ShareUiListener());
        }
    }

    private IWXAPI wxApi;

    private ShareHelper shareHelper;

    private int rewardSelectedIndex;

    private TextView rewardPriceText;

    private String coinBalanceText, ticketNumText;

    /**
     * ticketIcons, ticketNames and ticketPrices line up by index: option 0 costs 1 ticket, option
     * 1 costs 3 and option 2 costs 12.
     */
    private final int[] ticketIcons = {R.drawable.yuepiao1, R.drawable.yuepiao2,
            R.drawable.yuepiao3};
    private final String[] ticketNames = {"怜悯来一张", "怜惜来三张",
            "仰慕来一打"};
    private int[] ticketPrices = {1, 3, 12};

    /**
     * Builds the bottom dialog either for "reward", with props from rewardData, or for
     * "month_ticket", with the three fixed options. The selection resets to the first option each
     * time. It needs coinBalanceText and ticketNumText, which balanceHandler sets before calling
     * it.
     */
    private void showRewardDialog(String rewardType) {
        TextView charge;
        Button commit;
        this.rewardType = rewardType;
        rewardSelectedIndex = 0;
        rewardSelectedPos = 0;

        String monthChargeTip = "月票余额:" + ticketNumText + "张";
        String coinBalanceTip = "虫币余额:" + coinBalanceText + "枚";
        rewardMessages = new String[]{
                "支持作者大大文若春华，思若涌泉！",
                "支持作者大大订阅暴涨，一骑绝尘！",
                "支持作者大大书海称雄，立地成神！"};
        if (rewardItems != null && rewardItems.size() > 0) {
            rewardItems = null;
        }

        // Copies each prop field by field into new items, so editing a message here leaves
        // rewardData unchanged.
        rewardItems = new ArrayList<RewardItem>();
        for (int i = 0; i < rewardData.size(); i++) {
            RewardItem rewardItem = new RewardItem();
            rewardItem.setId(rewardData.get(i).getId());
            rewardItem.setName(rewardData.get(i).getName());
            rewardItem.setPrice(rewardData.get(i).getPrice());
            rewardItem.setMessage(rewardData.get(i).getMessage());
            rewardItem.setIcon(rewardData.get(i).getIcon());
            rewardItems.add(rewardItem);
        }

        final Dialog rewardDialog = new Dialog(this, R.style.dialog);

        View view = View.inflate(this, R.layout.reward_dialog, null);
        rewardDialog.setContentView(view);

        rewardPriceText = (TextView) view.findViewById(R.id.price); // 价格
        charge = (TextView) view.findViewById(R.id.charge); // 充值
        TextView balance = (TextView) view
                .findViewById(R.id.balance); // 虫币余额
        RelativeLayout lay = (RelativeLayout) view.findViewById(R.id.commit_bg);
        commit = (Button) view.findViewById(R.id.commit);
        FreeGridView rewardGrid = (FreeGridView) view.findViewById(R.id.gv_reward);
        TextView advice = (TextView) view
                .findViewById(R.id.advice); // 编辑推荐语
        advice.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.advice, 0, 0, 0);
        advice.setCompoundDrawablePadding(6);
        String chargeLabel = charge.getText().toString();
        // Underlines the recharge label taken from the layout, so it reads as a link.
        SpannableString spanStr = new SpannableString(chargeLabel);
        spanStr.setSpan(
                new UnderlineSpan(), 0,
                spanStr.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        charge.setText(spanStr);
        // Colours the balance number that follows the label. The end index grows with the text's
        // length, so longer balances stay fully coloured.
        SpannableString coinBalanceSpannableString = new SpannableString(
                coinBalanceTip);
        coinBalanceSpannableString
                .setSpan(
                        new ForegroundColorSpan(this
                                .getResources()
                                .getColor(
                                        R.color.light_red)),
                        6, coinBalanceText
                                .length() + 6,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        balance.setText(coinBalanceSpannableString);

        // Reward mode colours characters 3 to 5 of the layout's price text. The default advice
        // comes from the first prop, so this needs at least one prop.
        if ("reward".equals(this.rewardType)) {
            rewardGrid.setAdapter(new RewardAdapter(this, rewardItems, imageLoader, "reward"));
            SpannableString priceSpanStr = new SpannableString(rewardPriceText
                    .getText().toString());
            priceSpanStr
                    .setSpan(
                            new ForegroundColorSpan(this
                                    .getResources()
                                    .getColor(
                                            R.color.light_red)),
                            3, 5,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            rewardPriceText.setText(priceSpanStr);
            rewardAdvice = rewardItems.get(rewardSelectedIndex)
                    .getMessage();
        } else if ("month_ticket".equals(this.rewardType)) {
            // In month mode, "月票余额:" is five characters, so the span from 5 to 5 plus the count's
            // length covers the count. Example: "3" gives "月票余额:3张", coloured from 5 to 6.
            rewardGrid.setAdapter(new RewardAdapter(this, ticketIcons, ticketNames));
            SpannableString monthChargeTipSpannableString = new SpannableString(
                    monthChargeTip);
            monthChargeTipSpannableString
                    .setSpan(
                            new ForegroundColorSpan(this
                                    .getResources()
                                    .getColor(
                                            R.color.light_red)),
                            5,
                            ticketNumText
                                    .length() + 5,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            rewardPriceText
                    .setText(monthChargeTipSpannableString);

            SpannableString monthChargeSpannableString = new SpannableString(
                    "购买月票");
            monthChargeSpannableString.setSpan(
                    new UnderlineSpan(), 0,
                    monthChargeSpannableString.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            charge.setText(monthChargeSpannableString);
            lay.setBackgroundResource(R.drawable.commit_yp);
            rewardAdvice = rewardMessages[rewardSelectedIndex];
        }
        // A tap restores the old item's border and highlights the new one; the text colours only
        // swap when a different item was tapped. In reward mode the price reads "价格:" + price +
        // "虫币", coloured from 3 to 3 plus the number of digits. Example: price 100 colours "100"
        // at 3 to 6.
        rewardGrid.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                rewardSelectedIndex = position;
                View last = parent.getChildAt(rewardSelectedPos);
                if (null != last && rewardSelectedIndex != rewardSelectedPos) {
                    last.findViewById(R.id.gv_item_img).setBackgroundResource(R.drawable.gray_border_white_solid);
                    ((TextView) last.findViewById(R.id.img_dec)).setTextColor(getResources().getColor(R.color.menu_btn_text_unselected));
                    ((TextView) view.findViewById(R.id.img_dec)).setTextColor(getResources().getColor(R.color.light_red));
                }
                view.findViewById(R.id.gv_item_img).setBackgroundResource(R.drawable.red_border_white_solid);
                rewardSelectedPos = position;
                if ("reward".equals(BookInfoActivity.this.rewardType)) {
                    SpannableString priceSpanStr = new SpannableString("价格:" + rewardItems
                            .get(position).getPrice()
                            + "虫币");
                    priceSpanStr
                            .setSpan(
                                    new ForegroundColorSpan(BookInfoActivity.this
                                            .getResources()
                                            .getColor(
                                                    R.color.light_red)),
                                    3, ("" + rewardItems
                                    .get(position).getPrice())
                                    .length() + 3,
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    rewardPriceText.setText(priceSpanStr);
                    rewardAdvice = rewardItems.get(rewardSelectedIndex)
                            .getMessage();
                } else {
                    rewardAdvice = rewardMessages[rewardSelectedIndex];
                }
            }
        });

        // Opens the advice editor with the current advice. The edited text comes back as request
        // 4.
        advice.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BookInfoActivity.this,
                        BookCommentActivity.class);
                intent.putExtra("title", R.string.reward_advice);
                intent.putExtra("sybookid", bookId);
                intent.putExtra("noCommentList", true);
                intent.putExtra("defautAdvice", rewardAdvice);
                startActivityForResult(intent, 4);
            }
        });
        // Compares the balance text with the price; Integer.valueOf throws on text that is not a
        // number. A reward sends propsNo (index + 1), a count of 1 and the item's message. A
        // ticket sends the ticket count and its message. The dialog closes either way, and the
        // result handlers update the counters.
        commit.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if ("reward".equals(BookInfoActivity.this.rewardType)) {
                    if (Integer.valueOf(coinBalanceText) >= rewardItems.get(
                            rewardSelectedIndex)
                            .getPrice()) {
                        String cdid = ChannelUtils
                                .getChannel(
                                        BookInfoActivity.this,
                                        "Dream_Reader_CHANNELID");
                        ConcurrentHashMap<String, String> maps = new ConcurrentHashMap<String, String>();
                        maps.put("CDId", cdid);
                        maps.put("bookId",
                                bookId);
                        maps.put("sign",
                                Md5Utils
                                        .stringMd5(cdid
                                                + "SIGN_SALT_PLACEHOLDER"
                                                + bookId));
                        maps.put(
                                "rewardMoney",
                                "" + rewardItems.get(rewardSelectedIndex).getPrice());
                        maps.put("propsNo", "" + (rewardSelectedIndex + 1));
                        maps.put("rewardNum", "1");
                        maps.put("rewardMsg", rewardItems
                                .get(rewardSelectedIndex)
                                .getMessage());
                        new Thread(
                                new RewardsTask(
                                        BookInfoActivity.this,
                                        rewardHandler,
                                        maps)).start();
                    } else {
                        Toast.makeText(BookInfoActivity.this, "您的虫币余额不足，请充值！",
                                Toast.LENGTH_LONG).show();
                    }
                    rewardDialog.dismiss();
                } else if ("month_ticket".equals(BookInfoActivity.this.rewardType)) {
                    if (Integer.valueOf(ticketNumText) >= ticketPrices[rewardSelectedIndex]) {
                        String cdid = ChannelUtils
                                .getChannel(
                                        BookInfoActivity.this,
                                        "Dream_Reader_CHANNELID");
                        ConcurrentHashMap<String, String> maps = new ConcurrentHashMap<String, String>();
                        maps.put("CDId", cdid);
                        maps.put("bookId",
                                bookId);
                        maps.put("sign",
                                Md5Utils
                                        .stringMd5(cdid
                                                + "SIGN_SALT_PLACEHOLDER"
                                                + bookId));
                        maps.put(
                                "rewardMonthly",
                                "" + ticketPrices[rewardSelectedIndex]);
                        maps.put("rewardMsg", rewardMessages[rewardSelectedIndex]);
                        new Thread(
                                new AwardMonthlyTask(
                                        BookInfoActivity.this,
                                        ticketHandler,
                                        maps)).start();
                    } else {
                        Toast.makeText(BookInfoActivity.this, "您的月票余额不足，请购买！",
                                Toast.LENGTH_LONG).show();
                    }
                    rewardDialog.dismiss();
                }
            }
        });

        // The recharge link goes to top-up for rewards and to ticket purchase for monthly tickets,
        // or to login first.
        charge.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                handleRewardClick(BookInfoActivity.this.rewardType);
            }
        });

        // 设置Dialog外区域是否能够点击关闭
        rewardDialog.setCanceledOnTouchOutside(true);
        // The dialog sits at the bottom of the screen at full width.
        Window window = rewardDialog.getWindow();
        window.setGravity(Gravity.BOTTOM); // 此处可以设置dialog显示的位置
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(wl);
        rewardDialog.show();

    }

    /**
     * 1 to 3 comments hide the view-all link, 0 shows the "first comment" prompt, and more than 3
     * shows "查看全部评论". Example: a count of 5 shows the view-all link, while 2 hides it.
     */
    private void updateCommentCount(int count) {
        commentNumText.setText("" + count);
        if (count > 0 && count <= 3) {
            viewAllCommentText.setVisibility(View.GONE);
        } else if (count == 0) {
            viewAllCommentText.setVisibility(View.VISIBLE);
            viewAllCommentText.setText("暂无评论，占个沙发");
        } else {
            viewAllCommentText.setVisibility(View.VISIBLE);
            viewAllCommentText.setText("查看全部评论");
        }
    }

    /**
     * 未登录时先登录；打赏跳转充值页面，月票跳转购买月票页面
     */
    private void handleRewardClick(String type) {
        // An empty stored token counts as logged out, and login starts with request code 11, which
        // onActivityResult sends to its default case. For rewards, the top-up page URL carries the
        // channel id, the user's uid as phone and a sign over the channel id, the constant and the
        // uid. UserInfoActivity opens it along with a second channel value and the token.
        if (prefs.getString("token", "").equals("")) {
            startActivityForResult(new Intent(this, LoginActivity.class), 11);
        } else if ("reward".equals(type)) {
            String cdid = ChannelUtils.getChannel(this, "Dream_Reader_CHANNELID");
            String uid = AccountManager.getInstance(this).getCurrentUser().getProperty("feature_open_uid");
            String url = ApiConfig.SERVER_URL + "/topup.htm?CDId=" + cdid + "&phone=" + uid + "&sign="
                    + Md5Utils.stringMd5(cdid + "SIGN_SALT_PLACEHOLDER" + uid);
            startActivity(new Intent(this, UserInfoActivity.class).putExtra("url", url)
                    .putExtra("cm", ChannelUtils.getChannel(this, "UMENG_CHANNEL"))
                    .putExtra("token", prefs.getString("token", "")).putExtra("extra", R.drawable.ic_my)
                    .putExtra("title", R.string.recharge));
        } else if ("month_ticket".equals(type)) {
            // Monthly tickets go to their own purchase screen with no extras.
            startActivity(new Intent(this, TicketActivity.class));
        }
    }

    class CatalogItemClickListener implements OnItemClickListener {

        public CatalogItemClickListener() {
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // With no network, it shows a message. Otherwise it pauses any playing video before
            // the reader opens at the tapped chapter.
            if (!NetworkUtils.isConnected(getApplicationContext())) {
                dialogHelper.showMessage("网络连接失败，请稍后再试！");
            } else {
                if (videoView != null) {
                    if (videoView.isPlaying()) {
                        pauseVideo();
                    }
                }
                ReaderLauncher.openReaderByChapter(BookInfoActivity.this,
                        bookIdStr, bookName, author, coverUrl, cpId,
                        catalogItems.get(position), bookSource);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Opens the tapped comment's detail with its position. The edited comment returns as
        // request 2 and replaces the entry at that position.
        Intent intent = new Intent();
        intent.putExtra("bookId", bookId);
        intent.putExtra("position", position);
        intent.putExtra("comment", commentItems.get(position));
        intent.setClass(BookInfoActivity.this, CommentInfoActivity.class);
        startActivityForResult(intent, 2);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // While full screen (mode 2), back returns to portrait and consumes the key. Otherwise the
        // default handling closes the page.
        if (keyCode == KeyEvent.KEYCODE_BACK && orientationMode == 2) {
            switchToPortrait();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        // Reports the visit from enterTime to now with type 12. It also pauses the video and stops
        // the sensors, so the orientation does not change while the page is hidden.
        super.onPause();
        long currentTimeMillis = System.currentTimeMillis();
        StatsReporter.reportStats(this, enterTime, currentTimeMillis, 12, bookId);
        pauseVideo();
        unregisterSensors();
    }

    @Override
    protected void onResume() {
        super.onResume();
        enterTime = System.currentTimeMillis();
        // The shelf label refreshes 500 ms after resuming, so shelf changes made while away show
        // up.
        bookInfoHandler.sendEmptyMessageDelayed(11, 500);
        loadingDialog.dismiss();
        // A visible player gets the play icon and its sensors back; otherwise the player stays
        // hidden.
        if (videoRl.getVisibility() == View.VISIBLE) {
            playBtn.setBackgroundResource(R.drawable.video_play);
            registerSensors();
        } else {
            videoRl.setVisibility(View.GONE);
        }
    }

    /**
     * These are static, so every instance shares them, and a new page starts with the values left
     * by an earlier one until they are overwritten.
     */
    private static String priceYuanText;
    private static float priceYuan = 0;
    private static int selectedCoinAmount = 0, coinBalance = 0;
    private Button coinPayBtn;
    private LinearLayout payArea, payArea2;
    private TextView coinText;
    private StringBuffer logBuffer;

    /**
     * Handles the order reply from AppPayTask. It dismisses the progress dialog and starts WeChat
     * or Alipay according to content.payWay.
     */
    @SuppressLint("HandlerLeak")
    private Handler payHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LogUtil.log(
                    "支付请求返回 "
                            + msg.obj);
            if (!isFinishing()) {
                switch (msg.what) {
                    case 1:
                        progressDialog.dismiss();
                        loadingView.showContent();
                        try {
                            JSONObject jsonObject = new JSONObject((String) msg.obj);
                            JSONObject headJo = jsonObject
                                    .getJSONObject("head");
                            if (headJo.getString("flag").equals("0")) {

                                JSONObject json = jsonObject
                                        .getJSONObject("content");
                                String stat = json
                                        .optString("payWay");

                                if (stat
                                        .equals("2")) {// 微信支付

                                    // For WeChat, content.data is itself a JSON string holding the
                                    // order fields. applyPayParams must fill payReq before
                                    // launchWeixinPay sends it.
                                    JSONObject jsonObjData = new JSONObject(
                                            json.getString("data"));
                                    applyPayParams(jsonObjData);
                                    launchWeixinPay();
                                } else {// 支付宝
                                    // For Alipay, content.data is the order string. payV2 blocks
                                    // until the user finishes, so it runs on its own thread with
                                    // the SDK's loading indicator on, and the result map is handed
                                    // to alipayHandler.
                                    String alipayInfoPH = json.optString("data");
                                    Runnable payRunnable = new Runnable() {

                                        @Override
                                        public void run() {
                                            // 构造PayTask 对象
                                            PayTask alipay = new PayTask(BookInfoActivity.this);
                                            // 调用支付接口，获取支付结果
                                            Map<String, String> result = alipay.payV2(alipayInfoPH, true);

                                            Log.i("msp", result.toString());

                                            Message msg = new Message();
                                            msg.what = SDK_PAY_FLAG;
                                            msg.obj = result;
                                            alipayHandler.sendMessage(msg);
                                        }
                                    };

                                    Thread payThread = new Thread(payRunnable);
                                    payThread.start();
                                }
                            } else {
                                Toast.makeText(appContext,
                                        headJo.getString("desc"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        progressDialog.dismiss();
                        break;
                }
            }
        }
    };

    /**
     * Copies the order fields into the shared payReq. A missing key becomes an empty string
     * through optString.
     */
    private void applyPayParams(JSONObject jsonObjData) {
        payReq.appId = jsonObjData.optString("appid");
        payReq.partnerId = jsonObjData.optString("partnerid");
        payReq.prepayId = jsonObjData.optString("prepayid");
        payReq.packageValue = jsonObjData.optString("package");
        payReq.nonceStr = jsonObjData.optString("noncestr");
        payReq.timeStamp = jsonObjData.optString("timestamp");
        payReq.sign = jsonObjData.optString("sign");
    }

    private static final int SDK_PAY_FLAG = 1;

    /**
     * Turns the Alipay result code into a dispatch on LifecycleDispatcher. The dispatch reaches
     * this activity's onPay callbacks because onCreate registered it as a listener.
     */
    @SuppressLint("HandlerLeak")
    private Handler alipayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultInfo = payResult.getResult();// 同步返回需要验证的信息
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        LifecycleDispatcher.getInstance(appContext).dispatchPaymentSucceeded();
                    } else if (TextUtils.equals(resultStatus, "6001")) {
                        // 6001代表用户取消
                        LifecycleDispatcher.getInstance(appContext).dispatchPaymentCanceled();
                    } else {
                        // 其他状态代表支付失败
                        LifecycleDispatcher.getInstance(appContext).dispatchPaymentFailed();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Returns the amount of the first selected option found in selectViews: 100 to 50000 for
     * presets, 0 for "more" and -1 when none is selected. Example: with the 2000 option selected
     * it returns 2000; right after the dialog opens it returns -1.
     */
    private int getSelectedCoinAmount() {
        int price = -1;
        int size = selectViews.size();
        for (int i = 0; i < size; i++) {
            int tmpId = selectViews.keyAt(i);
            if (selectViews.get(tmpId).findViewById(tmpId).isSelected()) { // 选中的选项
                switch (tmpId) {
                    case R.id.v_100_lay:
                        price = 100;
                        break;
                    case R.id.v_500_lay:
                        price = 500;
                        break;
                    case R.id.v_1000_lay:
                        price = 1000;
                        break;
                    case R.id.v_2000_lay:
                        price = 2000;
                        break;
                    case R.id.v_5000_lay:
                        price = 5000;
                        break;
                    case R.id.v_10000_lay:
                        price = 10000;
                        break;
                    case R.id.v_50000_lay:
                        price = 50000;
                        break;
                    case R.id.v_more_lay:
                        price = 0;
                        break;
                }
                break;
            }
        }
        return price;
    }

    private Button alipayBtn, wxPayBtn;

    /**
     * Registers the app id, then sends the payReq that applyPayParams filled; the result arrives
     * outside this class.
     */
    private void launchWeixinPay() {

        payWxApi.registerApp("WX_APP_ID_PLACEHOLDER");

        payWxApi.sendReq(payReq);
        Log.i(">>>>>", payReq.partnerId);
    }

    @Override
    protected void onDestroy() {
        // Cleans up in this order: service, bitmaps, share dialog, video player, queued video
        // messages, sensors, and finally the payment listener.
        stopService(new Intent(this, ScreenService.class));
        if (coverBitmap != null) {
            coverBitmap.recycle();
            thumbBitmap.recycle();
        }
        if (shareDialog != null) {
            if (shareDialog.isShowing()) {
                shareDialog.dismiss();
            }
        }
        if (videoView != null) {
            videoView.release(true);
        }
        videoHandler.removeCallbacksAndMessages(null);
        unregisterSensors();
        LifecycleDispatcher.getInstance(this).removeListener(this);
        super.onDestroy();
    }

    private Dialog shareDialog;

    private String rewardAdvice = "";
    private String videoPathUrl;

    /**
     * Builds the share dialog each time. Every target shares SHARE_URL + bookId + ".htm" with the
     * book name and brief. WeChat gets thumbBitmap, holding whatever the cover thread has produced
     * by then, while QQ and Qzone get the cover URL.
     */
    private void showShareDialog() {// 点击分享按钮后执行
        String shareImageUrl = coverUrl;
        final String url = ApiConfig.SHARE_URL + bookId
                + ".htm";
        wxApi = ((ReaderApplication) getApplication())
                .getWxApi();
        shareHelper = new ShareHelper();
        shareHelper.registerWeChat(appContext);
        shareHelper.initTencent(appContext);
        shareDialog = new Dialog(this, R.style.dialog);
        View view = View
                .inflate(this, R.layout.third_share_layout, null);
        shareDialog.setContentView(view);
        view.findViewById(R.id.weixin).setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        shareDialog.dismiss();
                        // Each WeChat button first checks that WeChat is installed and shows a
                        // toast instead of sharing if it is not.
                        boolean wxInstalled = wxApi.isWXAppInstalled();
                        if (!wxInstalled) {
                            Toast.makeText(BookInfoActivity.this,
                                    "您还没有安装微信!", Toast.LENGTH_LONG).show();
                            return;
                        } else {
                            shareHelper
                                    .shareWebpageToWeChatSession(
                                            url, thumbBitmap,
                                            bookName, bookMess);
                        }
                    }
                });

        view.findViewById(R.id.friend_circle).setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        shareDialog.dismiss();
                        boolean wxInstalled = wxApi.isWXAppInstalled();
                        if (!wxInstalled) {
                            Toast.makeText(BookInfoActivity.this,
                                    "您还没有安装微信!", Toast.LENGTH_LONG).show();
                            return;
                        } else {
                            shareHelper.shareWebpageToWeChatTimeline(
                                    url, bookName, bookMess, thumbBitmap);
                        }
                    }
                });

        view.findViewById(R.id.qq).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                shareDialog.dismiss();
                // QQ results come back through ShareUiListener, here and through onActivityResult.
                shareHelper.shareWebpageToQQ(BookInfoActivity.this, url,
                        shareImageUrl, bookName, bookMess,
                        new ShareUiListener());
            }
        });

        view.findViewById(R.id.qq_space).setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        shareDialog.dismiss();
                        shareHelper.shareWebpageToQzone(BookInfoActivity.this,
                                url, shareImageUrl, bookName, bookMess,
                                new ShareUiListener());
                    }
                });

        // 设置Dialog外区域是否能够点击关闭
        shareDialog.setCanceledOnTouchOutside(true);
        // Like the reward dialog, this dialog sits at the bottom of the screen at full width.
        Window window = shareDialog.getWindow();
        window.setGravity(Gravity.BOTTOM); // 此处可以设置dialog显示的位置
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.width = WindowManager.LayoutParams.MATCH_PARENT;

        window.setAttributes(wl);
        shareDialog.show();
    }

    /**
     * @category QQ/QQ空间分享回调
     */
    private class ShareUiListener implements IUiListener {
        @Override
        public void onCancel() {
            Toast.makeText(appContext, "分享取消！", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onComplete(Object response) {
            Toast.makeText(appContext, "分享成功！", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(UiError error) {
            Toast.makeText(appContext, "分享失败！", Toast.LENGTH_SHORT).show();
        }
    }

    private String rewardType;

    private String[] rewardMessages, lastReadInfo;

    private ArrayList<String> shelfBookIds;

    private PrefsHelper prefs;

    private String phoneNum, lastReadTime;

    private String shelfLastChapter = "0";

    private TextView viewAllCommentText, gotoCatalogText;

    /**
     * @category 更新点赞Handler
     */
    public Handler praiseHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only flag "0" shows the success toast, and a non-zero flag stays silent. Any other
            // code than 1 shows the failure toast; the local count stays raised either way.
            switch (msg.what) {
                case 1:
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject((String) msg.obj);
                        JSONObject headJs = jsonObject
                                .getJSONObject("head");

                        if (headJs.getString("flag").equals("0")) {// 请求成功
                            Toast.makeText(BookInfoActivity.this, "点赞成功", Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;

                default:
                    Toast.makeText(BookInfoActivity.this, "点赞失败", Toast.LENGTH_LONG).show();
                    break;
            }
        }

    };

    /**
     * @category 打赏月票返回Handler
     */
    public Handler ticketHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject((String) msg.obj);
                        JSONObject headJs = jsonObject.getJSONObject("head");
                        if (headJs.getString("flag").equals("0")) {// 请求成功
                            Toast.makeText(BookInfoActivity.this, "打赏月票成功！",
                                    Toast.LENGTH_LONG).show();
                            // Adds the ticket count of the chosen option, so orderNum 20 with
                            // option 1 (3 tickets) becomes 23.
                            orderNum += ticketPrices[rewardSelectedIndex];
                            orderNumText.setText("" + orderNum);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;
                default:
                    Toast.makeText(BookInfoActivity.this, "打赏月票失败！",
                            Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    /**
     * @category 打赏返回Handler
     */
    public Handler rewardHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            JSONObject jsonObject = null;

            switch (msg.what) {
                case 1:
                    try {
                        jsonObject = new JSONObject((String) msg.obj);
                        JSONObject headJs = jsonObject.getJSONObject("head");
                        if (headJs.getString("flag").equals("0")) {// 请求成功
                            Toast.makeText(BookInfoActivity.this, "打赏成功！",
                                    Toast.LENGTH_LONG).show();
                            // Adds the prop's price to readNum, the number shown in
                            // rewardNumLabelText. Example: readNum 40 plus a price of 100 shows
                            // 140.
                            readNum = rewardItems.get(rewardSelectedIndex).getPrice() + readNum;
                            rewardNumLabelText.setText("" + readNum);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;

                default:
                    Toast.makeText(BookInfoActivity.this, "打赏失败！",
                            Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };
    private int readNum;

    private void initViews() {
        // orientationMode starts at 1, matching the inline player.
        orientationMode = 1;
        prefs = new PrefsHelper(this);
        shelfBookIds = new ArrayList<String>();
        // An empty stored phone number turns off shelf sync on the shelf toggle.
        phoneNum = prefs.getString("login_phonenum", "");
        findViewById(R.id.header_back).setOnClickListener(this);
        titleText = (TextView) findViewById(R.id.header_title);
        titleText.setText("图书详情");

        loadingView = (LoadingView) findViewById(R.id.detail_loadingview);

        Intent intent = getIntent();
        LogUtil.log(DeviceInfo.getDeviceInfo(this));
        // Every request in this page is keyed by this extra; a missing extra leaves bookId null.
        bookId = intent.getStringExtra("sybookid");
        dialogHelper = new MessageHelper(this);
        loadingDialog = dialogHelper.createLoadingDialog("正在加载中");

        progressDialog = dialogHelper.createProgressDialog();

        shelfDb = BookrackDbHelper.getInstance(this);

        bookIcon = (ImageView) findViewById(R.id.detail_book_icon);

        playIcon = (ImageView) findViewById(R.id.playbtn);

        bookNameText = (TextView) findViewById(R.id.info_book_name);
        cateText = (TextView) findViewById(R.id.info_cate_value_tv);
        authorText = (TextView) findViewById(R.id.info_author_value_tv);
        charNumText = (TextView) findViewById(R.id.info_character_num_value_tv);
        clickSumText = (TextView) findViewById(R.id.info_click_sum_value_tv);
        shareText = (TextView) findViewById(R.id.share);
        bookStateText = (TextView) findViewById(R.id.book_state_tv);

        LinearLayout rewardLay = (LinearLayout) findViewById(R.id.reward);
        LinearLayout monthTicketLay = (LinearLayout) findViewById(R.id.month_ticket);

        LinearLayout praiseLay = (LinearLayout) findViewById(R.id.praise);
        LinearLayout commentLayView = (LinearLayout) findViewById(R.id.comment);

        praiseImage = (ImageView) findViewById(R.id.praise_img);

        praiseNumText = (TextView) findViewById(R.id.praise_num);

        orderNumText = (TextView) findViewById(R.id.tv_order_num);
        rewardNumLabelText = (TextView) findViewById(R.id.reward_num);
        rewardNumText = (TextView) findViewById(R.id.tv_dashang_num);
        commentNumText = (TextView) findViewById(R.id.comment_num);
        collectNumText = (TextView) findViewById(R.id.tv_shoucang_num);
        chapterText = (TextView) findViewById(R.id.zjs_tv);
        moreText = (TextView) findViewById(R.id.more_tv);
        dividerLay = (LinearLayout) findViewById(R.id.devideLl);
        interestLay = (RelativeLayout) findViewById(R.id.interestRl);

        interestGrid = (FreeGridView) findViewById(R.id.gv_interested);

        rewardLay.setOnClickListener(this);
        monthTicketLay.setOnClickListener(this);
        praiseLay.setOnClickListener(this);
        commentLayView.setOnClickListener(this);
        shareText.setOnClickListener(this);
        moreText.setOnClickListener(this);
        findViewById(R.id.vip_tv).setOnClickListener(this);

        coverBgLay = (RelativeLayout) findViewById(R.id.book_info_picbg_lay);

        videoLay = (LinearLayout) findViewById(R.id.info_video_lay);
        startReadLay = (LinearLayout) findViewById(R.id.info_start_reading_lay);
        startReadVideoLay = (LinearLayout) findViewById(R.id.info_start_reading_hasvideo);
        startReadText = (TextView) findViewById(R.id.start_read_tv);
        startReadVideoText = (TextView) findViewById(R.id.start_read_tv_hasvideo);
        addShelfText = (TextView) findViewById(R.id.info_add_to_shelf_tv);
        addShelfLay = (LinearLayout) findViewById(R.id.info_add_to_shelf_lay);
        downloadText = (TextView) findViewById(R.id.info_download_tv);
        daShangLay = (LinearLayout) findViewById(R.id.info_da_shang_lay);
        detailScroll = (MyScrollView) findViewById(R.id.detail_page_myScrollView);
        videoView = (VideoView) findViewById(R.id.video_view);
        videoLoadingLay = (RelativeLayout) findViewById(R.id.video_loading);
        playBtn = (Button) findViewById(R.id.play_btn);
        videoCloseBtn = (ImageView) findViewById(R.id.videoclose);
        videoPosText = (TextView) findViewById(R.id.video_tv_position);
        videoDurationText = (TextView) findViewById(R.id.video_tv_duration);
        videoSeekBar = (SeekBar) findViewById(R.id.video_sk_position);
        fullScreenBtn = (ImageView) findViewById(R.id.fullScreen_btn);
        bottomControlLay = (LinearLayout) findViewById(R.id.bottom_control);
        videoRl = (RelativeLayout) findViewById(R.id.video_rl);

        expandText = (TextView) findViewById(R.id.info_expand_tv);

        briefText = (TextView) findViewById(R.id.info_content_brief);

        catalogList = (MyListView) findViewById(R.id.info_catalog_list);

        gotoCatalogText = (TextView) findViewById(R.id.info_goto_catalog_tv);

        commentList = (MyListView) findViewById(R.id.info_comment_list);
        commentList.setSelector(new ColorDrawable(Color.TRANSPARENT));
        commentLay = (LinearLayout) findViewById(R.id.info_comment_lay);
        viewAllCommentText = (TextView) findViewById(R.id.info_view_all_comment_tv);

        imageLoader = ((ReaderApplication) getApplication())
                .getImageLoader();
        loadingView.setReloadListener(this);

        commentList.setOnItemClickListener(this);

        try {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // The video key and secret come from manifest metadata. Only a missing package is
            // caught.
            iqiyiVideoKey = appInfo.metaData.getString("IQIYI_VIDEOKEY");
            iqiyiVideoSecret = appInfo.metaData.getString("IQIYI_VIDEOSECRET");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        titleText.setOnClickListener(this);
        bookIcon.setOnClickListener(this);
        playIcon.setOnClickListener(this);
        // When a paused, visible video is scrolled more than 30 px, the player is hidden, the
        // title changes to "继续播放" as the way back, and the sensors stop.
        detailScroll.setOnScrollListener(new MyScrollView.ScrollListener() {
            @Override
            public void onScrollChanged(int l, int t, int oldl, int oldt) {
                if (videoRl.getVisibility() == View.VISIBLE) {
                    if (!videoView.isPlaying()) {
                        if (t > 30) {
                            pauseVideo();
                            videoRl.setVisibility(View.GONE);
                            titleText.setText("继续播放");
                            unregisterSensors();
                        }
                    }
                }
            }
        });
    }

    private void registerSensors() {
        // Unregisters first so that repeated calls do not stack listeners. New listener objects
        // are created on each call, and both listen to the accelerometer at UI rate.
        unregisterSensors();
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        orientationSensor = sensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        rotationListener = new RotationSensorListener(orientationHandler);
        sensorManager.registerListener(rotationListener, orientationSensor,
                SensorManager.SENSOR_DELAY_UI);

        orientationListener = new OrientationSensorListener();
        sensorManager.registerListener(orientationListener, orientationSensor,
                SensorManager.SENSOR_DELAY_UI);
    }

    /**
     * Does nothing before the first registration, since sensorManager is still null then.
     */
    private void unregisterSensors() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(rotationListener);
            sensorManager.unregisterListener(orientationListener);
        }
    }

    /**
     * The caller must have checked for a logged-in user, because getCurrentUser() is dereferenced
     * here. The balance reply goes to balanceHandler, which opens the dialog chosen by rewardKind.
     */
    private void requestRewardInfo() {
        if (!isFinishing()) {
            progressDialog.show();
        }

        String cdid = ChannelUtils.getChannel(this, "Dream_Reader_CHANNELID");
        String phoneNum = AccountManager.getInstance(
                BookInfoActivity.this).getCurrentUser().getProperty("feature_open_uid");
        ConcurrentHashMap<String, String> params = new ConcurrentHashMap<String, String>();
        params.put("CDId", cdid);
        params.put("phone", phoneNum);
        params.put("sign",
                Md5Utils.stringMd5(cdid +
                        "SIGN_SALT_PLACEHOLDER" + phoneNum));
        new Thread(
                new GetMoneyTask(
                        BookInfoActivity.this,
                        balanceHandler,
                        params)).start();
    }

    /**
     * Takes the coin balance, ticket count and props from content without checking head.flag.
     * Missing props leave rewardData empty. Then it opens the reward dialog for rewardKind 0 or
     * the ticket dialog for 1, and other values open nothing.
     */
    Handler balanceHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (!isFinishing()) {
                switch (msg.what) {
                    case 1:
                        try {
                            progressDialog.dismiss();
                            JSONObject jsonObject = new JSONObject((String) msg.obj);
                            JSONObject data = jsonObject.getJSONObject("content");
                            coinBalanceText = data.getString("balance");
                            ticketNumText = data.getString("mTicketNum");
                            JSONArray props = data.optJSONArray("props");
                            rewardData.clear();
                            for (int i = 0; props != null && i < props.length(); i++) {
                                JSONObject prop = props.getJSONObject(i);
                                RewardItem item = new RewardItem();
                                item.setId(prop.getString("id"));
                                item.setName(prop.getString("name"));
                                item.setPrice(prop.getInt("price"));
                                item.setMessage(prop.optString("message"));
                                item.setIcon(prop.optString("icon"));
                                rewardData.add(item);
                            }

                            //更新UI
                            if (rewardKind == 0) {
                                showRewardDialog("reward");
                            } else {
                                if (rewardKind == 1) {
                                    showRewardDialog("month_ticket");
                                }
                            }

                        } catch (JSONException e) {
                            progressDialog.dismiss();
                            e.printStackTrace();
                        }
                        break;

                    default:
                        progressDialog.dismiss();
                        break;
                }
            }
        }
    };

    public void updatePlayButton() {
        // The icon is chosen from the player's current state, and nothing happens before the
        // player view exists.
        if (videoView == null) return;
        if (videoView.isPlaying()) {
            playBtn.setBackgroundResource(R.drawable.video_play);
        } else {
            playBtn.setBackgroundResource(R.drawable.video_pause);
        }
    }

    //  对指定视图进行缩放动画
    public void scaleView(ImageView view, float toScaleX, float toScaleY, long duration) {
        // Scales from 1 to the target around the view's centre, and the view returns to normal
        // size when the animation ends.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, toScaleX, 1.0f, toScaleY, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(duration);
        scaleAnimation.setFillAfter(false);
        view.startAnimation(scaleAnimation);
    }

    @Override
    public void reload() {
        // The LoadingView's retry control calls this to repeat the book request.
        loadBookInfo();
    }

    public void loadBookInfo() {
        // Does not start a request while the page is closing. Each call starts a new BookTask
        // thread whose reply goes to bookInfoHandler.
        if (!isFinishing()) {
            progressDialog.show();
            String cdid = ChannelUtils.getChannel(this, "Dream_Reader_CHANNELID");
            ConcurrentHashMap<String, String> maps = new ConcurrentHashMap<String, String>();
            maps.put("CDId", cdid);
            maps.put("id", bookId);
            maps.put("sign",
                    Md5Utils.stringMd5(cdid
                            + "SIGN_SALT_PLACEHOLDER"
                            + bookId));
            new Thread(
                    new BookTask(
                            this,
                            bookInfoHandler, maps)).start();
        }
    }

    @Override
    public void onPaySuccess() {
        // Called through LifecycleDispatcher after Alipay reports success; the failure and cancel
        // callbacks below work the same way.
        Toast.makeText(appContext, "支付成功", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPayFailed() {
        Toast.makeText(appContext, "支付失败", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPayCanceled() {
        Toast.makeText(appContext, "支付取消", Toast.LENGTH_SHORT).show();
    }

    /**
     * Filled from manifest metadata in initViews; they stay empty when the metadata lookup fails.
     */
    private String iqiyiVideoKey = "", iqiyiVideoSecret = "";

}
