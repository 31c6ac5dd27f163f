/*
 * Plays a paged work inside an Android fragment. Loader 0 loads the work's script snapshot, and
 * onScriptLoaded then picks a starting page and restarts loader 1. onPageLoaded builds that page's
 * content into the hidden secondary root view, and an animation then swaps it in as the primary
 * one. Taps, swipes and keys all lead to goForward and goBack; these step the page's sequence
 * player first and only then call loadPage, which switches at once or waits through
 * PageLoadObserver until the page's download is ready. bindViews has to run before the lifecycle
 * callbacks, because it sets the views, handlers, controls helper and sequence player that they
 * dereference.
 */
package com.cyrelor.base;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.cyrelor.base.assets.AssetProvider;
import com.cyrelor.base.assets.Loadable;
import com.cyrelor.base.assets.Snapshot;
import com.cyrelor.base.content.BaseLoader;
import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.core.util.ControlsHelper;
import com.cyrelor.base.elements.SoundPlayer;
import com.cyrelor.base.layout.PageLayout;
import com.cyrelor.base.loaders.PageLoader;
import com.cyrelor.base.loaders.ScriptLoader;
import com.cyrelor.base.notifications.NotificationIntents;
import com.cyrelor.base.progress.DownloadManager;
import com.cyrelor.base.sequence.SequencePlayer;
import com.cyrelor.base.views.ProgressIndicator;
import com.cyrelor.base.views.ReaderHud;
import com.cyrelor.base.views.RootView;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Loader id 0 carries the script snapshot through an anonymous callback, and id 1 carries page
 * content through this class's own LoaderCallbacks. loadPage reads loader 1 to tell whether a page
 * load is still running.
 */
@SuppressLint("RtlHardcoded")
public abstract class AbstractPlayerFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Loadable> {

    /**
     * Shared by every instance and -1 until the first bindViews reads it from resources. showHint
     * later overwrites it with the hint view's current alpha.
     */
    private static float hintAlpha = -1;
    /**
     * -1 marks that bindViews has not yet read the medium animation time. Once set, page swaps,
     * spinner fades and hint animations all reuse it for the rest of the process.
     */
    private static long animDuration = -1;

    /**
     * Thirds of the touched view's width, as computed by tapZone. NONE covers a null view or a
     * touch past the right edge.
     */
    private enum TapZone { NONE, LEFT, MIDDLE, RIGHT }
    /**
     * FROM_RIGHT and FROM_LEFT name the side the new page enters from. onPageLoaded maps them to
     * slidePageLeft and slidePageRight, and anything else crossfades.
     */
    protected enum PageTransition { CROSSFADE, FROM_RIGHT, FROM_LEFT }

    /**
     * These four come from saved state when there is any, otherwise from the fragment arguments.
     * onSaveInstanceState writes them back under the same keys.
     */
    protected String workId;
    protected String pageId;
    protected boolean rightToLeft;
    protected boolean motionBook;

    protected AssetProvider downloadManager;
    protected ControlsHelper controlsHelper;
    /**
     * showControls cancels this pair and handleVolumeKey reschedules it, so the controls panel
     * closes 4000 ms after the last volume key.
     */
    private Handler hideHandler;
    private Runnable hideRunnable;

    private ProgressIndicator progressIndicator;
    private View zoomIndicator;
    private View shareFlag;
    private View spinner;
    private View hintView;

    /**
     * Shown by showControls and hidden by hideControls or at the end of a page swap. Its touches
     * go to handleTap, so a tap on it closes the open panel.
     */
    private View clickMask;

    /**
     * Two wrap and root view pairs alternate. The primary pair shows the current page while the
     * next page is built into the secondary pair, and animatePageSwap exchanges the references
     * when the enter animation ends.
     */
    private FrameLayout primaryWrap;
    private RootView primaryRootView;
    private FrameLayout secondaryWrap;
    private RootView secondaryRootView;

    /**
     * Drives the steps within the current page. Each loaded page's content replaces it, and
     * bindViews and onDestroy set it to SequencePlayer.instance, so lifecycle calls have an object
     * before the first page loads.
     */
    private SequencePlayer pageController;
    /**
     * Sound players of the current page. setElements releases the previous page's players before
     * it takes the new list.
     */
    private LinkedList<SoundPlayer> pageElements;

    /**
     * The page shown before the latest switchPage. animatePageSwap passes it to
     * DownloadManager.recordPage.
     */
    private String lastPageId = null;
    /**
     * Neighbours of the loaded page in its content's page list, set in onPageLoaded. goBack and
     * goForward use them when the sequence cannot step any further.
     */
    private String previousPageId = null;
    /**
     * Pages left through in-work links, oldest first. goBack uses the last entry when there is no
     * previous page, and switchPage trims the list when a listed page is revisited.
     */
    protected LinkedList<String> pageHistory = new LinkedList<>();
    private String nextPageId = null;
    protected Snapshot snapshot = null;
    protected Loadable pageContent = null;
    /**
     * Package-private so PageLoadObserver can compare it and clear it. loadPage sets it while a
     * page's download is not ready. If loadPage or hideControls clears it, the waiting observer
     * ignores that page's readiness.
     */
    String pendingPageId = null;
    private PageTransition transition = PageTransition.CROSSFADE;
    /**
     * Counts pages that got past onPageLoaded's error checks. The fourth such page schedules the
     * share flag.
     */
    private int pagesShown = 0;
    /**
     * Read and written through the secondary view's controller settings, so the value carries over
     * from one page to the next.
     */
    private boolean interactive = true;
    /**
     * True from the start to the end of the enter animation. handleKey ignores every key while it
     * is set.
     */
    private boolean transitioning = false;
    private boolean zoomActive = false;

