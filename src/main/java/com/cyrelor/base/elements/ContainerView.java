package com.cyrelor.base.elements;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.ViewGroup;

import com.cyrelor.base.script.Container;
import com.cyrelor.base.script.ImageElement;

import java.util.Map;

/**
 * Draws one script Container, in page units: its frame is the parent's inset by the margins, then
 * moved by offset, scaled, rotated and faded; it fills with its background, draws its image and
 * strokes its border, and holds a ContainerView for each child.
 */
public class ContainerView extends ViewGroup {

    public final Container container;
    /**
     * The page the view belongs to, which RootView reports as its current page.
     */
    public final String pageId;
    private final Bitmap image;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final RectF imageRect = new RectF();

    /**
     * images holds the decoded image assets by name.
     */
    public ContainerView(Context context, String pageId, Container container, Map<String, Bitmap> images) {
        super(context);
        this.container = container;
        this.pageId = pageId;
        this.image = container instanceof ImageElement ? images.get(((ImageElement) container).src) : null;
        setWillNotDraw(false);
        setTranslationX(container.offset.x);
        setTranslationY(container.offset.y);
        setScaleX(container.scale.x);
        setScaleY(container.scale.y);
        setRotation(container.rotation.z);
        setAlpha(container.opacity);
        for (Container child : container.children) {
            addView(new ContainerView(context, pageId, child, images));
        }
    }

    /**
     * Lays out every child of parent, all ContainerViews, in a width x height frame inset by each
     * child's margins.
     */
    public static void layoutChildren(ViewGroup parent, int width, int height) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            ContainerView child = (ContainerView) parent.getChildAt(i);
            Container.Rect margin = child.container.margin;
            int left = Math.round(margin.left);
            int top = Math.round(margin.top);
            int right = Math.max(left, width - Math.round(margin.right));
            int bottom = Math.max(top, height - Math.round(margin.bottom));
            child.measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY));
            child.layout(left, top, right, bottom);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutChildren(this, r - l, b - t);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        rect.set(0, 0, getWidth(), getHeight());
        float radius = container.border != null ? container.border.radius : 0;
        if (container.background != null) {
            setColor(container.background);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRoundRect(rect, radius, radius, paint);
        }
        if (image != null) {
            ImageElement element = (ImageElement) container;
            // "fill" stretches the image over the frame; otherwise it keeps its pixel size times
            // the scale value, placed at imageOffset.
            if ("fill".equals(element.imageScale.mode)) {
                imageRect.set(rect);
            } else {
                imageRect.set(element.imageOffset.x, element.imageOffset.y,
                        element.imageOffset.x + image.getWidth() * element.imageScale.value,
                        element.imageOffset.y + image.getHeight() * element.imageScale.value);
            }
            canvas.drawBitmap(image, null, imageRect, null);
        }
        if (container.border != null && container.border.thickness > 0) {
            setColor(container.border);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(container.border.thickness);
            canvas.drawRoundRect(rect, radius, radius, paint);
        }
    }

    /**
     * A gradient runs from start to end, both given as fractions of the frame, and is drawn
     * opaque.
     */
    private void setColor(Container.Color2 color) {
        paint.setColor(color.color);
        paint.setShader(null);
        Container.Gradient gradient = color.gradient;
        if (gradient != null && gradient.stops.size() > 1) {
            int[] colors = new int[gradient.stops.size()];
            float[] positions = new float[colors.length];
            for (int i = 0; i < colors.length; i++) {
                colors[i] = gradient.stops.get(i).color;
                positions[i] = gradient.stops.get(i).position;
            }
            paint.setColor(Color.BLACK);
            paint.setShader(new LinearGradient(gradient.start.x * getWidth(), gradient.start.y * getHeight(),
                    gradient.end.x * getWidth(), gradient.end.y * getHeight(), colors, positions,
                    Shader.TileMode.CLAMP));
        }
    }
}
