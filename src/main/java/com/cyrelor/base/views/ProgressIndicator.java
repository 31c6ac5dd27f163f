package com.cyrelor.base.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A bar filled to the progress within the current motion segment, 0 to 1.
 */
public class ProgressIndicator extends View {
    private final Paint paint = new Paint();
    private float progress;
    private ValueAnimator animator;

    public ProgressIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
    }

    /**
     * A page starts loading, so the bar starts empty.
     */
    public void start() {
        setProgress(0, false);
    }

    /**
     * Slides to the value when animated, else sets it at once.
     */
    public void setProgress(float value, boolean animated) {
        if (animator != null) {
            animator.cancel();
        }
        if (!animated) {
            progress = value;
            invalidate();
            return;
        }
        animator = ValueAnimator.ofFloat(progress, value).setDuration(150);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(INVISIBLE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth() * progress, getHeight(), paint);
    }
}
