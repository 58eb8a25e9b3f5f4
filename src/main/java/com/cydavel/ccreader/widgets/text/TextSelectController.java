/*
 * Drives text selection and highlight display over a paragraph drawn by a host view. For each
 * frame the host calls preDraw, then drawText for each span of text, then postDraw. drawText
 * caches per-character rectangles, paints stored highlights and the live selection, and records
 * note-icon tap areas. onTouchEvent turns a gesture into one of four things: a long press that
 * starts selection, a cursor drag, a tap on a highlight or note icon, or a tap replayed to the
 * TouchListener. Selection progress is reported through SelectionCallback, and the selection
 * itself is the ReadingProgress held as HighlightStore's selected entry.
 */
package com.cydavel.ccreader.widgets.text;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.cydavel.ccreader.R;
import com.cydavel.ccreader.progress.ReadingProgress;
import com.cydavel.log.Logger;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Subclasses supply the Context, the cursor bitmaps and the reaction to new text. Touch handling
 * and drawing share the flags below, so the host must route both MotionEvents and the
 * preDraw/drawText/postDraw sequence through the same instance.
 */
public abstract class TextSelectController {
    private final static String TAG = "TextSelect";
    /**
     * Default colour of new highlights; drawSelectionRange fills with its RGB at alpha 65 and
     * underlines noted highlights in the full colour.
     */
    private static final int HIGHLIGHT_COLOR = Color.parseColor("#eeff7800");
    /**
     * Character rectangles keyed by character index, merged in by drawText and cleared on a
     * text-size change or setTextInfo; every hit test reads from here.
     */
    protected TextLayout.CharRectCache layoutInfo = new TextLayout.CharRectCache();
    /**
     * Runs the delayed long-press check and, during the first selection frame, deferred cursor
     * moves on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private int viewWidth;
    private int viewHeight;
    /**
     * True while this controller owns the current gesture: set on DOWN and cleared when a drag is
     * handed back to the host; it also decides onTouchEvent's return value.
     */
    private boolean consumed = false;
    /**
     * True from entering select mode until postDraw has sent onInit; while true,
     * updateSelectionRange rebuilds the initial selection around the touch point on each drawText.
     */
    private boolean isFirstDraw = true;
    /**
     * True from entering select mode until the first UP or CANCEL; while true, dragging places
     * both cursors on the touched character and the finger offset in onCursorMoved is skipped.
     */
    private boolean freshSelect = true;
    /**
     * Finger is down; postDraw uses it to choose between onChange (dragging) and onPause
     * (released).
     */
    private boolean pressed = false;
    /**
     * Per-gesture tap targets found on DOWN and cleared once the finger moves past the touch slop;
     * a note-icon hit (touchedIndex into highlights) takes priority over a plain highlight hit.
     */
    private boolean tapOnHighlight = false;
    private boolean tapOnNoteIcon = false;
    private int touchedIndex = -1;
    /**
     * Whether drawText has already compared a fresh layout against the cache since the last
     * preDraw, so the comparison runs once per frame.
     */
    private boolean computed = false;
    /**
     * Screen rectangles where the cursor bitmaps are drawn, also hit-tested by chooseTouchCursor;
     * CursorHandle keeps a reference to these same objects.
     */
    private Rect leftCursorRect = new Rect();
    private Rect rightCursorRect = new Rect();
    /**
     * Cursor bitmap size at the origin; getCursorRect copies and offsets it next to a character.
     */
    private Rect cursorSize = new Rect();
    /**
     * Size of the magnifier popup: 40% of the view width by 10% of its height, so a 1080 by 1920
     * view gives 432 by 192.
     */
    private Rect popupRect = new Rect();
    /**
     * Set by requestRedraw and cleared by postDraw, which uses it to send onChange or onPause only
     * on frames that follow a selection change.
     */
    private boolean needsDraw = false;
    /**
     * Cursor being dragged; null when the touch did not land on either cursor.
     */
    private CursorHandle currentCursor = null;
    private boolean editing = false;
    final ViewConfiguration viewConfig = ViewConfiguration.get(getContext());
    int touchSlop;
    /**
     * Note-icon tap areas built during drawText in drawing order and cleared in preDraw;
     * findTouchedHighlight returns indices into this list.
     */
    private List<HighlightSpan> highlights = new ArrayList<>();
    /**
     * Starts at -1 so the first preDraw always clears the character cache.
     */
    private float textSize = -1;
    /**
     * Key into HighlightStore for the highlights of the shown text, also copied into new
     * highlights.
     */
    private int paragraphIndex = -1;
    private String currentText = "";
    private boolean selectMode = false;
    /**
     * Added to the x and y of every drawText call before layout, so cached rectangles are already
     * in shifted coordinates.
     */
    private float[] offset = new float[2];
    private PointF downPoint = new PointF();
    private PointF currentPoint = new PointF();
    private Vibrator vibrator;
    private SelectionCallback callback;
    protected HighlightStore highlightStore = new HighlightStore();
    private EditDelegate editDelegate;
    /**
     * Whether this frame must recompute character rectangles; preDraw sets it when the position is
     * not cached, and drawText may set it after comparing layouts.
     */
    private boolean needsRecompute = true;
    private LongPressTask longPressTask;
    private Paint paint = new Paint();
    /**
     * Supplies the position whose rectangles hit tests use, and receives invalidate requests.
     */
    private SelectionHost selectionHost;
    /**
     * Fields copied into every highlight created for the current text.
     */
    private String annotationAuthor;
    private String annotationTitle;
    private int annotationType;
    private String annotationExtra;

    /**
     * Set once the finger travels farther than touchSlop from the down point; stays set until the
     * next DOWN.
     */
    private boolean isMoved;
    /**
     * Set by LongPressTask; stops UP from counting as a tap and stops MOVE from handing the
     * gesture back.
     */
    private boolean longPressFired;
    /**
     * SoftReference lets the GC reclaim the note icon under memory pressure; getNoteIconBitmap
     * decodes it again when needed.
     */
    private SoftReference<Bitmap> noteIconBitmap;
    private TouchListener touchListener;

