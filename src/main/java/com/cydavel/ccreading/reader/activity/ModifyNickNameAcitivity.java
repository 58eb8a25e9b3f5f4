/*
 * Lets the user edit a nickname: onCreate prefills the field from the "nickname_value" extra, and
 * the confirm button returns the current text to the caller as the "nickname" extra with RESULT_OK
 * before finishing. The back button finishes without setting a result, so the caller gets the
 * default cancelled result.
 */
package com.cydavel.ccreading.reader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cydavel.app.BaseContextActivity;
import com.cydavel.ccreader.R;

public class ModifyNickNameAcitivity extends BaseContextActivity implements View.OnClickListener{
	
	private EditText nickView;
	private Button confirmButton;

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.header_back:
			finish();
			break;
		case R.id.modify_nickname_confrim_button:
			Intent intent = new Intent();
			// The text goes back as typed, so an empty or whitespace-only field is returned too;
			// any check is left to the caller.
			intent.putExtra("nickname", nickView.getText().toString());
			setResult(RESULT_OK, intent);
			finish();
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modify_nickname_activity);
		findViewById(R.id.header_back).setOnClickListener(this);
		TextView title = (TextView)findViewById(R.id.header_title);
		title.setText("修改昵称");
		
		nickView = (EditText)findViewById(R.id.nick_name_et);
		nickView.setOnClickListener(this);
		confirmButton = (Button)findViewById(R.id.modify_nickname_confrim_button);
		confirmButton.setOnClickListener(this);
		
		Intent intent = getIntent();
		nickView.setText(intent.getStringExtra("nickname_value"));
	}	
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

}
