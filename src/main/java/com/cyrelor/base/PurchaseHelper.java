package com.cyrelor.base;

import android.os.Handler;

import com.android.billingclient.api.SkuDetails;
import com.cyrelor.base.billing.PurchaseCallback;
import com.cyrelor.base.core.util.CollectionUtils;
import com.cyrelor.base.net.ApiClientFactory;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.net.models.ItemBundle;
import com.cyrelor.base.user.UserSession;

import java.util.List;
import java.util.Map;
import java.util.Observable;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The purchase state of one bundle. Observers hear update(this, null) on the handler's thread
 * whenever it changes.
 */
public class PurchaseHelper extends Observable {

    /**
     * What the bundle needs from the screen that shows it.
     */
    public interface PurchaseListener {
        /** The user asked to buy or claim the bundle; the callback hears how it ended. */
        void onPurchaseRequested(PurchaseHelper helper, PurchaseCallback callback);

        void showAlreadyOwnedDialog();
    }

    /** The bundle. */
    public final Item work;
    /** The store's price, once the IAB loader has it. */
    public String price;
    /** The IAB loader failed, so the bundle cannot be bought. */
    public boolean iabFailed;

    private final Handler handler;
    private PurchaseListener listener;

    public PurchaseHelper(int position, ItemBundle bundle, Handler handler) {
        this.work = bundle;
        this.handler = handler;
    }

    public void setListener(PurchaseListener listener) {
        this.listener = listener;
    }

    public void setSkuDetails(String sku, SkuDetails details) {
        price = details.getPrice();
        changed();
    }

    public void markIabFailed() {
        iabFailed = true;
        changed();
    }

    /**
     * A bundle the signed-in user owns, as the backend's purchases say, gets the already-owned
     * dialog; any other is bought or claimed.
     */
    public void purchase() {
        if (!UserSession.getInstance(Application.getContext()).isLoggedIn()) {
            requestPurchase();
            return;
        }
        ApiClientFactory.getApiClient(Application.getContext()).cloudPurchased()
                .enqueue(new Callback<Map<String, List<Item>>>() {
                    @Override
                    public void onResponse(Call<Map<String, List<Item>>> call, Response<Map<String, List<Item>>> response) {
                        boolean owned = false;
                        if (response.body() != null) {
                            for (Item bundle : CollectionUtils.nullSafe(response.body().get("bundles"))) {
                                owned |= work.id.equals(bundle.id);
                            }
                        }
                        if (owned && listener != null) {
                            listener.showAlreadyOwnedDialog();
                        } else {
                            requestPurchase();
                        }
                    }

                    @Override
                    public void onFailure(Call<Map<String, List<Item>>> call, Throwable t) {
                        requestPurchase();
                    }
                });
    }

    private void requestPurchase() {
        if (listener != null) {
            listener.onPurchaseRequested(this, new PurchaseCallback() {
                @Override
                public void onPurchased() {
                    changed();
                }

                @Override
                public void onPurchaseFailed() {
                }
            });
        }
    }

    private void changed() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                setChanged();
                notifyObservers();
            }
        });
    }
}
