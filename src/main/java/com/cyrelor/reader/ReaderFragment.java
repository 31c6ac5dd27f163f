/*
 * Displays a work's pages through the base reader and adds the reader's menu, the share action and
 * the end-page behaviour on top. When a work finishes loading, onWorkLoadFinished builds the share
 * intent and installs a target-selected listener on the share provider. shareWork runs that same
 * listener, so the flag and the menu both copy the image before sharing. A ReaderHost supplies the
 * EndPageFragment controller. Page changes, back presses and taps move that controller between
 * states 0, 1 and 2.
 */
package com.cyrelor.reader;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.graphicpop.reader.asia.R;
import com.cyrelor.base.Application;
import com.cyrelor.base.BaseReaderFragment;
import com.cyrelor.base.assets.DownloadManager;
import com.cyrelor.base.assets.Loadable;
import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.core.util.FileUtils;
import com.cyrelor.base.net.models.Work;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public final class ReaderFragment extends BaseReaderFragment {
    private static final String TAG = "ReaderFragment";

    /**
     * Supplies the end-page controller or creates it; setHost must be called before the first page
     * change, because onPageChanged calls host without checking it.
     */
    public interface ReaderHost {
        void showEndPage(Work work);
        EndPageFragment getController();
    }

    private final ReaderMenu menuHelper = new ReaderMenu();
    private ReaderHost host;
    private ShareActionProvider shareProvider;
    /**
     * Stays null until a work loads while a share provider exists; getShareIntent returns it
     * unchanged.
     */
    private Intent shareIntent = null;
    /**
     * Kept in a field so shareWork can run the same step that the provider runs when a menu target
     * is picked; it is null until a work has loaded.
     */
    private ShareActionProvider.OnShareTargetSelectedListener shareListener;
    private View fpsView;

    public ReaderFragment() {
    }

    /**
     * The id, page id and reading direction go into the argument bundle under workId, pageId and
     * rightToLeft, so they are restored when the fragment is recreated.
     */
    public static ReaderFragment newInstance(String id, String pageId, boolean r2l) {
        ReaderFragment fragment = new ReaderFragment();
        Bundle args = new Bundle();

        args.putString("workId", id);
        args.putString("pageId", pageId);
        args.putBoolean("rightToLeft", r2l);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        
        fpsView = v.findViewById(R.id.fps);

        // first run hint
        SharedPreferences pres = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The flag is saved before the hint appears, so the hint shows on the first view creation
        // only, not on later ones.
        if(!pres.getBoolean("seen_hint", false)) {
            pres.edit().putBoolean("seen_hint", true).apply();
            showHint();
        }
        
        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Both the normal and the debug menu resources go to the helper, which decides what is
        // inflated.
        menuHelper.inflateMenu(getActivity(), menu, R.menu.reader, R.menu.reader_debug);
        MenuItem shareItem = menu.findItem(R.id.action_share);
        // When the inflated menu has no share item, shareProvider stays null and
        // onWorkLoadFinished skips building the share intent.
        if(shareItem != null) {
            shareProvider = (ShareActionProvider)MenuItemCompat.getActionProvider(shareItem);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menuHelper.prepareMenu(getActivity(), menu);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Activity activity = getActivity();
        switch(item.getItemId()) {
            // The up arrow behaves exactly like the back button.
            case android.R.id.home:
                if (activity != null) {
                    activity.onBackPressed();
                }
                return true;
            case R.id.action_show_fps:
                // Any visibility other than GONE, INVISIBLE included, switches to GONE, so
                // repeated taps alternate between VISIBLE and GONE.
                fpsView.setVisibility(fpsView.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                return true;
            case R.id.action_show_page_info:
                // Shows the page id and the page name on two lines; Locale.US keeps the formatting
                // the same on every device locale.
                String dbg = String.format(Locale.US, "%s\n%s", pageId, page.getName());
                Toast.makeText(activity, dbg, Toast.LENGTH_LONG).show();
                return true;
            default:
                // Items not handled above go to the menu helper first and reach the base class
                // only when the helper returns false.
                return menuHelper.onMenuItemSelected(activity, item) ||
                        super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Analytics.getInstance().trackOrientationChange(newConfig.orientation);
    }

    @Override
    protected Intent getShareIntent() {
        return shareIntent;
    }

    /**
     * The flag shares as a picked menu target does: the listener copies the image first, and a
     * failed copy shares nothing.
     */
    @Override
    protected void shareWork() {
        // With no listener set yet, the base share runs at once; otherwise it runs only when the
        // listener returns true.
        if (shareListener == null || shareListener.onShareTargetSelected(shareProvider, shareIntent)) {
            super.shareWork();
        }
    }

    @Override
    protected boolean handleBackPressed() {
        if (host != null) {
            final EndPageFragment controller = host.getController();
            // A controller in any state other than 2 is moved to state 2 and the press is
            // consumed; with no host, no controller or state 2, false lets normal back handling go
            // ahead.
            if (controller != null && controller.getState() != 2) {
                controller.setState(2, true);
                Analytics.getInstance().trackEndPageDismissed(currentWork.id);
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean onTap(View view, MotionEvent motionEvent) {
        if (host != null) {
            final EndPageFragment controller = host.getController();
            // This is the counterpart of handleBackPressed: a tap while the controller is in state
            // 2 moves it to state 1 and is consumed, and any other tap goes to the base reader.
            if (controller != null && controller.getState() == 2) {
                controller.setState(1, true);
                Analytics.getInstance().trackEndPageRestored(currentWork.id);
                return true;
            }
        }

        return super.onTap(view, motionEvent);
    }


    @Override
    protected void onWorkLoadFinished(Work work) {
        super.onWorkLoadFinished(work);
        // A null work leaves the share intent and listener as they were before.
        if(work != null) {
            if(shareProvider != null) {
                Resources res = getResources();
                // The new intent is stored in the field at once, so getShareIntent returns it even
                // if the method returns early below.
                final Intent share = shareIntent = new Intent(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_SUBJECT, String.format(
                        res.getString(R.string.share_subject), work.fullName));

                // The link comes from share_href filled with the slug; an override replaces it
                // only when the override is enabled and not null.
                String href = String.format(res.getString(R.string.share_href), work.slug);
                if (Application.settings.isShareLinkOverrideEnabled()) {
                    String override = Application.settings.getShareLinkOverride();

                    if (override != null) {
                        href = override;
                    }
                }

                share.putExtra(Intent.EXTRA_TEXT, String.format(
                        res.getString(R.string.share_text), work.fullName, href));

                share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

                final Activity activity = getActivity();
                // Returning here leaves shareIntent set but gives the provider neither a listener
                // nor the intent.
                if(activity == null) {
                    Log.w(TAG, "onWorkLoadFinished: no activity, aborting no sharing");
                    return;
                }

                // A null file from the download manager selects the text-only share.
                final File imageFile = DownloadManager.getInstance().getFile(workId, "share.jpg");
                if(imageFile == null) {
                    // missing the image, just share the URL
                    share.setType("text/plain");
                    // The text-only listener only records the share and always returns true, so
                    // shareWork always goes on to share.
                    shareProvider.setOnShareTargetSelectedListener(shareListener = new ShareActionProvider.OnShareTargetSelectedListener() {
                        @Override
                        public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
                            Analytics.getInstance().trackShare(workId, pageId, intent);
                            return true;
                        }
                    });
                } else {
                    // we have an image:
                    // - share it from the pictures folder under a nicer name
                    // - copy it there once a share target is picked or the flag tapped
                    final File shareFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                    // The name comes from share_filename and the work name, so the same work
                    // always maps to the same path in the Pictures folder.
                    final String fileName = String.format(res.getString(R.string.share_filename), work.name);
                    final File shareImage = new File(shareFolder, fileName);
                    // The stream points at the destination file before it exists. The copy
                    // happens when a share target is picked or the flag is tapped.
                    share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shareImage));
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    share.setType("image/*");

                    shareProvider.setOnShareTargetSelectedListener(shareListener = new ShareActionProvider.OnShareTargetSelectedListener() {
                        @Override
                        public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
                            try {
                                // Analytics are recorded only after the copy succeeds; on an
                                // IOException the user sees an error toast and false is returned,
                                // so shareWork does not share.
                                FileUtils.copy(imageFile, shareImage);
                                Analytics.getInstance().trackShare(workId, pageId, intent);
                            } catch(IOException ex) {
                                Log.e(TAG, "share image copy failed", ex);
                                Toast.makeText(activity, R.string.error_share, Toast.LENGTH_LONG).show();
                                return false;
                            }
                            return true;
                        }
                    });
                }

                // The intent is handed over only after the listener is installed, so a target
                // picked from the menu always runs the copy step.
                shareProvider.setShareIntent(share);
            }
        }
    }

    @Override
    protected void onPageChanged(Loadable loadable) {
        super.onPageChanged(loadable);

        // Without a work, the next-work and related-work checks below cannot run.
        if (currentWork == null) {
            Log.w(TAG, "can't display end page with null work");
            return;
        }

        final EndPageFragment controller = host.getController();

        if (isLastPage()) {
            // On the last page the end page appears only when there is a next or related work.
            // With no controller, the host is asked to show the end page. With a controller, it
            // animates to state 1 over 1000 ms.
            if (currentWork.hasNextWork() || currentWork.hasRelatedWork()) {
                if (controller == null) {
                    host.showEndPage(currentWork);
                } else {
                    controller.animateState(1, true, 1000L);
                }
            }
        } else {
            // Leaving the last page puts any existing controller back to state 0.
            if (controller != null) {
                controller.setState(0, true);
            }
        }
    }

    public void setHost(ReaderHost host) {
        this.host = host;
    }
}
