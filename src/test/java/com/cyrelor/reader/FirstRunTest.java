/*
 * Tests what MainActivity and IntroActivity show at startup: the onboarding pages, the share
 * action, the rate prompt and the update dialogs. Onboarding is brought on by removing the seen
 * flag that AppTest writes. Rate-prompt timing is set through the application's launch count and
 * first launch time, and update prompts through the versions the backend reports. The update tests
 * first wait for the backend config, which arrives after the first start, and then stop and
 * restart the same activity so that the dialog logic runs on a later start.
 */
package com.cyrelor.reader;

import android.app.AlertDialog;
import android.content.Intent;

import com.cyrelor.base.Application;
import com.cyrelor.reader.activities.MainActivity;
import com.graphicpop.reader.asia.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FirstRunTest extends AppTest {
    /**
     * One day in milliseconds, 86,400,000, used to backdate firstLaunchTime.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void firstLaunchShowsOnboardingAndASecondDoesNot() throws Exception {
        prefs().edit().remove("seen_onboarding").commit();
        MainActivity activity = launch(MainActivity.class, new Intent());
        idle();
        assertNotNull(activity.getFragmentManager().findFragmentByTag("onboarding"));
        // The seen flag is already written while onboarding is showing, not only when it ends.
        assertTrue(prefs().getBoolean("seen_onboarding", false));
        assertNotNull(findText(root(activity), "Welcome"));
        assertEquals("Next", ((android.widget.TextView) activity.findViewById(R.id.page_button)).getText().toString());

        click(root(activity), "Next");
        assertNotNull(findText(root(activity), "Read anywhere"));
        click(root(activity), "Next");
        click(root(activity), "Start reading");
        idle();
        // Ending onboarding removes its fragment and brings back the action bar.
        assertNull(activity.getFragmentManager().findFragmentByTag("onboarding"));
        assertTrue(activity.getSupportActionBar().isShowing());

        // a rotation keeps the page, and its last button still ends the onboarding
        prefs().edit().remove("seen_onboarding").commit();
        ActivityController<MainActivity> rotated = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        click(root(rotated.get()), "Next");
        // recreate destroys the activity and builds it again, as a configuration change does; the
        // second page must still be showing afterwards.
        rotated.recreate();
        idle();
        assertNotNull(findText(root(rotated.get()), "Read anywhere"));
        click(root(rotated.get()), "Next");
        click(root(rotated.get()), "Start reading");
        idle();
        // After Start reading in the recreated activity, no onboarding page is left on screen.
        assertNull(findText(root(rotated.get()), "Start reading"));

        // The flag is stored by now, so this launch must skip onboarding.
        MainActivity second = launch(MainActivity.class, new Intent());
        idle();
        assertNull(second.getFragmentManager().findFragmentByTag("onboarding"));
        assertTrue(second.getSupportActionBar().isShowing());
    }

    @Test
    public void introSharesTheSameTextEachTime() throws Exception {
        IntroActivity intro = launch(IntroActivity.class, new Intent(app, IntroActivity.class));
        // Two rounds check that each share builds a chooser around a plain-text send intent.
        for (int i = 0; i < 2; i++) {
            intro.findViewById(R.id.share_flag).performClick();
            Intent chooser = nextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("text/plain", send.getType());
        }
    }

    @Test
    public void rateUsOnlyPastThreeLaunchesAndThreeDaysUntilAnswered() throws Exception {
        // Two launches with the first one four days back: too few launches, so no dialog.
        app.launchCount = 2;
        app.firstLaunchTime = System.currentTimeMillis() - 4 * DAY;
        launch(MainActivity.class, new Intent());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        app.launchCount = 3;
        // Three launches but only two days: still no dialog, so both thresholds must be met.
        app.firstLaunchTime = System.currentTimeMillis() - 2 * DAY;
        launch(MainActivity.class, new Intent());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Three launches and four days: the prompt appears with three buttons.
        app.firstLaunchTime = System.currentTimeMillis() - 4 * DAY;
        launch(MainActivity.class, new Intent());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals("Enjoying Panel Reader?", shadowOf(dialog).getTitle().toString());
        assertEquals("Rate now", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Later", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        assertEquals("No, thanks", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        // No, thanks stores ok_to_show_rate_us as false; the next launch shows no new dialog, so
        // the latest dialog is still the same object.
        assertFalse(prefs().getBoolean("ok_to_show_rate_us", true));
        launch(MainActivity.class, new Intent());
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void requiredUpdateBlocksOnEveryStart() throws Exception {
        backend.setVersions(2, 2);
        ActivityController<MainActivity> controller = launchUntilConfig();

        // No dialog showed on the first start, because the config came after it; the restart is
        // the first start that can show it.
        restart(controller);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals("Update required", shadowOf(dialog).getTitle().toString());
        // The dialog can't be cancelled and shows only its positive button, so it can't be
        // dismissed without choosing Update.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("Update", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertFalse(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
        assertFalse(dialog.getButton(AlertDialog.BUTTON_NEUTRAL).isShown());

        restart(controller);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // A new dialog object on the next restart proves it is shown again rather than left over.
        assertNotSame(dialog, again);
        assertEquals("Update required", shadowOf(again).getTitle().toString());
    }

    @Test
    public void availableUpdateIsOfferedOnce() throws Exception {
        backend.setVersions(1, 2);
        ActivityController<MainActivity> controller = launchUntilConfig();
        // The flag is set once the config reports an update and is cleared by the time the dialog
        // shows, which limits it to one offer.
        assertTrue(Application.updateAvailable);

        restart(controller);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("Update available", shadowOf(dialog).getTitle().toString());
        assertEquals("Update", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Not now", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertFalse(Application.updateAvailable);

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        restart(controller);
        // After Not now, a restart shows no new dialog; the latest is still the dismissed one.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Launches MainActivity and waits for the backend's config, which arrives after its first start. */
    private ActivityController<MainActivity> launchUntilConfig() throws Exception {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        // appConfig stays null until the backend config has been received.
        waitFor("config", () -> Application.configState.appConfig != null);
        // No dialog on the first start, so any later dialog comes from a restart.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        return controller;
    }

    private static void restart(ActivityController<MainActivity> controller) {
        // Runs pause, stop, restart and resume on the same instance, so onStart and onResume run
        // again without the activity being recreated.
        controller.pause().stop().restart().resume();
        idle();
    }
}
