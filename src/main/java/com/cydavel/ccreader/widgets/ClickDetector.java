/*
 * Turns a raw touch stream into clicks. A down records the point, and a move more than 50 px from
 * it marks a drag. An up fires the listener only if no drag happened.
 */
package com.cydavel.ccreader.widgets;

import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * Util class for touch detection.
 */
public class ClickDetector {
    boolean pressed = false;
    private PointF downPoint = new PointF();
    private ClickListener listener;
    private boolean dragged = false;
    /**
     * Set on the first down and never cleared, so onTouchEvent returns false only until the first
     * down arrives and true from then on.
     */
    private boolean consumed;

    public ClickDetector(ClickListener clickListener) {
        listener = clickListener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            consumed = true;
            pressed = true;
            dragged = false;
            downPoint.set(event.getX(), event.getY());
            break;
        case MotionEvent.ACTION_UP:
            // A dragged gesture ends here and resets the flag without notifying the listener.
            if (dragged) {
                dragged = false;
                return true;
            }

            if (pressed) {
                if (listener != null)
                    listener.onClick();
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (pressed) {
                // For example, a move of (30, 40) is exactly 50 px, which is not over the limit,
                // so its up still counts as a click.
                if (PointF.length(event.getX() - downPoint.x, event.getY() - downPoint.y) > 50) {
                    dragged = true;
                }
            }
            break;
        }
        return this.consumed;
    }

    public interface ClickListener {
        void onClick();
    }
}
