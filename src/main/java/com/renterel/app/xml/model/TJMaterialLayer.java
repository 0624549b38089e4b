/*
 * Adds a material layer's face number, reference object and location to the common TJLayer
 * attributes, each an unparsed string. The location is read against the face number and reference
 * object that the class comment names as its anchor. Nothing here resolves them, and null means
 * the template gave no value.
 */
package com.renterel.app.xml.model;

/**
 * <p>
 *     素材图层: placed relative to a landmark (referenceObject) of face number n
 * </p>
 */
public class TJMaterialLayer extends TJLayer {
    private String faceNumber;
    private String referenceObject;
    private String locationX;
    private String locationY;

    public String getFaceNumber() {
        return faceNumber;
    }

    public void setFaceNumber(String faceNumber) {
        this.faceNumber = faceNumber;
    }

    public String getReferenceObject() {
        return referenceObject;
    }

    public void setReferenceObject(String referenceObject) {
        this.referenceObject = referenceObject;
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
