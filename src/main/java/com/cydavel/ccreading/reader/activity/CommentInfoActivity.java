/*
 * Shows one comment, passed in by the caller, in a single-item list and hands it back when the
 * screen is left. The comment read from the extras is the same object put into the adapter's list,
 * and onBackPressed returns that object with the caller's list position so the caller can replace
 * its row.
 */
package com.cydavel.ccreading.reader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cydavel.app.BaseContextActivity;
import com.cydavel.ccreader.R;
import com.cydavel.ccreader.application.ReaderApplication;
import com.cydavel.ccreading.reader.adapter.CommentAdapter;
import com.cydavel.ccreading.reader.data.Comment;
import com.cydavel.ccreading.reader.view.MyListView;

import java.util.ArrayList;

/**
 * One comment in full (extras "bookId", "position" and the Comment "comment"), where it can be
 * liked. Going back returns the comment, with its likes, under the same position.
 */
public class CommentInfoActivity extends BaseContextActivity implements View.OnClickListener {
	private Comment comment;
	private int position;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment_info_activity);
		Intent intent = getIntent();
		comment = (Comment) intent.getSerializableExtra("comment");
		// A missing "position" extra falls back to 0.
		position = intent.getIntExtra("position", 0);
		((TextView) findViewById(R.id.header_title)).setText("评论详情");
		findViewById(R.id.header_back).setOnClickListener(this);
		ArrayList<Comment> comments = new ArrayList<Comment>();
		comments.add(comment);
		((MyListView) findViewById(R.id.comment_info_list)).setAdapter(new CommentAdapter(this, comments,
				((ReaderApplication) getApplication()).getImageLoader(), intent.getStringExtra("bookId")));
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_OK, new Intent().putExtra("position", position).putExtra("comment", comment));
		finish();
	}

	@Override
	public void onClick(View v) {
		// The header back button goes through onBackPressed, so both ways out set the result.
		if (v.getId() == R.id.header_back) {
			onBackPressed();
		}
	}
}
