/*
 * Wraps a background layer and converts its stored center coordinates into pixels by multiplying
 * them by the factor. Size, angle and the other values come from LayerInfo.
 */
package com.renterel.app.xml.layer;

import android.graphics.Point;

import com.renterel.app.xml.model.TJBackgroudLayer;

public class BackgroundLayerInfo extends LayerInfo {

    public BackgroundLayerInfo(TJBackgroudLayer layer, float factor) {
        super(layer, factor);
    }

    /**
     * With a fresh layer and a factor of 1.0, pixel values equal the raw attribute values.
     */
    public BackgroundLayerInfo() {
        super(new TJBackgroudLayer(), 1.0f);
    }

    public TJBackgroudLayer getBackgroundLayer() {
        return (TJBackgroudLayer)getLayer();
    }

    /**
     * The cast truncates toward zero. For example, centerX "120.7" with factor 2 gives 241.4,
     * which becomes 241.
     */
    public int getCenterXPixels() {
        return (int)(Float.parseFloat(getBackgroundLayer().getCenterX()) *  factor);
    }

    public int getCenterYPixels() {
        return (int)(Float.parseFloat(getBackgroundLayer().getCenterY()) *  factor);
    }

    public Point getCenterPoint() {
        return new Point(getCenterXPixels(), getCenterYPixels());
    }
}
