/*
 * Snapshot of a photo view's geometry and zoom: four rectangles, a center point, the current and
 * minimum zoom, and the scale type, all visible within the package.
 */
package com.renterel.app.view.photoview;

import android.graphics.PointF;
import android.graphics.RectF;
import android.widget.ImageView;

public class PhotoViewState {
    RectF baseRect = new RectF();
    RectF drawRect = new RectF();
    RectF clipRect = new RectF();
    RectF contentRect = new RectF();
    float zoom;
    ImageView.ScaleType scaleType;
    float minZoom;
    PointF center = new PointF();

    /**
     * Copies each rectangle and the center into this object's own instances with set(), so later
     * changes to the caller's objects leave the snapshot unchanged.
     */
    public PhotoViewState(RectF newBaseRect, RectF newDrawRect, RectF newClipRect, RectF newContentRect, PointF newCenter, float newZoom, float newMinZoom, ImageView.ScaleType newScaleType) {
        baseRect.set(newBaseRect);
        drawRect.set(newDrawRect);
        clipRect.set(newClipRect);
        zoom = newZoom;
        scaleType = newScaleType;
        minZoom = newMinZoom;
        contentRect.set(newContentRect);
        center.set(newCenter);
    }
}
