package com.cydavel.ccreader.widgets.text;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.HashMap;

/**
 * Lays out and draws one line of text character by character, so every character has a box that
 * text selection can hit. A line runs from character start to end (both included) of the text,
 * with its top at y.
 */
public class TextRenderer {

    /** The boxes of one line. */
    public static class LineLayout extends TextLayout.LayoutResult {
    }

    public static LineLayout createLayout(String text, int start, int end, int x, int y, Paint paint) {
        LineLayout layout = new LineLayout();
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        int height = fm.bottom - fm.top;
        float left = x;
        for (int i = start; i <= end && i < text.length(); i++) {
            float width = paint.measureText(text, i, i + 1);
            layout.rects.put(i, new RectF(left, y, left + width, y + height));
            left += width;
        }
        return layout;
    }

    /**
     * Spreads the space left at the end of a full line evenly between its characters, so the line
     * ends at x + width. A line that ends more than a character short (a paragraph's last line) is
     * left as it is.
     */
    public static void justify(String text, int start, int end, int x, int y, int width, LineLayout layout) {
        int count = 0;
        float right = x;
        float widest = 0;
        for (int i = start; i <= end; i++) {
            RectF rect = layout.rects.get(i);
            if (rect != null) {
                count++;
                right = Math.max(right, rect.right);
                widest = Math.max(widest, rect.width());
            }
        }
        float gap = x + width - right;
        if (count < 2 || gap <= 0 || gap >= widest) {
            return;
        }
        float step = gap / (count - 1);
        int n = 0;
        for (int i = start; i <= end; i++) {
            RectF rect = layout.rects.get(i);
            if (rect != null) {
                rect.offset(step * n, 0);
                n++;
            }
        }
    }

    public static void drawText(Canvas canvas, String text, int start, int end, int x, int y, Paint paint,
                                HashMap<Integer, RectF> rects) {
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        float left = x;
        for (int i = start; i <= end && i < text.length(); i++) {
            RectF rect = rects != null ? rects.get(i) : null;
            if (rect != null) {
                canvas.drawText(text, i, i + 1, rect.left, rect.top - fm.top, paint);
                left = rect.right;
            } else {
                canvas.drawText(text, i, i + 1, left, y - fm.top, paint);
                left += paint.measureText(text, i, i + 1);
            }
        }
    }

    /** The text cut to width in the paint's current size, ending in an ellipsis when cut. */
    public static String ellipsize(Paint paint, String text, float width) {
        if (paint.measureText(text) <= width) {
            return text;
        }
        int count = paint.breakText(text, true, width - paint.measureText("…"), null);
        return text.substring(0, Math.max(0, count)) + "…";
    }

    /**
     * Draws a chapter title centred on centerX with its top at top, in bold at 1.3 times the
     * paint's size, cut short with an ellipsis when wider than width.
     */
    public static void drawTitle(Canvas canvas, String title, int centerX, float top, Paint paint, int width) {
        if (title == null || title.length() == 0) {
            return;
        }
        float size = paint.getTextSize();
        Paint.Align align = paint.getTextAlign();
        boolean bold = paint.isFakeBoldText();
        paint.setTextSize(size * 1.3f);
        paint.setFakeBoldText(true);
        paint.setTextAlign(Paint.Align.CENTER);
        String shown = ellipsize(paint, title, width);
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        canvas.drawText(shown, centerX, top - fm.top, paint);
        paint.setTextSize(size);
        paint.setFakeBoldText(bold);
        paint.setTextAlign(align);
    }
}
