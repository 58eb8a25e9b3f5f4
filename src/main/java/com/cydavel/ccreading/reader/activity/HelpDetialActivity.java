/*
 * Shows one help topic passed in by the launching Intent. onCreate first reads the extras into
 * fields through loadIntentExtras, then puts the title in the header and the subtitle above a
 * list, and ContentAdapter renders each string of content as one row. The header back button
 * closes the screen.
 */
package com.cydavel.ccreading.reader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.cydavel.app.BaseContextActivity;
import com.cydavel.ccreader.R;
import com.cydavel.ccreading.reader.view.JustifyTextView;

import java.util.ArrayList;

public class HelpDetialActivity extends BaseContextActivity implements View.OnClickListener{
	
	private String title;
	private String subTitle;
	private ArrayList<String> content;
	private ArrayList<String> urlContent = null;
	
	private void loadIntentExtras() {
		Intent intent = getIntent();
		title = intent.getStringExtra("title");
		subTitle = intent.getStringExtra("subTitle");
		// content drives the list, so the Intent must carry a "content" string list; getCount and
		// getView read it on every layout pass.
		content = intent.getStringArrayListExtra("content");
		urlContent = intent.getStringArrayListExtra("urlContent");
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.header_back:
			finish();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_detial_layout);
		
		// Extras must be read before the views are filled, since the setText calls below use these
		// fields.
		loadIntentExtras();
		TextView titleView = (TextView) findViewById(R.id.header_title);
		titleView.setText(title);
		
		((Button) findViewById(R.id.header_back)).setOnClickListener(this);

		TextView subTitleView = (TextView) findViewById(R.id.subtitle);
		ListView listView = (ListView) findViewById(R.id.listview);
		
		subTitleView.setText(subTitle);
		listView.setAdapter(new ContentAdapter());
	}

	static class ItemHolder {
		JustifyTextView contentView;
	}

	class ContentAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return content.size();
		}

		@Override
		public Object getItem(int position) {
			return content.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemHolder holder;
			// Rows are recycled: a row is inflated, and its text view cached in an ItemHolder tag,
			// only when no old row is offered; later calls reuse that holder and just replace the
			// text.
			if (convertView == null) {
				convertView = View.inflate(HelpDetialActivity.this,
						R.layout.help_layout_child, null);
				holder = new ItemHolder();
				holder.contentView = (JustifyTextView) convertView
						.findViewById(R.id.child_tv);

				convertView.setTag(holder);
			} else {
				holder = (ItemHolder) convertView.getTag();
			}
			holder.contentView.setText(content.get(position));
			
			return convertView;
		}
	}
}
