/*
 * Keeps a TabHost and a ViewPager in step: addTab adds a tab with empty placeholder content and
 * records the fragment class and arguments the pager later instantiates for that position. Tab
 * changes move the pager and page selections move the tab. Fragments implementing
 * TabVisibilityListener are told when they are shown or hidden, looked up through the tag
 * FragmentPagerAdapter gives its fragments, and only while resumed.
 */
package controls;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TabHost;

import com.valmelix.FPReflect;

import java.util.ArrayList;
import java.util.List;

/** A FragmentPagerAdapter for a tab host that supports swiping. */
public class TabPagerAdapter extends FragmentPagerAdapter implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {

    private final Context context;
    private FragmentManager fragmentManager;
    private final ViewPager viewPager;
    private TabHost tabHost;
    private final List<TabInfo> tabInfos = new ArrayList<TabInfo>();
    /**
     * Cache indexed by page position; unfilled positions hold null.
     */
    private ArrayList<Fragment> fragments = new ArrayList<Fragment>();

    public TabPagerAdapter(Context aContext, FragmentManager aFragmentManager, ViewPager aViewPager, TabHost aTabHost) {
        super(aFragmentManager);
        context = aContext;

        fragmentManager = aFragmentManager;
        viewPager = aViewPager;
        tabHost = aTabHost;

        viewPager.setOnPageChangeListener(this);
        tabHost.setOnTabChangedListener(this);

        // Keeps up to four pages on each side of the current one alive.
        viewPager.setOffscreenPageLimit(4);
    }

    public void restoreState(Bundle aBundle) {
        if (aBundle != null) {
            // A bundle without "selectedTab" selects the first tab.
            int tabIndex = aBundle.getInt("selectedTab", 0);
            selectTab(tabIndex);
        }
    }

    public void addTab(View aView, Class<?> aClass, Bundle aBundle) {
        TabInfo tabInfo = new TabInfo(aClass, aBundle);
        TabHost.TabSpec tabSpec = tabHost.newTabSpec("");
        tabSpec.setIndicator(aView);
        // Tab content is a zero-size view; the pager shows the real pages.
        tabSpec.setContent(new EmptyTabContentFactory());
        tabHost.addTab(tabSpec);
        tabInfos.add(tabInfo);
    }

    @Override
    public Fragment getItem(int aPosition) {
        Fragment fragment = null;
        // A cached fragment is reused; otherwise one is built from the recorded class name as
        // mapped by FPReflect.getOriginalName and the recorded arguments.
        if (aPosition < fragments.size()) {
            fragment = fragments.get(aPosition);
        }
        if (fragment == null) {
            TabInfo info = tabInfos.get(aPosition);
            fragment = Fragment.instantiate(context, FPReflect.getOriginalName(info.fragmentClass), info.arguments);
            // A newly created fragment is stored in the cache at aPosition.
            while (fragments.size() <= aPosition) {
                fragments.add(null);
            }
            fragments.set(aPosition, fragment);
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return tabInfos.size();
    }

    @Override
    public void onTabChanged(String aTag) {
        Fragment fragment = null;
        viewPager.setCurrentItem(tabHost.getCurrentTab());
        // Only the first two tabs are paired: selecting tab 0 hides tab 1's fragment and selecting
        // tab 1 hides tab 0's; other tabs hide nothing.
        if (tabHost.getCurrentTab() == 0) {
            fragment = fragmentManager.findFragmentByTag(makeTabTag(1));
        }
        if (tabHost.getCurrentTab() == 1) {
            fragment = fragmentManager.findFragmentByTag(makeTabTag(0));
        }
        if (fragment != null && fragment instanceof TabVisibilityListener && fragment.isResumed()) {
            ((TabVisibilityListener) fragment).onTabHidden();
        }
    }

    private String makeTabTag(int index) {
        // This matches the tag FragmentPagerAdapter gives the fragments it adds. It requires
        // item ids equal to positions.
        return "android:switcher:" + viewPager.getId() + ":" + index;
    }

    @Override
    public void onPageScrollStateChanged(int aState) {
    }

    @Override
    public void onPageScrolled(int aPos, float aFrac, int anOffset) {
    }

    @Override
    public void onPageSelected(int aPos) {
        selectTab(aPos);
    }

    private void selectTab(int aPos) {
        tabHost.setCurrentTab(aPos);

        Fragment fragment = fragmentManager.findFragmentByTag(makeTabTag(aPos));
        // instanceof is false for null, so a page whose fragment has not been added yet is
        // skipped.
        if (fragment instanceof TabVisibilityListener && fragment.isResumed()) {
            ((TabVisibilityListener) fragment).onTabShown();
        }
    }

    private class TabInfo {
        private Class<?> fragmentClass;
        private Bundle arguments;

        TabInfo(Class<?> aClass, Bundle aBundle) {
            fragmentClass = aClass;
            arguments = aBundle;
        }
    }

    class EmptyTabContentFactory implements  TabHost.TabContentFactory {
        @Override
        public View createTabContent(String aTag) {
            View view = new View(context);
            view.setMinimumWidth(0);
            view.setMinimumHeight(0);
            return view;
        }
    }

    public interface TabVisibilityListener {
        public void onTabShown();
        public void onTabHidden();
    }
}
