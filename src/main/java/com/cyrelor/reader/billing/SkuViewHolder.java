/*
 * Caches the three views of a view_sku_row row so BillingController can bind title, price and
 * button without repeated lookups.
 */
package com.cyrelor.reader.billing;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.graphicpop.reader.asia.R;

/**
 * One plan row: title, price and the subscribe button.
 */
public class SkuViewHolder extends RecyclerView.ViewHolder {
    /**
     * Package-private: BillingController reads these directly.
     */
    final TextView titleView;
    final TextView priceView;
    final Button button;

    public SkuViewHolder(View itemView) {
        super(itemView);
        titleView = (TextView) itemView.findViewById(R.id.sku_title);
        priceView = (TextView) itemView.findViewById(R.id.sku_price);
        button = (Button) itemView.findViewById(R.id.sku_button);
    }
}
