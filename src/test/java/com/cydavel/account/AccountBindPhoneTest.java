/*
 * Robolectric tests drive the bind-mobile screen against the test server. Each test registers and
 * signs in a new e-mail account, opens the screen from the account safety screen, enters a number,
 * asks for an SMS code and submits a code. Each test then checks the locally stored account and
 * the phone that the server's /user/goRelevance.htm returns. One test follows the success path;
 * the other covers a number bound to another account and a wrong code.
 */
package com.cydavel.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.cydavel.ccreader.R;
import com.cydavel.ccreading.reader.activity.AccountSafeActivity;
import com.cydavel.ccreading.reader.activity.BindMobileforAccountActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Bind a mobile number from 账户安全. */
public class AccountBindPhoneTest extends AccountTestBase {

    /**
     * Opens the screen the way a user does: it clicks the row on AccountSafeActivity and builds
     * the bind activity from the intent that click started, so the test fails if the click no
     * longer starts it.
     */
    private BindMobileforAccountActivity openFromAccountSafe() {
        AccountSafeActivity safe = Robolectric.buildActivity(AccountSafeActivity.class).setup().get();
        safe.findViewById(R.id.account_bindmobile_lay).performClick();
        Intent started = started(BindMobileforAccountActivity.class);
        return Robolectric.buildActivity(BindMobileforAccountActivity.class, started).setup().get();
    }

    @Test
    public void codeBindsThePhoneToTheAccount() throws Exception {
        String mail = "b" + newPhone() + "@example.com";
        signIn("ACCOUNT_TYPE_BASE_ACCOUNT", mail, register(mail, "secret1").getString("token"));
        final BindMobileforAccountActivity screen = openFromAccountSafe();
        String phone = newPhone();
        ((EditText) screen.findViewById(R.id.bindmobile_number_iv)).setText(phone);
        screen.findViewById(R.id.bindmobile_code_tv).performClick();
        // Waits for the success toast before reading the code, so the send request has finished
        // before server.lastSmsCode is asked.
        idleUntil(() -> toasted("发送验证码成功!"));
        ((EditText) screen.findViewById(R.id.smsyzm_et)).setText(server.lastSmsCode(phone));
        screen.findViewById(R.id.modify_OK_btn).performClick();
        idleUntil(() -> toasted("绑定成功!"));

        // The phone has to appear both in the local account and on the server.
        assertEquals(phone, account().getString("feature_phone_num"));
        assertEquals(phone, call("/user/goRelevance.htm", token()).getJSONObject("content").getString("phone"));
        // Lets the delayed steps run, so the screen has finished with RESULT_OK before the last
        // asserts.
        runDelayed(1000);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void phoneOfAnotherAccountOrWrongCodeIsRefused() throws Exception {
        String mail = "c" + newPhone() + "@example.com";
        signIn("ACCOUNT_TYPE_BASE_ACCOUNT", mail, register(mail, "secret1").getString("token"));
        final BindMobileforAccountActivity screen = openFromAccountSafe();
        ((EditText) screen.findViewById(R.id.bindmobile_number_iv)).setText("13800000001");
        // The toast shows this number is already bound to another account, so the request has to
        // be refused.
        screen.findViewById(R.id.bindmobile_code_tv).performClick();
        idleUntil(() -> toasted("该手机号已被其他账号绑定"));

        String phone = newPhone();
        ((EditText) screen.findViewById(R.id.bindmobile_number_iv)).setText(phone);
        screen.findViewById(R.id.bindmobile_code_tv).performClick();
        idleUntil(() -> toasted("发送验证码成功!"));
        ((EditText) screen.findViewById(R.id.smsyzm_et))
                .setText("000000".equals(server.lastSmsCode(phone)) ? "111111" : "000000");
        // The code sent is always wrong: 111111 when the server's code is 000000, and 000000
        // otherwise.
        screen.findViewById(R.id.modify_OK_btn).performClick();
        idleUntil(() -> toasted("验证码错误"));
        // A refused code leaves nothing bound: the local phone is null and the server returns an
        // empty string.
        assertNull(account().getString("feature_phone_num"));
        assertEquals("", call("/user/goRelevance.htm", token()).getJSONObject("content").getString("phone"));
    }
}
