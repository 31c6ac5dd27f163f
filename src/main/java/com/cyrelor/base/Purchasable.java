package com.cyrelor.base;

import android.os.Handler;

import com.android.billingclient.api.SkuDetails;
import com.cyrelor.base.core.util.CollectionUtils;
import com.cyrelor.base.net.ApiClientFactory;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.user.UserSession;

import java.util.List;
import java.util.Map;
import java.util.Observable;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * What a work and a bundle on sale share: the store's price, the IAB failure and the question to
 * the backend whether the signed-in user owns the item. Observers hear update(this, null) on the
 * handler's thread whenever it changes.
 */
public abstract class Purchasable extends Observable {

    /** Hears the answer of isOwned: true or false, or null when the backend gave none. */
    interface OwnedCallback {
        void onOwned(Boolean owned);
    }

    /** The store's price, once the IAB loader has it. */
    public String price;
    /** The IAB loader failed, so the item cannot be bought. */
    public boolean iabFailed;

    private final Handler handler;
    /** Counts the ownership questions; only the answer to the latest one is applied. */
    private int ownedQuestions;

    Purchasable(Handler handler) {
        this.handler = handler;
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
     * Whether the backend's purchases of the signed-in user list id under key ("works",
     * "bundles"); a signed-out user owns nothing. An answer that lands after a later question
     * was asked is dropped.
     */
    void isOwned(final String key, final String id, final OwnedCallback callback) {
        final int question = ++ownedQuestions;
        if (!UserSession.getInstance(Application.getContext()).isLoggedIn()) {
            callback.onOwned(false);
            return;
        }
        ApiClientFactory.getApiClient(Application.getContext()).cloudPurchased()
                .enqueue(new Callback<Map<String, List<Item>>>() {
                    @Override
                    public void onResponse(Call<Map<String, List<Item>>> call, Response<Map<String, List<Item>>> response) {
                        if (question != ownedQuestions) {
                            return;
                        }
                        if (!response.isSuccessful() || response.body() == null) {
                            callback.onOwned(null);
                            return;
                        }
                        boolean found = false;
                        for (Item item : CollectionUtils.nullSafe(response.body().get(key))) {
                            found |= id.equals(item.id);
                        }
                        callback.onOwned(found);
                    }

                    @Override
                    public void onFailure(Call<Map<String, List<Item>>> call, Throwable t) {
                        if (question == ownedQuestions) {
                            callback.onOwned(null);
                        }
                    }
                });
    }

    void changed() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                setChanged();
                notifyObservers();
                onChanged();
            }
        });
    }

    /** After the observers heard a change, on the handler's thread. */
    void onChanged() {
    }
}
