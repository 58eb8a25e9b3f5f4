/*
 * Tests SMS-code login on the convenient-login screen opened from the login screen. A helper sends
 * a code and checks that the code link is disabled; another types a code and submits. A new phone
 * must sign in and get the gift dialog, while a known phone gets the plain success toast and a
 * delayed close. A wrong code must be refused. The register and reset links must start their
 * screens. One-key login must ask for the SMS permission and, when granted, end in a failure that
 * saves nothing.
 */
package com.cydavel.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.cydavel.ccreader.R;
import com.cydavel.ccreading.reader.activity.ConvenientLoginActivity;
import com.cydavel.ccreading.reader.activity.LoginActivity;
import com.cydavel.ccreading.reader.activity.RegisterActivity;
import com.cydavel.ccreading.reader.activity.ResetActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** SMS-code login (快捷登录), opened from the login screen. */
public class LoginSmsTest extends AccountTestBase {

    /**
     * The one-key-binding button on the login screen is what leads to this screen.
     */
    private ConvenientLoginActivity openFromLogin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_button_one_key_binding).performClick();
        return open(ConvenientLoginActivity.class);
    }

    private static void sendCode(ConvenientLoginActivity screen, String phone) throws Exception {
        ((EditText) screen.findViewById(R.id.login_phone_edittext)).setText(phone);
        screen.findViewById(R.id.getsmscode_tv).performClick();
        idleUntil(() -> toasted("发送验证码成功!"));
        // Once a code has been sent, the get-code link must be disabled.
        assertFalse(screen.findViewById(R.id.getsmscode_tv).isEnabled());
    }

    private static void submit(ConvenientLoginActivity screen, String code) {
        ((EditText) screen.findViewById(R.id.login_smspass_et)).setText(code);
        screen.findViewById(R.id.login_button).performClick();
    }

    @Test
    public void newPhoneLogsInWithItsCodeAndGetsTheGift() throws Exception {
        final ConvenientLoginActivity screen = openFromLogin();
        String phone = newPhone();
        sendCode(screen, phone);
        submit(screen, server.lastSmsCode(phone));
        // The gift dialog is recognised by having a btn_OK view, and idling runs until it exists.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.btn_OK) != null);

        assertFalse(token().isEmpty());
        assertEquals(phone, account().getString("feature_open_uid"));
        assertEquals(phone, account().getString("feature_phone_num"));
        // The server's userinfo for the new account must report the vip gift with success "001".
        assertEquals("001", call("/user/userinfo", token()).getJSONObject("content")
                .getJSONObject("vip").getString("success"));
        Dialog gift = ShadowDialog.getLatestDialog();
        gift.findViewById(R.id.btn_OK).performClick();
        // Tapping OK on the gift dialog closes the screen with RESULT_OK.
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void knownPhoneGetsNoGiftAndTheScreenClosesLater() throws Exception {
        final ConvenientLoginActivity screen = openFromLogin();
        sendCode(screen, "13800000001");
        submit(screen, server.lastSmsCode("13800000001"));
        // The screen closes after a delay, so each poll runs 500 ms of delayed work before
        // checking whether it is finishing.
        idleUntil(() -> {
            runDelayed(500);
            return screen.isFinishing();
        });
        // A known number gets this toast instead of a gift dialog.
        assertTrue(toasted("登录成功!"));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("书友小林", account().getString("feature_nick_name"));
    }

    @Test
    public void wrongCodeIsRefused() throws Exception {
        final ConvenientLoginActivity screen = openFromLogin();
        String phone = newPhone();
        sendCode(screen, phone);
        // Picks a code that always differs from the real one: 111111 when the real code is 000000,
        // otherwise 000000.
        submit(screen, "000000".equals(server.lastSmsCode(phone)) ? "111111" : "000000");
        idleUntil(() -> toasted("验证码错误"));
        assertFalse(screen.isFinishing());
        assertEquals("", token());
        assertNull(account());
    }

    @Test
    public void registerAndForgotPasswordLinksOpenTheirScreens() {
        ConvenientLoginActivity screen = openFromLogin();
        screen.findViewById(R.id.register_tv).performClick();
        // Each link only has to start its screen; started checks the intent without building that
        // screen.
        started(RegisterActivity.class);
        screen.findViewById(R.id.reset_tv).performClick();
        started(ResetActivity.class);
    }

    @Test
    public void oneKeyLoginNeedsTheSmsPermissionAndEndsWithNoNumberFromTheCarrier() throws Exception {
        final ConvenientLoginActivity screen = openFromLogin();
        screen.findViewById(R.id.login_button_one_key_binding).performClick();
        // The first tap must ask for SEND_SMS as the first requested permission.
        PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.SEND_SMS, asked.requestedPermissions[0]);
        // Robolectric does not answer permission requests, so a denial is delivered to the
        // activity directly, using the request's own code.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        // A denial must be answered with this toast and no login.
        assertTrue(toasted("一键登录需要允许发送短信！"));

        // Granting both permissions and giving a ready SIM with a subscriber id lets the next tap
        // get as far as the confirmation dialog.
        shadowOf(app()).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setSubscriberId("460001234567890");
        screen.findViewById(R.id.login_button_one_key_binding).performClick();
        // Confirming starts the attempt whose failure toast is awaited; the screen stays open and
        // no token or account is saved.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> toasted("登录失败！"));
        assertFalse(screen.isFinishing());
        assertEquals("", token());
        assertNull(account());
    }
}
