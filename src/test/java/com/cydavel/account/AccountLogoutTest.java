/*
 * Signs in a phone account, opens the Me tab of the main screen and checks the login prompt is
 * hidden. It then follows the settings row to SettingActivity and presses logout. It checks that
 * the token, the saved phone number and the account are cleared, and that the resumed Me tab shows
 * the login prompt again with a balance of 0.
 */
package com.cydavel.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.cydavel.ccreader.R;
import com.cydavel.ccreader.codelib.prefs.PrefsHelper;
import com.cydavel.ccreading.reader.activity.SettingActivity;
import com.cydavel.ccreading.reader.activity.SlidingMenuActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Log out through the settings screen's button, opened from the Me tab. */
public class AccountLogoutTest extends AccountTestBase {

    @Test
    public void logoutClearsTokenAndAccountAndTheMeTabShowsTheLogin() throws Exception {
        signIn("ACCOUNT_TYPE_BASE_ACCOUNT", "13800000001", server.issueToken("13800000001"));
        ActivityController<SlidingMenuActivity> main = Robolectric.buildActivity(SlidingMenuActivity.class).setup();
        main.get().findViewById(R.id.main_tab_account).performClick();
        // Runs the posted tasks so the Me tab's views are updated before their visibility is
        // checked.
        runDelayed(0);
        assertEquals(View.GONE, main.get().findViewById(R.id.login_tv).getVisibility());
        // Clears the activities started so far, so that only the one started by the settings click
        // follows.
        shadowOf(app()).clearNextStartedActivities();
        main.get().findViewById(R.id.setting_lay).performClick();

        // The main screen is paused while settings is in front and resumed afterwards, so the last
        // checks see the Me tab as it looks after returning.
        main.pause();
        SettingActivity settings = open(SettingActivity.class);
        View logout = settings.findViewById(R.id.setting_logout_btn);
        assertEquals(View.VISIBLE, logout.getVisibility());
        logout.performClick();

        assertTrue(settings.isFinishing());
        assertEquals("", token());
        // With default "x", an empty result shows the number was written as empty and not just
        // removed.
        assertEquals("", new PrefsHelper(app()).getString("login_phonenum", "x"));
        assertNull(account());
        main.resume();
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.login_tv).getVisibility());
        assertEquals("0", ((TextView) main.get().findViewById(R.id.lexiangbi_num_tv)).getText().toString());
    }
}
