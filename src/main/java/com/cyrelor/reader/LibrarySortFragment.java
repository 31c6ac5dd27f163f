/*
 * Shows the locally held library as sortable sections, reloading through a LocalBooksLoader on
 * loader id 0. A reload runs whenever the fragment resumes, reloadItems finds a logged-in user, or
 * the sort choice changes. The current sort lives in mSortType and is written into each loader
 * bundle under SubscriptionLibraryFragment.SORT_TYPE_EXTRA, which onCreateLoader reads back. The
 * edit menu action flips the shared EditMode flag and pushes it to the visible item views, while a
 * click mask closes the sort pane on any touch.
 */
package com.cyrelor.reader;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.graphicpop.reader.asia.R;
import com.cyrelor.base.user.UserSession;
import com.cyrelor.reader.interfaces.SortChangeListener;
import com.cyrelor.reader.views.GroupingItemView;
import com.cyrelor.reader.views.GroupingView;

public class LibrarySortFragment extends BaseListFragment implements
    LoaderManager.LoaderCallbacks<SectionLayouts.Sections>, SortChangeListener {
	private static final String TAG = LibrarySortFragment.class.getSimpleName();

  /**
   * Sort currently applied, either 0 or 1; unsupported choices are stored as 0.
   */
  private int mSortType;

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    
    // SubscriptionLibraryFragment fills and shows a view with this id; here it stays hidden.
    view.findViewById(R.id.subscription_message_view).setVisibility(View.GONE); 
    
    // Flip shade above the sort pane
    clickMaskView = view.findViewById(R.id.click_mask);
    clickMaskView.setOnTouchListener(new View.OnTouchListener() {

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        setSortOptionsShown(false);
        // Returning true consumes the touch, so it does not reach the views beneath the mask.
        return true;
      }
    });
    
    // Keep ref to sort pane
    sortOptionsView = view.findViewById(R.id.sort_options_fragment);

  }
  
	/**
	 * Refresh the editing state of the list view items.
	 */
  private void updateEditing() {
  	// Only GroupingView children are walked, and each of their children must be a
  	// GroupingItemView, since it is cast without a check.
  	for (int i = 0; i < gridContainer.getChildCount(); i++) {
	    View v = gridContainer.getChildAt(i);
	    if (v instanceof GroupingView) {
	    	GroupingView group = (GroupingView) v;
	    	for (int n = 0; n < group.getChildCount(); n++) {
		    	GroupingItemView view = (GroupingItemView) group.getChildAt(n);
		  		if (view != null) view.setEditing(EditMode.isEditing());
	    	}
	    }
    }
  }

  @Override
  public void onSortChanged(int sortType) {
    LoaderManager manager = getLoaderManager();
    Bundle bundle = new Bundle();
    // TODO: Replace all magic numbers with
    // well defined constants
    switch (sortType) {
      case 0:
        bundle.putInt(SubscriptionLibraryFragment.SORT_TYPE_EXTRA, 0);
        mSortType = 0;
        manager.restartLoader(0, bundle, this);
        break;
      case 1:
        bundle.putInt(SubscriptionLibraryFragment.SORT_TYPE_EXTRA, 1);
        mSortType = 1;
        manager.restartLoader(0, bundle, this);
        break;
      // Types 2 to 4 fall back to order 0 with a warning; a value outside 0 to 4 changes neither
      // the sort nor the loader, though the pane still closes below.
      case 2:
      case 3:
      case 4:
      	Log.w(TAG, "Sort type not supported");
      	bundle.putInt(SubscriptionLibraryFragment.SORT_TYPE_EXTRA, 0);
        mSortType = 0;
        manager.restartLoader(0, bundle, this);
        break;
      default:
        break;
    }
    setSortOptionsShown(false);
  }

  public void reloadItems() {
    Activity activity = getActivity();
    if (activity != null) {
      UserSession userInfo = UserSession.getInstance(activity);
      if (userInfo.isLoggedIn() == true) {
        showState(ListState.LOADING);
        LoaderManager manager = getLoaderManager();
        Bundle bundle = new Bundle();
        // Restarting rather than initialising the loader discards any earlier result and loads
        // again with the current sort.
        bundle.putInt(SubscriptionLibraryFragment.SORT_TYPE_EXTRA, mSortType);
        manager.restartLoader(0, bundle, this);
      } else {
        showState(ListState.USER_NOT_LOGGED_IN);
      }
    }
  }
  
  @Override
  public Loader<SectionLayouts.Sections> onCreateLoader(int id, Bundle args) {
    // Progress appears only when no content is visible yet, so a reload over existing sections
    // keeps them on screen.
    if (contentView.getVisibility() != View.VISIBLE) {
      showProgress();
    }
    int sortType = 0;
    if (args != null) sortType = args.getInt(SubscriptionLibraryFragment.SORT_TYPE_EXTRA, 0);
    return new LocalBooksLoader(getActivity(), sortType);
  }

  @Override
  public void onLoaderReset(Loader<SectionLayouts.Sections> loader) {
    // Drops the item list held by EditMode once the loader's data is reset.
    EditMode.setItems(null);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    switch (itemId) {
      case R.id.action_edit:
      	EditMode.toggleEditing();
      	ReaderMenu.setMenuTitle(
      			item,
      			getActivity().getText(EditMode.isEditing() ?
      					R.string.action_done : R.string.action_edit));
      	setEditing(EditMode.isEditing());
      	updateEditing();
      	return true;
      case R.id.action_sort:
        setSortOptionsShown(true);
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The saved sort is read with the same key the loader bundles use; a fresh fragment starts at
    // 0.
    if (savedInstanceState != null) {
      mSortType = savedInstanceState.getInt(SubscriptionLibraryFragment.SORT_TYPE_EXTRA, 0);
    } else {
      mSortType = 0;
    }
    return super.onCreateView(inflater, container, savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
    Bundle bundle = new Bundle();
    bundle.putInt(SubscriptionLibraryFragment.SORT_TYPE_EXTRA, mSortType);
    // Reloads on every resume with the stored sort, without the login check that reloadItems
    // makes.
    getLoaderManager().restartLoader(0, bundle, this);
  }
}
