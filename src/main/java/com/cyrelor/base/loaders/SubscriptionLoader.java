/*
 * Loads the user's subscriptions and, when Play Billing is on, adds the subscriptions the billing
 * client reports as purchased. fetch() first asks the API for subscription data and stores it on
 * the Application. On success it may build a BillingClient, connect it on the main looper, query
 * details for three configured SKUs, then read current "subs" purchases into the subscription
 * manager. Each path ends in one deliverResult call: null for success or when a feature is
 * switched off, and an IabResult holding a response code or message for failures.
 */
package com.cyrelor.base.loaders;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.cyrelor.base.Application;
import com.cyrelor.base.R;
import com.cyrelor.base.async.RequestLoader;
import com.cyrelor.base.core.util.AppProperties;
import com.cyrelor.base.net.ApiClient;
import com.cyrelor.base.net.ApiClientFactory;
import com.cyrelor.base.net.models.UserSubscription;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SubscriptionLoader extends RequestLoader<IabLoader.IabResult> implements PurchasesUpdatedListener {

  private ApiClient apiClient;
  private BillingClient billingClient;

  public SubscriptionLoader(Context context) {
    super(context);
    apiClient = ApiClientFactory.getApiClient(context);
  }

  @Override
  public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

  }

  /**
   * Reads billingClient, so it may only run after fetch() has built the client; it is called
   * inside the SKU query callback, where that holds.
   */
  private boolean isSubscriptionSupported() {
    return billingClient.isFeatureSupported("subscriptions").getResponseCode() == BillingClient.BillingResponseCode.OK;
  }

  @Override
  protected void fetch() {
    // The cast requires the application context to be this app's Application class; any other type
    // throws ClassCastException.
    Application app = (Application) getContext().getApplicationContext();

    // With subscriptions disabled nothing is fetched and null is delivered at once.
    if (Application.settings.isSubscriptionEnabled()) {

      apiClient.getUserSubscriptionData().enqueue(new Callback<List<UserSubscription>>() {
        @Override
        public void onResponse(Call<List<UserSubscription>> call,
                               Response<List<UserSubscription>> response) {
          if (response.isSuccessful() && response.body() != null) {
            // The API list is stored before any billing work, so it stays set even if a later
            // billing step fails.
            app.setUserSubscriptions(response.body());
            if (Application.settings.isPlayBillingEnabled()) {
              billingClient = BillingClient.newBuilder(app)
                  .setListener(SubscriptionLoader.this)
                  .enablePendingPurchases()
                  .build();

              // Posting onto the main looper makes startConnection run on the main thread,
              // whatever thread this callback arrives on.
              Handler mHandler = new Handler(getContext().getMainLooper());
              mHandler.post(new Runnable() {
                @Override
                public void run() {
                  billingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {

                      int code = billingResult.getResponseCode();
                      if (code == BillingClient.BillingResponseCode.OK) {

                        AppProperties p = Application.settings;
                        ArrayList<String> skuList = new ArrayList<>();
                        skuList.add(p.getSubscriptionSku(1));
                        skuList.add(p.getSubscriptionSku(2));
                        skuList.add(p.getSubscriptionSku(3));
                        // The list always has three entries, taken from slots 1 to 3 of the app
                        // settings, and is queried as type subs.
                        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType("subs").build();

                        billingClient
                            .querySkuDetailsAsync(params,
                                (result, skuDetailsList) -> {
                                  if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    List<String> purchases = new ArrayList<>();
                                    // When the feature check or the purchase query fails,
                                    // purchases stays empty, nothing is added, and the load still
                                    // ends with a null, successful result.
                                    if (isSubscriptionSupported()) {
                                      // Reads the client's current "subs" purchases. Each purchase
                                      // contributes the string returned by getSku().
                                      Purchase.PurchasesResult purchaseResult = billingClient.queryPurchases("subs");
                                      if (purchaseResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        for (Purchase purchase : purchaseResult.getPurchasesList()) {
                                          purchases.add(purchase.getSku());
                                        }
                                      }
                                    }

                                    for (String sub : purchases) {
                                      // Each SKU string becomes a UserSubscription with fixed
                                      // values for its other arguments and is added to the manager
                                      // after the API list was stored.
                                      UserSubscription userSub =
                                          new UserSubscription(sub, "",
                                              true, "", "", 2);
                                      app.getSubscriptionManager().addSubscription(userSub);
                                    }

                                    deliverResult(null);
                                  } else {
                                    // A failed SKU query reports its numeric response code as
                                    // text, so a code of 3 delivers "3".
                                    deliverResult(new IabLoader.IabResult(String.valueOf(result.getResponseCode())));
                                  }
                                }
                            );
                      } else {
                        Toast.makeText(app, R.string.error_billing_unavailable,
                            Toast.LENGTH_LONG).show();
                        deliverResult(new IabLoader.IabResult(String.valueOf(code)));
                      }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                      // A dropped connection ends the load with this fixed message rather than a
                      // code.
                      deliverResult(new IabLoader.IabResult("billing disconnected"));
                    }
                  });
                }
              });
            } else {
              deliverResult(null);
            }
          } else {
            // A non-success or empty response clears the stored subscriptions and reports the HTTP
            // status, so 404 becomes "404".
            app.setUserSubscriptions(null);
            deliverResult(new IabLoader.IabResult(String.valueOf(response.code())));
          }
        }

        @Override
        public void onFailure(Call<List<UserSubscription>> call, Throwable t) {
          // A transport failure also clears the stored subscriptions; the result holds the
          // exception message, which may be null.
          app.setUserSubscriptions(null);
          deliverResult(new IabLoader.IabResult(t.getMessage()));
        }
      });
    } else {
      deliverResult(null);
    }
  }
}
