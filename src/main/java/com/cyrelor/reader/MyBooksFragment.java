/*
 * Hosts the library tabs, on-device, in-cloud and, when subscriptions are enabled, subscriptions,
 * in a ViewPager with a tab strip. The pager adapter keeps references to the child fragments it
 * creates and hands each a link back, so children call updateOptionsMenu after their data changes.
 * Page selection records the current tab, which decides the edit and sort menu items, and
 * refreshes the cloud tab; scrolling closes open sort panels. A connectivity receiver registered
 * between onStart and onStop reloads the cloud and on-device lists when the connection drops.
 */
package com.cyrelor.reader;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.astuetz.PagerSlidingTabStrip;
import com.graphicpop.reader.asia.R;
import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.core.util.TextUtils2;

public class MyBooksFragment extends BaseDrawerFragment {

    private ViewPager viewPager;
    private MyBooksPagerAdapter pagerAdapter;
    /**
     * Index of the selected page, 0 on-device, 1 cloud, 2 subscriptions; set in onPageSelected and
     * read by updateOptionsMenu.
     */
    private int currentTab = 0;

    /**
     * Built once for the class and shared by all instances; it matches only the
     * connectivity-change broadcast.
     */
    private static final IntentFilter connectivityFilter = new IntentFilter();
    static {
        connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    /**
     * Acts only once the menu exists and the pager adapter is built, and touches the items only
     * when the on-device fragment and its adapter exist, whichever tab is selected. Example: on
     * tab 1 with three cloud items, edit is hidden and disabled while sort is shown; with zero
     * items sort is hidden too.
     */
    public void updateOptionsMenu() {
        if (pagerAdapter != null &&
                menuHelper.menu != null) {
            MenuItem menuItem = menuHelper.menu.findItem(R.id.action_edit);
            MenuItem sortItem = menuHelper.menu.findItem(R.id.action_sort);

            if (menuItem != null) {
                if (pagerAdapter.onDeviceFragment != null &&
                        pagerAdapter.onDeviceFragment.adapter != null) {
                    boolean enabled = true;

                    menuItem.setTitle(R.string.action_edit);

                    switch (currentTab) {
                        case 0:
                            // An empty on-device list hides and disables both items and also turns
                            // editing off.
                            enabled = (pagerAdapter.onDeviceFragment.adapter.getCount() > 0);
                            menuItem.setEnabled(enabled);
                            menuItem.setVisible(enabled);

                            if (!enabled) {
                                pagerAdapter.onDeviceFragment.setEditing(false);
                            }

                            sortItem.setEnabled(enabled);
                            sortItem.setVisible(enabled);
                            break;

                        case 1:
                            // On the cloud tab edit is always hidden and disabled; sort follows
                            // the cloud list's item count.
                            menuItem.setVisible(false);
                            menuItem.setEnabled(false);

                            enabled = (pagerAdapter.cloudFragment.getListAdapter().getCount() > 0);
                            sortItem.setEnabled(enabled);
                            sortItem.setVisible(enabled);
                            break;

                        case 2:
                            // Mirrors tab 0, using the subscriptions list's count.
                            enabled = (pagerAdapter.subscriptionsFragment.adapter.getCount() > 0);
                            menuItem.setEnabled(enabled);
                            menuItem.setVisible(enabled);

                            if (!enabled) {
                                pagerAdapter.subscriptionsFragment.setEditing(false);
                            }

                            sortItem.setEnabled(enabled);
                            sortItem.setVisible(enabled);
                            break;
                    }
                }
            }
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Hook up the toolbar
        MenuItemData toolbarData = new MenuItemData(R.menu.my_books, -1, getString(R.string.my_books_title), true);
        configureToolbar(toolbarData);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        activity.setTitle(TextUtils2.formatTitle(activity.getText(R.string.title_activity_my_books)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_books, container, false);

        viewPager = (ViewPager) view.findViewById(R.id.viewPager);

        FragmentManager fm = getChildFragmentManager();

        // Uses the child fragment manager so the pages are nested under this fragment.
        pagerAdapter = new MyBooksPagerAdapter(fm, this);
        viewPager.setAdapter(pagerAdapter);

        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
        tabs.setViewPager(viewPager);
        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
                // Ensure the sort options are not shown.
                if (pagerAdapter != null) {
                    // Any scroll closes the sort panels of whichever of the two sorting tabs
                    // exist, so a panel does not stay open on a page scrolled away from.
                    if (pagerAdapter.cloudFragment != null) {
                        pagerAdapter.cloudFragment.setSortOptionsShown(false);
                    }

                    if (pagerAdapter.onDeviceFragment != null) {
                        pagerAdapter.onDeviceFragment.setSortOptionsShown(false);
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        Analytics.getInstance().trackOnDeviceViewed();
                        Analytics.getInstance().trackLibraryTabViewed();
                        break;

                    case 1:
                        // Re-runs the cloud load on every selection of the cloud tab, so it
                        // reflects changes since it was last shown.
                        if (pagerAdapter != null && pagerAdapter.cloudFragment != null) {
                            pagerAdapter.cloudFragment.refresh();
                            Analytics.getInstance().trackInCloudViewed();
                        }
                        break;

                    case 2:
                        Analytics.getInstance().trackLibraryTabViewed();
                        break;
                }

                // Stored after the analytics calls; updateOptionsMenu reads it the next time the
                // menu is prepared.
                currentTab = position;
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // Records a view of tab 0, the pager's default page.
        Analytics.getInstance().trackOnDeviceViewed();

        return view;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Adjusts the edit and sort items before the base class handles the menu.
        updateOptionsMenu();
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with unregisterReceiver in onStop, so broadcasts arrive only while started.
        getActivity().registerReceiver(connectivityReceiver, connectivityFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(connectivityReceiver);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // The optional "extra_start_tab" argument picks the starting page; viewPager is
            // already set by onCreateView.
            int startTab = args.getInt("extra_start_tab", 0);
            viewPager.setCurrentItem(startTab);
        }
    }

    /**
     * Creates the tab fragments on demand and keeps each in a public field so the owner can reach
     * it; a field stays null until getItem has created that page, hence the null checks elsewhere.
     */
    class MyBooksPagerAdapter extends FragmentPagerAdapter {

        private MyBooksFragment owner;
        public LibrarySortFragment onDeviceFragment;
        public CloudBooksFragment cloudFragment;
        public SubscriptionLibraryFragment subscriptionsFragment;

        MyBooksPagerAdapter(FragmentManager fm, MyBooksFragment owner) {
            super(fm);

            this.owner = owner;
        }

        @Override
        public int getCount() {
            // Two tabs, or three when the application settings enable subscriptions.
            return com.cyrelor.base.Application.settings.isSubscriptionEnabled() ? 3 : 2;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    onDeviceFragment = new LibrarySortFragment();
                    onDeviceFragment.setMyBooksFragment(owner);
                    return onDeviceFragment;

                case 1:
                    cloudFragment = new CloudBooksFragment();
                    cloudFragment.setMyBooksFragment(owner);
                    return cloudFragment;

                case 2:
                    subscriptionsFragment = new SubscriptionLibraryFragment();
                    subscriptionsFragment.setMyBooksFragment(owner);
                    return subscriptionsFragment;
            }

            // Positions outside 0 to 2 yield null, as they do in getPageTitle below.
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.on_device_label);

                case 1:
                    return getString(R.string.in_cloud_label);

                case 2:
                    return getString(R.string.subscriptions_label);
            }

            return null;
        }
    }

    /**
     * Reacts only to lost connectivity: when the broadcast reports none and both fragments exist,
     * the cloud tab re-runs its login check and load and the on-device tab reloads its items.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case ConnectivityManager.CONNECTIVITY_ACTION:
                    boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                    if (noConnectivity && pagerAdapter != null &&
                            pagerAdapter.cloudFragment != null && pagerAdapter.onDeviceFragment != null) {
                        pagerAdapter.cloudFragment.refresh();
                        pagerAdapter.onDeviceFragment.reloadItems();
                    }
                    break;
            }
        }
    };
}
