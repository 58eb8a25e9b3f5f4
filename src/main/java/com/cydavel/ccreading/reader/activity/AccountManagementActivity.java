/*
 * Shows the signed-in user's account-linking, phone and email binding state, and lets the user
 * open the screens that link or change them. onCreate starts a background GoRelevanceTask to fetch
 * the current binding data. The reply arrives on resultHandler, which writes the returned fields
 * into the shared UserAccount, saves it and redraws. onResume redraws from the stored account each
 * time the screen returns to the front, so edits made on the screens opened from onClick appear on
 * return.
 */
package com.cydavel.ccreading.reader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cydavel.app.BaseContextActivity;
import com.cydavel.ccreader.R;
import com.cydavel.ccreader.data.AccountManager;
import com.cydavel.ccreader.data.UserAccount;
import com.cydavel.ccreader.codelib.io.ChannelUtils;
import com.cydavel.codelib.crypto.hash.SignUtils;
import com.cydavel.ccreading.reader.task.GoRelevanceTask;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountManagementActivity extends BaseContextActivity  implements  android.view.View.OnClickListener {
	/**
	 * Assigned by requestAccountInfo, which runs in onCreate; refreshBindingState relies on it
	 * being set first.
	 */
	private AccountManager accountManager;
	/**
	 * Loaded by refreshBindingState and then updated in place by resultHandler before it is saved.
	 */
	private UserAccount account;

	private View  bindAccountLayout, bindPhoneLayout,  bindEmailLayout;
	private TextView bindPhoneText, bindEmailText, phoneText, emailText;
	private TextView changePhoneText, changeEmailText;
	private TextView bindAccountStateText, bindPhoneStateText,  bindEmailStateText;
	
	/**
	 * The task runs on its own thread and reports back through resultHandler; the request carries
	 * the channel id and a signature hashed from that id joined with a fixed suffix.
	 */
	private void requestAccountInfo(){
		accountManager=AccountManager.getInstance(this);
		String clientId=ChannelUtils.getConfigValue(this, "Dream_Reader_CHANNELID");
		ConcurrentHashMap<String, String> map = new ConcurrentHashMap<String, String>();
		map.put("CDId",clientId);
		map.put("sign", SignUtils.sign(clientId+"YOUR_SIGN_SALT"));
		new Thread (new GoRelevanceTask(this, resultHandler,map)).start();
	}
	
	private void initViews(){
		findViewById(R.id.header_back).setOnClickListener(this);
		((TextView) findViewById(R.id.header_title)).setText("账号管理");
		
		bindAccountLayout=findViewById(R.id.bind_account_ll);
		bindPhoneLayout=findViewById(R.id.bind_phone_ll);
		bindEmailLayout=findViewById(R.id.bind_email_ll);
		
		bindPhoneText=(TextView) findViewById(R.id.bind_phone_tv);
		bindEmailText=(TextView) findViewById(R.id.bind_email_tv);
		phoneText=(TextView) findViewById(R.id.phone_tv);
		emailText=(TextView) findViewById(R.id.email_tv);
		changePhoneText=(TextView) findViewById(R.id.change_phone_tv);
		changeEmailText=(TextView) findViewById(R.id.change_email_tv);
		
		bindAccountStateText=(TextView) findViewById(R.id.bind_account_state_tv);
		bindPhoneStateText=(TextView) findViewById(R.id.bind_phone_state_tv);
		bindEmailStateText=(TextView) findViewById(R.id.bind_email_state_tv);
		
		changePhoneText.setOnClickListener(this);
		changeEmailText.setOnClickListener(this);
		bindAccountLayout.setOnClickListener(this);
		bindPhoneLayout.setOnClickListener(this);
		bindEmailLayout.setOnClickListener(this);
	}
	
	/**
	 * A row with a value is shown with its change link and disabled, because changing goes through
	 * the link. An empty row hides the value and link and stays clickable so the user can bind.
	 */
	private void refreshBindingState(){
		account=accountManager.getCurrentAccount();
		
		// Only the value 1 counts as linked; 0, a missing key or any other number shows the
		// unlinked text.
		if(account.getInt("feature_merge")==1){
			bindAccountStateText.setText("已关联");
		}else{
			bindAccountStateText.setText("未关联");
		}
		
		String phone=account.getString("feature_phone_num");
		if(TextUtils.isEmpty(phone)){
			phoneText.setVisibility(View.GONE);
			changePhoneText.setVisibility(View.GONE);
			bindPhoneStateText.setText("未绑定");
			bindPhoneLayout.setEnabled(true);
		}
		
		else{
			// The label says whether the number is the login identity: if feature_open_uid and
			// feature_phone_num are both "13800000000", the login-phone label is used, otherwise
			// the bound-phone label.
			if(phone.equals(account.getString("feature_open_uid"))){
				bindPhoneText.setText("登录手机号");
			}
			else{
				bindPhoneText.setText("绑定手机号");
			}
			phoneText.setText(phone);
			phoneText.setVisibility(View.VISIBLE);
			changePhoneText.setVisibility(View.VISIBLE);
			bindPhoneStateText.setText("已绑定");	
			bindPhoneLayout.setEnabled(false);
		}
		
		String email=account.getString("feature_email");
		if(TextUtils.isEmpty(email)){
			emailText.setVisibility(View.GONE);
			changeEmailText.setVisibility(View.GONE);
			bindEmailStateText.setText("未绑定");
			bindEmailLayout.setEnabled(true);
		}
		
		else{
			if(email.equals(account.getString("feature_open_uid"))){
				bindEmailText.setText("登录邮箱账号");
			}
			else{
				bindEmailText.setText("绑定邮箱账号");
			}
			emailText.setText(email);
			emailText.setVisibility(View.VISIBLE);
			changeEmailText.setVisibility(View.VISIBLE);
			bindEmailStateText.setText("已绑定");	
			bindEmailLayout.setEnabled(false);
		}
		
	}
	
	 @Override
     public void onClick(View v){
		 switch (v.getId()) {
		 case R.id.header_back:
			this.finish();
			 break;
		 case R.id.bind_account_ll:
			 this.startActivity( new Intent(this, AccountAssociateActivity.class));
			 break;
		case R.id.change_phone_tv:
		case R.id.bind_phone_ll:
			this.startActivity( new Intent(this, ResetActivity.class).putExtra("resetType", 1));
			break;
		case R.id.bind_email_ll:
		case R.id.change_email_tv:
			this.startActivity( new Intent(this, ResetActivity.class).putExtra("resetType", 2));
			break;
		 default:
			 break;
		 }
     }
	
	/**
	 * Only msg.what 1 is parsed, and any other code is ignored. A head flag other than "0" is also
	 * dropped without a message to the user.
	 */
	Handler resultHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Skips the update if the reply arrives after the screen has begun closing.
			if( isFinishing()){
				return;
			}
			switch (msg.what) {

			case 1:
				try {
					JSONObject rootObj = new JSONObject((String) msg.obj);
					JSONObject headObj=rootObj.getJSONObject("head");
					if(headObj.getString("flag").equals("0")){
						JSONObject contentObj = rootObj.optJSONObject("content");
						if(contentObj ==null){
							Toast.makeText(AccountManagementActivity.this, "返回数据错误！", Toast.LENGTH_LONG).show();
							return;
						}
						// optInt and optString give 0 and "" for absent keys, so a missing field
						// is stored as unlinked or unbound rather than raising an error.
						account.putInt("feature_merge", contentObj.optInt("isRelevance"));	
						account.putString("feature_email", contentObj.optString("email"));
						account.putString("feature_phone_num", contentObj.optString("phone"));						
						// The account is saved before the redraw, so the new values survive the
						// next onResume, which reloads from accountManager.
						accountManager.saveAccount(account);
						refreshBindingState();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
		}
		
	};
	
	
	 @Override
     protected void onCreate(Bundle savedInstanceState) {
     	super.onCreate(savedInstanceState);
     	setContentView(R.layout.account_management_activity);
     	// This must run before the first onResume, because refreshBindingState calls
     	// accountManager, which is assigned here.
     	requestAccountInfo();
		initViews();
     }
       
    @Override
    protected void onResume() {
    	super.onResume();    	
    	// Reloads from storage rather than from the field, which picks up changes saved by other
    	// screens.
    	refreshBindingState();
    }
}
