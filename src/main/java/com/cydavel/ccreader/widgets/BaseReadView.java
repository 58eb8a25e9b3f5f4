package com.cydavel.ccreader.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.cydavel.ccreader.util.ReadConfig;
import com.cydavel.ccreader.util.ReadTheme;
import com.cydavel.ccreader.widgets.text.TextRenderer;
import com.cydavel.graphics.DrawUtil;

import java.util.ArrayList;

/**
 * A paged reading view: keeps the page metrics and style, the current page (1-based) and turns
 * pages on taps and horizontal drags. A tap on the left third goes back a page, on the right
 * third forward; the middle third is left to the caller. Paging past the first or last page asks
 * the TurnChapterListener for the neighbouring chapter.
 */
public abstract class BaseReadView extends AbsBaseReadView {
    protected Bitmap backgroundBitmap;
    protected int backgroundColor;
    protected int backgroundIndex;
    /** The book whose stored style this view reads; null reads the app's style. */
    protected String bookId;
    protected String bookName;
    protected int contentFontSize;
    /** Height of the text area below the first line's top. */
    protected int contentHeight;
    /** How a background bitmap covers the page, see DrawUtil. */
    protected int drawMode = DrawUtil.MODE_STRETCH;
    protected Paint imagePaint;
    protected int lineHeight;
    protected int paddingRight;
    /** Height of the header band; the header title's baseline sits titleOffset above it. */
    protected int paddingTop;
    protected int pageCount;
    protected ReadConfig settings;
    protected int textColor;
    protected Paint textPaint;
    protected int textWidth;
    protected int textX;
    protected int titleFontSize;
    protected int titleOffset;
    protected int viewHeight;
    protected int viewWidth;

    private int currentPage = 1;
    private boolean styleApplied = false;
    private TurnChapterListener turnChapterListener;
    private final ArrayList<Runnable> pendingLayout = new ArrayList<Runnable>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int touchSlop;
    private float downX;
    private boolean dragging;
    private float dragOffset;

    public BaseReadView(Context context) {
        super(context);
        init(context);
    }

