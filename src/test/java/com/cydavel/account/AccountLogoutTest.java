package com.cydavel.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.cydavel.ccreader.R;
import com.cydavel.ccreader.codelib.prefs.PrefsHelper;
import com.cydavel.ccreading.reader.activity.SettingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J63 log out through the settings screen's button. */
public class AccountLogoutTest extends AccountTestBase {

    @Test
    public void logoutClearsTokenAndAccount() throws Exception {
        signIn("ACCOUNT_TYPE_BASE_ACCOUNT", "13800000001", server.issueToken("13800000001"));
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        View logout = settings.findViewById(R.id.setting_logout_btn);
        assertEquals(View.VISIBLE, logout.getVisibility());
        logout.performClick();

        assertTrue(settings.isFinishing());
        assertEquals("", token());
        assertEquals("", new PrefsHelper(app()).getString("login_phonenum", "x"));
        assertNull(account());
    }
}