    private Handler uiHandler;

    /**
     * May return null. In that case the share flag is not shown and shareWork starts nothing.
     */
    protected abstract Intent createShareIntent();

    /**
     * When true, running past the last page in goForward does not open the controls panel.
     */
    protected abstract boolean hasAltNavigation();

    /**
     * Fades each current sound player back in. Called on resume and when the controls panel
     * closes.
     */
    private void resumeElements() {
        if (pageElements != null) {
            for (SoundPlayer p : pageElements) {
                p.fadeIn();
            }
        }
    }

    /**
     * Skipped on TV devices or when there is nothing to share. The flag is measured first because
     * it may not have been laid out yet. With a measured height of 90 px, it slides in from (-60,
     * -60) to its place over 750 ms.
     */
    private void showShareFlag() {
        if (Application.deviceType != Application.DeviceType.TV && createShareIntent() != null) {
            shareFlag.setVisibility(View.VISIBLE);
            shareFlag.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            float height = (float) shareFlag.getMeasuredHeight();
            TranslateAnimation shareFlagAnim = new TranslateAnimation(-height / 1.5f, 0, -height / 1.5f, 0);
            shareFlagAnim.setDuration(750);
            shareFlag.startAnimation(shareFlagAnim);
        }
    }

    /**
     * Flips zoomActive after telling the primary view, then swaps the progress bar for the zoom
     * indicator or back. handleKey reaches it from the zoom keys and when panning hits an edge.
     */
    private void toggleZoom() {
        primaryRootView.setZoomed(zoomActive, true);
        zoomActive = !zoomActive;
        swapProgressAndIndicator(zoomActive);
    }

    /**
     * Fades the spinner in over the shared animation time and starts the progress indicator.
     * onCreateLoader calls it when a page load begins.
     */
    private void showSpinner() {
        spinner.setVisibility(View.VISIBLE);

        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setDuration(animDuration);
        spinner.startAnimation(alphaAnimation);

        progressIndicator.start();
    }

    /**
     * Called at the start of every page swap. It also resets the progress indicator to zero
     * without animating.
     */
    private void hideSpinner() {
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(animDuration);
        spinner.startAnimation(alphaAnimation);
        spinner.setVisibility(View.GONE);

        progressIndicator.setProgress(0, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

        // Saved state wins over the arguments, so a recreated fragment reopens the page it was on
        // rather than the one it was first opened with.
        Bundle bundle = getArguments();
        if (savedInstanceState != null) {
            workId = savedInstanceState.getString("workId");
            pageId = savedInstanceState.getString("pageId");
            rightToLeft = savedInstanceState.getBoolean("rightToLeft");
            motionBook = savedInstanceState.getBoolean("arg_motion_book");
        } else if (bundle != null) {
            workId = bundle.getString("workId");
            pageId = bundle.getString("pageId");
            rightToLeft = bundle.getBoolean("rightToLeft");
            motionBook = bundle.getBoolean("arg_motion_book");
        }

        // getView() is available here because onActivityCreated follows view creation. The HUD
        // learns the reading direction before any page loads.
        ReaderHud hud = (ReaderHud) getView().findViewById(R.id.hud);
        hud.setRightToLeft(rightToLeft);

        final Activity activity = getActivity();
        if (activity == null) {
            Log.w("PlayerFragment", "onActivityCreated: no activity, aborting");
            return;
        }

        // Loader 0 loads the script, and its result enters onScriptLoaded, which starts loader 1
        // for the first page. Nothing is displayed before the script arrives.
        getLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<Snapshot>() {
            @Override
            public void onLoadFinished(Loader<Snapshot> loader, Snapshot data) {
                onScriptLoaded(data);
            }

            @Override
            public Loader<Snapshot> onCreateLoader(int id, Bundle args) {
                return new ScriptLoader(activity, workId, downloadManager);
            }

            @Override
            public void onLoaderReset(Loader<Snapshot> loader) {
            }
        });
    }

    @Override
    public Loader<Loadable> onCreateLoader(int id, Bundle args) {
        // Runs for restartLoader(1) from onScriptLoaded and switchPage. The page id, snapshot and
        // motion flag are read at this moment, which is why switchPage sets pageId before
        // restarting.
        if (spinner.getVisibility() == View.INVISIBLE) {
            showSpinner();
        }
        return new PageLoader(getActivity(), pageId, snapshot, downloadManager, motionBook);
    }

    /**
     * Releases the sound players and empties both views. pageController becomes instance so the field
     * is never null after teardown.
     */
    @Override
    public void onDestroy() {
        if (pageElements != null) {
            for (SoundPlayer p : pageElements) {
                p.release();
            }
        }
        // Both root views are emptied, whichever one currently shows the page.
        secondaryRootView.removeAllViews();
        primaryRootView.removeAllViews();

        pageController.setView(null);
        pageController.setTargets(null);
        pageController = SequencePlayer.instance;
        snapshot = null;
        pageContent = null;

        super.onDestroy();
    }

    @Override
    public void onLoadFinished(Loader<Loadable> loader, Loadable data) {
        onPageLoaded(data);
    }

