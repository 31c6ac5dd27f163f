package com.cyrelor.base.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.cyrelor.base.elements.ContainerView;

import java.util.LinkedList;

/**
 * The page canvas. It lays the page's ContainerViews out in page units and draws them scaled to
 * the view, zoomed and panned. It takes every touch: a horizontal move past the touch slop is a
 * swipe, and any other touch ends in a link click or a tap. After each invalidate the next frame
 * is reported to the events listener while the view is not paused.
 */
public class RootView extends ViewGroup {

    public enum TouchState { IDLE, SWIPE_ACTIVE }

    public interface ControllerSettings {
        boolean isInteractive();

        void setInteractive(boolean interactive);
    }

    public interface EventsListener {
        /**
         * Called on the frame after an invalidate, so the page's sequence can advance.
         */
        void onPageChanged();

        void onLinkClicked(String url);
    }

    public interface InteractionListener {
        void onRootTouch(View v, MotionEvent event, TouchState state);

        boolean onTap(View v, MotionEvent event);

        /**
         * A swipe that pulls in what lies to the left: the finger moved right.
         */
        void onSwipeLeft();

        /**
         * A swipe that pulls in what lies to the right: the finger moved left.
         */
        void onSwipeRight();
    }

    /**
     * True when keys zoom and pan the page.
     */
    public boolean locked;

