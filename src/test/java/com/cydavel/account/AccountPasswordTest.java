/*
 * Checks password changes end to end: each path drives a password screen to success, then proves
 * the result with two fresh logins where the old password is refused and the new one accepted. The
 * first test goes from the account-safety screen to the modify screen, passing the empty-field and
 * wrong-old-password refusals on the way. The second starts at the login screen's
 * forgotten-password link, requests an SMS code, is refused with a wrong code, and then sets the
 * new password with the real one.
 */
package com.cydavel.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.cydavel.ccreader.R;
import com.cydavel.ccreading.reader.activity.AccountSafeActivity;
import com.cydavel.ccreading.reader.activity.LoginActivity;
import com.cydavel.ccreading.reader.activity.ModifyPasswdActivity;
import com.cydavel.ccreading.reader.activity.ResetActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Change the password (账户安全), and forgotten password (ResetActivity from the login screen). */
public class AccountPasswordTest extends AccountTestBase {

    /** Logs in on the login screen; true when the screen accepted the password. */
    private static boolean logsIn(String name, String password) throws Exception {
        // Toasts are cleared so that a refusal matched below belongs to this attempt; logsIn runs
        // twice in a row in each test.
        ShadowToast.reset();
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_phone_edittext)).setText(name);
        ((EditText) login.findViewById(R.id.login_pass_edittext)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        // Idling stops on either outcome, and finishing is what counts as accepted. For example,
        // the old password yields the refusal toast and false.
        idleUntil(() -> login.isFinishing() || toasted("用户名或密码错误,请重新输入！"));
        return login.isFinishing();
    }

    @Test
    public void changedPasswordIsTheOneLoginNeeds() throws Exception {
        String phone = newPhone();
        signIn("ACCOUNT_TYPE_BASE_ACCOUNT", phone, register(phone, "first_1").getString("token"));
        AccountSafeActivity safe = Robolectric.buildActivity(AccountSafeActivity.class).setup().get();
        safe.findViewById(R.id.account_modifypass_lay).performClick();
        // Robolectric records started intents without launching them, so the recorded intent is
        // used to build the modify screen.
        Intent started = shadowOf(safe).getNextStartedActivity();
        final ModifyPasswdActivity screen = Robolectric.buildActivity(ModifyPasswdActivity.class, started).setup().get();
        EditText oldPass = (EditText) screen.findViewById(R.id.modifypass_oldpass_iv);
        EditText newPass = (EditText) screen.findViewById(R.id.modifypass_newpass_et);

        screen.findViewById(R.id.modify_OK_btn).performClick();
        // The empty-field check is made on the click itself, so no idling is needed before
        // asserting.
        assertTrue(toasted("密码不能为空"));
        oldPass.setText("wrong_1");
        newPass.setText("second_2");
        screen.findViewById(R.id.modify_OK_btn).performClick();
        idleUntil(() -> toasted("原密码错误"));
        // A wrong old password must leave the screen open.
        assertFalse(screen.isFinishing());

        oldPass.setText("first_1");
        screen.findViewById(R.id.modify_OK_btn).performClick();
        idleUntil(() -> toasted("修改成功!"));
        assertTrue(screen.isFinishing());
        // The old password is tried first; it must be refused before the new one is accepted.
        assertFalse(logsIn(phone, "first_1"));
        assertTrue(logsIn(phone, "second_2"));
    }

    @Test
    public void forgottenPasswordIsResetWithTheCode() throws Exception {
        String phone = newPhone();
        register(phone, "first_1");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.reset_tv).performClick();
        final ResetActivity screen = open(ResetActivity.class);
        ((EditText) screen.findViewById(R.id.reset_account_et)).setText(phone);
        screen.findViewById(R.id.reset_code_tv).performClick();
        idleUntil(() -> toasted("发送验证码成功!"));
        // The code the test server recorded for this number is the one that must be accepted
        // later.
        String code = server.lastSmsCode(phone);

        EditText codeEdit = (EditText) screen.findViewById(R.id.reset_code_et);
        // Picks a code that always differs from the real one. If the real code is 000000 the wrong
        // one is 111111; otherwise it is 000000.
        codeEdit.setText("000000".equals(code) ? "111111" : "000000");
        screen.findViewById(R.id.reset_next_btn).performClick();
        idleUntil(() -> toasted("验证码错误"));
        // A refused code must keep the new-password section hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.reset_pass_lay).getVisibility());

        codeEdit.setText(code);
        screen.findViewById(R.id.reset_next_btn).performClick();
        // The password field only becomes usable once this section turns visible after the code is
        // accepted.
        idleUntil(() -> screen.findViewById(R.id.reset_pass_lay).getVisibility() == View.VISIBLE);
        ((EditText) screen.findViewById(R.id.reset_pass_et)).setText("second_2");
        screen.findViewById(R.id.reset_submit_btn).performClick();
        idleUntil(() -> toasted("密码重置成功，请使用新密码登录!"));
        assertTrue(screen.isFinishing());
        assertFalse(logsIn(phone, "first_1"));
        assertTrue(logsIn(phone, "second_2"));
    }
}
