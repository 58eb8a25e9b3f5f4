/*
 * Shows the current time as text, in 24-hour or 12-hour form following the system setting, with
 * optional text before it. While the view is attached, a handler tick runs on each whole uptime
 * second. A content observer on system settings reapplies the format whenever those settings
 * change. Detaching unregisters the observer and stops the tick chain.
 */
package com.cydavel.ccreader.widgets;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Calendar;

public class CustomDigitalClock extends TextView {
    Calendar calendar;
    String timeFormat;
    private String extraText;
    private TimeObserver observer;
    private Handler handler;
    private Runnable tickRunnable;
    private boolean detached = false;

    public CustomDigitalClock(Context context) {
        super(context);
        initClock(context);
    }

    public CustomDigitalClock(Context context, AttributeSet attrs) {
        super(context, attrs);
        initClock(context);
    }

    private void initClock(Context context) {
        if (calendar == null) {
            calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
        }
        updateTimeFormat();
    }

    private void refreshTime() {
        updateText(false);
    }

    /**
     * AM/PM markers are upper-cased. New extra text can change the width, so it requests layout; a
     * time refresh only invalidates.
     */
    private void updateText(boolean requestLayout) {
        CharSequence newTime = DateFormat.format(timeFormat, calendar).toString().toUpperCase();
        if (extraText != null) {
            newTime = extraText + " " + newTime;
        }
        setText(newTime.toString());
        if (requestLayout) {
            requestLayout();
        } else {
            invalidate();
        }
    }

    private void updateTimeFormat() {
        if (get24HourMode()) {
            timeFormat = "k:mm";
        } else {
            timeFormat = "h:mm aa";
        }
    }

    private boolean get24HourMode() {
        return DateFormat.is24HourFormat(getContext());
    }

    @Override
    protected void onAttachedToWindow() {
        detached = false;
        super.onAttachedToWindow();
        // The observer is registered once, but each attach builds a fresh handler and tick
        // runnable.
        if (observer == null) {
            observer = new TimeObserver();
            getContext().getContentResolver().registerContentObserver(
                    Settings.System.CONTENT_URI, true, observer);
        } 
        handler = new Handler();
        tickRunnable = new Runnable() {
            @Override
            public void run() {
                if (!detached) {
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    // The text is rebuilt only in the first two seconds of a minute or when empty,
                    // so with one tick per second the new minute appears within about two seconds.
                    if(calendar.getTime().getSeconds()<2
                    		|| getText() == null || getText().length()==0){
                    	refreshTime();
					}
                    
                    
                    long now = SystemClock.uptimeMillis();
                    // Schedules the next tick on the next whole uptime second: at 12345 ms it is
                    // posted for 13000.
                    long next = now + (1000 - now % 1000);
                    handler.postAtTime(tickRunnable, next);
                }
            }
        };
        // The first tick runs at once so the time shows immediately.
        tickRunnable.run();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (observer != null) {
            getContext().getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
        // the next attach starts a new chain
        handler.removeCallbacks(tickRunnable);
        // Stops a tick already running from posting another one.
        detached = true;
    }

    public void setExtraText(String value) {
        extraText = value;
        updateText(true);
    }

    /**
     * Its Handler is created on the constructing thread, which receives the change callbacks.
     */
    private class TimeObserver extends ContentObserver {
        public TimeObserver() {
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            updateTimeFormat();
            refreshTime();
        }
    }
}
