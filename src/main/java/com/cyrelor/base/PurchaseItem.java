package com.cyrelor.base;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.cyrelor.base.assets.AssetProvider;
import com.cyrelor.base.assets.DownloadManager;
import com.cyrelor.base.billing.PurchaseCallback;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.store.download.WorkDownload;
import com.cyrelor.base.store.model.Ownership;
import com.cyrelor.base.user.UserSession;
import com.cyrelor.reader.ReaderActivity;

import java.util.Observable;
import java.util.Observer;

/**
 * The purchase and download state of one work.
 */
public class PurchaseItem extends Purchasable implements Observer, DownloadManager.DownloadListener {

    /**
     * What the item needs from the screen that shows it.
     */
    public interface ItemListener {
        /** The user asked to buy or claim the work; the callback hears how it ended. */
        void onPurchaseRequested(PurchaseItem item, PurchaseCallback callback);

        void showPurchaseError(Work work);

        /** The backend refused the work's package with this HTTP status (0 for no reply). */
        void showSubscriptionError(Work work, int code);

        /** A signed-out user asked for the work. */
        default void showSignUpIfNeeded(String workId) {
        }

        /** The item's state changed. */
        default void onWorkChanged(Work work) {
        }
    }

    public final Work work;
    /** The download store's status for the work: running, the shared complete one, or null. */
    public AssetProvider.Status status;
    /** The signed-in user owns (or has claimed) the work, as the backend's purchases say. */
    public boolean owned;

    private final Context context;
    private ItemListener listener;
    private WorkDownload download;

    public PurchaseItem(Context context, Handler handler, int position, Work work) {
        super(handler);
        this.context = context;
        this.work = work;
        refresh();
    }

    public void setListener(ItemListener listener) {
        this.listener = listener;
    }

    /**
     * Reads the download store and, for a signed-in user, the backend's purchases again.
     */
    public void refresh() {
        watch(DownloadManager.getInstance().getStatus(work.id));
        if (status != null) {
            download = new WorkDownload(isDownloaded(), packageUrl());
        }
        loadOwnership();
        changed();
    }

    /** Stops listening; the download itself goes on in the store. */
    public void release() {
        if (status != null) {
            status.deleteObserver(this);
        }
        listener = null;
        deleteObservers();
    }

    public Ownership getOwnership() {
        return new Ownership(owned);
    }

    /** Null until the work has been stored, is being stored or has been removed. */
    public WorkDownload getDownload() {
        return download;
    }

    /** After the store removed the work. */
    public void clearDownload() {
        watch(null);
        download = new WorkDownload(false, null);
        changed();
    }

    public boolean isDownloaded() {
        return status != null && status.getState() == AssetProvider.Status.State.COMPLETE;
    }

    public boolean isDownloading() {
        return status != null && !isDownloaded();
    }

    /**
     * The button's action: a stored work gives the reader's intent; any other is bought, claimed
     * or downloaded as purchaseOrDownload says, and gives null.
     */
    public Intent readOrGet() {
        if (isDownloaded()) {
            return ReaderActivity.createIntent(context, work.id, work.rightToLeft);
        }
        purchaseOrDownload();
        return null;
    }

    /**
     * The button's action short of reading: a signed-out user is offered sign-up, an owned work
     * downloads, any other is bought or claimed first and then downloads.
     */
    public void purchaseOrDownload() {
        if (status != null) {
            return;
        }
        if (!UserSession.getInstance(context).isLoggedIn()) {
            if (listener != null) {
                listener.showSignUpIfNeeded(work.id);
            }
        } else if (owned) {
            download();
        } else if (listener != null) {
            listener.onPurchaseRequested(this, new PurchaseCallback() {
                @Override
                public void onPurchased() {
                    loadOwnership();
                    download();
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

    private void download() {
        watch(DownloadManager.getInstance().download(work, this));
        download = new WorkDownload(false, packageUrl());
        changed();
    }

    @Override
    public void onDownloadFailed(Work work, int code) {
        if (listener != null) {
            listener.showSubscriptionError(work, code);
        }
    }

    /**
     * Hears the running status; once it ends, the store's own status (complete or none) is taken.
     */
    @Override
    public void update(Observable observable, Object data) {
        AssetProvider.Status current = DownloadManager.getInstance().getStatus(work.id);
        if (current != status) {
            watch(current);
            download = current == null ? null : new WorkDownload(isDownloaded(), packageUrl());
        }
        changed();
    }

    private void watch(AssetProvider.Status next) {
        if (status != null) {
            status.deleteObserver(this);
        }
        status = next;
        // The shared complete status never changes, so it is not observed.
        if (status != null && status != AssetProvider.Status.complete) {
            status.addObserver(this);
        }
    }

    private void loadOwnership() {
        isOwned("works", work.id, new OwnedCallback() {
            @Override
            public void onOwned(Boolean found) {
                if (found != null) {
                    owned = found;
                    changed();
                }
            }
        });
    }

    private String packageUrl() {
        return Application.settings.getBaseUrl() + "works/" + work.id + "/package";
    }

    @Override
    void onChanged() {
        if (listener != null) {
            listener.onWorkChanged(work);
        }
    }
}
