/*
 * Exercises push messaging. Launching MainActivity starts RegistrationIntentService, which the
 * test then runs by hand against a failing and then a working backend. Messages handed to
 * PushStandIn.deliver are expected to turn into work notifications. The registration test counts
 * local registrationComplete broadcasts and reads the sentTokenToServer preference. The message
 * tests read posted notifications from the shadowed NotificationManager and the backend's request
 * log, and a process-wide ResponseCache shows which thread fetches a work's cover.
 */
package com.cyrelor.reader;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.cyrelor.base.service.RegistrationIntentService;
import com.cyrelor.push.PushStandIn;
import com.cyrelor.reader.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationsTest extends AppTest {

    @Test
    public void launchRegistersTheDeviceSetsTheFlagAndBroadcasts() throws Exception {
        // The receiver and the lambdas below share this counter, and a local used in them must be
        // effectively final, so a mutable holder is used.
        AtomicInteger completed = new AtomicInteger();
        // Registered before launch so no completion broadcast can be missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                completed.incrementAndGet();
            }
        }, new IntentFilter("registrationComplete"));
        launch(MainActivity.class, new Intent());
        // Launch only queues the service. This takes its intent so the test can run the service
        // itself twice with the same intent.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), intent.getComponent().getClassName());

        backend.setFailing(true);
        Robolectric.buildService(RegistrationIntentService.class, intent).create().startCommand(0, 1);
        waitFor("first registrationComplete", () -> completed.get() == 1);
        // The default is true, so this passes only if the failed attempt wrote false, and it must
        // still have broadcast completion.
        assertFalse(prefs().getBoolean("sentTokenToServer", true));
        assertTrue(backend.registeredTokens().isEmpty());

        backend.setFailing(false);
        // A new start id for the second run of the same service.
        Robolectric.buildService(RegistrationIntentService.class, intent).create().startCommand(0, 2);
        waitFor("second registrationComplete", () -> completed.get() == 2);
        // Here the default is false, so true must have been written.
        assertTrue(prefs().getBoolean("sentTokenToServer", false));
        // Exactly one token is registered; the failed attempt left nothing behind.
        assertEquals(Collections.singletonList(PushStandIn.token(app)), backend.registeredTokens());
    }

    @Test
    public void deliveredMessagePostsTheWorkNotificationUnlessItsWorkIsOnScreen() throws Exception {
        Map<String, String> message = newEpisodeMessage();
        ShadowNotificationManager notifications =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

        ActivityController<WorkActivity> screen =
                Robolectric.buildActivity(WorkActivity.class, WorkActivity.createIntent(app, "w1")).setup();
        waitForText(screen.get(), "Sky Harbor #1");
        // Requests made from here on belong to the two deliveries.
        int before = backend.requests().size();
        PushStandIn.deliver(app, message);
        idle();
        // While w1's screen is resumed, a message about w1 posts nothing.
        assertEquals(0, notifications.getAllNotifications().size());

        // Pausing the screen is enough for the next message to be posted.
        screen.pause();
        PushStandIn.deliver(app, message);
        waitFor("notification", () -> notifications.getAllNotifications().size() == 1);
        Notification posted = notifications.getAllNotifications().get(0);
        assertEquals("work", posted.getChannelId());
        // The notification's content intent carries exactly one intent, which opens w1's work
        // screen.
        List<Intent> intents = Arrays.asList(shadowOf(posted.contentIntent).getSavedIntents());
        assertEquals(1, intents.size());
        assertEquals(WorkActivity.class.getName(), intents.get(0).getComponent().getClassName());
        assertEquals("w1", intents.get(0).getStringExtra("id"));
        // only the second message fetched the work
        assertEquals(1, Collections.frequency(backend.requests().subList(before, backend.requests().size()), "GET /api/works/w1"));
    }

    @Test
    public void aFetchedWorksCoverIsDownloadedOffTheMainThread() throws Exception {
        // The cache is asked on another thread while the test thread reads the list, so a
        // thread-safe list is used.
        List<Thread> coverThreads = new CopyOnWriteArrayList<>();
        // the cover comes through HttpURLConnection, which asks the response cache on its own thread
        ResponseCache.setDefault(new ResponseCache() {
            @Override
            public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
                coverThreads.add(Thread.currentThread());
                // Returning null is a cache miss, so the connection goes on to fetch the cover;
                // put stores nothing.
                return null;
            }

            @Override
            public CacheRequest put(URI uri, URLConnection connection) {
                return null;
            }
        });
        try {
            PushStandIn.deliver(app, newEpisodeMessage());
            NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            waitFor("notification", () -> shadowOf(manager).getAllNotifications().size() == 1);
        } finally {
            // The default cache is process-wide, so it is reset even if the wait fails.
            ResponseCache.setDefault(null);
        }
        // The cover was looked up exactly once, and not on the test's own thread.
        assertEquals(1, coverThreads.size());
        assertNotSame(Thread.currentThread(), coverThreads.get(0));
    }

    /** A pushed message about a new episode, w1. */
    private static Map<String, String> newEpisodeMessage() {
        // A new mutable map on each call, so no test sees another test's changes.
        Map<String, String> message = new HashMap<>();
        message.put("type", "new");
        message.put("id", "w1");
        message.put("title", "New episode");
        return message;
    }
}
