/*
 * Checks the me tab of the main screen both signed in and signed out. Signed in, it must show the
 * server's balance, nickname and VIP prompt and open a fixed screen for each entry. Signed out, it
 * drops a stale token, lets help open directly, and routes the other entry tried through login for
 * a result, opening the chosen screen only when login returns OK with a session. startedScreen
 * from MeTestBase reduces each started intent to its short class name.
 */
package com.cydavel.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.cydavel.ccreader.R;
import com.cydavel.ccreader.codelib.prefs.PrefsHelper;
import com.cydavel.ccreader.data.AccountManager;
import com.cydavel.ccreading.reader.activity.SlidingMenuActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class MeTabTest extends MeTestBase {

    @Test
    public void signedInTabShowsServerAccountAndOpensEveryEntry() throws Exception {
        signIn();
        server.credit(phone, 300);
        final Activity main = openMeTab();
        // The balance is awaited before the other fields are read, since it only shows once the
        // server's account has arrived.
        idleUntil(() -> "300".equals(text(main, R.id.lexiangbi_num_tv)));
        assertEquals(account().getString("feature_nick_name"), text(main, R.id.name_tv));
        assertEquals("（去购买VIP吧）", text(main, R.id.vip_tv));
        assertEquals(View.GONE, main.findViewById(R.id.login_tv).getVisibility());
        // The same balance must also be stored in the cached account, not only shown.
        assertEquals("300", AccountManager.getInstance(main).getAccount().getString("feature_balance"));

        // entries and screens are read pairwise by index and hold 15 items each; three entries
        // open MyDaoJuActivity, and recharge and VIP pay both open UserInfoActivity.
        int[] entries = {R.id.pay_record_lay, R.id.congzhi_record_lay, R.id.my_daoju_lay, R.id.ticket_lay,
                R.id.monthly_ticket_lay, R.id.account_lay, R.id.account_safe_lay, R.id.invite_lay, R.id.setting_lay,
                R.id.help, R.id.personal_detials_lay, R.id.myqd_lay, R.id.change_code_lay, R.id.recharge_lay, R.id.vip_pay_lay};
        String[] screens = {"XiaofeiRecordActivity", "CongZhiRecordActivity", "MyDaoJuActivity", "MyDaoJuActivity",
                "MyDaoJuActivity", "AccountManagementActivity", "AccountSafeActivity", "ShareActivity", "SettingActivity",
                "HelpActivity", "PersonalInfoActivity", "MyQianDaoActivity", "ChangeCodeActivity", "UserInfoActivity",
                "UserInfoActivity"};
        for (int i = 0; i < entries.length; i++) {
            main.findViewById(entries[i]).performClick();
            assertEquals(screens[i], startedScreen());
        }
        // The loop already consumed recharge's intent, so it is clicked again to check its extras.
        main.findViewById(R.id.recharge_lay).performClick();
        Intent recharge = nextStarted();
        // startsWith leaves room for further query parameters after the phone.
        assertTrue(recharge.getStringExtra("url").startsWith(server.url() + "/user/recharge?CDId=ccreader01&phone=" + phone));
        assertEquals(token, recharge.getStringExtra("token"));
    }

    @Test
    public void signedOutTabAsksForLoginThenOpensTheChosenEntry() throws Exception {
        // A token whose account is gone is dropped.
        new PrefsHelper(app()).putString("token", "stale");
        SlidingMenuActivity main = openMeTab();
        // The default x would show through if the key were removed; the screen must leave it
        // present and empty.
        assertEquals("", new PrefsHelper(main).getString("token", "x"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.login_tv).getVisibility());
        assertEquals("0", text(main, R.id.lexiangbi_num_tv));

        // Help needs no session, so it opens directly.
        main.findViewById(R.id.help).performClick();
        assertEquals("HelpActivity", startedScreen());
        main.findViewById(R.id.account_safe_lay).performClick();
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("LoginActivity", startedScreen());

        // Login returns without a session: nothing opens.
        shadowOf(main).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        assertNull(startedScreen());
        main.findViewById(R.id.account_safe_lay).performClick();
        login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("LoginActivity", startedScreen());
        // Only with a session in place does the OK result open AccountSafeActivity.
        signIn();
        shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK, null);
        assertEquals("AccountSafeActivity", startedScreen());
    }
}
