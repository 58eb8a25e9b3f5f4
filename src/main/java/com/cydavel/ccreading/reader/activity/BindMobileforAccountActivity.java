/*
 * Screen for binding a phone number to the current account by SMS captcha. The send link checks
 * the number, signs the request and starts SendMessage4Task off the main thread; verifyHandler
 * reports the result and, on success, starts a 60-second countdown that keeps the link disabled.
 * The submit button sends the number and captcha through UpdateBlindPhoneTask, and bindHandler
 * stores the phone in the current account and closes with a result code. A TextWatcher on both
 * fields enables the link and the button only when the input is valid.
 */
package com.cydavel.ccreading.reader.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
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
import com.cydavel.ccreader.data.AccountManager;
import com.cydavel.ccreader.data.UserAccount;
import com.cydavel.ccreader.codelib.io.ChannelUtils;
import com.cydavel.ccreader.util.InputValidator;
import com.cydavel.ccreader.codelib.prefs.PrefsHelper;
import com.cydavel.codelib.crypto.hash.SignUtils;
import com.cydavel.ccreading.reader.hash.Md5Utils;
import com.cydavel.ccreading.reader.task.SendMessage4Task;
import com.cydavel.ccreading.reader.task.UpdateBlindPhoneTask;
import com.cydavel.ccreading.reader.utils.LogUtil;
import com.cydavel.ccreading.reader.utils.MessageHelper;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BindMobileforAccountActivity extends BaseContextActivity implements android.view.View.OnClickListener{
	
	private Context context;
	private EditText phoneEdit,captchaEdit;
	private Button submitButton;
	private TextView sendCodeText;
	
	private Handler countdownHandler;
		
	private MessageHelper messageHelper;
	/**
	 * Never reassigned in this class, so it stays 0 and the watcher accepts either a phone number
	 * or an email.
	 */
	private int inputMode=0;
	private PrefsHelper prefs;
	
    /**
     * The send link enables only after the watcher's checks pass, but the input is validated again
     * here before any request is sent.
     */
    private void requestCaptcha(){
    	String phone=phoneEdit.getText().toString();
        if(!TextUtils.isEmpty(phone)){
            if(InputValidator.isPhoneNumber(phone)){
        		ConcurrentHashMap<String, String> map = new ConcurrentHashMap<String, String>();
        		String clientId=ChannelUtils.getConfigValue(context, "Dream_Reader_CHANNELID");
        		
    			//设置数字签名
        		String hashTool = prefs.getString("md5hash_tool", "");
    			if(hashTool == null)
    				hashTool = "0";    				
    			map.put("phone", phoneEdit.getText().toString().trim());
    			map.put("CDId",clientId);
    			// The signature covers the phone text joined by "_" to the stored hash-tool value.
    			map.put("sign", SignUtils.sign(phone+"_"+hashTool));
            	
    			new Thread(new SendMessage4Task(context, verifyHandler,map)).start();  

            }else{
            	Toast.makeText(context, "请重新输入账户/手机号码!", Toast.LENGTH_LONG).show();
            }
        }else{
        	Toast.makeText(context, "账户不能为空!", Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Performs no local checks and relies on the watcher having enabled the submit button only for
     * a valid account and captcha.
     */
    private void bindMobile(String phone,String code){
		ConcurrentHashMap<String, String> map = new ConcurrentHashMap<String, String>();
		String clientId=ChannelUtils.getConfigValue(context, "Dream_Reader_CHANNELID");
		map.put("CDId",clientId);
		map.put("sysPhone", phone);
		map.put("captcha", code);
		map.put("sign", Md5Utils.stringMd5( clientId+"YOUR_SIGN_SALT"+phone));
    	new Thread(new UpdateBlindPhoneTask( BindMobileforAccountActivity.this, bindHandler,map)).start();        	
    }
    
    private void startCountdown(){
    	sendCodeText.setEnabled(false);
    	// The message code is the number of seconds left; countdownHandler lowers it once per
    	// second until it reaches 0.
    	countdownHandler.sendEmptyMessage(60);
    }

	/**
	 * Code 1 carries the JSON reply: head.flag "0" means the code was sent, and otherwise
	 * head.desc is shown. Any other code is treated as a connection failure.
	 */
	private Handler verifyHandler = new Handler (){
		public void handleMessage(android.os.Message msg) {
			LogUtil.log("查看"+msg.obj);
			if (isFinishing()) {
				return;
			}
			switch (msg.what) {
			case 1:
				try {
		    		JSONObject rootObj=new JSONObject((String)msg.obj);
		    		JSONObject headObj=rootObj.getJSONObject("head");
		    		LogUtil.log("登录:"+headObj.getString("flag"));	    		
		    		if(headObj.getString("flag").equals("0")){
			    		Toast.makeText(BindMobileforAccountActivity.this, "发送验证码成功!", Toast.LENGTH_LONG).show();
			    		startCountdown();
			    	}else{
			    		Toast.makeText(BindMobileforAccountActivity.this, headObj.getString("desc"), Toast.LENGTH_LONG).show();
			    	}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(BindMobileforAccountActivity.this, "数据解析错误!", Toast.LENGTH_LONG).show();
				}
				break;
			default:				
				messageHelper.show("获取验证码连接失败，请稍后再试!");
				break;
			}
		}
	};
	
	/**
	 * Every outcome closes the screen. Success gives RESULT_OK after a 1000 ms delay, while a
	 * server error, a parse error or a network failure give result 1 at once.
	 */
	private Handler bindHandler = new Handler (){
		public void handleMessage(android.os.Message msg) {
			LogUtil.log("查看"+(String)msg.obj);
			switch (msg.what) {
			case 1:
				//成功
				try {
					JSONObject rootObj=new JSONObject((String)msg.obj);
					final JSONObject headObj=rootObj.getJSONObject("head");
					if(headObj.getString("flag").equals("0")){
						Toast.makeText(BindMobileforAccountActivity.this, "绑定成功!", Toast.LENGTH_SHORT).show();
						AccountManager accountManager = AccountManager.getInstance(BindMobileforAccountActivity.this);
						UserAccount store = accountManager.getCurrentAccount();
						// Updates the in-memory current account, using the trimmed text from the
						// phone field.
						store.putString("feature_phone_num",phoneEdit.getText().toString().trim());
						new Handler().postDelayed(new Runnable() {
							public void run() {
								setResult(RESULT_OK);								
								BindMobileforAccountActivity.this.finish();										
							}
						}, 1000);						
					}else{
						Toast.makeText(BindMobileforAccountActivity.this, headObj.getString("desc"), Toast.LENGTH_LONG).show();
						setResult(1);
						BindMobileforAccountActivity.this.finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(BindMobileforAccountActivity.this, "数据解析错误或后台无数据,请稍后再试!", Toast.LENGTH_SHORT).show();
					setResult(1);
					BindMobileforAccountActivity.this.finish();
				}
				break;
			default:
				Toast.makeText(BindMobileforAccountActivity.this, "网络连接失败，请稍后再试!", Toast.LENGTH_SHORT).show();
				setResult(1);
				BindMobileforAccountActivity.this.finish();
				break;
			}
		}
	};

	
	@Override
    public void onClick(View v){
		 switch (v.getId()) {
		 case R.id.header_back:
			 setResult(RESULT_CANCELED);
			this.finish();
			 break;
		 case R.id.bindmobile_code_tv:
			 requestCaptcha();
			 break;
		 case R.id.modify_OK_btn:
			 bindMobile(phoneEdit.getText().toString(),captchaEdit.getText().toString());
			 break;
		 default:
			 break;
		 }
     }
	
	
	 @Override
     protected void onCreate(Bundle savedInstanceState) {
     	super.onCreate(savedInstanceState);
     	
     	context=this;
     	messageHelper=new MessageHelper(this);
     	prefs = new PrefsHelper(this);
     	setContentView(R.layout.account_safe_bindmobile_activity);
     	
     	findViewById(R.id.header_back).setOnClickListener(this);
		((TextView) findViewById(R.id.header_title)).setText("绑定手机");
		phoneEdit=(EditText) findViewById(R.id.bindmobile_number_iv);
		captchaEdit=(EditText) findViewById(R.id.smsyzm_et);
		sendCodeText=(TextView)findViewById(R.id.bindmobile_code_tv);
		
		// The tag mirrors the seconds left, and 0 means no countdown. Starting from 60, it shows
		// "60s…", then "59s…", and so on down to "1s…". On 0 it restores the label and re-enables
		// the link, so about 60 seconds pass in all.
		countdownHandler = new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case 0:
					sendCodeText.setEnabled(true);
					sendCodeText.setText("获取验证码");
					sendCodeText.setTag(msg.what);
					break;

				default:
					sendEmptyMessageDelayed(msg.what - 1, 1000);
					sendCodeText.setText(msg.what+"s后可重新发送");
					sendCodeText.setTag(msg.what);
					break;
				}
				super.handleMessage(msg);
			}
		};

		TextWatcher watcher = new TextWatcher(){
		    @Override
		    public void afterTextChanged(Editable arg0) {
		    	String account = phoneEdit.getText().toString().trim();
		    	boolean isValidAccount = false;
				if (inputMode == 1) {
					isValidAccount = InputValidator.isPhoneNumber(account);
				} else if (inputMode == 2) {
					isValidAccount = InputValidator.isEmail(account);
				} else {
					isValidAccount = InputValidator.isPhoneNumber(account) | InputValidator.isEmail(account);
				}
				// Keeps the link disabled during a countdown (tag above 0), even when the input
				// becomes valid. The cast relies on the tag set in onCreate.
				sendCodeText.setEnabled(isValidAccount && (Integer)sendCodeText.getTag() == 0);

				if (isValidAccount) {
					// Submit also requires the captcha to pass isCaptcha; it is checked only when
					// the account is valid.
					isValidAccount = isValidAccount & InputValidator.isCaptcha(captchaEdit.getText().toString());
				}
				submitButton.setEnabled(isValidAccount);
		    }
		    
		    
		    @Override
		    public void beforeTextChanged(CharSequence s, int start, int count,
		            int after) {
		        //s:变化前的字符串 start：字符串开始位置  count：需要处理的字符串的长度  after：变化后的字符串的长度
		    }
		    @Override
		    public void onTextChanged(CharSequence s, int start, int before,
		            int count) {
		    }
		};
		phoneEdit.addTextChangedListener(watcher);
		captchaEdit.addTextChangedListener(watcher);
		// Must be set before any text change reaches the watcher, which unboxes this tag; a null
		// tag would throw there.
		sendCodeText.setTag(0);
		sendCodeText.setOnClickListener(this);
		submitButton=(Button) findViewById(R.id.modify_OK_btn);
		submitButton.setOnClickListener(this);
	}
       
    @Override
    protected void onPause() {
    	super.onPause();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();    	
    }

    @Override
    protected void onDestroy() {
    	// Drops pending countdown ticks so none run after the activity is destroyed.
    	countdownHandler.removeCallbacksAndMessages(null);
    	super.onDestroy();
    }
}
