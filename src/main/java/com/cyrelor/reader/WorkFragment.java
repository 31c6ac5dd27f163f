/*
 * Shows the details of a single work and drives its purchase flow. The work id comes from saved
 * state or fragment arguments, then loader 0 (WorkLoader) fetches the work. On success
 * bindWorkData stores the work and its PurchaseItem and binds them to the view, and only then is
 * loader 1 (IabLoader) started to fetch store SKU details for paid works. The fields work and
 * billingSession are always set and cleared together, by bindWorkData and resetWork. As the item's
 * listener, the fragment routes purchase requests to loader 1 and shows sign-up, subscription and
 * purchase-error dialogs.
 */
package com.cyrelor.reader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.graphicpop.reader.asia.R;
import com.cyrelor.base.Application;
import com.cyrelor.base.PurchaseItem;
import com.cyrelor.base.user.UserSession;
import com.cyrelor.base.billing.PurchaseCallback;
import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.core.util.TextUtils2;
import com.cyrelor.base.loaders.IabLoader;
import com.cyrelor.base.loaders.WorkLoader;
import com.cyrelor.base.net.models.ImageMapList;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.notifications.NotificationIntents;
import com.cyrelor.base.ui.DialogUtils;
import com.cyrelor.base.views.HorizontalImageViewer;
import com.cyrelor.reader.views.WorkFragmentView;
import com.cyrelor.reader.views.WorkRelatedView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

/**
 * This {@link Fragment} displays information about one work.
 */
public class WorkFragment extends Fragment implements PurchaseItem.ItemListener {

    /**
     * Stays null when neither saved state nor arguments carry an "id", in which case the loader is
     * created with a null id.
     */
    public String workId;
    
    /**
     * Set only by bindWorkData; the click listeners below read it when they run.
     */
    private Work work;

    /**
     * Assigned in onCreateView, so it is available before onActivityCreated starts the loaders.
     */
    private WorkFragmentView workFragmentView;
    
    /**
     * Owned by this fragment: resetWork releases it before a new one replaces it and when the
     * fragment is destroyed.
     */
    private PurchaseItem billingSession;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; the work
     * id travels through the arguments set by newInstance instead.
     */
    public WorkFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        // Saved state takes precedence over the arguments; both use the "id" key written by
        // onSaveInstanceState and newInstance.
        if (savedInstanceState != null) {
            workId = savedInstanceState.getString("id");
        } else if (args != null) {
            workId = args.getString("id");
        }

