/*
 * Covers registration opened from the login screen, with helpers to open the screen, fill its
 * three fields and request a code. A phone number and an email each register with the code the
 * test server recorded, and each must leave a token and an account keyed by that name, with the
 * chosen password usable for login. The refusal test submits, on one screen and in turn, an
 * already registered number, a wrong code and a too-short password. Nothing may be stored after
 * any of them.
 */
package com.cydavel.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.cydavel.ccreader.R;
import com.cydavel.ccreading.reader.activity.LoginActivity;
import com.cydavel.ccreading.reader.activity.RegisterActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Register an account, opened from the login screen. */
public class AccountRegisterTest extends AccountTestBase {

    /**
     * Tapping the register link on the login screen must start the register screen; open builds
     * and returns it.
     */
    private RegisterActivity openFromLogin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.register_tv).performClick();
        return open(RegisterActivity.class);
    }

    private static void fill(RegisterActivity screen, String phone, String code, String password) {
        ((EditText) screen.findViewById(R.id.register_phone_et)).setText(phone);
        ((EditText) screen.findViewById(R.id.register_YZMcode_et)).setText(code);
        ((EditText) screen.findViewById(R.id.register_pass_et)).setText(password);
    }

    /**
     * Only the account field is filled before asking for a code, and the success toast is awaited
     * before any code is read.
     */
    private static void requestCode(RegisterActivity screen, String phone) throws Exception {
        ((EditText) screen.findViewById(R.id.register_phone_et)).setText(phone);
        screen.findViewById(R.id.register_code_tv).performClick();
        idleUntil(() -> toasted("发送验证码成功!"));
    }

    /** The server's answer flag to a password login of login with "pass_01" ("0" = logged in). */
    private static String passwordLoginFlag(String login) throws Exception {
        // The request is sent without a token and uses the fixed password the tests register with,
        // so a flag of 0 shows that this password logs in.
        return call("/user/checkuser", null, "userName", login, "sysPassword", "pass_01").getJSONObject("head").getString("flag");
    }

    @Test
    public void phoneRegistersWithItsCodeLogsInAndGetsTheGift() throws Exception {
        final RegisterActivity screen = openFromLogin();
        String phone = newPhone();
        requestCode(screen, phone);
        fill(screen, phone, server.lastSmsCode(phone), "pass_01");
        // With all three fields filled, the submit button must be enabled.
        assertTrue(screen.findViewById(R.id.register_submit_btn).isEnabled());
        screen.findViewById(R.id.register_submit_btn).performClick();
        // Success means both the toast and a latest dialog that has a btn_OK view. The test idles
        // until both hold, since the dialog may appear after the toast.
        idleUntil(() -> toasted("注册成功!") && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.btn_OK) != null);

        assertFalse(token().isEmpty());
        assertEquals(phone, account().getString("feature_open_uid"));
        assertEquals(phone, account().getString("feature_phone_num"));
        // The registered password must log in through the server directly, apart from the token
        // saved by the app.
        assertEquals("0", passwordLoginFlag(phone));
        // Tapping OK on that dialog is what closes the screen with RESULT_OK.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_OK).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void mailGetsItsCodeRegistersAndLogsIn() throws Exception {
        final RegisterActivity screen = openFromLogin();
        String mail = "m" + newPhone() + "@example.com";
        requestCode(screen, mail);
        fill(screen, mail, server.lastSmsCode(mail), "pass_01");
        screen.findViewById(R.id.register_submit_btn).performClick();
        idleUntil(() -> toasted("注册成功!"));
        assertFalse(token().isEmpty());
        assertEquals(mail, account().getString("feature_open_uid"));
        assertEquals("0", passwordLoginFlag(mail));
    }

    @Test
    public void takenAccountWrongCodeAndBadPasswordAreRefused() throws Exception {
        final RegisterActivity screen = openFromLogin();
        // This number is one the server already holds, so the refusal comes back before any code
        // check matters.
        fill(screen, "13800000001", "123456", "pass_01");
        screen.findViewById(R.id.register_submit_btn).performClick();
        idleUntil(() -> toasted("该账号已注册"));

        String phone = newPhone();
        requestCode(screen, phone);
        // Picks a code that always differs from the real one: 111111 when the real code is 000000,
        // otherwise 000000.
        String wrong = "000000".equals(server.lastSmsCode(phone)) ? "111111" : "000000";
        fill(screen, phone, wrong, "pass_01");
        screen.findViewById(R.id.register_submit_btn).performClick();
        idleUntil(() -> toasted("验证码错误"));

        fill(screen, phone, server.lastSmsCode(phone), "ab");
        screen.findViewById(R.id.register_submit_btn).performClick();
        // The password format is checked on the click, so the toast is asserted without idling;
        // "ab" is too short.
        assertTrue(toasted("密码为6-16位字母，由数字，字母，下划线组成!"));
        assertFalse(screen.isFinishing());
        // After all three refusals no token is saved and no account is stored.
        assertEquals("", token());
        assertNull(account());
    }
}
