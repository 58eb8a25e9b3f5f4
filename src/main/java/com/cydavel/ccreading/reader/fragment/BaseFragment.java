/*
 * Caches a fragment's inflated view so a later view creation returns the same view, and runs the
 * subclass's initViews only for a freshly inflated view. onAttach stores the context and builds a
 * MessageHelper with a default loading dialog. Subclasses call inflateView from onCreateView; the
 * viewRecycled flag it sets is read in onActivityCreated.
 */
package com.cydavel.ccreading.reader.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydavel.ccreading.reader.utils.MessageHelper;

public abstract class BaseFragment extends Fragment {

	protected Activity activity;
	protected Context context;
	protected String tag;
	protected MessageHelper messageHelper;
	protected Dialog loadingDialog;
	protected View contentView;
	protected boolean viewRecycled;
	protected boolean viewReady;
	
	protected View inflateView(LayoutInflater inflater, ViewGroup container,
			int layoutResId) {

		// The first call inflates without attaching to the container. Later calls detach the kept
		// view from its old parent, since a view can have only one parent, and mark it recycled so
		// initViews is skipped.
		if (contentView == null && getActivity() != null) {
			contentView = inflater.inflate(layoutResId, container, false);
			viewRecycled = false;
		} else if (contentView != null) {
			ViewGroup parent = (ViewGroup) contentView.getParent();
			if (parent != null)
				parent.removeView(contentView);
			viewRecycled = true;
		}
		viewReady = true;
		return contentView;
	}

	public abstract void initViews();

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (!viewRecycled)
			initViews();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.activity = (Activity)context;
		this.context = context;
		messageHelper = new MessageHelper(this.context);
		loadingDialog = messageHelper.createLoadingDialog();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tag = getClass().getName();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	}
}
