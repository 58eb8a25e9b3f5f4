/*
 * Lists the help topics from a string array and, on a tap, opens a detail screen for that topic.
 * The topic's paragraphs come from a parallel typed array of string-array resources, matched by
 * list position. They are passed as a string-list extra together with the fixed title and the
 * topic name.
 */
package com.cydavel.ccreading.reader.activity;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cydavel.app.BaseContextActivity;
import com.cydavel.ccreader.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Help topics. A tap opens HelpDetialActivity with the topic as subtitle and its paragraphs as the
 * content list.
 */
public class HelpActivity extends BaseContextActivity implements View.OnClickListener {

	private String[] topics;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_layout);

		findViewById(R.id.header_back).setOnClickListener(this);
		((TextView) findViewById(R.id.header_title)).setText(R.string.me_help_title);

		topics = getResources().getStringArray(R.array.me_help_topics);
		ListView listView = (ListView) findViewById(R.id.help_list);
		// Each row uses help_topic_item with its text in help_topic_tv, so a tapped list position
		// is also the index into topics.
		listView.setAdapter(new ArrayAdapter<String>(this, R.layout.help_topic_item, R.id.help_topic_tv, topics));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openTopic(position);
			}
		});
	}

	private void openTopic(int position) {
		// me_help_contents holds one string-array per topic, in the order of me_help_topics.
		TypedArray contents = getResources().obtainTypedArray(R.array.me_help_contents);
		// The id is read before recycle, because a TypedArray must not be used after it is
		// recycled.
		int contentId = contents.getResourceId(position, 0);
		contents.recycle();
		// Copied into an ArrayList because putStringArrayListExtra takes an ArrayList, which
		// Arrays.asList does not return.
		ArrayList<String> content = new ArrayList<String>(Arrays.asList(getResources().getStringArray(contentId)));
		startActivity(new Intent(this, HelpDetialActivity.class)
				.putExtra("title", getString(R.string.me_help_title))
				.putExtra("subTitle", topics[position])
				.putStringArrayListExtra("content", content));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_back:
			finish();
			break;
		}
	}
}
