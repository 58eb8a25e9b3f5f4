/*
 * Runs a phone-number login: an auth flow first, then a carrier lookup of the number, then a
 * server call on a worker thread whose reply is handled on a Handler. The outer instance holds the
 * loading dialog, the callback, and the account objects that PhoneAuthListener fills before the
 * request and the reply handler completes after it. A reply with flag "0" stores profile fields
 * and reports phone and page to the LoginCallback, while any other flag opens RegisterActivity.
 * Carrier and network failures dismiss the dialog and show a toast.
 */
package com.cydavel.ccreading.reader.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.cydavel.carrier.BillingManager;
import com.cydavel.carrier.CarrierCallback;
import com.cydavel.ccreader.codelib.sim.SimCardReader;
import com.cydavel.ccreader.codelib.io.ChannelUtils;
import com.cydavel.ccreader.codelib.io.CmccAuthHelper;
import com.cydavel.ccreader.codelib.io.NetworkUtils;
import com.cydavel.ccreader.codelib.prefs.PrefsHelper;
import com.cydavel.ccreader.data.AccountManager;
import com.cydavel.ccreader.data.UserAccount;
import com.cydavel.ccreader.util.AuthFlowCallback;
import com.cydavel.ccreader.util.AuthFlowHelper;
import com.cydavel.ccreading.reader.activity.RegisterActivity;
import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.task.FacilityTask;
import com.cydavel.codelib.crypto.hash.SignUtils;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drives one phone login attempt: auth flow, then carrier number lookup, then a background server
 * call whose reply lands in resultHandler. start builds a new instance for each attempt.
 */
public class LoginHelper {
    private Activity activity;
    private Dialog loadingDialog;
    /**
     * Set in PhoneAuthListener.onSuccess and read again in resultHandler, so the reply handler
     * relies on onSuccess having run first.
     */
    private UserAccount userAccount;
    private MessageHelper tipHelper;
    private AccountManager accountManager;

    /**
     * May be null; resultHandler checks it before calling.
     */
    private LoginCallback listener=null;

    private LoginHelper(Activity activity, LoginCallback listener) {
        this.activity = activity;
        this.listener = listener;
        tipHelper = new MessageHelper(activity);
        // The dialog is created here and shown again once the auth flow reports result 1.
        loadingDialog = this.tipHelper.showLoading("正在登录中");
    }

    /**
     * Each call builds a fresh helper and starts its flow; no instance is reused between attempts.
     */
    public static void start(Activity activity, LoginCallback listener) {
        new LoginHelper(activity, listener).requestLogin(activity);
    }

    public void requestLogin(Activity activity) {
        AuthFlowHelper.start(activity, new LoginActionListener());
    }

    public interface LoginCallback{
        public void onLoginSuccess(String phone, int page);
    }
    class LoginActionListener implements AuthFlowCallback {
        @Override
        public void onResult(int result) {
            // Only result 1 moves on to the carrier number lookup; any other result stops the
            // attempt here.
            switch (result) {
                case 1:
                    loadingDialog.show();
                    BillingManager.start(activity, new PhoneAuthListener(activity));
                    break;
                default:
                    break;
            }
        }
    }

    class PhoneAuthListener implements CarrierCallback {
        private Activity activity;
        private PrefsHelper prefsHelper;

        public PhoneAuthListener(Activity activity) {
            this.activity = activity;
            prefsHelper = new PrefsHelper(activity);
        }

