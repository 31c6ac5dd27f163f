package com.cyrelor.base.navigation;

import com.cyrelor.base.browse.BrowseNavigator;

/**
 * The activity that holds the drawer and the browse area its sections are shown in.
 */
public interface DrawerHost extends BrowseNavigator {
}
