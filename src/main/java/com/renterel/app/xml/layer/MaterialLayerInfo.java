/*
 * Wraps a material layer: it parses the face number and reference object, and returns the location
 * without applying the factor.
 */
package com.renterel.app.xml.layer;

import android.graphics.Point;

import com.renterel.app.xml.model.TJMaterialLayer;

public class MaterialLayerInfo extends LayerInfo {

    public MaterialLayerInfo(TJMaterialLayer layer, float factor) {
        super(layer, factor);
    }

    public MaterialLayerInfo() {
        super(new TJMaterialLayer(), 1.0f);
    }

    public TJMaterialLayer getMaterialLayer() {
        return (TJMaterialLayer)getLayer();
    }

    /**
     * Parsed as a float and then truncated, so "3.0" gives 3.
     */
    public int getFaceNumber() {
        return (int)Float.parseFloat(getMaterialLayer().getFaceNumber());
    }

    /**
     * Must be whole-number text, unlike the face number.
     */
    public int getReferenceObject() {
        return Integer.parseInt(getMaterialLayer().getReferenceObject());
    }

    // Location is returned unscaled, unlike the face layer's location
    public Point getLocationPoint() {
        // Each coordinate is truncated toward zero on its own, so (12.9, -3.7) becomes (12, -3).
        float x = Float.parseFloat(getMaterialLayer().getLocationX());
        float y = Float.parseFloat(getMaterialLayer().getLocationY());
        return new Point((int)x, (int)y);
    }
}
