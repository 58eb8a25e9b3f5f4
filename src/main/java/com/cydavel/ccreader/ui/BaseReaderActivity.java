/*
 * onCreate reads the book from the intent, builds the views and then loads the book's bookmarks.
 * Only when they arrive does startReading choose the start place (the caller's chapter, or the
 * "last" field of the book's shelf row) and restore it on a worker thread through the
 * ReadListener. The subclass reports back through onCatalogLoaded, onChapterLoadStarted,
 * onPageChanged and the show* methods; the view work in the show* methods is posted with
 * runOnUiThread, so they can be called from any thread. The place being read is written back to
 * the shelf row on every chapter change and on pause. The loaded flag, which this class only
 * reads, decides whether errors fill the screen or appear as toasts, and whether the position may
 * be saved.
 */
package com.cydavel.ccreader.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cydavel.app.BaseContextActivity;
import com.cydavel.ccreader.R;
import com.cydavel.ccreader.codelib.prefs.PrefsHelper;
import com.cydavel.ccreader.helper.BookmarkLoader;
import com.cydavel.ccreader.helper.MainThreadUtils;
import com.cydavel.ccreader.model.BookInfo;
import com.cydavel.ccreader.model.Bookmark;
import com.cydavel.ccreader.model.MenuItem;
import com.cydavel.ccreader.model.Range;
import com.cydavel.ccreader.progress.ReadingProgress;
import com.cydavel.ccreader.util.BookmarkReader;
import com.cydavel.ccreader.util.ReadConfig;
import com.cydavel.ccreader.util.ReadTheme;
import com.cydavel.ccreader.widgets.BookmarkAdapter;
import com.cydavel.ccreader.widgets.CatalogAdapter;
import com.cydavel.ccreader.widgets.ClickDetector;
import com.cydavel.ccreader.widgets.GestureController;
import com.cydavel.ccreader.widgets.MenuAdapter;
import com.cydavel.ccreader.widgets.StyleAdapter;
import com.cydavel.ccreader.widgets.text.TextSelectController;
import com.cydavel.ccreading.reader.activity.LoginActivity;
import com.cydavel.ccreading.reader.data.Chapter;
import com.cydavel.ccreading.reader.utils.BookrackDbHelper;
import com.cydavel.core.exception.ChapterNotFoundException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The frame of the reading screen. It starts a book where the caller asks, or where the reader
 * left it last time, and holds what a reader needs around the page: the menu (page slider,
 * catalogue, bookmarks, settings, night mode), the catalogue and bookmark panels, the settings
 * panel (font size, line spacing, theme), text selection with highlights and notes, the loading
 * and error views and the bookmark flag. The subclass supplies the page view and the loading of
 * chapters through the hooks below.
 */
public abstract class BaseReaderActivity extends BaseContextActivity {
	/**
	 * These intent extra keys are shared by startReader and onCreate. Renaming one on one side
	 * breaks the other side.
	 */
	static final String EXTRA_BOOK = "book_info";
	static final String EXTRA_CHAPTER = "chapter_id";
	static final String EXTRA_POSITION = "position";
	static final String EXTRA_FROM_CHAPTER = "from_chapter";
	static final String EXTRA_SHOW_CATALOG = "show_catalog";
	/**
	 * onActivityResult matches this code to resume a chapter that was waiting for the login
	 * started by reloadChapter.
	 */
	private static final int REQUEST_LOGIN = 31;
	/**
	 * Positions in the menu grid, in the order initViews adds the four MenuItems. Reordering those
	 * items means renumbering these constants.
	 */
	private static final int MENU_CATALOG = 0;
	private static final int MENU_BOOKMARKS = 1;
	private static final int MENU_SETTINGS = 2;
	private static final int MENU_NIGHT = 3;
	/**
	 * Theme ids as ReadTheme stores them. The styles grid passes its item position straight to
	 * applyTheme, so grid position and theme id are the same number.
	 */
	private static final int THEME_DAY = 0;
	protected static final int THEME_NIGHT = 1;

	protected BookInfo bookInfo;
	/** The user's bookmarks of this book, newest first. */
	protected ArrayList<Bookmark> bookmarks = new ArrayList<Bookmark>();
	/** The book's catalogue once loaded. */
	protected List<Chapter> chapters = new ArrayList<Chapter>();
	/**
	 * The highest chapter index that checkChapterState accepts. It stays 0 until the subclass sets
	 * it, and until then only index 0 passes.
	 */
	protected int maxChapterIndex;
	/**
	 * Set by the subclass once a chapter is shown. It switches errors from the full-screen view to
	 * toasts and allows saveReadPosition to write.
	 */
	protected volatile boolean loaded;
	/**
	 * Set in onDestroy and read from worker threads and late callbacks, so they skip their UI work
	 * once the screen is gone.
	 */
	protected volatile boolean destroyed;
	/** Set when the user agreed to buy the chapter being opened; the next load then pays for it. */
	protected volatile boolean unlocked;
	/**
	 * Created while the activity is constructed, so it posts to the main thread.
	 */
	protected Handler handler = new Handler();
	/** Width in pixels of the full page progress bar. */
	protected int progressWidth;