    @Override
    public void onLoaderReset(Loader<Loadable> loader) {
        // Only the page content reference is dropped; the views keep what was built from it.
        pageContent = null;
    }

    @Override
    public void onPause() {
        // Saves progress as the page the primary view reports, which after a swap is the page on
        // screen. Skipped if bindViews never set the view.
        if (primaryRootView != null) {
            Activity activity = getActivity();
            DownloadManager downloadManager = DownloadManager.get(activity);
            downloadManager.saveProgress(activity, workId, primaryRootView.getCurrentPageId());
        }
        // Everything that plays is paused before super.onPause. onResume undoes these steps in
        // roughly reverse order and resumes the sounds last.
        pauseElements();
        controlsHelper.pause();
        pageController.onDetach();
        secondaryRootView.pause();
        primaryRootView.pause();

        // The notification subscription lasts only while the fragment is resumed. onResume
        // subscribes for this work id alone.
        NotificationIntents.getInstance().unsubscribe();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        pageController.onAttach();
        controlsHelper.resume();
        primaryRootView.resume();
        secondaryRootView.resume();

        NotificationIntents.getInstance().subscribe(getActivity(), Collections.singleton(workId));

        resumeElements();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Without a workId nothing is written. onActivityCreated, seeing a non-null saved state,
        // then reads null and false for all four values.
        if (workId != null) {
            outState.putString("workId", workId);
            outState.putString("pageId", pageId);
            outState.putBoolean("rightToLeft", rightToLeft);
            outState.putBoolean("arg_motion_book", motionBook);
        }
    }

    /**
     * The sequence steps within the page first. Only when it can't does the next page slide in
     * from the side matching the reading direction. Past the last page the controls open, unless
     * the script is invalid and the view can still go forward, or the subclass has other
     * navigation.
     */
    private void goForward() {
        if (!pageController.playForward()) {
            if (nextPageId != null) {
                loadPage(nextPageId,
                        rightToLeft ? PageTransition.FROM_LEFT : PageTransition.FROM_RIGHT);
            } else if (snapshot == null || snapshot.isValid() || !primaryRootView.canGoForward()) {
                if (!hasAltNavigation()) {
                    showControls();
                }
            }
        }
    }

    protected void loadPage(final String pageId, final PageTransition transition) {
        // Clearing this first means a page still waiting for its download is forgotten once
        // another load is requested.
        pendingPageId = null;

        final Activity activity = getActivity();
        if (activity == null) {
            Log.w("PlayerFragment", "loadPage: no activity, aborting");
            return;
        }

        // Loader 1 exists only after onScriptLoaded has restarted it. Navigation before the script
        // loads, or while a page is loading, is dropped silently.
        final BaseLoader loader = (PageLoader) getLoaderManager().getLoader(1);
        if (loader == null || loader.isLoading()) {
            return;
        }

        // A missing status is reported to the user and analytics as a page load error.
        AssetProvider.Status status = downloadManager.getStatus(workId);
        if (status == null) {
            Toast.makeText(activity, R.string.error_page_load, Toast.LENGTH_LONG).show();
            Analytics.getInstance().logError("no-download-status", null);
            return;
        }

        // A ready page switches immediately. Otherwise the controls open while the observer waits,
        // and the page loads only if pendingPageId still names it when the download finishes.
        if (status.isItemReady(pageId)) {
            switchPage(pageId, transition);
        } else {
            pendingPageId = pageId;
            showControls();
            status.observeItem(pageId, new PageLoadObserver(this, pageId, activity, transition));
        }
    }

    protected void onScriptLoaded(Snapshot snapshot) {
        // Stored before the activity and error checks, so isOnLastPage and goForward see it even
        // when the load failed. The error path returns before history or loader 1 are touched.
        this.snapshot = snapshot;

        final Activity activity = getActivity();
        if (activity == null) {
            Log.w("PlayerFragment", "onScriptLoadFinished: no activity, aborting");
            return;
        }

        Throwable e = snapshot.getError();
        if (e != null) {
            Toast.makeText(activity, R.string.error_page_load, Toast.LENGTH_LONG).show();
            Analytics.getInstance().logError("script-load", e);
            return;
        }

        DownloadManager downloadManager = DownloadManager.get(activity);
        // Saved history replaces the in-memory list, so links followed in an earlier session still
        // drive goBack.
        DownloadManager.DownloadState state = downloadManager.getSavedState(workId);
        if (state != null) {
            pageHistory = state.pageHistory;
        } else {
            pageHistory = new LinkedList<>();
        }
        // No page was requested, so pick one that exists in the script's pages: the download's first
        // page, then its second, then the newest history entry, and finally the first page.
        if (pageId == null) {
            Set<String> pageIds = this.snapshot.getPages().keySet();
            DownloadManager.Download download = downloadManager.getDownload(workId, true);
            if (download != null) {
                if (pageIds.contains(download.firstPageId)) {
                    pageId = download.firstPageId;
                } else if (pageIds.contains(download.secondPageId)) {
                    pageId = download.secondPageId;
                }
            }
            // Walks the history newest first. With history [a, b, c] where c is no longer a page
            // of the script, b is chosen.
            if (pageId == null && pageHistory.size() > 0) {
                Iterator<String> history = pageHistory.descendingIterator();
                while(pageId == null && history.hasNext()) {
                    String next = history.next();
                    if (pageIds.contains(next)) {
                        pageId = next;
                    }
                }
            }
            // The first page is also used when a valid script has no next page for the chosen page.
            if (pageId == null || (this.snapshot.isValid() && this.snapshot.getNextPages().get(pageId) == null)) {
                pageId = this.snapshot.getFirstPageId();
            }
        }

        // Restart rather than init, so a second script result reloads the page with the new
        // snapshot.
        getLoaderManager().restartLoader(1, null, this);

        Analytics.getInstance().logScriptView(workId, snapshot.getScriptId());
    }

