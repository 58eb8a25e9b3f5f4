/*
 * Drives the settings screen under Robolectric against the test server that MeTestBase provides.
 * Each test signs in, builds a SettingActivity, clicks its views and checks the widgets. It also
 * checks the state the clicks should change: UserConfig flags, the account() store, the
 * PrefsHelper login keys and what the server reports back. Reopening the activity after a change
 * shows that the state was stored and not only held by the view.
 */
package com.cydavel.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.cydavel.ccreader.R;
import com.cydavel.ccreader.codelib.prefs.PrefsHelper;
import com.cydavel.ccreader.util.UserConfig;
import com.cydavel.ccreading.reader.activity.SettingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsTest extends MeTestBase {

    /**
     * Runs the activity through its full setup lifecycle, so each call gives a new instance that
     * reads stored state afresh.
     */
    private static SettingActivity openSettings() {
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    /**
     * The cast is unchecked, so the id must belong to a CompoundButton or the test fails with a
     * ClassCastException.
     */
    private static CompoundButton toggle(SettingActivity settings, int id) {
        return (CompoundButton) settings.findViewById(id);
    }

    @Test
    public void buyingSwitchesAreCoupledAndPersistForTheReader() throws Exception {
        signIn();
        SettingActivity settings = openSettings();
        UserConfig config = UserConfig.getInstance(settings);
        CompoundButton autoBuy = toggle(settings, R.id.setting_auto_buy_switch);
        CompoundButton preload = toggle(settings, R.id.setting_auto_preload_switch);
        // The switch is first set from the stored auto-pay flag, so reading the view checks how it
        // was initialised.
        assertEquals(config.isAutoPay(), autoBuy.isChecked());
        // Brings the switch to checked whatever the stored flag was, so the click after it always
        // turns auto-buy off.
        if (!autoBuy.isChecked()) {
            autoBuy.performClick();
        }
        autoBuy.performClick();
        // Gives queued work 300 ms to run before the coupled preload switch is checked.
        idleFor(300);
        assertFalse(preload.isChecked());
        assertFalse(config.isAutoPay());
        assertFalse(config.isPreloadEnabled());

        // The reverse coupling: turning preload on also turns auto-buy on.
        preload.performClick();
        assertTrue(autoBuy.isChecked());
        assertTrue(config.isAutoPay());
        assertTrue(config.isPreloadEnabled());
        // The server buys paid chapters on the way now (book 1004's fourth chapter costs 20 coins).
        server.credit(phone, 20);
        // Polls until the chapter request answers with state 2; with auto-pay on, this spends the
        // 20 coins just credited, so the balance falls to zero.
        idleUntil(() -> post("/book/contentbook", token, "bookid", "1004", "cataloguesort", "4").contains("\"state\":2"));
        assertEquals(0, server.coins(phone));
        // A fresh activity must read both switches back from storage.
        settings = openSettings();
        assertTrue(toggle(settings, R.id.setting_auto_buy_switch).isChecked());
        assertTrue(toggle(settings, R.id.setting_auto_preload_switch).isChecked());
        // No VIP level was set in this test, so the renewal row stays hidden.
        assertEquals(View.GONE, settings.findViewById(R.id.vip_auto_lay).getVisibility());
    }

    @Test
    public void vipAutoRenewIsOfferedToVipsAndSentToTheServer() throws Exception {
        signIn();
        // The 1000 coins pay for the VIP purchase posted next, which is made with vipAutoBuy 0 so
        // renewal starts off.
        server.credit(phone, 1000);
        post("/buyvip.htm", token, "num", "1", "vipAutoBuy", "0");
        // The renewal row shows once the stored VIP level is set, which the test does by hand
        // after the purchase.
        account().putInt("feature_vip_level", 1);
        SettingActivity settings = openSettings();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.vip_auto_lay).getVisibility());
        CompoundButton renew = toggle(settings, R.id.setting_auto_vip_switch);
        assertFalse(renew.isChecked());
        // Each click writes the local flag at once, while the server's user info changes later,
        // hence the polling.
        renew.performClick();
        assertTrue(account().getBoolean("feature_vip_auto_renewal"));
        idleUntil(() -> post("/user/userinfo", token).contains("\"autoBuy\":true"));
        renew.performClick();
        assertFalse(account().getBoolean("feature_vip_auto_renewal"));
        idleUntil(() -> post("/user/userinfo", token).contains("\"autoBuy\":false"));
    }

    @Test
    public void tipCacheAndLogout() throws Exception {
        signIn();
        SettingActivity settings = openSettings();
        TextView tip = (TextView) settings.findViewById(R.id.setting_tip);
        Spanned spanned = (Spanned) tip.getText();
        // The tip carries exactly one inline image span, followed by the text of the string
        // resource.
        assertEquals(1, spanned.getSpans(0, spanned.length(), ImageSpan.class).length);
        assertTrue(spanned.toString().endsWith(settings.getString(R.string.setting_tip)));

        // With nothing cached, the clean-cache row only shows a toast.
        settings.findViewById(R.id.service_clean_cache_lay).performClick();
        assertEquals("无需清除缓存", toast());

        settings.findViewById(R.id.setting_logout_btn).performClick();
        assertTrue(settings.isFinishing());
        PrefsHelper prefs = new PrefsHelper(app());
        // The default "x" tells a blanked value apart from a missing key: logout must leave both
        // keys present but empty.
        assertEquals("", prefs.getString("token", "x"));
        assertEquals("", prefs.getString("login_phonenum", "x"));
        assertNull(account());
        // Signed out, the reopened screen hides both the logout button and the VIP row.
        settings = openSettings();
        assertEquals(View.GONE, settings.findViewById(R.id.setting_logout_btn).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.vip_auto_lay).getVisibility());
    }
}
