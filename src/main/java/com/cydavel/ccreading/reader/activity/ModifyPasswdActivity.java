/*
 * Changes the account password: the confirm button checks that both fields are filled, then
 * changePassword starts an UpdateUserPasswordTask on a new thread with the channel id, the old and
 * new passwords and a signature. handler reads the JSON reply on the main thread, closing the
 * screen with a success toast when the head flag is "0" and otherwise showing the server's
 * description or an error toast.
 */
package com.cydavel.ccreading.reader.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cydavel.app.BaseContextActivity;
import com.cydavel.ccreader.R;
import com.cydavel.ccreader.codelib.io.ChannelUtils;
import com.cydavel.ccreading.reader.hash.Md5Utils;
import com.cydavel.ccreading.reader.task.UpdateUserPasswordTask;
import com.cydavel.ccreading.reader.utils.LogUtil;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账号安全-修改密码
 */
public class ModifyPasswdActivity extends BaseContextActivity implements View.OnClickListener {

	private EditText oldPassEdit;
	private EditText newPassEdit;
	private Button confirmButton;
	/**
	 * A what of 1 carries the reply text in obj; any other value is shown as a network failure and
	 * the screen stays open so the user can retry.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			LogUtil.log("查看"+(String) msg.obj);
			switch (msg.what) {
			case 1:
				try {
					JSONObject json = new JSONObject((String) msg.obj);
					JSONObject headJson = json.getJSONObject("head");
					String flag = headJson.getString("flag");
					if (flag.equals("0")) {
						Toast.makeText(ModifyPasswdActivity.this, "修改成功!", Toast.LENGTH_SHORT).show();
						finish();
					} else {
						// LENGTH_LONG keeps server error descriptions on screen longer than the
						// other toasts.
						Toast.makeText(ModifyPasswdActivity.this, headJson.getString("desc"), Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(ModifyPasswdActivity.this, "数据解析错误或后台无数据,请稍后再试!", Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				Toast.makeText(ModifyPasswdActivity.this, "网络连接失败，请稍后再试!", Toast.LENGTH_SHORT).show();
				break;
			}
		}

	};
	
    private void changePassword(String password, String passwordNew) {
		ConcurrentHashMap<String, String> map = new ConcurrentHashMap<String, String>();	
		String channelId = ChannelUtils.getConfigValue(ModifyPasswdActivity.this, "Dream_Reader_CHANNELID");
		map.put("CDId", channelId);
		map.put("oldLoginPassword", password);
		map.put("sysPassword", passwordNew);
		// The sign is the MD5 of the channel id, a fixed string and the old password joined in
		// that order; the new password is not part of it.
		map.put("sign", Md5Utils.stringMd5(channelId+"YOUR_SIGN_SALT"+password));
		new Thread(new UpdateUserPasswordTask(ModifyPasswdActivity.this, handler, map)).start();
	}
    
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.header_back:
			finish();
			break;
		case R.id.modify_OK_btn:
			// Only empty input is refused; the fields are not trimmed, so a single space counts as
			// a password, and the new one is sent without further checks.
			if(oldPassEdit.getText().toString().equals("")||newPassEdit.getText().toString().equals("")) {
				Toast.makeText(ModifyPasswdActivity.this, "密码不能为空", Toast.LENGTH_SHORT).show();
			}else {
		       changePassword(oldPassEdit.getText().toString(), newPassEdit.getText().toString());
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_safe_modify_passwd_activity);
		findViewById(R.id.header_back).setOnClickListener(this);
		TextView title = (TextView)findViewById(R.id.header_title);
		title.setText("修改密码");
		oldPassEdit = (EditText) findViewById(R.id.modifypass_oldpass_iv);
		newPassEdit = (EditText) findViewById(R.id.modifypass_newpass_et);
		confirmButton = (Button) findViewById(R.id.modify_OK_btn);
		confirmButton.setOnClickListener(this);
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
