package com.cyrelor.reader.drawer;

import android.app.Fragment;
import android.content.Context;

import com.cyrelor.reader.SubscriptionContainerFragment;

/**
 * The subscription offer; the drawer adds it only while subscriptions are enabled.
 */
public class SubscriptionDrawerItem implements DrawerItem {
    @Override
    public Fragment createFragment(Context context) {
        return new SubscriptionContainerFragment();
    }
}
