package com.cyrelor.reader.drawer;

import android.app.Fragment;
import android.content.Context;

import com.cyrelor.base.Application;
import com.cyrelor.reader.ItemListFragment;

/**
 * Shown to developers only: the landing content under the development title, with the browse
 * menus.
 */
public class DevelopmentDrawerItem implements DrawerItem {
    private final String title;

    public DevelopmentDrawerItem(String title) {
        this.title = title;
    }

    @Override
    public Fragment createFragment(Context context) {
        return ItemListFragment.newInstance(Application.settings.getLandingId(),
                Application.settings.getLandingType(), title, true);
    }
}