    /**
     * getContext and createLeftCursorBitmap are called here and in a field initializer before any
     * subclass field is assigned, so subclass overrides must work without their own state. The
     * cursor size is measured with height -1 because no line height is known yet.
     */
    public TextSelectController(int viewWidth, int viewHeight) {
        paint.setTextAlign(Paint.Align.CENTER);
        vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        cursorSize.set(0, 0, createLeftCursorBitmap(-1f).getWidth(), createLeftCursorBitmap(-1f).getHeight());
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        popupRect.set(0, 0, (int) (this.viewWidth * 0.4f), (int) (this.viewHeight * 0.1f));
        touchSlop = viewConfig.getScaledTouchSlop();
    }

    protected abstract Context getContext();

    /**
     * Cancels any pending check and schedules a new one shortened by delay, with a floor of 150
     * ms. With a system timeout of 500 ms and delay 200, it fires after 300 ms; a 300 ms timeout
     * would give 100, which is raised to 150.
     */
    private void postLongPressCheck(int delay) {
        Logger.debug(TAG, "postCheckForLongClick");
        cancelLongPress();
        longPressTask = new LongPressTask();
        int timeout = ViewConfiguration.getLongPressTimeout() - delay;
        if (timeout < 150) {
            timeout = 150;
        }
        postDelayedTask(longPressTask, timeout);
    }

    /**
     * Draws a note icon after the highlight's last character, but only if that character lies in
     * this span. It also records a tap area running from the character's left edge to one
     * character width beyond its right and one height below. The stored centre, a quarter
     * character past the glyph centre, is later handed to the EditDelegate.
     */
    private void drawNoteIcon(Canvas canvas, int startIndex, int endIndex, Paint paint, ReadingProgress highlight) {
        int[] tailRange = getSelectionTailRange(highlight, startIndex, endIndex);
        if (tailRange != null) {
            RectF startRectF = layoutInfo.getRectF(tailRange[0]);
            RectF endRectF = layoutInfo.getRectF(tailRange[1]);
            if (startRectF != null && endRectF != null) {
                RectF tapRect = new RectF(endRectF.left, startRectF.top, endRectF.right + endRectF.width(), startRectF.bottom + endRectF.height());

                highlights.add(new HighlightSpan(highlight, tapRect, endRectF.centerX() + endRectF.width() / 4f, endRectF.centerY() + endRectF.height() / 4f));

                // Drawn after the text in drawText so the icon sits on top; the icon is placed a
                // fifth of a character past the glyph centre.
                canvas.drawBitmap(getNoteIconBitmap(), endRectF.centerX() + endRectF.width() / 5, endRectF.centerY() + endRectF.height() / 5, this.paint);
            }
        }
    }

    private void postDelayedTask(Runnable runnable, long delayMillis) {
        handler.postDelayed(runnable, delayMillis);
    }

    /**
     * Only unschedules the task; longPressTask is nulled when the task itself runs.
     */
    private void cancelLongPress() {
        if (longPressTask != null) {
            handler.removeCallbacks(longPressTask);
        }
    }

    /**
     * Linear scan over the rectangles cached for the given position; the first containing the
     * point wins, and -1 means no character there.
     */
    protected int findPositionAt(int x, int y, int selectionPosition) {
        for (Map.Entry<Integer, RectF> entry : layoutInfo.getEntries(selectionPosition)) {
            if (entry.getValue().contains(x, y)) {
                return entry.getKey();
            }
        }
        return -1;
    }

    /**
     * Returns -1 unless both end characters are cached and y falls in the start character's
     * vertical band. A touch right of the end character scans back from selectionEnd for the first
     * character with nonzero width; otherwise the scan runs forward from selectionStart. If every
     * character has zero width, the scanned-from end is returned. For example, with start 10, end
     * 20, a touch past char 20 and chars 20 and 19 having zero width, the result is 18.
     */
    protected int findNearestSelectable(int selectionStart, int selectionEnd, int x, int y) {
        Rect startRect = layoutInfo.getRect(selectionStart);
        Rect endRect = layoutInfo.getRect(selectionEnd);
        if (startRect == null || endRect == null || startRect.top > y || startRect.bottom < y) {
            return -1;
        }
        // walk towards the touch point until a character with a visible width is found
        if (endRect.right < x) {
            int i = selectionEnd;
            while (true) {
                if (i == -1) {
                    i = selectionEnd;
                }
                if (layoutInfo.getRect(i).width() != 0) {
                    return i;
                }
                if (i == selectionStart) {
                    return selectionEnd;
                }
                --i;
            }
        } else {
            int i = selectionStart;
            while (true) {
                if (i == -1) {
                    i = selectionStart;
                }
                if (layoutInfo.getRect(i).width() != 0) {
                    return i;
                }
                if (i == selectionEnd) {
                    return selectionStart;
                }
                ++i;
            }
        }
    }

    /**
     * Decodes the icon as RGB_565 only when the soft cache is empty or was cleared.
     */
    protected Bitmap getNoteIconBitmap() {
        Bitmap bitmap = null;
        if (noteIconBitmap != null) {
            bitmap = noteIconBitmap.get();
        }
        if (bitmap == null) {
            Resources res = getContext().getResources();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inPurgeable = true;
            options.inInputShareable = true;
            bitmap = BitmapFactory.decodeResource(res, R.drawable.btn_bijibiaoji_normal, options);
            noteIconBitmap = new SoftReference<Bitmap>(bitmap);
        }
        return bitmap;
    }

    protected abstract Bitmap createLeftCursorBitmap(float textHeight);

    protected abstract Bitmap createRightCursorBitmap(float textHeight);

