package com.cydavel.ccreader.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * The drawing hooks a paged reading view fills in, with the types its users share.
 */
public abstract class AbsBaseReadView extends View {

    /** The style a view reads its pages with. fontSize is in pixels. */
    public static class SettingParam {
        public int fontSize;
        public int textColor;
        public int backgroundIndex;
        public int backgroundColor;
    }

    /** Told when the reader pages past either end of the chapter, and of every page shown. */
    public interface TurnChapterListener {
        void onTurnPrev();

        void onTurnNext();

        /** pageIndex is 1-based. */
        void onPageProgress(int pageIndex, int pageCount);
    }

    public AbsBaseReadView(Context context) {
        super(context);
    }

    public AbsBaseReadView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbsBaseReadView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Draws the whole page pageNo (1-based): background, header and lines. */
    protected abstract void drawContent(Canvas canvas, int pageNo);

    /** Draws only the lines of page pageNo. */
    protected abstract void drawLines(Canvas canvas, int pageNo);

    /** Draws the background and header of a page with no content yet. */
    protected abstract void drawTitlePage(Canvas canvas);

    /** The length of the content in characters. */
    protected abstract int getPageTotal();

    protected abstract SettingParam getSettingParam();

    /** The character position that stands for page pageNum. */
    protected abstract int getWordPositionOfPage(int pageNum);

    public abstract boolean isFinishedReading();

    public abstract boolean isIncomplete();

    /** Loads the bitmap of the current background, if it has one. */
    protected abstract void loadBackground();

    /** Lays the content out again, keeping the current place. */
    protected abstract void refreshLayout();

    protected abstract void releaseContent();
}
