/*
 * Shows a paged list of books for one category, which is either a single label passed in the
 * intent or one of several sub-categories the user picks from a collapsible list. initViews wires
 * the views, a Volley image loader and the book adapter, reads the intent and calls loadBooks.
 * loadBooks starts a BookStackListTask thread, and the task reports back through messageHandler.
 * The handler parses the JSON reply, appends to the shared books list, advances pageNum and
 * rebuilds the adapter. Pulling from the bottom of the scroll view requests the next page with the
 * current cateName and pageNum.
 */
package com.cydavel.ccreading.reader.activity;

import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.cydavel.app.BaseContextActivity;
import com.cydavel.ccreader.R;
import com.cydavel.ccreader.codelib.io.ChannelUtils;
import com.cydavel.ccreading.reader.utils.DensityUtils;
import com.cydavel.ccreading.reader.adapter.BookListAdapter;
import com.cydavel.ccreading.reader.task.BookStackListTask;
import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.data.BookCategory;
import com.cydavel.ccreading.reader.data.BookInfo;
import com.cydavel.ccreading.reader.utils.ImageLruCache;
import com.cydavel.ccreading.reader.utils.LogUtil;
import com.cydavel.ccreading.reader.utils.ReaderLauncher;
import com.cydavel.ccreading.reader.utils.MessageHelper;
import com.cydavel.ccreading.reader.view.MyListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookCateActivity extends BaseContextActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    private TextView headerTitle;

    private PullToRefreshScrollView pullRefreshScrollView;
    private MyListView bookListView;   //书列表视图

    private ImageLoader imageLoader;
    private RequestQueue requestQueue;
    private BookListAdapter bookAdapter;

    /**
     * cateName is sent as the "type" request parameter; cateId is only stored here.
     */
    private String cateId, cateName;
    /**
     * Falls back to 4 when the intent has no "booksex" extra; sent as the "booksex" parameter.
     */
    private Integer bookSex;
    /**
     * Backs both cateNames and the hand-written cateAdapter in sub-category mode.
     */
    private ArrayList<BookCategory> smallCates;

    private TextView cateExpandTv;
    private ListView cateList;
    private ListAdapter cateAdapter;
    private List<String> cateNames = new ArrayList<String>();
    private ArrayList<TextView> textViews = new ArrayList<TextView>();

    /**
     * Next page to request, starting at 1; it grows only after a page's books are appended and
     * resets to 1 on a category switch.
     */
    private int pageNum = 1;
    private int pageSize = 10;

    private MessageHelper toaster;
    /**
     * Shared by BookListAdapter, the reply handler (appends), the category click (clears) and
     * BookItemClickListener (indexes by position).
     */
    private ArrayList<BookInfo> books = new ArrayList<BookInfo>();

    /**
     * Position of the highlighted sub-category; 0 matches the initial cateId and cateName taken
     * from smallCates.get(0).
     */
    private int selectedIndex = 0;

    private void initViews() {
        headerTitle = (TextView) findViewById(R.id.header_title);
        cateExpandTv = (TextView) findViewById(R.id.cate_expand_tv);
        cateExpandTv.setCompoundDrawablePadding(DensityUtils.dpToPx(10.0F));
        cateList = (ListView) findViewById(R.id.cate_list);
        pullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scroll_view);
        bookListView = (MyListView) findViewById(R.id.book_list_view);

        findViewById(R.id.header_back).setOnClickListener(this);
        // Only a pull at the bottom triggers a refresh, so the gesture works as "load more" rather
        // than as a reload.
        pullRefreshScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);

        requestQueue = Volley.newRequestQueue(this);
        imageLoader = new ImageLoader(requestQueue, new ImageLruCache());
        bookAdapter = new BookListAdapter(imageLoader, books, this, this.bookListView);
        bookListView.setAdapter(bookAdapter);

        toaster = new MessageHelper(this);
        pullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // Reads the field at pull time, so after a category switch the pull loads the next
                // page of the new category.
                loadBooks(cateName);
            }
        });

        Intent intent = getIntent();

        // Chooses between single-label mode and sub-category mode; both modes read "booksex" the
        // same way.
        Boolean isTop = intent.getBooleanExtra("isTop", false);
        if (isTop) {
            bookSex = intent.getIntExtra("booksex", 4);
            cateId = intent.getStringExtra("topLableId");

            // The label name is both the title and the request type; the category switcher is
            // hidden because there is nothing to switch to.
            headerTitle.setText(cateName = intent.getStringExtra("topLableName"));
            cateExpandTv.setVisibility(View.GONE);

        } else {
            bookSex = intent.getIntExtra("booksex", 4);
            smallCates = (ArrayList<BookCategory>) getIntent().getSerializableExtra("smallcate");

            for (int i = 0; i < smallCates.size(); i++) {
                cateNames.add(smallCates.get(i).getName());
            }
            headerTitle.setText("分类");
            // An empty list returns early, so no request is sent and cateList gets no adapter or
            // listeners.
            if (smallCates.size() == 0) {
                toaster.show("亲,没有更多的分类图书啦！");
                cateExpandTv.setVisibility(View.GONE);
                return;
            }

            // The first sub-category is loaded by default.
            cateId = smallCates.get(0).getId();
            cateName = smallCates.get(0).getName();

            // 展开或收起分类列表
            cateExpandTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles the list and swaps the arrow icon; setBounds is required because
                    // setCompoundDrawables draws with the drawable's own bounds.
                    if (cateList.getVisibility() == View.GONE) {
                        cateList.setVisibility(View.VISIBLE);
                        Drawable drawableRight = getResources().getDrawable(
                                R.drawable.cate_expanded);
                        drawableRight.setBounds(0, 0,
                                drawableRight.getMinimumWidth(),
                                drawableRight.getMinimumHeight());
                        cateExpandTv.setCompoundDrawables(null, null,
                                drawableRight, null);
                    } else {
                        cateList.setVisibility(View.GONE);
                        Drawable drawableRight = getResources().getDrawable(
                                R.drawable.cate_contracted);
                        drawableRight.setBounds(0, 0,
                                drawableRight.getMinimumWidth(),
                                drawableRight.getMinimumHeight());
                        cateExpandTv.setCompoundDrawables(null, null,
                                drawableRight, null);

                    }
                }
            });

            cateList.setSelection(0);
            // Its register/unregister methods keep no observers, so notifyDataSetChanged would not
            // redraw the list; the click handler re-sets the adapter instead.
            cateAdapter = new ListAdapter() {

                @Override
                public int getCount() {
                    return smallCates.size();
                }

                @Override
                public Object getItem(int position) {
                    return smallCates.get(position);
                }

                @Override
                public long getItemId(int position) {
                    // Ids are all 0, and hasStableIds returns false, so the list does not rely on
                    // them.
                    return 0;
                }

                @Override
                public int getItemViewType(int position) {
                    return 0;
                }

                @Override
                public View getView(int position, View convertView,
                                    ViewGroup parent) {
                    TextView textView = null;
                    // Reuses recycled rows; new rows get a fixed height of 41dp.
                    if (convertView == null) {
                        textView = (TextView) LayoutInflater.from(
                                BookCateActivity.this).inflate(
                                R.layout.book_cate_list_item, null);
                        AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                                AbsListView.LayoutParams.MATCH_PARENT,
                                DensityUtils.dpToPx(41.0F));
                        textView.setLayoutParams(params);
                    } else {
                        textView = (TextView) convertView;
                    }
                    textView.setText(smallCates.get(position).getName());
                    // The row at selectedIndex gets the accent colour and every other row is
                    // white, so the highlight follows selectedIndex on each redraw.
                    if (position == selectedIndex) {
                        textView.setTextColor(Color.parseColor("#ff6e52"));
                    } else {
                        textView.setTextColor(Color.WHITE);
                    }
                    return textView;
                }

                @Override
                public int getViewTypeCount() {
                    return 1;
                }

                @Override
                public boolean hasStableIds() {
                    return false;
                }

                @Override
                public boolean isEmpty() {
                    // The early return above keeps smallCates non-empty whenever this adapter
                    // exists.
                    return false;
                }

                @Override
                public boolean isEnabled(int position) {
                    return true;
                }

                @Override
                public void registerDataSetObserver(DataSetObserver observer) {
                }

                @Override
                public void unregisterDataSetObserver(DataSetObserver observer) {
                }

                @Override
                public boolean areAllItemsEnabled() {
                    return true;
                }

            };
            cateList.setAdapter(cateAdapter);
            cateList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // Tapping the already-selected category only closes the list without
                    // reloading.
                    if (selectedIndex != position) {
                        selectedIndex = position;
                        cateId = smallCates.get(position).getId();
                        cateName = smallCates.get(position).getName();
                        // Re-setting the adapter is what redraws the highlight, since the adapter
                        // ignores data-set observers.
                        cateList.setAdapter(cateAdapter);
                        books.clear();
                        // The new category starts from page 1 into an emptied list.
                        pageNum = 1;
                        loadBooks(cateName);
                    }
                    Drawable drawableRight = getResources().getDrawable(
                            R.drawable.cate_contracted);
                    drawableRight.setBounds(0, 0,
                            drawableRight.getMinimumWidth(),
                            drawableRight.getMinimumHeight());
                    cateExpandTv.setCompoundDrawables(null, null, drawableRight,
                            null);
                    cateList.setVisibility(View.GONE);
                }
            });

            cateExpandTv.setVisibility(View.VISIBLE);
        }
        loadBooks(cateName);
    }

    /**
     * Opens the detail page for the tapped book, looking up its id in books by list position.
     */
    class BookItemClickListener implements AdapterView.OnItemClickListener {

        public BookItemClickListener() {
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            String bid = books.get(position).getBookId();
            ReaderLauncher.openBookInfo(BookCateActivity.this, bid);
        }
    }

    /**
     * Created during activity construction with the no-arg constructor, so it is bound to that
     * thread's looper and can touch views. A what of 1 is treated as a JSON reply text in obj; any
     * other value is treated as a network failure.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LogUtil.log("查看" + msg.obj);
            // Replies that arrive after finish() are dropped, so no toast or view update hits a
            // closing activity.
            if (BookCateActivity.this.isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 1:

                    try {
                        JSONObject mainJson = new JSONObject((String) msg.obj);
                        JSONObject headJson = mainJson.getJSONObject("head");
                        String flag = headJson.getString("flag");
                        // Only flag "0" is processed; any other flag just ends the refresh below.
                        if (flag.equals("0")) {
                            JSONObject contentJson = mainJson.getJSONObject("content");
                            JSONObject pageInfo = contentJson.getJSONObject("pageinfo");
                            int pages = pageInfo.getInt("pages");
                            // Example: with pages = 3, three good replies leave pageNum at 4, so
                            // the fourth pull gets this toast; pageNum stays 4, so later pulls
                            // repeat it.
                            if (pageNum > pages) {
                                // A fresh ImageLruCache is made on each rebuild, so images cached
                                // by the previous adapter are not reused.
                                imageLoader = new ImageLoader(requestQueue, new ImageLruCache());
                                bookAdapter = new BookListAdapter(imageLoader, books, BookCateActivity.this, bookListView);
                                bookListView.setAdapter(bookAdapter);
                                toaster.show("亲,没有更多的分类图书啦！");
                            } else {
                                JSONArray booksArray = pageInfo.getJSONArray("list");
                                Log.v("fcw123",String.valueOf(booksArray.length()));
                                for (int i = 0; i < booksArray.length(); i++) {
                                    BookInfo book = new BookInfo();
                                    book.setBookCover(booksArray.getJSONObject(i).getString("bookcover"));
                                    // The numeric id is read as a long and kept as a string.
                                    book.setBookId("" + booksArray.getJSONObject(i).getLong("id"));
                                    book.setBookName(booksArray.getJSONObject(i).getString("bookname"));
                                    book.setAuthor(booksArray.getJSONObject(i).getString("author"));
                                    book.setSource("");
                                    book.setDescription(booksArray.getJSONObject(i).getString("bookmess"));
                                    books.add(book);
                                    // Set once per book, with the same effect as setting it once,
                                    // but only when the page has at least one book.
                                    bookListView.setOnItemClickListener(new BookItemClickListener());
                                }
                                // Advanced only after a good page, so a failed or non-"0" reply
                                // retries the same page on the next pull.
                                pageNum++;
                                imageLoader = new ImageLoader(requestQueue, new ImageLruCache());
                                bookAdapter = new BookListAdapter(imageLoader, books, BookCateActivity.this, bookListView);
                                bookListView.setAdapter(bookAdapter);
                            }

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Runs after the catch as well, so the pull indicator stops even when parsing
                    // fails.
                    pullRefreshScrollView.onRefreshComplete();
                    break;
                default:
                    pullRefreshScrollView.onRefreshComplete();
                    toaster.show("网络连接失败，请稍后再试!");
            }
        }
    };

    /**
     * The parameter shadows the field; callers pass the current cateName. ConcurrentHashMap
     * rejects null values, so cateName and the channel value must be non-null here.
     */
    private void loadBooks(String cateName) {
        ConcurrentHashMap<String, String> bookInputParamsMap = new ConcurrentHashMap<String, String>();
        // The channel id comes from ChannelUtils under a fixed key and is sent as "CDId" on every
        // request.
        bookInputParamsMap.put("CDId", ChannelUtils.getValue(this, "Dream_Reader_CHANNELID"));
        bookInputParamsMap.put("type", cateName);
        // Every value is sent as a string; the page number and size are built by concatenation.
        bookInputParamsMap.put("pageNum", pageNum + "");
        bookInputParamsMap.put("pageSize", pageSize + "");
        bookInputParamsMap.put("booksex", bookSex + "");
        // Each call starts a new thread; the result comes back through messageHandler on the main
        // thread.
        new Thread(new BookStackListTask(BookCateActivity.this, messageHandler, bookInputParamsMap)).start();
    }

    @Override
    public void onClick(View v) {
        // Only the header back button is handled; it closes the screen.
        switch (v.getId()) {
            case R.id.header_back:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_cate);
        // initViews also sends the first page request, except when the sub-category list is empty.
        initViews();
    }

    /**
     * Selection callbacks do nothing; the category and book lists are driven by their item-click
     * listeners.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