    /**
     * Builds a magnifier image around the dragged cursor. It crops a region two-thirds the popup
     * size from source and scales it up into a popup-sized bitmap, so 1.5x zoom. The left cursor
     * anchors at the first selected character's left edge, the right cursor at the last one's
     * right edge. The crop is shifted back inside the view. Example: popup 432 by 192 gives a 288
     * by 128 crop, and a cursor at x=100 yields left -44, shifted to 0. It returns null without a
     * cursor and needs a placed selection.
     */
    protected Bitmap createPopupBitmap(Bitmap source, CursorHandle cursorHandle) {
        Bitmap popup = null;
        if (cursorHandle != null) {
            Rect rect = new Rect(popupRect);
            Rect src = new Rect(0, 0, (int) (rect.width() / 1.5f), (int) (rect.height() / 1.5f));
            ReadingProgress highlight = this.highlightStore.getSelected();
            Rect cursorRect;
            float x;
            if (cursorHandle.isLeft) {
                cursorRect = new Rect(layoutInfo.getRect(highlight.getStart()));
                x = cursorRect.left;
            } else {
                cursorRect = new Rect(layoutInfo.getRect(highlight.getLength() + highlight.getStart() - 1));
                x = cursorRect.right;
            }
            src.offset((int) (x - src.width() / 2), cursorRect.centerY() - src.height() / 2);
            if (src.left < 0) {
                src.offset(-src.left, 0);
            }
            if (src.right > viewWidth) {
                src.offset(-(src.right - viewWidth), 0);
            }
            if (src.top < 0) {
                src.offset(0, -src.top);
            }
            if (src.bottom > viewHeight) {
                src.offset(0, -(src.bottom - viewHeight));
            }
            popup = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
            paint.setColor(Color.BLACK);
            Canvas popupCanvas = new Canvas(popup);
            // Clears no flags and forces bitmap filtering and anti-aliasing so the upscaled crop
            // is smoothed.
            popupCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
            popupCanvas.save();
            popupCanvas.drawBitmap(source, src, rect, paint);
            popupCanvas.restore();
        }
        return popup;
    }

    /**
     * Places a cursor beside a character. The left cursor is centred on the character's left edge
     * with its bottom level with the character's bottom; the right cursor is centred on the right
     * edge, 3 px below the character's top. Example: cursor 40 by 60 and char (100,200,130,240)
     * give left (80,180,120,240) and right (110,203,150,263). An uncached character leaves the
     * rect at the origin.
     */
    protected Rect getCursorRect(boolean isLeft, int position) {
        Rect result = new Rect(cursorSize);
        Rect currentCharRect = layoutInfo.getRect(position);

        if (currentCharRect != null) {
            if (isLeft) {
                result.offset(currentCharRect.left - result.width() / 2, currentCharRect.top - (result.height() - currentCharRect.height()));
            } else {
                result.offset(currentCharRect.right - result.width() / 2, currentCharRect.top + 3);
            }
        }
        return result;
    }

    /**
     * Takes effect on the next drawText; rectangles already cached keep their old coordinates
     * until recomputed.
     */
    public void setOffset(float offsetX, float offsetY) {
        offset[0] = offsetX;
        offset[1] = offsetY;
    }

    /**
     * This and the other notify methods forward to the callback when one is set and otherwise do
     * nothing.
     */
    protected void notifyInit(float x, float y, Bitmap cursor, TextSelectController controller) {
        Logger.info(TAG, "onInit");
        if (callback != null) {
            callback.onInit(x, y, cursor, controller);
        }
    }

    /**
     * Ignored while selecting or already editing; otherwise it asks the callback to open the edit
     * view for the highlight and marks editing so a later tap closes it.
     */
    public void beginEdit(float x, float y, ReadingProgress highlight) {
        if (selectMode || editing) {
            return;
        }
        notifyOpenEditView((int) x, (int) y, highlight, this);
        editing = true;
    }

    protected void onEditOpened() {
        //Do Nothing
    }

    protected void notifyOpenEditView(float x, float y, ReadingProgress highlight, TextSelectController controller) {
        Logger.debug(TAG, "onOpenEditView");
        if (callback != null) {
            callback.onOpenEditView(x, y, highlight, controller);
        }
    }

    protected void notifyPause(float x, float y, TextSelectController controller) {
        Logger.info(TAG, "onPause");
        if (callback != null) {
            callback.onPause(x, y, controller);
        }
    }

    /**
     * The right cursor is tested first, so when the two hit areas overlap, as with a short
     * selection, the drag moves the right cursor. If neither is hit, currentCursor stays null from
     * DOWN, and onCursorMoved then only reports the point.
     */
    protected void chooseTouchCursor(int x, int y) {
        if (containsWithMargin(x, y, rightCursorRect, 3)) {
            currentCursor = new CursorHandle(false, rightCursorRect);
            Logger.debug(TAG, "set mCurrentTouchSelectRect isRight x=" + currentCursor.getCenterX() + " y=" + currentCursor.getCenterY());
        } else if (containsWithMargin(x, y, leftCursorRect, 3)) {
            currentCursor = new CursorHandle(true, leftCursorRect);
            Logger.debug(TAG, "set mCurrentTouchSelectCursor isLeft x=" + currentCursor.getCenterX() + " y=" + currentCursor.getCenterY());
        } else {
            Logger.debug(TAG, "set mCurrentTouchSelectRect is null");
        }
    }

    protected void onNoSelection() {
        //Do Nothing
    }

    protected void onFirstDrawDone() {
        //Do Nothing
    }

    /**
     * Opens the note of the tapped icon's highlight through the EditDelegate at the centre stored
     * by drawNoteIcon; out-of-range indices, such as -1, do nothing.
     */
    public void onSelectionTouch(int index, MotionEvent ev) {
        if (highlights != null && index >= 0 && highlights.size() > index && highlights.get(index) != null) {
            ReadingProgress highlight = highlights.get(index).getHighlight();
            float x = highlights.get(index).centerX;
            float y = highlights.get(index).centerY;
            if (highlight != null && editDelegate != null) {
                editDelegate.onNoteClick(x, y, highlight.getNote(), TextSelectController.this);
            }
        }
    }

    /**
     * Sizes both cursor bitmaps from the height of the first rectangle found for the current
     * position, or -1 when none is cached.
     */
    protected void drawCursors(Canvas canvas) {
        canvas.save();
        paint.setColor(Color.BLACK);
        float height = -1;
        Set<Map.Entry<Integer, RectF>> entries = layoutInfo.getEntries(getSelectionPosition());
        if (entries != null) {
            for (Map.Entry<Integer, RectF> entry : entries) {
                if (entry != null && entry.getValue() != null) {
                    height = entry.getValue().height();
                    break;
                }
            }
        }
        canvas.drawBitmap(createLeftCursorBitmap(height), leftCursorRect.left, leftCursorRect.top, paint);
        canvas.drawBitmap(createRightCursorBitmap(height), rightCursorRect.left, rightCursorRect.top, paint);
        canvas.restore();
    }

