/*
 * Shows up to four book covers in fixed ImageViews, loaded through a Volley ImageLoader backed by
 * an LRU cache; tapping a cover opens that book's info page. Books arrive through the constructor
 * or setBooks. bindCovers runs from both initViews and setBooks and returns early until the views
 * and the list both exist, so whichever arrives second does the binding.
 */
package com.cydavel.ccreading.reader.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.cydavel.ccreader.R;
import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.data.BookInfo;
import com.cydavel.ccreading.reader.utils.ImageLruCache;
import com.cydavel.ccreading.reader.utils.ReaderLauncher;

import java.util.ArrayList;

public class VipBookPageFragment extends BaseFragment implements OnClickListener{

	private RequestQueue requestQueue;
	private Activity hostActivity;
	private ImageLoader imageLoader;
	private ArrayList<BookInfo> books;
	private View rootView;
	/**
	 * Slot n shows books.get(n), and onClick relies on the same index.
	 */
	private ImageView[] coverViews;
	
	public VipBookPageFragment() {
	}

	public VipBookPageFragment(ArrayList<BookInfo> books) {
		this.books = books;
	}
	
	private void initCoverViews() {
		hostActivity = this.getActivity();
		// A new request queue and loader are created each time initCoverViews runs.
		requestQueue = Volley.newRequestQueue(hostActivity);
		imageLoader = new ImageLoader(requestQueue,
				new ImageLruCache());
		coverViews = new ImageView[] {
				(ImageView) rootView
						.findViewById(R.id.vip_book_iv_1),
				(ImageView) rootView
						.findViewById(R.id.vip_book_iv_2),
				(ImageView) rootView
						.findViewById(R.id.vip_book_iv_3),
				(ImageView) rootView
						.findViewById(R.id.vip_book_iv_4) };
		for(int i=0;i<4;i++){
			coverViews[i].setOnClickListener(this);
		}
		
		bindCovers();
	}

	private void bindCovers() {
		// setBooks may be called before the views exist, or initViews before books are set; this
		// guard lets the later call fill the covers.
		if (coverViews == null || books == null) {
			return;
		}
		// 获取图书数
		int size = books.size();
		// With 6 books only slots 0 to 3 are filled; with 2 books slots 0 and 1 load images and
		// slots 2 and 3 are hidden by the next loop.
		if (size > 4) {
			size = 4; 
		}
		int i = 0;
		for (; i < size; i++) {
			coverViews[i].setVisibility(View.VISIBLE);
			// Passing 0 for both resource ids means no placeholder or error image is set.
			imageLoader.get(books.get(i).getCoverUrl(), ImageLoader.getImageListener(coverViews[i],0 , 0));
		}
		//若图书不满四本
		for (; i < 4; i++) {
			// INVISIBLE keeps each empty slot's space, so the layout of the four covers stays
			// fixed.
			coverViews[i].setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void initViews() {
		initCoverViews();
	}
	
	public void setBooks(ArrayList<BookInfo> books) {
		this.books = books;
		bindCovers();
	}

	@Override
	public void onClick(View v) {
		// Each view id maps to the book at the same index as its slot.
		switch (v.getId()) {
		case R.id.vip_book_iv_1:
			ReaderLauncher.openBookInfo(this.getActivity(), books.get(0).getBookId());
			break;

		case R.id.vip_book_iv_2:
			ReaderLauncher.openBookInfo(this.getActivity(), books.get(1).getBookId());
			break;

		case R.id.vip_book_iv_3:
			ReaderLauncher.openBookInfo(this.getActivity(), books.get(2).getBookId());
			break;

		case R.id.vip_book_iv_4:
			ReaderLauncher.openBookInfo(this.getActivity(), books.get(3).getBookId());
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflateView(inflater, container, R.layout.vip_book_page_fragment);
		return rootView;
	}
	
}
