/*
 * Drives the main screen's navigation against the backend: drawer sections and their toolbar
 * titles, the store item after other screens and after recreation, item taps that start an
 * activity per item type, deep links, launcher shortcuts and toolbar search. The helpers tapDrawer
 * and browse read whichever fragment sits in the browse container after a tap, and opened clicks a
 * text and returns the intent recorded for the expected activity class. Most tests wait for
 * backend-driven text or menu items before asserting, because the config and catalog arrive after
 * the activity is up.
 */
package com.cyrelor.reader;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.TextView;

import com.cyrelor.base.Application;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.reader.activities.MainActivity;
import com.cyrelor.reader.fragments.SettingsFragment;
import com.graphicpop.reader.asia.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StoreNavigationTest extends AppTest {

    /**
     * Returning the fragment now in the browse container lets callers check its type and, with
     * assertSame, whether a tap kept the fragment already shown.
     */
    private static Fragment tapDrawer(Activity activity, int id) {
        openDrawerItem(activity, id);
        return browse(activity);
    }

    private static Fragment browse(Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.browse);
    }

    /**
     * Clicks the view showing name and returns the intent recorded for type, so the test can read
     * extras such as the catalog id.
     */
    private Intent opened(Activity activity, String name, Class<?> type) {
        click(root(activity), name);
        return started(type);
    }

    @Test
    public void drawerOpensEachSection() throws Exception {
        MainActivity activity = launch(MainActivity.class, new Intent());
        Menu menu = drawerMenu(activity);
        // Items 100 and 101 come from the backend config, so the menu is complete only once 101
        // appears; checking earlier would race the config request.
        waitFor("the config's extra items", () -> menu.findItem(101) != null);
        assertEquals("Version 1.0 (1)", ((TextView) activity.findViewById(R.id.version_id)).getText().toString());
        // Item 14 shows only while the first account signed in below is current, so with no
        // sign-in it must be absent.
        assertNull(menu.findItem(14));

        assertTrue(tapDrawer(activity, 11) instanceof SubscriptionContainerFragment);
        assertEquals(activity.getString(R.string.drawer_subscription), toolbarText(activity));
        assertTrue(tapDrawer(activity, 12) instanceof MyBooksFragment);
        assertEquals(activity.getString(R.string.my_books_title), toolbarText(activity));
        assertTrue(tapDrawer(activity, 13) instanceof SettingsFragment);
        assertEquals(activity.getString(R.string.settings_title), toolbarText(activity));
        // the drawer button the other drawer screens have
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getNavigationIcon() instanceof DrawerArrowDrawable);
        assertTrue(tapDrawer(activity, 100) instanceof ItemListFragment);
        // Config sections load their collection after the tap, so the title is polled instead of
        // read at once.
        waitFor("New Releases", () -> "New Releases".contentEquals(activity.getTitle()));
        assertTrue(tapDrawer(activity, 101) instanceof ItemListFragment);
        waitForText(activity, "Paper Comets");
        assertEquals("Staff Picks", activity.getTitle().toString());
        // Item 0 is the store: the activity title goes back to the landing collection's name while
        // the toolbar shows the store label.
        assertTrue(tapDrawer(activity, 0) instanceof ItemListFragment);
        waitFor("the store", () -> "Featured".contentEquals(activity.getTitle()));
        assertEquals(activity.getString(R.string.drawer_store), toolbarText(activity));

        signIn("dev@example.com", "devpass1");
        // Signing in changes the drawer, so pending work is run before the next tap.
        idle();
        assertTrue(tapDrawer(activity, 14) instanceof ItemListFragment);
        assertEquals(activity.getString(R.string.drawer_development), toolbarText(activity));
        signIn("reader@example.com", "readpass1");
        idle();
        // A second account removes item 14 again, so the menu follows the current account instead
        // of keeping an item once added.
        assertNull(menu.findItem(14));

        activity.findViewById(R.id.nav_footer).performClick();
        idle();
        assertNotNull(activity.getFragmentManager().findFragmentByTag("about_fragment_tag"));
    }

    @Test
    public void theStoreItemShowsTheStoreAfterAnotherScreenOpenedAndAfterRecreation() throws Exception {
        // The activity is built through a controller instead of launch so that the same instance
        // can be recreated later.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        waitFor("the config's extra items", () -> drawerMenu(controller.get()).findItem(101) != null);
        tapDrawer(controller.get(), 101);
        // a deep link opens a second screen over this one, which shows the store item selected
        launch(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://read.example.com/category/c4")));
        // Tapping the store after another section must build a list whose id argument is the
        // settings' landing id.
        Fragment store = tapDrawer(controller.get(), 0);
        assertEquals(Application.settings.getLandingId(), store.getArguments().getString("id"));
        // A second tap on the store item keeps the fragment already shown instead of replacing it.
        assertSame(store, tapDrawer(controller.get(), 0));

        tapDrawer(controller.get(), 12);
        // After recreation the store item must still give a list fragment, although the last
        // section shown was MyBooksFragment.
        controller.recreate();
        assertTrue(tapDrawer(controller.get(), 0) instanceof ItemListFragment);
    }

    /**
     * The 1500dp-high screen lets the list lay out rows far down, since a RecyclerView only
     * creates views for rows inside its viewport and click needs the text to exist.
     */
    @Test
    @Config(qualifiers = "w411dp-h1500dp")
    public void tappingAStoreItemOpensItsPage() throws Exception {
        // Robolectric's package manager resolves no activity for an implicit intent unless one is
        // registered, so this maps a VIEW of the URL to a browser activity.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "org.example.browser.Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/x")), browser);
        MainActivity activity = launch(MainActivity.class, new Intent());
        waitForText(activity, "Staff Picks");

        // Each item type opens its own activity with the catalog id in the id extra; the video tap
        // only checks that its activity starts.
        assertEquals("w1", opened(activity, "Sky Harbor #1", WorkActivity.class).getStringExtra("id"));
        assertEquals("s1", opened(activity, "Sky Harbor", SeriesActivity.class).getStringExtra("id"));
        assertEquals("b1", opened(activity, "Harbor Starter Pack", BundleActivity.class).getStringExtra("id"));
        opened(activity, "Sky Harbor Trailer", VideoActivity.class);
        // An external link is not one of the app's activities, so the next started intent is read
        // directly and checked for action and URL.
        click(root(activity), "Visit the Studio");
        Intent link = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.org/x", link.getDataString());

        // A category opens a DrawerActivity; launching it with that intent checks it loads the
        // category and shows an up arrow instead of the drawer toggle.
        Intent category = opened(activity, "Staff Picks", DrawerActivity.class);
        assertEquals("c4", category.getStringExtra("id"));
        DrawerActivity staffPicks = launch(DrawerActivity.class, category);
        waitForText(staffPicks, "Paper Comets");
        assertEquals("Staff Picks", staffPicks.getTitle().toString());
        ActionBar bar = staffPicks.getSupportActionBar();
        // DISPLAY_HOME_AS_UP is one bit of the display options, so it is masked out.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    }

    @Test
    public void anUnknownItemTypeShowsAToast() throws Exception {
        MainActivity activity = launch(MainActivity.class, new Intent());
        waitForText(activity, "Sky Harbor #3");
        // No catalog row carries an unknown type, so openItem is called directly with a hand-made
        // item.
        Item item = new Item();
        item.id = "x1";
        item.type = "x";
        ((ItemListFragment) browse(activity)).openItem(item, 0, 0);
        assertEquals(activity.getString(R.string.invalid_item_type_clicked), ShadowToast.getTextOfLatestToast());
        // Besides the toast, no activity may be started.
        assertNull(nextStartedActivity());
    }

    @Test
    public void deepLinksOpenTheNamedCollectionOrCategory() throws Exception {
        // Each row holds the deep link, the expected screen title and a text that shows once the
        // content has loaded.
        String[][] links = {
                {"https://read.example.com/category/c4", "Staff Picks", "Paper Comets"},
                {"https://collections.example.com/browse", "Browse", "All Works"},
                {"https://read.example.com/motion-books", "Featured", "New Releases"}};
        for (String[] link : links) {
            MainActivity activity = launch(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link[0])));
            waitForText(activity, link[2]);
            // The link is the assertion message, so a failure names the row that broke.
            assertEquals(link[0], link[1], activity.getTitle().toString());
        }
    }

    @Test
    public void shortcutsOpenMyBooksAndTheNewReleasesItem() throws Exception {
        // with no config yet, the New Releases shortcut shows the store
        backend.setFailing(true);
        MainActivity early = launch(MainActivity.class, new Intent(Intent.ACTION_VIEW).putExtra("shortcut_new_releases", 100));
        // idleFor moves the main looper's clock 500 ms ahead, running work posted with a delay up
        // to then before the fragment is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(Application.settings.getLandingId(), browse(early).getArguments().getString("id"));
        backend.setFailing(false);

        // The My Books shortcut needs no backend data, so the fragment is checked right after
        // launch.
        MainActivity myBooks = launch(MainActivity.class, new Intent(Intent.ACTION_VIEW).putExtra("is_shortcut_my_books", true));
        assertTrue(browse(myBooks) instanceof MyBooksFragment);

        MainActivity releases = launch(MainActivity.class, new Intent(Intent.ACTION_VIEW).putExtra("shortcut_new_releases", 100));
        // The shortcut names drawer item 100, which exists only after the config arrives, hence
        // this wait and the delay after it.
        waitFor("the config's extra items", () -> drawerMenu(releases).findItem(100) != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Fragment fragment = browse(releases);
        assertTrue(fragment instanceof ItemListFragment);
        // The fragment opened through item 100 must load category c1.
        assertEquals("c1", fragment.getArguments().getString("id"));
        waitForText(releases, "Sky Harbor #1");
        assertEquals("New Releases", releases.getTitle().toString());
    }

    @Test
    public void searchFromTheToolbarShowsTheMatchingItems() throws Exception {
        MainActivity activity = launch(MainActivity.class, new Intent());
        waitForText(activity, "Sky Harbor #3");
        // Once the store has loaded, the toolbar menu holds just the search action.
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertEquals(1, menu.size());
        assertEquals(R.id.action_search, menu.getItem(0).getItemId());
        // Clicking the menu item goes through the activity's option handling, which must start
        // SearchActivity rather than search in place.
        shadowOf(activity).clickMenuItem(R.id.action_search);
        Intent intent = started(SearchActivity.class);

        // Robolectric records started intents without starting them, so the search screen is
        // launched by hand with the recorded intent.
        SearchActivity search = launch(SearchActivity.class, intent);
        ((SearchView) search.findViewById(R.id.search_view)).setQuery("Harbor", true);
        // The wait needs the request to reach the backend and the list to be replaced: a matching
        // bundle title present and a title from the earlier list gone.
        waitFor("search results", () -> backend.requests().contains("GET /api/search?q=Harbor")
                && findText(root(search), "Harbor Starter Pack") != null && findText(root(search), "Paper Comets") == null);
        assertTrue(texts(root(search)).containsAll(java.util.Arrays.asList("Sky Harbor #1", "Sky Harbor #3", "Sky Harbor")));
    }

    @Test
    public void searchWithoutMatchShowsEmptyAndBackendErrorShowsError() throws Exception {
        // Opened with no query, the search screen first shows a list that holds the text waited
        // for here.
        SearchActivity search = launch(SearchActivity.class, SearchActivity.createIntent(app));
        waitForText(search, "Paper Comets");
        SearchView view = (SearchView) search.findViewById(R.id.search_view);
        view.setQuery("nothing like it", true);
        // A query with no match must swap the list for the empty view rather than keep the old
        // rows.
        waitFor("empty state", () -> isShown(search, R.id.empty));
        assertNull(findText(root(search), "Paper Comets"));

        backend.setFailing(true);
        view.setQuery("Harbor", true);
        // With the backend failing, the same query must show the error view and no result rows.
        waitFor("error state", () -> isShown(search, R.id.error));
        assertNull(findText(root(search), "Sky Harbor #1"));
    }
}
