/*
 * Shows the subscribed user's cloud library as sortable sections. It refreshes whenever the
 * fragment resumes or the UserSession it observes reports a change. A refresh shows an empty list
 * when logged out. When logged in, it first runs a SubscriptionLoader on loader id 1 and, once
 * that finishes, restarts loader id 0, whose onCreateLoader builds a CloudLibraryLoader with the
 * stored sortType. Sorting, editing and the click mask behave as in LibrarySortFragment. A
 * call-out shows the subscription name, price and days from the app settings.
 */
package com.cyrelor.reader;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.graphicpop.reader.asia.R;
import com.cyrelor.base.core.util.AppProperties;
import com.cyrelor.base.loaders.IabLoader;
import com.cyrelor.base.loaders.SubscriptionLoader;
import com.cyrelor.base.user.UserSession;
import com.cyrelor.reader.interfaces.SortChangeListener;
import com.cyrelor.reader.views.GroupingItemView;
import com.cyrelor.reader.views.GroupingView;

import java.util.Observable;
import java.util.Observer;

public class SubscriptionLibraryFragment  extends BaseListFragment implements LoaderManager.LoaderCallbacks<SectionLayouts.Sections>, Observer, SortChangeListener {
  /**
   * Bundle key for the sort type in loader and saved-state bundles, also used by
   * LibrarySortFragment.
   */
  static final String SORT_TYPE_EXTRA= "extra_sort_type";
	private static final String TAG = SubscriptionLibraryFragment.class.getSimpleName();

  /**
   * Created in onActivityCreated on the main thread, before onResume registers the observer, so it
   * is set by the time update can run.
   */
  private Handler handler;
  private int sortType;

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);


    // Show the subscription call out message
    TextView calloutView = (TextView)view.findViewById(R.id.subscription_message_view);
    AppProperties settings = com.cyrelor.base.Application.settings;
    calloutView.setText(getResources().getString(R.string.subscription_message_text,
        settings.getSubscriptionName(),
        settings.getSubscriptionPrice(),
        settings.getSubscriptionDays()
        ));
    // Made visible here; LibrarySortFragment sets a view with the same id to GONE.
    calloutView.setVisibility(View.VISIBLE);
    
    // Flip shade above the sort pane
    clickMaskView = view.findViewById(R.id.click_mask);
    clickMaskView.setOnTouchListener(new View.OnTouchListener() {

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        setSortOptionsShown(false);
        return true;
      }
    });
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    if (savedInstanceState != null) {
      sortType = savedInstanceState.getInt(SORT_TYPE_EXTRA, 0);
    } else {
      sortType = 0;
    }
    return super.onCreateView(inflater, container, savedInstanceState);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    handler = new Handler();
  }

  @Override
  public void onResume() {
    super.onResume();   
    // Observing only between onResume and onPause means changes while paused are not delivered;
    // the refreshState call here picks them up on return.
    UserSession.getInstance(getActivity()).addObserver(this);
    refreshState();
  }

  @Override
  public void onPause() {
    super.onPause();
    UserSession.getInstance(getActivity()).deleteObserver(this);
  }

  @Override
  public void update(Observable observable, Object data) {
    // Reload the subscription library when the user status changes. Please note that
    // the refresh must happen on the main / UI thread.
    handler.post(new Runnable() {
      @Override
      public void run() {
        refreshState();
      }
    });
  }

  /**
   * Refreshes the state of the fragment based on the user's logged-in status.
   */
  public void refreshState() {
    Activity activity = getActivity();
    if (activity != null) {
      UserSession userInfo = UserSession.getInstance(activity);
      if (userInfo.isLoggedIn() == true) {
        reloadLibrary();
      } else {
        // Unlike LibrarySortFragment.reloadItems, a logged-out user gets the EMPTY_LIST state
        // here.
        showState(ListState.EMPTY_LIST);
      }
    }
  }
  
  private void reloadLibrary() {
    showState(ListState.LOADING);
    // Final so the callbacks below can hand it to the library loader. The subscription load uses
    // loader id 1, apart from the library on id 0, and restarting drops any earlier subscription
    // result.
    final Bundle bundle = new Bundle();
    bundle.putInt(SORT_TYPE_EXTRA, sortType);
    // The signed-in user's subscriptions are loaded first, as the store front does; the library
    // follows whatever that load ends with.
    getLoaderManager().restartLoader(1, null, new LoaderManager.LoaderCallbacks<IabLoader.IabResult>() {
      @Override
      public Loader<IabLoader.IabResult> onCreateLoader(int id, Bundle args) {
        return new SubscriptionLoader(getActivity());
      }

      @Override
      public void onLoadFinished(Loader<IabLoader.IabResult> loader, IabLoader.IabResult data) {
        // The IabResult is not inspected; CloudLibraryLoader checks the subscription itself
        // through the session controller.
        getLoaderManager().restartLoader(0, bundle, SubscriptionLibraryFragment.this);
      }

      @Override
      public void onLoaderReset(Loader<IabLoader.IabResult> loader) {
      }
    });
  }

  @Override
  public Loader<SectionLayouts.Sections> onCreateLoader(int id, Bundle args) {
    // Progress appears only when no content is visible yet, so a refresh keeps existing sections
    // on screen.
    if (contentView.getVisibility() != View.VISIBLE) {
      showProgress();
    }
    // This local shadows the field; the sort comes from the bundle, defaulting to 0 when it is
    // absent.
    int sortType = 0;
    if (args != null) sortType = args.getInt(SORT_TYPE_EXTRA, 0);
    return new CloudLibraryLoader(getActivity(), sortType);
  }

  @Override
  public void onLoaderReset(Loader<SectionLayouts.Sections> loader) {
    EditMode.setItems(null);
  }

	/**
	 * Refresh the editing state of the list view items.
	 */
  private void updateEditing() {
  	// Each child of a GroupingView must be a GroupingItemView, as it is cast without a check;
  	// other grid children are skipped.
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
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    switch (itemId) {
      case R.id.action_edit:
      	// EditMode is toggled first, so the menu title, the base fragment and every item view read
      	// the new value.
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
  public void onSortChanged(int sortType) {
    LoaderManager manager = getLoaderManager();
    Bundle bundle = new Bundle();
    // TODO: Replace all magic numbers with
    // well defined constants
    switch (sortType) {
      case 0:
        bundle.putInt(SubscriptionLibraryFragment.SORT_TYPE_EXTRA, 0);
        this.sortType = 0;
        manager.restartLoader(0, bundle, this);
        break;
      case 1:
        bundle.putInt(SubscriptionLibraryFragment.SORT_TYPE_EXTRA, 1);
        this.sortType = 1;
        manager.restartLoader(0, bundle, this);
        break;
      // Types 2 to 4 fall back to 0 with a warning; other values change neither the sort nor the
      // loader, but the sort pane still closes.
      case 2:
      case 3:
      case 4:
      	Log.w(TAG, "Sort type not supported");
      	bundle.putInt(SubscriptionLibraryFragment.SORT_TYPE_EXTRA, 0);
        this.sortType = 0;
        manager.restartLoader(0, bundle, this);
        break;
      default:
        break;
    }
    setSortOptionsShown(false);
  }
}