    public BaseReadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BaseReadView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        settings = new ReadConfig(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Brings the metrics up to the view's size and, the first time, reads the stored style.
     */
    protected void prepareDraw() {
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        boolean resized = width != viewWidth || height != viewHeight;
        if (resized) {
            viewWidth = width;
            viewHeight = height;
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            textX = (int) (18 * metrics.density);
            paddingRight = textX;
            textWidth = Math.max(1, viewWidth - textX - paddingRight);
            titleFontSize = (int) (13 * metrics.scaledDensity);
            titleOffset = (int) (10 * metrics.density);
            textPaint.setTextSize(titleFontSize);
            int titleLine = fitLineHeight(textPaint);
            paddingTop = titleOffset + titleLine + titleOffset;
            // what is left below the header, the first line's gap and the bottom bar
            int bottomBar = (int) (36 * metrics.density);
            contentHeight = Math.max(titleLine, viewHeight - paddingTop - titleLine - bottomBar);
        }
        if (!styleApplied) {
            styleApplied = true;
            applyStyle();
        } else if (resized) {
            loadBackground();
        }
    }

    private void applyStyle() {
        Bitmap before = backgroundBitmap;
        SettingParam param = getSettingParam();
        contentFontSize = param.fontSize;
        textColor = param.textColor;
        backgroundIndex = param.backgroundIndex;
        backgroundColor = param.backgroundColor;
        // a style that brings its own bitmap keeps it
        if (backgroundBitmap == before) {
            loadBackground();
        }
    }

    /** Switches to background (theme) index and loads its bitmap. */
    protected void applyBackground(int index) {
        backgroundIndex = index;
        backgroundColor = ReadTheme.getBackgroundColor(index);
        loadBackground();
    }

    protected Bitmap decodeBackground(int drawableId) {
        return drawableId == 0 ? null : BitmapFactory.decodeResource(getResources(), drawableId);
    }

    /** The height of one line of text in the paint's current size. */
    protected int fitLineHeight(Paint paint) {
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        return Math.max(1, fm.bottom - fm.top);
    }

    /** The text cut to the width between the margins, ending in an ellipsis when cut. */
    protected String fitText(Paint paint, String text) {
        return text == null ? "" : TextRenderer.ellipsize(paint, text, viewWidth - textX - paddingRight);
    }

    /**
     * Runs r on the UI thread once the view has a size; it may be called from any thread.
     */
    protected void runOnLayout(final Runnable r) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getWidth() > 0 && getHeight() > 0) {
                    r.run();
                } else {
                    pendingLayout.add(r);
                }
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w <= 0 || h <= 0) {
            return;
        }
        prepareDraw();
        if (pageCount > 0) {
            refreshLayout();
        }
        ArrayList<Runnable> waiting = new ArrayList<Runnable>(pendingLayout);
        pendingLayout.clear();
        for (Runnable r : waiting) {
            r.run();
        }
    }

    /**
     * Shows page (1-based, kept within the pages), or the last page when lastPage is set, and
     * tells the listener. fade lets the new page fade in.
     */
    protected void renderPage(boolean lastPage, int page, boolean fade) {
        if (lastPage) {
            page = pageCount;
        }
        setCurrentPage(Math.max(1, Math.min(page, pageCount)));
        if (fade) {
            animate().cancel();
            setAlpha(0f);
            animate().alpha(1f).setDuration(300).start();
        }
        drawCurrent(null);
        if (pageCount > 0) {
            setContentDescription(currentPage + "/" + pageCount + " "
                    + getWordPositionOfPage(currentPage) * 100 / Math.max(1, getPageTotal()) + "%");
            if (turnChapterListener != null) {
                turnChapterListener.onPageProgress(currentPage, pageCount);
            }
        }
    }

    /** Draws the current page into target, or, with no target, redraws it on screen. */
    protected void drawCurrent(Bitmap target) {
        if (target == null) {
            invalidate();
            return;
        }
        prepareDraw();
        Canvas canvas = new Canvas(target);
        if (pageCount > 0) {
            drawContent(canvas, currentPage);
        } else {
            drawTitlePage(canvas);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        prepareDraw();
        if (viewWidth <= 0) {
            return;
        }
        if (pageCount <= 0) {
            drawTitlePage(canvas);
            return;
        }
        drawContent(canvas, currentPage);
        if (dragOffset != 0) {
            // the page coming in slides over the current one from the side the finger leaves
            int neighbour = dragOffset < 0 ? currentPage + 1 : currentPage - 1;
            canvas.save();
            canvas.translate(dragOffset < 0 ? viewWidth + dragOffset : dragOffset - viewWidth, 0);
            drawPageBackground(canvas);
            drawLines(canvas, neighbour);
            canvas.restore();
        }
    }

    private void drawPageBackground(Canvas canvas) {
        if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
            DrawUtil.drawBackground(canvas, backgroundBitmap, viewWidth, viewHeight, drawMode);
        } else {
            canvas.drawColor(backgroundColor);
        }
    }

    public boolean handleTouch(MotionEvent event) {
        prepareDraw();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                dragging = false;
                dragOffset = 0;
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dx = event.getX() - downX;
                if (!dragging && Math.abs(dx) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    // only a page inside this chapter can slide in
                    boolean hasNeighbour = dx < 0 ? currentPage < pageCount : currentPage > 1;
                    dragOffset = hasNeighbour ? dx : 0;
                    invalidate();
                }
                return true;
            }
            case MotionEvent.ACTION_UP: {
                float dx = event.getX() - downX;
                if (dragging) {
                    dragging = false;
                    dragOffset = 0;
                    if (dx < 0) {
                        nextPage();
                    } else {
                        prevPage();
                    }
                    return true;
                }
                if (event.getX() < viewWidth / 3f) {
                    prevPage();
                    return true;
                }
                if (event.getX() > viewWidth * 2 / 3f) {
                    nextPage();
                    return true;
                }
                return false;
            }
            case MotionEvent.ACTION_CANCEL:
                stopAnimation();
                return true;
        }
        return false;
    }

    private void nextPage() {
        if (pageCount <= 0) {
            return;
        }
        if (currentPage < pageCount) {
            renderPage(false, currentPage + 1, false);
        } else if (!isFinishedReading() && turnChapterListener != null) {
            turnChapterListener.onTurnNext();
        }
    }

    private void prevPage() {
        if (pageCount <= 0) {
            return;
        }
        if (currentPage > 1) {
            renderPage(false, currentPage - 1, false);
        } else if (turnChapterListener != null) {
            turnChapterListener.onTurnPrev();
        }
    }

    public void jumpToPage(int page) {
        renderPage(false, page, false);
    }

    public void stopAnimation() {
        dragging = false;
        dragOffset = 0;
        animate().cancel();
        setAlpha(1f);
        invalidate();
    }

    /** Re-reads the stored style and lays the content out with it. */
    public void refreshView() {
        styleApplied = false;
        prepareDraw();
        if (pageCount > 0) {
            refreshLayout();
        } else {
            invalidate();
        }
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
        pendingLayout.clear();
        releaseContent();
        pageCount = 0;
        if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
            backgroundBitmap.recycle();
        }
        backgroundBitmap = null;
    }

    public void setTurnChapterListener(TurnChapterListener listener) {
        turnChapterListener = listener;
    }

    public int getContentPaddingLeft() {
        return textX;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    /** Pages may be set past the current count while a layout is being built. */
    public void setCurrentPage(int page) {
        currentPage = Math.max(1, page);
    }

    public int getPageNum() {
        return pageCount;
    }
}
