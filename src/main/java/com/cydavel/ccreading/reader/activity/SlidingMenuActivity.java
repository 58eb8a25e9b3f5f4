package com.cydavel.ccreading.reader.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.cydavel.app.BaseContextActivity;
import com.cydavel.ccreader.R;
import com.cydavel.ccreading.reader.fragment.AccountManagementFragment;
import com.cydavel.ccreading.reader.fragment.BaseFragment;
import com.cydavel.ccreading.reader.fragment.BookRackFragment;
import com.cydavel.ccreading.reader.fragment.BookRankingFragment;
import com.cydavel.ccreading.reader.fragment.HomeFragment;

/**
 * 主界面: a tab bar over the bookshelf, the store, the rankings and "me". Each tab's fragment is
 * created the first time its tab is tapped, then shown and hidden as the tabs change.
 */
public class SlidingMenuActivity extends BaseContextActivity implements RadioGroup.OnCheckedChangeListener {
    private static final int[] TAB_IDS = {R.id.main_tab_bookrack, R.id.main_tab_home, R.id.main_tab_ranking,
            R.id.main_tab_account};
    private RadioGroup tabGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tab fragments draw their own status bar space (fake_status_bar).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(R.layout.sliding_menu_activity);
        tabGroup = (RadioGroup) findViewById(R.id.main_tabs);
        tabGroup.setOnCheckedChangeListener(this);
        if (savedInstanceState == null) {
            // setChecked reports the change once (RadioGroup.check reports it twice).
            ((RadioButton) findViewById(R.id.main_tab_bookrack)).setChecked(true);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Only the tab fragments are hidden: the pages they add to this manager live in their views.
        for (int tabId : TAB_IDS) {
            Fragment fragment = fm.findFragmentByTag(String.valueOf(tabId));
            if (fragment != null && tabId != checkedId) {
                ft.hide(fragment);
            }
        }
        String tag = String.valueOf(checkedId);
        Fragment current = fm.findFragmentByTag(tag);
        if (current == null) {
            ft.add(R.id.main_content, createFragment(checkedId), tag);
        } else {
            ft.show(current);
        }
        ft.commit();
    }

    private Fragment createFragment(int tabId) {
        if (tabId == R.id.main_tab_home) {
            return new HomeFragment();
        } else if (tabId == R.id.main_tab_ranking) {
            return new BookRankingFragment();
        } else if (tabId == R.id.main_tab_account) {
            return new AccountManagementFragment();
        }
        Bundle args = new Bundle();
        args.putInt("id", R.id.main_drawer);
        return BookRackFragment.newInstance(args);
    }

    /** The shown tab's fragment gets the key first (the shelf closes its edit popup on Back). */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Fragment current = getSupportFragmentManager().findFragmentByTag(
                String.valueOf(tabGroup.getCheckedRadioButtonId()));
        if (current instanceof BaseFragment && ((BaseFragment) current).onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
