/*
 * Resets a forgotten password in two stages on one screen. Stage one sends a code to the entered
 * account, with a 60-second countdown before another code can be requested, and checks the code
 * with the server. On success the account and code fields are locked and the password field
 * appears. Stage two sends the new password with the same account and code. Each request runs on a
 * worker thread and replies to its own ReplyHandler subclass, while a single TextWatcher enables
 * each button only while its inputs are filled in and, for the account, well-formed.
 */
package com.cydavel.ccreading.reader.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cydavel.app.BaseContextActivity;
import com.cydavel.ccreader.R;
import com.cydavel.ccreader.codelib.io.ChannelUtils;
import com.cydavel.ccreader.codelib.prefs.PrefsHelper;
import com.cydavel.ccreader.util.InputValidator;
import com.cydavel.ccreading.reader.task.ForgetPasswordTask;
import com.cydavel.ccreading.reader.task.ForgetPasswordUpdateTask;
import com.cydavel.ccreading.reader.task.SendMessageAppTask;
import com.cydavel.ccreading.reader.utils.LogUtil;
import com.cydavel.ccreading.reader.utils.MessageHelper;
import com.cydavel.codelib.crypto.hash.SignUtils;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 找回密码 in two steps: the account (phone, or e-mail when resetType is 2) gets a code
 * (SendMessageAppTask) and ForgetPasswordTask checks it; then the new password goes with the
 * code to ForgetPasswordUpdateTask. Extra "resetType": 1 phone, 2 e-mail, absent either.
 */
public class ResetActivity extends BaseContextActivity implements View.OnClickListener {

	private EditText accountEdit;
	private EditText codeEdit;
	private EditText passwordEdit;
	private TextView codeText;
	private Button nextButton;
	private Button submitButton;
	private View passwordLayout;

	/**
	 * Taken from the "resetType" extra, 0 when absent; decides which account formats are accepted
	 * and which hint is shown.
	 */
	private int resetType;
	private PrefsHelper prefs;
	private MessageHelper messageHelper;
	private Handler countdownHandler;

	/**
	 * Reads a reply's head: flag "0" runs onSuccess, any other flag shows its desc (or failText).
	 */
	private abstract class ReplyHandler extends Handler {
		private final String failText;
		private final String networkText;

		ReplyHandler(String failText, String networkText) {
			this.failText = failText;
			this.networkText = networkText;
		}

		abstract void onSuccess();

