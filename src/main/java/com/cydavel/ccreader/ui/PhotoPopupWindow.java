/*
 * Shows a full-width popup with camera, gallery and cancel buttons. The caller supplies the camera
 * and gallery click listeners, and the constructor wires them to the buttons through initView.
 * Both the cancel button and a release above the visible panel dismiss the window.
 */
package com.cydavel.ccreader.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.cydavel.ccreader.R;

public class PhotoPopupWindow extends PopupWindow {
	
	private Context context;
	private View contentView;
	private View.OnClickListener oncamera,onselect; // 监听从相机,相册获取照片
	
	/**
	 * Note the argument order is select first, then camera. The listeners must be stored before
	 * initView runs, because initView attaches them to the buttons at that moment.
	 */
	public PhotoPopupWindow(Activity context, View.OnClickListener onselect, View.OnClickListener oncamera){
		super(context);
		this.context = context;
		this.onselect = onselect;
		this.oncamera = oncamera;
		initView();
	}
	
	@SuppressWarnings("deprecation")
	private void initView(){
		contentView = ((LayoutInflater)context.getSystemService("layout_inflater")).inflate(R.layout.pop_item,null);
		Button btn_camera = (Button) contentView.findViewById(R.id.icon_btn_camera);
		Button btn_select = (Button) contentView.findViewById(R.id.icon_btn_select);
		Button btn_cancel = (Button) contentView.findViewById(R.id.icon_btn_cancel);
		
		btn_select.setOnClickListener(onselect);
		btn_camera.setOnClickListener(oncamera);
		
		btn_cancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dismiss();
			}
			
		});
		this.setContentView(contentView);
		this.setAnimationStyle(R.style.popwindow_anim_style);
		this.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setFocusable(true);
		this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		// 点击弹出区域上方时关闭
		contentView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The top of ll_pop marks where the visible panel begins inside the content view.
				// A release at y=120 against a top of 400 counts as a tap on the empty area and
				// dismisses the popup.
				int height = contentView.findViewById(R.id.ll_pop).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				// Returning true, including on ACTION_DOWN, keeps the gesture with this listener
				// so the later ACTION_UP arrives here.
				return true;
			}
		});
	}
	
	
	
}
