/*
 * Overlay frame that mirrors its children when the reading direction changes, swapping each
 * child's LEFT horizontal gravity for RIGHT and the reverse.
 */
package com.cyrelor.base.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

/**
 * The overlay above the page. Its children are placed for left-to-right reading; a
 * right-to-left work mirrors their horizontal gravity.
 */
public class ReaderHud extends FrameLayout {
    private boolean rightToLeft;

    public ReaderHud(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRightToLeft(boolean rightToLeft) {
        // Each call swaps the gravities, so without this early return a repeated true would flip
        // the children back.
        if (this.rightToLeft == rightToLeft) {
            return;
        }
        this.rightToLeft = rightToLeft;
        for (int i = 0; i < getChildCount(); i++) {
            LayoutParams params = (LayoutParams) getChildAt(i).getLayoutParams();
            int horizontal = params.gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
            // Centred, fill or unset horizontal gravity is kept. Bits outside the mask survive, so
            // TOP|LEFT becomes TOP|RIGHT.
            if (horizontal == Gravity.LEFT || horizontal == Gravity.RIGHT) {
                params.gravity = (params.gravity & ~Gravity.HORIZONTAL_GRAVITY_MASK)
                        | (horizontal == Gravity.LEFT ? Gravity.RIGHT : Gravity.LEFT);
            }
        }
        // Editing the params in place does not trigger a layout on its own.
        requestLayout();
    }
}
