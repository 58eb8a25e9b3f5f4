package com.cydavel.ccreading.reader.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cydavel.ccreader.R;
import com.cydavel.ccreading.reader.data.ReadRecord;

import java.util.ArrayList;

/**
 * Reading history rows: book name and the date it was read.
 */
public class RecordAdapter extends BaseAdapter {
	private ArrayList<ReadRecord> records;
	private LayoutInflater inflater;

	public RecordAdapter(ArrayList<ReadRecord> records, Activity activity) {
		this.records = records;
		this.inflater = LayoutInflater.from(activity);
	}

	@Override
	public int getCount() {
		return records.size();
	}

	@Override
	public Object getItem(int position) {
		return records.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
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
		ReadRecord record = records.get(position);
		holder.nameText.setText(record.getBookName());
		holder.dateText.setText(record.getDate());
		return convertView;
	}

	static class ViewHolder {
		TextView nameText;
		TextView dateText;
	}
}