	/**
	 * Created before the bookmark load starts, because that load's callback opens the book through
	 * this listener.
	 */
	private ReadListener readListener;
	/**
	 * Created lazily by getTextSelectHandler.
	 */
	private ReaderTextSelect textSelect;
	private GestureController gestureController;
	private ClickDetector menuClickDetector;
	/**
	 * The start place from the intent. startBookmark reads these fields each time reading is
	 * started or retried.
	 */
	private String startChapterId;
	private int startPosition;
	private boolean startFromChapter;
	private boolean showCatalogOnStart;
	/**
	 * Makes onReaderReady, and the catalogue requested at launch, happen only once: on the first
	 * onPageChanged.
	 */
	private boolean readyNotified;
	/**
	 * Set by showErrorMessage. restore checks it so that a failed open the subclass has already
	 * reported does not get a second, generic message.
	 */
	private boolean errorShown;
	/**
	 * The chapter last asked for or shown. The retry button reloads it once the book has loaded.
	 */
	private int requestedChapter;
	/**
	 * The chapter waiting for a login, or -1 when none is. onActivityResult opens it if a token is
	 * present after LoginActivity returns.
	 */
	private int pendingChapter = -1;
	/**
	 * The theme in use before night mode was switched on, so the night button can switch back to
	 * it.
	 */
	private int dayTheme = THEME_DAY;

	private View loadingView;
	private View errorLay;
	private TextView errorText;
	private View bookmarkFlag;
	private View selectBar;
	private View menuLay;
	private TextView titleText;
	private Button bookmarkButton;
	private SeekBar pageSeek;
	private View catalogPanel;
	private ListView catalogList;
	private ListView bookmarkList;
	private View bookmarkEmpty;
	private Button bookmarkDelete;
	private View settingPanel;
	private TextView fontSizeText;
	private CatalogAdapter catalogAdapter;
	private BookmarkAdapter bookmarkAdapter;
	private StyleAdapter styleAdapter;
	/**
	 * The catalogue adapter's own list. It is refilled on the UI thread from each new catalogue,
	 * so the adapter is never handed a list that is being replaced on another thread.
	 */
	private ArrayList<Chapter> catalogItems = new ArrayList<Chapter>();

