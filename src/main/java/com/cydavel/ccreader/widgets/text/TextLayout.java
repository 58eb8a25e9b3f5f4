package com.cydavel.ccreader.widgets.text;

import android.graphics.Rect;
import android.graphics.RectF;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Character boxes of laid-out text, keyed by the character's offset in the chapter text.
 */
public final class TextLayout {

    private TextLayout() {
    }

    /** The boxes of one laid-out line. */
    public static class LayoutResult {
        public HashMap<Integer, RectF> rects = new HashMap<Integer, RectF>();
    }

    /**
     * Boxes kept per position (a page index). contains(position) names the position a page draw
     * is about to fill, so the putAll calls that follow it and getRects go to that position.
     */
    public static class CharRectCache {
        private final TreeMap<Integer, HashMap<Integer, RectF>> byPosition = new TreeMap<Integer, HashMap<Integer, RectF>>();
        private int position = -1;

        public void clear() {
            byPosition.clear();
        }

        public boolean contains(int position) {
            this.position = position;
            HashMap<Integer, RectF> rects = byPosition.get(position);
            return rects != null && !rects.isEmpty();
        }

        public void putAll(HashMap<Integer, RectF> rects) {
            getRects().putAll(rects);
        }

        /** The boxes of the current position. */
        public HashMap<Integer, RectF> getRects() {
            HashMap<Integer, RectF> rects = byPosition.get(position);
            if (rects == null) {
                rects = new HashMap<Integer, RectF>();
                byPosition.put(position, rects);
            }
            return rects;
        }

        public Set<Map.Entry<Integer, RectF>> getEntries(int position) {
            HashMap<Integer, RectF> rects = byPosition.get(position);
            return rects != null ? rects.entrySet() : Collections.<Map.Entry<Integer, RectF>>emptySet();
        }

        public Set<Map.Entry<Integer, RectF>> getAllEntries() {
            Set<Map.Entry<Integer, RectF>> all = new HashSet<Map.Entry<Integer, RectF>>();
            for (HashMap<Integer, RectF> rects : byPosition.values()) {
                all.addAll(rects.entrySet());
            }
            return all;
        }

        /** The box of a character, looked up at the current position first; null if none. */
        public RectF getRectF(int index) {
            HashMap<Integer, RectF> current = byPosition.get(position);
            if (current != null && current.containsKey(index)) {
                return current.get(index);
            }
            for (HashMap<Integer, RectF> rects : byPosition.values()) {
                if (rects.containsKey(index)) {
                    return rects.get(index);
                }
            }
            return null;
        }

        public Rect getRect(int index) {
            RectF rectF = getRectF(index);
            if (rectF == null) {
                return null;
            }
            Rect rect = new Rect();
            rectF.roundOut(rect);
            return rect;
        }
    }
}
