package com.cydavel.me;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.cydavel.ccreader.R;
import com.cydavel.ccreading.reader.activity.SlidingMenuActivity;
import com.cydavel.test.AppTestBase;

import org.robolectric.Robolectric;

/** What the "me" tests share: the main screen on its "me" tab, the screen started next. */
abstract class MeTestBase extends AppTestBase {

    /** The main screen with its "me" tab shown. */
    protected static SlidingMenuActivity openMeTab() {
        SlidingMenuActivity main = Robolectric.buildActivity(SlidingMenuActivity.class).setup().get();
        main.findViewById(R.id.main_tab_account).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app()).clearNextStartedActivities();
        return main;
    }

    /** The short class name of the activity started next, or null. */
    protected static String startedScreen() {
        Intent intent = nextStarted();
        return intent == null ? null : intent.getComponent().getShortClassName().replaceAll(".*\\.", "");
    }
}
