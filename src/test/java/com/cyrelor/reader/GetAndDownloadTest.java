/*
 * Tests the get, buy, download, read and remove flow through each work's progress button and
 * checks both the button's text and the download store. The backend's request log proves which
 * calls were made and in what order, e.g. a purchase recorded before its package is fetched. A
 * button is found by a breadth-first search for a shown WorkProgressButton whose controller holds
 * the given work id and whose text matches, so one work's button can be told apart from the others
 * on a series page. A store purchase succeeds only when the billing test hook is called before the
 * click; without it the purchase ends unpaid.
 */
package com.cyrelor.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;

import com.android.billingclient.api.BillingClient;
import com.cyrelor.base.assets.AssetProvider;
import com.cyrelor.base.assets.DownloadManager;
import com.cyrelor.base.net.ApiClientFactory;
import com.cyrelor.base.views.WorkProgressButton;
import com.graphicpop.reader.asia.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GetAndDownloadTest extends AppTest {

    @Test
    public void freeWorkGetDownloadsThenReadOpensTheReader() throws Exception {
        signIn("dev@example.com", "devpass1");
        WorkActivity activity = launch(WorkActivity.class, WorkActivity.createIntent(app, "w1"));
        // record must be attached before the click, because it only sees texts set after that.
        WorkProgressButton button = waitForButton(activity, "w1", "Get");
        List<String> shown = record(button);
        button.performClick();
        waitForButton(activity, "w1", "Read");
        // If Read never showed, indexOf would give -1 and the order check would fail, so this
        // proves Downloading came before Read.
        assertTrue(shown.toString(), shown.indexOf("Downloading") >= 0
                && shown.indexOf("Downloading") < shown.indexOf("Read"));
        assertTrue(backend.requests().contains("POST /api/purchases/free"));
        assertEquals(AssetProvider.Status.complete, store().getStatus("w1"));
        // p3.json being present shows that the package's files reached the store, not just the
        // status.
        assertNotNull(store().getFile("w1", "p3.json"));

        button.performClick();
        idle();
        // Comparing toUri strings checks the action, component and extras together.
        assertEquals(ReaderActivity.createIntent(app, "w1", false).toUri(0), nextStartedActivity().toUri(0));
    }

    @Test
    public void workOfAnOwnedBundleDownloadsWithoutAPurchase() throws Exception {
        signIn("reader@example.com", "readpass1");
        WorkActivity activity = launch(WorkActivity.class, WorkActivity.createIntent(app, "w4"));
        // Download, not Get, and no free claim is sent, because this reader has w4 through an
        // owned bundle.
        waitForButton(activity, "w4", "Download").performClick();
        waitForButton(activity, "w4", "Read");
        assertTrue(store().getDownload("w4").downloaded);
        assertNotNull(store().getFile("w4", "art1.png"));
        assertFalse(backend.requests().contains("POST /api/purchases/free"));
    }

    @Test
    public void paidWorkShowsThePriceAndBuyingEndsUnpaid() throws Exception {
        signIn("dev@example.com", "devpass1");
        WorkActivity activity = launch(WorkActivity.class, WorkActivity.createIntent(app, "w2"));
        // Without the billing hook the purchase ends unpaid: the error_iab dialog shows, nothing
        // is stored and no package is fetched.
        waitForButton(activity, "w2", "$0.99").performClick();
        AlertDialog dialog = waitForDialog();
        assertEquals(app.getString(R.string.error_iab), shadowOf(dialog).getTitle().toString());
        assertNull(store().getStatus("w2"));
        assertNull(store().getDownload("w2"));
        assertFalse(backend.requests().contains("GET /api/works/w2/package"));
        // The backend lists no purchased works, and the button still shows the price.
        assertTrue(ApiClientFactory.getApiClient(app).cloudPurchased().execute().body().get("works").isEmpty());
        assertNotNull(findButton(activity, "w2", "$0.99"));
    }

    @Test
    public void storePurchaseIsRecordedWithTheBackendThenDownloads() throws Exception {
        signIn("dev@example.com", "devpass1");
        WorkActivity activity = launch(WorkActivity.class, WorkActivity.createIntent(app, "w2"));
        WorkProgressButton button = waitForButton(activity, "w2", "$0.99");
        // Called before the click so that this purchase is granted.
        BillingClient.testOnlyGrantNextPurchase();
        button.performClick();
        waitForButton(activity, "w2", "Read");
        List<String> requests = backend.requests();
        // The purchase must reach the backend before the package is fetched; a missing purchase
        // gives -1 and fails the first check.
        assertTrue(requests.indexOf("POST /api/purchases") >= 0
                && requests.indexOf("POST /api/purchases") < requests.indexOf("GET /api/works/w2/package"));
        assertEquals("w2", ApiClientFactory.getApiClient(app).cloudPurchased().execute().body().get("works").get(0).id);
        assertNotNull(store().getFile("w2", "art1.png"));
    }

    @Test
    public void packageTheBackendRefusesShowsTheDownloadError() throws Exception {
        signIn("dev@example.com", "devpass1");
        WorkActivity activity = launch(WorkActivity.class, WorkActivity.createIntent(app, "w5"));
        waitForButton(activity, "w5", "Get").performClick();
        AlertDialog dialog = waitForDialog();
        // The package request for w5 is answered with 404; the dialog title names the work and the
        // message carries the status code.
        assertEquals(app.getString(R.string.error_download, "Harbor Sketches"), shadowOf(dialog).getTitle().toString());
        assertEquals(app.getString(R.string.error_subscription, 404), shadowOf(dialog).getMessage().toString());
        assertTrue(backend.requests().contains("GET /api/works/w5/package"));
        assertNull(store().getDownload("w5"));
        assertNull(store().getFile("w5", "index.json"));
        // After the failure nothing is stored and the button falls back to Download.
        waitForButton(activity, "w5", "Download");
    }

    @Test
    public void removeTakesTheWorkOutOfTheStore() throws Exception {
        signIn("dev@example.com", "devpass1");
        SeriesActivity activity = launch(SeriesActivity.class, SeriesActivity.createIntent(app, "s1"));
        waitForButton(activity, "w1", "Get").performClick();
        View row = waitForButton(activity, "w1", "Read");
        // Climbs from the button to the nearest ancestor that holds a remove view, which is the
        // episode row.
        while (row.findViewById(R.id.remove) == null) {
            row = (View) row.getParent();
        }
        View remove = row.findViewById(R.id.remove);
        assertTrue(remove.isShown());
        remove.performClick();
        idle();
        assertNull(store().getDownload("w1"));
        assertNull(store().getStatus("w1"));
        assertNull(store().getFile("w1", "index.json"));
        // After the single removal the store lists no downloaded works at all.
        assertTrue(store().getDownloadedWorks().isEmpty());
        waitForButton(activity, "w1", "Download");
    }

    private static DownloadManager store() {
        return DownloadManager.getInstance();
    }

    private static AlertDialog waitForDialog() throws Exception {
        // The latest dialog must also be showing, so an earlier dialog that was dismissed doesn't
        // count.
        waitFor("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static WorkProgressButton waitForButton(Activity activity, String workId, String text) throws Exception {
        waitFor(workId + " button \"" + text + "\"", () -> findButton(activity, workId, text) != null);
        // Looks the button up again after the wait, because the condition only reports whether one
        // exists.
        return findButton(activity, workId, text);
    }

    /** The shown button of the work with this text, or null. */
    private static WorkProgressButton findButton(Activity activity, String workId, String text) {
        List<View> views = new ArrayList<>();
        views.add(root(activity));
        // The list grows while it is walked, which gives breadth-first order without a separate
        // queue; the match nearest the root wins.
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            // isShown leaves out buttons inside hidden rows or containers.
            if (view instanceof WorkProgressButton && view.isShown()) {
                WorkProgressButton button = (WorkProgressButton) view;
                // Buttons not yet bound to a controller are skipped.
                if (button.getController() != null && workId.equals(button.getController().work.id)
                        && text.equals(button.getText().toString())) {
                    return button;
                }
            }
            if (view instanceof ViewGroup) {
                for (int c = 0; c < ((ViewGroup) view).getChildCount(); c++) {
                    views.add(((ViewGroup) view).getChildAt(c));
                }
            }
        }
        return null;
    }

    /** Every text the button shows from now on. */
    private static List<String> record(WorkProgressButton button) {
        List<String> texts = new ArrayList<>();
        button.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Records the button's full new text on each change, in order.
                texts.add(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        return texts;
    }
}
