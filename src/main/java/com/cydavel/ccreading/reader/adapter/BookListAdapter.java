package com.cydavel.ccreading.reader.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.cydavel.ccreader.R;
import com.cydavel.ccreading.reader.data.BookInfo;

import java.util.ArrayList;

/**
 * Rows of a store book list: cover, name, author, clicks and description. Covers come through the
 * given ImageLoader; a cover that arrives after its row was reused for another book is dropped.
 */
public class BookListAdapter extends BaseAdapter {
	private ImageLoader imageLoader;
	private ArrayList<BookInfo> books;
	private LayoutInflater inflater;

	public BookListAdapter(ImageLoader imageLoader, ArrayList<BookInfo> books, Activity activity,
			ListView listView) {
		this.imageLoader = imageLoader;
		this.books = books;
		this.inflater = LayoutInflater.from(activity);
	}

	@Override
	public int getCount() {
		return books.size();
	}

	@Override
	public Object getItem(int position) {
		return books.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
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
		BookInfo book = books.get(position);
		holder.nameText.setText(book.getBookName());
		holder.authorText.setText(book.getAuthor());
		holder.clickText.setText(book.getSumClick());
		holder.clickText.setVisibility(TextUtils.isEmpty(book.getSumClick()) ? View.GONE : View.VISIBLE);
		holder.descText.setText(book.getDescription());
		holder.coverImage.setImageResource(R.drawable.default_cover);
		final String coverUrl = book.getCoverUrl();
		final ImageView cover = holder.coverImage;
		cover.setTag(coverUrl);
		if (!TextUtils.isEmpty(coverUrl)) {
			imageLoader.get(coverUrl, new ImageLoader.ImageListener() {
				@Override
				public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
					Bitmap bitmap = response.getBitmap();
					if (bitmap != null && coverUrl.equals(cover.getTag())) {
						cover.setImageBitmap(bitmap);
					}
				}

				@Override
				public void onErrorResponse(VolleyError error) {
				}
			});
		}
		return convertView;
	}

	static class ViewHolder {
		ImageView coverImage;
		TextView nameText;
		TextView authorText;
		TextView clickText;
		TextView descText;
	}
}