    /**
     * While isFirstDraw holds, builds the initial selection on each drawText. It looks for the
     * character under the touch anywhere in the cache, else the nearest one in this span. The
     * selection spans up to 7 characters either side, bounded by the smallest and largest cached
     * index for the position. Example: touch 50 with cached 30..60 gives start 43, length 15;
     * touch 33 gives 30..40, length 11. Setting currentCursor lets postDraw send onInit.
     */
    protected void updateSelectionRange(Canvas canvas, int start, int end, float x, float y, Paint paint) {
        ReadingProgress progress = highlightStore.getSelected();
        progress.getStart();
        if (isFirstDraw) {
            int position = findPositionInLayout((int) currentPoint.x, (int) currentPoint.y);
            if (position == -1) {
                position = findNearestSelectable(start, end, (int) currentPoint.x, (int) currentPoint.y);
            }

            if (position != -1) {
                int min = Integer.MAX_VALUE;
                int max = Integer.MIN_VALUE;
                for (Map.Entry<Integer, RectF> entry : layoutInfo.getEntries(getSelectionPosition())) {
                    if (entry.getKey() < min) {
                        min = entry.getKey();
                    }
                    if (entry.getKey() > max) {
                        max = entry.getKey();
                    }
                }

                // initial selection spans at most 7 characters on each side of the touch point
                min = position - 7 > min ? position - 7 : min;
                max = position + 7 < max ? position + 7 : max;

                leftCursorRect.set(getCursorRect(true, min));
                rightCursorRect.set(getCursorRect(false, max));
                currentCursor = new CursorHandle(true, leftCursorRect);

                progress.setStart(min);
                progress.setLength(max - min + 1);
            }

        }
        // Drawn on every call so the selection shows even after the first frame.
        drawSelectionRange(canvas, start, end, paint, progress, false);
    }

    /**
     * Call after the frame's drawText calls. On the first selecting frame it either sends onInit
     * with a popup or, if no character was found, leaves select mode. On later frames flagged by
     * requestRedraw it sends onChange while dragging a cursor, or onPause once released. The
     * cursors are drawn last so they sit above the text.
     */
    public void postDraw(Canvas canvas, Paint paint, Bitmap source) {
        Logger.debug(TAG, "postDrawSelectText isFirstDraw=" + isFirstDraw);
        needsRecompute = false;
        if (isSelecting()) {
            if (isFirstDraw) {
                if (currentCursor == null) {
                    onNoSelection();
                    setSelectMode(false);
                    return;
                }
                notifyInit(currentCursor.getCenterX(), currentCursor.getCenterY(), createPopupBitmap(source, currentCursor), this);
                onFirstDrawDone();
                isFirstDraw = false;
            } else if (needsDraw) {
                if (!pressed) {
                    notifyPause(currentPoint.x, currentPoint.y, this);
                } else if (currentCursor != null) {
                    notifyChange(currentCursor.getCenterX(), currentCursor.getCenterY(), createPopupBitmap(source, currentCursor), this);
                }
            }
            drawCursors(canvas);
        }
        if (needsDraw) {
            needsDraw = false;
        }
    }

    /**
     * Per span: shifts by the offset, then refreshes the character cache. Once per frame, if not
     * already flagged, it compares a fresh layout with the cache; when flagged, it lays out again
     * and merges the rectangles, keeping other indices. Stored highlights go under the text, noted
     * ones underlined, then the live selection, then the text, then note icons on top. The local
     * highlights list shadows the field.
     */
    public void drawText(Canvas canvas, String text, int start, int end, int x, int y, Paint paint, int width, LineRenderer renderer) {
        x += offset[0];
        y += offset[1];

        if (!computed && !needsRecompute) {
            needsRecompute = isLayoutChanged(start, end, x, y, paint, width, renderer.getLayout(text, start, end, x, y, paint, width));
            computed = true;
        }
        if (needsRecompute) {
            TextLayout.LayoutResult newLayout = renderer.getLayout(text, start, end, x, y, paint, width);
            if (newLayout.rects != null) {
                layoutInfo.putAll(newLayout.rects);
            }
        }

        List<ReadingProgress> highlights = highlightStore.getCurrentHighlights();
        ArrayList<ReadingProgress> annotations = null;
        if (highlights != null) {
            for (ReadingProgress highlight : highlights) {
                boolean hasAnnotation = false;
                if (highlight.getNote() != null && highlight.getNote().length() > 0) {
                    hasAnnotation = true;
                    if (annotations == null) {
                        annotations = new ArrayList<>();
                    }
                    annotations.add(highlight);
                }
                drawSelectionRange(canvas, start, end, paint, highlight, hasAnnotation);
            }
        }
        if (isSelecting()) {
            updateSelectionRange(canvas, start, end, x, y, paint);
        }
        renderer.drawLayout(canvas, text, start, end, x, y, paint, layoutInfo.getRects());
        if (annotations != null) {
            for (ReadingProgress highlight : annotations) {
                drawNoteIcon(canvas, start, end, paint, highlight);
            }
        }
    }

    /**
     * Call before the frame's drawText calls. A new text size invalidates every cached rectangle;
     * otherwise recompute is needed only when the position is missing. It also resets the
     * once-per-frame comparison, drops the note tap areas that drawNoteIcon rebuilds, and
     * dismisses the EditDelegate.
     */
    public void preDraw(Paint paint, int position) {
        Logger.debug(TAG, "preDrawSelectText  isFirstDraw=" + isFirstDraw);
        float newTextSize = paint.getTextSize();
        if (newTextSize != textSize) {
            textSize = newTextSize;
            layoutInfo.clear();
            Logger.debug(TAG, "isTextSizeChange");
        }
        needsRecompute = !layoutInfo.contains(position);
        computed = false;
        Logger.debug(TAG, "isNeedComputeTextRect " + needsRecompute);
        highlights.clear();
        if (editDelegate != null) {
            editDelegate.dismiss(this);
        }
    }

    public void setTouchListener(TouchListener touchListener) {
        this.touchListener = touchListener;
    }

    public void setSelectionHost(SelectionHost selectionHost) {
        this.selectionHost = selectionHost;
    }

    protected void notifyStop(TextSelectController controller) {
        Logger.info(TAG, "onStop");
        if (callback != null) {
            callback.onStop(controller);
        }
    }

    /**
     * Always clears the character cache and takes the new paragraph, title, type and extra. Only
     * when the text itself differs does it drop every stored highlight, take the new author and
     * call onTextChange, so resetting the same text keeps highlights.
     */
    public void setTextInfo(String text, int paragraphIndex, String author, String title, int type, String extra) {
        this.paragraphIndex = paragraphIndex;
        this.annotationTitle = title;
        this.annotationType = type;
        this.annotationExtra = extra;

        layoutInfo.clear();
        if (!currentText.equals(text)) {
            highlightStore.clear();
            currentText = text;
            annotationAuthor = author;
            onTextChange(text);
        }
    }

