/*
 * Shared setup and helpers for the Robolectric app tests. Before each test it starts a backend,
 * points the app's BASE_URL setting at it and writes the onboarding flag, and after each test it
 * stops the backend. The backend answers on other threads, so tests act on the UI through helpers
 * that click, idle the main looper and poll with waitFor until a text, a stored download or a
 * session state appears. View lookups walk down from the decor view and skip any subtree that
 * isn't VISIBLE, so they see only what is on screen. Sign-in, sign-out and download helpers use
 * the app's own API client, so their effects reach the same backend the screens use.
 */
package com.cyrelor.reader;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrelor.backend.Backend;
import com.cyrelor.base.Application;
import com.cyrelor.base.assets.AssetProvider;
import com.cyrelor.base.assets.DownloadManager;
import com.cyrelor.base.core.util.PasswordHasher;
import com.cyrelor.base.net.ApiClient;
import com.cyrelor.base.net.ApiClientFactory;
import com.cyrelor.base.net.models.FreePurchaseParams;
import com.cyrelor.base.net.models.SigninParams;
import com.cyrelor.base.net.models.User;
import com.cyrelor.base.user.UserSession;
import com.graphicpop.reader.asia.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app against a fresh backend replacement per test, as a returning user (onboarding
 * seen) unless a test says otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Replaced before every test in startBackend; subclasses configure and query it, e.g.
     * setFailing, setVersions or requests().
     */
    protected Backend backend;
    /**
     * The Robolectric application cast to the app's own type, so tests can set its launch fields
     * and build API clients from it.
     */
    protected Application app;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start();
        app = (Application) RuntimeEnvironment.getApplication();
        // Points the app's requests at the backend that was just started.
        Application.settings.setProperty("BASE_URL", backend.url());
        // commit() writes synchronously, so the flag is already stored when the first activity
        // reads it; FirstRunTest removes it to get a first launch.
        prefs().edit().putBoolean("seen_onboarding", true).commit();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    protected SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    protected static void idle() {
        // Runs the main-looper tasks that are due now, so posted UI work takes effect before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; the backend answers on other threads. */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is 30 seconds ahead; with 5 ms sleeps that is at most about 6000 polls, and
        // fewer when idling or the condition take time.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Idles before each check so that results posted to the main looper from backend
            // threads are delivered first.
            idle();
            if (condition.call()) {
                return;
            }
            // This is checked after the condition, so the last poll still counts; fail throws an
            // AssertionError, which ends the loop.
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(5);
        }
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so its views can
        // be found and clicked at once.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected void waitForText(final Activity activity, final String text) throws Exception {
        // The whole text of a visible text view must match; a substring isn't enough.
        waitFor("\"" + text + "\" on screen", () -> findText(root(activity), text) != null);
    }

    protected static View root(Activity activity) {
        // Covers the toolbar and content of the activity's window; dialogs have their own windows
        // and aren't reached from here.
        return activity.getWindow().getDecorView();
    }

    /** The texts of the visible text views, in layout order. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden or gone view is skipped together with all its children, even a child that is
        // itself VISIBLE.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A text view is added before its children, which gives depth-first pre-order; buttons are
        // included because they extend TextView.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The visible text view showing exactly this text, or null. */
    protected static TextView findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The first exact match in depth-first order wins.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts the toolbar shows, empty ones left out, e.g. "Store". */
    protected static String toolbarText(Activity activity) {
        // Empty texts are dropped before joining so that they add no spaces, e.g. "Sky Harbor", ""
        // and "Lanterns" give "Sky Harbor Lanterns".
        return texts(activity.findViewById(R.id.toolbar)).stream().filter(t -> !t.isEmpty()).collect(Collectors.joining(" "));
    }

    protected static void click(View root, String text) {
        TextView view = findText(root, text);
        // Fails with the missing text named, instead of with a NullPointerException on the click.
        assertTrue("no \"" + text + "\" to click", view != null);
        view.performClick();
        idle();
    }

    protected static boolean isShown(Activity activity, int id) {
        View view = activity.findViewById(id);
        // isShown also needs every ancestor to be visible and the view to be attached, so a
        // visible view inside a hidden parent counts as not shown.
        return view != null && view.isShown();
    }

    /** Signs in through the API, as the sign-in screen does. */
    protected void signIn(String email, String password) throws Exception {
        // execute() returns only after the response arrives, so the user is set before any
        // activity the test launches.
        User user = ApiClientFactory.getApiClient(app)
                .signIn(new SigninParams(email, PasswordHasher.hash(password))).execute().body();
        UserSession.getInstance(app).setUser(user);
    }

    protected Intent nextStartedActivity() {
        // Each call takes one intent from Robolectric's record of started activities, so repeated
        // calls return successive starts and null once none are left.
        return shadowOf(app).getNextStartedActivity();
    }

    /** The next started activity, which must be of this type. */
    protected Intent started(Class<?> type) {
        Intent intent = nextStartedActivity();
        assertNotNull("nothing started", intent);
        // Only the target class is compared here; the caller checks the extras on the returned
        // intent.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    protected static Menu drawerMenu(Activity activity) {
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
    }

    protected static void openDrawerItem(Activity activity, int id) {
        // performIdentifierAction returns false when no item with this id acts, and the message
        // then names the id.
        assertTrue("no drawer item " + id, drawerMenu(activity).performIdentifierAction(id, 0));
        idle();
    }

    protected static Menu userMenu(Activity activity) {
        return ((NavigationView) activity.findViewById(R.id.user_nav_view)).getMenu();
    }

    /** Signs out from the user menu and waits until the backend has ended the session. */
    protected void signOut(Activity activity) throws Exception {
        userMenu(activity).performIdentifierAction(R.id.nav_sign_out, 0);
        idle();
        // Sign-out reaches the backend asynchronously, so this polls an authenticated call until
        // it answers 401.
        waitFor("backend session ended", () -> ApiClientFactory.getApiClient(app).cloudPurchased().execute().code() == 401);
    }

    /** Claims what is free, then downloads the works through the app's download store. */
    protected void download(String... ids) throws Exception {
        ApiClient api = ApiClientFactory.getApiClient(app);
        for (String id : ids) {
            // The claim comes before the work is fetched, so the download runs for a work the user
            // has already claimed.
            api.claimFree(new FreePurchaseParams(id, app.getPackageName())).execute();
            // Every download starts before the first wait, so they can run at the same time.
            DownloadManager.getInstance().download(api.work(id).execute().body(), null);
        }
        for (String id : ids) {
            // Each id gets its own 30-second waitFor, so the total wait can grow with the number
            // of ids.
            waitFor(id + " stored", () -> DownloadManager.getInstance().getStatus(id) == AssetProvider.Status.complete);
        }
    }
}
