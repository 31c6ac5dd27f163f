/*
 * Checks the store front against the backend: a plain launch renders the landing collection and
 * titles the screen after it, a deep link to a layouts collection still renders its works, and a
 * failing backend shows the error view with no catalog rows.
 */
package com.cyrelor.reader;

import android.content.Intent;
import android.net.Uri;

import com.cyrelor.reader.activities.MainActivity;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StoreFrontTest extends AppTest {

    @Test
    public void launchShowsTheLandingCollectionFromTheBackend() throws Exception {
        MainActivity activity = launch(MainActivity.class, new Intent());
        // Waiting for one title first means the later checks read a rendered list instead of
        // racing the backend response.
        waitForText(activity, "Sky Harbor #3");
        assertTrue(texts(root(activity)).containsAll(Arrays.asList("New Releases", "Sky Harbor #2")));
        assertEquals("Featured", activity.getTitle().toString());
    }

    @Test
    public void aCarouselWithoutSlotsAndAnEmptyCategoryWithALastOverlayShow() throws Exception {
        MainActivity activity = launch(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://read.example.com/collection/layouts")));
        waitForText(activity, "Sky Harbor #3");
        assertTrue(texts(root(activity)).containsAll(Arrays.asList("Sky Harbor #1", "Sky Harbor #2")));
    }

    @Test
    public void backendErrorShowsTheErrorState() throws Exception {
        backend.setFailing(true);
        MainActivity activity = launch(MainActivity.class, new Intent());
        waitFor("error view", () -> isShown(activity, com.graphicpop.reader.asia.R.id.error));
        // findText gives null when no view shows the text, so this proves no catalog row was drawn
        // next to the error.
        assertTrue(findText(root(activity), "Sky Harbor #1") == null);
    }
}
