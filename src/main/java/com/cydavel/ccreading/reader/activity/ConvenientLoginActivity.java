/*
 * Runs a login screen that takes a phone number and SMS code, or a one-key login through the SIM,
 * and may then offer to link or bind accounts. Each request is a signed parameter map handed to a
 * task on a new thread, which replies to one of several Handlers. Those handlers treat what 1 as a
 * JSON reply string and any other value as a network failure, and a head flag of "0" means
 * success. userAccount, phoneNumber and bindType are shared state: the request methods set them
 * before a thread starts, and the handlers read them when its reply arrives.
 */
package com.cydavel.ccreading.reader.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.cydavel.app.BaseContextActivity;
import com.cydavel.carrier.BillingManager;
import com.cydavel.carrier.CarrierCallback;
import com.cydavel.ccreader.R;
import com.cydavel.ccreader.codelib.io.ChannelUtils;
import com.cydavel.ccreader.codelib.io.CmccAuthHelper;
import com.cydavel.ccreader.codelib.io.DeviceInfo;
import com.cydavel.ccreader.codelib.io.NetworkUtils;
import com.cydavel.ccreader.codelib.prefs.PrefsHelper;
import com.cydavel.ccreader.codelib.sim.SimCardReader;
import com.cydavel.ccreader.data.AccountManager;
import com.cydavel.ccreader.data.UserAccount;
import com.cydavel.ccreader.util.AuthFlowCallback;
import com.cydavel.ccreader.util.AuthFlowHelper;
import com.cydavel.ccreader.util.InputValidator;
import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.task.AssociatedAccountTask;
import com.cydavel.ccreading.reader.task.CheckPhoneTask;
import com.cydavel.ccreading.reader.task.CheckUserTask;
import com.cydavel.ccreading.reader.task.FacilityTask;
import com.cydavel.ccreading.reader.task.NewUserFreeReadTask;
import com.cydavel.ccreading.reader.task.SendMessageAppTask;
import com.cydavel.ccreading.reader.utils.DensityUtils;
import com.cydavel.ccreading.reader.utils.LogUtil;
import com.cydavel.ccreading.reader.utils.LoginHelper;
import com.cydavel.ccreading.reader.utils.MessageHelper;
import com.cydavel.codelib.crypto.hash.SignUtils;
import com.cydavel.graphics.BackgroundView;
import com.zhy.m.permission.MPermissions;
import com.zhy.m.permission.PermissionDenied;
import com.zhy.m.permission.PermissionGrant;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 登录界面类
 */
public class ConvenientLoginActivity extends BaseContextActivity implements View.OnClickListener {

    private EditText phoneEdit;
    private EditText smsCodeEdit;
    /**
     * Its tag holds the seconds left in the resend countdown as an Integer, and 0 means no
     * countdown is running; the text watcher enables the view only while the tag is 0.
     */
    private TextView getSmsCodeView;
    /**
     * Counts down one second per message; it is created in initViews, so startSmsCountdown depends
     * on initViews having run.
     */
    private Handler countdownHandler;

    /**
     * Created in initViews; the reply handlers dismiss it on their success, failure and
     * parse-error paths.
     */
    private Dialog loadingDialog;
    private MessageHelper dialogHelper;
    private PrefsHelper prefStore;

    /**
     * Account built up by the current request: loginWithPassword and associateAccount replace it
     * with a new account, one-key login page 1 loads the current one, and the reply handlers fill
     * in its fields before saving it.
     */
    private UserAccount userAccount;
    private AccountManager accountManager;

    /**
     * Stored by requestPhoneBinding so that associateHandler knows the number and whether the bind
     * came from the associate dialog (1) or from the device-number path (3).
     */
    private String phoneNumber;
    private int bindType;

    /**
     * Kept as fields so their own button listeners can dismiss them; loginHandler also checks
     * associateDialog and finishes the screen if a reply arrives while it is showing.
     */
    private AlertDialog associateDialog;
    private AlertDialog boundDialog;
    private AlertDialog phoneAuthDialog;

    /**
     * Chooses what the text watcher accepts: 1 means phone only, 2 means email only, and any other
     * value means either; it starts at 0.
     */
    private int accountType = 0;
    private boolean pendingFlag = false;

