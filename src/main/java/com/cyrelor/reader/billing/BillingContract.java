package com.cyrelor.reader.billing;

import android.app.Activity;

/**
 * What the subscription screen needs from the fragment hosting it.
 */
public interface BillingContract {

    interface BillingHost {
        /**
         * A purchase has gone through: the host moves on.
         */
        void onBillingReady();

        /**
         * The activity the purchase flow is started from.
         */
        Activity getActivity();
    }
}
