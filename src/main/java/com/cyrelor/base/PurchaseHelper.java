package com.cyrelor.base;

import android.os.Handler;

import com.cyrelor.base.billing.PurchaseCallback;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.net.models.ItemBundle;

/**
 * The purchase state of one bundle.
 */
public class PurchaseHelper extends Purchasable {

    /**
     * What the bundle needs from the screen that shows it.
     */
    public interface PurchaseListener {
        /** The user asked to buy or claim the bundle; the callback hears how it ended. */
        void onPurchaseRequested(PurchaseHelper helper, PurchaseCallback callback);

        void showAlreadyOwnedDialog();

        void showPurchaseError(Item bundle);
    }

    /** The bundle. */
    public final Item work;

    private PurchaseListener listener;

    public PurchaseHelper(int position, ItemBundle bundle, Handler handler) {
        super(handler);
        this.work = bundle;
    }

    public void setListener(PurchaseListener listener) {
        this.listener = listener;
    }

    /**
     * A bundle the signed-in user owns, as the backend's purchases say, gets the already-owned
     * dialog; any other is bought or claimed.
     */
    public void purchase() {
        isOwned("bundles", work.id, new OwnedCallback() {
            @Override
            public void onOwned(Boolean owned) {
                if (Boolean.TRUE.equals(owned) && listener != null) {
                    listener.showAlreadyOwnedDialog();
                } else {
                    requestPurchase();
                }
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
                    if (listener != null) {
                        listener.showPurchaseError(work);
                    }
                }
            });
        }
    }
}
