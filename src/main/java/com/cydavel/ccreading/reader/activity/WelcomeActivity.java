/*
 * Decides what to show at startup. On the first launch it shows NewSplashFragment and records a
 * preference flag; on later launches it opens SlidingMenuActivity directly and finishes itself.
 */
package com.cydavel.ccreading.reader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.startup.core.StartupHelper;
import com.cydavel.app.BaseContextActivity;
import com.cydavel.ccreader.R;
import com.cydavel.ccreader.codelib.prefs.PrefsHelper;
import com.cydavel.ccreading.reader.fragment.NewSplashFragment;

/**
 * 启动欢迎界面
 */
public class WelcomeActivity extends BaseContextActivity {
    private PrefsHelper prefs;

    private void initSplash() {
        prefs = new PrefsHelper(this);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        // The flag is stored before the fragment is shown, so the splash appears only once even if
        // the user leaves during it.
        if (!prefs.getBoolean("layout_helper_tag", false)) {
            // Show layout helper fragment
            prefs.putBoolean("layout_helper_tag", true);
            ft.replace(R.id.splash_frame, new NewSplashFragment());
        } else {
            startActivity(new Intent(this, SlidingMenuActivity.class));
            finish();
        }
        // Commits in both branches; in the else branch the transaction holds no operations.
        ft.commit();
        // Runs on both the first-launch and the later-launch path.
        StartupHelper.setEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_activity);
        initSplash();
    }
}
