/*
 * Registers a new account from a phone number or mail address, a text-message code and a password,
 * then signs the user in and asks for the new-user free reading grant. Text watchers keep the code
 * link and submit button enabled only while the fields pass the checks, and a handler-driven
 * countdown blocks repeat code requests. Each request runs its task on a plain thread, and the
 * reply comes back as a Message to one of three handlers, where what == 1 carries a JSON string
 * and a head.flag of "0" means success. The registration reply fills the account store and then
 * starts the free-read task, whose handler closes the screen with RESULT_OK.
 */
package com.cydavel.ccreading.reader.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.cydavel.app.BaseContextActivity;
import com.cydavel.ccreader.R;
import com.cydavel.ccreader.codelib.io.CmccAuthHelper;
import com.cydavel.ccreader.codelib.io.ChannelUtils;
import com.cydavel.ccreader.codelib.io.DeviceInfo;
import com.cydavel.ccreader.codelib.io.NetworkUtils;
import com.cydavel.ccreader.codelib.prefs.PrefsHelper;
import com.cydavel.ccreader.codelib.sim.SimCardReader;
import com.cydavel.ccreader.data.AccountManager;
import com.cydavel.ccreader.data.UserAccount;
import com.cydavel.ccreader.util.InputValidator;
import com.cydavel.ccreading.reader.data.GlobalData;
import com.cydavel.ccreading.reader.task.NewUserFreeReadTask;
import com.cydavel.ccreading.reader.task.PhoneRegisterTask;
import com.cydavel.ccreading.reader.task.SendMessageAppTask;
import com.cydavel.ccreading.reader.utils.DensityUtils;
import com.cydavel.ccreading.reader.utils.LogUtil;
import com.cydavel.ccreading.reader.utils.MessageHelper;
import com.cydavel.codelib.crypto.hash.SignUtils;
import com.cydavel.graphics.BackgroundView;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseContextActivity implements
        View.OnClickListener {
    private TextView codeTv;
    private EditText phoneEt;
    private EditText codeEt;
    private Button submitBtn;
    private EditText passwordEt;
    private Handler countdownHandler;
    private MessageHelper messageHelper;
    /**
     * Selects which check the watcher applies to the account field: 1 allows mail only, 2 allows
     * phone only, and any other value allows either.
     */
    private int accountType = 0;
    /**
     * Preference store that the code request reads its hash value from and that a successful
     * registration writes the token to.
     */
    private PrefsHelper dataStore;
    private View passLayout;
    private Dialog progressDialog;
    private AccountManager accountManager;
    /**
     * Base account record that the submit click fills with the typed account; registerHandler adds
     * the server's user data to the same object and saves it, so a submit must come before any
     * registration reply.
     */
    private UserAccount featureStore;

    /**
     * Must run after setContentView, because every view here is looked up by id in the inflated
     * layout.
     */
    private void initViews() {
        messageHelper = new MessageHelper(this);
        progressDialog = messageHelper.createDialog("正在注册中");
        dataStore = new PrefsHelper(this);
        accountManager = AccountManager.getInstance(this);
        findViewById(R.id.control_close).setOnClickListener(this);
        phoneEt = (EditText) findViewById(R.id.register_phone_et);
        // With a phone number passed in the intent, the field is pre-filled and the reminder text
        // stays visible; without one the reminder is removed. The text is set before any watcher
        // is attached, so it does not run the validation.
        if (getIntent().getStringExtra("phonenumber") == null) {
            findViewById(R.id.register_remind_tv).setVisibility(View.GONE);
        } else {
            phoneEt.setText(getIntent().getStringExtra("phonenumber"));
        }
        codeEt = (EditText) findViewById(R.id.register_YZMcode_et);
        codeTv = (TextView) findViewById(R.id.register_code_tv);
        passwordEt = (EditText) findViewById(R.id.register_pass_et);
        passLayout = findViewById(R.id.pass_lay);
        ToggleButton passwordToggle = (ToggleButton) findViewById(R.id.password_toggle);
        passwordToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
                // Checked shows the password as plain text and unchecked masks it again.
                if (isChecked) {
                    passwordEt.setTransformationMethod(HideReturnsTransformationMethod
                            .getInstance());
                } else {
                    passwordEt.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                // Changing the transformation method resets the cursor, so it is moved back to the
                // end of the text.
                passwordEt.setSelection(passwordEt.getText().length());
            }
        });

        // Counts the resend delay down one second at a time; the tag holds the seconds left.
        countdownHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        codeTv.setEnabled(true);
                        codeTv.setText("获取验证码");
                        codeTv.setTag(msg.what);
                        break;
                    default:
                        // The next tick is queued before the label changes, so each message
                        // schedules its own successor; from 60 this shows 60s, 59s and so on down
                        // to 1s, and the 0 message about a minute later re-enables the link.
                        sendEmptyMessageDelayed(msg.what - 1, 1000);
                        codeTv.setText(msg.what + "s后可重新发送");
                        codeTv.setTag(msg.what);
                        break;
                }
                super.handleMessage(msg);
            }
        };

        submitBtn = (Button) findViewById(R.id.register_submit_btn);
        submitBtn.setOnClickListener(this);
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable et) {
                // Runs after every edit in any of the three fields and recomputes both buttons
                // from all current values, not only from the field that changed.
                String account = phoneEt.getText().toString().trim();
                boolean valid = false;
                if (accountType == 1) {
                    valid = InputValidator.isEmail(account);
                } else if (accountType == 2) {
                    valid = InputValidator.isPhoneNumber(account);
                } else {
                    // A non-short-circuit OR, so both checks always run; the result is true when
                    // either one passes.
                    valid = InputValidator.isEmail(account) | InputValidator.isPhoneNumber(account);
                }
                // A non-zero tag means a countdown is running, so editing the account cannot
                // re-enable the code link until the count reaches 0.
                codeTv.setEnabled(valid && (Integer) codeTv.getTag() == 0);
                // Submit needs a valid account and a valid code, and the password is checked only
                // while its layout is visible; any failed step leaves valid false.
                if (valid) {
                    valid = InputValidator.isValidCode(codeEt.getText().toString());
                    if (valid && passLayout.getVisibility() == View.VISIBLE) {
                        valid = InputValidator.isValidPassword(passwordEt.getText().toString());
                    }
                }
                submitBtn.setEnabled(valid);
            }
        };
        phoneEt.addTextChangedListener(textWatcher);
        codeEt.addTextChangedListener(textWatcher);
        passwordEt.addTextChangedListener(textWatcher);
        // The watcher unboxes this tag as an Integer, so it has to hold 0 before the user's first
        // edit; 0 also marks the link as idle.
        codeTv.setTag(0);
        codeTv.setOnClickListener(this);
    }

    /**
     * Requests a verification code for a phone number or a mail address. An empty field and an
     * account rejected by the check below both end in a toast, and nothing is sent.
     */
    private void sendVerifyCode() {
        String account = phoneEt.getText().toString();
        if (!TextUtils.isEmpty(account)) {
            if (InputValidator.isPhoneNumber(account) || InputValidator.isEmail(account)) {
                ConcurrentHashMap<String, String> param = new ConcurrentHashMap<String, String>();
                String channelId = ChannelUtils.getMetaData(this, "Dream_Reader_CHANNELID");
                String md5hash = dataStore.getString("md5hash_tool", "");
                // A null from the store is replaced with "0" so the signed string always has a
                // second part.
                if (md5hash == null) {
                    md5hash = "0";
                }
                param.put("phone", phoneEt.getText().toString().trim());
                param.put("CDId", channelId);
                // The signature covers the account as typed, an underscore and the stored hash, in
                // that order.
                param.put("sign", SignUtils.sign(account + "_" + md5hash));
                // The task reports back through codeHandler, which starts the countdown only when
                // the server accepts the request.
                new Thread(new SendMessageAppTask(this, codeHandler, param)).start();
            } else {
                Toast.makeText(this, "请重新输入账户/手机号码!", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, "账户不能为空!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Disables the link at once and starts the chain at 60; the countdown handler takes over from
     * there.
     */
    private void startCountdown() {
        codeTv.setEnabled(false);
        countdownHandler.sendEmptyMessage(60);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.control_close:
                finish();
                break;
            case R.id.register_code_tv:
                sendVerifyCode();
                break;
            case R.id.register_submit_btn:
                String phone = phoneEt.getText().toString().trim();
                String password = passwordEt.getText().toString().trim();
                String smsCode = codeEt.getText().toString().trim();
                // Checks run in order and the first failure shows its toast and leaves the switch,
                // so nothing is sent. The verification code is not checked here; it is sent as
                // entered, empty or not.
                if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(password)) {
                    Toast.makeText(this, "信息填写不完整,请检查是否填写完整!", Toast.LENGTH_LONG).show();
                    break;
                }
                if (!InputValidator.isEmail(phone) && !InputValidator.isPhoneNumber(phone)) {
                    Toast.makeText(this, "您输入的邮箱或手机号码错误!", Toast.LENGTH_LONG).show();
                    break;
                }
                if (!InputValidator.isValidPassword(password)) {
                    Toast.makeText(this, "密码为6-16位字母，由数字，字母，下划线组成!", Toast.LENGTH_LONG).show();
                    break;
                }
                // The typed account is stored before the request goes out, because registerHandler
                // adds the returned user data to this same object.
                featureStore = accountManager.getAccount("ACCOUNT_TYPE_BASE_ACCOUNT");
                featureStore.put("feature_open_uid", phone);
                // The progress dialog stays up until registerHandler dismisses it on success,
                // failure or a network error.
                progressDialog.show();
                ConcurrentHashMap<String, String> param = new ConcurrentHashMap<String, String>();
                param.put("sysPhone", phone);
                param.put("sysPassword", password);
                String channelId = ChannelUtils.getMetaData(this, "Dream_Reader_CHANNELID");
                param.put("CDId", channelId);
                param.put("regisFlag", "1");
                param.put("captcha", smsCode);
                param.put("imei", DeviceInfo.getImei(this));
                param.put("resolution", DeviceInfo.getResolution(this));
                param.put("osVersion", DeviceInfo.getOsVersion());
                param.put("phoneModel", DeviceInfo.getPhoneModel());
                param.put("mobileManufacturer", DeviceInfo.getManufacturer());
                param.put("GPU", BackgroundView.gpuInfo);
                param.put("facility", DeviceInfo.getFacility(this));
                // The signature input joins the channel id, a fixed string, the phone and the
                // password with no separators, so changing their order changes the signature.
                param.put("sign", SignUtils.sign(channelId + "YOUR_SIGN_SECRET" + phone + password));
                new Thread(new PhoneRegisterTask(this, registerHandler, param)).start();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // Added at 1x1 so the view is in the layout without taking visible space. The registration
        // request reads BackgroundView.gpuInfo.
        this.addContentView(new BackgroundView(this), new ViewGroup.LayoutParams(1, 1));
        initViews();

    }

    /**
     * Handles the code-request reply: what == 1 carries the server JSON and any other value is
     * treated as a connection failure.
     */
    private Handler codeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LogUtil.log("查看" + msg.obj);
            // The reply can arrive after the user has closed the screen, so it is ignored while
            // the activity is finishing.
            if (RegisterActivity.this.isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 1:
                    try {
                        JSONObject jsonObject = new JSONObject((String) msg.obj);
                        JSONObject head = jsonObject.getJSONObject("head");
                        LogUtil.log("登录:" + head.getString("flag"));
                        // Only a flag of "0" starts the countdown; any other flag shows an error
                        // toast and leaves the link enabled for another try.
                        if (head.getString("flag").equals("0")) {
                            Toast.makeText(RegisterActivity.this, "发送验证码成功!", Toast.LENGTH_LONG)
                                    .show();
                            startCountdown();
                            break;
                        } else {
                            Toast.makeText(RegisterActivity.this, "请输入正确的手机号!",
                                    Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(RegisterActivity.this, "数据解析错误!", Toast.LENGTH_LONG).show();
                    }
                    break;
                default:
                    // Any value of what other than 1 comes here and shows a connection error
                    // message.
                    messageHelper.show("获取验证码连接失败，请稍后再试!");
                    break;
            }
        }

    };

    /**
     * Handles the registration reply; on success it saves the account and chains into the
     * free-read request, and in every case except a finishing activity it dismisses the progress
     * dialog.
     */
    private Handler registerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LogUtil.log("查看" + msg.obj);
            if (RegisterActivity.this.isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 1:
                    try {
                        JSONObject jsonObject = new JSONObject((String) msg.obj);
                        JSONObject head = jsonObject.getJSONObject("head");
                        LogUtil.log("登录:" + head.getString("flag"));
                        if (head.getString("flag").equals("0")) {
                            // A success flag without a content object is treated as bad data: a
                            // toast is shown and no account is saved.
                            JSONObject content = jsonObject.optJSONObject("content");
                            if (content == null) {
                                Toast.makeText(RegisterActivity.this, "返回数据错误！", Toast.LENGTH_LONG)
                                        .show();
                            } else {
                                Toast.makeText(RegisterActivity.this, "注册成功!", Toast.LENGTH_LONG)
                                        .show();
                                // The success toast is shown first; a missing user object then
                                // adds an error toast but still goes on to save the wallet, token
                                // and account below.
                                JSONObject user = content.optJSONObject("user");
                                if (user == null) {
                                    Toast.makeText(RegisterActivity.this, "返回数据错误！", Toast.LENGTH_LONG)
                                            .show();
                                } else {
                                    featureStore.put("feature_user_id",
                                            user.optString("userId"));
                                    featureStore.put("feature_nick_name",
                                            user.optString("userNickname"));
                                    featureStore.put("feature_face_url",
                                            user.optString("userBigImage"));
                                    // Only the one userSex value compared here maps to "1"; any
                                    // other value, a missing field included since optString
                                    // returns an empty string, maps to "0".
                                    featureStore.put("feature_sex", "男".equals(user
                                            .optString("userSex")) ? "1" : "0");
                                    featureStore.put("feature_email", user.optString("userMail"));
                                }
                                JSONObject wallet = content.optJSONObject("wallet");
                                if (wallet != null) {
                                    featureStore.put("feature_balance", wallet
                                            .optString("money"));
                                }
                                // optString gives an empty string when the key is absent, so a
                                // stored token is replaced only by a non-empty one.
                                String token = content.optString("token");
                                if (!token.equals("")) {
                                    dataStore.putString("token", token);
                                }
                                String userName = content.optString("userName");
                                if (!TextUtils.isEmpty(userName)) {
                                    featureStore.put("feature_phone_num", userName);
                                    // Operator sign-in is checked only when a user name came back;
                                    // the result is kept in GlobalData.cmccFlag and saved as true
                                    // only when it equals 1.
                                    GlobalData.cmccFlag = CmccAuthHelper.authenticate(SimCardReader.readSimInfo
                                            (RegisterActivity.this), NetworkUtils.getNetworkType
                                            (RegisterActivity.this), userName);
                                    featureStore.put("feature_cmcc_login", GlobalData.cmccFlag == 1);
                                }
                                // Saves the account whether or not the user and wallet objects
                                // were present, so fields missing from the reply keep their
                                // earlier values.
                                accountManager.saveAccount(featureStore);

                                String channelId = ChannelUtils.getMetaData(RegisterActivity.this,
                                        "Dream_Reader_CHANNELID");
                                ConcurrentHashMap<String, String> param = new
                                        ConcurrentHashMap<String, String>();
                                param.put("CDId", channelId);
                                // The free-read reply goes to loginHandler, which is the one that
                                // closes this screen.
                                new Thread(new NewUserFreeReadTask(RegisterActivity.this, loginHandler,
                                        param)).start();
                            }
                        } else {
                            // A failure flag shows the server's desc text, or a generic message
                            // when desc is absent.
                            String result = head.optString("desc", null);
                            if (result == null) {
                                Toast.makeText(RegisterActivity.this, "未知原因失败", Toast
                                        .LENGTH_LONG).show();
                            } else {
                                Toast.makeText(RegisterActivity.this, result, Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // A JSON parse error only prints the stack trace; the dialog is still
                    // dismissed here so the screen does not stay blocked.
                    progressDialog.dismiss();
                    break;
                default:
                    messageHelper.show("网络连接失败，请稍后再试!");
                    progressDialog.dismiss();
                    break;
            }
        }
    };

    /**
     * Handles the new-user free-read reply and ends the screen with RESULT_OK on every path except
     * a finishing activity, after a dialog, a delay or at once.
     */
    private Handler loginHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LogUtil.log("查看" + msg.obj);
            if (RegisterActivity.this.isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 1:
                    try {
                        JSONObject jsonObject = new JSONObject((String) msg.obj);
                        JSONObject head = jsonObject.getJSONObject("head");
                        LogUtil.log("登录:" + head.getString("flag"));
                        // On success a non-cancelable dialog is shown and the screen stays open
                        // until its OK button is pressed.
                        if (head.getString("flag").equals("0")) {
                            LayoutInflater inflater = LayoutInflater.from(RegisterActivity.this);
                            final Dialog dialog = new Dialog(RegisterActivity.this,
                                    R.style.cust_dialog);
                            // The window is sized to 100 by 100 dp, and the same parameters are
                            // passed again with the content view below.
                            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                            lp.width = DensityUtils.dp(100);
                            lp.height = DensityUtils.dp(100);
                            dialog.getWindow().setAttributes(lp);
                            View view = inflater.inflate(R.layout.custom_dialog, null);
                            TextView okButton = (TextView) view.findViewById(R
                                    .id.btn_OK);
                            okButton.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    // The result is set before finish so the calling screen
                                    // receives RESULT_OK.
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            });
                            dialog.setContentView(view, lp);
                            dialog.setCancelable(false);
                            dialog.show();
                        } else {
                            String result = head.optString("desc", null);
                            if (result == null) {
                                Toast.makeText(RegisterActivity.this, "未知原因失败", Toast
                                        .LENGTH_LONG).show();
                            } else {
                                Toast.makeText(RegisterActivity.this, result, Toast.LENGTH_LONG)
                                        .show();
                            }
                            // On a failure flag the toast gets two seconds to show before the
                            // screen closes, and the result is still RESULT_OK.
                            new Handler().postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            }, 2000);
                        }
                    } catch (JSONException e) {
                        // A reply that cannot be parsed closes the screen at once with RESULT_OK,
                        // with no toast.
                        e.printStackTrace();
                        setResult(RESULT_OK);
                        finish();
                    }
                    progressDialog.dismiss();
                    break;
                default:
                    messageHelper.show("网络连接失败，请稍后再试!");
                    progressDialog.dismiss();
                    // A network failure also closes the screen with RESULT_OK after two seconds,
                    // leaving time for the message to be read.
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            setResult(RESULT_OK);
                            finish();
                        }
                    }, 2000);
                    break;
            }
        }

    };
}
