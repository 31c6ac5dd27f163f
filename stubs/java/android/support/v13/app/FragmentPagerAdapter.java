// Stands in for support-v13's android.support.v13.app.FragmentPagerAdapter (not served here): pages of framework fragments.
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Each page's fragment goes into the manager once, tagged with the pager's id and its position;
 * leaving a page detaches it and coming back attaches it again. So getItem only runs for a
 * position the manager holds nothing for, and after a restore the restored fragments serve.
 * Only the shown page's fragment puts items in the options menu.
 */
public abstract class FragmentPagerAdapter extends PagerAdapter {
    private final FragmentManager manager;
    private FragmentTransaction pending;
    private Fragment shown;

    public FragmentPagerAdapter(FragmentManager manager) {
        this.manager = manager;
    }

    public abstract Fragment getItem(int position);

    @Override
    public Object instantiateItem(ViewGroup pager, int position) {
        String tag = "page " + position + " of " + pager.getId();
        Fragment page = manager.findFragmentByTag(tag);
        if (page == null) {
            page = getItem(position);
            edits().add(pager.getId(), page, tag);
        } else {
            edits().attach(page);
        }
        page.setMenuVisibility(page == shown);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup pager, int position, Object page) {
        edits().detach((Fragment) page);
    }

    @Override
    public void setPrimaryItem(ViewGroup pager, int position, Object page) {
        if (page != shown) {
            if (shown != null) {
                shown.setMenuVisibility(false);
            }
            shown = (Fragment) page;
            if (shown != null) {
                shown.setMenuVisibility(true);
            }
        }
    }

    @Override
    public void finishUpdate(ViewGroup pager) {
        if (pending != null) {
            pending.commitAllowingStateLoss();
            pending = null;
            manager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object page) {
        return ((Fragment) page).getView() == view;
    }

    private FragmentTransaction edits() {
        if (pending == null) {
            pending = manager.beginTransaction();
        }
        return pending;
    }
}