        // initLoader reuses an existing loader with id 0 after a configuration change, so the work
        // is not fetched again when data is already loaded.
        startWorkLoader();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_work, container, false);
        
        workFragmentView = (WorkFragmentView)view.findViewById(R.id.work_fragment_view);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The view is released before resetWork, which also clears it and releases the billing
        // session.
        if(workFragmentView != null) {
            workFragmentView.release();
        }

        resetWork();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Paired with the subscribe call in onResume, so notifications for this work are received
        // only while the fragment is resumed.
        NotificationIntents.getInstance().unsubscribe();
    }

    @Override
    public void onResume() {
        super.onResume();
        subscribeToWorkNotifications();
        // Only after a work has been bound: the purchase state is refreshed and the view rebound,
        // so changes made while paused are shown.
        if(billingSession != null) {
            billingSession.refresh();

            if(workFragmentView != null) {
                workFragmentView.bind(work, billingSession, getCoverClickListener(), getPreviewListener(),
                                      getSeriesListener(), getRelatedListener());
            }
        }
    }

    /**
     * Subscribes to a one-element set holding this work's id; nothing is subscribed before an id
     * is known.
     */
    private void subscribeToWorkNotifications() {
        if (workId == null) {
            return;
        }
        HashSet<String> ids = new HashSet<>();
        ids.add(workId);
        NotificationIntents.getInstance().subscribe(getActivity(), ids);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Save the id so the fragment can re-fetch the work.
        outState.putString("id", workId);
    }
    
    /**
     * Called at the start of every bind and from onDestroy, so an old PurchaseItem is always
     * released before its field is overwritten.
     */
    private void resetWork() {
        workFragmentView.clear();
        if (billingSession != null) {
            billingSession.release();
        }

        billingSession = null;
        work = null;
    }
    
    private void startWorkLoader() {
        LoaderManager lm = getLoaderManager();
        if (lm == null) {
            return;
        }

        // Id 0 is the work loader and id 1 the IAB loader; onPurchaseRequested looks up id 1 by
        // number.
        lm.initLoader(0, null, new LoaderManager.LoaderCallbacks<WorkLoader.WorkResult>() {
            @Override
            public void onLoadFinished(Loader<WorkLoader.WorkResult> loader, WorkLoader.WorkResult result) {
                Log.v("WorkFragment", "onDataLoadFinished: id = " + workId);
                // The IAB loader is started only after a successful bind, because its
                // onCreateLoader reads work.
                if(result.error == null) {
                    // Bind the now available data
                    bindWorkData(result);
    
                    // Then start the iab loader now that we have an item
                    startIabLoader();
                } else {
                    if(workFragmentView != null) {
                        workFragmentView.setViewState(WorkFragmentView.ViewState.ERROR);
                    }
                }
            }

            @Override
            public Loader<WorkLoader.WorkResult> onCreateLoader(int id, Bundle args) {
                Log.v("WorkFragment", "onCreateDataLoader: id = " + workId);

                // LOADING is shown only while the view has no data, so a reload does not hide
                // content already displayed.
                if(workFragmentView != null && !workFragmentView.hasData()) {
                    workFragmentView.setViewState(WorkFragmentView.ViewState.LOADING);
                }
                return new WorkLoader(getActivity(), workId);
            }

            @Override
            public void onLoaderReset(Loader<WorkLoader.WorkResult> loader) {
                Log.v("WorkFragment", "onDataLoaderReset: id = " + workId);
                // Binding null runs resetWork and then returns, leaving the view cleared with no
                // work or billing session.
                bindWorkData(null);
            }
        });
    }
    
    private void startIabLoader() {
        LoaderManager lm = getLoaderManager();
        if (lm == null) {
            return;
        }

        // onCreateLoader runs only when no loader with id 1 exists, so the SKU map comes from the
        // work bound at that moment.
        lm.initLoader(1, null, new LoaderManager.LoaderCallbacks<IabLoader.IabResult>() {
            @Override
            public Loader<IabLoader.IabResult> onCreateLoader(int id, Bundle args) {
                Log.v("WorkFragment", "onCreateIabLoader: id = " + workId);
    
                // The key is the main SKU reported by IabLoader.findSkuKey and the value holds
                // every SKU of the work, all lowercased. For example, if findSkuKey returns
                // "ABC.Vol1" and skus are ["ABC.Vol1", "ABC.Set"], the map is {"abc.vol1":
                // {"abc.vol1", "abc.set"}}. Free or unpaid works, or a null main SKU, give an
                // empty map.
                HashMap<String, HashSet<String>> skus = new HashMap<String, HashSet<String>>();
                if(work.paid && !work.isFree()) {
                    String mainSku = IabLoader.findSkuKey(work.id, work.skus);
                    if(mainSku != null) {
                        HashSet<String> rest = new HashSet<String>();
                        for (String sku : work.skus) {
                            // Locale.US makes lowercasing independent of the device language (for
                            // example the Turkish dotted and dotless i), so these keys match the
                            // lookups in onLoadFinished.
                            rest.add(sku.toLowerCase(Locale.US));
                        }
                        skus.put(mainSku.toLowerCase(Locale.US), rest);
                    }
                }
    
                return new IabLoader(getActivity(), skus);
            }

            @Override
            public void onLoadFinished(Loader<IabLoader.IabResult> loader, IabLoader.IabResult result) {
                Log.v("WorkFragment", "onIabLoadFinished: id=" + workId);
                if(result.error == null) {
                    // Each SKU of the session's work is lowercased the same way, and details are
                    // set only for those the store returned.
                    for(String sku : billingSession.work.skus) {
                        String sku_lowercase = sku.toLowerCase(Locale.US);
                        if(result.skuDetails.containsKey(sku_lowercase)) {
                            billingSession.setSkuDetails(sku_lowercase, result.skuDetails.get(sku_lowercase));
                        }
                    }
                } else {
                    // disable purchasing the work
                    billingSession.markIabFailed();
                    // Purchasing is disabled before the user is told, so the view cannot start a
                    // purchase after the message.
                    Toast.makeText(getActivity(), R.string.error_iab, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onLoaderReset(Loader<IabLoader.IabResult> loader) {
                Log.v("WorkFragment", "onIabLoaderReset: id=" + workId);
            }
        });
    }

    /**
     * Use this factory method to create a new instance of WorkFragment.
     *
     * @param workId the id of the work to display in this fragment.
     * @return A new instance of fragment WorkFragment.
     */
    public static WorkFragment newInstance(String workId) {
        // The id is stored under "id", the key onActivityCreated reads when there is no saved
        // state.
        WorkFragment fragment = new WorkFragment();
        Bundle args = new Bundle();
        args.putString("id", workId);
        fragment.setArguments(args);
        return fragment;
    }
    
    private WorkRelatedView.RelatedListener relatedListener;
    
    /**
     * Created once and reused, so bindWorkData and onResume pass the same listener instance on
     * every bind.
     */
    private WorkRelatedView.RelatedListener getRelatedListener() {
        if(relatedListener == null) {
            relatedListener = new WorkRelatedView.RelatedListener() {
                @Override
                public void onIntentRequested(Intent intent) {
                    // A null intent is ignored instead of being passed to startActivity.
                    if(intent != null) {
                        startActivity(intent);
                    }
                }
            };
        }
        
        return relatedListener;
    }
    
    private View.OnClickListener seriesClickListener;

    private View.OnClickListener getSeriesListener() {
        if(seriesClickListener == null) {
            seriesClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Does nothing unless the work has a series with an id; the click is logged
                    // before the series screen opens.
                    if (work.series != null && work.series.id != null) {
                        Analytics.getInstance().logSeriesClick(work.id, work.series.id);
                        startActivity(SeriesActivity.createIntent(getActivity(), work.series.id));
                    }
                }
            };
        }

        return seriesClickListener;
    }

    private void bindWorkData(WorkLoader.WorkResult result) {
        // Clearing first means a null result leaves the fragment empty, and a non-null one never
        // leaks the previous PurchaseItem.
        resetWork();
        if (result == null) {
            return;
        }
        
        work = result.work;
        billingSession = result.item;
        // Registers this fragment so the item's purchase requests and error callbacks come back to
        // the methods below.
        billingSession.setListener(this);

        workFragmentView.bind(work, billingSession, getCoverClickListener(), getPreviewListener(),
                              getSeriesListener(), getRelatedListener());
        workFragmentView.setViewState(WorkFragmentView.ViewState.LIST);

        // Subscribes again here because onResume may have run before the work was loaded.
        subscribeToWorkNotifications();
    }
    
    private HorizontalImageViewer.ImageListener previewListener;
    private HorizontalImageViewer.ImageListener getPreviewListener() {
        if(previewListener == null) {        
            previewListener = new HorizontalImageViewer.ImageListener() {
                @Override
                public void onImageClick(int position) {
                    // The tapped position is passed through so the viewer opens on that preview
                    // image.
                    openImageViewer(work.getPreviewImagesAsImageMapList(), position);

                    Analytics.getInstance().logPreviewClick(work.id);
                }
            };
        }
        
        return previewListener;
    }
    
    private View.OnClickListener coverClickListener;
    private View.OnClickListener getCoverClickListener() {
        if(coverClickListener == null) {
            coverClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cover becomes a single-image list, so the viewer opens at index 0.
                    ImageMapList images = new ImageMapList(work.cover);
                    openImageViewer(images, 0);

                    Analytics.getInstance().logCoverClick(work.id);
                }
            };
        }
        
        return coverClickListener;
    }

    @Override
    public void showSignUpIfNeeded(String workId) {
        Activity activity = getActivity();
        UserSession info = UserSession.getInstance(activity);
        // All four conditions must hold: an activity, a logged-out user, the preference not
        // cleared by the sign-up or close button, and the process-wide Application.signUpPrompted
        // flag still false.
        if (activity != null
                && !info.isLoggedIn()
                && PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("ok_to_show_sign_up", true)
                && !Application.signUpPrompted) {
            // Prompt sign up only once, unless the user has opted out.
            Application.signUpPrompted = true;
            showSignUpDialog(activity);
        }
    }

    @Override
    public void onPurchaseRequested(PurchaseItem source, PurchaseCallback listener) {
        Item item = source.work;
        Log.i("WorkFragment", "onPurchase: work.id=" + item.id);

        // getLoader returns null when loader 1 was never started, for example after the work
        // failed to load; the callback is then told of failure at once.
        IabLoader loader = (IabLoader)getLoaderManager().<IabLoader.IabResult>getLoader(1);
        if(loader == null) {
            listener.onPurchaseFailed();
            return;
        }
        
        // The free flag is passed along with the id and SKUs so the loader can handle free items.
        loader.purchase(getActivity(), item.id, item.skus, listener, item.isFree());
    }

    @Override
    public void showSubscriptionError(final Work work, final int errorCode) {
        // getActivity is null when the fragment is not attached, so the dialog is skipped in that
        // case.
        if (!isAdded()) {
            return;
        }

        final Context context = getActivity();
        Context themeCtx = new ContextThemeWrapper(context, R.style.Theme_Cyrelor_Dialog);
        new AlertDialog.Builder(themeCtx)
                .setTitle(context.getString(R.string.error_download, work.name))
                .setMessage(context.getString(R.string.error_subscription, errorCode))
                .setPositiveButton(context.getString(R.string.remove_button_label),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens the drawer screen on its my-books section, with
                                // extra_start_tab set to 2 so it starts on that tab.
                                Intent intent = DrawerActivity.createIntent(getActivity(),
                                        null, null,
                                        getString(R.string.drawer_my_books), 12, true);
                                intent.putExtra("extra_start_tab", 2);
                                context.startActivity(intent);
                            }
                        })
                .setNegativeButton(context.getString(R.string.dismiss_button_label),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create().show();
    }

    @Override
    public void showPurchaseError(final Work work) {
        // Posting to the main looper lets this be called from any thread, since dialogs must be
        // created and shown on the UI thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.error_iab))
                        .setMessage(getString(R.string.error_purchase, work.name))
                        .setPositiveButton(getString(R.string.ok_label), null)
                        .create().show();
            }
        });
    }

    @SuppressLint("CommitTransaction")
    private void showSignUpDialog(Activity activity) {
        CharSequence title = getText(R.string.sign_up_title);
        CharSequence message = getText(R.string.sign_up_message);
        CharSequence signUpButton = getText(R.string.sign_up_positive);
        CharSequence close = getText(R.string.sign_up_negative);
        CharSequence later = getText(R.string.sign_up_later);

        ContextThemeWrapper themeCtx = new ContextThemeWrapper(activity, R.style.Theme_Cyrelor_Dialog);
        // Captured as finals for use inside the button handlers below.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        final Analytics analytics = Analytics.getInstance();
        // The work id is set before any button handler logs a sign-up event.
        analytics.setWorkId(workId);
        Dialog dialog = new AlertDialog.Builder(themeCtx)
                .setTitle(TextUtils2.formatTitle(title))
                .setMessage(TextUtils2.formatText(message))
                .setPositiveButton(TextUtils2.formatText(signUpButton), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The sign-up and close buttons both clear "ok_to_show_sign_up", stopping
                        // future prompts; the later button leaves it unchanged.
                        prefs.edit().putBoolean("ok_to_show_sign_up", false).apply();
                        dialog.dismiss();
                        getChildFragmentManager().beginTransaction().addToBackStack(null);
                        Intent intent = new Intent(getActivity(), AccountActivity.class)
                                .putExtra("extra_account_intent", "extra_signin");
                        startActivity(intent);
                        analytics.logSignUpSignIn();
                    }
                })
                .setNegativeButton(TextUtils2.formatText(close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean("ok_to_show_sign_up", false).apply();
                        dialog.dismiss();
                        analytics.logSignUpCancelled();
                    }
                })
                .setNeutralButton(TextUtils2.formatText(later), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        analytics.logSignUpLater();
                    }
                })
                .setCancelable(false)
                .create();
        dialog.show();
        // Styling is applied after show because the dialog's views are created when it is shown.
        DialogUtils.styleDialog(themeCtx, dialog);
    }

    private void openImageViewer(ImageMapList images, int position) {
        Intent intent = ImageViewerActivity.createIntent(getActivity(), images, position);
        startActivity(intent);
    }

    @Override
    public void onWorkChanged(Work work) {
    }
}
