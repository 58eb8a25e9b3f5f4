/*
 * Checks the app's launch through WelcomeActivity. On the first run, the launcher activity shows a
 * three-page guide and asks for READ_PHONE_STATE. Granting the permission keeps the app open, and
 * only a tap on the last guide page opens the main screen. Refusing it shows a toast and closes
 * the activity after a delay. A later launch finds the stored layout_helper_tag preference and
 * goes to the main screen at once, with no guide. The helpers launch the app through its launcher
 * intent, check the first-run state and deliver the permission answer.
 */
package com.cydavel.ccreading.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.cydavel.ccreader.R;
import com.cydavel.ccreader.codelib.prefs.PrefsHelper;
import com.cydavel.ccreading.reader.fragment.NewSplashFragment;
import com.cydavel.test.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

/** The launch through WelcomeActivity, the first-run guide and its phone-state permission. */
public class WelcomeActivityTest extends AppTestBase {

    private WelcomeActivity launch() {
        Intent launcher = app().getPackageManager()
                .getLaunchIntentForPackage(app().getPackageName());
        // The package's launcher intent must resolve to WelcomeActivity.
        assertEquals(WelcomeActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(WelcomeActivity.class, launcher).setup().get();
    }

    /** The guide is shown and READ_PHONE_STATE asked; returns the request. */
    private PermissionsRequest firstLaunchAsks(WelcomeActivity activity) {
        Fragment guide = activity.getSupportFragmentManager().findFragmentById(R.id.splash_frame);
        // On a first launch, the splash frame holds the guide fragment, whose pager has 3 pages.
        assertTrue(guide instanceof NewSplashFragment);
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.id_viewpager)).getAdapter().getCount());
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(request);
        // Only READ_PHONE_STATE is checked, as the first permission requested.
        assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions[0]);
        // Android's permission dialog is the activity started.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        return request;
    }

    private void answer(WelcomeActivity activity, PermissionsRequest request, int result) {
        // The answer is delivered as the system would deliver it, with one result for the one
        // permission, and the looper then runs what the activity posts.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
        shadowOf(activity.getMainLooper()).idle();
    }

    @Test
    public void firstLaunchGuideOpensTheMainScreenFromItsLastPage() throws Exception {
        WelcomeActivity activity = launch();
        PermissionsRequest request = firstLaunchAsks(activity);
        // The permission is also granted on the application, so later permission checks agree with
        // the answer.
        shadowOf((Application) app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        answer(activity, request, PackageManager.PERMISSION_GRANTED);
        assertFalse(activity.isFinishing());

        ViewPager pager = (ViewPager) activity.findViewById(R.id.id_viewpager);
        pager.setCurrentItem(1, false);
        shadowOf(activity.getMainLooper()).idle();
        // A tap on the middle page (index 1) starts nothing and does not finish the activity.
        pageShowing(pager, R.drawable.startpage2).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity() == null && !activity.isFinishing());

        pager.setCurrentItem(2, false);
        shadowOf(activity.getMainLooper()).idle();
        // A tap on the last page (index 2) starts the main screen and finishes the welcome
        // activity.
        pageShowing(pager, R.drawable.startpage3).performClick();
        Intent next = started(SlidingMenuActivity.class);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusingThePermissionEndsTheApp() throws Exception {
        WelcomeActivity activity = launch();
        answer(activity, firstLaunchAsks(activity), PackageManager.PERMISSION_DENIED);
        // On refusal, a toast is shown at once and the activity is still running.
        assertEquals("你拒绝获取电话状态，将不能使用本软件！", toast());
        assertFalse(activity.isFinishing());
        // After 3.5 s of looper time, the delayed close has run.
        shadowOf(activity.getMainLooper()).idleFor(java.time.Duration.ofMillis(3500));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void laterLaunchOpensTheMainScreenAtOnce() throws Exception {
        // The first launch stores the preference checked below; its activity is only used for
        // that.
        firstLaunchAsks(launch());
        WelcomeActivity activity = launch();
        assertTrue(new PrefsHelper(activity).getBoolean("layout_helper_tag", false));
        Intent next = started(SlidingMenuActivity.class);
        assertTrue(activity.isFinishing());
        // The second launch adds no guide fragment.
        assertEquals(null, activity.getSupportFragmentManager().findFragmentById(R.id.splash_frame));
    }

    /**
     * The pager's children are only the pages laid out now; the page is found by the drawable
     * resource its ImageView was made from.
     */
    private static View pageShowing(ViewPager pager, int drawableId) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (shadowOf(((ImageView) child).getDrawable()).getCreatedFromResId() == drawableId) {
                return child;
            }
        }
        // The lookup fails if no laid-out page shows that drawable.
        throw new AssertionError("no page shows drawable " + drawableId);
    }
}
