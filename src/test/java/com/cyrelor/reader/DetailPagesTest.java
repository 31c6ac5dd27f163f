/*
 * Screen tests for the work, series, bundle, image viewer and video pages, run against the test
 * backend's data. Each test launches one activity from its intent and waits for backend data to
 * show up as text. It then clicks views and checks texts, started intents, dialogs, preferences or
 * the download store. Episode order is read from the series list by forcing a measure and layout
 * pass and placing each row's title at its adapter position, so the effect of sort and filter
 * choices can be compared as title lists. Sort and filter choices go through bottom sheets: one
 * button opens a sheet and an option view in it is clicked.
 */
package com.cyrelor.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.widget.GridLayoutManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.cyrelor.base.assets.AssetProvider;
import com.cyrelor.base.assets.DownloadManager;
import com.cyrelor.base.net.models.ImageMapList;
import com.cyrelor.reader.activities.MainActivity;
import com.cyrelor.reader.views.SeriesRecyclerView;
import com.graphicpop.reader.asia.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DetailPagesTest extends AppTest {

    /**
     * The cast means the id must name a text view; any other view fails the test with a
     * ClassCastException.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Unlike findText, this depth-first search ignores visibility; it returns the first
     * SeriesRecyclerView it meets, or null.
     */
    private static SeriesRecyclerView episodeList(View view) {
        if (view instanceof SeriesRecyclerView) {
            return (SeriesRecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SeriesRecyclerView found = episodeList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The episode titles in list order, after a layout pass of the list. */
    private static List<String> episodes(Activity activity) {
        // Idles first so that an adapter update posted by a sort or filter choice is applied
        // before the layout pass.
        idle();
        SeriesRecyclerView list = episodeList(root(activity));
        // A fixed 1080-pixel width with unbounded height forces the rows to be laid out right
        // after a data change.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        list.layout(0, 0, list.getMeasuredWidth(), list.getMeasuredHeight());
        String[] titles = new String[list.getChildCount()];
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Titles are placed by adapter position rather than by child index, so the result
            // follows adapter order even when reused rows sit in a different child order; every
            // position must be below the child count.
            titles[list.getChildAdapterPosition(row)] = ((TextView) row.findViewById(R.id.series_work_title)).getText().toString();
        }
        // A hidden list counts as empty whatever rows it still holds;
        // seriesFilterShowsOwnedOrStoredEpisodes relies on this for its empty on-device filter.
        return list.getVisibility() == View.VISIBLE ? Arrays.asList(titles) : new ArrayList<String>();
    }

    /**
     * The first click opens the sheet and the idle lets it show; the second click picks the
     * option, and the idle lets the list update it posts take effect.
     */
    private static void choose(Activity activity, int sheetButton, int option) {
        activity.findViewById(sheetButton).performClick();
        idle();
        activity.findViewById(option).performClick();
        idle();
    }

    @Test
    public void workPageShowsTheWorkAndOpensItsLinks() throws Exception {
        WorkActivity activity = launch(WorkActivity.class, WorkActivity.createIntent(app, "w1"));
        waitForText(activity, "Sky Harbor #1");
        assertEquals("Lanterns", text(activity, R.id.subname));
        assertEquals("January 12, 2023", text(activity, R.id.release_date));
        assertEquals("The first delivery goes astray.", text(activity, R.id.description));
        // w1's backend data is expected to give exactly three feature icons.
        assertEquals(3, ((ViewGroup) activity.findViewById(R.id.feature_icons)).getChildCount());

        assertEquals("Sky Harbor", text(activity, R.id.series));
        activity.findViewById(R.id.series).performClick();
        // started takes the intent recorded by the click, so each link is checked in the order it
        // was opened.
        assertEquals("s1", started(SeriesActivity.class).getStringExtra("id"));
        click(activity.findViewById(R.id.related), "Paper Comets");
        assertEquals("w4", started(WorkActivity.class).getStringExtra("id"));

        activity.findViewById(R.id.cover).performClick();
        Intent cover = started(ImageViewerActivity.class);
        // The cover opens the viewer at position 0 with its single image, while a preview opens it
        // with both preview images.
        assertEquals(0, cover.getIntExtra("position", -1));
        assertEquals(1, ((ImageMapList) cover.getParcelableExtra("images")).images.size());
        // The preview strip is the first child of preview_images, so child 1 is the second
        // preview.
        ViewGroup previews = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.preview_images)).getChildAt(0);
        previews.getChildAt(1).performClick();
        Intent preview = started(ImageViewerActivity.class);
        assertEquals(2, ((ImageMapList) preview.getParcelableExtra("images")).images.size());
        ImageViewerActivity viewer = launch(ImageViewerActivity.class, preview);
        // Launching the viewer with the captured intent shows that the pager starts at the tapped
        // preview, index 1.
        assertEquals(1, ((ViewPager) viewer.findViewById(R.id.image_pager)).getCurrentItem());
    }

    @Test
    public void unknownWorkShowsTheErrorState() throws Exception {
        // The backend knows no work with this id, so the page shows its error view instead of the
        // work details.
        WorkActivity activity = launch(WorkActivity.class, WorkActivity.createIntent(app, "nope"));
        waitFor("error view", () -> isShown(activity, R.id.work_error_view));
        assertFalse(isShown(activity, R.id.name));
    }

    @Test
    public void signedOutReaderIsPromptedToSignUpOnce() throws Exception {
        WorkActivity activity = launch(WorkActivity.class, WorkActivity.createIntent(app, "w1"));
        waitForText(activity, "Sky Harbor #1");
        activity.findViewById(R.id.read).performClick();
        idle();
        // A signed-out tap on Read shows a prompt; a second tap must not add a second dialog, and
        // nothing is downloaded or claimed.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        activity.findViewById(R.id.read).performClick();
        idle();
        // getShownDialogs counts every dialog shown in the test, so 1 proves that the second tap
        // showed none.
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
        // A null status means the work never entered the download store.
        assertNull(DownloadManager.getInstance().getStatus("w1"));
        assertFalse(backend.requests().contains("POST /api/purchases/free"));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button opens the account screen in sign-in mode.
        assertEquals("extra_signin", started(AccountActivity.class).getStringExtra("extra_account_intent"));
    }

    @Test
    public void seriesPageListsSortsAndSwitchesEpisodes() throws Exception {
        SeriesActivity activity = launch(SeriesActivity.class, SeriesActivity.createIntent(app, "s1"));
        waitForText(activity, "Airship couriers cross a city of floating docks.");
        assertEquals("Sky Harbor", text(activity, R.id.name));
        // Each row's title is its work's subname, e.g. Lanterns for Sky Harbor #1; the default
        // order is release order.
        assertEquals(Arrays.asList("Lanterns", "Undertow", "Open Water"), episodes(activity));

        // In this data alphabetical order and release order agree, so a-to-z and old-first give
        // the same list, and so do z-to-a and new-first.
        choose(activity, R.id.sort_button, R.id.checkBox_z_to_a);
        assertEquals(Arrays.asList("Open Water", "Undertow", "Lanterns"), episodes(activity));
        choose(activity, R.id.sort_button, R.id.checkBox_a_to_z);
        assertEquals(Arrays.asList("Lanterns", "Undertow", "Open Water"), episodes(activity));
        choose(activity, R.id.sort_button, R.id.checkBox_release_new_first);
        assertEquals(Arrays.asList("Open Water", "Undertow", "Lanterns"), episodes(activity));
        choose(activity, R.id.sort_button, R.id.checkBox_release_old_first);
        assertEquals(Arrays.asList("Lanterns", "Undertow", "Open Water"), episodes(activity));

        activity.findViewById(R.id.mode_button).performClick();
        idle();
        // The mode choice is stored as SeriesViewMode 1, and the list switches to a grid layout
        // manager.
        assertEquals(1, prefs().getInt("SeriesViewMode", 0));
        assertTrue(episodeList(root(activity)).getLayoutManager() instanceof GridLayoutManager);
    }

    @Test
    public void changingTheFilterKeepsTheChosenSort() throws Exception {
        SeriesActivity activity = launch(SeriesActivity.class, SeriesActivity.createIntent(app, "s1"));
        waitForText(activity, "Lanterns");
        // The z-to-a order must survive a round trip through the owned filter and back to all.
        choose(activity, R.id.sort_button, R.id.checkBox_z_to_a);
        choose(activity, R.id.filter_button, R.id.filter_show_owned);
        choose(activity, R.id.filter_button, R.id.filter_show_all);
        assertEquals(Arrays.asList("Open Water", "Undertow", "Lanterns"), episodes(activity));
    }

    @Test
    public void reusedEpisodeRowsShowOnlyTheirOwnWorksPassLabelAndBadge() throws Exception {
        SeriesActivity activity = launch(SeriesActivity.class, SeriesActivity.createIntent(app, "s1"));
        waitForText(activity, "Lanterns");
        // The view-mode switch and the re-sort rebind rows to other works; across all rows exactly
        // one Reader Pass label and one New badge must show, before and after.
        choose(activity, R.id.sort_button, R.id.checkBox_z_to_a);
        assertEquals(Arrays.asList("Open Water", "Undertow", "Lanterns"), episodes(activity));
        assertEquals(Arrays.asList("Reader Pass", "New"), labels(activity));

        // No idle is needed here because episodes idles before it reads the rows.
        activity.findViewById(R.id.mode_button).performClick();
        assertEquals(Arrays.asList("Open Water", "Undertow", "Lanterns"), episodes(activity));
        choose(activity, R.id.sort_button, R.id.checkBox_a_to_z);
        assertEquals(Arrays.asList("Lanterns", "Undertow", "Open Water"), episodes(activity));
        assertEquals(Arrays.asList("Reader Pass", "New"), labels(activity));
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void aReusedEpisodeRowShowsOnlyItsNewWorksLabelAndDownload() throws Exception {
        signIn("reader@example.com", "readpass1");
        SeriesActivity activity = launch(SeriesActivity.class, SeriesActivity.createIntent(app, "s1"));
        waitForText(activity, "Lanterns");
        choose(activity, R.id.sort_button, R.id.checkBox_z_to_a);
        assertEquals(Arrays.asList("Open Water", "Undertow", "Lanterns"), episodes(activity));
        // only Lanterns (w1) is not sold in France
        SeriesRecyclerView list = episodeList(root(activity));
        // A count of 1 shows the geo-unavailable text sits on exactly one row after the rows are
        // rebound by the sort.
        assertEquals(1, Collections.frequency(texts(list), activity.getString(R.string.series_unavailable_geo)));

        // In z-to-a order position 0 is Open Water, and tapping its Read starts the w3 download.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.read).performClick();
        waitFor("w3 stored", () -> DownloadManager.getInstance().getStatus("w3") == AssetProvider.Status.complete);
        idle();
        // A single Remove shows that the downloaded state went only to the tapped row and not to a
        // reused one.
        assertEquals(1, Collections.frequency(texts(list), "Remove"));
    }

    /** The pass labels and badges shown in the episode rows. */
    private static List<String> labels(Activity activity) {
        // retainAll keeps the order and any duplicates of the matching texts, so a label repeated
        // on a reused row would make the comparison fail.
        List<String> labels = texts(episodeList(root(activity)));
        labels.retainAll(Arrays.asList("Reader Pass", "New"));
        return labels;
    }

    @Test
    public void seriesPageShowsTheErrorStateWhenTheBackendFails() throws Exception {
        // Set before the launch, so the very first load fails.
        backend.setFailing(true);
        SeriesActivity activity = launch(SeriesActivity.class, SeriesActivity.createIntent(app, "s1"));
        waitFor("error view", () -> isShown(activity, R.id.series_error_view));
        // The loading indicator inside the series fragment must be hidden once the error shows.
        assertFalse(activity.findViewById(R.id.series_fragment_view).findViewById(R.id.loading).isShown());
    }

    @Test
    public void seriesFilterShowsOwnedOrStoredEpisodes() throws Exception {
        signIn("reader@example.com", "readpass1");
        SeriesActivity activity = launch(SeriesActivity.class, SeriesActivity.createIntent(app, "s1"));
        // Waits for a Download button, which shows that the rows have loaded for the signed-in
        // reader.
        waitForText(activity, activity.getString(R.string.work_button_download));

        choose(activity, R.id.filter_button, R.id.filter_show_owned);
        // This reader owns only Undertow, and nothing is stored yet, so the on-device filter hides
        // the list and episodes returns an empty list.
        assertEquals(Arrays.asList("Undertow"), episodes(activity));
        choose(activity, R.id.filter_button, R.id.filter_on_device);
        assertEquals(new ArrayList<String>(), episodes(activity));
        choose(activity, R.id.filter_button, R.id.filter_show_all);
        assertEquals(Arrays.asList("Lanterns", "Undertow", "Open Water"), episodes(activity));

        // Get stores the episode, and once Read shows, the on-device filter lists only Lanterns.
        click(root(activity), activity.getString(R.string.work_button_get));
        waitForText(activity, activity.getString(R.string.work_button_read));
        choose(activity, R.id.filter_button, R.id.filter_on_device);
        assertEquals(Arrays.asList("Lanterns"), episodes(activity));
    }

    @Test
    public void backClosesAnOpenSheetBeforeLeaving() throws Exception {
        SeriesActivity activity = launch(SeriesActivity.class, SeriesActivity.createIntent(app, "s1"));
        waitForText(activity, "Lanterns");
        activity.findViewById(R.id.sort_button).performClick();
        idle();
        BottomSheetBehavior sheet = BottomSheetBehavior.from(activity.findViewById(R.id.bottom_sort_sheet));
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());

        // The first back press only collapses the sheet; the activity finishes only on the second
        // press.
        activity.onBackPressed();
        idle();
        assertFalse(activity.isFinishing());
        assertTrue(sheet.getState() != BottomSheetBehavior.STATE_EXPANDED);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bundlePageShowsItsItemsAndTheOwnedDialog() throws Exception {
        signIn("reader@example.com", "readpass1");
        // For this signed-in reader, Buy on b1 must show the owned dialog rather than start a
        // purchase.
        BundleActivity activity = launch(BundleActivity.class, BundleActivity.createIntent(app, "b1"));
        waitForText(activity, "Paper Comets");
        assertEquals("Harbor Starter Pack", text(activity, R.id.name));
        assertNotNull(findText(root(activity), "Sky Harbor #2"));

        activity.findViewById(R.id.buy_button).performClick();
        waitFor("owned dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.bundle_owned_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void bundlePurchaseThatEndsUnpaidShowsThePurchaseError() throws Exception {
        signIn("dev@example.com", "devpass1");
        BundleActivity activity = launch(BundleActivity.class, BundleActivity.createIntent(app, "b1"));
        // Polls until the price replaces whatever the button showed while it was loading.
        waitFor("the price", () -> "$0.99".equals(text(activity, R.id.buy_button)));
        activity.findViewById(R.id.buy_button).performClick();
        waitFor("purchase error", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The message is error_purchase formatted with the bundle's name.
        assertEquals(activity.getString(R.string.error_purchase, "Harbor Starter Pack"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    @Config(qualifiers = "w411dp-h1500dp")
    public void videoPagePlaysTheVideoAndFinishesAtTheEnd() throws Exception {
        MainActivity store = launch(MainActivity.class, new Intent());
        waitForText(store, "Sky Harbor Trailer");
        click(root(store), "Sky Harbor Trailer");
        // The click on the store only records an intent, so the video activity is launched from
        // that intent by hand.
        VideoActivity activity = launch(VideoActivity.class, nextStartedActivity());
        ShadowVideoView video = shadowOf((VideoView) activity.findViewById(R.id.video_fragment_view));
        assertEquals("https://example.org/v.m3u8", video.getVideoURIString());
        // Calling the completion listener directly stands for the end of playback, after which the
        // activity must finish.
        video.getOnCompletionListener().onCompletion(null);
        assertTrue(activity.isFinishing());
    }
}