    /**
     * Handles replies from CheckUserTask and FacilityTask. On flag "0" with content, it copies
     * profile, balance, token and phone into userAccount and saves the account. It then shows the
     * bind dialog when content.page is 3, or finishes with RESULT_OK otherwise.
     */
    Handler loginHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            LogUtil.log("查看loginHandler" + msg.what);
            // A reply that arrives after the screen has started finishing is dropped before it
            // stores a token, so a late login reply never leaves one behind.
            if(isFinishing()){
                return;
            }
            switch(msg.what) {
                case 1:
                    try {
                        // With what 1, msg.obj is the raw reply string; a missing head or flag
                        // makes getJSONObject or getString throw JSONException, which the catch
                        // below turns into an error toast.
                        JSONObject jsonObject = new JSONObject((String)msg.obj);
                        JSONObject head = jsonObject.getJSONObject("head");
                        String flag = head.getString("flag");
                        if(flag.equals("0")) {
                            JSONObject content = jsonObject.optJSONObject("content");
                            if(content == null) {
                                Toast.makeText(ConvenientLoginActivity.this, "返回数据错误！", Toast.LENGTH_LONG).show();
                            }else {
                                Toast.makeText(ConvenientLoginActivity.this, "登入成功，开启文学世界的穿越之旅", Toast.LENGTH_LONG).show();

                                // A missing user or wallet only shows an error toast; the
                                // remaining fields are still stored and the account is still
                                // saved.
                                JSONObject user = content.optJSONObject("user");
                                if(null == user) {
                                    Toast.makeText(ConvenientLoginActivity.this, "返回数据错误！", Toast.LENGTH_LONG).show();
                                }else {
                                    userAccount.setProperty("feature_user_id", user.optString("userId"));
                                    userAccount.setProperty("feature_nick_name", user.optString("userNickname"));
                                    userAccount.setProperty("feature_face_url", user.optString("userBigImage"));
                                    // Sex becomes "1" only when the server text equals the male
                                    // character; any other value, including the empty string
                                    // optString returns for a missing key, becomes "0".
                                    userAccount.setProperty("feature_sex", "男".equals(user.optString("userSex")) ? "1" : "0");
                                    userAccount.setProperty("feature_email", user.optString("userMail"));
                                }

                                JSONObject wallet = content.optJSONObject("wallet");
                                if(null == wallet) {
                                    Toast.makeText(ConvenientLoginActivity.this, "返回数据错误！", Toast.LENGTH_LONG).show();
                                }else {
                                    userAccount.setProperty("feature_balance", wallet.optString("money"));
                                }


                                String token = content.optString("token");
                                // optString returns "" when token is absent, so a missing token
                                // leaves any previously stored token in place.
                                if(!token.equals("")) {
                                    prefStore.putString("token", token);
                                }

                                // The phone is read from the user object; with no user the number
                                // is null, and the carrier check and phone field are skipped.
                                String phoneNumber = null == user ? null : user.optString("userPhone");
                                if(!TextUtils.isEmpty(phoneNumber)){
                                    userAccount.setProperty("feature_phone_num", phoneNumber);

                                    // The carrier check result goes into the global
                                    // ApiConfig.cmccLogin; the account then stores true only when
                                    // that result is 1.
                                    ApiConfig.cmccLogin = CmccAuthHelper.checkCmccLogin( SimCardReader.readSimInfo(ConvenientLoginActivity.this),
                                            NetworkUtils.getNetworkOperator(ConvenientLoginActivity.this),
                                            phoneNumber );
                                    userAccount.setProperty("feature_cmcc_login", ApiConfig.cmccLogin == 1);
                                }

                                accountManager.saveAccount(userAccount);
                                // The last-login phone preference is taken from the open uid that
                                // the request stored, not from the server reply.
                                prefStore.putString("login_phonenum", userAccount.getProperty("feature_open_uid"));

                                // optInt yields 0 when page is missing, so only an explicit 3
                                // keeps the screen open for binding.
                                int page = content.optInt("page");
                                if(page == 3){ //需要绑定
                                    showBoundAccountDialog();
                                } else {
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            }
                        }else {
                            Toast.makeText(ConvenientLoginActivity.this, "用户名或密码错误,请重新输入！", Toast.LENGTH_LONG).show();
                        }
                    }catch (JSONException e) {
                        Toast.makeText(ConvenientLoginActivity.this, "登录出错,请稍后再试!", Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                    // Runs after every what-1 outcome, including parse errors. If the associate
                    // dialog is still showing, the screen then finishes whatever the reply said.
                    loadingDialog.dismiss();
                    if(associateDialog != null && associateDialog.isShowing() && !isFinishing() ){
                        finish();
                    }
                    break;
                default:
                    // Any what other than 1 is treated as a network failure and shown in a message
                    // dialog.
                    dialogHelper.show("网络连接失败，请稍后再试!");
                    loadingDialog.dismiss();
                    if(associateDialog != null && associateDialog.isShowing()){
                        finish();
                    }
                    break;
            }
        };
    };
    /**
     * Handles AssociatedAccountTask replies started by requestPhoneBinding. On success, a type-3
     * bind also records the bound phone, the carrier flag and the verified flag. Every success
     * then marks the account merged and saves it. A phone-type account goes on to device binding,
     * whose reply arrives in loginHandler, and any other type finishes at once.
     */
    Handler associateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LogUtil.log("associateHandler"+msg.obj);
            if(isFinishing()){
                return;
            }
            switch(msg.what) {
                case 1:
                    try {
                        JSONObject jsonObject = new JSONObject((String)msg.obj);
                        JSONObject head = jsonObject.getJSONObject("head");
                        String flag = head.getString("flag");
                        if(flag.equals("0")){
                            Toast.makeText(ConvenientLoginActivity.this, "关联成功，开启文学世界的穿越之旅", Toast.LENGTH_LONG).show();
                            if(bindType == 3){
                                userAccount.setProperty("feature_phone_num", phoneNumber);

                                ApiConfig.cmccLogin = CmccAuthHelper.checkCmccLogin(SimCardReader.readSimInfo(ConvenientLoginActivity.this),
                                        NetworkUtils.getNetworkOperator(ConvenientLoginActivity.this),
                                        phoneNumber);
                                userAccount.setProperty("feature_cmcc_login", ApiConfig.cmccLogin == 1);
                                userAccount.setProperty("feature_phone_verified", true);
                            }
                            // The merge flag and the save happen for both bind types, after the
                            // optional phone fields are set.
                            userAccount.setProperty("feature_merge", 1);
                            accountManager.saveAccount(userAccount);
                            // The loading dialog is left up on this path; for phone accounts,
                            // loginHandler dismisses it when the device-binding reply arrives.
                            if(userAccount.getType().equals("ACCOUNT_TYPE_PHONE")){
                                bindDeviceAccount(userAccount);
                            } else {
                                finish();
                            }
                        }else{
                            // On failure, the server's desc text is shown, with a fixed message
                            // used when desc is absent.
                            loadingDialog.dismiss();
                            Toast.makeText(
                                    ConvenientLoginActivity.this,
                                    head.optString("desc", "关联失败！"),
                                    Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        dialogHelper.show("数据解析错误!");
                        loadingDialog.dismiss();
                    }
                    break;
                default:
                    dialogHelper.show("网络连接失败，请稍后再试!");
                    loadingDialog.dismiss();
                    break;
            }
        }
    };

    /**
     * Registers this device with the account's open uid, sending the facility id, the channel id
     * and the SIM info when a SIM reading is non-null. The sign covers the channel id, a fixed
     * salt string and the open uid. The reply goes to loginHandler, so it passes through the same
     * parse-and-save path as a login.
     */
    private void bindDeviceAccount(UserAccount account){
        String channelId = ChannelUtils.getMetaData(this,
                "Dream_Reader_CHANNELID");
        ConcurrentHashMap<String, String> map = new ConcurrentHashMap<String, String>();
        map.put("phone", account.getProperty("feature_open_uid"));
        map.put("facility", DeviceInfo.getFacility(this));
        String sim = SimCardReader.readSimInfo(this);
        if(sim!=null){
            map.put("sim", sim);
        }
        map.put("CDId", channelId);
        map.put("sign", SignUtils.sign(channelId + "YOUR_SIGN_SALT" + account.getProperty("feature_open_uid")));
        new Thread(new FacilityTask(this, loginHandler, map)).start();
    }

    /**
     * Used for one-key login page 2. It fills the phone field with the given number and locks it,
     * and the user types only a password. Login sends both through associateAccount with the flag
     * "associated", and close and skip both dismiss the dialog and end the screen.
     */
    private void showPhoneAuthDialog(String phoneNum){
        View view = View.inflate(this, R.layout.dialog_phone_authentication, null);
        view.findViewById(R.id.delete_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneAuthDialog.dismiss();
                finish();
            }
        });
        final EditText accountEt = (EditText)view.findViewById(R.id.account_et);
        accountEt.setText(phoneNum);
        accountEt.setEnabled(false);
        final EditText passwordEt = (EditText)view.findViewById(R.id.password_et);
        ToggleButton passwordToggle = (ToggleButton)view.findViewById(R.id.password_toggle);
        passwordToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    // Checked shows the password as plain text, and unchecked hides it again.
                    passwordEt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }else{
                    passwordEt.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                // Keeps the caret at the end of the text after the display switches between hidden
                // and plain.
                passwordEt.setSelection(passwordEt.getText().length());
            }
        });

        view.findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String userName = accountEt.getText().toString();
                String userPw = passwordEt.getText().toString();
                associateAccount(userName, userPw, "associated");
            }
        });
        view.findViewById(R.id.skip_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneAuthDialog.dismiss();
                finish();
            }
        });
        // The dialog is pinned to the top at y 150, is 12 px narrower than the screen, and has 80%
        // opacity; the bound and associate dialogs use the same layout values.
        phoneAuthDialog = new AlertDialog.Builder(this, R.style.activity_dialog_style )
                .setView(view)
                .create();
        Window window = phoneAuthDialog.getWindow();
        window.setGravity(Gravity.TOP);
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics); // 获取屏幕宽、高用
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = metrics.widthPixels - 12;
        lp.y = 150;
        lp.alpha = 0.8f;
        window.setAttributes(lp);
        phoneAuthDialog.show();
    }

    /**
     * Starts a login from the main form, with the SMS code field value passed as the password. It
     * creates a new base-type userAccount whose open uid is the typed name, and sends device
     * details with a sign over the channel id, the salt, the name and the password. The reply goes
     * to loginResultHandler. Empty input only shows a toast and sends nothing.
     */
    private void loginWithPassword(String username, String password){
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            Toast.makeText(this, "邮箱/手机号和密码不能为空！",
                    Toast.LENGTH_LONG).show();
        } else {
            // The account is created before the thread starts because loginResultHandler writes
            // the reply fields into it.
            userAccount = accountManager.createAccount("ACCOUNT_TYPE_BASE_ACCOUNT");
            userAccount.setProperty("feature_open_uid", username);
            loadingDialog.show();
            String channelId = ChannelUtils.getMetaData(this,
                    "Dream_Reader_CHANNELID");
            ConcurrentHashMap<String, String> map = new ConcurrentHashMap<String, String>();
            map.put("phone", username);
            map.put("sysPassword", password);
            map.put("CDId", channelId);
            map.put("regisFlag", "1");
            map.put("captcha", password);
            map.put("imei", DeviceInfo.getImei(this));
            map.put("resolution", DeviceInfo.getResolution(this));
            map.put("osVersion", DeviceInfo.getOsVersion());
            map.put("phoneModel", DeviceInfo.getPhoneModel());
            map.put("mobileManufacturer", DeviceInfo.getManufacturer());
            map.put("GPU", BackgroundView.gpuInfo);
            map.put("facility", DeviceInfo.getFacility(this) );
            map.put( "sign", SignUtils.sign(channelId + "YOUR_SIGN_SALT" + username + password ) );
            new Thread(new CheckPhoneTask(this, loginResultHandler, map)).start();
        }
    }

    /**
     * Sends a link or bind request for the given number and password. Type 1 comes from the
     * associate dialog, and type 3 comes from the device-number path with an empty password. The
     * number and type are stored in fields before the thread starts because associateHandler reads
     * them when the reply arrives. Nothing is sent once the screen is finishing.
     */
    private void requestPhoneBinding( String phoneNumber, final String pwd, final int bindType ){
        if(isFinishing()){
            return;
        }
        loadingDialog.show();
        this.phoneNumber = phoneNumber;
        this.bindType = bindType;
        String channelId = ChannelUtils.getMetaData(this, "Dream_Reader_CHANNELID");
        ConcurrentHashMap<String, String> map = new ConcurrentHashMap<String, String>();
        map.put("phone", phoneNumber);
        map.put("password", pwd);
        map.put("type", bindType + "");
        String sim = SimCardReader.readSimInfo(this);
        if(sim != null){
            map.put("sim", sim);
        }
        map.put("facility", DeviceInfo.getFacility(this));
        map.put("CDId", channelId);
        map.put("sign", SignUtils.sign(channelId + "YOUR_SIGN_SALT" + phoneNumber + pwd));
        new Thread( new AssociatedAccountTask(this, associateHandler, map )).start();
    }

    /**
     * Logs in an existing account for linking. Only the password is checked for emptiness, since
     * the name may come from a locked field. It creates a new phone-type userAccount with the name
     * as its open uid and sends flag as the associated parameter; the reply goes to loginHandler.
     */
    private void associateAccount(final String userName, final String userPw, String flag){
        if (TextUtils.isEmpty(userPw)) {
            Toast.makeText(this, "密码不能为空！",  Toast.LENGTH_LONG).show();
        } else {
            loadingDialog.show();
            userAccount = accountManager.createAccount("ACCOUNT_TYPE_PHONE");
            userAccount.setProperty("feature_open_uid", userName);
            String channelId = ChannelUtils.getMetaData(this,
                    "Dream_Reader_CHANNELID");
            ConcurrentHashMap<String, String> map = new ConcurrentHashMap<>();
            map.put("phone", userName);
            map.put("password", userPw);
            map.put("facility", DeviceInfo.getFacility(this));
            map.put("associated", flag);
            map.put("CDId", channelId);
            map.put("sign", SignUtils.sign(channelId + "YOUR_SIGN_SALT" + userName + userPw));
            new Thread(new CheckUserTask(this, loginHandler, map)).start();
        }
    }

    /**
     * Creates the preference, message and loading-dialog helpers, wires the click listeners and
     * the countdown, and attaches one text watcher to both inputs. It must run before any click or
     * reply is handled, because prefStore, loadingDialog, countdownHandler and accountManager are
     * all created here.
     */
    private void initViews() {
        prefStore = new PrefsHelper(this);
        dialogHelper = new MessageHelper(this);
        loadingDialog = dialogHelper.createLoadingDialog("正在登录中");

        phoneEdit = (EditText) findViewById(R.id.login_phone_edittext);
        smsCodeEdit = (EditText) findViewById(R.id.login_smspass_et);
        getSmsCodeView = (TextView)findViewById(R.id.getsmscode_tv);
        findViewById(R.id.control_close).setOnClickListener(this);
        findViewById(R.id.login_button).setOnClickListener(this);
        findViewById(R.id.login_button_one_key_binding).setOnClickListener(this);
        findViewById(R.id.reset_tv).setOnClickListener(this);
        findViewById(R.id.register_tv).setOnClickListener(this);
        // Tag 0 means no countdown is running, which the watcher requires before it enables the
        // button.
        getSmsCodeView.setTag(0);
        getSmsCodeView.setOnClickListener(this);

        // Each message's what is the number of seconds left. A non-zero value is shown and
        // schedules what - 1 one second later, and 0 restores the button. Starting from 60, the
        // text runs 60s, 59s down to 1s, and the button is re-enabled about 60 seconds later.
        countdownHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case 0:
                        getSmsCodeView.setEnabled(true);
                        getSmsCodeView.setText("获取验证码");
                        getSmsCodeView.setTag(msg.what);
                        break;
                    default:
                        sendEmptyMessageDelayed(msg.what - 1, 1000);
                        getSmsCodeView.setText(msg.what + "s后可重新发送");
                        getSmsCodeView.setTag(msg.what);
                        break;
                }

                super.handleMessage(msg);
            }
        };

        // Enables the get-code button only when the phone field holds a value valid for
        // accountType and no countdown is running. It runs on a change in either field, but it
        // reads only the phone field.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                String uName = phoneEdit.getText().toString().trim();
                boolean canSubmit = false;
                if (accountType == 1) {
                    canSubmit = InputValidator.isValidPhone(uName);
                } else if (accountType == 2) {
                    canSubmit = InputValidator.isValidEmail(uName);
                } else {
                    // The non-short-circuit | evaluates both checks, and the result equals ||:
                    // either a valid phone or a valid email passes.
                    canSubmit = InputValidator.isValidPhone(uName)
                            | InputValidator.isValidEmail(uName);
                }

                getSmsCodeView
                        .setEnabled(canSubmit
                                && (Integer) getSmsCodeView.getTag() == 0);
            }
        };
        phoneEdit.addTextChangedListener(watcher);
        smsCodeEdit.addTextChangedListener(watcher);
        accountManager = AccountManager.getInstance(this);

    }

    /**
     * Handles SendMessageAppTask replies. Flag "0" starts the 60-second countdown, and any other
     * flag shows a wrong-number toast. It never touches the loading dialog, which this request
     * does not show.
     */
    private Handler smsHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            LogUtil.log("查看"+""+msg.obj);
            if(isFinishing()){
                return;
            }
            switch(msg.what) {
                case 1:
                    try {
                        JSONObject jsonObject = new JSONObject((String)msg.obj);
                        JSONObject head = jsonObject.getJSONObject("head");
                        String flag = head.getString("flag");
                        LogUtil.log("登录:" + flag);
                        if(flag.equals("0")) {
                            Toast.makeText(ConvenientLoginActivity.this, "发送验证码成功!", Toast.LENGTH_LONG).show();
                            startSmsCountdown();
                        }else {
                            Toast.makeText(ConvenientLoginActivity.this, "请输入正确的手机号!", Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(ConvenientLoginActivity.this, "数据解析错误!", Toast.LENGTH_LONG).show();

                    }
                    break;
                default:
                    dialogHelper.show("获取验证码连接失败，请稍后再试!");
                    break;
            }
        };
    };
    /**
     * Handles replies to loginWithPassword. Success fills userAccount as loginHandler does, but it
     * skips a missing wallet without a toast and takes the phone from content.userName. After
     * saving, it requests the new-user offer from NewUserFreeReadTask, whose reply goes to
     * successHandler, so the screen stays open until that reply arrives.
     */
    private Handler loginResultHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            LogUtil.log("查看"+""+msg.what);
            if(isFinishing()){
                return;
            }
            switch(msg.what) {
                case 1:
                    try {
                        JSONObject jsonObject = new JSONObject((String)msg.obj);
                        JSONObject head = jsonObject.getJSONObject("head");
                        String flag = head.getString("flag");
                        LogUtil.log("登录:" + flag);
                        if(flag.equals("0")) {
                            JSONObject content = jsonObject.optJSONObject("content");
                            if(null == content) {
                                Toast.makeText(ConvenientLoginActivity.this, "返回数据错误！", Toast.LENGTH_LONG).show();
                            }else {
                                Toast.makeText(ConvenientLoginActivity.this, "登录成功!", Toast.LENGTH_LONG).show();
                                JSONObject user = content.optJSONObject("user");
                                if(null == user) {
                                    Toast.makeText(ConvenientLoginActivity.this, "返回数据错误！", Toast.LENGTH_LONG).show();
                                }else {
                                    userAccount.setProperty("feature_user_id", user.optString("userId"));
                                    userAccount.setProperty("feature_nick_name", user.optString("userNickname"));
                                    userAccount.setProperty("feature_face_url", user.optString("userBigImage"));
                                    userAccount.setProperty("feature_sex", "男".equals(user.optString("userSex")) ? "1": "0");
                                    userAccount.setProperty("feature_email", user.optString("userMail"));
                                }

                                JSONObject wallet = content.optJSONObject("wallet");
                                if(null != wallet) {
                                    userAccount.setProperty("feature_balance", wallet.optString("money"));
                                }

                                String token = content.optString("token");
                                if(!token.equals("")) {
                                    prefStore.putString("token", token);
                                }

                                // Here the phone comes from content.userName rather than the user
                                // object; an empty value skips the carrier check.
                                String phoneNumber = content.optString("userName");
                                if(!TextUtils.isEmpty(phoneNumber)){
                                    userAccount.setProperty("feature_phone_num", phoneNumber);
                                    ApiConfig.cmccLogin = CmccAuthHelper.checkCmccLogin(
                                            SimCardReader.readSimInfo(ConvenientLoginActivity.this),
                                            NetworkUtils.getNetworkOperator(ConvenientLoginActivity.this),
                                            phoneNumber);
                                    userAccount.setProperty("feature_cmcc_login", ApiConfig.cmccLogin == 1);
                                }

                                accountManager.saveAccount(userAccount);

                                String channelId = ChannelUtils.getMetaData(ConvenientLoginActivity.this,
                                        "Dream_Reader_CHANNELID");
                                ConcurrentHashMap<String, String> map = new ConcurrentHashMap<String, String>();
                                map.put("CDId", channelId);
                                // The offer request sends only the channel id and runs after the
                                // account is saved.
                                new Thread(new NewUserFreeReadTask(ConvenientLoginActivity.this, successHandler, map)).start();
                            }
                        }else{
                            // optString with a null fallback returns null only when desc is
                            // missing, which selects the generic failure text.
                            String fail = head.optString("desc", null);
                            if(null == fail) {
                                Toast.makeText(ConvenientLoginActivity.this, "未知原因失败", Toast.LENGTH_LONG).show();
                            }else {
                                Toast.makeText(ConvenientLoginActivity.this, fail, Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (JSONException e) {
                        // A parse error here is only logged, with no toast; the loading dialog is
                        // still dismissed below.
                        e.printStackTrace();
                    }
                    loadingDialog.dismiss();
                    break;
                default:
                    dialogHelper.show("网络连接失败，请稍后再试!");
                    loadingDialog.dismiss();
                    break;
            }
        };
    };
    /**
     * Ends the login flow after the free-read request. Flag "0" shows a non-cancelable 100 dp
     * dialog whose OK button finishes the screen. Any other flag, or a network failure, finishes
     * after a 2-second delay, and a parse error finishes at once. Every path sets RESULT_OK, since
     * the login itself had already succeeded before this request.
     */
    private Handler successHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            LogUtil.log("查看"+""+msg.obj);
            if(isFinishing()){
                return;
            }
            switch(msg.what) {
                case 1:
                    try {
                        JSONObject jsonObject = new JSONObject((String)msg.obj);
                        JSONObject head = jsonObject.getJSONObject("head");
                        String flag = head.getString("flag");
                        LogUtil.log("登录:" + flag);
                        if(flag.equals("0")) {
                            LayoutInflater inflater = LayoutInflater.from(ConvenientLoginActivity.this);
                            final Dialog dialog = new Dialog(ConvenientLoginActivity.this, R.style.cust_dialog  );
                            // 对话框宽高
                            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                            params.width = DensityUtils.dpToPx( 100 );
                            params.height =DensityUtils.dpToPx( 100 );
                            dialog.getWindow().setAttributes(params);
                            View view = inflater.inflate(R.layout.custom_dialog, null);
                            TextView btnOK = (TextView)view.findViewById(R.id.btn_OK);
                            btnOK.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            });
                            // Passing params again to setContentView keeps the content at the 100
                            // dp size set on the window above.
                            dialog.setContentView(view, params);
                            dialog.setCancelable(false);
                            dialog.show();
                        }else{
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            }, 2000);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        setResult(RESULT_OK);
                        finish();
                    }
                    loadingDialog.dismiss();
                    break;
                default:
                    dialogHelper.show("网络连接失败，请稍后再试!");
                    loadingDialog.dismiss();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setResult(RESULT_OK);
                            finish();
                        }
                    }, 2000);
                    break;
            }
        };
    };

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        if( resultCode == RESULT_OK ){
            if( requestCode == 0 ){
                finish();
            }else {
                super.onActivityResult( requestCode, resultCode, data );
            }
        }
    }

    /**
     * Sends a code request only when the typed name is non-empty and a valid phone; otherwise it
     * shows a toast. The sign is built from the typed name, an underscore and a key read from
     * preferences. The reply goes to smsHandler.
     */
    private void requestSmsCode() {
        String username = phoneEdit.getText().toString();
        if (!TextUtils.isEmpty(username)) {
            if (InputValidator.isValidPhone(username)) {
                ConcurrentHashMap<String, String> map = new ConcurrentHashMap<String, String>();
                String channelId = ChannelUtils.getMetaData(this, "Dream_Reader_CHANNELID");
                String md5Key = prefStore.getString("md5hash_tool", "");
                if(md5Key == null){
                    md5Key = "0";
                }
                map.put("phone", phoneEdit.getText().toString().trim());
                map.put("CDId", channelId);
                map.put("sign", SignUtils.sign(username + "_" + md5Key));
                new Thread(new SendMessageAppTask(this, smsHandler, map)).start();
            } else {
                Toast.makeText(this,
                        "请重新输入账户/手机号码!",
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(ConvenientLoginActivity.this, "账户不能为空!",  Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Disables the button at once and starts the countdown at 60; countdownHandler re-enables it
     * when the count reaches 0.
     */
    private void startSmsCountdown(){
        getSmsCodeView.setEnabled(false);
        countdownHandler.sendEmptyMessage(60);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conven_login);
        // A 1x1 BackgroundView is added next to the layout; loginWithPassword later sends
        // BackgroundView.gpuInfo as its GPU parameter.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(1, 1);
        addContentView(new BackgroundView(this), params);
        initViews();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.control_close:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.getsmscode_tv:
                requestSmsCode();
                break;
            case R.id.login_button_one_key_binding:
                String loginToken = prefStore.getString("token", "");
                if(loginToken.equals("")){
                    MPermissions.requestPermissions(this, 102, Manifest.permission.SEND_SMS);
                }else{
                    Toast.makeText(this, "您已经登录,无需再登录", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.login_button:
                String phone = phoneEdit.getText().toString().trim();
                String smsCode = smsCodeEdit.getText().toString().trim();
                loginWithPassword( phone, smsCode );
                break;
            case R.id.reset_tv:
                Intent resetIntent = new Intent(ConvenientLoginActivity.this,
                        ResetActivity.class);
                startActivity(resetIntent);
                break;
            case R.id.register_tv:
                startActivityForResult( new Intent( this  , RegisterActivity.class), 0 );
                break;
            default:
                break;
        }
    }

    @PermissionGrant(102)
    public void onOneKeyLoginGranted(){
        if(SimCardReader.readSimInfo(this) == null){
            Toast.makeText(ConvenientLoginActivity.this, "请插入SIM卡!", Toast.LENGTH_SHORT).show();
            return;
        }
        LoginHelper.start(this, new LoginHelper.LoginCallback() {
            @Override
            public void onLoginSuccess(String phone, int page) {
                // The number is recorded as the last login phone before branching on the page.
                prefStore.putString("login_phonenum", phone);
                if(page == 1){
                    userAccount = accountManager.getCurrentAccount();
                    showAssociateDialog();
                }else if(page == 2) {
                    showPhoneAuthDialog(phone);
                }else{
                    finish();
                }
            }
        });
    }

    @PermissionDenied(102)
    public void onOneKeyLoginDenied() {
        Toast.makeText(ConvenientLoginActivity.this, "一键登录需要允许发送短信！", Toast.LENGTH_LONG).show();
    }

    @PermissionGrant(103)
    public void onBindPhoneGranted(){
        if(SimCardReader.readSimInfo(this) == null){
            Toast.makeText(this, "请插入SIM卡!", Toast.LENGTH_SHORT).show();
            return;
        }
        loadingDialog.show();
        BillingManager.fetchPhoneNumber(this, new CarrierCallback() {
            @Override
            public void onError( int resultCode ) {
                loadingDialog.dismiss();
                Toast.makeText(ConvenientLoginActivity.this, "本机号码获取失败！", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(JSONObject data, String phoneNum) {
                if(TextUtils.isEmpty(phoneNum)){
                    loadingDialog.dismiss();
                    Toast.makeText(ConvenientLoginActivity.this, "绑定失败，请稍后再试！", Toast.LENGTH_LONG).show();
                } else {
                    requestPhoneBinding(phoneNum, "", 3);
                }
            }

            @Override
            public void onFailure(JSONObject data) {
                loadingDialog.dismiss();
                Toast.makeText(ConvenientLoginActivity.this, "本机号码获取失败！", Toast.LENGTH_LONG).show();
            }
        });
    }

    @PermissionDenied(103)
    public void onBindPhoneDenied() {
        Toast.makeText(ConvenientLoginActivity.this, "绑定本机号码需要允许发送短信！", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        MPermissions.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    /**
     * Shown when a login reply has page 3. Bind starts the auth flow and, on result 1, requests
     * SEND_SMS with code 103. Close, skip and the back-button cancel all end the screen.
     */
    private void showBoundAccountDialog(){
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_bound_account, null);
        view.findViewById(R.id.iv_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boundDialog.dismiss();
                finish();
            }
        });
        view.findViewById(R.id.bound).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AuthFlowHelper.requestAuth(ConvenientLoginActivity.this, new AuthFlowCallback() {
                    @Override
                    public void onResult(int resultCode) {
                        switch (resultCode){
                            case 1:
                                MPermissions.requestPermissions( ConvenientLoginActivity.this, 103, Manifest.permission.SEND_SMS );
                                break;
                            default:
                                break;
                        }
                    }
                });
            }
        });
        view.findViewById(R.id.skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boundDialog.dismiss();
                finish();
            }
        });
        boundDialog = new AlertDialog.Builder(this, R.style.activity_dialog_style )
                .setView(view)
                .create();

        boundDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                finish();
            }
        });
        Window window = boundDialog.getWindow();
        window.setGravity(Gravity.TOP);
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics); // 获取屏幕宽、高用
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = metrics.widthPixels - 12;
        lp.y = 150;
        lp.alpha = 0.8f;
        window.setAttributes(lp);
        boundDialog.show();
    }

    /**
     * Offered after one-key login page 1 to link another account. Both fields are trimmed and must
     * be non-empty, and requestPhoneBinding then sends them with type 1, with associateHandler
     * handling the reply. A touch outside does not close the dialog, while back cancels it and
     * ends the screen.
     */
    private void showAssociateDialog(){
        View view = View.inflate(this, R.layout.dialog_associate_account, null);
        view.findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                associateDialog.dismiss();
                finish();
            }
        });
        final EditText accountEt = (EditText) view.findViewById(R.id.account_et);
        final EditText passwordEt = (EditText) view.findViewById(R.id.password_et);
        ToggleButton passwordToggle = (ToggleButton) view.findViewById(R.id.password_toggle);
        passwordToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    passwordEt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    passwordEt.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                passwordEt.setSelection(passwordEt.getText().length());
            }
        });

        view.findViewById(R.id.associate_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String userName = accountEt.getText().toString().trim();
                String userPw = passwordEt.getText().toString().trim();
                if(TextUtils.isEmpty(userName) || TextUtils.isEmpty(userPw)){
                    Toast.makeText(ConvenientLoginActivity.this, "电话号码或密码不能为空！",  Toast.LENGTH_LONG).show();
                }else {
                    requestPhoneBinding(userName, userPw, 1);
                }
            }
        });
        view.findViewById(R.id.skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                associateDialog.dismiss();
                finish();
            }
        });
        associateDialog = new AlertDialog.Builder(this, R.style.activity_dialog_style )
                .setView(view)
                .create();
        associateDialog.setCanceledOnTouchOutside(false);
        associateDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                finish();
            }
        });
        Window window = associateDialog.getWindow();
        window.setGravity(Gravity.TOP);
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics); // 获取屏幕宽、高用
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = metrics.widthPixels - 12;
        lp.y = 150;
        lp.alpha = 0.8f;
        window.setAttributes(lp);
        associateDialog.show();
    }
}