    protected abstract void onTextChange(String text);

    /**
     * Names the chapter being shown: its highlights are kept under bookId/chapterIndex, and new
     * ones carry the book's title and author and the chapter's name.
     */
    public void setChapterInfo(String bookId, int chapterIndex, String bookName, String chapterName, String coverUrl, String author) {
        // The text key is bookId and chapterIndex joined by a slash, so book b1 chapter 3 gives
        // b1/3, and chapterIndex also becomes the paragraph key for HighlightStore.
        setTextInfo(bookId + "/" + chapterIndex, chapterIndex, author, bookName, 0, chapterName);
    }

    /**
     * No-op when the mode is unchanged. Otherwise cursorSize is remeasured at the current line
     * height before onSelectChanged, so cursor placement in the following frames uses the right
     * size.
     */
    public void setSelectMode(boolean isSelect) {
        if (selectMode != isSelect) {
            selectMode = isSelect;
            float height = -1;
            Set<Map.Entry<Integer, RectF>> entries = layoutInfo.getEntries(getSelectionPosition());
            if (entries != null) {
                for (Map.Entry<Integer, RectF> entry : entries) {
                    if (entry != null && entry.getValue() != null) {
                        height = entry.getValue().height();
                        break;
                    }
                }
            }
            cursorSize.set(0, 0, createLeftCursorBitmap(height).getWidth(), createLeftCursorBitmap(height).getHeight());
            onSelectChanged(isSelect);
        }
    }

