package com.cydavel.ccreading.reader.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * One row per item of a list the caller keeps and fills; a row's id is its position. Subclasses
 * inflate and fill the rows.
 */
public abstract class ItemListAdapter<T> extends BaseAdapter {
	protected List<T> items;
	protected LayoutInflater inflater;

	protected ItemListAdapter(List<T> items, Context context) {
		this.items = items;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
