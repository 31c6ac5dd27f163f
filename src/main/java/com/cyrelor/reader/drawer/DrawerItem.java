package com.cyrelor.reader.drawer;

import android.app.Fragment;
import android.content.Context;

/**
 * One section of the drawer's main menu. Each tap on the item builds a new fragment for it.
 */
public interface DrawerItem {
    Fragment createFragment(Context context);
}
