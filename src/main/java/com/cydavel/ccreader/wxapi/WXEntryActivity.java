/*
 * Handles WeChat SDK callbacks delivered to this activity: the application's shared IWXAPI passes
 * the launching intent to onReq or onResp. A successful login response sends its authorization
 * code to the OAuth token endpoint with Volley and copies the token fields into resultIntent. It
 * then fetches the user profile, adds it to the same intent and broadcasts it within this app's
 * package. Share results and login failures show a toast and close the activity. resultIntent is
 * shared state: requestUserInfo relies on the token success handler having created it first.
 */
package com.cydavel.ccreader.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.cydavel.ccreader.application.ReaderApplication;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{
	
	private IWXAPI api;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Takes the IWXAPI kept by the application; handleIntent here and in onNewIntent both rely
        // on it being set at this point.
        api = ((ReaderApplication)getApplication()).getWxApi();

        api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// When the activity is reused, storing the new intent makes later getIntent calls return
		// it instead of the launching one.
		setIntent(intent);
        api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		// Requests coming from WeChat are accepted but not acted on; every branch only breaks.
		switch (req.getType()) {
		case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:

			break;
		case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:

			break;
		default:
			break;
		}
	}

	@Override
	public void onResp(BaseResp resp) {
		int type = resp.getType();
		// Only login and share responses are handled; any other type leaves the activity open.
		if (type == ConstantsAPI.COMMAND_SENDAUTH){
			switch (resp.errCode) {
				case BaseResp.ErrCode.ERR_AUTH_DENIED:
					Toast.makeText(this, "获取授权信息被拒绝！", Toast.LENGTH_LONG).show();
					finish();
					break;
				case BaseResp.ErrCode.ERR_USER_CANCEL:
					finish();
					break;
				case BaseResp.ErrCode.ERR_OK:
					// The cast holds because this branch only sees COMMAND_SENDAUTH responses.
					SendAuth.Resp authResp = (SendAuth.Resp)resp;
					String code = authResp.code;
					
					requestAccessToken(code);
					
					// Returns without finishing, so the activity stays alive until a network
					// callback finishes it.
					return;
				default:
					Toast.makeText(this, "登录失败：" + resp.errCode, Toast.LENGTH_LONG).show();
					finish();
					break;
			}
		}else if (type == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX){
			switch (resp.errCode){
				case BaseResp.ErrCode.ERR_OK:
					Toast.makeText(this, "分享成功！", Toast.LENGTH_LONG).show();
					finish();
					break;
				case BaseResp.ErrCode.ERR_USER_CANCEL:
					Toast.makeText(this, "分享取消！", Toast.LENGTH_LONG).show();
					finish();
					break;
				case BaseResp.ErrCode.ERR_AUTH_DENIED:
					Toast.makeText(this, "分享失败！", Toast.LENGTH_LONG).show();
					finish();
					break;
				default:
					finish();
					break;
			}
		}
		
	}
	
	/**
	 * Null until the token request succeeds; the token handler fills it and the user-info handler
	 * completes and broadcasts it.
	 */
	Intent resultIntent;
	
	private void requestAccessToken(String code) {
		// The code is concatenated unencoded into the query string and exchanged under
		// grant_type=authorization_code.
		String request = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=YOUR_WX_APP_ID&secret=YOUR_WX_APP_SECRET&code="+code+"&grant_type=authorization_code";

		ReaderApplication app = (ReaderApplication) getApplication();
		app.getRequestQueue().add(
				new JsonObjectRequest(request, null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject json) {
						// The service reports errors inside the JSON body, so an "errcode" key
						// counts as failure even after a successful HTTP response.
						if (json.has("errcode")) {
							Toast.makeText(WXEntryActivity.this, "获取授权信息失败！", Toast.LENGTH_LONG).show();
							finish();
							return;
						}
						//授权成功后，把获得的认证信息放入广播 Intent，再去获取用户信息
						resultIntent = new Intent("yuelan.intent.action.weixin");
						// Restricting the package keeps the broadcast inside this app.
						resultIntent.setPackage(getPackageName());
						resultIntent.putExtra("openId", json.optString("openid"));
						resultIntent.putExtra("accessToken", json.optString("access_token"));
						resultIntent.putExtra("refreshToken", json.optString("refresh_token"));
						// optString yields "" for a missing key, so absent fields become empty
						// extras; expires_in is stored as a string.
						resultIntent.putExtra("expireIn", json.optString("expires_in"));
						
						// Chains the profile request; nothing is broadcast until its success
						// handler runs.
						requestUserInfo(json.optString("access_token"), json.optString("openid"));
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError e) {
						Toast.makeText(WXEntryActivity.this, "获取授权信息失败！", Toast.LENGTH_LONG).show();
						finish();
					}
				}));
	}
	
	private void requestUserInfo(String accessToken, String openId){
		String request = "https://api.weixin.qq.com/sns/userinfo?access_token="+accessToken+"&openid="+openId;

		ReaderApplication app = (ReaderApplication) getApplication();
		app.getRequestQueue().add(
				new JsonObjectRequest(request, null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject json) {
						String nickName = json.optString("nickname");
						String gender = json.optString("sex");
						String iconUrl = json.optString("headimgurl");
						
						
						// Profile fields join the token extras already on the intent, so one
						// broadcast carries both.
						resultIntent.putExtra("unionId", json.optString("unionid"));
						resultIntent.putExtra("nickName", nickName);
						resultIntent.putExtra("gender", gender);
						resultIntent.putExtra("iconUrl", iconUrl);
						
						sendBroadcast(resultIntent);
						finish();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError e) {
						// On this failure nothing is broadcast, even though a token was already
						// obtained.
						Toast.makeText(WXEntryActivity.this, "获取用户信息失败！", Toast.LENGTH_LONG).show();
						finish();
					}
				}));
	}
}
