/*
 * Keeps the user's subscriptions in one list guarded by the controller's lock and answers two
 * questions from it: whether any subscription is valid, and which downloaded works a valid
 * subscription covers. setSubscriptions replaces the whole list while addSubscription appends, so
 * a later setSubscriptions drops anything added before.
 */
package com.cyrelor.base.managers;

import com.cyrelor.base.assets.DownloadManager;
import com.cyrelor.base.core.util.IdUtils;
import com.cyrelor.base.net.models.SubscriptionItem;
import com.cyrelor.base.net.models.UserSubscription;
import com.cyrelor.base.net.models.Work;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The user's subscriptions: the backend's list plus those found in the store.
 */
public class SessionController {
    private final List<UserSubscription> subscriptions = new ArrayList<>();

    public synchronized void setSubscriptions(List<UserSubscription> list) {
        subscriptions.clear();
        if (list != null) {
            subscriptions.addAll(list);
        }
    }

    public synchronized void addSubscription(UserSubscription subscription) {
        // Duplicates are judged by UserSubscription.equals, so adding an equal subscription twice
        // keeps one entry.
        if (!subscriptions.contains(subscription)) {
            subscriptions.add(subscription);
        }
    }

    public synchronized boolean isSubscribed() {
        for (UserSubscription subscription : subscriptions) {
            if (subscription.isValid) {
                return true;
            }
        }
        return false;
    }

    /**
     * Raw ids of the downloaded works that a valid subscription includes.
     */
    public synchronized List<String> getWorkIds() {
        List<String> ids = new LinkedList<>();
        for (Work work : DownloadManager.getInstance().getDownloadedWorks()) {
            for (SubscriptionItem item : work.subscriptions) {
                for (UserSubscription subscription : subscriptions) {
                    // A work qualifies when any of its subscription items has the same id as a
                    // valid subscription; the contains check keeps each raw id once even when
                    // several items or subscriptions match.
                    if (subscription.isValid && item.id != null && item.id.equals(subscription.subscription)
                            && !ids.contains(IdUtils.toRawId(work.id))) {
                        ids.add(IdUtils.toRawId(work.id));
                    }
                }
            }
        }
        return ids;
    }
}
