// Stand-in for com.handmark.pulltorefresh.library.PullToRefreshBase (Android-PullToRefresh library):
// a vertical layout holding the refreshable view and a loading label. A drag past the start or the
// end of the refreshable view, as the mode allows, calls OnRefreshListener.onRefresh once; the
// caller ends the refresh with onRefreshComplete().
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/**
	 * Only two modes here; the library's Mode also has DISABLED, BOTH and MANUAL_REFRESH_ONLY.
	 */
	public enum Mode {
		PULL_FROM_START, PULL_FROM_END;
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	private T refreshableView;
	private LoadingLayout loadingLayout;
	private Mode mode = Mode.PULL_FROM_START;
	private OnRefreshListener<T> refreshListener;
	private boolean refreshing;
	private boolean pulling;
	private float downY;
	private final int touchSlop;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		refreshableView = createRefreshableView(context, attrs);
		loadingLayout = new LoadingLayout(context);
		super.addView(refreshableView, -1, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 0, 1.0f));
		super.addView(loadingLayout, -1, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	protected abstract boolean isReadyForPullStart();

	protected abstract boolean isReadyForPullEnd();

	public final T getRefreshableView() {
		return refreshableView;
	}

	/** Children given in a layout go into the refreshable view. */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		((ViewGroup) refreshableView).addView(child, index, params);
	}

	public final void setMode(Mode mode) {
		this.mode = mode;
		removeViewInLayout(loadingLayout);
		super.addView(loadingLayout, mode == Mode.PULL_FROM_END ? -1 : 0,
				new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT));
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		refreshListener = listener;
	}

	public final boolean isRefreshing() {
		return refreshing;
	}

	public final void onRefreshComplete() {
		refreshing = false;
		loadingLayout.reset();
	}

	public final ILoadingLayout getLoadingLayoutProxy() {
		return loadingLayout;
	}

	private boolean isReadyForPull() {
		return mode == Mode.PULL_FROM_END ? isReadyForPullEnd() : isReadyForPullStart();
	}

	/** Distance pulled in the mode's direction. */
	private float pulledBy(MotionEvent event) {
		return mode == Mode.PULL_FROM_END ? downY - event.getY() : event.getY() - downY;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = event.getY();
			pulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!refreshing && pulledBy(event) > touchSlop && isReadyForPull()) {
				pulling = true;
			}
			break;
		}
		return pulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = event.getY();
			pulling = false;
			return !refreshing;
		case MotionEvent.ACTION_MOVE:
			if (!pulling && !refreshing && pulledBy(event) > touchSlop && isReadyForPull()) {
				pulling = true;
			}
			if (pulling) {
				// The label only appears here, while the library scrolls its header or footer into
				// view in step with the finger.
				loadingLayout.showPull(mode);
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (pulling) {
				pulling = false;
				if (pulledBy(event) > touchSlop) {
					refreshing = true;
					loadingLayout.showRefreshing();
					if (refreshListener != null) {
						refreshListener.onRefresh(this);
					}
				} else {
					loadingLayout.reset();
				}
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			pulling = false;
			if (!refreshing) {
				loadingLayout.reset();
			}
			return true;
		}
		return false;
	}

	/** The label under (or above) the refreshable view while pulling and refreshing. */
	private static class LoadingLayout extends TextView implements ILoadingLayout {
		private String pullLabel;

		LoadingLayout(Context context) {
			super(context);
			setGravity(Gravity.CENTER);
			int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
			setPadding(padding, padding, padding, padding);
			setVisibility(View.GONE);
		}

		@Override
		public void setPullLabel(String pullLabel) {
			this.pullLabel = pullLabel;
		}

		void showPull(Mode mode) {
			setText(pullLabel != null ? pullLabel
					: mode == Mode.PULL_FROM_END ? "上拉加载更多" : "下拉刷新");
			setVisibility(View.VISIBLE);
		}

		void showRefreshing() {
			// The text is fixed and there is no release label; the library switches to a release
			// label once the pull passes the threshold, and it lets callers set the refreshing
			// text.
			setText("正在加载...");
			setVisibility(View.VISIBLE);
		}

		void reset() {
			setVisibility(View.GONE);
		}
	}
}
