/*
 * Shows an end-of-reading panel that offers either the next work or a list of related works as
 * purchasable items, and slides it between three positions. The work and state come from the saved
 * state or the arguments in onCreateView, which builds one PurchaseItem and one EndPageItemView
 * per offered work through addItem and keeps the two lists index-aligned. When items exist, a
 * billing loader on the fragment's LoaderManager queries sku details for the paid items, and
 * onPurchaseRequested later hands purchases to that same loader. Position changes go through
 * animateState, which posts to the fragment's Handler and computes the translation from the view
 * width and getSlideWidth. Download callbacks count running downloads, and a finished download
 * opens the reader only if no other download was running when the latest one started.
 */
package com.cyrelor.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.graphicpop.reader.asia.R;
import com.cyrelor.base.billing.PurchaseCallback;
import com.cyrelor.base.PurchaseItem;
import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.core.util.CollectionUtils;
import com.cyrelor.base.loaders.IabLoader;
import com.cyrelor.base.loaders.IabLoader.IabResult;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.assets.DownloadManager;
import com.cyrelor.base.views.VerticalTextView;
import com.cyrelor.reader.views.EndPageItemView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class EndPageFragment extends Fragment implements PurchaseItem.ItemListener, EndPageItemView.Listener {
    private static final String TAG = "EndPageFragment";

    /**
     * Registered on the fragment's own LoaderManager, so the loader goes with the fragment.
     * onPurchaseRequested looks the loader up again by this id.
     */
    public final static int iabLoaderId = 1;
    /**
     * Keys shared by the arguments bundle and the saved instance state, so onCreateView reads
     * either source the same way.
     */
    private final static String KEY_WORK_PARAM      = "work";
    private final static String KEY_STATE           = "state";

    /**
     * Hidden: the layout is shifted right by the whole view width and set INVISIBLE, with the
     * arrow at 90 degrees.
     */
    public final static int STATE_NONE              = 0;

    /**
     * Shifted right by the view width minus getSlideWidth(), which leaves a strip of that width on
     * screen, with the arrow at 90 degrees.
     */
    public final static int STATE_FULL              = 1;

    /**
     * At translation 0, so the layout sits at its laid-out position, with the arrow at 270
     * degrees.
     */
    public final static int STATE_MIN               = 2;


    public LinearLayout endPageLayout;
    /**
     * Written inside the runnable that animateState posts, not when setState is called, so a read
     * before that runnable runs still sees the previous state.
     */
    private int state = STATE_NONE;

    private VerticalTextView titleView;
    private ImageView arrowView;


    /**
     * Index i of pendingItems belongs to index i of itemViews, and onResume relies on that
     * pairing; both stay null until addItem runs and are reset by clearItems.
     */
    private LinkedList<PurchaseItem> pendingItems;
    private LinkedList<EndPageItemView> itemViews;
    private Work work;

    /**
     * Created in onCreateView on the thread that builds the view; animateState posts to it and
     * every PurchaseItem receives it.
     */
    private Handler handler;
    /**
     * Set on each download start and read when a download becomes ready.
     */
    private boolean showOnReady = false;
    private int downloadCount = 0;

    /**
     * Only the work goes into the arguments; no state key is written, so onCreateView reads 0
     * (STATE_NONE) for it before it sets STATE_FULL anyway.
     */
    public static EndPageFragment newInstance(Work work) {
        EndPageFragment fragment = new EndPageFragment();

        Bundle args = new Bundle();
        args.putParcelable(KEY_WORK_PARAM, work);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     Toggles between the full and the min state. Any other state is left as it is.
     */
    private void toggleState() {
        if (state == STATE_MIN) {
            // setState only posts the change, so state still holds STATE_MIN until the posted
            // runnable runs.
            setState(STATE_FULL, true);

            if (work != null) {
                Analytics.getInstance().trackEndPageFull(work.id);
            }

        } else if (state == STATE_FULL) {
            setState(STATE_MIN, true);

            if (work != null) {
                Analytics.getInstance().trackEndPageMin(work.id);
            }
        }
    }

    /**
     * Empties the layout, recycles every item view, releases every purchase item and resets work
     * and state; this must run before a new set of items is built, since addItem appends to any
     * existing lists.
     */
    private void clearItems() {
        endPageLayout.removeAllViews();

        if (itemViews != null) {
            for (EndPageItemView view : itemViews) {
                view.recycle();
            }
            // With itemViews null, getSlideWidth falls back to its fixed width.
            itemViews = null;
        }

        if (pendingItems != null) {
            for (PurchaseItem item : pendingItems) {
                item.release();
            }
        }

        pendingItems = null;
        // After this, work must be loaded again before createIabLoader or onIabFinished run, since
        // both read work.id; onCreateView reloads it from the saved state or the arguments.
        work = null;
        state = STATE_NONE;
    }

    /**
     * The next work is the single item, added with animation.
     */
    private void showNextWork() {
        titleView.setText(R.string.end_page_title_next);

        // Skip if the next work item was already added
        if (itemViews != null && itemViews.size() == 1) return;

        addItem(work.nextWork, true);
    }

    /**
     * Related works are added without animation, and the layout is made visible before they are
     * added.
     */
    private void showRelatedWorks() {
        titleView.setText(R.string.end_page_title_related);
        endPageLayout.setVisibility(View.VISIBLE);

        // If work items are already present, return
        if (itemViews != null && itemViews.size() > 0) return;

        for (Work related : work.related) {
            addItem(related, false);
        }
    }


    /**
     * LoaderManager.initLoader reuses a loader already registered under this id and calls
     * onCreateLoader only when none exists; the callbacks forward to this fragment, so
     * createIabLoader reads the current pendingItems.
     */
    private void initIabLoader() {
        Activity activity = getActivity();
        if (activity != null) {
            getLoaderManager().initLoader(iabLoaderId, null, new LoaderManager.LoaderCallbacks<IabResult>() {
                @Override
                public Loader<IabResult> onCreateLoader(int i, Bundle bundle) {
                    return EndPageFragment.this.createIabLoader(i, bundle);
                }

                @Override
                public void onLoadFinished(Loader<IabResult> loader, IabResult iabResult) {
                    EndPageFragment.this.onIabFinished(loader, iabResult);
                }

                @Override
                public void onLoaderReset(Loader<IabResult> loader) {
                    EndPageFragment.this.onIabLoaderReset(loader);
                }
            });
        }
    }

    /**
     * Width in pixels of the strip left on screen in STATE_FULL; with no items it is 30 plus the
     * arrow width plus the layout's left padding, e.g. arrow 48 and padding 16 give 94, and with
     * items it uses the first item's left padding instead of 30, e.g. 48 + 12 + 16 = 76.
     */
    public int getSlideWidth() {
        if (itemViews == null)
            return (30 + arrowView.getWidth() + endPageLayout.getPaddingLeft());

        EndPageItemView itemView = itemViews.get(0);

        return (
                arrowView.getWidth()
                        + itemView.getPaddingLeft()
                        + endPageLayout.getPaddingLeft()
        );
    }

    public void rotateArrowLeft() {
        arrowView.setRotation(270);
    }

    public void rotateArrowRight() {
        arrowView.setRotation(90);
    }

    /*
    *
    * Fragment Override Methods
    *
    * */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new view for this instance gets new items; the old ones sit in the old view.
        if (pendingItems != null) {
            clearItems();
        }

        // Inflated with attachToRoot false; the fragment framework attaches the returned view.
        View view = inflater.inflate(R.layout.fragment_end_page, container, false);
        endPageLayout = (LinearLayout) view.findViewById(R.id.end_page);
        // A tap anywhere on the panel switches between STATE_FULL and STATE_MIN.
        endPageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleState();
            }
        });

        arrowView = (ImageView) view.findViewById(R.id.end_page_arrow);
        titleView = (VerticalTextView) view.findViewById(R.id.end_page_title);

        // Bound to the looper of the thread running onCreateView, which is the main thread for
        // fragment callbacks.
        handler = new Handler();

        Bundle args = getArguments();
        // Saved state wins over the arguments, so a recreated fragment keeps the work it saved.
        if (savedInstanceState != null) {
            work = savedInstanceState.getParcelable(KEY_WORK_PARAM);
            state = savedInstanceState.getInt(KEY_STATE);
        } else if (args != null) {
            work = args.getParcelable(KEY_WORK_PARAM);
            state = args.getInt(KEY_STATE);
        }

        // The next work is preferred over related works; with neither, no items are added and
        // pendingItems stays null, so the loader is not started.
        if (work.hasNextWork()) {
            showNextWork();
        } else if (work.hasRelatedWork()) {
            showRelatedWorks();
        }

        // Free claims and purchases of the items both go through the billing loader.
        if (pendingItems != null) {
            initIabLoader();
        }


        // Only the field is set here, with no translation applied; onResume then reposts this
        // state to position the layout.
        state = STATE_FULL;

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the purchase items and recycles their views when the fragment is destroyed.
        if (pendingItems != null) {
            clearItems();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each item is refreshed and its matching view at the same index redrawn.
        if (pendingItems != null) {
            // Reset prior downloads
            for (int i = 0; i < pendingItems.size(); i++) {
                PurchaseItem item = pendingItems.get(i);

                item.refresh();
                itemViews.get(i).update(item, null);
            }

            // Force the same state by resetting and retriggering the existing one
            if (state == EndPageFragment.STATE_MIN || state == EndPageFragment.STATE_FULL) {
                // state is read before anything changes it, because setState only posts its
                // runnable; STATE_NONE is applied at once with no delay and hides the panel, then
                // the saved state follows 1000 ms later with animation, e.g. a saved STATE_FULL
                // slides in from off-screen after one second.
                setState(EndPageFragment.STATE_NONE, false);
                animateState(state, true, 1000);
            } else {
                // STATE_NONE or an unknown value is reapplied without animation.
                setState(state, false);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(KEY_WORK_PARAM, work);
        // Stores the state last applied by animateState, which may lag behind a change still
        // waiting on the handler.
        outState.putInt(KEY_STATE, state);
    }


    /*
    *
    * Download Events
    *
    * */

    @Override
    public void onDownloadStarted(String assetId) {
        Log.i(TAG, "onDownload");

        // Example: a first start gives a count of 1 and sets showOnReady; a second start while the
        // first is running gives 2 and clears it, and it stays cleared until a later start finds
        // the count at 1 or less.
        ++downloadCount;
        showOnReady = (downloadCount <= 1);
    }

    @Override
    public void onReady(Work work) {
        Log.i(TAG, "onReady");

        // The count is lowered on every ready event, whether or not the reader is opened.
        --downloadCount;

        final Activity activity = getActivity();
        // The reader opens only if showOnReady is still set, the fragment has an activity, and
        // DownloadManager holds a download for this work.
        if (showOnReady && activity != null && DownloadManager.getInstance().getDownload(work.id) != null) {
            launchIntent(ReaderActivity.createIntent(activity, work.id, work.rightToLeft));
        }

    }

    @Override
    public void launchIntent(Intent intent) {
        // A null intent is ignored; otherwise the host activity is finished after the start, so
        // going back does not return to the end page.
        if (intent != null) {
            startActivity(intent);
            Activity activity = getActivity();

            if (activity != null) {
                activity.finish();
            }
        }
    }

    @Override
    public void showSubscriptionError(final Work work, final int statusCode) {
        // isAdded is checked first, so no dialog is built for a fragment that has left its
        // activity.
        if (!isAdded()) return;

        final Context context = getActivity();
        if (context != null) {
            // Use the alert dialog's theme wrapper to apply the correct styling
            ContextThemeWrapper wrapper = new ContextThemeWrapper(context, R.style.Theme_Cyrelor_Dialog);

            // prompt to manage downloads
            new AlertDialog.Builder(wrapper)
                    .setTitle(context.getString(R.string.error_download, work.name))
                    .setMessage(context.getString(R.string.error_subscription, statusCode))
                    .setPositiveButton(context.getString(R.string.remove_button_label), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Open the drawer on the my books section
                            Intent intent = DrawerActivity.createIntent(context, null, null, getString(R.string.drawer_my_books), 12, true);
                            // The extra is read by DrawerActivity and is passed along with the
                            // values given to createIntent.
                            intent.putExtra("extra_start_tab", 2);
                            context.startActivity(intent);
                        }
                    })
                    .setNegativeButton(context.getString(R.string.dismiss_button_label), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create()
                    .show();
        }
    }

    @Override
    public void showPurchaseError(final Work work) {
        // Show the dialog on the main thread
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The fragment may have left its activity before this runs.
                if (!isAdded()) return;

                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.error_iab))
                        .setMessage(getString(R.string.error_purchase, work.name))
                        .setPositiveButton(getString(R.string.ok_label), null)
                        .create()
                        .show();
            }
        });
    }

    /*
    *
    * End Page
    *
    * */

    /**
     Returns the current end page state.

     @return The current state of this end page.
     */
    public int getState() {
        return state;
    }

    /**
     * Delay 0 still goes through the handler, so the change is applied on a later pass of the
     * message loop, not before this returns.
     */
    public void setState(int newState, boolean animated) {
        animateState(
                newState,
                animated,
                0
        );
    }

    /**
     Moves the end page to the given state after the given delay, optionally animated.
     @param newState
     */
    public void animateState(final int newState, final boolean animated, long delay) {
        // Returns without touching state when the view has not been created or is gone.
        if (endPageLayout == null) return;

        final View view = getView();
        if (view == null) return;

        // Widths are measured when the runnable runs, after the delay; e.g. a view 1080 wide with
        // a slide width of 94 gives 986 for STATE_FULL, 0 for STATE_MIN and 1080 for STATE_NONE.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int pageWidth = view.getWidth();
                int minWidth = getSlideWidth();
                int containerVisibility = View.VISIBLE;
                int translationX = pageWidth;

                state = newState;
                switch (newState) {
                    case STATE_FULL:
                        translationX = pageWidth - minWidth;

                        rotateArrowRight();
                        break;

                    case STATE_MIN:
                        translationX = 0;

                        rotateArrowLeft();
                        break;

                    case STATE_NONE:
                        containerVisibility = View.INVISIBLE;

                        rotateArrowRight();
                        break;

                    // Any other value is stored in state and placed at 0, visible, with the arrow
                    // left as it was.
                    default:
                        translationX = 0;
                        break;
                }

                // The animation lasts 200 ms, but visibility is set right after it starts, so
                // STATE_NONE turns the layout invisible before the slide ends.
                if (animated) {
                    endPageLayout.animate()
                            .setDuration(200)
                            .translationX(translationX);
                } else {
                    endPageLayout.setTranslationX(translationX);
                }

                endPageLayout.setVisibility(containerVisibility);
            }
        }, delay);
    }

    private Loader<IabResult> createIabLoader(int id, Bundle data) {
        Log.v(TAG, "onCreateIabLoader: work.id =" + work.id);
        // Each entry maps the token found by findSkuKey to a set built from that item's full sku
        // list, e.g. a paid item with skus a and b adds one token mapped to {a, b}.
        Map<String, Set<String>> skuMap = new HashMap<>();

        for (PurchaseItem item : pendingItems) {
            Item workItem = item.work;
            // Only a paid, non-free item is queried. If findSkuKey returns null, it adds nothing.
            if (workItem.paid && !workItem.isFree()) {
                String token = IabLoader.findSkuKey(workItem.id, workItem.skus);
                if (token != null) {
                    skuMap.put(token, new HashSet<>(workItem.skus));
                }
            }
        }

        return new IabLoader(getActivity(), skuMap);
    }

    private void onIabFinished(Loader<IabResult> loader, IabResult iabResult) {
        Log.v(TAG, "onIabLoadFinished: work.id =" + work.id);
        // On success, sku details are matched per item; on error, each item is marked failed and a
        // toast is shown inside the same loop.
        if (iabResult.error == null) {
            for (PurchaseItem item : pendingItems) {
                // Convert the sku to lowercase so that we have a match
                for (String sku : CollectionUtils.nullSafe(item.work.skus)) {
                    // Locale.US keeps the lowercasing independent of the device language, which
                    // could otherwise change how some letters are cased.
                    String lowerSku = sku.toLowerCase(Locale.US);
                    if (iabResult.skuDetails.containsKey(lowerSku)) {
                        item.setSkuDetails(lowerSku, iabResult.skuDetails.get(lowerSku));
                    }
                }
            }
        } else {
            for (PurchaseItem item : pendingItems) {
                item.markIabFailed();
                Toast.makeText(getActivity(), R.string.error_iab, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void onIabLoaderReset(Loader<IabResult> loader) {
    }

    @Override
    public void onPurchaseRequested(PurchaseItem item, final PurchaseCallback callback) {
        Activity activity = getActivity();

        if (activity != null) {
            Item workParam = item.work;

            Log.i(TAG, "onPurchase: work.id = " + workParam.id);

            // The loader started by initIabLoader is looked up again by its id; with no loader the
            // callback fails at once, and with no activity the callback is never called.
            IabLoader loader = (IabLoader) getLoaderManager().<IabResult>getLoader(iabLoaderId);

            if (loader == null) {
                callback.onPurchaseFailed();
            } else {
                // isFree is passed along, so free claims go through the same loader call as
                // purchases.
                loader.purchase(getActivity(), workParam.id, workParam.skus, callback, workParam.isFree());
            }
        }
    }

    /**
     * Appends one purchase item and its view; both lists get the new entry at the same point,
     * which keeps their indices paired.
     */
    private void addItem(final Work work, boolean animated) {
        Activity activity = getActivity();

        if (pendingItems == null) {
            pendingItems = new LinkedList<>();
        }

        if (itemViews == null) {
            itemViews = new LinkedList<>();
        }

        // The item shares this fragment's handler and reports back through this fragment as its
        // listener.
        PurchaseItem item = new PurchaseItem(getActivity(), handler, 0, work);
        item.setListener(this);

        pendingItems.add(item);
        // Inflated against endPageLayout for its layout params but not attached, then added at the
        // end of the layout below.
        EndPageItemView itemView = (EndPageItemView) LayoutInflater.from(activity)
                .inflate(R.layout.view_end_page_item, endPageLayout, false);
        itemView.bind(item, work, animated, this);

        itemViews.add(itemView);
        endPageLayout.addView(itemView);
    }
}
