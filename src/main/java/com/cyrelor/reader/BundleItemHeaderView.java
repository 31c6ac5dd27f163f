package com.cyrelor.reader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.graphicpop.reader.asia.R;
import com.cyrelor.base.PurchaseHelper;
import com.cyrelor.base.views.WorkProgressButton;
import com.cyrelor.base.core.util.ImageUrls;
import com.cyrelor.base.net.models.ItemBundle;
import com.squareup.picasso.Picasso;

import java.util.Observable;
import java.util.Observer;

/**
 * The header above a bundle's items: its cover, name, description and the button that gets or
 * buys it. The button follows the bundle's purchase helper.
 */
public class BundleItemHeaderView extends LinearLayout implements Observer {

    private Button buyButton;
    private PurchaseHelper helper;

    public BundleItemHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bind(ItemBundle bundle, final PurchaseHelper helper) {
        ImageView coverView = (ImageView) findViewById(R.id.cover);
        int width = getResources().getDisplayMetrics().widthPixels;
        Picasso.with(getContext()).load(ImageUrls.pick(bundle.cover, 0.75, width)).into(coverView);
        coverView.setContentDescription(bundle.fullName);
        ((TextView) findViewById(R.id.name)).setText(bundle.name);
        ((TextView) findViewById(R.id.description)).setText(bundle.description);

        if (this.helper != null) {
            this.helper.deleteObserver(this);
        }
        this.helper = helper;
        helper.addObserver(this);
        buyButton = (Button) findViewById(R.id.buy_button);
        buyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                helper.purchase();
            }
        });
        update(helper, null);
    }

    /**
     * Get for a free bundle; otherwise the store's price, or Buy until the price is known.
     */
    @Override
    public void update(Observable observable, Object data) {
        WorkProgressButton.showOffer(buyButton, helper, helper.work.isFree());
    }
}
