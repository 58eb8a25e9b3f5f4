/*
 * Lets horizontal swipes reach child views instead of starting a pull-to-refresh.
 */
package com.cydavel.ccreading.reader.utils;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class VerticalSwipeRefreshLayout extends SwipeRefreshLayout {
	private float downX;
	private int touchSlop;
	
	public VerticalSwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch(ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = ev.getX();
				break;
			
			case MotionEvent.ACTION_MOVE:
				float deltaX = Math.abs(ev.getX() - downX);
				// Once the finger moves sideways more than the touch slop plus 60 pixels from the
				// down point, this layout stops intercepting; with a slop of 16, the threshold is
				// 76 pixels. All other events get the normal refresh handling.
				if(deltaX > touchSlop + 60) {
					return false;
				}
				break;
		}
		
		return super.onInterceptTouchEvent(ev);
	}

}
