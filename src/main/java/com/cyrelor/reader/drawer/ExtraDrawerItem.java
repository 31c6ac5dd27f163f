package com.cyrelor.reader.drawer;

import android.app.Fragment;
import android.content.Context;

import com.cyrelor.reader.ItemListFragment;

/**
 * A category or collection that the backend's config adds to the drawer.
 */
public class ExtraDrawerItem implements DrawerItem {
    private final String type;
    private final String id;
    private final String title;

    public ExtraDrawerItem(String type, String id, String title) {
        this.type = type;
        this.id = id;
        this.title = title;
    }

    @Override
    public Fragment createFragment(Context context) {
        return ItemListFragment.newInstance(id, type, title, true);
    }
}
