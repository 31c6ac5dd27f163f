package com.cyrelor.base.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

import com.cyrelor.base.Purchasable;
import com.cyrelor.base.PurchaseItem;
import com.cyrelor.base.R;

import java.util.Observable;
import java.util.Observer;

/**
 * The button of a work: Get (free), the price or Buy (paid), Download (owned), Downloading with a
 * progress bar along its bottom, Read once stored. It follows the PurchaseItem set as its
 * controller; the view holding it passes clicks on to readOrGet.
 */
public class WorkProgressButton extends Button implements Observer {
    private final Paint progressPaint = new Paint();
    private PurchaseItem controller;

    public WorkProgressButton(Context context) {
        this(context, null);
    }

    public WorkProgressButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public WorkProgressButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        progressPaint.setColor(0xFF2E7D32);
    }

    public void setController(PurchaseItem controller) {
        if (this.controller != null) {
            this.controller.deleteObserver(this);
        }
        this.controller = controller;
        if (controller != null) {
            controller.addObserver(this);
        }
        update(controller, null);
    }

    public PurchaseItem getController() {
        return controller;
    }

    @Override
    public void update(Observable observable, Object data) {
        setEnabled(true);
        if (controller == null) {
            setText(null);
        } else if (controller.isDownloaded()) {
            setText(R.string.work_button_read);
        } else if (controller.isDownloading()) {
            setText(R.string.work_button_downloading);
        } else if (controller.owned) {
            setText(R.string.work_button_download);
        } else {
            showOffer(this, controller, controller.work.isFree());
        }
        invalidate();
    }

    /**
     * Get for a free item; otherwise the store's price, or Buy until the price is known, and no
     * click once the IAB loader failed.
     */
    public static void showOffer(Button button, Purchasable item, boolean free) {
        button.setEnabled(true);
        if (free) {
            button.setText(R.string.work_button_get);
        } else {
            button.setText(item.price != null ? item.price : button.getContext().getString(R.string.work_button_buy));
            button.setEnabled(!item.iabFailed);
        }
    }

    /**
     * Read opens the reader; otherwise the controller gets, buys or downloads the work.
     */
    public void readOrGet() {
        Intent intent = controller == null ? null : controller.readOrGet();
        if (intent != null) {
            getContext().startActivity(intent);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (controller != null && controller.isDownloading()) {
            float height = 4 * getResources().getDisplayMetrics().density;
            canvas.drawRect(0, getHeight() - height, getWidth() * controller.status.getProgress(), getHeight(),
                    progressPaint);
        }
    }
}