		@Override
		public void handleMessage(Message msg) {
			LogUtil.log("查看" + msg.obj);
			// A reply that arrives while the screen is closing is dropped.
			if (isFinishing()) {
				return;
			}
			switch (msg.what) {
			case 1:
				try {
					JSONObject head = new JSONObject((String) msg.obj).getJSONObject("head");
					if (head.getString("flag").equals("0")) {
						onSuccess();
					} else {
						Toast.makeText(ResetActivity.this, head.optString("desc", failText), Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(ResetActivity.this, "数据解析错误!", Toast.LENGTH_LONG).show();
				}
				break;
			default:
				// Any what other than 1 is a network failure, and it is shown through
				// MessageHelper rather than a toast.
				messageHelper.show(networkText);
				break;
			}
		}
	}

	private Handler codeHandler = new ReplyHandler("获取验证码失败!", "获取验证码连接失败，请稍后再试!") {
		@Override
		void onSuccess() {
			Toast.makeText(ResetActivity.this, "发送验证码成功!", Toast.LENGTH_LONG).show();
			// The code button stays disabled while the countdown runs; 60 is the number of seconds
			// it counts.
			codeText.setEnabled(false);
			countdownHandler.sendEmptyMessage(60);
		}
	};

	private Handler verifyHandler = new ReplyHandler("验证码错误!", "网络连接失败，请稍后再试!") {
		@Override
		void onSuccess() {
			// The checked account and code stay as they are for the second step.
			accountEdit.setEnabled(false);
			codeEdit.setEnabled(false);
			// Hiding the code button and Next leaves only the password step reachable.
			codeText.setVisibility(View.GONE);
			nextButton.setVisibility(View.GONE);
			passwordLayout.setVisibility(View.VISIBLE);
		}
	};

	private Handler resetHandler = new ReplyHandler("密码重置失败!", "网络连接失败，请稍后再试!") {
		@Override
		void onSuccess() {
			Toast.makeText(ResetActivity.this, "密码重置成功，请使用新密码登录!", Toast.LENGTH_LONG).show();
			// Tells the caller that the password was changed before closing.
			setResult(RESULT_OK);
			finish();
		}
	};

	private boolean isValidAccount(String account) {
		if (resetType == 1) {
			return InputValidator.isPhoneNumber(account);
		} else if (resetType == 2) {
			return InputValidator.isEmail(account);
		}
		// With no type, both formats are accepted; the non-short-circuit | runs both checks but
		// gives the same result as ||.
		return InputValidator.isPhoneNumber(account) | InputValidator.isEmail(account);
	}

	private void requestCode() {
		String account = accountEdit.getText().toString().trim();
		if (TextUtils.isEmpty(account)) {
			Toast.makeText(this, "账户不能为空!", Toast.LENGTH_LONG).show();
		} else if (!isValidAccount(account)) {
			Toast.makeText(this, "请重新输入账户/手机号码!", Toast.LENGTH_LONG).show();
		} else {
			String channelId = ChannelUtils.getMetaData(this, "Dream_Reader_CHANNELID");
			ConcurrentHashMap<String, String> map = new ConcurrentHashMap<String, String>();
			// The account goes in the "phone" field even when it is an e-mail address.
			map.put("phone", account);
			map.put("CDId", channelId);
			// Unlike the other two requests, this sign covers the account and a value stored in
			// preferences under "md5hash_tool", with an empty string used when it is unset.
			map.put("sign", SignUtils.sign(account + "_" + prefs.getString("md5hash_tool", "")));
			new Thread(new SendMessageAppTask(this, codeHandler, map)).start();
		}
	}

	private void verifyCode() {
		String account = accountEdit.getText().toString().trim();
		String code = codeEdit.getText().toString().trim();
		// No format check happens here, because the watcher enables Next only for a valid account.
		if (TextUtils.isEmpty(account) || TextUtils.isEmpty(code)) {
			Toast.makeText(this, "账户和验证码不能为空!", Toast.LENGTH_LONG).show();
		} else {
			String channelId = ChannelUtils.getMetaData(this, "Dream_Reader_CHANNELID");
			ConcurrentHashMap<String, String> map = new ConcurrentHashMap<String, String>();
			map.put("phone", account);
			map.put("captcha", code);
			map.put("CDId", channelId);
			map.put("sign", SignUtils.sign(channelId + "YOUR_SIGN_SALT" + account));
			new Thread(new ForgetPasswordTask(this, verifyHandler, map)).start();
		}
	}

	private void resetPassword() {
		// Account and code are read back from the fields the verify step locked.
		String account = accountEdit.getText().toString().trim();
		String code = codeEdit.getText().toString().trim();
		String password = passwordEdit.getText().toString().trim();
		if (TextUtils.isEmpty(account) || TextUtils.isEmpty(code) || TextUtils.isEmpty(password)) {
			Toast.makeText(this, "信息填写不完整,请检查是否填写完整!", Toast.LENGTH_LONG).show();
		} else if (!InputValidator.isValidPassword(password)) {
			Toast.makeText(this, "密码为6-16位字母，由数字，字母，下划线组成!", Toast.LENGTH_LONG).show();
		} else {
			String channelId = ChannelUtils.getMetaData(this, "Dream_Reader_CHANNELID");
			ConcurrentHashMap<String, String> map = new ConcurrentHashMap<String, String>();
			map.put("phone", account);
			map.put("captcha", code);
			map.put("sysPassword", password);
			map.put("CDId", channelId);
			// The sign covers the channel id, a fixed string, the account and the new password, so
			// it changes with the password.
			map.put("sign", SignUtils.sign(channelId + "YOUR_SIGN_SALT" + account + password));
			new Thread(new ForgetPasswordUpdateTask(this, resetHandler, map)).start();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_back:
			finish();
			break;
		case R.id.reset_code_tv:
			requestCode();
			break;
		case R.id.reset_next_btn:
			verifyCode();
			break;
		case R.id.reset_submit_btn:
			resetPassword();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset);
		prefs = new PrefsHelper(this);
		messageHelper = new MessageHelper(this);
		resetType = getIntent().getIntExtra("resetType", 0);

		findViewById(R.id.header_back).setOnClickListener(this);
		((TextView) findViewById(R.id.header_title)).setText("找回密码");
		accountEdit = (EditText) findViewById(R.id.reset_account_et);
		accountEdit.setHint(resetType == 2 ? "请输入邮箱" : resetType == 1 ? "请输入手机号" : "请输入手机号/邮箱");
		codeEdit = (EditText) findViewById(R.id.reset_code_et);
		passwordEdit = (EditText) findViewById(R.id.reset_pass_et);
		codeText = (TextView) findViewById(R.id.reset_code_tv);
		nextButton = (Button) findViewById(R.id.reset_next_btn);
		submitButton = (Button) findViewById(R.id.reset_submit_btn);
		passwordLayout = findViewById(R.id.reset_pass_lay);

		// Each message's what is the number of seconds left. For n above 0 it shows n and posts
		// n-1 one second later; at 0 it re-enables the button. Starting at 60, the label runs 60s,
		// 59s, … 1s, and the button returns about 60 seconds after the code was sent. The tag
		// mirrors the seconds left so the watcher can tell that a countdown is running.
		countdownHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					// Re-enabled here whatever the account text holds; the next text change
					// recomputes it.
					codeText.setEnabled(true);
					codeText.setText("获取验证码");
					codeText.setTag(msg.what);
					break;
				default:
					sendEmptyMessageDelayed(msg.what - 1, 1000);
					codeText.setText(msg.what + "s后可重新发送");
					codeText.setTag(msg.what);
					break;
				}
				super.handleMessage(msg);
			}
		};

		TextWatcher watcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// One watcher on all three fields recomputes every button on any change. The code
				// button needs a valid account and no countdown running, Next needs a valid
				// account and a non-empty code, and Submit needs only a non-empty password.
				boolean valid = isValidAccount(accountEdit.getText().toString().trim());
				codeText.setEnabled(valid && (Integer) codeText.getTag() == 0);
				nextButton.setEnabled(valid && codeEdit.getText().length() > 0);
				submitButton.setEnabled(passwordEdit.getText().length() > 0);
			}
		};
		// Set before the watcher is attached, so the (Integer) cast in afterTextChanged never
		// meets a null tag.
		codeText.setTag(0);
		accountEdit.addTextChangedListener(watcher);
		codeEdit.addTextChangedListener(watcher);
		passwordEdit.addTextChangedListener(watcher);
		codeText.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		submitButton.setOnClickListener(this);
	}
}