	/**
	 * Opens the reader. The launchers hand the book over with its id in name, its title in
	 * apkName, its cover in zipPath, its author in unZipPath and its source in formatStyle.
	 * With fromChapter the book opens at chapterId and the character position; otherwise it opens
	 * where it was left (or at its start). showCatalog opens the catalogue over the first page.
	 */
	public static void startReader(Context context, BookInfo bookInfo, String chapterId, int position,
			boolean fromChapter, boolean showCatalog, boolean newTask) {
		// Each reader field is copied from its launcher field only when it is still null, so a
		// BookInfo that already has its own values keeps them.
		if (bookInfo.bookId == null) {
			bookInfo.bookId = bookInfo.name;
		}
		if (bookInfo.bookName == null) {
			bookInfo.bookName = bookInfo.apkName;
		}
		if (bookInfo.coverUrl == null) {
			bookInfo.coverUrl = bookInfo.zipPath;
		}
		if (bookInfo.author == null) {
			bookInfo.author = bookInfo.unZipPath;
		}
		if (bookInfo.source == null) {
			bookInfo.source = String.valueOf(bookInfo.formatStyle);
		}
		Intent intent = new Intent(context, BookReaderActivity.class)
				.putExtra(EXTRA_BOOK, bookInfo)
				.putExtra(EXTRA_CHAPTER, chapterId)
				.putExtra(EXTRA_POSITION, position)
				.putExtra(EXTRA_FROM_CHAPTER, fromChapter)
				.putExtra(EXTRA_SHOW_CATALOG, showCatalog);
		// Starting an activity from a context that is not an Activity, such as a Service or the
		// Application, requires FLAG_ACTIVITY_NEW_TASK.
		if (newTask || !(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	// ---- hooks of the subclass ----

	protected abstract View createReaderView();

	/**
	 * The book is opened and re-laid-out through this listener. restoreBookmark is called on a
	 * worker thread, and onRefresh after font or spacing changes.
	 */
	protected abstract ReadListener createReadListener();

	/** Adds the bar with clock, battery and progress under the page. */
	protected abstract void addBottomBar(ViewGroup contentLay);

	/**
	 * addBottomBar is called only when this hook or hasBatteryIcon returns true.
	 */
	protected abstract boolean hasProgressBar();

	protected abstract boolean hasBatteryIcon();

	/**
	 * Receives only the touches that neither the gesture controller nor text selection took,
	 * including the up event. Returning false on an up lets that tap open the menu.
	 */
	protected abstract boolean onReaderTouch(MotionEvent event);

	/**
	 * While this returns true, page touches are swallowed: there is no page turn and no menu,
	 * unless a panel is already open.
	 */
	protected abstract boolean isPageTurnLocked();

	protected abstract boolean isSwipeEnabled();

	protected abstract boolean isTapEnabled();

	/**
	 * When this returns true, checkChapterState sends a reader who has no stored token to the
	 * login first.
	 */
	protected abstract boolean isLoginRequired();

	/**
	 * Called with any index. The swipes pass the current index plus or minus one, so -1 or one
	 * past the last chapter can arrive here.
	 */
	protected abstract void jumpToChapter(int chapterIndex);

	protected abstract int getChapterIndex();

	/**
	 * Pages are numbered from 1; refreshPage subtracts 1 to get the seek bar progress.
	 */
	protected abstract int getCurrentPage();

	protected abstract int getPageCount();

	/**
	 * Receives 1-based page numbers from the seek bar.
	 */
	protected abstract void applyPageIndex(int pageIndex);

	protected abstract void setFontSize(int fontSize);

	protected abstract void setLoading(boolean loading);

	protected abstract void refreshReaderView();

	protected abstract void stopReaderView();

	/**
	 * Called when no start place is known, just before the book is restored from a null bookmark.
	 */
	protected abstract void resetReadPosition();

	protected abstract void onReaderReady();

	protected abstract void onDestroyReader();

	/**
	 * toggleBookmark stores what this returns. Returning null cancels the add, and a null title is
	 * filled in with the chapter name.
	 */
	protected abstract Bookmark createBookmark();

	/** The place being read, as a bookmark; null before a chapter is shown. */
	protected abstract Bookmark getCurrentBookmark();

	/** The user's bookmark on the page shown, or null. */
	protected Bookmark findCurrentBookmark() {
		// This default finds no bookmark, so toggleBookmark always adds one and the button offers
		// "add" until a subclass overrides this method.
		return null;
	}

	/** Shows on the menu whether the page shown is bookmarked. */
	protected void refreshBookmarkState() {
		if (bookmarkButton != null) {
			bookmarkButton.setText(findCurrentBookmark() != null ? R.string.reader_bookmark_remove : R.string.reader_bookmark_add);
		}
	}

	// ---- lifecycle ----

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		bookInfo = (BookInfo) intent.getSerializableExtra(EXTRA_BOOK);
		if (bookInfo == null) {
			// Returning before setContentView leaves every view field null. onDestroy checks
			// bookInfo for the same reason and then skips onDestroyReader.
			finish();
			return;
		}
		// A charged chapter the launcher has checked and the user chose how to pay for skips the
		// reader's own pay-state query once.
		unlocked = bookInfo.isCharged;
		startChapterId = intent.getStringExtra(EXTRA_CHAPTER);
		// The position defaults to 1. EXTRA_FROM_CHAPTER defaults to true, so when it is absent
		// the given chapter id is used.
		startPosition = intent.getIntExtra(EXTRA_POSITION, 1);
		startFromChapter = intent.getBooleanExtra(EXTRA_FROM_CHAPTER, true);
		showCatalogOnStart = intent.getBooleanExtra(EXTRA_SHOW_CATALOG, false);
		progressWidth = getResources().getDimensionPixelSize(R.dimen.reader_progress_width);
		setContentView(R.layout.reader_activity);

		RelativeLayout contentLay = (RelativeLayout) findViewById(R.id.reader_content_lay);
		View readerView = createReaderView();
		// Index 0 puts the page view beneath every overlay the layout already holds: the menu, the
		// panels, the loading and error views.
		contentLay.addView(readerView, 0, new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		readerView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// gestureController is assigned further down in onCreate. That works because
				// touches only arrive after onCreate has returned.
				if (gestureController.onTouchEvent(event)) {
					return true;
				}
				// A long press starts a selection; taps and drags come back through dispatchTouch,
				// and once a drag is handed back the later events arrive here.
				if (getTextSelectHandler().onTouchEvent(event)) {
					return true;
				}
				return dispatchReaderTouch(event);
			}
		});
		if (hasProgressBar() || hasBatteryIcon()) {
			addBottomBar(contentLay);
		}
		gestureController = new GestureController(this, isSwipeEnabled(), isSwipeEnabled(), isSwipeEnabled(), true,
				new GestureController.GestureCallback() {
					@Override
					public void onSwipeUp() {
						// Up opens the next chapter and down the previous one. At either end the
						// index goes outside the catalogue and is passed on as it is.
						jumpToChapter(getChapterIndex() + 1);
					}

					@Override
					public void onSwipeDown() {
						jumpToChapter(getChapterIndex() - 1);
					}

					@Override
					public void onSwipeRight() {
						showCatalogPanel(false);
					}

					@Override
					public void onSwipeLeft() {
						hidePanels();
					}

					@Override
					public void onZoomIn() {
						// A pinch changes the font in 2-sp steps, the same as the settings
						// buttons.
						changeFontSize(2);
					}

					@Override
					public void onZoomOut() {
						changeFontSize(-2);
					}

					@Override
					public boolean isZoomed() {
						return false;
					}
				});
		// Touches the gesture controller hands back are handled as if nothing had used them.
		gestureController.setTouchListener(new TextSelectController.TouchListener() {
			@Override
			public void dispatchTouch(MotionEvent motionEvent) {
				dispatchReaderTouch(motionEvent);
			}
		});
		initViews();
		readListener = createReadListener();
		// Reading starts only after the bookmarks have arrived, so the list is filled before the
		// first page appears. isCancelled reports destroyed, which lets the loader drop the result
		// for a closed screen.
		BookmarkLoader.loadBookmarks(bookInfo.bookId, new MainThreadUtils.LoadCallback() {
			@Override
			public void onLoaded(Object... args) {
				// A missing result, or one that is not a list, leaves the bookmark list empty.
				setBookmarks(args.length > 0 ? args[0] : null);
				startReading();
			}

			@Override
			public boolean isCancelled() {
				return destroyed;
			}

			// A failed bookmark load does nothing here; startReading runs only from onLoaded.
			@Override
			public void onError(Object... args) {
			}
		});
	}

