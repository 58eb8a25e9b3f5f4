/*
 * Binds one BookInfo per row of a store list, reusing recycled rows through a ViewHolder kept in
 * the row's tag. Each bind resets the cover to a placeholder before asking the ImageLoader for the
 * book's cover.
 */
package com.cydavel.ccreading.reader.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.cydavel.ccreader.R;
import com.cydavel.ccreading.reader.data.BookInfo;
import com.cydavel.ccreading.reader.utils.ImageViewLoadListener;

import java.util.ArrayList;

/**
 * Rows of a store book list: cover, name, author, clicks and description. Covers come through the
 * given ImageLoader; a cover that arrives after its row was reused for another book is dropped.
 */
public class BookListAdapter extends ItemListAdapter<BookInfo> {
	/**
	 * Shared loader supplied by the caller; this adapter only requests images from it.
	 */
	private ImageLoader imageLoader;

	public BookListAdapter(ImageLoader imageLoader, ArrayList<BookInfo> books, Activity activity,
			ListView listView) {
		super(books, activity);
		this.imageLoader = imageLoader;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.book_list_item, parent, false);
			holder = new ViewHolder();
			holder.coverImage = (ImageView) convertView.findViewById(R.id.book_list_item_cover);
			holder.nameText = (TextView) convertView.findViewById(R.id.book_list_item_name);
			holder.authorText = (TextView) convertView.findViewById(R.id.book_list_item_author);
			holder.clickText = (TextView) convertView.findViewById(R.id.book_list_item_click);
			holder.descText = (TextView) convertView.findViewById(R.id.book_list_item_desc);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		BookInfo book = items.get(position);
		holder.nameText.setText(book.getBookName());
		holder.authorText.setText(book.getAuthor());
		holder.clickText.setText(book.getSumClick());
		// An empty or null click count hides its view rather than leaving a blank gap.
		holder.clickText.setVisibility(TextUtils.isEmpty(book.getSumClick()) ? View.GONE : View.VISIBLE);
		holder.descText.setText(book.getDescription());
		// The placeholder goes in first so a recycled row never keeps the previous book's cover
		// while this one loads, or when this book has none.
		holder.coverImage.setImageResource(R.drawable.default_cover);
		// The tag records the URL this row now expects; it is set even when empty, so an older
		// value is always replaced.
		holder.coverImage.setTag(book.getCoverUrl());
		if (!TextUtils.isEmpty(book.getCoverUrl())) {
			imageLoader.get(book.getCoverUrl(), new ImageViewLoadListener(holder.coverImage, book.getCoverUrl()));
		}
		return convertView;
	}

	/**
	 * Caches the row's child views so findViewById runs only when a row is inflated.
	 */
	static class ViewHolder {
		ImageView coverImage;
		TextView nameText;
		TextView authorText;
		TextView clickText;
		TextView descText;
	}
}
