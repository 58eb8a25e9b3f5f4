/*
 * Drives the account-management and association screens with Robolectric against the test server,
 * each test signing in first with a newly registered account. The first test reads the binding
 * rows, follows the change-phone link, then tries each route in the association dialog until the
 * email-and-password one succeeds and both the stored account and the server report the merge. The
 * second checks that an email the server holds for the account is shown as bound. The third
 * confirms that binding the device's own number, when no number comes back, leaves the account
 * unchanged.
 */
package com.cydavel.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.cydavel.ccreader.R;
import com.cydavel.ccreader.codelib.prefs.PrefsHelper;
import com.cydavel.ccreading.reader.activity.AccountAssociateActivity;
import com.cydavel.ccreading.reader.activity.AccountManagementActivity;
import com.cydavel.ccreading.reader.activity.ResetActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Account management (binding state) and account association. */
public class AccountManagementTest extends AccountTestBase {

    @Test
    public void managementShowsBindingsAndAssociationLinksAnotherAccount() throws Exception {
        String phone = newPhone();
        // The session token is taken from the register call's reply. The management screen is
        // built only after this, so it starts with this session already in place.
        signIn("ACCOUNT_TYPE_PHONE", phone, register(phone, "first_1").getString("token"));
        ActivityController<AccountManagementActivity> management =
                Robolectric.buildActivity(AccountManagementActivity.class).setup();
        AccountManagementActivity screen = management.get();
        assertEquals("未关联", text(screen, R.id.bind_account_state_tv));
        assertEquals("已绑定", text(screen, R.id.bind_phone_state_tv));
        assertEquals("登录手机号", text(screen, R.id.bind_phone_tv));
        assertEquals(phone, text(screen, R.id.phone_tv));
        assertEquals("未绑定", text(screen, R.id.bind_email_state_tv));
        screen.findViewById(R.id.change_phone_tv).performClick();
        Intent reset = started(ResetActivity.class);
        // The change-phone link must pass resetType 1. The default of 0 makes a missing extra fail
        // this check.
        assertEquals(1, reset.getIntExtra("resetType", 0));

        screen.findViewById(R.id.bind_account_ll).performClick();
        final AccountAssociateActivity associate = open(AccountAssociateActivity.class);
        final Button button = (Button) associate.findViewById(R.id.btn_associate);
        assertEquals("关联账号", button.getText().toString());
        button.performClick();
        // The association choices live in the latest dialog, so their views are looked up there
        // rather than on the activity.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // WeChat and QQ can't be reached here: neither associates anything.
        dialog.findViewById(R.id.weixin_login_iv).performClick();
        assertTrue(toasted("您还没有安装微信!"));
        dialog.findViewById(R.id.qq_login_iv).performClick();
        // The WeChat refusal is toasted at once and can be asserted directly. The QQ failure
        // arrives later, so the test idles until it shows.
        idleUntil(() -> toasted("QQ登录失败：QQ is not installed"));
        ((EditText) dialog.findViewById(R.id.account_et)).setText("reader@example.com");
        ((EditText) dialog.findViewById(R.id.password_et)).setText("wrong_1");
        dialog.findViewById(R.id.associate_btn).performClick();
        idleUntil(() -> toasted("账号或密码错误"));
        // After a refused password the associate button must still be visible; the GONE check
        // after success is the contrast.
        assertEquals(View.VISIBLE, button.getVisibility());

        ((EditText) dialog.findViewById(R.id.password_et)).setText("abc123");
        dialog.findViewById(R.id.associate_btn).performClick();
        // All three conditions must hold together before idling stops: the success toast, the
        // login phone in preferences still being this account's number, and a feature_user_id on
        // the stored account.
        idleUntil(() -> toasted("关联成功，开虫虫阅读旅途") && phone.equals(
                new PrefsHelper(app()).getString("login_phonenum", ""))
                && account().getString("feature_user_id") != null);
        assertEquals(View.GONE, button.getVisibility());
        assertEquals(1, account().getInt("feature_merge"));
        // The server side of the merge is checked with the current token; isRelevance must read 1.
        assertEquals(1, call("/user/goRelevance.htm", token()).getJSONObject("content").getInt("isRelevance"));

        // The same activity is paused and resumed rather than rebuilt, and the association row
        // must show the new state afterwards.
        management.pause().resume();
        assertEquals("已关联", text(screen, R.id.bind_account_state_tv));
    }

    @Test
    public void bindingsTheServerSendsAreShown() throws Exception {
        String mail = "e" + newPhone() + "@example.com";
        signIn("ACCOUNT_TYPE_BASE_ACCOUNT", mail, register(mail, "secret1").getString("token"));
        AccountManagementActivity screen = Robolectric.buildActivity(AccountManagementActivity.class).setup().get();
        // The bound email only reaches the stored account after the screen starts, so the test
        // waits for feature_email before reading the row.
        idleUntil(() -> mail.equals(account().getString("feature_email")));
        assertEquals("已绑定", text(screen, R.id.bind_email_state_tv));
    }

    @Test
    public void bindingTheOwnNumberEndsWithNoNumberFromTheCarrier() throws Exception {
        String mail = "d" + newPhone() + "@example.com";
        signIn("ACCOUNT_TYPE_BASE_ACCOUNT", mail, register(mail, "secret1").getString("token"));
        // SMS permission plus a ready SIM with a serial number let the bind flow get past its
        // checks and reach the number lookup.
        shadowOf(app()).grantPermissions(Manifest.permission.SEND_SMS);
        TelephonyManager telephony = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setSimSerialNumber("89860000000000000001");

        AccountAssociateActivity screen = Robolectric.buildActivity(AccountAssociateActivity.class).setup().get();
        Button button = (Button) screen.findViewById(R.id.btn_associate);
        assertEquals("绑定手机号", button.getText().toString());
        button.performClick();
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the consent dialog starts the lookup whose failure is awaited next.
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> toasted("本机号码获取失败！"));
        // Once the lookup fails, the latest dialog must be closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Nothing may be saved on failure: no phone on the account, feature_merge still 0, and the
        // button still visible.
        assertNull(account().getString("feature_phone_num"));
        assertEquals(0, account().getInt("feature_merge"));
        assertEquals(View.VISIBLE, button.getVisibility());
    }
}
