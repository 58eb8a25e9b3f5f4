/*
 * Interprets touch events for a reader view, mainly two-finger gestures. A pinch reports zoom in
 * or zoom out. A parallel two-finger vertical drag reports swipe up or swipe down. A two-finger
 * horizontal travel with little span change is judged on lift and reports swipe right or swipe
 * left. Every ACTION_DOWN resets the state, MOVE events build it up, and results go to
 * GestureCallback, while the TouchListener receives synthesized down (and down/up) events.
 */
package com.cydavel.ccreader.widgets;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.cydavel.ccreader.widgets.text.TextSelectController;
import com.cydavel.log.Logger;

public class GestureController {
	private boolean multiTouchActive = false;
	private float initialSpan;
	private float lastSpan;
	private boolean pinching = false;
	private boolean scrolling = false;
	/**
	 * Sum of the span deltas since the last zoom callback; it is reset to 0 whenever a zoom fires.
	 */
	private float spanAccumulator = 0;
	private Handler handler = new Handler(Looper.getMainLooper());
	private Context context;
	private Runnable longPressRunnable;
	private boolean edgeSwipe;
	private boolean enableSwipeRight;
	private boolean enableSwipeLeft;
	private boolean enableVerticalSwipe;
	private boolean enablePinchScroll;
	private float horizontalOffset = 0;
	/**
	 * Sum of the first pointer's vertical deltas since the last swipe up or down callback.
	 */
	private float verticalAccumulator = 0;
	private boolean hasMoved;
	private boolean dispatchedDown;
	private PointF downPoint;
	private TextSelectController.TouchListener touchListener;
	private GestureCallback callback;
	private MotionEvent lastEvent;
	private float downY;
	private float lastX;
	private float lastY;
	private float downX;
	private float spanChange;
	private boolean pinchStationary;
	private boolean scrollAllowed;
	private boolean handled;
	private float firstPointerY;
	private float secondPointerY;
	private boolean parallelScroll;

	public GestureController(Context context, boolean enableSwipeRight,
			boolean enableSwipeLeft, boolean enableVerticalSwipe,
			boolean enablePinchScroll, GestureCallback callback) {
		this.context = context;
		this.enableSwipeRight = enableSwipeRight;
		this.enableSwipeLeft = enableSwipeLeft;
		this.enableVerticalSwipe = enableVerticalSwipe;
		this.enablePinchScroll = enablePinchScroll;
		this.callback = callback;
		this.downPoint = new PointF();
	}

	/**
	 * Removes a pending long-press runnable if one was stored; otherwise it does nothing.
	 */
	private void cancelLongPress() {
		if (longPressRunnable != null) {
			handler.removeCallbacks(longPressRunnable);
		}
	}

	/**
	 * Replays the event to the touch listener as a down/up pair.
	 * 
	 * @param event
	 */
	private void replayTap(MotionEvent event) {
		if (touchListener != null) {
			// Each MotionEvent.obtain makes a copy, so changing the action never alters the
			// caller's event.
			MotionEvent ev = MotionEvent.obtain(event);
			ev.setAction(MotionEvent.ACTION_DOWN);
			touchListener.dispatchTouch(ev);
			ev = MotionEvent.obtain(event);
			ev.setAction(MotionEvent.ACTION_UP);
			touchListener.dispatchTouch(ev);
		}
	}

	private float pointerSpan(MotionEvent ev) {
		// Distance between pointers 0 and 1, so the event needs at least two pointers; for
		// example, pointers at (0,0) and (30,40) give a span of 50.
		float x = ev.getX(1) - ev.getX(0);
		float y = ev.getY(1) - ev.getY(0);
		return (float) Math.sqrt(x * x + y * y);
	}

	public void setTouchListener(TextSelectController.TouchListener touchListener) {
		this.touchListener = touchListener;
	}

	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// Ignore an event that was already seen.
			if (lastEvent != null && lastEvent.equals(event)) {
				lastEvent = null;
				return false;
			}
			// handled marks this gesture as owned by the controller and is the value returned for
			// later MOVE and UP events.
			handled = true;
			dispatchedDown = false;
			hasMoved = false;
			multiTouchActive = false;
			pinching = false;
			edgeSwipe = false;
			pinchStationary = false;
			spanAccumulator = 0;
			verticalAccumulator = 0;
			downPoint.set(event.getX(), event.getY());

			downX = downPoint.x;
			downY = downPoint.y;
			lastX = downX;
			lastY = downY;

			// The single-finger down is not consumed here, so other handlers still receive it.
			return false;
		case MotionEvent.ACTION_POINTER_DOWN:
			// A second finger starts a pinch only while no down has been dispatched to the touch
			// listener.
			multiTouchActive = !dispatchedDown;
			pinching = !dispatchedDown;
			if (pinching) {
				cancelLongPress();
			}

