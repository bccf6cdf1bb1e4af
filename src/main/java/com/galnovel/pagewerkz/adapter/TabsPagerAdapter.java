package com.galnovel.pagewerkz.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.galnovel.library.PageWerkzApp;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragments of the home screen's tabs. The tab count is taken from the login state when the
 * adapter is built, and MainActivity fills a new adapter up to getCount() whenever that state
 * changes.
 */
public class TabsPagerAdapter extends FragmentPagerAdapter {

    private final List<Fragment> fragmentList = new ArrayList<>();
    private final List<String> titleList = new ArrayList<>();
    private final int tabCount;

    public TabsPagerAdapter(FragmentManager fm) {
        super(fm);
        // The count is fixed for this adapter's life, so a change of login state needs a new
        // adapter.
        tabCount = countTabs();
    }

    /**
     * One tab when signed out or with ONE_TIME_LOGIN. Signed in, user type "4" gets books and
     * account, plus review on a tablet when the review flag is on, plus live book when its flag is
     * on; every other user gets books and account. This is the count setupTabIcons gives views to.
     */
    private static int countTabs() {
        if (PageWerkzApp.getToken().equalsIgnoreCase("") || PageWerkzApp.ONE_TIME_LOGIN) {
            return 1;
        }
        int count = 2;
        if (PageWerkzApp.getUserType().equals("4")) {
            if (PageWerkzApp.isTablet() && PageWerkzApp.getReviewFlag().equals("true")) {
                // The review tab needs both a tablet and the review flag.
                count++;
            }
            if (PageWerkzApp.getLiveBookFlag().equals("true")) {
                count++;
            }
        }
        return count;
    }

    public void addFragment(Fragment fragment, String title) {
        fragmentList.add(fragment);
        titleList.add(title);
    }

    @Override
    public Fragment getItem(int position) {
        // At least getCount() fragments must be added; a missing one makes this throw
        // IndexOutOfBoundsException.
        return fragmentList.get(position);
    }

    /**
     * The fragment's tag is built from this id. Keyed by the tab title, a fragment keeps its tag
     * when a new adapter puts it at another position, so resetTabs can reattach it.
     */
    @Override
    public long getItemId(int position) {
        // Two tabs with the same title would get the same id and share a tag, so titles must
        // differ.
        return titleList.get(position).hashCode();
    }

    @Override
    public int getCount() {
        return tabCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titleList.get(position);
    }
}
