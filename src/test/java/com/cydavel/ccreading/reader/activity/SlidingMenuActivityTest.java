/*
 * Checks the four tabs of the main screen. The shelf shows first. Each tab click, run in the order
 * home, ranking, account and shelf, must leave exactly one fragment of its type added, visible and
 * with a view, and every other tab fragment made so far hidden. The last click returns to the
 * shelf, which shows that a fragment made earlier is shown again and not made twice.
 */
package com.cydavel.ccreading.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.cydavel.ccreader.R;
import com.cydavel.ccreading.reader.fragment.AccountManagementFragment;
import com.cydavel.ccreading.reader.fragment.BookRackFragment;
import com.cydavel.ccreading.reader.fragment.BookRankingFragment;
import com.cydavel.ccreading.reader.fragment.HomeFragment;
import com.cydavel.test.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The main screen's four tabs, each showing its fragment when tapped. */
public class SlidingMenuActivityTest extends AppTestBase {

    @Test
    public void eachTabShowsItsFragment() throws Exception {
        SlidingMenuActivity activity = Robolectric.buildActivity(SlidingMenuActivity.class).setup().get();
        RadioGroup tabs = (RadioGroup) activity.findViewById(R.id.main_tabs);
        // The tab group has exactly four buttons.
        assertEquals(4, tabs.getChildCount());
        // The shelf opens first.
        assertShown(activity, BookRackFragment.class);

        // tabIds and fragments are matched by index; ending on the shelf tab checks that an
        // existing fragment comes back.
        int[] tabIds = {R.id.main_tab_home, R.id.main_tab_ranking, R.id.main_tab_account, R.id.main_tab_bookrack};
        Class<?>[] fragments = {HomeFragment.class, BookRankingFragment.class, AccountManagementFragment.class,
                BookRackFragment.class};
        for (int i = 0; i < tabIds.length; i++) {
            ((RadioButton) activity.findViewById(tabIds[i])).performClick();
            // Idling the looper lets the fragment transaction posted by the click run before the
            // check.
            shadowOf(activity.getMainLooper()).idle();
            assertShown(activity, fragments[i]);
        }
    }

    /** type's fragment is shown, each other tab fragment made so far is hidden; one of each at most. */
    private static void assertShown(SlidingMenuActivity activity, Class<?> type) {
        // shown must end at exactly 1, so a second fragment of the same type fails the check, as
        // does none.
        int shown = 0;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                // The fragment for the tapped tab must be added, not hidden, and have created its
                // view.
                assertTrue(fragment.isAdded() && !fragment.isHidden() && fragment.getView() != null);
                shown++;
            } else if (fragment instanceof HomeFragment || fragment instanceof BookRackFragment
                    || fragment instanceof BookRankingFragment || fragment instanceof AccountManagementFragment) {
                // Other tab fragments must be hidden; fragments of any other class are ignored.
                assertTrue(fragment.getClass() + " still shown", fragment.isHidden());
            }
        }
        assertEquals(1, shown);
    }
}
