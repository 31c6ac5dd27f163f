/*
 * Hosts the subscription dialog as a child fragment and owns the Play Billing client it uses.
 * `onActivityCreated` finds the child, builds the client with this fragment as the purchase
 * listener, and starts connecting. A failed setup shows the child's error; a successful one marks
 * billing ready and hands this container to the child. Purchase updates are forwarded to the child
 * with just their response code. The child must be found before any billing callback arrives,
 * since every callback dereferences it.
 */
package com.cyrelor.reader;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.graphicpop.reader.asia.R;
import com.cyrelor.reader.billing.BillingConnection;
import com.cyrelor.reader.billing.BillingContract.BillingHost;
import com.cyrelor.reader.fragments.SubscriptionDialogFragment;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class SubscriptionContainerFragment extends BaseDrawerFragment implements BillingConnection, BillingHost, PurchasesUpdatedListener {
  private static final String TAG = SubscriptionContainerFragment.class.getName();

  private SubscriptionDialogFragment subscriptionFragment;

  private BillingClient billingClient;

  /**
   * Stays false until a setup reports OK, is reset to false on a failed setup, and is read through
   * `isBillingReady`.
   */
  private AtomicBoolean billingReady = new AtomicBoolean(false);

  @Override
  public BillingClient getBillingClient() {
    return billingClient;
  }

  @Override
  public void onBillingReady() {
    // Switches the drawer activity to the browse screen.
    drawerActivity.showBrowse(null, null, null, true);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    subscriptionFragment = (SubscriptionDialogFragment) getChildFragmentManager().findFragmentById(R.id.subscription_fragment);

    final BillingClient.Builder bb = BillingClient.newBuilder(getActivity());
    bb.setListener(this);
    bb.enablePendingPurchases();
    billingClient = bb.build();
    // Captured because `this` inside the anonymous listener refers to the listener, not the
    // fragment.
    SubscriptionContainerFragment container = this;
    Log.d(TAG, "Starting setup.");
    billingClient.startConnection(new BillingClientStateListener() {
      @Override
      public void onBillingSetupFinished(BillingResult billingResult) {
        Log.d(TAG, "Setup finished.");
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
          billingReady.set(false);
          subscriptionFragment.showError();
          return;
        }
        billingReady.set(true);
        subscriptionFragment.onBillingSetupFinished(container);
      }

      @Override
      public void onBillingServiceDisconnected() {
      }

    });

    // The toolbar uses the browse menus, with the subscription title.
    configureToolbar(new MenuItemData(R.menu.browse, R.menu.browse_debug, getString(R.string.drawer_subscription), true));
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
    return inflater.inflate(R.layout.fragment_subscription_container, container, false);
  }

  @Override
  public void startActivityForResult(Intent intent, int requestCode) {
    // Logs each launch before passing it to the default handling.
    Log.d(TAG, "startActivityForResult() intent: " + intent + " requestCode: " + requestCode);
    super.startActivityForResult(intent, requestCode);
  }

  @Override
  public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
    subscriptionFragment.onPurchasesUpdated(billingResult.getResponseCode(), purchases);
  }

  @Override
  public boolean isBillingReady() {
    return billingReady.get();
  }
}
