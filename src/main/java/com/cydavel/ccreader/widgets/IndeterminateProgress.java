/*
 * A FrameLayout that stacks a centered background image under a centered indeterminate
 * ProgressBar, using fixed resources; all three constructors build the same children. The bar's
 * drawable is kept so that, when it is an AnimationDrawable, the view restarts it on attach or
 * when shown and stops it on detach or when hidden.
 */
package com.cydavel.ccreader.widgets;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.cydavel.ccreader.R;

/**
 * Showing a centered progress indicator over a background image.
 */
public class IndeterminateProgress extends FrameLayout {

    /** Keeping a reference so we can start/stop animation lifecycle later **/
    private Drawable drawable;

    public IndeterminateProgress(Context context) {
        super(context);
        initViews();
    }

    public IndeterminateProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public IndeterminateProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        addProgressViews(R.drawable.progress_medium_white, R.drawable.new_waiting_bg2);
    }

    private void addProgressViews(int drawableId, int bgId) {
        // A zero resource id skips that child; initViews passes fixed ids.
        if (bgId != 0) {
            LayoutParams bgLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            ImageView bgView = new ImageView(getContext());
            bgView.setBackgroundResource(bgId);
            bgLp.gravity = Gravity.CENTER;
            // The background is added first, so the progress bar added after it draws on top.
            addView(bgView, bgLp);
        }

        if (drawableId != 0) {
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            ProgressBar pb = (ProgressBar) LayoutInflater.from(getContext())
                    .inflate(R.layout.indeterminate_progress_bar, null);
            // The stored drawable is the same object the bar animates, so the lifecycle hooks
            // below act on the visible animation.
            drawable = getContext().getResources().getDrawable(drawableId);
            pb.setIndeterminateDrawable(drawable);
            addView(pb, lp);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // setVisible(true, true) restarts an AnimationDrawable from its first frame.
        if (drawable instanceof AnimationDrawable)
            ((AnimationDrawable) drawable).setVisible(true, true);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The animation is stopped before the view detaches.
        if (drawable instanceof AnimationDrawable)
            ((AnimationDrawable) drawable).stop();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        // The visibility may come from an ancestor, since changedView need not be this view;
        // INVISIBLE and GONE both stop the animation.
        super.onVisibilityChanged(changedView, visibility);

        if (drawable instanceof AnimationDrawable) {
            if (visibility != View.VISIBLE) {
                ((AnimationDrawable) drawable).stop();
            } else {
                ((AnimationDrawable) drawable).setVisible(true, true);
            }
        }
    }
}
