/*
 * Base record for template layers: plain getters and setters over the node name and the attributes
 * every layer shares (title, image type, angle, scale, width and height). Values stay strings
 * exactly as stored, and any unset one reads back as null, so numeric use needs parsing by the
 * caller. Subclasses add the fields that are particular to each layer kind.
 */
package com.renterel.app.xml.model;

/**
 * <p>
 *     图层的实体类: the node name and the attributes every template layer has, as raw strings
 * </p>
 */
public class TJLayer {
    private String nodeName;
    private String title;
    private String imageType;
    private String angle;
    private String scale;
    private String width;
    private String height;

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImageType() {
        return imageType;
    }

    public void setImageType(String imageType) {
        this.imageType = imageType;
    }

    public String getAngle() {
        return angle;
    }

    public void setAngle(String angle) {
        this.angle = angle;
    }

    public String getScale() {
        return scale;
    }

    public void setScale(String scale) {
        this.scale = scale;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }
}
