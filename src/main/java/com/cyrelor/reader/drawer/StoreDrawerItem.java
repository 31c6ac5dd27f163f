package com.cyrelor.reader.drawer;

import android.app.Fragment;
import android.content.Context;

import com.graphicpop.reader.asia.R;
import com.cyrelor.base.Application;
import com.cyrelor.reader.ItemListFragment;

/**
 * The store front: the landing category or collection named in the settings.
 */
public class StoreDrawerItem implements DrawerItem {
    @Override
    public Fragment createFragment(Context context) {
        return ItemListFragment.newInstance(Application.settings.getLandingId(),
                Application.settings.getLandingType(), context.getString(R.string.drawer_store), true);
    }
}