	@Override
	protected void onPause() {
		// The place is saved before super.onPause, so the shelf row is up to date whenever the
		// screen leaves the front.
		saveReadPosition();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Set first, so callbacks still running skip their view work while the subclass releases
		// its reader.
		destroyed = true;
		if (bookInfo != null) {
			onDestroyReader();
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the login started by reloadChapter counts, and only a stored token shows it
		// succeeded. A cancelled login leaves pendingChapter set.
		if (requestCode == REQUEST_LOGIN && pendingChapter >= 0
				&& !TextUtils.isEmpty(new PrefsHelper(this).getString("token", ""))) {
			int chapter = pendingChapter;
			// Cleared before the jump so the same result cannot reopen the chapter.
			// checkChapterState may set it again if a login is still needed.
			pendingChapter = -1;
			jumpToChapter(chapter);
		}
	}

	@Override
	public void onBackPressed() {
		// Back first ends a text selection, then closes an open menu or panel, and only when
		// neither applies does it leave the reader.
		if (getTextSelectHandler().isSelecting()) {
			getTextSelectHandler().setSelectMode(false);
		} else if (isShown(menuLay) || isShown(catalogPanel) || isShown(settingPanel)) {
			hidePanels();
		} else {
			super.onBackPressed();
		}
	}

	// ---- opening the book ----

	@SuppressWarnings("unchecked")
	private void setBookmarks(Object loadedBookmarks) {
		// The list is cleared in place rather than replaced, because initViews gave this same list
		// object to the bookmark adapter.
		bookmarks.clear();
		if (loadedBookmarks instanceof ArrayList) {
			bookmarks.addAll((ArrayList<Bookmark>) loadedBookmarks);
		}
		if (bookmarkAdapter != null) {
			bookmarkAdapter.notifyDataSetChanged();
		}
	}

	/** Where the book opens: the caller's chapter, or where it was left on the shelf. */
	private Bookmark startBookmark() {
		// If startFromChapter is false, the caller's chapter id is ignored and the shelf row
		// decides where to open.
		String chapterId = startFromChapter ? startChapterId : null;
		int position = startPosition;
		if (chapterId == null) {
			// Reads the "last" field that saveReadPosition writes, in the form
			// chapterId#position#chapterName. Its position replaces the one from the intent.
			Cursor cursor = BookrackDbHelper.getInstance(this).query(
					"select last from goodlook_reader_shujia where bookid = ?", new String[]{bookInfo.bookId});
			if (cursor.moveToFirst() && cursor.getString(0) != null) {
				String[] last = cursor.getString(0).split("#");
				// A value without a '#' is ignored, so the book opens at its start. A position
				// that is not a number becomes 1.
				if (last.length > 1) {
					chapterId = last[0];
					try {
						position = Integer.parseInt(last[1]);
					} catch (NumberFormatException e) {
						position = 1;
					}
				}
			}
			cursor.close();
		}
		if (chapterId == null) {
			// null means no place is known. startReading then resets the position and restores
			// from null.
			return null;
		}
		Bookmark bookmark = new Bookmark();
		bookmark.bookId = bookInfo.bookId;
		bookmark.chapterId = chapterId;
		bookmark.position = position;
		return bookmark;
	}

	private void startReading() {
		// The bookmark callback and the retry button may run after the screen has been closed.
		if (destroyed) {
			return;
		}
		hideError();
		final Bookmark start = startBookmark();
		if (start == null) {
			resetReadPosition();
		}
		restore(start);
	}

	/** Opens the book at bookmark on a worker thread. */
	private void restore(final Bookmark bookmark) {
		// Cleared before the worker starts, so only errors from this attempt can suppress the
		// generic message below.
		errorShown = false;
		showLoadingProgress(true);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Blocks the worker thread, not the UI thread. The bookmark is null when no start
				// place was found.
				final boolean opened = readListener.restoreBookmark(bookmark);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showLoadingProgress(false);
						// The generic failure message appears only if the subclass has not already
						// reported an error and the screen is still open.
						if (!opened && !destroyed && !errorShown) {
							showErrorMessage(getString(R.string.reader_open_failed));
						}
					}
				});
			}
		}, "ReaderRestore").start();
	}

	/** Saves the place being read into the book's shelf row, from which the book reopens there. */
	private void saveReadPosition() {
		// Nothing is written before a chapter is shown, so an open that fails does not overwrite
		// the place saved last time.
		if (!loaded || bookInfo == null) {
			return;
		}
		Bookmark current = getCurrentBookmark();
		if (current != null) {
			// This UPDATE only changes an existing shelf row. A book that is not on the shelf
			// stores no position.
			BookrackDbHelper.getInstance(this).execute(
					"update goodlook_reader_shujia set last = ? where bookid = ?",
					new Object[]{current.chapterId + "#" + current.position + "#" + current.chapterName, bookInfo.bookId});
		}
	}

	// ---- state the subclass reports ----

	protected void onCatalogLoaded(final ArrayList<Chapter> catalog) {
		// chapters is replaced at once on the calling thread, where indexOfChapter and refreshPage
		// read it. The adapter's copy is refilled later on the UI thread.
		chapters = catalog;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				catalogItems.clear();
				catalogItems.addAll(catalog);
				catalogAdapter.notifyDataSetChanged();
			}
		});
	}

	/** The index of the chapter with this id in the catalogue, or -1. */
	protected int indexOfChapter(String chapterId) {
		// The field is read once into a local, so a catalogue swapped during the loop is not mixed
		// with the old one.
		List<Chapter> catalog = chapters;
		for (int i = 0; i < catalog.size(); i++) {
			// Chapters with a null id never match, and a null chapterId matches nothing.
			if (catalog.get(i).getId() != null && catalog.get(i).getId().equals(chapterId)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 0 when the chapter can be loaded, 1 when a login has to come first (the load is repeated
	 * after it), 2 when there is no such chapter.
	 */
	protected int checkChapterState(int chapterIndex) {
		// For example, with maxChapterIndex 9, index -1 shows the first-chapter toast and index 10
		// the last-chapter toast; both return 2.
		if (chapterIndex < 0 || chapterIndex > maxChapterIndex) {
			Toast.makeText(this, chapterIndex < 0 ? R.string.reader_first_chapter : R.string.reader_last_chapter,
					Toast.LENGTH_SHORT).show();
			return 2;
		}
		// The "token" key in the PrefsHelper store marks a signed-in user. Without it the chapter
		// waits in pendingChapter until onActivityResult.
		if (isLoginRequired() && TextUtils.isEmpty(new PrefsHelper(this).getString("token", ""))) {
			pendingChapter = chapterIndex;
			return 1;
		}
		return 0;
	}

	/** Asks for the login the chapter needs; it is loaded again once the user is signed in. */
	protected void reloadChapter() {
		// The result arrives in onActivityResult under REQUEST_LOGIN, and the chapter saved in
		// pendingChapter is then opened.
		startActivityForResult(new Intent(this, LoginActivity.class), REQUEST_LOGIN);
	}

	protected void onChapterLoadStarted(int chapterIndex) {
		// Recorded so the retry button reloads this chapter if its load fails.
		requestedChapter = chapterIndex;
		hideError();
	}

	/** A chapter is shown: the first one makes the reader ready. */
	protected void onPageChanged(int prevIndex, int newIndex) {
		requestedChapter = newIndex;
		hideError();
		// Moves the catalogue's current-chapter mark to the chapter now shown.
		catalogAdapter.setCurrentChapter(newIndex);
		catalogAdapter.notifyDataSetChanged();
		// The catalogue requested through EXTRA_SHOW_CATALOG opens only once the first chapter is
		// on screen.
		if (!readyNotified) {
			readyNotified = true;
			onReaderReady();
			if (showCatalogOnStart) {
				showCatalogPanel(false);
			}
		}
		// Each chapter shown is saved at once, rather than waiting for onPause; this takes effect
		// only after loaded is set.
		saveReadPosition();
	}

	/** Brings the menu and the bookmark state up to the page shown. */
	protected void refreshPage() {
		// The title changes only for an index inside the catalogue. Before the catalogue arrives,
		// the book title set in initViews stays.
		if (chapters.size() > 0 && getChapterIndex() < chapters.size()) {
			titleText.setText(chapters.get(getChapterIndex()).getName());
		}
		int pages = getPageCount();
		// The seek bar counts from 0 and pages from 1: 12 pages give a maximum of 11, and page 5
		// sets progress 4. Math.max keeps zero pages or page 0 from going negative.
		pageSeek.setMax(Math.max(0, pages - 1));
		pageSeek.setProgress(Math.max(0, getCurrentPage() - 1));
		// Before a chapter is shown there is no page to compare the bookmarks with.
		if (loaded) {
			refreshBookmarkState();
		}
	}

	/** A load has ended: the loading view goes. */
	protected void refreshLoadState() {
		showLoadingProgress(false);
	}

	public TextSelectController getTextSelectHandler() {
		if (textSelect == null) {
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			// Sized to the whole screen in pixels, not to the page view.
			textSelect = new ReaderTextSelect(metrics.widthPixels, metrics.heightPixels);
			// Touches the selection controller hands back go through the normal page handling.
			textSelect.setTouchListener(new TextSelectController.TouchListener() {
				@Override
				public void dispatchTouch(MotionEvent motionEvent) {
					dispatchReaderTouch(motionEvent);
				}
			});
		}
		return textSelect;
	}

	// ---- loading and error views; callable from any thread ----

	protected void showLoadingProgress(final boolean show) {
		// runOnUiThread lets worker threads, such as restore and the chapter loads, call this. On
		// the UI thread it runs at once.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loadingView.setVisibility(show ? View.VISIBLE : View.GONE);
			}
		});
	}

	protected void showLoading() {
		showLoadingProgress(true);
	}

	protected void hideLoading() {
		showLoadingProgress(false);
	}

	/** Shows or hides the ribbon that marks a bookmarked page. */
	protected void showBookmarkFlag(final boolean marked) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				bookmarkFlag.setVisibility(marked ? View.VISIBLE : View.GONE);
			}
		});
	}

	protected void showChapterError(ChapterNotFoundException e, int chapterIndex) {
		// Remembered so the retry button reloads the missing chapter.
		requestedChapter = chapterIndex;
		showErrorMessage(getString(R.string.reader_chapter_missing));
	}

	protected void showError(Exception e) {
		String message = e.getMessage();
		// An exception with no message gets the generic load-failure text.
		showErrorMessage(TextUtils.isEmpty(message) ? getString(R.string.reader_load_failed) : message);
	}

	/**
	 * Before any chapter is shown the message fills the screen with a retry button; later it is a
	 * toast over the page still shown.
	 */
	protected void showErrorMessage(final String message) {
		// Set on the calling thread before the post, so a restore finishing on the UI thread right
		// afterwards already sees it.
		errorShown = true;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The post may run after the screen has closed.
				if (destroyed) {
					return;
				}
				showLoadingProgress(false);
				if (loaded) {
					Toast.makeText(BaseReaderActivity.this, message, Toast.LENGTH_SHORT).show();
				} else {
					errorText.setText(message);
					errorLay.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	private void hideError() {
		// May be called before initViews has found the view, so it checks for null.
		if (errorLay != null) {
			errorLay.setVisibility(View.GONE);
		}
	}

	// ---- touches ----

	/** A touch the page view leaves alone toggles the menu when it is a tap. */
	private boolean dispatchReaderTouch(MotionEvent event) {
		// While a menu or panel is open, each touch goes to the click detector, which closes
		// everything on a tap, and the page receives nothing.
		if (isShown(menuLay) || isShown(catalogPanel) || isShown(settingPanel)) {
			menuClickDetector.onTouchEvent(event);
			return true;
		}
		if (isPageTurnLocked()) {
			return true;
		}
		boolean used = onReaderTouch(event);
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// An up event the page view did not use counts as a tap, and opens the menu if taps
			// are enabled.
			if (!used && isTapEnabled()) {
				showMenu();
				return true;
			}
			// the page may have turned
			if (loaded) {
				refreshBookmarkState();
			}
		}
		return used;
	}

	// ---- views ----

	private void initViews() {
		loadingView = findViewById(R.id.reader_loading);
		errorLay = findViewById(R.id.reader_error_lay);
		errorText = (TextView) findViewById(R.id.reader_error_tv);
		bookmarkFlag = findViewById(R.id.reader_bookmark_flag);
		selectBar = findViewById(R.id.reader_select_bar);
		menuLay = findViewById(R.id.reader_menu_lay);
		titleText = (TextView) findViewById(R.id.reader_title_tv);
		bookmarkButton = (Button) findViewById(R.id.reader_bookmark_btn);
		pageSeek = (SeekBar) findViewById(R.id.reader_page_seek);
		catalogPanel = findViewById(R.id.reader_catalog_panel);
		catalogList = (ListView) findViewById(R.id.reader_catalog_lv);
		bookmarkList = (ListView) findViewById(R.id.reader_bookmark_lv);
		bookmarkEmpty = findViewById(R.id.reader_bookmark_empty_tv);
		bookmarkDelete = (Button) findViewById(R.id.reader_bookmark_delete_btn);
		settingPanel = findViewById(R.id.reader_setting_panel);
		fontSizeText = (TextView) findViewById(R.id.reader_font_size_tv);
		// The book title is shown until refreshPage replaces it with the chapter name.
		titleText.setText(bookInfo.bookName);

		findViewById(R.id.reader_retry_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideError();
				// Before the book has loaded, the whole open is retried from the start place;
				// afterwards only the chapter last requested is reloaded.
				setLoading(true);
				if (!loaded) {
					startReading();
				} else {
					jumpToChapter(requestedChapter);
				}
			}
		});
		// a tap beside the open menu closes it
		menuClickDetector = new ClickDetector(new ClickDetector.ClickListener() {
			@Override
			public void onClick() {
				hidePanels();
			}
		});
		menuLay.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The menu layer handles its own touches, so a tap on it outside the buttons
				// closes every panel.
				return menuClickDetector.onTouchEvent(event);
			}
		});
		findViewById(R.id.reader_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		bookmarkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleBookmark();
			}
		});
		pageSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Runs only when the drag is released. Progress 4 opens page 5, and refreshPage
				// then reads back the page actually shown.
				applyPageIndex(seekBar.getProgress() + 1);
				refreshPage();
			}
		});

		ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();
		int menuText = getResources().getColor(R.color.reader_menu_text);
		// Items are added in MENU_* order, and type 102 shows both icon and text.
		menuItems.add(new MenuItem(getString(R.string.reader_menu_catalog), R.drawable.reader_menu_catalog, menuText, 102));
		menuItems.add(new MenuItem(getString(R.string.reader_menu_bookmarks), R.drawable.reader_menu_bookmarks, menuText, 102));
		menuItems.add(new MenuItem(getString(R.string.reader_menu_settings), R.drawable.reader_menu_settings, menuText, 102));
		menuItems.add(new MenuItem(getString(R.string.reader_menu_night), R.drawable.reader_menu_night, menuText, 102));
		GridView menuGrid = (GridView) findViewById(R.id.reader_menu_grid);
		menuGrid.setAdapter(new MenuAdapter(this, menuItems));
		menuGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
					case MENU_CATALOG:
						showCatalogPanel(false);
						break;
					case MENU_BOOKMARKS:
						showCatalogPanel(true);
						break;
					case MENU_SETTINGS:
						showSettingPanel();
						break;
					case MENU_NIGHT:
						int theme = ReadTheme.getReadTheme(BaseReaderActivity.this);
						// For example, from theme 3 the button stores 3 and switches to night;
						// pressed again, it goes back to 3.
						if (theme != THEME_NIGHT) {
							dayTheme = theme;
						}
						applyTheme(theme == THEME_NIGHT ? dayTheme : THEME_NIGHT);
						break;
				}
			}
		});

		catalogAdapter = new CatalogAdapter(this, catalogItems, 0, true);
		catalogList.setAdapter(catalogAdapter);
		catalogList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				hidePanels();
				// Rows are chapter indexes, because the adapter lists catalogItems in catalogue
				// order.
				jumpToChapter(position);
			}
		});
		bookmarkAdapter = new BookmarkAdapter(this, bookmarks);
		bookmarkList.setAdapter(bookmarkAdapter);
		bookmarkList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// In select mode a tap checks or unchecks the row instead of opening the bookmark.
				if (bookmarkAdapter.isSelectMode()) {
					bookmarkAdapter.toggleChecked(position);
					return;
				}
				Bookmark bookmark = bookmarkAdapter.getBookmark(position);
				hidePanels();
				if (bookmark != null) {
					// A bookmark opens through restore, like the start does: on a worker thread,
					// with the loading view showing.
					restore(bookmark);
				}
			}
		});
		bookmarkList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// A long press enters select mode with the pressed row already checked, and shows
				// the delete button.
				bookmarkAdapter.setSelectMode(true);
				bookmarkAdapter.toggleChecked(position);
				bookmarkDelete.setVisibility(View.VISIBLE);
				return true;
			}
		});
		bookmarkDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteCheckedBookmarks();
			}
		});
		findViewById(R.id.reader_catalog_tab).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCatalogPanel(false);
			}
		});
		findViewById(R.id.reader_bookmark_tab).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCatalogPanel(true);
			}
		});
		findViewById(R.id.reader_panel_close_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hidePanels();
			}
		});

		findViewById(R.id.reader_font_smaller).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeFontSize(-2);
			}
		});
		findViewById(R.id.reader_font_bigger).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeFontSize(2);
			}
		});
		RadioGroup spacingGroup = (RadioGroup) findViewById(R.id.reader_spacing_group);
		final int[] spacingIds = {R.id.reader_spacing_0, R.id.reader_spacing_1, R.id.reader_spacing_2};
		// The stored level is used as an index into spacingIds, so it has to be 0, 1 or 2.
		spacingGroup.check(spacingIds[ReadConfig.getLineSpacingLevel(this)]);
		// The listener is set after the initial check, so the starting value does not trigger a
		// relayout.
		spacingGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				for (int level = 0; level < spacingIds.length; level++) {
					// Checking the level that is already stored does nothing. Only a real change
					// re-lays out the page and refreshes through the listener.
					if (spacingIds[level] == checkedId && level != ReadConfig.getLineSpacingLevel(BaseReaderActivity.this)) {
						ReadConfig.setLineSpacingLevel(BaseReaderActivity.this, level);
						refreshReaderView();
						readListener.onRefresh();
					}
				}
			}
		});
		int[] thumbnails = {R.drawable.reader_style_0, R.drawable.reader_style_1, R.drawable.reader_style_2,
				R.drawable.reader_style_3, R.drawable.reader_style_4};
		ArrayList<Range> styles = new ArrayList<Range>();
		int theme = ReadTheme.getReadTheme(this);
		// thumbnails holds five drawables, so THEME_COUNT may not exceed five.
		for (int i = 0; i < ReadTheme.THEME_COUNT; i++) {
			// a style's end is its thumbnail, reversed marks the one in use
			styles.add(new Range(i, thumbnails[i], i == theme));
		}
		styleAdapter = new StyleAdapter(this, styles);
		GridView styleGrid = (GridView) findViewById(R.id.reader_style_grid);
		styleGrid.setAdapter(styleAdapter);
		styleGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The grid position is used directly as the theme id.
				applyTheme(position);
			}
		});

		findViewById(R.id.reader_highlight_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The highlight button keeps the selection without a note; the note button asks
				// for one first.
				textSelect.keepSelection(null);
			}
		});
		findViewById(R.id.reader_note_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				askNote(null);
			}
		});
		findViewById(R.id.reader_select_cancel_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				textSelect.setSelectMode(false);
			}
		});
	}

	private static boolean isShown(View view) {
		return view != null && view.getVisibility() == View.VISIBLE;
	}

	private void showMenu() {
		// The page view is stopped before the menu covers it.
		stopReaderView();
		refreshPage();
		if (!loaded) { // once loaded, refreshPage has refreshed it
			refreshBookmarkState();
		}
		menuLay.setVisibility(View.VISIBLE);
	}

	private void hidePanels() {
		menuLay.setVisibility(View.GONE);
		catalogPanel.setVisibility(View.GONE);
		settingPanel.setVisibility(View.GONE);
		// Closing the panels also ends bookmark select mode, so the list opens normally next time.
		if (bookmarkAdapter.isSelectMode()) {
			bookmarkAdapter.setSelectMode(false);
		}
		bookmarkDelete.setVisibility(View.GONE);
	}

	/** The catalogue panel, on its bookmark page when bookmarksPage is set. */
	private void showCatalogPanel(boolean bookmarksPage) {
		stopReaderView();
		menuLay.setVisibility(View.GONE);
		settingPanel.setVisibility(View.GONE);
		catalogList.setVisibility(bookmarksPage ? View.GONE : View.VISIBLE);
		bookmarkList.setVisibility(bookmarksPage ? View.VISIBLE : View.GONE);
		bookmarkEmpty.setVisibility(bookmarksPage && bookmarks.isEmpty() ? View.VISIBLE : View.GONE);
		bookmarkDelete.setVisibility(View.GONE);
		if (bookmarksPage) {
			bookmarkAdapter.notifyDataSetChanged();
		} else {
			// Scrolls the catalogue to the chapter being read. An index of -1 before any chapter
			// is shown becomes the top.
			catalogList.setSelection(Math.max(0, getChapterIndex()));
		}
		catalogPanel.setVisibility(View.VISIBLE);
	}

	private void showSettingPanel() {
		menuLay.setVisibility(View.GONE);
		catalogPanel.setVisibility(View.GONE);
		// The label shows the size ReadConfig currently holds.
		fontSizeText.setText(String.valueOf(ReadConfig.getFontSizeSp(this, null)));
		settingPanel.setVisibility(View.VISIBLE);
	}

	// ---- settings ----

	private void changeFontSize(int step) {
		// Moves the stored size by step sp, for example 18 + 2 = 20. The label and the page view
		// then read the value back from ReadConfig, so any limit ReadConfig applies is what
		// appears.
		ReadConfig.setFontSize(this, ReadConfig.getFontSizeSp(this, null) + step);
		fontSizeText.setText(String.valueOf(ReadConfig.getFontSizeSp(this, null)));
		setFontSize(ReadConfig.getFontSize(null));
		readListener.onRefresh();
	}

	private void applyTheme(int theme) {
		// Saves the theme, marks it in the styles grid, sets the catalogue's night colours and
		// redraws the page.
		ReadTheme.setReadTheme(this, theme);
		styleAdapter.selectStyle(theme);
		catalogAdapter.setNightMode(theme == THEME_NIGHT);
		catalogAdapter.notifyDataSetChanged();
		refreshReaderView();
	}

	// ---- bookmarks ----

	/** Removes the bookmark of the page shown, or adds one. */
	private void toggleBookmark() {
		Bookmark current = findCurrentBookmark();
		if (current != null) {
			BookmarkReader.deleteBookmark(this, current);
			// The object found in the list is removed both from storage and from the list.
			bookmarks.remove(current);
			Toast.makeText(this, R.string.reader_bookmark_removed, Toast.LENGTH_SHORT).show();
		} else {
			Bookmark bookmark = createBookmark();
			if (bookmark == null) {
				return;
			}
			if (bookmark.title == null) {
				bookmark.title = bookmark.chapterName;
			}
			BookmarkReader.addBookmark(this, bookmark);
			// A new bookmark goes to the front, which keeps the list newest first.
			bookmarks.add(0, bookmark);
			Toast.makeText(this, R.string.reader_bookmark_added, Toast.LENGTH_SHORT).show();
		}
		bookmarkAdapter.notifyDataSetChanged();
		refreshBookmarkState();
	}

	private void deleteCheckedBookmarks() {
		ArrayList<Bookmark> checked = bookmarkAdapter.getCheckedBookmarks();
		// If getCheckedBookmarks returns null, nothing is deleted and select mode just ends.
		if (checked != null) {
			for (Bookmark bookmark : checked) {
				BookmarkReader.deleteBookmark(this, bookmark);
				bookmarks.remove(bookmark);
			}
		}
		bookmarkAdapter.setSelectMode(false);
		bookmarkDelete.setVisibility(View.GONE);
		// The empty text appears once the last bookmark has been deleted.
		bookmarkEmpty.setVisibility(bookmarks.isEmpty() ? View.VISIBLE : View.GONE);
		if (loaded) {
			refreshBookmarkState();
		}
	}

	// ---- text selection ----

	/** Asks for a note; with a highlight it edits that one's note, else it keeps the selection. */
	private void askNote(final ReadingProgress highlight) {
		final EditText input = new EditText(this);
		if (highlight != null) {
			input.setText(highlight.getNote());
		}
		new AlertDialog.Builder(this)
				.setTitle(R.string.reader_note)
				.setView(input)
				.setPositiveButton(R.string.reader_save, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String note = input.getText().toString();
						// With a highlight, only its note changes. Without one, the current
						// selection is kept as a new highlight carrying the note.
						if (highlight != null) {
							highlight.setNote(note);
							textSelect.refreshHighlight();
						} else {
							textSelect.keepSelection(note);
						}
					}
				})
				.setNegativeButton(R.string.reader_cancel, null)
				.show();
	}

	/**
	 * The reader's selection controller. Highlights stay with their chapter for the time the
	 * reader is open: a chapter shown again gets its highlights back.
	 */
	private class ReaderTextSelect extends TextSelectController {
		/**
		 * Highlights are keyed by the whole text passed to onTextChange. A chapter shown again
		 * with different text gets none of them back.
		 */
		private final HashMap<String, ArrayList<ReadingProgress>> savedHighlights = new HashMap<String, ArrayList<ReadingProgress>>();
		/**
		 * The text shown now. keepSelection and remove file highlights under this key.
		 */
		private String textKey;

		ReaderTextSelect(int viewWidth, int viewHeight) {
			super(viewWidth, viewHeight);
		}

		@Override
		protected Context getContext() {
			return BaseReaderActivity.this;
		}

		@Override
		protected Bitmap createLeftCursorBitmap(float textHeight) {
			return createCursor(textHeight);
		}

		@Override
		protected Bitmap createRightCursorBitmap(float textHeight) {
			return createCursor(textHeight);
		}

		/** A round handle on a stem as tall as the text. */
		private Bitmap createCursor(float textHeight) {
			float density = getResources().getDisplayMetrics().density;
			int size = (int) (12 * density);
			// With density 2 and textHeight 40, the bitmap is 24×64: a 4-px stem runs down to y 52
			// and a circle of radius 12 is centred there. A textHeight of 0 or less falls back to
			// 20 dp.
			int height = (int) (textHeight > 0 ? textHeight : 20 * density) + size;
			Bitmap bitmap = Bitmap.createBitmap(size, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.rgb(0xff, 0x78, 0x00));
			canvas.drawRect(size / 2f - density, 0, size / 2f + density, height - size / 2f, paint);
			canvas.drawCircle(size / 2f, height - size / 2f, size / 2f, paint);
			return bitmap;
		}

		@Override
		protected void onTextChange(String text) {
			textKey = text;
			ArrayList<ReadingProgress> saved = savedHighlights.get(text);
			if (saved != null && !saved.isEmpty()) {
				// Saved highlights come back with their text and are handed to highlightStore at
				// the first one's offset.
				highlightStore.putHighlights(saved.get(0).getOffset(), saved);
			}
		}

		/** Keeps the selection as a highlight, with a note when one is given, and ends selecting. */
		void keepSelection(String note) {
			ReadingProgress selected = highlightStore.getSelected();
			// A start of -1 means nothing is selected, and then only selection mode ends.
			if (selected != null && selected.getStart() != -1) {
				if (note != null) {
					selected.setNote(note);
				}
				ArrayList<ReadingProgress> list = savedHighlights.get(textKey);
				if (list == null) {
					list = new ArrayList<ReadingProgress>();
					savedHighlights.put(textKey, list);
				}
				list.add(selected);
				// The chapter's whole list is passed again, so the earlier highlights stay drawn.
				highlightStore.putHighlights(selected.getOffset(), list);
			}
			setSelectMode(false);
		}

		void remove(ReadingProgress highlight) {
			ArrayList<ReadingProgress> list = savedHighlights.get(textKey);
			if (list != null) {
				list.remove(highlight);
			}
			// Closes the edit and redraws the page, so the removed highlight disappears.
			refreshHighlight();
		}

		/** Closes the edit of a highlight and draws the page again. */
		void refreshHighlight() {
			endEdit();
			requestRedraw();
		}

		@Override
		protected void notifyPause(float x, float y, TextSelectController controller) {
			super.notifyPause(x, y, controller);
			// The action bar appears when the selection pauses and hides in notifyStop.
			selectBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected void notifyStop(TextSelectController controller) {
			super.notifyStop(controller);
			selectBar.setVisibility(View.GONE);
		}

		@Override
		protected void notifyOpenEditView(float x, float y, final ReadingProgress highlight, TextSelectController controller) {
			// Shows the highlight's note, or a default label when there is none. The buttons edit
			// the note or delete the highlight; cancelling only ends the edit.
			super.notifyOpenEditView(x, y, highlight, controller);
			String note = highlight.getNote();
			new AlertDialog.Builder(BaseReaderActivity.this)
					.setMessage(TextUtils.isEmpty(note) ? getString(R.string.reader_highlight) : note)
					.setPositiveButton(R.string.reader_note, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							askNote(highlight);
						}
					})
					.setNeutralButton(R.string.reader_delete, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							remove(highlight);
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							endEdit();
						}
					})
					.show();
		}
	}
}
