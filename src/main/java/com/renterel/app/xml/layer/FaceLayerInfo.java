/*
 * Wraps a face layer and turns its string attributes into numbers. Face width and location are
 * scaled by the factor.
 */
package com.renterel.app.xml.layer;

import android.graphics.Point;

import com.renterel.app.xml.model.TJFaceLayer;

public class FaceLayerInfo extends LayerInfo {

    public FaceLayerInfo(TJFaceLayer layer, float factor) {
        super(layer, factor);
    }

    public FaceLayerInfo() {
        super(new TJFaceLayer(), 1.0f);
    }

    public TJFaceLayer getFaceLayer() {
        return (TJFaceLayer)getLayer();
    }

    /**
     * The value is parsed as a float and then truncated, so "2.0" is accepted and gives 2.
     */
    public int getFaceNumber() {
        return (int)Float.parseFloat(getFaceLayer().getFaceNumber());
    }

    /**
     * For example, faceWidth "80" with factor 1.5 gives 120 pixels.
     */
    public int getFaceWidthPixels() {
        return (int)(Float.parseFloat(getFaceLayer().getFaceWidth()) *  factor);
    }

    public int getLocationXPixels() {
        return (int)(Float.parseFloat(getFaceLayer().getLocationX()) *  factor);
    }

    public int getLocationYPixels() {
        return (int)(Float.parseFloat(getFaceLayer().getLocationY()) *  factor);
    }

    /**
     * Both coordinates are already multiplied by the factor here, so callers receive pixel
     * positions.
     */
    public Point getLocationPoint() {
        return new Point(getLocationXPixels(), getLocationYPixels());
    }
}
