/*
 * Each tap builds a new SettingsFragment with no arguments, independent of the context passed in.
 */
package com.cyrelor.reader.drawer;

import android.app.Fragment;
import android.content.Context;

import com.cyrelor.reader.fragments.SettingsFragment;

/**
 * The app's preferences.
 */
public class SettingsDrawerItem implements DrawerItem {
    @Override
    public Fragment createFragment(Context context) {
        return new SettingsFragment();
    }
}
