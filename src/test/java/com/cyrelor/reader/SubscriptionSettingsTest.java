/*
 * Covers the subscription and settings drawer sections: the plan list shows one enabled row per
 * subscription SKU, a purchase that is not granted leaves the user on that screen unsubscribed,
 * and a granted one switches the browse container to the store list. The settings test toggles
 * preferences by clicking their rows and reads the stored booleans back.
 */
package com.cyrelor.reader;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.cyrelor.base.Application;
import com.cyrelor.reader.activities.MainActivity;
import com.graphicpop.reader.asia.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SubscriptionSettingsTest extends AppTest {

    @Test
    public void subscriptionScreenListsThePlansAndOnlyAPaidPurchaseLeavesIt() throws Exception {
        MainActivity activity = launch(MainActivity.class, new Intent());
        openDrawerItem(activity, 11);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.subscription_list);
        // Rows are bound once the plan details arrive, so the test waits for the list to show and
        // hold all three.
        waitFor("plans", () -> list.isShown() && list.getChildCount() == 3);
        assertPlans(list);

        // This first purchase is not granted, so the screen, the plans and the unsubscribed state
        // must all stay as they were.
        list.getChildAt(0).findViewById(R.id.sku_button).performClick();
        idle();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.browse) instanceof SubscriptionContainerFragment);
        assertTrue(list.isShown());
        assertPlans(list);
        assertFalse(app.getSessionController().isSubscribed());

        // only a purchase that goes through hands over to the store
        BillingClient.testOnlyGrantNextPurchase();
        // After the grant, buying the second plan must switch the browse container to the store
        // list with no further tap.
        list.getChildAt(1).findViewById(R.id.sku_button).performClick();
        waitFor("store front", () -> activity.getFragmentManager().findFragmentById(R.id.browse) instanceof ItemListFragment);
    }

    @Test
    public void settingsScreenChangesTheKeysTheAppReads() throws Exception {
        MainActivity activity = launch(MainActivity.class, new Intent());
        openDrawerItem(activity, 13);
        waitForText(activity, "Ask me to rate the app");
        clickPreference(activity, "Ask me to rate the app");
        // Reading with a default of true means false can only come from the click writing the key.
        assertFalse(prefs().getBoolean("ok_to_show_rate_us", true));
        clickPreference(activity, "Suggest signing up");
        assertFalse(prefs().getBoolean("ok_to_show_sign_up", true));
        // The second click must flip the key back; the false default means true proves it was
        // written.
        clickPreference(activity, "Suggest signing up");
        assertTrue(prefs().getBoolean("ok_to_show_sign_up", false));
    }

    /** One unowned plan per subscription SKU of the settings, at the stand-in's price. */
    private static void assertPlans(RecyclerView list) {
        assertEquals(3, list.getChildCount());
        for (int i = 0; i < 3; i++) {
            View row = list.getChildAt(i);
            // SKU indexes start at 1, so row i must show SKU i + 1, and the rows must keep that
            // order.
            assertEquals(Application.settings.getSubscriptionSku(i + 1), text(row, R.id.sku_title));
            assertEquals("$0.99", text(row, R.id.sku_price));
            assertEquals("Subscribe", text(row, R.id.sku_button));
            assertTrue(row.findViewById(R.id.sku_button).isEnabled());
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Clicks the preference row holding this title. */
    private static void clickPreference(Activity activity, String title) {
        View view = findText(root(activity), title);
        // The title is a text view inside the preference row; climbing to the direct child of the
        // RecyclerView reaches the row that handles the click.
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        view.performClick();
        // Callers read the stored value right after, so pending main-thread work runs first.
        idle();
    }
}
