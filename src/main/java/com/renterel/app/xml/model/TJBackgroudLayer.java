/*
 * Holds a background layer's centre coordinates, as the raw strings read from a template, on top
 * of the common TJLayer attributes.
 */
package com.renterel.app.xml.model;

/**
 * <p>
 *     背景图层: a layer placed by its centre
 * </p>
 */
public class TJBackgroudLayer extends TJLayer {
    private String centerX;
    private String centerY;

    public String getCenterX() {
        return centerX;
    }

    public void setCenterX(String centerX) {
        this.centerX = centerX;
    }

    public String getCenterY() {
        return centerY;
    }

    public void setCenterY(String centerY) {
        this.centerY = centerY;
    }
}
