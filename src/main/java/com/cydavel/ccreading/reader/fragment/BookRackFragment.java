/*
 * Shows the user's book shelf as a grid read from a local SQLite table and keeps it in step with a
 * server. The grid always gets one extra tile at the end that opens search. Tapping a book opens
 * it, and long-pressing a book opens a menu. The shelf-control button switches to an edit mode, in
 * which a popup deletes the checked books. When a login phone is stored, unsynced shelf ids are
 * uploaded first, and the server's list is fetched afterwards. Network tasks run on new threads
 * and reply through Handler fields with what == 1 and a JSON string. Those replies update the
 * table, the shared books list and the grid.
 */
package com.cydavel.ccreading.reader.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.cydavel.ccreader.R;
import com.cydavel.ccreader.codelib.io.ChannelUtils;
import com.cydavel.ccreader.codelib.io.NetworkUtils;
import com.cydavel.ccreader.codelib.io.ResponseUtils;
import com.cydavel.ccreader.codelib.prefs.PrefsHelper;
import com.cydavel.ccreader.sync.BookmarkSync;
import com.cydavel.ccreader.ui.MyQianDaoActivity;
import com.cydavel.ccreader.ui.SearchBookActivity;
import com.cydavel.ccreader.util.ScreenUtil;
import com.cydavel.ccreading.reader.activity.LatelyReaderActivity;
import com.cydavel.ccreading.reader.activity.LoginActivity;
import com.cydavel.ccreading.reader.b.ChapterLoader;
import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.data.ShelfBook;
import com.cydavel.ccreading.reader.task.BookCollectionTask;
import com.cydavel.ccreading.reader.task.BookStackTask;
import com.cydavel.ccreading.reader.task.SigninDataTask;
import com.cydavel.ccreading.reader.task.StackListTask;
import com.cydavel.ccreading.reader.utils.ActionListener;
import com.cydavel.ccreading.reader.utils.BookrackDbHelper;
import com.cydavel.ccreading.reader.utils.ImageLruCache;
import com.cydavel.ccreading.reader.utils.LogUtil;
import com.cydavel.ccreading.reader.utils.MessageHelper;
import com.cydavel.ccreading.reader.utils.ReaderLauncher;
import com.cydavel.ccreading.reader.view.FreeGridView;
import com.cydavel.codelib.crypto.hash.SignUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the more button, shelf-control button, search bar, floating
 * button and sign-in bar; onClick dispatches on the view id.
 */
@SuppressLint("ValidFragment")
public class BookRackFragment extends BaseFragment implements View.OnClickListener {

    private BookGridAdapter bookAdapter;
    /**
     * Rebuilt by refreshShelf, which always appends a placeholder last, so after a refresh the
     * index size()-1 is the search tile and every other index is a real book.
     */
    private List<ShelfBook> books;
    private FreeGridView bookGrid;
    private ImageView moreButton;
    private ImageView shelfControl;
    private Context inflaterContext;
    private DrawerLayout drawerLayout;
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;
    private PrefsHelper prefs;
    private LinearLayout helpersLayout;// 提示层容器
    /**
     * Login phone read from the prefs key login_phonenum; an empty string turns off server sync
     * and remote deletes.
     */
    private String phoneNumber;
    private EditText searchBar;
    private RelativeLayout floatButtonLayout;
    private MessageHelper dialogBuilder;
    /**
     * Progress dialog shown by each deleteBooks call and dismissed by deleteHandler.
     */
    private Dialog deleteDialog;
    private RelativeLayout signInBar;
    /**
     * Its showing state doubles as the edit-mode flag: item taps are ignored and the long-press
     * menu is suppressed while it shows.
     */
    private PopupWindow popupWindow;
    private Dialog bookMenuDialog;// 弹出框
    private BookrackDbHelper bookDatabase;
	/**
	 * Inflated in onCreateView; initViews sizes the status bar view inside it and togglePopup
	 * anchors the popup below it.
	 */
	private View rootView;
    /**
     * Filled by the grid checkboxes in edit mode; cleared by refreshShelf, hidePopup, togglePopup
     * on dismiss and deleteSelectedBooks.
     */
    private ArrayList<String> selectedBookIds;// 选中的书籍ID
    private TextView signInDaysText;
    private TextView signInExtraText;

    /**
     * Builds a centered list dialog whose row positions drive the actions: 0 opens the book's info
     * page and passes the id to updateChangeTime, 1 deletes this one book, and 2 deletes every
     * row's id. Any other position, such as the cancel row, only dismisses. The order of the items
     * list must therefore match this switch.
     */
    private Dialog createBookMenuDialog(final ArrayList<String> items, String title, final String bookId){
        Dialog dialog = new Dialog(getActivity(), R.style.dialog);
        View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_list, null);
        final ListView listView = (ListView) rootView.findViewById(R.id.dialog_list_listview);
        TextView titleView = (TextView) rootView.findViewById(R.id.dialog_list_title);
        titleView.setText(title);
        listView.setAdapter(new BaseAdapter() {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                String title = items.get(position);
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.base_list_item, null);
                TextView txt = (TextView) view.findViewById(R.id.base_list_txt);
                txt.setText(title);
                return view;
            }

