/*
 * Shows the account screen, either a logged-out placeholder or the user's name, VIP status,
 * balance and avatar, and sends each tapped entry to a login screen or a feature screen. onResume
 * reads the account from AccountManager and clears the stored "token" preference when the account
 * or its nickname is missing. It then either resets the views or fills them from cached account
 * fields and calls loadAccountInfo. loadAccountInfo runs UserInfoTask2 on a new thread, and
 * handler parses the JSON reply, updates the views, writes the values back into the account and
 * saves it. A tap without a token opens LoginActivity for a result, and onActivityResult maps some
 * request codes to the follow-up screen. initViews, called from BaseFragment.onActivityCreated
 * before onResume, sets the fields onResume reads.
 */
package com.cydavel.ccreading.reader.fragment;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.cydavel.ccreader.R;
import com.cydavel.ccreader.codelib.io.ChannelUtils;
import com.cydavel.ccreader.codelib.prefs.PrefsHelper;
import com.cydavel.ccreader.data.AccountManager;
import com.cydavel.ccreader.data.UserAccount;
import com.cydavel.ccreader.application.ReaderApplication;
import com.cydavel.ccreader.ui.ChangeCodeActivity;
import com.cydavel.ccreader.ui.MyQianDaoActivity;
import com.cydavel.ccreader.ui.UserInfoActivity;
import com.cydavel.ccreader.ui.VIPbuyActivity;
import com.cydavel.ccreader.util.ScreenUtil;
import com.cydavel.ccreading.reader.activity.AccountManagementActivity;
import com.cydavel.ccreading.reader.activity.AccountSafeActivity;
import com.cydavel.ccreading.reader.activity.CongZhiRecordActivity;
import com.cydavel.ccreading.reader.activity.HelpActivity;
import com.cydavel.ccreading.reader.activity.LoginActivity;
import com.cydavel.ccreading.reader.activity.MyDaoJuActivity;
import com.cydavel.ccreading.reader.activity.PersonalInfoActivity;
import com.cydavel.ccreading.reader.activity.SettingActivity;
import com.cydavel.ccreading.reader.activity.ShareActivity;
import com.cydavel.ccreading.reader.activity.XiaofeiRecordActivity;
import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.task.UserInfoTask2;
import com.cydavel.ccreading.reader.utils.LogUtil;
import com.cydavel.ccreading.reader.utils.MessageHelper;
import com.cydavel.codelib.crypto.hash.SignUtils;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountManagementFragment extends BaseFragment implements View.OnClickListener {
    private View rootView, vipIcon, nameLayout;
    private RelativeLayout rechargeLayout, vipPayLayout, daojuLayout, personalDetailsLayout, accountSafeLayout, signInLayout,
            changeCodeLayout, rechargeRecordLayout, payRecordLayout, settingLay, inviteLay;
    private TextView balanceText;
    private TextView nameText, vipText, loginText, loginTipsText;
    private ImageView headPic;
    private MessageHelper dialogHelper;
    private ImageLoader imageLoader;
    /**
     * Re-read from AccountManager on every onResume and may be null, which handler, onClick and
     * loadAccountInfo check before use.
     */
    private UserAccount account;
    /**
     * Created in initViews; its "token" entry is empty when logged out, and that emptiness decides
     * the login-or-feature choice in onResume, onClick and onActivityResult.
     */
    private PrefsHelper prefs;

    /**
     * Receives UserInfoTask2's reply; a message with what 1 carries the raw response string in
     * obj, and any other what value is ignored.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Drops the reply if the fragment is detached, the account is gone or the activity is
            // closing, because the steps below call getActivity() and write into account and the
            // views.
            if (getActivity() == null)
                return;
            if (account == null)
                return;
            if (getActivity().isFinishing())
                return;
            switch (msg.what) {
                case 1:
                    try {
                        // Expects an object "content" holding "vip", "wallet" and "user" objects;
                        // any missing key throws JSONException, which skips the remaining steps
                        // including the save, though fields already put into account stay in
                        // memory.
                        JSONObject content = new JSONObject((String) msg.obj).getJSONObject("content");
                        JSONObject vip = content.getJSONObject("vip");
                        JSONObject wallet = content.getJSONObject("wallet");
                        JSONObject user = content.getJSONObject("user");
                        final String balance = wallet.getString("money");
                        String nickName = user.getString("userNickname");
                        account.putString("feature_balance", balance);
                        account.putString("feature_nick_name", nickName);
                        balanceText.setText(balance);
                        nameText.setText(account.getString("feature_nick_name"));
                        int level = 1;
                        // Level is chosen from the vip object's "success" value: exactly "000"
                        // gives level 0 and the buy prompt, and any other value gives level 1 with
                        // the remaining days read from "endtime", so endtime is only read for
                        // level 1.
                        if ("000".equals(vip.getString("success"))) {
                            level = 0;
                        }
                        account.putInt("feature_vip_level", level);
                        if (level == 0) {
                            vipIcon.setVisibility(View.INVISIBLE);
                            vipText.setText("（去购买VIP吧）");
                        } else {
                            vipIcon.setVisibility(View.VISIBLE);
                            String days = vip.getString("endtime");
                            account.putString("feature_vip_days", days);
                            vipText.setText(Html.fromHtml("VIP到期：还剩<font color='#ff6e52'>" + days + "</font>天"));
                        }
                        // Auto-renewal is stored as false on every successful reply, whatever the
                        // server sent.
                        account.putBoolean("feature_vip_auto_renewal", false);
                        // Persisting here lets the next onResume show these balance, nickname and
                        // VIP values at once, before the next reply arrives.
                        AccountManager.getInstance(getActivity()).saveAccount(account);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    // 获取账户的余额等信息
    private void loadAccountInfo() {
        // With no account loaded no request is sent and the views keep their cached values.
        if (account != null) {
            // Channel id comes from the app's manifest meta-data and is sent as CDId.
            String cm = ChannelUtils.getMetaData(getActivity(), "Dream_Reader_CHANNELID");
            String uid = account.getString("feature_open_uid");
            ConcurrentHashMap<String, String> params = new ConcurrentHashMap<String, String>();
            String sign;
            // 参数依次为cdId,phone,sign
            params.put("CDId", cm);
            params.put("phone", uid);
            // The signature input is the channel id, a fixed literal and the uid joined in that
            // order and then passed through SignUtils.sign; onClick and onActivityResult build
            // their web URLs with the same concatenation.
            sign = cm + "YOUR_SIGN_SECRET" + uid;
            sign = SignUtils.sign(sign);
            params.put("sign", sign);
            // Each call starts a new thread, so every resume while logged in sends one request,
            // and the result returns on handler.
            new Thread(new UserInfoTask2(getActivity(), handler, params)).start();
        }
    }

    @Override
    public void initViews() {
        // From KitKat on, a placeholder view at the top is sized to the system status bar height
        // and shown so the layout starts below the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View statusBar = rootView.findViewById(R.id.fake_status_bar);
            ViewGroup.LayoutParams layoutParams = statusBar.getLayoutParams();
            layoutParams.height = ScreenUtil.getStatusBarHeight(getActivity());
            statusBar.setLayoutParams(layoutParams);
            statusBar.setVisibility(View.VISIBLE);
        }

        prefs = new PrefsHelper(getActivity());
        dialogHelper = new MessageHelper(getActivity());
        // Replaces the default loading dialog that BaseFragment.onAttach created with one carrying
        // the logging-in text.
        loadingDialog = dialogHelper.createLoadingDialog("正在登录中");
        // Views are looked up through the activity's view hierarchy rather than rootView.
        vipIcon = getActivity().findViewById(R.id.vip_iv);
        rechargeLayout = (RelativeLayout) getActivity().findViewById(R.id.recharge_lay);
        vipPayLayout = (RelativeLayout) getActivity().findViewById(R.id.vip_pay_lay);
        daojuLayout = (RelativeLayout) getActivity().findViewById(R.id.my_daoju_lay);
        balanceText = (TextView) getActivity().findViewById(R.id.lexiangbi_num_tv);
        getActivity().findViewById(R.id.my_daoju_lay).setOnClickListener(this);
        getActivity().findViewById(R.id.ticket_lay).setOnClickListener(this);
        getActivity().findViewById(R.id.monthly_ticket_lay).setOnClickListener(this);
        getActivity().findViewById(R.id.account_lay).setOnClickListener(this);
        getActivity().findViewById(R.id.help).setOnClickListener(this);
        personalDetailsLayout = (RelativeLayout) getActivity().findViewById(R.id.personal_detials_lay);
        accountSafeLayout = (RelativeLayout) getActivity().findViewById(R.id.account_safe_lay);
        signInLayout = (RelativeLayout) getActivity().findViewById(R.id.myqd_lay);
        changeCodeLayout = (RelativeLayout) getActivity().findViewById(R.id.change_code_lay);
        rechargeRecordLayout = (RelativeLayout) getActivity().findViewById(R.id.congzhi_record_lay);
        payRecordLayout = (RelativeLayout) getActivity().findViewById(R.id.pay_record_lay);
        settingLay=(RelativeLayout)getActivity().findViewById(R.id.setting_lay);
        inviteLay=(RelativeLayout)getActivity().findViewById(R.id.invite_lay);

        nameLayout = getActivity().findViewById(R.id.name_lay);
        nameText = (TextView) getActivity().findViewById(R.id.name_tv);
        loginText = (TextView) getActivity().findViewById(R.id.login_tv);
        loginTipsText = (TextView) getActivity().findViewById(R.id.login_tips_tv);
        vipText = (TextView) getActivity().findViewById(R.id.vip_tv);
        headPic = (ImageView) getActivity().findViewById(R.id.head_pic);

        nameText.setOnClickListener(this);
        loginText.setOnClickListener(this);
        loginTipsText.setOnClickListener(this);
        headPic.setOnClickListener(this);

        vipText.setOnClickListener(this);
        inviteLay.setOnClickListener(this);
        rechargeLayout.setOnClickListener(this);
        vipPayLayout.setOnClickListener(this);
        daojuLayout.setOnClickListener(this);
        personalDetailsLayout.setOnClickListener(this);
        accountSafeLayout.setOnClickListener(this);
        signInLayout.setOnClickListener(this);
        changeCodeLayout.setOnClickListener(this);
        rechargeRecordLayout.setOnClickListener(this);
        payRecordLayout.setOnClickListener(this);
        settingLay.setOnClickListener(this);

        // The application's shared ImageLoader, used in onResume to load the avatar.
        imageLoader = ((ReaderApplication)getActivity().getApplication()).getImageLoader();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs only if a token is now stored, so a cancelled or failed login opens nothing;
        // resultCode and data are not read. Codes 1, 2, 5, 6 and 12 come from onClick's login
        // redirects; 3 and 4 also have cases here, and codes 7 to 11 and 13 fall through without
        // opening a screen.
        if (!prefs.getString("token", "").equals("")) {
            switch (requestCode) {
                case 1:
                    // 充值
                    String cm = ChannelUtils.getMetaData(getActivity(), "Dream_Reader_CHANNELID");
                    // The uid is read from AccountManager at this point, not from the account
                    // field, which is refreshed only in onResume.
                    String uid = AccountManager.getInstance(getActivity()).getAccount().getString("feature_open_uid");
                    String sign = cm + "YOUR_SIGN_SECRET" + uid;
                    sign = SignUtils.sign(sign);
                    // Query parameters are CDId, phone, sign and cm, the last taken from the
                    // UMENG_CHANNEL meta-data; the same channel is also passed as the "cm" extra
                    // along with the token and title.
                    String url = ApiConfig.BASE_URL + "/topup.htm?CDId=" + cm + "&phone=" + uid + "&sign=" + sign + "&cm=" + ChannelUtils.getMetaData(getActivity(), "UMENG_CHANNEL");
                    startActivity(new Intent(getActivity(), UserInfoActivity.class).putExtra("url", url)
                            .putExtra("cm", ChannelUtils.getMetaData(context, "UMENG_CHANNEL")).putExtra("token", prefs.getString("token", "")).putExtra("extra", R.drawable.ic_my).putExtra("title", R.string.recharge));
                    break;
                case 2:
                    startActivity(new Intent(getActivity(), AccountSafeActivity.class));
                    break;

                case 3:
                    cm = ChannelUtils.getMetaData(getActivity(), "Dream_Reader_CHANNELID");
                    uid = AccountManager.getInstance(getActivity()).getAccount().getString("feature_open_uid");
                    sign = cm + "YOUR_SIGN_SECRET" + uid;
                    sign = SignUtils.sign(sign);
                    url = ApiConfig.BASE_URL + "/topupLog.htm?CDId=" + cm + "&phone=" + uid + "&sign=" + sign + "&cm=" + ChannelUtils.getMetaData(getActivity(), "UMENG_CHANNEL");
                    startActivity(new Intent(getActivity(), UserInfoActivity.class).putExtra("url", url)
                            .putExtra("cm", ChannelUtils.getMetaData(context, "UMENG_CHANNEL")).putExtra("token", prefs.getString("token", ""))
                            .putExtra("title", R.string.recharge_record));
                    break;
                case 4:
                    cm = ChannelUtils.getMetaData(getActivity(), "Dream_Reader_CHANNELID");
                    uid = AccountManager.getInstance(getActivity()).getAccount().getString("feature_open_uid");
                    sign = cm + "YOUR_SIGN_SECRET" + uid;
                    sign = SignUtils.sign(sign);
                    url = ApiConfig.BASE_URL + "/user/myBill.htm?CDId=" + cm + "&phone=" + uid + "&sign=" + sign + "&cm=" + ChannelUtils.getMetaData(getActivity(), "UMENG_CHANNEL");
                    startActivity(new Intent(getActivity(), UserInfoActivity.class).putExtra("url", url)
                            .putExtra("cm", ChannelUtils.getMetaData(context, "UMENG_CHANNEL")).putExtra("token", prefs.getString("token", ""))
                            .putExtra("title", R.string.consumption_record));
                    break;
                case 5:
                    startActivity(new Intent(getActivity(), AccountManagementActivity.class));
                    break;
                case 6:
                    if (prefs.getString("token", "").equals(""))
                        startActivityForResult(new Intent(getActivity(), LoginActivity.class), 6);
                    else
                        startActivity(new Intent(getActivity(), VIPbuyActivity.class)
                                .putExtra("url", ApiConfig.BASE_URL + "/vip/vip")
                                .putExtra("token", prefs.getString("token", ""))
                                .putExtra("title", R.string.vipbuy).putExtra("extra", ""));
                    break;
                case 12:
                    startActivity(new Intent(getActivity(), PersonalInfoActivity.class));
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Each branch that needs a signed-in user checks the token and, when it is empty, opens
        // LoginActivity with a request code that onActivityResult may turn into the intended
        // screen.
        switch (v.getId()) {
            case R.id.head_pic:
            case R.id.name_tv:
            case R.id.login_tv:
            case R.id.login_tips_tv:
                // The token itself is never logged: the message shows "***" when one is stored and
                // nothing otherwise.
                LogUtil.log("WangLin", "AccountManagementFragment onClick with token:" + (prefs.getString("token", "").equals("") ? "" : "***"));
                // The header views also require a loaded account, so a token with a null account
                // still leads to the login screen; this path starts LoginActivity without a
                // request code.
                if (prefs.getString("token", "").equals("") || account == null) {
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                } else {
                    try {
                        startActivity(new Intent(getActivity(),PersonalInfoActivity.class));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.vip_tv:
                // Without a token, request code 6 makes onActivityResult open VIPbuyActivity after
                // login, while with a token this tap opens UserInfoActivity with the same VIP URL.
                if (prefs.getString("token", "").equals(""))
                    startActivityForResult(new Intent(getActivity(), LoginActivity.class), 6);
                else
                    startActivity(new Intent(getActivity(), UserInfoActivity.class)
                            .putExtra("url", ApiConfig.BASE_URL + "/vip/vip")
                            .putExtra("token", prefs.getString("token", ""))
                            .putExtra("title", R.string.vipbuy)
                            .putExtra("extra", ""));
                break;
            case R.id.vip_pay_lay:
                if (prefs.getString("token", "").equals(""))
                    startActivityForResult(new Intent(getActivity(), LoginActivity.class), 6);
                else
                    startActivity(new Intent(getActivity(), UserInfoActivity.class)
                            .putExtra("url", ApiConfig.BASE_URL + "/vip/vip")
                            .putExtra("token", prefs.getString("token", ""))
                            .putExtra("title", R.string.vipbuy)
                            .putExtra("extra", ""));
                break;
            case R.id.recharge_lay:
                if (prefs.getString("token", "").equals(""))
                    startActivityForResult(new Intent(getActivity(), LoginActivity.class), 1);
                else {
                    String cm = ChannelUtils.getMetaData(getActivity(), "Dream_Reader_CHANNELID");
                    // Same signing scheme as loadAccountInfo, applied to the recharge page URL.
                    String uid = AccountManager.getInstance(getActivity()).getAccount().getString("feature_open_uid");
                    String sign = cm + "YOUR_SIGN_SECRET" + uid;
                    sign = SignUtils.sign(sign);
                    String url = ApiConfig.BASE_URL + "/user/recharge?CDId=" + cm + "&phone=" + uid + "&sign=" + sign + "&cm=" + ChannelUtils.getMetaData(getActivity(), "UMENG_CHANNEL");
                    startActivity(new Intent(getActivity(), UserInfoActivity.class).putExtra("url", url)
                            .putExtra("cm", ChannelUtils.getMetaData(getActivity(), "UMENG_CHANNEL")).putExtra("token", prefs.getString("token", ""))
                            .putExtra("title", R.string.recharge)
                            .putExtra("extra", ""));
                }
                break;
            case R.id.ticket_lay:
            case R.id.monthly_ticket_lay:
            case R.id.my_daoju_lay:
                if (prefs.getString("token", "").equals(""))
                    startActivityForResult(new Intent(getActivity(), LoginActivity.class), 7);
                else
                    startActivity(new Intent(getActivity(), MyDaoJuActivity.class));
                break;
            case R.id.account_lay:
                if (prefs.getString("token", "").equals(""))
                    startActivityForResult(new Intent(getActivity(), LoginActivity.class), 5);
                else
                    startActivity(new Intent(getActivity(), AccountManagementActivity.class));
                break;
            // Help and settings open without any login check.
            case R.id.help:
                startActivity(new Intent(getActivity(), HelpActivity.class));
                break;
            case R.id.change_code_lay:
                if (prefs.getString("token", "").equals(""))
                    startActivityForResult(new Intent(getActivity(), LoginActivity.class), 9);
                else
                    startActivity(new Intent(getActivity(), ChangeCodeActivity.class)
                            .putExtra("url", ApiConfig.BASE_URL + "/user/exchange")
                            .putExtra("token", prefs.getString("token", ""))
                            .putExtra("title", R.string.exchange)
                            .putExtra("extra", ""));
                break;
            case R.id.congzhi_record_lay:
                if (prefs.getString("token", "").equals(""))
                    startActivityForResult(new Intent(getActivity(), LoginActivity.class), 10);
                else
                    startActivity(new Intent(getActivity(), CongZhiRecordActivity.class));
                break;
            case R.id.pay_record_lay:
                if (prefs.getString("token", "").equals(""))
                    startActivityForResult(new Intent(getActivity(), LoginActivity.class), 11);
                else
                    startActivity(new Intent(getActivity(), XiaofeiRecordActivity.class));
                break;
            case R.id.invite_lay:
                // Like the header views, sharing needs both a token and a loaded account.
                if(prefs.getString("token", "").equals("")||account==null){
                    startActivityForResult(new Intent(getActivity(), LoginActivity.class), 13);
                }else {
                    startActivity(new Intent(getActivity(),ShareActivity.class));
                }
                break;
            case R.id.account_safe_lay:
                if(prefs.getString("token", "").equals(""))
                    startActivityForResult(new Intent(getActivity(), LoginActivity.class), 2);
                else
                    startActivity(new Intent(getActivity(), AccountSafeActivity.class));
            break;
            case R.id.personal_detials_lay:
                if (prefs.getString("token", "").equals(""))
                    startActivityForResult(new Intent(getActivity(), LoginActivity.class), 12);
                else
                    startActivity(new Intent(getActivity(), PersonalInfoActivity.class));
                break;
            case R.id.myqd_lay:
                if (prefs.getString("token", "").equals(""))
                    startActivityForResult(new Intent(getActivity(), LoginActivity.class), 8);
                else
                    startActivity(new Intent(getActivity(), MyQianDaoActivity.class)
                            .putExtra("url", ApiConfig.BASE_URL + "/user/signin")
                            .putExtra("token", prefs.getString("token", ""))
                            .putExtra("title", R.string.myqd)
                            .putExtra("extra", ""));
                break;
            case R.id.setting_lay:
                startActivity(new Intent(getActivity(), SettingActivity.class));
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across view recreations; inflateView detaches a kept view from
        // its old parent and marks it recycled so BaseFragment does not run initViews again.
        if (rootView == null) {
            rootView = inflateView(inflater, container, R.layout.account_manager_fragment);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.log("onResume");
        // Reloaded on each resume so the screen shows whatever account AccountManager holds now,
        // for example one just saved after logging in.
        account = AccountManager.getInstance(getActivity()).getAccount();
        LogUtil.log("WangLin", "AccountManagementFragment onResume with token:" + (prefs.getString("token", "").equals("") ? "" : "***"));
        LogUtil.log("WangLin", "AccountManagementFragment onResume with account:" + account);
        //在token不为空的情况下，如果account(local)被清除了，token为空
        if (account == null || TextUtils.isEmpty(account.getString("feature_nick_name"))) {
            prefs.putString("token", "");
        }
        LogUtil.log("WangLin", "AccountManagementFragment onResume with token:" + (prefs.getString("token", "").equals("") ? "" : "***"));
        if (prefs.getString("token", "").equals("")) {
            // 初始化用户信息
            headPic.setImageBitmap(null);
            headPic.setImageResource(R.drawable.portrait);
            vipIcon.setVisibility(View.INVISIBLE);
            nameLayout.setVisibility(View.GONE);
            loginText.setVisibility(View.VISIBLE);
            loginTipsText.setVisibility(View.VISIBLE);
            balanceText.setText("0");

        } else {
            //初始化用户信息
            if (account.getInt("feature_vip_level") <= 0) {
                vipIcon.setVisibility(View.INVISIBLE);
                vipText.setText("（去购买VIP吧）");
            } else {
                vipIcon.setVisibility(View.VISIBLE);
                String days = account.getString("feature_vip_days");
                days = TextUtils.isEmpty(days) ? "0" : days;
                vipText.setText(Html.fromHtml("VIP到期：还剩<font color='#ff6e52'>" + days + "</font>天"));
            }
            nameLayout.setVisibility(View.VISIBLE);
            loginText.setVisibility(View.GONE);
            loginTipsText.setVisibility(View.GONE);
            nameText.setText(account.getString("feature_nick_name"));
            String balance = account.getString("feature_balance");
            if (TextUtils.isEmpty(balance)) {
                balanceText.setText("0");
            } else {
                balanceText.setText(balance);
            }
            // The portrait drawable serves as both the loading and the error image for the cached
            // face URL.
            imageLoader.get(account.getString("feature_face_url"),
                    ImageLoader.getImageListener(headPic, R.drawable.portrait, R.drawable.portrait));
            // Cached values shown above are overwritten when handler processes the reply to this
            // request.
            loadAccountInfo();

        }
    }
}
