/*
 * Each tap builds a new MyBooksFragment with no arguments, so no list state carries over.
 */
package com.cyrelor.reader.drawer;

import android.app.Fragment;
import android.content.Context;

import com.cyrelor.reader.MyBooksFragment;

/**
 * The user's library.
 */
public class MyBooksDrawerItem implements DrawerItem {
    @Override
    public Fragment createFragment(Context context) {
        return new MyBooksFragment();
    }
}
