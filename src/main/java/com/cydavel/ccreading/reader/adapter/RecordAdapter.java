/*
 * Binds each ReadRecord to a row with its book name and read date, reusing recycled rows through a
 * ViewHolder stored in the row's tag. The list itself belongs to the caller, as ItemListAdapter
 * requires.
 */
package com.cydavel.ccreading.reader.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydavel.ccreader.R;
import com.cydavel.ccreading.reader.data.ReadRecord;

import java.util.ArrayList;

/**
 * Reading history rows: book name and the date it was read.
 */
public class RecordAdapter extends ItemListAdapter<ReadRecord> {

	public RecordAdapter(ArrayList<ReadRecord> records, Activity activity) {
		super(records, activity);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.read_record_list_item, parent, false);
			holder = new ViewHolder();
			holder.nameText = (TextView) convertView.findViewById(R.id.read_record_item_bookname);
			holder.dateText = (TextView) convertView.findViewById(R.id.read_record_item_date);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ReadRecord record = items.get(position);
		holder.nameText.setText(record.getBookName());
		// The date is shown exactly as the record holds it; no formatting happens here.
		holder.dateText.setText(record.getDate());
		return convertView;
	}

	/**
	 * Holds the two text views so lookups happen only when a row is inflated.
	 */
	static class ViewHolder {
		TextView nameText;
		TextView dateText;
	}
}
