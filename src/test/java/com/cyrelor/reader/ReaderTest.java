/*
 * Drives ReaderActivity over the stored work w1, whose pages p1 to p3 are tested through taps,
 * links, reopening, the end page offering the next work, missing or edited script files, and the
 * share and search menu. Pages are shown in two alternating root views. pageView and page tell
 * which one is on screen and its page id, while tap, tapPage and tapAt turn fractions or page
 * points into touch events sent through the activity. Time is advanced by hand: settle runs two
 * seconds of the main looper, and waitInTime runs 100 ms before each check. Every MediaPlayer
 * created is recorded in sounds, so tests check each page's sound by index.
 */
package com.cyrelor.reader;

import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.cyrelor.base.assets.AssetProvider;
import com.cyrelor.base.assets.DownloadManager;
import com.cyrelor.base.core.util.FileUtils;
import com.cyrelor.base.elements.ContainerView;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.script.ImageElement;
import com.cyrelor.base.views.RootView;
import com.cyrelor.base.views.WorkProgressButton;
import com.graphicpop.reader.asia.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReaderTest extends AppTest {
    /**
     * Filled by the create listener in the order players are made: index 0 is p1's sound, and
     * index 1 is the one started on reaching p2.
     */
    private final List<ShadowMediaPlayer> sounds = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Every source reports a duration of 600000 ms (ten minutes) and no preparation delay, so
        // no sound ends by itself during a test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
    }

    @Test
    public void openShowsTheFirstPageAndStartsItsSound() throws Exception {
        ReaderActivity activity = openDownloaded("dev@example.com", "devpass1");
        RootView view = pageView(activity);
        List<String> names = new ArrayList<>();
        // Children appear in the page's container order.
        for (int i = 0; i < view.getChildCount(); i++) {
            names.add(((ContainerView) view.getChildAt(i)).container.name);
        }
        assertEquals(Arrays.asList("Night sky", "Moon", "To the last page"), names);
        ContainerView sky = (ContainerView) view.getChildAt(0);
        ContainerView moon = (ContainerView) view.getChildAt(1);
        // The colour is ARGB, and 0xFF makes it fully opaque.
        assertEquals(0xFF1A237E, sky.container.background.color);
        // These sizes are in the 300x400 page units that tapPage also assumes.
        assertEquals(300, sky.getWidth());
        assertEquals(400, sky.getHeight());
        assertEquals("art1.png", ((ImageElement) moon.container).src);
        assertEquals(40, moon.getLeft());
        assertEquals(240, moon.getHeight());
        // This link target is what tapPage(150, 335) hits in linkJumpsToItsPage.
        assertEquals("p3", ((ContainerView) view.getChildAt(2)).container.clickUrl);
        assertEquals(View.GONE, activity.findViewById(R.id.spinner).getVisibility());
        // Only one player exists once p1 is shown, and it is playing.
        assertEquals(1, sounds.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, sounds.get(0).getState());
    }

    @Test
    public void tapsPlayTheSequenceThenTurnPagesForwardAndBack() throws Exception {
        ReaderActivity activity = openDownloaded("dev@example.com", "devpass1");
        // A tap at 90% of the width goes forward: p1 turns to p2, ending p1's sound and starting
        // p2's.
        tap(activity, 0.9f);
        waitForPage(activity, "p2");
        assertEquals(ShadowMediaPlayer.State.END, sounds.get(0).getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, sounds.get(1).getState());

        // On p2 the first forward tap pauses the sound but doesn't turn the page. settle lets any
        // turn finish before the page is checked.
        tap(activity, 0.9f);
        settle();
        assertEquals("p2", page(activity));
        assertEquals(ShadowMediaPlayer.State.PAUSED, sounds.get(1).getState());

        tap(activity, 0.9f);
        waitForPage(activity, "p3");
        tap(activity, 0.1f);
        waitForPage(activity, "p2");

        // A tap at the middle opens the settings panel, and a back tap while it is open only
        // closes it.
        tap(activity, 0.5f);
        assertTrue(isShown(activity, R.id.settings_panel));
        tap(activity, 0.1f);
        settle();
        assertFalse(isShown(activity, R.id.settings_panel));
        assertEquals("p2", page(activity));
        // One more back tap still leaves p2 on screen; only the tap after it reaches p1.
        tap(activity, 0.1f);
        settle();
        assertEquals("p2", page(activity));
        tap(activity, 0.1f);
        waitForPage(activity, "p1");
    }

    @Test
    public void linkJumpsToItsPage() throws Exception {
        ReaderActivity activity = openDownloaded("dev@example.com", "devpass1");
        // The point (150, 335) hits p1's link to p3, and the same point on p3 links back to p1.
        tapPage(activity, 150, 335);
        waitForPage(activity, "p3");
        tapPage(activity, 150, 335);
        waitForPage(activity, "p1");
    }

    @Test
    public void reopeningResumesAtTheSavedPage() throws Exception {
        signIn("dev@example.com", "devpass1");
        download("w1");
        ActivityController<ReaderActivity> first = open();
        waitForPage(first.get(), "p1");
        tap(first.get(), 0.9f);
        waitForPage(first.get(), "p2");
        // Full teardown after reaching p2, so the next open starts from the saved page.
        first.pause().stop().destroy();

        ActivityController<ReaderActivity> second = open();
        waitForPage(second.get(), "p2");
        // As on the first visit to p2, the first forward tap doesn't turn the page, so a second
        // tap is needed to reach p3.
        tap(second.get(), 0.9f);
        settle();
        tap(second.get(), 0.9f);
        waitForPage(second.get(), "p3");
        second.pause().stop().destroy();

        // A work left on its last page starts over.
        waitForPage(open().get(), "p1");
    }

    @Test
    public void lastPageOffersTheNextWorkWhichDownloadsAndOpens() throws Exception {
        ReaderActivity activity = openDownloaded("reader@example.com", "readpass1");
        tapPage(activity, 150, 335);
        waitForPage(activity, "p3");
        // The end page appears over time, so the looper runs while waiting, and it counts as shown
        // only once the controller exists too.
        waitInTime("end page", () -> activity.getController() != null && isShown(activity, R.id.end_page));
        View endPage = activity.findViewById(R.id.end_page);
        assertNotNull(findText(endPage, app.getString(R.string.end_page_title_next)));
        assertNotNull(findText(endPage, "Sky Harbor #2: Undertow"));
        endPage.performClick();
        WorkProgressButton button = (WorkProgressButton) endPage.findViewById(R.id.end_page_item_read);
        // A next work that is not yet stored is offered with a Download label.
        waitFor("Download", () -> "Download".equals(button.getText().toString()));
        button.performClick();
        waitFor("w2 stored", () -> DownloadManager.getInstance().getStatus("w2") == AssetProvider.Status.complete);
        // Once w2 is stored, the reader finishes and starts a reader for w2. Intents are compared
        // as URIs because Intent has no value equality.
        waitFor("the reader for w2", activity::isFinishing);
        assertEquals(ReaderActivity.createIntent(app, "w2", false).toUri(0), nextStartedActivity().toUri(0));
    }

    @Test
    public void endPageGetClaimsTheFreeNextWorkAndStoresItWhole() throws Exception {
        signIn("reader@example.com", "readpass1");
        download("w2");
        ReaderActivity activity = Robolectric.buildActivity(ReaderActivity.class,
                ReaderActivity.createIntent(app, "w2", false)).setup().get();
        waitInTime("end page", () -> activity.getController() != null && isShown(activity, R.id.end_page));
        View endPage = activity.findViewById(R.id.end_page);
        assertNotNull(findText(endPage, "Sky Harbor #3: Open Water"));
        WorkProgressButton button = (WorkProgressButton) endPage.findViewById(R.id.end_page_item_read);
        // The free next work is offered with Get, and clicking it claims the work with a free
        // purchase request before storing it.
        waitFor("Get", () -> "Get".equals(button.getText().toString()));
        button.performClick();
        waitFor("w3 stored", () -> DownloadManager.getInstance().getStatus("w3") == AssetProvider.Status.complete);
        assertTrue(backend.requests().contains("POST /api/purchases/free"));
        // Stored whole: the related list kept with w3 names w1 first.
        assertEquals("w1", DownloadManager.getInstance().getWork("w3").related.get(0).id);
    }

    @Test
    public void endPageShowsItsItemInANewViewAndOnceRemovedHearsNoMore() throws Exception {
        ReaderActivity activity = openDownloaded("reader@example.com", "readpass1");
        download("w2");
        Work work = DownloadManager.getInstance().getWork("w2");
        // Shown directly; executePendingTransactions makes the controller available at once.
        activity.showEndPage(work);
        FragmentManager manager = activity.getFragmentManager();
        manager.executePendingTransactions();
        EndPageFragment endPage = activity.getController();
        // Detaching and attaching again destroys and recreates the fragment's view, so the title
        // must show in the new view.
        manager.beginTransaction().detach(endPage).commitNow();
        manager.beginTransaction().attach(endPage).commitNow();
        assertNotNull(findText(endPage.getView(), "Sky Harbor #3: Open Water"));

        // the store's answer and a purchase error come after the end page is gone
        endPage.showPurchaseError(work);
        // The fragment is removed after the error call, and settle lets queued work run. No alert
        // dialog may appear from a removed end page.
        manager.beginTransaction().remove(endPage).commitNow();
        settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void pageWithAMissingImageShowsTheLoadError() throws Exception {
        ReaderActivity activity = openDownloaded("dev@example.com", "devpass1");
        // Removing p2's image makes the next turn fail; assertTrue makes sure the file existed
        // first.
        assertTrue(DownloadManager.getInstance().getFile("w1", "art2.png").delete());
        tap(activity, 0.9f);
        waitFor("the error toast", () -> app.getString(R.string.error_page_load).equals(ShadowToast.getTextOfLatestToast()));
        settle();
        // After the failed load the reader stays on p1.
        assertEquals("p1", page(activity));
    }

    @Test
    public void scriptWhosePagesLinkBackToTheFirstStillOpens() throws Exception {
        signIn("dev@example.com", "devpass1");
        download("w1");
        // Gives p3's entry in index.json a next of p1, closing the chain into a loop; the reader
        // must still open at p1.
        edit("index.json", "\"src\": \"p3.json\",", "\"src\": \"p3.json\", \"next\": \"p1\",");
        waitForPage(open().get(), "p1");
    }

    @Test
    public void sequenceOutsideTheChainLetsThePageTurn() throws Exception {
        signIn("dev@example.com", "devpass1");
        download("w1");
        // Puts an extra sequence, echo, before hush on p2, starting with a stop command aimed at
        // bell; page turns must still work.
        edit("p2.json", "\"hush\": {", "\"echo\": { \"firstCommand\": \"stop\", \"commands\": "
                + "{ \"stop\": { \"type\": \"stop\", \"target\": { \"id\": \"bell\" } } } }, \"hush\": {");
        ReaderActivity activity = open().get();
        waitForPage(activity, "p1");
        tapOnToTheLastPage(activity);
    }

    @Test
    public void mailLinkOpensTheMailApp() throws Exception {
        signIn("dev@example.com", "devpass1");
        download("w1");
        // Swaps p1's link target for a mailto address.
        edit("p1.json", "\"clickUrl\": \"p3\"", "\"clickUrl\": \"mailto:team@example.com\"");
        Intent mail = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:team@example.com"));
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "com.example.mail";
        mailApp.activityInfo.name = "com.example.mail.Compose";
        // Registers an activity for the mailto intent so the package manager can resolve it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(mail, mailApp);
        ReaderActivity activity = open().get();
        waitForPage(activity, "p1");
        tapPage(activity, 150, 335);
        // Only the data is compared; the rest of the started intent isn't checked.
        assertEquals(mail.getData(), nextStartedActivity().getData());
    }

    @Test
    public void hintShowsOnTheFirstOpenOnly() throws Exception {
        signIn("dev@example.com", "devpass1");
        download("w1");
        ActivityController<ReaderActivity> first = open();
        // The hint is checked at once, before waiting for a page, and its preference is already
        // written.
        assertTrue(isShown(first.get(), R.id.hint));
        assertTrue(prefs().getBoolean("seen_hint", false));
        first.pause().stop().destroy();
        ActivityController<ReaderActivity> second = open();
        waitForPage(second.get(), "p1");
        // The second open finds the preference set and shows no hint.
        assertFalse(isShown(second.get(), R.id.hint));
    }

    @Test
    public void menuSharesTheWorkAndOpensSearch() throws Exception {
        ReaderActivity activity = openDownloaded("dev@example.com", "devpass1");
        Intent share = shareFromTheFlag(activity);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Sky Harbor #1: Lanterns", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text joins the work title and its web link.
        assertEquals("Read Sky Harbor #1: Lanterns: https://read.example.com/sky-harbor-1",
                share.getStringExtra(Intent.EXTRA_TEXT));

        // The search menu item is expected to start SearchActivity.
        shadowOf(activity).clickMenuItem(R.id.action_search);
        started(SearchActivity.class);
    }

    @Test
    public void shareFlagSendsTheWorksShareImage() throws Exception {
        signIn("dev@example.com", "devpass1");
        download("w1");
        File image = DownloadManager.getInstance().getFile("w1", "art1.png");
        // A share.jpg copied from art1.png into the work's folder becomes the image the flag
        // shares, so the sent bytes must equal art1.png's.
        FileUtils.copy(image, new File(image.getParentFile(), "share.jpg"));
        ReaderActivity activity = open().get();
        waitForPage(activity, "p1");
        Intent share = shareFromTheFlag(activity);
        assertEquals("image/*", share.getType());
        // The stream URI's path is read back as a file.
        File sent = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertArrayEquals(Files.readAllBytes(image.toPath()), Files.readAllBytes(sent.toPath()));
    }

    /** Turns pages until the fourth shown raises the Share flag, taps it and returns what it started. */
    private Intent shareFromTheFlag(ReaderActivity activity) throws Exception {
        // The pages shown are p1, p2, p3 and then p2 again as the fourth. The flag appears over
        // time, so waitInTime is used.
        tapOnToTheLastPage(activity);
        tap(activity, 0.1f);
        waitForPage(activity, "p2");
        waitInTime("share flag", () -> isShown(activity, R.id.share_flag));
        activity.findViewById(R.id.share_flag).performClick();
        return nextStartedActivity();
    }

    /** From p1, taps on through p2's two sequences to p3. */
    private static void tapOnToTheLastPage(ReaderActivity activity) throws Exception {
        tap(activity, 0.9f);
        waitForPage(activity, "p2");
        tap(activity, 0.9f);
        // The first tap on p2 doesn't turn the page; settle gives it time before the next tap.
        settle();
        tap(activity, 0.9f);
        waitForPage(activity, "p3");
    }

    private ReaderActivity openDownloaded(String email, String password) throws Exception {
        signIn(email, password);
        download("w1");
        ReaderActivity activity = open().get();
        waitForPage(activity, "p1");
        return activity;
    }

    /** Replaces text in a file of the stored w1, as if the backend had served it so. */
    private static void edit(String name, String from, String to) throws Exception {
        File file = DownloadManager.getInstance().getFile("w1", name);
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Fails if the text is absent, so a pattern that no longer matches cannot leave the file
        // unchanged without notice.
        assertTrue(text.contains(from));
        Files.write(file.toPath(), text.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    private ActivityController<ReaderActivity> open() {
        // setup takes the new reader through create, start and resume.
        return Robolectric.buildActivity(ReaderActivity.class, ReaderActivity.createIntent(app, "w1", false)).setup();
    }

    private static void settle() {
        // Advances the main looper's clock by two seconds, running every task due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The page view on screen once no page is coming in, or null. */
    private static RootView pageView(ReaderActivity activity) {
        boolean first = activity.findViewById(R.id.root_view_wrap_1).getVisibility() == View.VISIBLE;
        boolean second = activity.findViewById(R.id.root_view_wrap_2).getVisibility() == View.VISIBLE;
        // The two wraps take turns. When both or neither are visible, a page is coming in and null
        // is returned. With wrap 1 visible and wrap 2 gone, root_view_1 is returned.
        return first == second ? null : (RootView) activity.findViewById(first ? R.id.root_view_1 : R.id.root_view_2);
    }

    private static String page(ReaderActivity activity) {
        RootView view = pageView(activity);
        return view == null ? null : view.getCurrentPageId();
    }

    private static void waitForPage(ReaderActivity activity, String id) throws Exception {
        waitInTime("page " + id, () -> id.equals(page(activity)));
    }

    /** Like waitFor, letting the reader's clock run meanwhile. */
    private static void waitInTime(String what, Callable<Boolean> condition) throws Exception {
        waitFor(what, () -> {
            // Each check first advances the clock by 100 ms, so timed steps such as page turns and
            // the end page can happen between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.call();
        });
    }

    /** A tap at this fraction of the width, half way down. */
    private static void tap(ReaderActivity activity, float x) {
        View view = activity.findViewById(R.id.root_view_1);
        // x is a fraction of the width: on a 600-pixel-wide view, 0.9 taps at 540 and 0.1 at 60.
        tapAt(activity, x * view.getWidth(), view.getHeight() / 2f);
    }

    /** A tap on this point of the 300x400 page, fitted and centred in the view. */
    private static void tapPage(ReaderActivity activity, float x, float y) {
        View view = activity.findViewById(R.id.root_view_1);
        // The 300x400 page is scaled to fit and then centred. For a 600x1000 view the scale is
        // min(2, 2.5) = 2, the page fills 600x800 with 100 above it, and (150, 335) lands at (300,
        // 770).
        float scale = Math.min(view.getWidth() / 300f, view.getHeight() / 400f);
        tapAt(activity, (view.getWidth() - 300 * scale) / 2 + x * scale, (view.getHeight() - 400 * scale) / 2 + y * scale);
    }

    /** Down and up through the activity's window, at a point of the page views. */
    private static void tapAt(ReaderActivity activity, float x, float y) {
        int[] at = new int[2];
        // The view's position in the window is added, since the activity dispatches window
        // coordinates.
        activity.findViewById(R.id.root_view_1).getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, 0);
        // The up comes 50 ms after the down at the same point, making a short tap.
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at[0] + x, at[1] + y, 0);
        activity.dispatchTouchEvent(down);
        activity.dispatchTouchEvent(up);
        // Lets the main looper handle what the tap queued.
        idle();
    }
}
