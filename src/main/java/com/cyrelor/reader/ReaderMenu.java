/*
 * Inflates, prepares and handles the reader's options menu, and keeps the last Menu it was given
 * in a public field. Titles are formatted through TextUtils2, and the share item is removed on TV
 * devices.
 */
package com.cyrelor.reader;

import android.app.Activity;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.graphicpop.reader.asia.R;
import com.cyrelor.base.Application;
import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.core.util.TextUtils2;

public class ReaderMenu {
    public Menu menu;

    void inflateMenu(Activity activity, Menu menu, int menuRes, int debugMenuRes) {
        // With no activity nothing is inflated and the menu field keeps its old value.
        if (activity != null) {
            MenuInflater inflater = activity.getMenuInflater();
            inflater.inflate(menuRes, menu);
            this.menu = menu;
        }
    }

    /**
     * The displayed title goes through formatText, while the condensed title keeps the plain text.
     */
    public static void setMenuTitle(MenuItem item, CharSequence title) {
        item.setTitle(TextUtils2.formatText(title));
        item.setTitleCondensed(title.toString());
    }

    void prepareMenu(Activity activity, Menu menu) {
        this.menu = menu;
        if (Application.deviceType == Application.DeviceType.TV) {
            menu.removeItem(R.id.action_share);
        }
        // The size is read after the share item is removed, so the loop covers only the items
        // left.
        int count = menu.size();
        for (int i = 0; i < count; ++i) {
            MenuItem item = menu.getItem(i);
            CharSequence title = item.getTitle();
            // Titles that are already a SpannableString are left as they are.
            if (!(title instanceof SpannableString)) {
                setMenuTitle(item, title);
            }
        }
    }

    boolean onMenuItemSelected(Activity activity, MenuItem item) {
        int id = item.getItemId();
        // The line and size items are consumed with no action; search starts SearchActivity and
        // logs the event but still returns false.
        if (id == R.id.action_switch_line) {
            return true;
        } else if (id == R.id.action_switch_size) {
            return true;
        } else if (id == R.id.action_search) {
            activity.startActivity(SearchActivity.createIntent(activity));
            Analytics.getInstance().trackSearch();
        }
        return false;
    }

}
