/*
 * Fills grid cells with InterestBook covers and names, inflating a cell only when none is
 * recycled. Cells keep no holder, so the child views are looked up on every bind.
 */
package com.cydavel.ccreading.reader.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.cydavel.ccreader.R;
import com.cydavel.ccreading.reader.data.InterestBook;
import com.cydavel.ccreading.reader.utils.ImageViewLoadListener;

import java.util.ArrayList;

/**
 * Cells of the "you may also like" grid: cover and name of each recommended book.
 */
public class InterestAdapter extends ItemListAdapter<InterestBook> {
	private ImageLoader imageLoader;

	public InterestAdapter(ImageLoader imageLoader, ArrayList<InterestBook> books, Activity activity) {
		super(books, activity);
		this.imageLoader = imageLoader;
	}

	/**
	 * Row ids here are the books' own ids, replacing the position-based id of ItemListAdapter.
	 */
	@Override
	public long getItemId(int position) {
		return items.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.interest_grid_item, parent, false);
		}
		InterestBook book = items.get(position);
		ImageView cover = (ImageView) convertView.findViewById(R.id.interest_item_cover);
		((TextView) convertView.findViewById(R.id.interest_item_name)).setText(book.getBookName());
		// The placeholder goes in first so a recycled cell does not keep the previous cover; a
		// null or empty URL leaves it in place.
		cover.setImageResource(R.drawable.default_cover);
		if (book.getCoverUrl() != null && book.getCoverUrl().length() > 0) {
			imageLoader.get(book.getCoverUrl(), new ImageViewLoadListener(cover, book.getCoverUrl()));
		}
		return convertView;
	}
}