        @Override
        public void onSuccess(JSONObject result, String msisdn) {
            if (!TextUtils.isEmpty(msisdn)) {
                // Stores the login type in the static ApiConfig.loginType, which is shared
                // process-wide, and flags the account as a carrier login when that type equals 1.
                ApiConfig.loginType = CmccAuthHelper.authenticate(SimCardReader.getSimSerial(activity), NetworkUtils.getNetworkInfo(activity), msisdn);
                accountManager = AccountManager.getInstance(activity);
                // Phone fields are written to the account now, but it is only saved later in
                // resultHandler, and only when the reply's page is not 2.
                userAccount = accountManager.getAccount("ACCOUNT_TYPE_PHONE");
                userAccount.put("feature_open_uid", msisdn);
                userAccount.put("feature_cmcc_login", ApiConfig.loginType == 1);
                userAccount.put("feature_phone_num", msisdn);
                userAccount.put("feature_phone_verified", true);

                ConcurrentHashMap<String, String> map = new ConcurrentHashMap<>();
                map.put("phone", msisdn);
                map.put("facility", DeviceUtils.getHashedDeviceId(activity));
                String sim = SimCardReader.getSimSerial(activity);
                // ConcurrentHashMap rejects null values, so the SIM serial is added only when
                // present.
                if (sim != null) {
                    map.put("sim", sim);
                }
                String channelId = ChannelUtils.getMetaValue(activity, "Dream_Reader_CHANNELID");
                map.put("CDId", channelId);
                // The signature covers the channel ID, a constant string and the phone number,
                // concatenated in that order.
                map.put("sign", SignUtils.sign(channelId + "SIGN_SALT_PLACEHOLDER" + msisdn));

                // FacilityTask runs off the calling thread and reports through resultHandler; the
                // loading dialog stays up until that handler runs.
                new Thread(new FacilityTask(activity, resultHandler, map)).start();
            } else {
                loadingDialog.dismiss();
                tipHelper.showToast("获取号码失败！");
            }
        }

        @Override
        public void onFailure(JSONObject result) {
            loadingDialog.dismiss();
            tipHelper.showToast("登录失败！");
        }

        @Override
        public void onError(int errorCode) {
            loadingDialog.dismiss();
            tipHelper.showToast("登录失败！");
        }

        // Handles the server's answer to the one-tap login request
        Handler resultHandler = new Handler() {
            // The no-argument Handler binds to the Looper of the thread that constructs
            // PhoneAuthListener, so handleMessage runs on that thread.
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Dismissed first for every message, whether it reports success or failure.
                loadingDialog.dismiss();
                LogUtil.log("查看一键handler" + msg.obj);
                // what 1 means obj holds the response body as a String; any other code is reported
                // as a connection failure.
                switch (msg.what) {
                    case 1:
                        try {
                            JSONObject resObj = new JSONObject((String) msg.obj);
                            // A head.flag of "0" means the server accepted the login; any other
                            // flag opens RegisterActivity with the number saved under
                            // login_phonenum.
                            if (resObj.getJSONObject("head").getString("flag").equals("0")) {
                                JSONObject contentObj = resObj.optJSONObject("content");
                                if (contentObj == null) {
                                    Toast.makeText(activity, "返回数据错误！", Toast.LENGTH_LONG).show();
                                    return;
                                } else {
                                    // Page 2 skips saving the profile; any other page, including a
                                    // missing one read as 0, copies the profile fields into the
                                    // account and saves it.
                                    if (contentObj.optInt("page") != 2) {
                                        Toast.makeText(activity, "登入成功，开启虫虫阅读旅途", Toast.LENGTH_LONG).show();
                                        userAccount.put("feature_user_id", contentObj.optString("username"));
                                        userAccount.put("feature_nick_name", contentObj.optString("nickName"));
                                        // Gender maps to "1" only on an exact match with the
                                        // literal, and to "0" otherwise.
                                        userAccount.put("feature_sex", "男".equals(contentObj.optString("gender"))?"1":"0");
                                        userAccount.put("feature_face_url", contentObj.optString("namePath"));
                                        userAccount.put("feature_balance", contentObj.optString("balance"));
                                        userAccount.put("feature_merge", contentObj.optInt("isRelevance"));
                                        userAccount.put("feature_email", contentObj.optString("email"));
                                        accountManager.saveAccount(userAccount);
                                    }
                                    // Fires for every page value, passing the phone number stored
                                    // in onSuccess.
                                    if(listener != null)
                                    listener.onLoginSuccess(userAccount.getString("feature_phone_num"), contentObj.optInt("page"));
                                }
                            } else {
                                Intent i = new Intent(activity,RegisterActivity.class);
                                i.putExtra("phonenumber",prefsHelper.getString("login_phonenum",""));
                                activity.startActivity(i);
                            }
                        } catch (JSONException e) {
                            // A malformed body or a missing head or flag lands here, because
                            // getJSONObject and getString throw JSONException for absent keys.
                            e.printStackTrace();
                            tipHelper.showToast("数据解析错误，请稍后再试!");
                        }
                        break;
                    default:
                        tipHelper.showToast("网络连接失败，请稍后再试!");
                        break;
                }
            }
        };
    }
}