    /**
     * Returns false when the new layout has no rectangles, and true when the cache is missing or
     * empty while the new layout is not. Otherwise it is true if any non-null new rectangle is
     * absent from the cache or differs in any edge, compared exactly as floats; cached rectangles
     * the new layout lacks are ignored.
     */
    protected boolean isLayoutChanged(int startIndex, int endIndex, float x, float y, Paint paint, int width, TextLayout.LayoutResult layout) {
        if (layout == null || layout.rects == null) {
            return false;
        }

        HashMap<Integer, RectF> originalPositions = layoutInfo.getRects();
        if (originalPositions == null || originalPositions.size() == 0 && layout.rects.size() != 0) {
            return true;
        }

        for (Map.Entry<Integer, RectF> entry : layout.rects.entrySet()) {
            RectF newRect = entry.getValue();
            if (newRect != null) {
                RectF originalRectF = originalPositions.get(entry.getKey());
                if (originalRectF == null) {
                    return true;
                }

                if (originalRectF.left == newRect.left && originalRectF.right == newRect.right && originalRectF.top == newRect.top && originalRectF.bottom == newRect.bottom) {

                } else {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Widens the rect horizontally by margin times its width on each side, leaving height
     * unchanged; a 40 px cursor with margin 3 gets 120 px extra per side, 280 px in all.
     */
    protected boolean containsWithMargin(int x, int y, Rect rect, int margin) {
        Rect hitRect = new Rect(rect.left - rect.width() * margin, rect.top, rect.right + rect.width() * margin, rect.bottom);
        return hitRect.contains(x, y);
    }

    /**
     * Actions are compared unmasked, so only DOWN, MOVE, UP and CANCEL are handled; any other
     * action only updates currentPoint. The return value is true while this controller owns the
     * gesture or select mode is on.
     */
    public boolean onTouchEvent(final MotionEvent event) {
        boolean eventConsumed = false;

        int action = event.getAction();
        currentPoint.set(event.getX(), event.getY());
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                Logger.info(TAG, "ACTION_DOWN" + event.toString());
                isMoved = false;
                currentCursor = null;
                consumed = true;

                longPressFired = false;

                pressed = true;
                tapOnHighlight = false;
                tapOnNoteIcon = false;
                touchedIndex = -1;
                downPoint.set(event.getX(), event.getY());
                // A note-icon hit takes priority, and a plain highlight hit is checked only when
                // no icon was hit.
                touchedIndex = findTouchedHighlight(event);
                if (touchedIndex > -1) {
                    tapOnNoteIcon = true;
                } else if (getHighlightAtPoint((int) event.getX(), (int) event.getY()) != null) {
                    tapOnHighlight = true;
                }
                // Outside select mode a press may become a long press, with 200 ms taken off the
                // system timeout; inside select mode the press picks which cursor to drag.
                if (!isSelecting()) {
                    postLongPressCheck(200);
                } else {
                    chooseTouchCursor((int) event.getX(), (int) event.getY());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                Logger.info(TAG, "ACTION_MOVE");
                if (consumed && pressed) {
                    float distanceFromDown = PointF.length(event.getX() - downPoint.x, event.getY() - downPoint.y);
                    if (distanceFromDown > touchSlop) {
                        isMoved = true;
                    }
                    Logger.info(TAG, "isPressInvalid move=" + distanceFromDown);

                    // Past the slop, the gesture is a drag: tap targets and the pending long press
                    // are dropped.
                    if (isMoved) {
                        tapOnHighlight = false;
                        tapOnNoteIcon = false;
                        cancelLongPress();
                        if (isSelecting()) {
                            // read now: the event is recycled once this call returns
                            final float moveX = event.getX(), moveY = event.getY();
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    onCursorMoved(moveX, moveY);
                                }
                            };
                            // During the first selecting frame the move runs later on the handler;
                            // afterwards it runs at once.
                            if (isFirstDraw) {
                                handler.post(runnable);
                            } else {
                                runnable.run();
                            }
                        } else {
                            // Without a long press the drag belongs to the host. From here
                            // consumed is false, so later MOVE and UP events skip this logic and
                            // the method returns false unless selecting.
                            if (!longPressFired) {
                                consumed = false;

                                // hand the gesture back to the host, starting from the original down point
                                MotionEvent downEvent = MotionEvent.obtain(event);
                                downEvent.setAction(MotionEvent.ACTION_DOWN);
                                downEvent.setLocation(downPoint.x, downPoint.y);
                                touchListener.dispatchTouch(downEvent);

                                if (editing) {
                                    endEdit();
                                }
                            }
                        }
                    }
                } else {
                    consumed = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                Logger.info(TAG, " ACTION_UP");
                // Any release ends the fresh phase, so later drags use the finger offset and move
                // one cursor at a time.
                freshSelect = false;
                if (consumed && pressed) {
                    pressed = false;
                    boolean handAction = false;
                    // Priority on release: note icon, then dismissing a showing delegate, then
                    // opening the edit view for a tapped highlight. Only if none applies is the
                    // touch treated as a plain tap or a finished drag.
                    if (tapOnNoteIcon) {
                        cancelLongPress();
                        onSelectionTouch(touchedIndex, event);
                        handAction = true;
                    } else if (isDelegateSelecting()) {
                        cancelLongPress();
                        notifyDelegateSelect();
                        handAction = true;
                    } else if (tapOnHighlight) {
                        cancelLongPress();
                        ReadingProgress highlight = getHighlightAtPoint((int) downPoint.x, (int) downPoint.y);
                        if (highlight != null && !editing) {
                            beginEdit(downPoint.x, downPoint.y, highlight);
                            onEditOpened();
                            editing = true;
                            handAction = true;
                        }
                    }

                    if (!handAction) {
                        // A plain tap, with no long press and no movement, goes to onPress.
                        // Otherwise, in select mode, a redraw lets postDraw send onPause now that
                        // pressed is false.
                        if (!longPressFired && !isMoved) {
                            cancelLongPress();
                            onPress(event);
                        } else {
                            if (isSelecting()) {
                                requestRedraw();
                            }
                        }
                    }
                } else {
                    consumed = false;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                Logger.info(TAG, " ACTION_CANCEL");
                // Ends the gesture like a release without any tap handling, and redraws so
                // postDraw reports onPause.
                if (consumed && pressed) {
                    cancelLongPress();
                    freshSelect = false;
                    pressed = false;
                    if (isSelecting()) {
                        requestRedraw();
                    }
                } else {
                    consumed = false;
                }
                break;
        }

        if (consumed || isSelecting()) {
            eventConsumed = true;
        }
        return eventConsumed;
    }

    /**
     * Clips the highlight to the span and fills from the first character's left to the last
     * character's right. The band is inset 3 px from the top and uses the first character's row
     * for its height, so each call draws a single band. The fill uses alpha 65 of 255; isUnderline
     * adds a line in the full colour along the bottom. It returns the clipped range, or null when
     * nothing overlaps.
     */
    protected int[] drawSelectionRange(Canvas canvas, int start, int end, Paint paint, ReadingProgress highlight, boolean isUnderline) {
        int currentColor = highlight.getColor();
        int[] range = getSelectionRange(highlight, start, end);
        if (range != null) {
            RectF startRectF = this.layoutInfo.getRectF(range[0]);
            RectF endRectF = this.layoutInfo.getRectF(range[1]);
            if (startRectF != null && endRectF != null) {

                RectF rectF = new RectF(startRectF.left, startRectF.top + 3f, endRectF.right, startRectF.bottom);
                int selectionColor = Color.argb(65, Color.red(currentColor), Color.green(currentColor), Color.blue(currentColor));
                this.paint.setColor(selectionColor);
                canvas.drawRect(rectF, this.paint);

                if (isUnderline) {
                    this.paint.setColor(currentColor);
                    canvas.drawLine(rectF.left, rectF.bottom, rectF.right, rectF.bottom + 1, this.paint);
                }
            }
        }
        return range;
    }

    /**
     * The highlight's last character as a one-element range when it falls in [start, end]; start
     * 10 and length 5 with span 0..20 gives [14, 14]. It is null for a highlight not yet placed or
     * outside the span.
     */
    protected int[] getSelectionTailRange(ReadingProgress highlight, int start, int end) {
        int highlightStart = highlight.getStart();
        int highlightLength = highlight.getLength();
        return highlightStart != -1 ? intersectRange(highlightStart + highlightLength - 1, highlightStart + highlightLength - 1, start, end) : null;
    }

    /**
     * Inclusive range of the highlight, [start, start + length - 1], clipped to the span; a start
     * of -1 means not placed and yields null.
     */
    protected int[] getSelectionRange(ReadingProgress highlight, int start, int end) {
        int highlightStart = highlight.getStart();
        int highlightLength = highlight.getLength();
        return highlightStart != -1 ? intersectRange(highlightStart, highlightStart + highlightLength - 1, start, end) : null;
    }

    /**
     * Overlap of two inclusive ranges, or null. Against (10,20): (5,25) gives [10,20], (12,30)
     * gives [12,20], (3,12) gives [10,12], and (0,5) gives null.
     */
    protected int[] intersectRange(int start, int end, int otherStart, int otherEnd) {
        int[] intersect = null;
        if ((start < otherStart && end > otherEnd)) {
            intersect = new int[]{otherStart, otherEnd};
        } else if ((start >= otherStart && start <= otherEnd)) {
            intersect = new int[]{start, end > otherEnd ? otherEnd : end};
        } else if (end >= otherStart && end <= otherEnd) {
            intersect = new int[]{start < otherStart ? otherStart : start, end};
        }
        return intersect;
    }

    /**
     * Unlike findPositionAt, scans every cached rectangle regardless of position; the first
     * containing the point wins.
     */
    protected int findPositionInLayout(int x, int y) {
        for (Map.Entry<Integer, RectF> entry : layoutInfo.getAllEntries()) {
            if (entry.getValue().contains(x, y)) {
                return entry.getKey();
            }
        }
        return -1;
    }

    /**
     * Index into the note-icon tap areas built in the last frame, first match first, or -1.
     */
    public int findTouchedHighlight(MotionEvent ev) {
        float x = ev.getX();
        float y = ev.getY();
        for (int i = 0; i < highlights.size(); ++i) {
            HighlightSpan span = highlights.get(i);
            if (span.getRect() != null && span.getRect().contains(x, y)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Runs on the main thread from LongPressTask at the finger's position at firing time. It
     * enters select mode unless the press is on an existing highlight; with no host position, no
     * highlight is found, so selection starts.
     */
    protected void onLongPress(float x, float y) {
        Logger.debug(TAG, "onLongPressCallBack");
        longPressTask = null;
        ReadingProgress selectedRange = null;
        int position = getSelectionPosition();
        if (position != -1) {
            selectedRange = getHighlightAt((int) x, (int) y, position);
        }
        if (selectedRange == null) {
            setSelectMode(true);
        }
    }

    public boolean isDelegateSelecting() {
        return editDelegate != null ? editDelegate.isShowing() : false;
    }

    /**
     * Current paragraph's highlights overlapping the inclusive range, in stored order; the list is
     * empty when none are stored.
     */
    protected ArrayList<ReadingProgress> getHighlightsInRange(int start, int end) {
        ArrayList<ReadingProgress> result = new ArrayList<>();
        List<ReadingProgress> highlights = this.highlightStore.getCurrentHighlights();
        if (highlights != null) {
            for (ReadingProgress progress : highlights) {
                int highlightStart = progress.getStart();
                int highlightLength = progress.getLength();
                int[] intersectRange = intersectRange(highlightStart, highlightStart + highlightLength - 1, start, end);
                if (intersectRange != null) {
                    result.add(progress);
                }
            }
        }
        return result;
    }

    public void endEdit() {
        if (editing) {
            notifyCloseEditView(this);
            editing = false;
        }
    }

    /**
     * -1 when no host is set; callers treat -1 as no position and skip hit testing.
     */
    protected int getSelectionPosition() {
        return selectionHost != null ? selectionHost.getPosition() : -1;
    }

    public ReadingProgress getHighlightAtPoint(int x, int y) {
        ReadingProgress result = null;
        int selectionPosition = getSelectionPosition();
        if (selectionPosition != -1) {
            result = getHighlightAt(x, y, selectionPosition);
        }
        return result;
    }

    /**
     * Finds the character under the point among the position's cached rectangles, then returns the
     * first stored highlight covering it, or null.
     */
    protected ReadingProgress getHighlightAt(int x, int y, int position) {
        ReadingProgress result = null;
        int charPosition = findPositionAt(x, y, position);
        if (charPosition != -1) {
            ArrayList<ReadingProgress> matches = getHighlightsInRange(charPosition, charPosition);
            if (matches.size() > 0) {
                return matches.get(0);
            }
        }
        return result;
    }

    public boolean isEditing() {
        return editing;
    }

    /**
     * needsDraw makes the next postDraw report onChange or onPause.
     */
    protected void requestRedraw() {
        needsDraw = true;
        if (selectionHost != null) {
            selectionHost.invalidate();
        }
    }

    /**
     * With no cursor grabbed it only reports the finger position. After the first release the
     * probe point is shifted so the finger does not hide the text: the left cursor reads 1.5
     * cursor heights below the finger, the right one cursor height above, so with height 60 and
     * finger y 500 that is 590 or 440. In the fresh phase, both cursors go to the touched
     * character and the start moves there, with length unchanged.
     */
    protected void onCursorMoved(float x, float y) {
        Logger.debug(TAG, "onMoveCallBack");
        if (currentCursor == null) {
            notifyChange(currentPoint.x, currentPoint.y, null, this);
        } else {
            ReadingProgress selection = highlightStore.getSelected();
            int oldStart = selection.getStart();
            int oldLength = selection.getLength();
            if (oldStart != -1) {
                int currentX = (int) x;
                int currentY = (int) y;
                // shift the touch point so the finger does not cover the text under the cursor
                if (!freshSelect) {
                    if (currentCursor.isLeft) {
                        currentY += cursorSize.height() * 1.5;
                    } else {
                        currentY -= cursorSize.height();
                    }
                }
                int currentPosition = findPositionInLayout(currentX, currentY);
                if (currentPosition != -1) {
                    if (!freshSelect) {
                        Logger.debug(TAG, "onMoveCallBack computePosition=" + currentPosition);
                        adjustCursor(currentPosition, oldStart);
                        Logger.debug(TAG, "onMoveCallBack newPosition=" + selection.getStart());
                    } else {
                        leftCursorRect.set(getCursorRect(true, currentPosition));
                        rightCursorRect.set(getCursorRect(false, currentPosition));
                        selection.setStart(currentPosition);
                    }
                }
            }

            // A redraw is needed only when start or length changed, or in the fresh phase where
            // cursor rects move even if the start stays.
            boolean changed = selection.hasChanged(oldStart, oldLength);
            if (changed || freshSelect) {
                requestRedraw();
            }
        }
    }

    protected void notifyChange(float x, float y, Bitmap cursor, TextSelectController controller) {
        Logger.info(TAG, "onChange");
        if (callback != null) {
            callback.onChange(x, y, cursor, controller);
        }
    }


    /**
     * Moving the left cursor keeps the end fixed and cannot pass it. With start 10 and length 6,
     * moving to 12 gives start 12, length 4, and moving to 20 clamps to 15, length 1. Moving the
     * right cursor keeps the start, clamped at or after it: 18 gives length 9. A target equal to
     * the current start changes nothing, for either cursor.
     */
    protected void adjustCursor(int computePosition, int start) {
        if (computePosition != start) {
            if (currentCursor.isLeft) {
                int rangeSize = highlightStore.getSelected().getLength();
                if (computePosition > (start + rangeSize - 1)) {
                    computePosition = start + rangeSize - 1;
                }
                leftCursorRect.set(getCursorRect(true, computePosition));
                highlightStore.getSelected().setStart(computePosition);
                highlightStore.getSelected().setLength(rangeSize + start - computePosition);
                Logger.debug(TAG, "set mLeftSelectCursor " + leftCursorRect.toString());
            } else {
                if (computePosition < start) {
                    computePosition = start;
                }
                rightCursorRect.set(getCursorRect(false, computePosition));
                highlightStore.getSelected().setLength(computePosition - start + 1);
                Logger.debug(TAG, "set mRightSelectCursor " + leftCursorRect.toString());
            }
        }
    }

    protected void notifyCloseEditView(TextSelectController controller) {
        Logger.debug(TAG, "onCloseEditView");
        if (callback != null) {
            callback.onCloseEditView(controller);
        }
    }

    /**
     * Entering select mode restarts the first-draw and fresh phases with an unplaced selection
     * that updateSelectionRange fills in. Leaving sends onStop. Both redraw.
     */
    protected void onSelectChanged(boolean isSelect) {
        Logger.debug(TAG, " onSelectChangeCallBack isSelect=" + isSelect);
        if (isSelect) {
            isFirstDraw = true;
            freshSelect = true;
            highlightStore.setSelected(createHighlight());
        } else {
            notifyStop(this);
        }
        requestRedraw();
    }

    /**
     * The constructor gets -1 for its first three arguments; getSelectionRange and onCursorMoved
     * treat a start of -1 as not yet placed.
     */
    protected ReadingProgress createHighlight() {
        ReadingProgress highlight = new ReadingProgress(-1, -1, -1, "", HIGHLIGHT_COLOR,
                paragraphIndex, currentText, annotationType, annotationExtra);
        highlight.setAuthor(annotationAuthor);
        highlight.setTitle(annotationTitle);
        return highlight;
    }

    public boolean isSelecting() {
        return selectMode;
    }

    /**
     * A tap first leaves select mode, else closes the edit view, else is replayed to the host as a
     * DOWN then UP at the tap's location.
     */
    protected boolean onPress(MotionEvent event) {
        Logger.debug(TAG, " onPressCallBack isSelect=" + isSelecting());
        if (isSelecting()) {
            setSelectMode(false);
        } else if (editing) {
            endEdit();
        } else {
            if (touchListener != null) {
                Logger.debug(TAG, " mHasConsume=" + consumed);
                // replay the tap to the host as a down/up pair
                MotionEvent downEvent = MotionEvent.obtain(event);
                downEvent.setAction(MotionEvent.ACTION_DOWN);

                touchListener.dispatchTouch(downEvent);

                MotionEvent upEvent = MotionEvent.obtain(event);
                upEvent.setAction(MotionEvent.ACTION_UP);
                touchListener.dispatchTouch(upEvent);
            }
        }
        return true;
    }

    /**
     * Setting longPressFired before the callback keeps the following UP from being treated as a
     * tap.
     */
    private class LongPressTask implements Runnable {
        @Override
        public void run() {
            longPressFired = true;
            onLongPress(currentPoint.x, currentPoint.y);
        }
    }

    /**
     * Dismisses the EditDelegate when one is set.
     */
    public void notifyDelegateSelect() {
        if (editDelegate != null) {
            editDelegate.dismiss(this);
        }
    }

    protected void notifyHostStart() {
        if (selectionHost != null) {
            selectionHost.start();
        }
    }

    /**
     * Stored highlights grouped by paragraph index, plus the live selection. getCurrentHighlights
     * reads the outer controller's paragraphIndex, and clear drops the grouped lists but keeps the
     * selection.
     */
    public class HighlightStore {

        private TreeMap<Integer, ArrayList<ReadingProgress>> highlightsByParagraph = new TreeMap<>();
        private ReadingProgress selected;

        public ReadingProgress getSelected() {
            return selected;
        }

        /**
         * Null when nothing is stored for the index; drawText and getHighlightsInRange check for
         * that.
         */
        public ArrayList<ReadingProgress> getHighlights(int paragraphIndex) {
            return highlightsByParagraph.get(paragraphIndex);
        }

        /**
         * Replaces any list already stored for that index; drawing reads the list as given.
         */
        public void putHighlights(int paragraphIndex, ArrayList<ReadingProgress> highlights) {
            highlightsByParagraph.put(paragraphIndex, highlights);
        }

        public void setSelected(ReadingProgress selected) {
            this.selected = selected;
        }

        public ArrayList<ReadingProgress> getCurrentHighlights() {
            return getHighlights(paragraphIndex);
        }

        public void clear() {
            highlightsByParagraph.clear();
        }
    }

    /**
     * Tap area and icon centre of one drawn note icon; onSelectionTouch reads centerX and centerY
     * directly.
     */
    public class HighlightSpan {
        private ReadingProgress highlight;
        private RectF rectF;
        private float centerX;
        private float centerY;

        public HighlightSpan(ReadingProgress highlight, RectF rf, float centerX, float centerY) {
            this.highlight = highlight;
            this.rectF = rf;
            this.centerX = centerX;
            this.centerY = centerY;
        }

        public ReadingProgress getHighlight() {
            return highlight;
        }

        public RectF getRect() {
            return rectF;
        }
    }

    /**
     * Note popup: onNoteClick when an icon is tapped, dismiss on each preDraw and when a tap lands
     * while it shows, and isShowing checked on release.
     */
    public interface EditDelegate {
        void onNoteClick(float x, float y, String content, TextSelectController controller);

        void dismiss(TextSelectController controller);

        boolean isShowing();
    }

    /**
     * getPosition selects which cached rectangles hit tests use; invalidate is called by
     * requestRedraw, and start only through notifyHostStart.
     */
    public interface SelectionHost {
        void start();

        int getPosition();

        void invalidate();
    }

    /**
     * Selection reports arrive as onInit on the first selecting frame, onChange while a cursor is
     * dragged, onPause after release, and onStop on leaving select mode; the edit-view pair
     * brackets highlight editing.
     */
    public interface SelectionCallback {
        void onInit(float x, float y, Bitmap cursor, TextSelectController controller);

        void onOpenEditView(float x, float y, ReadingProgress highlight, TextSelectController controller);

        void onPause(float x, float y, TextSelectController controller);

        void onStop(TextSelectController controller);

        void onChange(float x, float y, Bitmap cursor, TextSelectController controller);

        void onCloseEditView(TextSelectController controller);
    }

    /**
     * getLayout returns character rectangles for a span drawn at x, y; drawLayout receives every
     * cached rectangle, including ones outside the span.
     */
    public interface LineRenderer {
        void drawLayout(Canvas canvas, String text, int start, int end, int x, int y, Paint paint, HashMap<Integer, RectF> rects);

        TextLayout.LayoutResult getLayout(String text, int start, int end, int x, int y, Paint paint, int width);
    }

    public interface LayoutProvider extends LineRenderer {
    }

    /**
     * Receives the DOWN and UP events the controller replays to the host.
     */
    public interface TouchListener {
        void dispatchTouch(MotionEvent motionEvent);
    }

    /**
     * Records which cursor is dragged. It shares the Rect object of leftCursorRect or
     * rightCursorRect, so later set calls on those fields move the centre it reports.
     */
    public class CursorHandle {
        private boolean isLeft;
        private Rect rect;

        public CursorHandle(boolean isLeft, Rect rect) {
            this.isLeft = isLeft;
            this.rect = rect;
        }

        public int getCenterX() {
            return rect.centerX();
        }

        public int getCenterY() {
            return rect.centerY();
        }
    }
}