    private ControllerSettings controllerSettings;
    private EventsListener eventsListener;
    private InteractionListener interactionListener;
    private LinkedList<ContainerView> containers = new LinkedList<>();
    private int pageWidth;
    private int pageHeight;
    private boolean scalable;
    private boolean centered;
    private boolean paused;
    /**
     * 0 shows the page at its base scale, 1 fills the view with it.
     */
    private float zoom;
    private ValueAnimator zoomAnimator;
    private float panX;
    private float panY;
    private TouchState touchState = TouchState.IDLE;
    private float downX;
    private final int touchSlop;
    private boolean framePosted;
    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            framePosted = false;
            if (!paused && eventsListener != null) {
                eventsListener.onPageChanged();
            }
        }
    };

    public RootView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setControllerSettings(ControllerSettings settings) {
        this.controllerSettings = settings;
    }

    public void setEventsListener(EventsListener listener) {
        this.eventsListener = listener;
    }

    public void setInteractionListener(InteractionListener listener) {
        this.interactionListener = listener;
    }

    /**
     * A scalable page is fitted into the view; otherwise one page unit is one pixel.
     */
    public void setScalable(boolean scalable) {
        this.scalable = scalable;
    }

    /**
     * Sets the page size in page units and resets zoom and pan. A centred page sits in the middle
     * of the view, otherwise at its top left. Returns false, changing nothing, for an empty size.
     */
    public boolean setPageSize(int width, int height, boolean centered, boolean locked) {
        if (width <= 0 || height <= 0) {
            return false;
        }
        pageWidth = width;
        pageHeight = height;
        this.centered = centered;
        this.locked = locked;
        zoom = 0;
        panX = 0;
        panY = 0;
        return true;
    }

    public void setContainers(LinkedList<ContainerView> containers) {
        this.containers = containers;
    }

    /**
     * Replaces the shown views with the containers set last.
     */
    public void build() {
        removeAllViews();
        for (ContainerView view : containers) {
            addView(view);
        }
        invalidate();
    }

    public String getCurrentPageId() {
        return containers.isEmpty() ? null : containers.getFirst().pageId;
    }

    /**
     * True while zoomed, when part of the page is still out of view.
     */
    public boolean canGoForward() {
        return zoom > 0;
    }

    /**
     * Stops reporting frames.
     */
    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        invalidate();
    }

    /**
     * Takes the zoom state from before the change, as AbstractPlayerFragment.toggleZoom passes it,
     * and switches to the other one: false zooms in to fill the view, true zooms back out. Pan is
     * reset.
     */
    public void setZoomed(boolean wasZoomed, boolean animated) {
        if (zoomAnimator != null) {
            zoomAnimator.cancel();
        }
        panX = 0;
        panY = 0;
        zoomAnimator = ValueAnimator.ofFloat(zoom, wasZoomed ? 0 : 1).setDuration(animated ? 300 : 0);
        zoomAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                zoom = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        zoomAnimator.start();
    }

    /**
     * True once the view has panned as far as it goes toward the end of the reading direction
     * (right, or left when rightToLeft), so a further step there leaves the zoom instead.
     */
    public boolean atPanEnd(boolean rightToLeft) {
        return rightToLeft ? panX >= maxPan(pageWidth, getWidth()) : panX <= -maxPan(pageWidth, getWidth());
    }

    /**
     * Like atPanEnd, toward the start of the reading direction.
     */
    public boolean atPanStart(boolean rightToLeft) {
        return atPanEnd(!rightToLeft);
    }

    /**
     * Pans half a view toward the end of the reading direction.
     */
    public void panTowardEnd(boolean rightToLeft) {
        panBy(rightToLeft ? getWidth() / 2f : -getWidth() / 2f, 0);
    }

    /**
     * Pans half a view toward the start of the reading direction.
     */
    public void panTowardStart(boolean rightToLeft) {
        panTowardEnd(!rightToLeft);
    }

    public void panUp() {
        panBy(0, getHeight() / 2f);
    }

    public void panDown() {
        panBy(0, -getHeight() / 2f);
    }

    private void panBy(float dx, float dy) {
        float maxX = maxPan(pageWidth, getWidth());
        float maxY = maxPan(pageHeight, getHeight());
        panX = Math.max(-maxX, Math.min(maxX, panX + dx));
        panY = Math.max(-maxY, Math.min(maxY, panY + dy));
        invalidate();
    }

    /**
     * How far the scaled page reaches past the view on one side.
     */
    private float maxPan(int pageSize, int viewSize) {
        return Math.max(0, (pageSize * scale() - viewSize) / 2);
    }

    private float scale() {
        float fit = Math.min(getWidth() / (float) pageWidth, getHeight() / (float) pageHeight);
        float fill = Math.max(getWidth() / (float) pageWidth, getHeight() / (float) pageHeight);
        float base = scalable ? fit : 1;
        return base + (fill - base) * zoom;
    }

    private float originX(float scale) {
        return (centered ? (getWidth() - pageWidth * scale) / 2 : 0) + panX;
    }

    private float originY(float scale) {
        return (centered ? (getHeight() - pageHeight * scale) / 2 : 0) + panY;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        ContainerView.layoutChildren(this, pageWidth, pageHeight);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (pageWidth > 0) {
            float scale = scale();
            canvas.save();
            canvas.translate(originX(scale), originY(scale));
            canvas.scale(scale, scale);
            super.dispatchDraw(canvas);
            canvas.restore();
        }
    }

    /**
     * Also asks for a frame report. The View constructor may call this before frame is set.
     */
    @Override
    public void invalidate() {
        super.invalidate();
        if (frame != null && !framePosted) {
            framePosted = true;
            postOnAnimation(frame);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (controllerSettings != null && !controllerSettings.isInteractive()) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            touchState = TouchState.IDLE;
        } else if (action == MotionEvent.ACTION_MOVE && Math.abs(event.getX() - downX) > touchSlop) {
            touchState = TouchState.SWIPE_ACTIVE;
        }
        interactionListener.onRootTouch(this, event, touchState);

        if (action == MotionEvent.ACTION_UP) {
            if (touchState == TouchState.SWIPE_ACTIVE) {
                if (event.getX() > downX) {
                    interactionListener.onSwipeLeft();
                } else {
                    interactionListener.onSwipeRight();
                }
            } else {
                float scale = scale();
                String url = findLink(this, (event.getX() - originX(scale)) / scale,
                        (event.getY() - originY(scale)) / scale);
                if (url != null && eventsListener != null) {
                    eventsListener.onLinkClicked(url);
                } else {
                    interactionListener.onTap(this, event);
                }
            }
            touchState = TouchState.IDLE;
        }
        return true;
    }

    /**
     * The clickUrl of the topmost container under the point, given in parent units; offsets are
     * followed, scale and rotation are not.
     */
    private static String findLink(ViewGroup parent, float x, float y) {
        for (int i = parent.getChildCount() - 1; i >= 0; i--) {
            ContainerView child = (ContainerView) parent.getChildAt(i);
            float cx = x - child.getLeft() - child.getTranslationX();
            float cy = y - child.getTop() - child.getTranslationY();
            if (cx >= 0 && cy >= 0 && cx <= child.getWidth() && cy <= child.getHeight()) {
                String url = findLink(child, cx, cy);
                if (url == null) {
                    url = child.container.clickUrl;
                }
                if (url != null) {
                    return url;
                }
            }
        }
        return null;
    }
}
