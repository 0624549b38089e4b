/*
 * Adds workspace placement, clamped scaling and sizes read from the layout params to the base
 * LayerView. scale passes every factor through limitScale, resizes around the same centre, then
 * calls onScaled with the factor actually used so subclasses can resize their content.
 */
package com.renterel.app.view.layer;

import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.renterel.app.util.DensityUtil;

/**
 * A layer of the make-moji workspace (LayerLayout). Its offset point is from the workspace's
 * centre, and the workspace handles all touches on it.
 */
public class LayerView extends com.renterel.app.view.LayerView {
    /**
     * No side of a layer is scaled down below this, in px.
     */
    private final int minSize;

    public LayerView(Context context) {
        super(context);
        // 20 dp in pixels, for example 60 px at density 3.
        minSize = DensityUtil.dpToPx(context, 20);
    }

    /**
     * Places the layer in a workspace of the given size, centred at offset, at width x height.
     */
    public void place(int workWidth, int workHeight, int width, int height, Point offset) {
        setLayerLayoutW(workWidth);
        setLayerLayoutH(workHeight);
        // The origin is the workspace centre, which makes offsets relative to the centre.
        setOriginPoint(new Point(workWidth / 2, workHeight / 2));
        setLayerLayoutParams(new ViewGroup.LayoutParams(width, height));
        // Set after the size, so the offset places the layer at its new size.
        setOffsetPoint(offset);
    }

    /**
     * Multiplies the size by scale, as far as limitScale lets it, keeping the centre.
     */
    public void scale(float scale) {
        scale = limitScale(scale);
        ViewGroup.LayoutParams lp = getLayerLayoutParams();
        lp.width = Math.round(lp.width * scale);
        // Each side is rounded on its own: 200 x 100 at 1.5 gives 300 x 150.
        lp.height = Math.round(lp.height * scale);
        setLayerLayoutParams(lp);
        setOffsetPoint(getOffsetPoint());
        onScaled(scale);
    }

    protected void onScaled(float scale) {
    }

    /**
     * Keeps the smaller side from going under the minimum size; growing is always let through.
     */
    protected float limitScale(float scale) {
        int side = Math.min(getLayerWidth(), getLayerHeight());
        if (scale < 1 && side * scale < minSize) {
            // Shrinks only as far as the minimum: with side 100, minimum 60 and scale 0.5 this
            // returns 0.6. A side already under the minimum returns 1, so the layer keeps its
            // size.
            return Math.min(1f, minSize * 1f / side);
        }
        return scale;
    }

    /**
     * Read from the layout params, which a scale changes at once, not from the last layout pass.
     */
    @Override
    public int getLayerWidth() {
        return getLayoutParams().width;
    }

    @Override
    public int getLayerHeight() {
        return getLayoutParams().height;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
