/*
 * Base list screen that swaps between loading, list, empty and error views while a
 * `CollectionLoader` runs, and opens tapped items. Subclasses cannot use plain `onCreateView`,
 * which throws; they must inflate through `createContentView`, which binds the four state views
 * and sets up the shared screen dimensions once. `onCreateLoader` switches to the loading view,
 * and `onLoadFinished` picks list, empty or error from the delivered `Sections`. `openItem` maps
 * an item's type string to an intent and starts it only when some activity can handle it.
 */
package com.cyrelor.reader;

import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.graphicpop.reader.asia.R;
import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.core.util.Strings;
import com.cyrelor.base.core.util.UrlUtils;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.net.models.Link;
import com.cyrelor.base.net.models.Video;
import com.cyrelor.reader.ui.display.ScreenDimensions;

/**
 * {@link ListFragment} for displaying a bunch of slots
 */
public class ListScreenFragment extends BaseDrawerFragment implements LoaderManager.LoaderCallbacks<SectionLayouts.Sections> {
  /**
   * These views stay null until `createContentView` runs; `showState` and `onCreateLoader`
   * dereference them, so that call must come first.
   */
  protected View loadingView;

  protected View errorView;

  protected Button errorButton;

  protected View emptyView;

  protected ListView listView;

  /**
   * Each state makes exactly one of the four views visible.
   */
  protected enum ViewState {
    LOADING,
    LIST,
    EMPTY_LIST,
    ERROR
  }

  /**
   * Init the static ScreenDimensions class if has not done so already
   */
  private void initDisplaySize() {
    ScreenDimensions dimensions = ScreenDimensions.getInstance();
    // Skipped when the shared instance is already set up or the fragment has no activity, so later
    // screens reuse the first measurement.
    if (!dimensions.isInitialized() && getActivity() != null) {
      Display display = getActivity().getWindowManager().getDefaultDisplay();
      Point displayDimensions = new Point();
      display.getSize(displayDimensions);
      dimensions.init(getResources(), displayDimensions.x, displayDimensions.y);
    }
  }

