/*
 * Tests the login screen's password form and its other entry points, each test building the screen
 * afresh. A correct password must save the token, login phone and account, send the login-state
 * broadcast and finish. Closing the screen before the reply must keep an earlier session. Wrong or
 * empty input must be refused without saving anything. An account with no phone must be offered
 * the bind dialog, and WeChat and QQ must fail without signing in.
 */
package com.cydavel.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.cydavel.ccreader.R;
import com.cydavel.ccreader.codelib.prefs.PrefsHelper;
import com.cydavel.ccreading.reader.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Password login, the bind-phone dialog after it, WeChat and QQ. */
public class LoginPasswordTest extends AccountTestBase {

    private LoginActivity open() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Fills both fields and clicks; results are awaited by the caller, because a reply can arrive
     * later.
     */
    private static void login(LoginActivity screen, String name, String password) {
        ((EditText) screen.findViewById(R.id.login_phone_edittext)).setText(name);
        ((EditText) screen.findViewById(R.id.login_pass_edittext)).setText(password);
        screen.findViewById(R.id.login_button).performClick();
    }

    @Test
    public void rightPasswordSavesTokenAndAccountBroadcastsAndFinishes() throws Exception {
        final LoginActivity screen = open();
        login(screen, "13800000001", "123456");
        // The screen finishing is the success signal, so idling runs until then.
        idleUntil(screen::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertFalse(token().isEmpty());
        assertEquals("13800000001", new PrefsHelper(app()).getString("login_phonenum", ""));
        assertEquals("书友小林", account().getString("feature_nick_name"));
        assertEquals("13800000001", account().getString("feature_phone_num"));
        boolean broadcast = false;
        // Every broadcast sent so far is scanned, and it is enough for one to have the login-state
        // action with the "finsh" extra.
        for (Intent intent : shadowOf(screen.getApplication()).getBroadcastIntents()) {
            broadcast |= "cydavel.intent.action.login.state".equals(intent.getAction())
                    && "finsh".equals(intent.getStringExtra("loginstate"));
        }
        assertTrue(broadcast);
        // A flag of 0 from the server shows the saved token is accepted there.
        assertEquals("0", call("/user/goRelevance.htm", token()).getJSONObject("head").getString("flag"));
    }

    @Test
    public void closingBeforeTheReplyKeepsTheEarlierSession() throws Exception {
        // The inherited token field holds the earlier session's token, which must still be saved
        // at the end.
        signIn();
        final LoginActivity screen = open();
        login(screen, "13800000001", "123456");
        screen.findViewById(R.id.control_close).performClick();
        // Background work is let finish, so a late login reply would already have been handled
        // before the check.
        idleUntilWorkersEnd();
        assertEquals(token, token());
    }

    @Test
    public void wrongOrEmptyPasswordIsRefused() throws Exception {
        final LoginActivity screen = open();
        login(screen, "", "");
        // The empty-field check is made on the click, so its toast is asserted without idling.
        assertTrue(toasted("邮箱/手机号和密码不能为空！"));

        login(screen, "13800000001", "654321");
        idleUntil(() -> toasted("用户名或密码错误,请重新输入！"));
        // A wrong password keeps the screen open and leaves no token or account.
        assertFalse(screen.isFinishing());
        assertEquals("", token());
        assertNull(account());
    }

    @Test
    public void accountWithoutPhoneBindsOneInTheDialog() throws Exception {
        String mail = "m" + newPhone() + "@example.com";
        register(mail, "secret1");
        final LoginActivity screen = open();
        login(screen, mail, "secret1");
        // An account registered with only an email is met with this bind prompt, and the dialog
        // must be showing.
        idleUntil(() -> toasted("完成手机号码绑定，便能领取注册大礼"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        String phone = newPhone();
        ((EditText) dialog.findViewById(R.id.account_et)).setText(phone);
        // The code is requested for the number typed into the dialog, and the test waits for its
        // success toast.
        dialog.findViewById(R.id.bindmobile_btn_tv).performClick();
        idleUntil(() -> toasted("发送验证码成功!"));
        ((EditText) dialog.findViewById(R.id.password_et)).setText(server.lastSmsCode(phone));
        dialog.findViewById(R.id.associate_btn).performClick();
        idleUntil(() -> toasted("绑定成功!"));
        assertEquals(phone, account().getString("feature_phone_num"));
        // The server's relevance reply must also list the bound phone.
        assertEquals(phone, call("/user/goRelevance.htm", token()).getJSONObject("content").getString("phone"));
        // The screen closes only after a delay following the bind, so 2000 ms of delayed work is
        // run before checking.
        runDelayed(2000);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void weixinAndQqAreNotSignedInAndTheScreenStays() throws Exception {
        final LoginActivity screen = open();
        screen.findViewById(R.id.weixin_login_iv).performClick();
        // WeChat is refused at once, while the QQ failure arrives later and is awaited.
        assertTrue(toasted("您还没有安装微信!"));
        screen.findViewById(R.id.qq_login_iv).performClick();
        idleUntil(() -> toasted("QQ登录失败：QQ is not installed"));
        assertFalse(screen.isFinishing());
        assertEquals("", token());
        assertNull(account());
    }
}