    protected void onPageLoaded(Loadable pageContent) {
        this.pageContent = pageContent;

        final Activity activity = getActivity();
        if (activity == null) {
            Log.w("PlayerFragment", "onPageLoadFinished: no activity, aborting");
            return;
        }

        Throwable e = this.pageContent.getError();
        if (e != null) {
            Toast.makeText(activity, R.string.error_page_load, Toast.LENGTH_LONG).show();
            Analytics.getInstance().logError("page-load", e);
            return;
        }

        // Neighbours come from the content's own page list. In [p1, p2, p3], p2 gets p1 and p3, p1
        // gets no previous page, and p3 no next page. A page missing from the list has index -1,
        // which gives no previous page and the list's first entry as next.
        LinkedList<String> pageIdList = this.pageContent.getPageIds();
        String pageId = this.pageContent.getPageId();
        int pageIndex = pageIdList.indexOf(pageId);
        previousPageId = pageIndex > 0 ? pageIdList.get(pageIndex - 1) : null;
        nextPageId = pageIndex + 1 < pageIdList.size() ? pageIdList.get(pageIndex + 1) : null;

        // Every page id needs an entry in the snapshot's page flags; a missing one throws here.
        Snapshot.FlagObserver observer = snapshot.getPageFlags().get(pageId);
        observer.setStarted(true);

        // The page is built into the hidden secondary view. The primary view keeps showing the old
        // page until animatePageSwap finishes.
        secondaryRootView.setControllerSettings(new RootView.ControllerSettings() {
            @Override
            public boolean isInteractive() {
                return interactive;
            }

            @Override
            public void setInteractive(boolean interactive) {
                AbstractPlayerFragment.this.interactive = interactive;
            }
        });
        secondaryRootView.setScalable(pageContent.isScalable());
        PageLayout.Size size = this.pageContent.getPageSize();
        // A rejected page size aborts before containers are built or the controller is replaced,
        // so the old page stays on screen.
        if (!secondaryRootView.setPageSize(size.width, size.height, this.pageContent.isStarted(), this.pageContent.isLocked())) {
            Toast.makeText(activity, R.string.error_page_load, Toast.LENGTH_LONG).show();
            Analytics.getInstance().logError("view-size", null);
            return;
        }

        secondaryRootView.setContainers(pageContent.getContainers());
        secondaryRootView.build();
        setElements(pageContent.getElements());
        // Listeners are removed from the outgoing controller first, so its end or progress events
        // can no longer move this fragment forward.
        pageController.setListeners(null, null);
        pageController = pageContent.getContent();
        pageController.setView(secondaryRootView);
        pageController.setListeners(new SequencePlayer.OnEndListener() {
            @Override
            public void next() {
                AbstractPlayerFragment.this.goForward();
            }
        }, new SequencePlayer.ProgressListener() {
            @Override
            public void onProgress(float normalized, boolean instantly) {
                progressIndicator.setProgress(normalized, instantly);
            }
        });

        // switchPage stores the transition that picks the swap animation here. A page loaded
        // straight from onScriptLoaded uses CROSSFADE, the field's initial value, unless
        // switchPage has already changed it.
        switch (transition) {
            case FROM_RIGHT:
                slidePageLeft();
                break;
            case FROM_LEFT:
                slidePageRight();
                break;
            default:
                crossfadePage();
                break;
        }

        progressIndicator.hide();

        // pagesShown is checked before the increment. The fourth successfully built page therefore
        // shows the share flag 1 s later and hides it 6 s after that.
        if (pagesShown == 3) {
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showShareFlag();
                }
            }, 1000);
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideShareFlag(true);
                }
            }, 7000);
        }
        pagesShown++;

        // A valid script logs the page's index, which is -1 if absent; otherwise the page id is
        // logged.
        if (snapshot.isValid()) {
            // Analytics uses the requested pageId field, not the id reported by the loaded
            // content.
            int index = snapshot.getPageList().indexOf(this.pageId);
            Analytics.getInstance().logPageIndex(workId, index);
        } else {
            Analytics.getInstance().logPageView(workId, this.pageId);
        }
    }

    private void pauseElements() {
        if (pageElements != null) {
            for (SoundPlayer p : pageElements) {
                p.pause();
            }
        }
    }

    /**
     * A null list leaves no players, and every loop over pageElements allows for that.
     */
    private void setElements(LinkedList<SoundPlayer> elements) {
        if (pageElements != null) {
            for (SoundPlayer p : pageElements) {
                p.release();
            }
        }
        pageElements = elements;
    }

    /**
     * The enter animation runs on the secondary wrap and the exit animation on the primary one.
     * Both get the shared duration, which overrides anything the caller set. Only the enter
     * animation has a listener, so all bookkeeping happens when the incoming page starts and
     * finishes.
     */
    private void animatePageSwap(Animation enter, Animation exit) {
        hideSpinner();
        exit.setDuration(animDuration);
        enter.setDuration(animDuration);
        enter.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The outgoing view stops receiving events and pauses as soon as the new page
                // starts to appear.
                transitioning = true;
                secondaryWrap.setVisibility(View.VISIBLE);
                primaryRootView.setEventsListener(null);
                primaryRootView.pause();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                primaryWrap.setVisibility(View.GONE);
                primaryRootView.removeAllViews();

                // Playback of the new page starts only once it is fully in place, and its
                // page-change and link events are wired at the same moment.
                secondaryRootView.resume();
                pageController.play();
                secondaryRootView.setEventsListener(new RootView.EventsListener() {
                    @Override
                    public void onPageChanged() {
                        pageController.update();
                    }

                    @Override
                    public void onLinkClicked(String pageUrl) {
                        handleLink(pageUrl);
                    }
                });

                // Swapping the references keeps primary as the view on screen and secondary as the
                // view free for the next build. onPageLoaded, onPause and the zoom keys rely on
                // this.
                RootView tempRootView = primaryRootView;
                primaryRootView = secondaryRootView;
                secondaryRootView = tempRootView;

                FrameLayout tempWrap = primaryWrap;
                primaryWrap = secondaryWrap;
                secondaryWrap = tempWrap;

                clickMask.setVisibility(View.GONE);

                transitioning = false;

                // The last argument is true when the page equals the snapshot's last page, the same
                // test isOnLastPage uses.
                String finalPageId = snapshot.getLastPageId();
                DownloadManager downloadManager = DownloadManager.get(getActivity());
                downloadManager.recordPage(workId, pageId, lastPageId,
                        finalPageId != null && finalPageId.equals(pageId));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        secondaryWrap.startAnimation(enter);
        primaryWrap.startAnimation(exit);
    }

    /**
     * A protocol-relative link gets the app's scheme, e.g. "//x/y" becomes "<scheme>://x/y". Paths
     * containing workId point into this work, and their last segment is the page id. Other paths
     * with a slash, and links with no path such as "mailto:", leave the reader. A bare path is
     * taken as a page id.
     */
    private void handleLink(String url) {
        if (url == null || url.isEmpty()) {
            return;
        }
        if (url.startsWith("//")) {
            url = String.format("%s:%s", getString(R.string.url_scheme), url);
        }

        Uri uri = Uri.parse(url);

        final Activity activity = getActivity();
        if (activity == null) {
            Log.w("PlayerFragment", "onLink: no activity, aborting");
            return;
        }

        String path = uri.getPath();
        // Example with workId W: path /lib/W/p5 yields page p5, while /lib/W or /lib/W/ returns
        // without navigating.
        if (path != null && path.contains(workId)) {
            if (path.endsWith(workId) || path.endsWith(workId + "/")) {
                return;
            }
            String[] parts = path.split("/");
            if (parts.length == 0) {
                return;
            }
            path = parts[parts.length - 1];

        } else if (path == null || path.contains("/")) {
            // An external link opens in whatever activity resolves it. If none does, only the "mf"
            // scheme has a fallback: the store listing through a market URI, or the web store page
            // when no market handler exists.
            Intent external = new Intent(Intent.ACTION_VIEW, uri);
            PackageManager pm = activity.getPackageManager();
            List<ResolveInfo> matches = pm.queryIntentActivities(external, 0);
            if (matches != null && matches.size() > 0) {
                startActivity(external);
                return;
            }

            if ("mf".equals(uri.getScheme())) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.cyrelor.reader")));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=com.cyrelor.reader")));
                }
            }
            return;
        }

        // Links to the current page, or to ids the script does not contain, are ignored.
        if (path.equals(pageId)) {
            return;
        }
        if (!snapshot.getPages().containsKey(path)) {
            return;
        }

        // The current page is pushed and saved before the load, so goBack can return here.
        pageHistory.add(pageId);
        DownloadManager.get(activity).saveHistory(workId, pageHistory);
        loadPage(path, PageTransition.CROSSFADE);
    }

    /**
     * Mirrors goForward. The sequence steps back first, then the previous page slides in from the
     * side opposite to forward, then the newest history entry loads. That entry is not popped
     * here; switchPage cuts the history at its first occurrence, so from history [p1, p4], going
     * back to p4 leaves [p1].
     */
    private void goBack() {
        if (!pageController.playBackward()) {
            if (previousPageId != null) {
                loadPage(previousPageId,
                        rightToLeft ? PageTransition.FROM_RIGHT : PageTransition.FROM_LEFT);
            } else if (pageHistory.size() > 0) {
                loadPage(pageHistory.get(pageHistory.size() - 1),
                        rightToLeft ? PageTransition.FROM_RIGHT : PageTransition.FROM_LEFT);
            } else {
                showControls();
            }
        }
    }

    /**
     * False until the snapshot has loaded. It compares the requested page id, not the id the
     * primary view reports.
     */
    protected boolean isOnLastPage() {
        return pageId != null && snapshot != null && pageId.equals(snapshot.getLastPageId());
    }

    /**
     * Fades in the new page while the old one fades out. handleLink requests it, and it is the
     * transition in effect until another one is set.
     */
    private void crossfadePage() {
        animatePageSwap(
                new AlphaAnimation(0.0f, 1.0f),
                new AlphaAnimation(1.0f, 0.0f)
        );
    }

    /**
     * Used for FROM_LEFT, with the parent's current width. With a width of 1080, the new page
     * starts at x = -1080 while the old page ends at +1080, and both arrive together because they
     * share a duration.
     */
    private void slidePageRight() {
        View container = (View) primaryWrap.getParent();
        int width = container.getWidth();
        animatePageSwap(
                new TranslateAnimation(-width, 0, 0, 0),
                new TranslateAnimation(0, width, 0, 0)
        );
    }

    /**
     * Used for FROM_RIGHT and mirrors slidePageRight: the new page enters from +width and the old
     * one leaves toward -width.
     */
    private void slidePageLeft() {
        View container = (View) primaryWrap.getParent();
        int width = container.getWidth();
        animatePageSwap(
                new TranslateAnimation(+width, 0, 0, 0),
                new TranslateAnimation(0, -width, 0, 0)
        );
    }

    /**
     * Returns early once the fragment is detached, because Fragment.startActivity needs it
     * attached. The flag is hidden without animation even when nothing is shared.
     */
    protected void shareWork() {
        if (!isAdded()) {
            return;
        }
        Intent intent = createShareIntent();
        if (intent != null) {
            startActivity(intent);
        }
        hideShareFlag(false);
    }

    /**
     * Acts only while the flag is visible and has no view animation attached, so a hide does
     * nothing while the slide-in is still running. The animated variant fades the flag and slides
     * it back toward the top-left over 750 ms. Visibility becomes GONE right after that animation
     * starts.
     */
    private void hideShareFlag(boolean includeAnimation) {
        if (shareFlag.getVisibility() == View.VISIBLE && shareFlag.getAnimation() == null) {
            if (includeAnimation) {
                AnimationSet animationSet = new AnimationSet(false);
                animationSet.addAnimation(new AlphaAnimation(1.0f, 0.0f));
                float height = (float) shareFlag.getMeasuredHeight();
                animationSet.addAnimation(new TranslateAnimation(0, -height / 1.5f, 0, -height / 1.5f));
                animationSet.setDuration(750);
                shareFlag.startAnimation(animationSet);
            }
            shareFlag.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing while the hint is showing. The view's current alpha becomes the target. The
     * hint waits 4000 ms, then fades in while sliding 500 px from the right, and hideHint is
     * posted 7000 ms after that animation ends.
     */
    protected void showHint() {
        if (hintView.getVisibility() == View.VISIBLE) {
            return;
        }

        hintAlpha = hintView.getAlpha();
        hintView.setVisibility(View.VISIBLE);
        hintView.setAlpha(0);
        hintView.setTranslationX(500);
        hintView
            .animate()
            .alpha(hintAlpha)
            .translationX(0)
            .setStartDelay(4000)
            .setDuration(animDuration)
            .setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationCancel(Animator animation) {}
                @Override
                public void onAnimationRepeat(Animator animation) {}
                @Override
                public void onAnimationEnd(Animator animation) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideHint();
                        }
                    }, 7000);
                }
                @Override
                public void onAnimationStart(Animator animation) {}
            });
    }

    /**
     * The steps after openPanel run only if the panel actually opened. The click mask then catches
     * the next tap, any pending volume-key auto-hide is cancelled, the sequence player's pause is
     * toggled and the sounds pause. goForward, goBack and loadPage also use this method when
     * navigation has nowhere to go.
     */
    protected boolean showControls() {
        boolean opened = false;
        hideShareFlag(false);
        if (controlsHelper.openPanel()) {
            clickMask.setVisibility(View.VISIBLE);
            hideHandler.removeCallbacks(hideRunnable);
            pageController.togglePause();
            pauseElements();
            opened = true;
        }
        return opened;
    }

    /**
     * Closing the panel also forgets any page waiting for its download, so PageLoadObserver
     * ignores that page when it becomes ready. PageLoadRunnable calls this method first and then
     * switches the page itself.
     */
    protected boolean hideControls() {
        boolean closed = controlsHelper.closePanel();
        if (closed) {
            clickMask.setVisibility(View.GONE);
            pendingPageId = null;
            pageController.resume();
            resumeElements();
        }
        return closed;
    }

    /**
     * Example with a width of 900: x below 300 is LEFT, below 600 is MIDDLE, up to 900 is RIGHT,
     * and past the edge is NONE. A negative x counts as LEFT.
     */
    private TapZone tapZone(View v, MotionEvent motionEvent) {
        if (v == null) {
            return TapZone.NONE;
        }
        float x = motionEvent.getX();
        float width = v.getWidth();
        if (x < width / 3) {
            return TapZone.LEFT;
        } else if (x < 2 * width / 3) {
            return TapZone.MIDDLE;
        } else if (x <= width) {
            return TapZone.RIGHT;
        }
        return TapZone.NONE;
    }

    /**
     * Assigns every view, both handlers, the controls helper and the placeholder sequence player
     * that the lifecycle callbacks and loaders dereference. The host activity has to be an
     * AppCompatActivity because of the cast.
     */
    public void bindViews(View root, View settingsPanel) {
        uiHandler = new Handler();
        shareFlag = root.findViewById(R.id.share_flag);
        shareFlag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareWork();
            }
        });

        // Resources are read once per process; the value -1 marks the first call.
        if (animDuration == -1) {
            Resources res = getResources();
            animDuration = res.getInteger(android.R.integer.config_mediumAnimTime);

            TypedValue out = new TypedValue();
            res.getValue(R.dimen.reading_hint_alpha, out, true);
            hintAlpha = out.getFloat();
        }

        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        // Volume keys then adjust media volume while this screen is in front.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        pageController = SequencePlayer.instance;

        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        primaryWrap = (FrameLayout) root.findViewById(R.id.root_view_wrap_1);
        primaryRootView = (RootView) root.findViewById(R.id.root_view_1);

        secondaryWrap = (FrameLayout) root.findViewById(R.id.root_view_wrap_2);
        secondaryRootView = (RootView) root.findViewById(R.id.root_view_2);

        clickMask = root.findViewById(R.id.click_mask);
        progressIndicator = (ProgressIndicator) root.findViewById(R.id.progress);
        spinner = root.findViewById(R.id.spinner);
        hintView = root.findViewById(R.id.hint);
        zoomIndicator = root.findViewById(R.id.zoomIndicator);

        controlsHelper = ControlsHelper.create(activity,
                new View[] { primaryWrap, secondaryWrap }, settingsPanel);
        // The panel starts closed, whatever the helper's initial state.
        controlsHelper.closePanel();

        hideHandler = new Handler();
        hideRunnable = new Runnable() {
            @Override
            public void run() {
                hideControls();
            }
        };

        // One listener serves both root views because they trade roles after every swap. Swipes
        // follow the reading direction: in left-to-right reading, a left swipe goes back and a
        // right swipe goes forward.
        RootView.InteractionListener interaction = new RootView.InteractionListener() {
            @Override
            public void onRootTouch(View v, MotionEvent event, RootView.TouchState state) {
                AbstractPlayerFragment.this.handleRootTouch(v, event, state);
            }

            @Override
            public boolean onTap(View v, MotionEvent event) {
                return handleTap(v, event);
            }

            @Override
            public void onSwipeLeft() {
                if (rightToLeft) {
                    goForward();
                } else {
                    goBack();
                }
            }

            @Override
            public void onSwipeRight() {
                if (rightToLeft) {
                    goBack();
                } else {
                    goForward();
                }
            }
        };

        primaryRootView.setInteractionListener(interaction);
        secondaryRootView.setInteractionListener(interaction);

        // Touches on the mask go to handleTap, so while the panel is open a tap anywhere closes
        // it.
        clickMask.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return handleTap(v, event);
            }
        });
    }

    /**
     * Keys are handled in four modes, checked in order. An open panel accepts only the keys that
     * close it, and a running page swap ignores everything. A locked page adds zoom and pan keys;
     * otherwise keys just navigate or open the controls. A true result means the key was consumed.
     */
    public boolean handleKey(int keyCode, KeyEvent keyEvent) {
        if (controlsHelper.isPanelOpen()) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_BUTTON_B:
                case KeyEvent.KEYCODE_BUTTON_X:
                    hideControls();
                    return true;
                // On devices other than TV, back falls through to default and returns false, which
                // leaves it to the activity.
                case KeyEvent.KEYCODE_BACK:
                    if (Application.deviceType == Application.DeviceType.TV) {
                        hideControls();
                        return true;
                    }
                default:
                    return false;
            }
        } else if (transitioning) {
            return false;
        } else if (primaryRootView.locked) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_BUTTON_X:
                    showControls();
                    return true;
                case KeyEvent.KEYCODE_BUTTON_Y:
                    toggleZoom();
                    return true;
                case KeyEvent.KEYCODE_BUTTON_A:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    // A and centre advance when unzoomed. When zoomed, they pan toward the reading
                    // end and leave zoom once that end is reached.
                    if (!zoomActive) {
                        goForward();
                    } else if (primaryRootView.atPanEnd(rightToLeft)) {
                        toggleZoom();
                    } else {
                        primaryRootView.panTowardEnd(rightToLeft);
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (zoomActive) {
                        primaryRootView.panUp();
                    } else {
                        showControls();
                    }
                    return true;
                // Down zooms in when unzoomed. While zoomed, it pans down until the pan end and
                // then leaves zoom.
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (zoomActive) {
                        if (primaryRootView.atPanEnd(rightToLeft)) {
                            toggleZoom();
                        } else {
                            primaryRootView.panDown();
                        }
                    } else {
                        toggleZoom();
                    }
                    return true;
                // While zoomed, left and right pan and leave zoom at the edge being pushed
                // against. In left-to-right reading, left pans toward the start and right toward
                // the end; right-to-left reading mirrors this.
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (zoomActive) {
                        if (rightToLeft) {
                            if (primaryRootView.atPanEnd(true)) {
                                toggleZoom();
                            } else {
                                primaryRootView.panTowardEnd(true);
                            }
                        } else {
                            if (!primaryRootView.atPanStart(false)) {
                                primaryRootView.panTowardStart(false);
                            } else {
                                toggleZoom();
                            }
                        }
                    } else if (rightToLeft) {
                        goForward();
                    } else {
                        goBack();
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (zoomActive) {
                        if (rightToLeft) {
                            if (!primaryRootView.atPanStart(true)) {
                                primaryRootView.panTowardStart(true);
                            } else {
                                toggleZoom();
                            }
                        } else {
                            if (primaryRootView.atPanEnd(false)) {
                                toggleZoom();
                            } else {
                                primaryRootView.panTowardEnd(false);
                            }
                        }
                    } else {
                        if (rightToLeft) {
                            goBack();
                        } else {
                            goForward();
                        }
                    }
                    return true;
                default:
                    return false;
            }
        } else {
            switch (keyCode) {
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_BUTTON_X:
                    showControls();
                    return true;
                // Up opens the controls only when unzoomed, but it is consumed either way.
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (!zoomActive) {
                        showControls();
                    }
                    return true;
                case KeyEvent.KEYCODE_BUTTON_A:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    goForward();
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (rightToLeft) {
                        goForward();
                    } else {
                        goBack();
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (rightToLeft) {
                        goBack();
                    } else {
                        goForward();
                    }
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * Shows the progress indicator while a finger is down in the right third of an idle or swiping
     * view, and hides it on release. Any touch elsewhere, or in another touch state, hides it.
     */
    protected void handleRootTouch(View v, MotionEvent event, RootView.TouchState state) {
        if (tapZone(v, event) != TapZone.RIGHT) {
            progressIndicator.hide();
            return;
        }

        if (state != RootView.TouchState.IDLE && state != RootView.TouchState.SWIPE_ACTIVE) {
            progressIndicator.hide();
            return;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                progressIndicator.show();
                break;
            case MotionEvent.ACTION_UP:
                progressIndicator.hide();
                break;
        }
    }

    /**
     * Events other than UP are consumed without action, so only a finger lift does anything. While
     * the panel is open, the lift just closes it. Otherwise the hint is dismissed and the tapped
     * third decides: the outer thirds step in reading direction and the middle opens the controls.
     */
    public boolean handleTap(View v, MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return true;
        }

        if (controlsHelper.isPanelOpen()) {
            hideControls();
            return true;
        }

        hideHint();

        TapZone zone = tapZone(v, event);
        switch (zone) {
            case LEFT:
                if (rightToLeft) {
                    goForward();
                } else {
                    goBack();
                }
                break;
            case RIGHT:
                if (rightToLeft) {
                    goBack();
                } else {
                    goForward();
                }
                break;
            case MIDDLE:
            case NONE:
                showControls();
                break;
        }
        return true;
    }

    /**
     * Always returns false, so the system still changes the volume. Each volume press while the
     * panel is closed restarts a 4000 ms timer that calls hideControls.
     */
    public boolean handleVolumeKey(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) &&
                !controlsHelper.isPanelOpen()) {
            hideHandler.removeCallbacks(hideRunnable);
            hideHandler.postDelayed(hideRunnable, 4000);
        }
        return false;
    }

    /**
     * setStartDelay(0) is needed because the view's property animator keeps the 4000 ms delay that
     * showHint set. GONE is applied on both end and cancel, so a fade cut short still removes the
     * hint.
     */
    protected void hideHint() {
        if (hintView.getVisibility() != View.VISIBLE) {
            return;
        }
        hintView.clearAnimation();
        hintView
            .animate()
            .alpha(0)
            .setStartDelay(0)
            .setDuration(animDuration)
            .setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    hintView.setVisibility(View.GONE);
                }
                @Override
                public void onAnimationRepeat(Animator animation) {}
                @Override
                public void onAnimationEnd(Animator animation) {
                    hintView.setVisibility(View.GONE);
                }
                @Override
                public void onAnimationStart(Animator animation) {}
            });
    }

    /**
     * If the target is in the history, the history is cut before its first occurrence: [p1, p4,
     * p7] going to p4 leaves [p1]. Going to the first page clears it. Only the target's flag
     * observer is marked started, and lastPageId takes the old pageId before loader 1 restarts
     * with the new one.
     */
    void switchPage(String pageId, PageTransition transition) {
        final Activity activity = getActivity();
        if (activity == null) {
            Log.w("PlayerFragment", "doLoadPage: no activity, aborting");
            return;
        }

        // indexOf finds the first occurrence, so a page listed twice cuts the history at its
        // earliest visit.
        int pos = pageHistory.indexOf(pageId);
        if (pos != -1) {
            // The sublist is copied into a new list because subList is only a view backed by the
            // old list.
            pageHistory = new LinkedList<>(pageHistory.subList(0, pos));
            DownloadManager.get(activity).saveHistory(workId, pageHistory);
        } else if (pageId.equals(snapshot.getFirstPageId())) {
            pageHistory.clear();
            DownloadManager.get(activity).saveHistory(workId, pageHistory);
        }

        Iterator<Snapshot.FlagObserver> iter = snapshot.getPageFlags().values().iterator();
        while (iter.hasNext()) {
            Snapshot.FlagObserver next = iter.next();
            next.setStarted(pageId.equals(next.name));
        }

        this.transition = transition;
        this.lastPageId = this.pageId;
        this.pageId = pageId;

        getLoaderManager().restartLoader(1, null, this);
    }

    /**
     * Cross-fades between the progress indicator and the zoom indicator using the platform's stock
     * fade animations. Does nothing when the activity is gone or the layout has no zoom indicator.
     */
    private void swapProgressAndIndicator(boolean showZoomIndicator) {
        Activity activity = getActivity();
        if (activity != null && zoomIndicator != null) {
            if (showZoomIndicator) {
                progressIndicator.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_out));
                progressIndicator.setVisibility(View.GONE);
                zoomIndicator.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));
                zoomIndicator.setVisibility(View.VISIBLE);
            } else {
                zoomIndicator.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_out));
                zoomIndicator.setVisibility(View.GONE);
                progressIndicator.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));
                progressIndicator.setVisibility(View.VISIBLE);
            }
        }
    }
}
