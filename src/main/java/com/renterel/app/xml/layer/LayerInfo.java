/*
 * Base wrapper that pairs a parsed layer with a pixel factor. It re-parses the layer's string
 * attributes on every call, with no caching.
 */
package com.renterel.app.xml.layer;

import com.renterel.app.xml.model.TJLayer;

public class LayerInfo {
    private TJLayer layer;
    /**
     * Subclasses read this factor directly to convert raw coordinates to pixels.
     */
    float factor = 1.0f;

    public LayerInfo(TJLayer layer, float factor) {
        this.layer = layer;
        this.factor = factor;
    }

    public TJLayer getLayer() {
        return this.layer;
    }

    /**
     * Applies both the factor and the layer's own scale. For example, width "100" with factor 2
     * and scale "0.5" gives 100.
     */
    public int getScaledWidth() {
        return (int) (Float.parseFloat(this.layer.getWidth()) *  factor * getScale());
    }

    public int getScaledHeight() {
        return (int) (Float.parseFloat(this.layer.getHeight()) *  factor * getScale());
    }

    public float getScale() {
        return Float.parseFloat(this.layer.getScale());
    }

    public String getTitle() {
        return this.layer.getTitle();
    }

    /**
     * Integer.parseInt accepts only whole-number text, so a value such as "1.0" throws
     * NumberFormatException.
     */
    public int getImageType() {
        return Integer.parseInt(this.layer.getImageType());
    }

    public float getAngle() {
        return Float.parseFloat(this.layer.getAngle());
    }

    /**
     * Treats the stored angle as radians. For example, 1.5708 converts to about 90 degrees.
     */
    public float getAngleDegrees() {
        return (float)(getAngle() / Math.PI * 180);
    }

}