  /**
   * Populates the member variables with the views from filling the layout
   *
   * @param layoutInflater {@link LayoutInflater}
   * @param container      {@link ViewGroup}
   * @param savedState     {@link Bundle}
   * @param layoutResource The resource id of the layout for the content View
   * @return {@link View} The root of the content View
   */
  public View createContentView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedState, int layoutResource) {
    View rv = layoutInflater.inflate(layoutResource, container, false);

    loadingView = rv.findViewById(R.id.loading);

    errorView = rv.findViewById(R.id.error);
    errorButton = (Button) rv.findViewById(R.id.error_network_button);
    // The error button does not retry the load; it opens the drawer activity titled with the
    // my-books string.
    errorButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startActivity(DrawerActivity.createIntent(getActivity(), null, null, getString(R.string.drawer_my_books), 12, true));
      }
    });

    emptyView = rv.findViewById(R.id.empty);

    listView = (ListView) rv.findViewById(android.R.id.list);

    initDisplaySize();
    return rv;
  }

  @Override
  public Loader<SectionLayouts.Sections> onCreateLoader(int id, Bundle args) {
    // Avoids replaying the fade when the loading view is already showing, for example when a
    // loader is recreated.
    if(loadingView.getVisibility() != View.VISIBLE){
      showState(ViewState.LOADING);
    }

    return new CollectionLoader(getActivity());
  }

  @Override
  public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedState) {
    // Throwing here forces subclasses to supply their own `onCreateView` that calls
    // `createContentView` with a layout.
    throw new RuntimeException("Assert: must override onCreateView(inflater, container, savedInstanceState, layoutRes");
  }

  @Override
  public void onLoaderReset (Loader<SectionLayouts.Sections> loader) {
  }

  protected void openItem(Item item, int analyticsRowId, int analyticsId) {
    Intent intent = null;

    // Any type string not listed leaves `type` at -1, which lands in the default branch that logs
    // and shows a toast.
    int type = -1;
    switch(item.type) {
      case "work":
        type = 0;
        break;
      case "series":
        type = 1;
        break;
      case "bio":
        type = 2;
        break;
      case "link":
        type = 3;
        break;
      case "video":
        type = 4;
        break;
      case "bundle":
        type = 5;
        break;
      case "collection":
        type = 6;
        break;
      case "category":
        type = 7;
        break;
    }

    switch (type) {
      case 0: {
        intent = WorkActivity.createIntent(getActivity(), item.id);
      } break;

      case 1: {
        intent = SeriesActivity.createIntent(getActivity(), item.id);
      } break;

      // Bio items build no intent, so tapping one does nothing and shows no error.
      case 2:
        break;

      case 3: {
        Link link = ((Link) item);
        for (String url : Strings.toList(link.urls)) {
          if (url.startsWith("//")) {
            url = String.format("%s:%s", getString(R.string.url_scheme), url);
          }
          if (UrlUtils.canOpen(getActivity(), url)) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // The viewer opens in a fresh task that leaves no history entry behind.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // This `break` only ends the URL loop; the switch case ends after it.
            break;
          }
        }
      } break;

      case 4:
        intent = VideoActivity.createIntent(getActivity(), (Video) item);
        break;

      case 5:
        intent = BundleActivity.createIntent(getActivity(), item.id);
        break;

      case 6:
      case 7:
        // Collections and categories both reopen the drawer activity, keyed by the item's id and
        // type, with an empty title.
        intent = DrawerActivity.createIntent(getActivity(), item.id, item.type, "", 0, false);
        break;

      default:
        Analytics.getInstance().logError(ListScreenFragment.class.getCanonicalName(), "Item type not recognized");
        Toast.makeText(getActivity(), R.string.invalid_item_type_clicked, Toast.LENGTH_SHORT).show();
        break;
    }

    // `isAdded` keeps `getActivity` from being used after detach; a null package manager skips
    // both the launch and the analytics.
    PackageManager packageManager = isAdded() ? getActivity().getPackageManager() : null;
    if(intent != null && packageManager != null) {
      // If nothing resolves the intent, nothing starts, but the analytics below are still
      // recorded.
      if(intent.resolveActivity(packageManager) != null) {
        startActivity(intent);
      }

      switch(item.type) {
        case "category":
          Analytics.getInstance().trackCategoryOpened(item.id, item.id, analyticsRowId, analyticsId);
          break;

        case "collection":
          Analytics.getInstance().trackCollectionOpened(item.id, item.id, analyticsRowId, analyticsId);
          break;
      }
    }
  }

  @Override
  public void onLoadFinished(Loader<SectionLayouts.Sections> loader, SectionLayouts.Sections data) {
    // An error takes precedence over rows. Emptiness is judged on `primaryRows` (portrait) only,
    // and header rows count, so a collection whose named categories have no items still shows the
    // list.
    if (data.error == null) {
      if (data.primaryRows.size() == 0) {
        showState(ViewState.EMPTY_LIST);
      } else {
        showState(ViewState.LIST);
      }
    } else {
      showState(ViewState.ERROR);
    }
  }

  /**
   * Hides all four views, then shows the one for the state; each change plays a fade.
   */
  protected void showState(ViewState viewState) {
    // Hide everything
    animateVisibility(loadingView, false);
    animateVisibility(errorView, false);
    animateVisibility(emptyView, false);
    animateVisibility(listView, false);

    switch(viewState) {
      case LOADING: {
        animateVisibility(loadingView, true);
      } break;

      case LIST: {
        animateVisibility(listView, true);
      } break;

      case EMPTY_LIST: {
        animateVisibility(emptyView, true);
      } break;

      case ERROR: {
        animateVisibility(errorView, true);
      } break;
    }
  }

  /**
   * The visibility is set right after the fade starts. Because `showState` calls this on every
   * view, views that are already hidden also play `fade_out`.
   */
  private void animateVisibility (View view, boolean visible) {
    int anim = visible ? android.R.anim.fade_in : android.R.anim.fade_out;
    view.startAnimation(AnimationUtils.loadAnimation(getActivity(), anim));
    view.setVisibility(visible ? View.VISIBLE : View.GONE);
  }
}
