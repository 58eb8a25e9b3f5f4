/*
 * Shows the user's coin and ticket balance and buys monthly tickets. onCreate binds the views. If
 * no login token is stored, it hands over to LoginActivity instead; otherwise loadBalance asks for
 * the balance on a worker thread. A purchase runs the same way from the buy button. Each task's
 * reply comes back through its own Handler, and both handlers pass it to showReply, which redraws
 * the balance and decides which server message to toast.
 */
package com.cydavel.ccreading.reader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.cydavel.app.BaseContextActivity;
import com.cydavel.ccreader.R;
import com.cydavel.ccreader.codelib.io.ChannelUtils;
import com.cydavel.ccreader.codelib.prefs.PrefsHelper;
import com.cydavel.ccreading.reader.hash.Md5Utils;
import com.cydavel.ccreading.reader.task.AddMonthlyTask;
import com.cydavel.ccreading.reader.task.GetMoneyTask;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Buys monthly tickets (月票) with coins: shows the coins and tickets held, and buys 1, 3 or 12 tickets
 * through /addMonthly.htm. Needs a login.
 */
public class TicketActivity extends BaseContextActivity implements View.OnClickListener {
	private TextView balanceText;
	private RadioGroup countGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ticket_activity);
		((TextView) findViewById(R.id.header_title)).setText("购买月票");
		findViewById(R.id.header_back).setOnClickListener(this);
		findViewById(R.id.ticket_buy_btn).setOnClickListener(this);
		balanceText = (TextView) findViewById(R.id.ticket_balance_tv);
		countGroup = (RadioGroup) findViewById(R.id.ticket_count_group);
		// An empty or absent token means the user is not logged in: the login screen opens and
		// this one finishes, and the return keeps loadBalance from running.
		if (new PrefsHelper(this).getString("token", "").equals("")) {
			startActivity(new Intent(this, LoginActivity.class));
			finish();
			return;
		}
		loadBalance();
	}

	/**
	 * The channel id read from the "Dream_Reader_CHANNELID" meta-data; both requests send it as
	 * CDId and build their sign from it.
	 */
	private String cdid() {
		return ChannelUtils.getMetaData(this, "Dream_Reader_CHANNELID");
	}

	private void loadBalance() {
		String cdid = cdid();
		ConcurrentHashMap<String, String> params = new ConcurrentHashMap<String, String>();
		params.put("CDId", cdid);
		params.put("type", "1");
		// The sign is the MD5 of the channel id, a fixed string and a trailing "0", in that order.
		params.put("sign", Md5Utils.stringMd5(cdid + "SIGN_SALT_PLACEHOLDER" + "0"));
		new Thread(new GetMoneyTask(this, balanceHandler, params)).start();
	}

	/**
	 * Maps the checked radio button to a count; anything other than the 3 or 12 button counts as
	 * 1, including nothing checked (-1).
	 */
	private int selectedCount() {
		int checked = countGroup.getCheckedRadioButtonId();
		if (checked == R.id.ticket_count_3) {
			return 3;
		}
		return checked == R.id.ticket_count_12 ? 12 : 1;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_back:
			finish();
			break;
		case R.id.ticket_buy_btn:
			String cdid = cdid();
			int count = selectedCount();
			ConcurrentHashMap<String, String> params = new ConcurrentHashMap<String, String>();
			params.put("CDId", cdid);
			params.put("num", "" + count);
			// Same sign scheme as the balance request, but ending with the count, so buying 12
			// hashes the channel id, the fixed string and "12".
			params.put("sign", Md5Utils.stringMd5(cdid + "SIGN_SALT_PLACEHOLDER" + count));
			new Thread(new AddMonthlyTask(this, buyHandler, params)).start();
			break;
		}
	}

	/**
	 * Both handlers are created along with the activity on the main thread, so showReply runs
	 * there even though the tasks run on their own threads.
	 */
	private Handler balanceHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			showReply(msg, false);
		}
	};

	private Handler buyHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			showReply(msg, true);
		}
	};

	/**
	 * Both replies carry the balance. A failure shows the server's message (e.g. too few coins); a
	 * purchase also shows its own.
	 */
	private void showReply(Message msg, boolean purchase) {
		// A reply can arrive after the user has left the screen; it is then dropped.
		if (isFinishing()) {
			return;
		}
		// A what of 1 marks a delivered reply; any other value is treated as a connection failure.
		if (msg.what != 1) {
			Toast.makeText(this, "网络连接失败，请稍后再试！", Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			JSONObject json = new JSONObject((String) msg.obj);
			JSONObject head = json.getJSONObject("head");
			// Only flag "0" carries content. With money 120 and mTicketNum "3" the text reads
			// 虫币余额:120枚  月票余额:3张, and a missing money field shows 0.
			if (head.getString("flag").equals("0")) {
				JSONObject content = json.getJSONObject("content");
				balanceText.setText("虫币余额:" + content.optInt("money") + "枚  月票余额:"
						+ content.optString("mTicketNum") + "张");
			}
			// A successful balance load stays silent, while a purchase always toasts desc and any
			// failure shows the server's reason.
			if (purchase || !head.getString("flag").equals("0")) {
				Toast.makeText(this, head.getString("desc"), Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			// A reply that is not the expected JSON is only logged, leaving the balance text as it
			// was.
			e.printStackTrace();
		}
	}
}
