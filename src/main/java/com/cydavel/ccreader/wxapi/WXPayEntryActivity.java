/*
 * Receives WeChat payment results, shows the pay_result layout, turns the result code into a
 * payment event on the LifecycleDispatcher singleton and closes. Unlike the login handler, it
 * creates its own IWXAPI from the app id.
 */
package com.cydavel.ccreader.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.cydavel.ccreader.R;
import com.cydavel.ccreading.reader.utils.LifecycleDispatcher;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
	private IWXAPI api;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.pay_result);
		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
		
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the new intent so getIntent matches what is being handled when the activity is
		// reused.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		int errCode = resp.errCode;
		Log.d("122", "onPayFinish, errCode = " + errCode);
		
		// Only success, user cancel and ERR_COMM dispatch an event; any other code, such as auth
		// denied, dispatches nothing.
		switch (errCode) {
			case BaseResp.ErrCode.ERR_OK:	
				LifecycleDispatcher.getInstance(this).dispatchPaymentSucceeded();
				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				LifecycleDispatcher.getInstance(this).dispatchPaymentCanceled();
				break;
			case BaseResp.ErrCode.ERR_COMM:
				LifecycleDispatcher.getInstance(this).dispatchPaymentFailed();
				break;
			default:
				break;
		}
		// Runs for every response, whether or not an event was dispatched.
		finish();
	}
}
