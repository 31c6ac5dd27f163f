/*
 * Checks the My Books screen that drawer item 12 opens in MainActivity, whose ViewPager holds an
 * on-device tab, a cloud tab at index 1 and a subscription tab at index 2. Each test first sets up
 * the account and stored downloads with inherited helpers, opens the screen with openMyBooks,
 * takes the tab's fragment from the host fragment with tab, and reads its grid through titles.
 * Sort and edit are driven through the toolbar's menu. Offline behaviour comes from clearing the
 * active network on the shadowed ConnectivityManager.
 */
package com.cyrelor.reader;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.cyrelor.base.assets.DownloadManager;
import com.cyrelor.reader.activities.MainActivity;
import com.graphicpop.reader.asia.R;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MyBooksTest extends AppTest {

    @Test
    public void onDeviceListsDownloadsGroupedAndSorted() throws Exception {
        signIn("reader@example.com", "readpass1");
        download("w1", "w4");
        MainActivity activity = openMyBooks();
        LibrarySortFragment onDevice = tab(activity, LibrarySortFragment.class);
        waitFor("on-device list", () -> onDevice.contentView.isShown());
        // Online, titles returns headers and tiles in grid order, each section header followed by
        // the titles filed under it: here one series and one single issue.
        assertEquals(Arrays.asList("Series", "Sky Harbor", "Single issues", "Paper Comets"), titles(onDevice));

        // offline the works are grouped by the genre kept with the download, and the sort orders the sections
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Opening the sort action shows the sort options inside the main activity, which the next
        // assertion checks.
        menu(activity).performIdentifierAction(R.id.action_sort, 0);
        assertTrue(isShown(activity, R.id.sort_options_fragment));
        // Picking an order both re-sorts the list and closes the options, so the sort action is
        // opened again below before A-Z can be picked.
        onDevice.getView().findViewById(R.id.checkBox_z_to_a).performClick();
        // Z-A orders the genre sections as well: Other comes before Adventure, and each section
        // keeps its own work under it.
        waitFor("Z-A", () -> titles(onDevice).equals(Arrays.asList("Other", "Paper Comets", "Adventure", "Sky Harbor #1")));
        assertFalse(isShown(activity, R.id.sort_options_fragment));
        menu(activity).performIdentifierAction(R.id.action_sort, 0);
        onDevice.getView().findViewById(R.id.checkBox_a_to_z).performClick();
        waitFor("A-Z", () -> titles(onDevice).equals(Arrays.asList("Adventure", "Sky Harbor #1", "Other", "Paper Comets")));
    }

    @Test
    public void editRemovesTheDownloadAndItsTile() throws Exception {
        signIn("reader@example.com", "readpass1");
        download("w1");
        MainActivity activity = openMyBooks();
        LibrarySortFragment onDevice = tab(activity, LibrarySortFragment.class);
        waitFor("on-device list", () -> onDevice.contentView.isShown());
        // The remove control is part of the tile but stays hidden until edit mode is turned on.
        View remove = onDevice.getView().findViewById(R.id.grouping_item_remove);
        assertFalse(remove.isShown());
        menu(activity).performIdentifierAction(R.id.action_edit, 0);
        assertTrue(remove.isShown());
        remove.performClick();
        // The status is checked right after the click, with no wait, so the download must be gone
        // by the time the click returns.
        assertNull(DownloadManager.getInstance().getStatus("w1"));
        waitFor("empty state", () -> onDevice.getView().findViewById(R.id.empty).isShown());
        assertTrue(titles(onDevice).isEmpty());
        // With nothing left on the device, the toolbar hides both the edit and the sort actions.
        assertFalse(menu(activity).findItem(R.id.action_edit).isVisible());
        assertFalse(menu(activity).findItem(R.id.action_sort).isVisible());
    }

    @Test
    @Config(qualifiers = "h900dp")
    public void cloudListsPurchasesWhenSignedInAndAsksToSignInOtherwise() throws Exception {
        MainActivity activity = openMyBooks();
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(1);
        CloudBooksFragment cloud = tab(activity, CloudBooksFragment.class);
        // Before any sign-in, the cloud tab shows its not-signed-in view instead of a list.
        waitFor("not signed in", () -> cloud.getView().findViewById(R.id.userNotLoggedIn).isShown());

        signIn("reader@example.com", "readpass1");
        // Signing in while the tab stays open is expected to refresh it, so the test waits for a
        // purchase to appear without reopening anything.
        waitFor("purchases", () -> findText(cloud.getView(), "Harbor Starter Pack") != null);
        List<String> texts = texts(cloud.getListView());
        // Only the part from the Series header to the end is compared, so rows above the sections
        // don't affect the result.
        assertEquals(Arrays.asList("Series", "Sky Harbor", "Single issues", "Paper Comets", "Sky Harbor #2", "Bundles", "Harbor Starter Pack"),
                texts.subList(texts.indexOf("Series"), texts.size()));
        click(cloud.getView(), "Harbor Starter Pack");
        // Clicking the bundle row is expected to start BundleActivity.
        started(BundleActivity.class);
    }

    @Test
    public void subscriptionTabListsTheDownloadedWorksOfAValidSubscription() throws Exception {
        signIn("reader@example.com", "readpass1");
        download("w1", "w3");
        MainActivity activity = openMyBooks();
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(2);
        SubscriptionLibraryFragment library = tab(activity, SubscriptionLibraryFragment.class);
        waitFor("subscription list", () -> library.contentView.isShown());
        assertEquals("Reader Pass: $4.99 for 30 days.",
                ((TextView) library.getView().findViewById(R.id.subscription_message_view)).getText().toString());
        // Of the two downloads, only w3 (Sky Harbor #3) is listed here, under its genre.
        assertEquals(Arrays.asList("Adventure", "Sky Harbor #3"), titles(library));
    }

    @Test
    public void subscriptionTabFollowsTheSignedInUser() throws Exception {
        signIn("reader@example.com", "readpass1");
        download("w3");
        MainActivity activity = openMyBooks();
        // Subscription state follows the session: signing out alone turns it off.
        assertTrue(app.getSessionController().isSubscribed());
        signOut(activity);
        assertFalse(app.getSessionController().isSubscribed());

        signIn("dev@example.com", "devpass1");
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(2);
        SubscriptionLibraryFragment library = tab(activity, SubscriptionLibraryFragment.class);
        // The dev account has no subscription, so this tab is empty even though w3 is stored.
        waitFor("empty state", () -> library.getView().findViewById(R.id.empty).isShown());

        signIn("reader@example.com", "readpass1");
        // Switching back to the subscribed account refreshes the open tab without selecting it
        // again.
        waitFor("subscription list", () -> library.contentView.isShown());
        assertEquals(Arrays.asList("Adventure", "Sky Harbor #3"), titles(library));
    }

    @Test
    public void startTabExtraOpensThatTab() throws Exception {
        // The drawer item number 12 matches the one openMyBooks uses, and the extra asks for the
        // subscription tab at index 2.
        Intent intent = DrawerActivity.createIntent(app, null, null, "My Books", 12, true).putExtra("extra_start_tab", 2);
        DrawerActivity activity = launch(DrawerActivity.class, intent);
        idle();
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem());
        assertTrue(tab(activity, SubscriptionLibraryFragment.class).getView().findViewById(R.id.subscription_message_view).isShown());
    }

    private MainActivity openMyBooks() throws Exception {
        MainActivity activity = launch(MainActivity.class, new Intent());
        // Waits until the home content shows Sky Harbor #3 so the screen has loaded before the
        // drawer item is chosen.
        waitForText(activity, "Sky Harbor #3");
        openDrawerItem(activity, 12);
        return activity;
    }

    private static <T extends Fragment> T tab(Activity activity, Class<T> type) {
        // The tabs are child fragments of the fragment in the browse container. The first one of
        // the requested type is returned, and the test fails if the pager has not made one.
        Fragment books = activity.getFragmentManager().findFragmentById(R.id.browse);
        for (Fragment f : books.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static Menu menu(Activity activity) {
        // The actions live in the Toolbar's own menu, so they are looked up there and not in an
        // options menu.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /** Section headers and tile titles of a tab's grid, in order. */
    private static List<String> titles(BaseListFragment fragment) {
        return texts(fragment.gridContainer);
    }
}
