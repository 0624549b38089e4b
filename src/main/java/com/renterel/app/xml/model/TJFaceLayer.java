/*
 * Adds a face layer's face number, width and location to the common TJLayer attributes, all kept
 * as unparsed strings. Nothing here converts or checks them, so callers must parse them and handle
 * null for any attribute a template leaves out.
 */
package com.renterel.app.xml.model;

/**
 * <p>
 *     人脸图层: where face number n goes and how wide it is
 * </p>
 */
public class TJFaceLayer extends TJLayer {
    private String faceWidth;
    private String faceNumber;
    private String locationX;
    private String locationY;

    public String getFaceWidth() {
        return faceWidth;
    }

    public void setFaceWidth(String faceWidth) {
        this.faceWidth = faceWidth;
    }

    public String getFaceNumber() {
        return faceNumber;
    }

    public void setFaceNumber(String faceNumber) {
        this.faceNumber = faceNumber;
    }

    public String getLocationX() {
        return locationX;
    }

    public void setLocationX(String locationX) {
        this.locationX = locationX;
    }

    public String getLocationY() {
        return locationY;
    }

    public void setLocationY(String locationY) {
        this.locationY = locationY;
    }
}
