/*
 * Checks TabPagerAdapter with two tabs of a framework-fragment Page. Choosing the second tab must
 * move the ViewPager there and leave that page resumed, user-visible and told it is shown.
 * Restoring a state that names the second tab before any layout must leave the two positions with
 * distinct fragments. The main looper is idled after each change so queued pager and fragment work
 * has run before the asserts.
 */
package controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TabHost;
import android.widget.TextView;

import com.cymelia.mobileprint.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TabPagerAdapterTest {

    /**
     * Records the last TabVisibilityListener call in shown. It is public and static with the
     * implicit no-argument constructor, as a framework Fragment created from its class requires.
     */
    public static class Page extends Fragment implements TabPagerAdapter.TabVisibilityListener {
        boolean shown;
        public void onTabShown() { shown = true; }
        public void onTabHidden() { shown = false; }
    }

    /** The tab host layout with two tabs of Page, paged by a TabPagerAdapter. */
    private static TabPagerAdapter twoTabs(Activity activity) {
        activity.setContentView(R.layout.tabhost_layout);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        TabHost tabHost = (TabHost) activity.findViewById(R.id.tabHost);
        // A TabHost taken from a layout needs setup() before tabs are added, or adding them fails.
        tabHost.setup();
        TabPagerAdapter adapter = new TabPagerAdapter(activity, activity.getFragmentManager(), pager, tabHost);
        adapter.addTab(new TextView(activity), Page.class, null);
        adapter.addTab(new TextView(activity), Page.class, null);
        pager.setAdapter(adapter);
        return adapter;
    }

    /** Tab screens (job 1 of the tab hosts): a tab pages the pager to its fragment and tells it it is shown. */
    @Test
    public void selectingATabPagesToItsFragment() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        twoTabs(activity);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        // Runs everything queued on the main looper, including the pager's first layout and its
        // fragment transactions, before the tab is changed.
        shadowOf(Looper.getMainLooper()).idle();

        ((TabHost) activity.findViewById(R.id.tabHost)).setCurrentTab(1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, pager.getCurrentItem());
        // This is the tag FragmentPagerAdapter gives position 1, because getItemId returns the
        // position unless overridden.
        Page page = (Page) activity.getFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":1");
        // Being resumed with the user-visible hint set means this page became the pager's primary
        // item after its transaction ran.
        assertTrue(page.isResumed() && page.getUserVisibleHint());
        assertTrue(page.shown);
    }

    /** Restored on the second tab (restoreState before the first layout): each page gets its own fragment. */
    @Test
    public void restoringOnALaterTabGivesEachPageItsOwnFragment() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        TabPagerAdapter adapter = twoTabs(activity);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        // selectedTab is the key restoreState reads here. It is applied before the looper is
        // idled, so the pager is moved to tab 1 before it has laid out any page.
        Bundle state = new Bundle();
        state.putInt("selectedTab", 1);
        adapter.restoreState(state);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, pager.getCurrentItem());
        String tag = "android:switcher:" + pager.getId() + ":";
        // assertNotSame compares identities, so the test fails if both tags lead to one fragment
        // or if both lookups return null.
        assertNotSame(activity.getFragmentManager().findFragmentByTag(tag + "0"), activity.getFragmentManager().findFragmentByTag(tag + "1"));
    }
}
