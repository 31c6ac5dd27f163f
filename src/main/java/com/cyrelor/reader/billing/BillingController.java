package com.cyrelor.reader.billing;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.graphicpop.reader.asia.R;
import com.cyrelor.base.Application;
import com.cyrelor.reader.adapters.SkuListAdapter;
import com.cyrelor.reader.models.SkuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates and binds the plan rows of a SkuListAdapter, starts the purchase flow of a plan, and hears
 * how it ended.
 */
public class BillingController {

    /**
     * The SKU ids offered, by SKU type.
     */
    public interface SkuSource {
        List<String> getSkuIds(String skuType);
    }

    private final BillingConnection connection;
    private final BillingContract.BillingHost host;

    /**
     * The adapter asks this controller for its rows.
     */
    public BillingController(SkuListAdapter adapter, BillingConnection connection, BillingContract.BillingHost host) {
        this.connection = connection;
        this.host = host;
    }

    /**
     * Only subscriptions are offered: the subscription SKUs of the settings.
     */
    public SkuSource getSkuSource() {
        return new SkuSource() {
            @Override
            public List<String> getSkuIds(String skuType) {
                List<String> ids = new ArrayList<>();
                if (BillingClient.SkuType.SUBS.equals(skuType)) {
                    for (int i = 1; i <= 3; i++) {
                        ids.add(Application.settings.getSubscriptionSku(i));
                    }
                }
                return ids;
            }
        };
    }

    public SkuViewHolder createViewHolder(ViewGroup parent, int viewType) {
        return new SkuViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_sku_row, parent, false));
    }

    /**
     * An owned plan shows as subscribed; any other plan's button starts its purchase flow.
     */
    public void bindViewHolder(final SkuItem sku, SkuViewHolder holder) {
        holder.titleView.setText(sku.details.getTitle());
        holder.priceView.setText(sku.details.getPrice());
        holder.button.setText(sku.owned ? R.string.subscribed_label : R.string.subscribe_button_label);
        holder.button.setEnabled(!sku.owned);
        holder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(sku.details).build();
                connection.getBillingClient().launchBillingFlow(host.getActivity(), params);
            }
        });
    }

    /**
     * A flow that ends with a purchase hands over to the host; a cancelled or failed one leaves
     * the plans as they are.
     */
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null && !purchases.isEmpty()) {
            host.onBillingReady();
        }
    }
}