            @Override
            public long getItemId(int position) {

                // Every row reports id 0; the click listener works from the position alone.
                return 0;
            }

            @Override
            public Object getItem(int position) {

                return items.get(position);
            }

            @Override
            public int getCount() {

                return items.size();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Dismissed before acting, so the menu is gone before deleteBooks shows its
                // progress dialog.
                dialog.dismiss();
                switch (position) {
                    case 0:// 查看
                        ReaderLauncher.openBookInfo(getActivity(), bookId);
                        bookDatabase.updateChangeTime(bookId);
                        break;
                    case 1:// 删除
                        ArrayList<String> ids = new ArrayList<String>();
                        ids.add(bookId);
                        deleteBooks(ids, getActivity());
                        break;
                    case 2:// 清空
                        ArrayList<String> allIds = new ArrayList<String>();
                        // Reads every row of the table, not only rows with addShelf = 1, so
                        // clearing also removes rows the grid does not show; column 2 holds the
                        // book id, as in refreshShelf.
                        Cursor cursor = bookDatabase.query("select * from goodlook_reader_shujia", null);
                        while (cursor.moveToNext()) {
                            allIds.add(cursor.getString(2));
                        }
                        cursor.close();
                        deleteBooks(allIds, getActivity());
                        break;
                    default:
                        break;
                }
            }
        });
        dialog.setContentView(rootView);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        return dialog;
    }
    /**
     * onCreateView reads the int "id" from these arguments to find the drawer layout, so the
     * bundle must carry it.
     */
    public static BookRackFragment newInstance(Bundle param) {
        BookRackFragment fragment = new BookRackFragment();
        fragment.setArguments(param);
        return fragment;
    }

    /**
     * 显示菜单
     *
     * @param position 位置
     */
    private void showBookMenu(int position) {
        // The long-click listener never passes the placeholder's position, so this is always a
        // real book.
        ShelfBook book = books.get(position);
        ArrayList<String> items = new ArrayList<String>();
        // The leading full-width space indents each label; the four labels line up with cases 0 to
        // 3 of the dialog's switch.
        items.add("　查看");
        items.add("　从书架中删除");
        items.add("　清空书架");
        items.add("　取消");
        bookMenuDialog = createBookMenuDialog(items, book.getBookName(), book.getBookId());
        bookMenuDialog.show();
    }

    /**
     * 上传本地数据库(全部，分隔)
     */
    private void uploadShelfBooks(String phone) {
        // Joins the pending ids and drops the last comma, for example ids 12 and 34 give "12,34".
        // It is only called after hasUnsyncedBooks returned true; on an empty list the substring
        // would throw.
        String bookids = "";
        for (int i = 0; i < unsyncedBookIds.size(); i++) {
            bookids += unsyncedBookIds.get(i) + ",";
        }
        bookids = bookids.substring(0, bookids.length() - 1);
        ConcurrentHashMap<String, String> parameters = new ConcurrentHashMap<String, String>();
        parameters.put("CDId",
                ChannelUtils.getMetaValue(getActivity(), "Dream_Reader_CHANNELID"));
        parameters.put("bookid", bookids);
        parameters.put("type", "2");
        parameters.put("phone", phone);
        // The reply goes to shelfUploadHandler, which marks these ids synced and then fetches the
        // server shelf.
        new Thread(new BookCollectionTask(getActivity(), shelfUploadHandler,
                parameters)).start();
    }

    /**
     * 阅读书籍
     *
     * @param position 位置
     */
    private void onBookClick(int position) {
        // Every position but the last is a book; the last is the placeholder, which opens the
        // search page instead.
        if (position < books.size() - 1) {
            if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                Toast.makeText(getActivity(), "网络连接失败，请稍后再试！",
                        Toast.LENGTH_LONG).show();
            } else {
                ShelfBook book = books.get(position);
                String bookId = book.getBookId();
                String chapterName = book.getChapterName();
                String title = book.getBookName();
                String readProgress = book.getReadProgress();
                String coverUrl = book.getCoverUrl();
                String authorName = book.getAuthor();
                // Progress is stored as "bookmark#chapter". For example, "5230#7" opens at
                // bookmark "5230", chapter 7. A first part of 0 falls back to "1" and 1. The first
                // part must parse as a long, and when it is non-zero a numeric second part must
                // follow.
                String[] split = readProgress.split("#");
                Long bookmark = Long.valueOf(split[0]);
                int from = book.getReadFrom();
                if (bookmark != 0l) {
                    ReaderLauncher.openReaderFromSource(getActivity(), bookId, title, authorName,
                            coverUrl, chapterName, split[0],
                            Integer.valueOf(split[1]).intValue(), from);
                } else {
                    ReaderLauncher.openReaderFromSource(getActivity(), bookId, title, authorName,
                            coverUrl, chapterName, "1", 1, from);
                }
            }
        } else {
            // Same search page, URL and token as the more button and the search bar.
            startActivity(new Intent(getActivity(), SearchBookActivity.class)
                    .putExtra("url", ApiConfig.WEB_BASE_URL+"/book/searchpop")
                    .putExtra("token", prefs.getString("token", ""))
                    .putExtra("title", R.string.search)
                    .putExtra("extra", ""));
        }
    }


    /**
     * 从服务器获取数据
     */
    private void fetchShelfFromServer(String phone) {
        // Requests the shelf for this phone; bookListHandler inserts the books it returns and
        // refreshes the grid.
        ConcurrentHashMap<String, String> parameters = new ConcurrentHashMap<String, String>();
        parameters.put("CDId",
                ChannelUtils.getMetaValue(getActivity(), "Dream_Reader_CHANNELID"));
        parameters.put("phone", phone);
        new Thread(new BookStackTask(getActivity(), bookListHandler, parameters))
                .start();
    }

    /**
     * 同步数据
     */
    private void syncShelf() {
        // Same decision as the end of initViews: upload pending ids first, since the upload reply
        // itself triggers the fetch, otherwise fetch straight away. Nothing happens without a
        // phone or a database helper.
        if (prefs != null) {
            phoneNumber = prefs.getString("login_phonenum", "");
            if (!TextUtils.isEmpty(phoneNumber) && bookDatabase != null) {
                if (hasUnsyncedBooks()) {
                    uploadShelfBooks(phoneNumber);
                } else {
                    fetchShelfFromServer(phoneNumber);
                }
            }
        }
    }

    /**
     * 初始化试图
     */
    private void initShelfViews() {
        // Views are found through getActivity().findViewById, not rootView, so they must already
        // be in the activity's hierarchy when this runs.
        prefs = new PrefsHelper(getActivity());
        helpersLayout = (LinearLayout) getActivity().findViewById(
                R.id.bookrack_page_helpers);
        floatButtonLayout = (RelativeLayout) getActivity().findViewById(
                R.id.floatbuttom_lay);
        signInBar = (RelativeLayout) getActivity().findViewById(
                R.id.qiandaobar_lay);
        signInDaysText = (TextView) getActivity().findViewById(R.id.qd_days);
        signInExtraText = (TextView) getActivity()
                .findViewById(R.id.qd_ext_info);
        signInBar.setOnClickListener(this);
        floatButtonLayout.setOnClickListener(this);
        searchBar = (EditText) getActivity().findViewById(R.id.search_bar);
        // Not focusable, so a tap reaches onClick, which opens the search page; the focus listener
        // below is a second route to that page.
        searchBar.setFocusable(false);
        searchBar.setOnClickListener(this);
        searchBar.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    hidePopup();
					startActivity(new Intent(getActivity(), SearchBookActivity.class)
						    .putExtra("url", ApiConfig.WEB_BASE_URL+"/book/searchpop")
						    .putExtra("token", prefs.getString("token", ""))
						    .putExtra("title", R.string.search)
						    .putExtra("extra", ""));
                }
            }
        });

        dialogBuilder = new MessageHelper(getActivity());
        // Created once and reused by every deleteBooks call.
        deleteDialog = dialogBuilder.createProgressDialog("删除中-请稍后..");

        bookDatabase = BookrackDbHelper.getInstance(getActivity());
        bookAdapter = new BookGridAdapter();
        // The help overlay shows until tapped once; the tap stores the flag so it stays hidden on
        // later runs.
        if(!prefs.getBoolean("bookrack_reader_help_tag", false)){
        	helpersLayout.setVisibility(View.VISIBLE);
        	helpersLayout.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View v) {
        			helpersLayout.setVisibility(View.GONE);
        			prefs.putBoolean("bookrack_reader_help_tag", true);
        		}
        	});
        	// The overlay animation is started 100 ms later through bookListHandler rather than
        	// inline; getActivity() must still be non-null when the runnable runs.
        	bookListHandler.postDelayed(new Runnable() {
        		
        		@Override
        		public void run() {
        			AnimationDrawable anim = (AnimationDrawable) getActivity().findViewById(R.id.bookrack_page_helpers_anim).getBackground();
        			anim.start();
        		}
        	}, 100);
        }
    }

    /**
     * 刷新数据
     */
    private void refreshShelf() {
        // The selection is cleared because the rebuilt list may put different books at the same
        // positions.
        selectedBookIds.clear();
        books.clear();
        // Loads only books still on the shelf, most recently changed first.
        Cursor cursor = bookDatabase.query("select * from goodlook_reader_shujia"
                        + " where addShelf = 1 order by changetime desc", null);
        while (cursor.moveToNext()) {
            ShelfBook book = new ShelfBook();
            // Columns are read by index from select *, so they depend on the table's column order:
            // 1 name, 2 id, 3 description and cover, 5 sort, 6 author, 7 serial state, 8 last read
            // time, 9 progress, 10 chapter name, 12 type.
            book.setBookId(cursor.getString(2));
            String sort = cursor.getString(5);
            // Sort is parsed only when non-empty; a non-numeric value would throw
            // NumberFormatException.
            if (ResponseUtils.isNotEmpty(sort)) {
                book.setCatalogueSort(Integer.parseInt(sort));
            }
            book.setAuthor(cursor.getString(6));
            book.setDescription(cursor.getString(3));
            book.setBookName(cursor.getString(1));
            book.setReadProgress(cursor.getString(9));
            book.setSerialState(cursor.getString(7));
            book.setCoverUrl(cursor.getString(3));
            book.setChapterName(cursor.getString(10));
            book.setBookType(cursor.getInt(12));
            book.setLastReadTime(cursor.getLong(8));
            books.add(book);
        }
        // The placeholder's fields are empty strings; getView and both listeners recognise it only
        // by its last position.
        ShelfBook book = new ShelfBook();// 添加按钮
        book.setBookId("");
        book.setAuthor("");
        book.setDescription("");
        book.setBookName("");
        book.setSerialState("");
        book.setCoverUrl("");
        book.setReadProgress("");
        books.add(book);
        cursor.close();
        bookAdapter.notifyDataSetChanged();
        // The adapter and both listeners are set again on every refresh, so callers need no
        // separate setup step.
        bookGrid.setAdapter(bookAdapter);
        bookGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
        bookGrid.setOnItemClickListener(new BookItemClickListener());
        bookGrid.setOnItemLongClickListener(new BookItemLongClickListener());
    }

    /**
     * 删除书籍
     */
    private void deleteSelectedBooks() {
        // The ids are copied into a new list because the selection is cleared straight after,
        // while deleteBooks' worker thread still reads the list later.
        if (selectedBookIds.size() == 0) {
            Toast.makeText(getActivity(), "您未选择任何书籍！", Toast.LENGTH_SHORT)
                    .show();
        } else {
            ArrayList<String> list = new ArrayList<String>();
            list.addAll(selectedBookIds);
            deleteBooks(list, getActivity());
        }
        selectedBookIds.clear();
    }

    /**
     * Filled by hasUnsyncedBooks and read later by uploadShelfBooks and markBooksSynced. Because
     * the upload runs on a thread, markBooksSynced marks whatever the most recent hasUnsyncedBooks
     * call collected.
     */
    private ArrayList<String> unsyncedBookIds = new ArrayList<String>();

    /**
     * 未同步的书架书籍
     *
     * @return 是否存在
     */
    private Boolean hasUnsyncedBooks() {
        unsyncedBookIds.clear();
        Cursor cursor = bookDatabase.query("select * from goodlook_reader_shujia"
                        + " where addShelf = 1 and sync = '0' order by changetime desc",
                null);
        while (cursor.moveToNext()) {
            // Besides the query's sync = '0' filter, only rows whose column 11 reads as the string
            // "0" are collected.
            if ("0".equals(cursor.getString(11))) {
                String id = cursor.getString(2);
                unsyncedBookIds.add(id);
            }
        }
        cursor.close();
        if (unsyncedBookIds.size() == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 更新书籍状态
     */
    private void fetchBookStatus() {
        // Joins every id in books, including the placeholder's empty one. For example, books A, B
        // and the placeholder give "A,B,," and, after the trim, "A,B,". The signature hashes the
        // channel id, a fixed string and this id list in that order. The reply goes to
        // shelfStatusHandler.
        if (books != null) {
            String ids = "";
            for (ShelfBook book : books) {
                ids += book.getBookId() + ",";
            }
            if (!TextUtils.isEmpty(ids)) {
                ids = ids.substring(0, ids.length() - 1);
                ConcurrentHashMap<String, String> params = new ConcurrentHashMap<String, String>();
                String channelId = ChannelUtils.getMetaValue(getActivity(), "Dream_Reader_CHANNELID");
                params.put("CDId", channelId);
                params.put("bookid", ids);
                params.put("sign", SignUtils.sign(channelId+ "YOUR_SIGN_SALT"+ids));
                new Thread(new StackListTask(getActivity(), shelfStatusHandler, params)).start();
            }
        }
    }

    /**
     * 初始化悬浮窗口
     */
    private void initPopup() {
        // The whole popup view is the tap target. A tap closes it, leaves edit mode and deletes
        // the checked books.
        View popupView = LayoutInflater.from(getActivity()).inflate(
                R.layout.delete_popup, null);
        TextView deleteText = (TextView) popupView.findViewById(R.id.tv_delete);
        deleteText.setText("我要删除");
        popupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                bookAdapter.setEditMode(false);
                deleteSelectedBooks();
            }
        });
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * 切换popup
     */
    private boolean togglePopup() {
        // Returns the new showing state, which onClick passes to setEditMode. Dismissing also
        // clears the selection, so leaving edit mode this way deletes nothing.
        boolean showing;
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
            selectedBookIds.clear();
            showing = false;
        } else {
            popupWindow.showAsDropDown(rootView);
            showing = true;
        }
        return showing;
    }

    /**
     * 隐藏popup
     */
    private void hidePopup() {
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
            selectedBookIds.clear();
        }
    }

    @Override
    public void initViews() {
		
        // On API 19 and above, a placeholder view in the layout is sized to the status bar height
        // and shown.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
        {
            View statusBar = rootView.findViewById(R.id.fake_status_bar);
            ViewGroup.LayoutParams lp = statusBar.getLayoutParams();
            lp.height = ScreenUtil.getStatusBarHeight(getActivity());
            statusBar.setLayoutParams(lp);
            statusBar.setVisibility(View.VISIBLE);
        }
        
        // The Volley queue and LRU image cache feed cover loading in getView.
        requestQueue = Volley.newRequestQueue(getActivity());
        imageLoader = new ImageLoader(requestQueue, new ImageLruCache());
        moreButton = (ImageView) getActivity().findViewById(R.id.shujia_more);
        shelfControl = (ImageView) getActivity().findViewById(
                R.id.control_shelf);
        bookGrid = (FreeGridView) getActivity().findViewById(
                R.id.listView_shujia_tushu);
        moreButton.setOnClickListener(this);
        shelfControl.setOnClickListener(this);
        // initPopup must run before initShelfViews, because the search-bar focus listener calls
        // hidePopup.
        initPopup();
        // Created before initShelfViews and before the worker threads below can post replies that
        // touch them.
        books = new ArrayList<ShelfBook>();
        selectedBookIds = new ArrayList<String>();
        initShelfViews();
        // Until bookrack_first is set, the channel's shelf is fetched without a phone.
        // bookListHandler sets the flag only after a non-empty list, so an empty reply repeats
        // this request on the next start.
        if (!prefs.getBoolean("bookrack_first", false)) {
            ConcurrentHashMap<String, String> parameters = new ConcurrentHashMap<String, String>();
            parameters.put("CDId",
                    ChannelUtils.getMetaValue(getActivity(),
                            "Dream_Reader_CHANNELID"));
            new Thread(new BookStackTask(getActivity(), bookListHandler,
                    parameters)).start();
        }

        // Assigned here before any delete can run, because deleteBooks calls equals on it.
        phoneNumber = prefs.getString("login_phonenum", "");
        if (!phoneNumber.equals("")) {// 调用接口,同步
            if (hasUnsyncedBooks()) {
                uploadShelfBooks(phoneNumber);
            } else {
                fetchShelfFromServer(phoneNumber);
            }
        }
    }

    /**
     * 删除书籍并处理其相关位置
     *
     * @param deleteIds 需要删除的书籍id
     */
    public void deleteBooks(final ArrayList<String> deleteIds, Context context) {
        // Table rows are removed synchronously. Chapter files are removed on a new thread, whose
        // message 1 makes deleteHandler refresh the grid and close the progress dialog. With a
        // phone stored, the ids are also sent to BookmarkSync with a listener that does nothing.
        bookDatabase.deleteBooks(deleteIds);
        deleteDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                ChapterLoader.deleteChapterFiles(deleteIds);
                deleteHandler.sendEmptyMessage(1);
            }
        }).start();

        if (!phoneNumber.equals("")) {
            BookmarkSync.getInstance(getActivity()).deleteBooks(phoneNumber, deleteIds, getActivity(), new ActionListener() {
                @Override
                public void onConfirmed() {
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the popup and leaves edit mode, consuming the key. The selection is kept
        // here until the next refreshShelf clears it.
        if (keyCode == KeyEvent.KEYCODE_BACK && popupWindow != null
                && popupWindow.isShowing()) {
            popupWindow.dismiss();
            bookAdapter.setEditMode(false);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 所有书籍标注为已同步
     */
    public void markBooksSynced() {
        // Builds one update per pending id, with the id quoted by sqlEscapeString. For example, id
        // 12 gives "... where bookid='12'". All statements go to runBatch together.
        String[] statements = new String[unsyncedBookIds.size()];
        for (int i = 0; i < unsyncedBookIds.size(); i++) {
            statements[i] = "update  goodlook_reader_shujia"
                    + " set sync = 1 where bookid="
                    + DatabaseUtils.sqlEscapeString(String.valueOf(unsyncedBookIds.get(i)));
        }
        bookDatabase.runBatch(statements);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 31 comes from the floating button's login; a successful login then opens the
        // recent-reading page. Request 32, from the sign-in bar, has no case, so nothing follows
        // that login.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 31:
                    startActivity(new Intent(getActivity(), LatelyReaderActivity.class));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Binds the books list to grid tiles; editMode controls whether the delete checkboxes are
     * visible.
     */
    class BookGridAdapter extends BaseAdapter {
        private boolean editMode;
        private LayoutInflater inflater;

        public BookGridAdapter() {
            inflater = LayoutInflater.from(getActivity());
        }

        public void setEditMode(boolean editMode) {
            this.editMode = editMode;
            // Notifies through the fragment's bookAdapter field, which holds this adapter, since
            // initShelfViews creates the only one.
            bookAdapter.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return books.size();
        }

        @Override
        public Object getItem(int position) {
            // getItem and getItemId return fixed values; both listeners work from the position
            // alone.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @SuppressLint("NewApi")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Holder pattern: a recycled view keeps its BookViewHolder in the tag, so findViewById
            // runs only for new views.
            final ShelfBook book = books.get(position);
            BookViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.bookrack_gridview_item,
                        null);
                AbsListView.LayoutParams param = new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                convertView.setLayoutParams(param);
                holder = new BookViewHolder();
                holder.coverImage = (ImageView) convertView
                        .findViewById(R.id.brack_book);
                holder.title = (TextView) convertView
                        .findViewById(R.id.brack_book_name);
                holder.stateIcon = (ImageView) convertView
                        .findViewById(R.id.brack_book_state);
                holder.addIcon = (ImageView) convertView.findViewById(R.id.add_book);
                holder.updateIcon = (ImageView) convertView.findViewById(R.id.iv_update);
                holder.deleteCheckBox = (CheckBox) convertView.findViewById(R.id.cb_delete);
                convertView.setTag(holder);
            } else {
                holder = (BookViewHolder) convertView.getTag();
            }
            // The last tile is the placeholder: the cover becomes a color, the title, state and
            // update icons are hidden, the add icon shows and the checkbox stays gone even in edit
            // mode.
            if (position == books.size() - 1) {
                holder.coverImage.setImageResource(R.color.New_QianHuiV4);
                holder.stateIcon.setVisibility(View.INVISIBLE);
                holder.title.setVisibility(View.INVISIBLE);
                holder.deleteCheckBox.setBackgroundResource(R.drawable.new_delete_normall2);
                holder.deleteCheckBox.setVisibility(View.GONE);
                holder.updateIcon.setVisibility(View.INVISIBLE);
                holder.addIcon.setVisibility(View.VISIBLE);
            } else {
                holder.stateIcon.setVisibility(View.VISIBLE);
                holder.title.setVisibility(View.VISIBLE);
                holder.addIcon.setVisibility(View.INVISIBLE);
                String url = book.getCoverUrl();
                // Covers load through Volley; the two zeros mean no default or error image
                // resource.
                imageLoader.get(url, ImageLoader.getImageListener(holder.coverImage, 0, 0));
                holder.deleteCheckBox.setVisibility(editMode ? View.VISIBLE : View.GONE);
                // The check comes from the selection with no listener set, then the listener is
                // replaced, so a recycled checkbox shows and edits the id of the book now shown.
                holder.deleteCheckBox.setOnCheckedChangeListener(null);
                holder.deleteCheckBox.setChecked(selectedBookIds.contains(book.getBookId()));
                holder.deleteCheckBox
                        .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView,
                                                         boolean isChecked) {
                                if (isChecked) {
                                    selectedBookIds.add(book.getBookId());
                                } else if (selectedBookIds.contains(book
                                        .getBookId())) {
                                    selectedBookIds.remove(book.getBookId());
                                }
                            }
                        });
                holder.title.setText(book.getBookName());
                String bookstatus = book.getSerialState();
                // Defaults to now, so if the stored time does not parse, the update badge shows
                // only when the update time is later than the current time.
                long lasttime = System.currentTimeMillis();
                SimpleDateFormat readTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                try {
                    // The stored last read time is a long whose digits follow yyyyMMddHHmmss;
                    // parsing turns it into epoch milliseconds in the default time zone for the
                    // comparison below.
                    lasttime = readTimeFormat.parse(""
                            + book.getLastReadTime()).getTime();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // The book's update time comes from shelfStatusHandler's "updatetime". It is
                // compared directly with epoch milliseconds, so the badge only means something if
                // the server uses the same unit.
                if(book.getUpdateTime() > lasttime) {
                    holder.updateIcon.setVisibility(View.VISIBLE);
                }else{
                    holder.updateIcon.setVisibility(View.GONE);
                }
                // bookListHandler stores "0" for bookserialized 2 and "1" otherwise. "0" is
                // checked first, and any other value leaves the icon a recycled view already had.
                if (bookstatus.contains("0")) {
                    holder.stateIcon.setImageResource(R.drawable.new_serialize_mark);
                } else if (bookstatus.contains("1")) {
                    holder.stateIcon.setImageResource(R.drawable.new_serialize_mark_finish);
                }
            }
            return convertView;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.shujia_more:// 更多
                hidePopup();
                startActivity(new Intent(getActivity(), SearchBookActivity.class)
                	    .putExtra("url", ApiConfig.WEB_BASE_URL+"/book/searchpop")
                	    .putExtra("token", prefs.getString("token", ""))
                	    .putExtra("title", R.string.search)
                	    .putExtra("extra", ""));
                break;
            case R.id.search_bar:// 搜索
                hidePopup();
                startActivity(new Intent(getActivity(), SearchBookActivity.class)
            		    .putExtra("url", ApiConfig.WEB_BASE_URL+"/book/searchpop")
            		    .putExtra("token", prefs.getString("token", ""))
            		    .putExtra("title", R.string.search)
            		    .putExtra("extra", ""));
                break;
            case R.id.floatbuttom_lay:// 最近阅读
                // An empty token means not logged in: login starts for result 31, and
                // onActivityResult then opens the recent-reading page.
                if (prefs.getString("token", "").equals("")) {
                    startActivityForResult(new Intent(getActivity(),
                            LoginActivity.class), 31);
                } else {
                    startActivity(new Intent(getActivity(),
                            LatelyReaderActivity.class));
                }
                break;
            case R.id.qiandaobar_lay:// 我的签到
                if (prefs.getString("token", "").equals("")) {
                    startActivityForResult(new Intent(getActivity(),
                            LoginActivity.class), 32);
                } else {
                    startActivity(new Intent(getActivity(), MyQianDaoActivity.class)
        		    		.putExtra("url", ApiConfig.WEB_BASE_URL+"/user/signin")
        		    		.putExtra("token", prefs.getString("token", ""))
        		    		.putExtra("title", R.string.myqd)
        		    		.putExtra("extra", ""));
                }
                break;
            case R.id.control_shelf:// 编辑
                // Enters or leaves edit mode with the popup. Message 1 to deleteHandler refreshes
                // the grid, which clears the selection, and dismisses the progress dialog.
                boolean showing = togglePopup();
                bookAdapter.setEditMode(showing);
                deleteHandler.sendEmptyMessage(1);
                break;
            default:
                break;
        }
    }

    static class BookViewHolder {
        ImageView coverImage;
        TextView title;
        ImageView stateIcon;
        ImageView addIcon;
        ImageView updateIcon;
        CheckBox deleteCheckBox;
    }

    class BookItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // While the popup shows, taps on tiles do nothing, so edit mode only changes the
            // checkboxes.
            if (popupWindow == null || !popupWindow.isShowing()) {
                onBookClick(position);
            }
        }
    }

    class BookItemLongClickListener implements AdapterView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                                       int position, long id) {
            // Returns false for the placeholder or while in edit mode, leaving the long press
            // unconsumed; otherwise the book menu opens.
            if (position != books.size() - 1) {
                if (!popupWindow.isShowing()) {
                    showBookMenu(position);
                } else {
                    return false;
                }
            } else {
                return false;
            }
            return true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Goes through setUserVisibleHint so a resume refreshes, syncs and fetches book status
        // whenever the inherited viewReady flag is set.
        this.setUserVisibleHint(true);
        // Sign-in data is fetched only with a token; signInHandler writes the totals into the
        // sign-in bar.
        if(!prefs.getString("token", "").equals("")){
            ConcurrentHashMap<String, String> params = new ConcurrentHashMap<String, String>();
            params.put("CDId",
                    ""
                            + ChannelUtils.getMetaValue(getActivity(),
                            "Dream_Reader_CHANNELID"));
            new Thread(new SigninDataTask(getActivity(), signInHandler,
                    params)).start();
        }
    }

    // 加载书籍返回处理
    Handler bookListHandler = new Handler() {
        // Handles the shelf fetched by initViews or fetchShelfFromServer. Each book missing from
        // the table is inserted, then the grid refreshes. A JSONException on any entry stops the
        // loop, keeping earlier inserts but skipping the refresh and the first-run flag.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    try {
                        JSONObject reply = new JSONObject((String) msg.obj);
                        JSONObject head = reply.getJSONObject("head");
                        String headFlag = head.getString("flag");
                        if (headFlag.equals("0")) {
                            JSONObject content = reply.getJSONObject("content");
                            JSONArray listreaderbook = content
                                    .getJSONArray("listreaderbook");
                            if (listreaderbook.length() > 0) {
                                for (int i = 0; i < listreaderbook.length(); i++) {
                                    JSONObject entry = listreaderbook
                                            .getJSONObject(i);
                                    JSONObject bookInfo = entry
                                            .getJSONObject("bookinfo");
                                    String bookid = bookInfo.getString("id");
                                    String bookname = bookInfo
                                            .getString("bookname");
                                    String bookcover = bookInfo
                                            .getString("bookcover");
                                    String bookauthor = bookInfo
                                            .getString("author");
                                    // The value is discarded, but the key must still be present
                                    // and numeric or the whole batch stops here.
                                    bookInfo.getLong("updatetime");
                                    int bookSerial = bookInfo.getInt("bookserialized");
                                    // Server value 2 is stored as "0" and any other as "1",
                                    // matching the icons in getView and the comparison in
                                    // shelfStatusHandler.
                                    if (bookSerial == 2) {
                                        bookSerial = 0;
                                    } else {
                                        bookSerial = 1;
                                    }
                                    String booknewcatalogue = bookInfo.getString("booknewcatalogue");
                                    String sortText = entry.getString("cataloguesort");
                                    int sort = 0;
                                    // An empty or missing sort leaves 0; otherwise the text must
                                    // be numeric.
                                    if (sortText != null && !"".equals(sortText)){
                                        sort = Integer.parseInt(sortText);
                                    }
                                    // Entries without a name, id or cover are skipped, and ids
                                    // already in the table are never overwritten.
                                    if (ResponseUtils.isNotEmpty(bookname)
                                            && ResponseUtils.isNotEmpty(bookid)
                                            && ResponseUtils.isNotEmpty(bookcover)) {
                                        if (!prefs.getBoolean("bookrack_first", false)) {
                                        }
                                        if (!bookDatabase.exists(bookid)) {// 是否存在
                                            // A positive sort is stored minus one, for example "5"
                                            // becomes "4"; 0 is stored as "0".
                                            if (sort > 0) {
                                                bookDatabase.insertBook(bookid, bookname,
                                                        bookcover, "", bookauthor, bookSerial +""
                                                        , (sort - 1) + "", 0, "无"
                                                        , bookid, "1", 0, 1, 0, booknewcatalogue);
                                            }else{
                                                bookDatabase.insertBook(bookid, bookname,
                                                        bookcover, "", bookauthor, bookSerial + ""
                                                        , sort + "", 0, "无"
                                                        , bookid, "1", 0, 1, 0, booknewcatalogue);
                                            }
                                        }
                                    }
                                }
                                // Refresh and the first-run flag happen only when the list had
                                // entries.
                                refreshShelf();
                                prefs.putBoolean("bookrack_first", true);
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

    /**
     * Message 1 comes from deleteBooks' file thread or from the edit toggle, and refreshes the
     * grid before closing the progress dialog; any other message only closes it.
     */
    private Handler deleteHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    refreshShelf();
                    deleteDialog.dismiss();
                    break;
                default:
                    deleteDialog.dismiss();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Each time the page becomes visible and the inherited viewReady flag is set, the grid reloads
     * from the table, then sync and the status request start.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && this.viewReady) {
            refreshShelf();
            syncShelf();
            fetchBookStatus();
        }
    }

    // 返回数据处理
    private Handler signInHandler = new Handler() {
        // optString returns an empty string for a missing key, so the texts then show only their
        // fixed parts.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LogUtil.log("获取签到信息返回 " + msg.obj);
            switch (msg.what) {
                case 1:
                    try {
                        JSONObject reply = new JSONObject((String) msg.obj);
                        JSONObject head = reply.getJSONObject("head");
                        String headFlag = head.getString("flag");
                        if (headFlag.equals("0")) {
                            JSONObject content = reply
                                    .getJSONObject("content");
                            String daysString = content.optString("totalDay");
                            String extString = content.optString("todayXnb");
                            signInDaysText.setText(daysString + "天");
                            signInExtraText.setText("签到+" + extString + "币");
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

    /**
     * On a success flag the pending ids are marked synced and the server shelf is fetched. On any
     * other reply nothing changes, so the rows keep sync 0 and are uploaded again on the next
     * sync.
     */
    public Handler shelfUploadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    try {
                        JSONObject reply = new JSONObject((String) msg.obj);
                        JSONObject head = reply.getJSONObject("head");
                        String headFlag = head.getString("flag");
                        if (headFlag.equals("0")) {
                            markBooksSynced();
                            fetchShelfFromServer(phoneNumber);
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

    /**
     * Matches each returned bookid against books and stores its update time on the in-memory
     * entry. Books whose serial state changed are collected: a mapped value of 1 against a local
     * "0" goes to finishBookIds, and 0 against "1" goes to keepBookIds. Both lists are
     * comma-joined with the trailing comma removed before updateState.
     */
    Handler shelfStatusHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    try {
                        JSONObject reply = new JSONObject((String) msg.obj);
                        JSONObject head = reply.getJSONObject("head");
                        String headFlag = head.getString("flag");
                        if (headFlag.equals("0")) {
                            JSONObject content = reply
                                    .getJSONObject("content");
                            JSONArray listreaderbook = content
                                    .getJSONArray("listreaderbook");
                            if (listreaderbook.length() > 0) {
                                String finishBookIds = "";
                                String keepBookIds = "";
                                for (int i = 0; i < listreaderbook.length(); i++) {
                                    JSONObject entry = listreaderbook
                                            .getJSONObject(i);
                                    JSONObject bookInfo = entry
                                            .getJSONObject("bookinfo");
                                    String bookId = entry
                                            .getString("bookid");
                                    long lastModifyTime = bookInfo
                                            .getLong("updatetime");
                                    int serialStatus = bookInfo
                                            .getInt("bookserialized");
                                    if (serialStatus == 2) {
                                        serialStatus = 0;
                                    } else {
                                        serialStatus = 1;
                                    }
                                    for (ShelfBook book : books) {
                                        if (book.getBookId().equals(bookId)) {
                                            book.setUpdateTime(lastModifyTime);
                                            if (serialStatus == 1
                                                    && "0".equals(book.getSerialState())) {
                                                finishBookIds += bookId + ",";
                                            }
                                            if (serialStatus == 0
                                                    && "1".equals(book.getSerialState())) {
                                                keepBookIds += bookId + ",";
                                            }
                                        }
                                    }
                                }
                                // Resetting the adapter re-runs getView, so the update badges use
                                // the new times. The state changes reach the table only, so their
                                // icons change after the next refreshShelf.
                                bookGrid.setAdapter(bookAdapter);
                                if (!TextUtils.isEmpty(finishBookIds)) {
                                    finishBookIds = finishBookIds.substring(0,
                                            finishBookIds.length() - 1);
                                    bookDatabase.updateState(
                                            finishBookIds, 1);
                                }
                                if (!TextUtils.isEmpty(keepBookIds)) {
                                    keepBookIds = keepBookIds.substring(0,
                                            keepBookIds.length() - 1);
                                    bookDatabase.updateState(
                                            keepBookIds, 0);
                                }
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // getArguments() must be non-null and carry "id", the id of a DrawerLayout in the
        // activity.
        int drawerViewId = getArguments().getInt( "id");
        drawerLayout = (DrawerLayout) getActivity().findViewById(
                drawerViewId);
        inflaterContext = inflater.getContext();
		// inflateView comes from BaseFragment; initViews and togglePopup depend on rootView being
		// set here.
		rootView= inflateView(inflater, container, R.layout.bookrack_layout);
        return rootView;
    }

}
