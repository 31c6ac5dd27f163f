/*
 * A list fragment base that, when its host is a DrawerActivity, shows the layout's toolbar, titles
 * it from a MenuItemData, hands it to the activity and sends options-menu work through a shared
 * ReaderMenu helper. onCreate records whether the host is a DrawerActivity, and every drawer step
 * checks that flag before casting. configureToolbar stores the menu resource ids that
 * onCreateOptionsMenu later inflates, so the toolbar must be configured before the menu is built
 * for the item's menu to appear.
 */
package com.cyrelor.reader;

import android.app.ListFragment;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.graphicpop.reader.asia.R;
import com.cyrelor.base.navigation.DrawerHost;

public abstract class BaseDrawerFragment extends ListFragment {

    /**
     * Set in onActivityCreated only when the host is a DrawerActivity; stays null on any other
     * host.
     */
    public DrawerHost drawerActivity;

    /**
     * Computed once in onCreate and checked before every cast to DrawerActivity.
     */
    private boolean hasDrawer;

    /**
     * Written by configureToolbar and read by onCreateOptionsMenu; nothing is inflated while it
     * equals -1.
     */
    private int menuResId;

    private int debugMenuResId;

    protected final ReaderMenu menuHelper = new ReaderMenu();

    /**
     * Does nothing unless the host is a DrawerActivity and getView() is non-null, so callers must
     * invoke it after the view exists.
     */
    protected void configureToolbar(MenuItemData menuItem) {
        if (hasDrawer) {
            DrawerActivity activity = (DrawerActivity) getActivity();
            if (getView() != null) {
                final Toolbar toolbar = (Toolbar) getView().findViewById(R.id.toolbar);
                toolbar.setVisibility(View.VISIBLE);
                final TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
                toolbarTitle.setText(menuItem.getTitle());

                menuResId = menuItem.getMenuRes();
                debugMenuResId = menuItem.getDebugMenuRes();
                activity.setupToolbar(toolbar);
                // Navigation mode is the inverse of the item's visibility flag.
                activity.setNavigationMode(!menuItem.isVisible().booleanValue());
                ActionBar ab = activity.getSupportActionBar();
                if (ab != null) {
                    ab.setIcon(R.drawable.logo);
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (hasDrawer) {
            drawerActivity = (DrawerActivity) getActivity();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recorded here so later callbacks can skip drawer work on other hosts instead of failing
        // a cast.
        hasDrawer = (getActivity() instanceof DrawerActivity);
        // Without this the framework never calls the options-menu callbacks below.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Both the helper and super run only for a drawer host with a menu id other than -1;
        // otherwise the menu is left unchanged.
        if (hasDrawer && menuResId != -1) {
            menuHelper.inflateMenu(getActivity(), menu, menuResId, debugMenuResId);
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The helper gets the first chance; super handles the item only when the helper returns
        // false.
        return menuHelper.onMenuItemSelected(getActivity(), item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (hasDrawer) {
            menuHelper.prepareMenu(getActivity(), menu);
            super.onPrepareOptionsMenu(menu);
        }
    }
}