			if (pinching) {
				// two fingers: remember each finger's starting y coordinate.
				firstPointerY = event.getY(0);
				secondPointerY = event.getY(1);
				/*
				 * When the span is measured, note the distance between the two
				 * fingers, and dynamically compare the current distance
				 */
				initialSpan = pointerSpan(event);
				lastSpan = initialSpan;
				break;
			}
			// A pointer-down that does not start a pinch is reported as not consumed.
			return false;
		case MotionEvent.ACTION_POINTER_UP:
			// Lifting one finger makes later MOVE events return false, but pinching stays true
			// until the next ACTION_DOWN, so the final UP still checks for horizontal swipes.
			multiTouchActive = false;
			break;
		case MotionEvent.ACTION_UP:
			// UP is processed only for a pinch gesture; any other UP returns false.
			if (pinching) {
				if (lastEvent != null) {
					lastEvent = null;
				}
				scrolling = false;
				if (handled) {
					// An edge swipe counts as left only when the lift point is more than 150 px
					// left of the down x.
					if (edgeSwipe && event.getX() - downX < -150) {
						callback.onSwipeLeft();
					}
					if (!pinching && !hasMoved) {// single event
						cancelLongPress();
						replayTap(event);
					}
					if (pinching) {
						// For example, with downX 100 and the first pointer's last x at 300, the
						// offset is 200, which is over 150; if the span changed by under 20 and
						// the fingers stayed still vertically, an unzoomed view reports swipe
						// right.
						if (pinchStationary && spanChange < 20
								&& horizontalOffset > 150 && enableSwipeRight
								&& !callback.isZoomed()) {
							callback.onSwipeRight();
						} else if (pinchStationary
								&& spanChange < 20
								&& horizontalOffset < -150
								&& enableSwipeLeft
								&& callback.isZoomed()) {
							callback.onSwipeLeft();
						}
					}
				}
			} else {
				return false;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (multiTouchActive) {
				if (handled) {
					// Check if moved.
					float dist = PointF.length(
							event.getX() - downPoint.x, event.getY() - downPoint.y);
					if (!pinching && dist > 10) {
						hasMoved = true;
					}

					// If not in edge swipe and moved
					if (hasMoved && !edgeSwipe) {
						cancelLongPress();
						if (!dispatchedDown) {
							handled = false;// dispatch now
							MotionEvent ev = MotionEvent.obtain(event);
							ev.setAction(MotionEvent.ACTION_DOWN);
							ev.setLocation(downPoint.x, downPoint.y);
							touchListener.dispatchTouch(ev);
						}
					}

					if (multiTouchActive) {
						float span = pointerSpan(event);
						float x = event.getX(0);
						float y = event.getY(0);
						// whether both fingers move in the same vertical direction
						float firstY = event.getY(0);// first finger y coordinate
						float secondY = event.getY(1);// second finger y coordinate
						// Fingers move in parallel when both moved the same vertical way since the
						// last MOVE, with zero counting for either way; for example, deltas of +5
						// and +3 are parallel, while +5 and -3 are not.
						if (firstY - firstPointerY >= 0 && secondY - secondPointerY >= 0) {
							// two fingers parallel down scroll.
							parallelScroll = true;
						} else if (firstY - firstPointerY <= 0
								&& secondY - secondPointerY <= 0) {
							// two fingers parallel up scroll
							parallelScroll = true;
						} else {
							parallelScroll = false;
						}
						firstPointerY = firstY;
						secondPointerY = secondY;

						// Measured against the span at pointer-down rather than the previous move,
						// so it grows with the total pinch.
						spanChange = Math.abs(initialSpan - span);
						Logger.debug("something", "offset: " + spanChange);

						// Helper for vertical swiping
						float dy = y - lastY;
						lastY = y;
						verticalAccumulator += dy;

						// delta is the span change since the previous MOVE, and the accumulator
						// sums these deltas until a zoom fires.
						float delta = span - lastSpan;
						lastSpan = span;
						spanAccumulator = spanAccumulator + delta;

						horizontalOffset = event.getX(0) - downX;

						if (!callback.isZoomed()) {
							if (spanChange > 50 && enablePinchScroll
									&& !parallelScroll) {
								scrolling = true;
								// For example, a span falling from 300 to 240 over several moves
								// builds an accumulator of -60, so the next shrinking move reports
								// zoom out and resets the sum.
								if (delta < 0 && spanAccumulator < -50) {
									spanAccumulator = 0;
									callback.onZoomOut();
								} else if (delta > 0 && spanAccumulator > 50) {
									callback.onZoomIn();
									spanAccumulator = 0;
								}
							}
						} else {
							// While zoomed, no pinch zoom is reported and scrolling is cleared.
							scrolling = false;
						}

						// Stationary means the span changed by under 20 px and pointer 0 is within
						// 20 px of the down y in total.
						if (spanChange < 20 && Math.abs(downY - y) < 20) {
							// no pinching and no vertical moving.
							pinchStationary = true;
						} else {
							pinchStationary = false;
						}

						// Vertical swipes need a span change under 13 px and pointer 0 within 20
						// px of the down x.
						if (spanChange < 13
								&& Math.abs(downX - x) < 20
								&& enableVerticalSwipe) {
							scrollAllowed = true;
						} else {
							scrollAllowed = false;
						}

						if (scrollAllowed && !scrolling
								&& !callback.isZoomed() && parallelScroll) {
							// For example, an accumulated -55 on a move with negative dy reports
							// swipe up, and the sum restarts from 0.
							if (dy < 0 && verticalAccumulator < -50) {
								callback.onSwipeUp();
								verticalAccumulator = 0;
							} else if (dy > 0 && verticalAccumulator > 50) {
								callback.onSwipeDown();
								verticalAccumulator = 0;
							}
						}
					}
				}
			} else {
				return false;
			}
			break;
		}
		// Stays true for the whole gesture unless the synthesized down cleared it during a move.
		return handled;
	}

	/**
	 * isZoomed gates which gestures are reported: pinch zoom and vertical swipes need it false,
	 * and the lift-time swipe right and swipe left check it too.
	 */
	public interface GestureCallback {
		void onSwipeUp();

		void onSwipeDown();

		void onSwipeRight();

		void onSwipeLeft();

		void onZoomIn();

		void onZoomOut();

		boolean isZoomed();
	}
}
