/*
 * Holds one face template's attributes as raw strings and converts them on read. Sizes, frame time
 * and frame count are parsed as floats and truncated to int, transparency and face count are
 * compared with fixed strings, and color goes through Color.parseColor. Frames are kept in
 * insertion order in a list created on first use; getBaseFrame picks one by the 1-based editFrame,
 * and getFrameNumList gathers each frame's parsed number.
 */
package com.renterel.app.xml.model;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 *     脸信息实体类
 * </p>
 */
public class TJFace {
    /**
     * 版本号
     */
    private String version;
    /**
     * 模板宽度
     */
    private String width;
    /**
     * 模板高度
     */
    private String height;
    /**
     * 是否透明
     */
    private String transparency;
    /**
     * 色值
     */
    private String color;
    /**
     * 播放速度
     */
    private String frameTime;
    /**
     * 总帧数
     */
    private String frameNum;
    /**
     * 当前编辑帧
     */
    private String editFrame;
    /**
     * 脸的数量
     */
    private String faceCount;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getWidth() {
        // Parsing through float accepts decimal text: "320.7" gives 320 after truncation. Null or
        // non-numeric text makes Float.parseFloat throw.
        return (int) Float.parseFloat(width);
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public int getHeight() {
        return (int) Float.parseFloat(height);
    }

    public void setHeight(String height) {
        this.height = height;
    }

    /**
     * Any value other than exactly "0", including null, counts as transparent.
     */
    public boolean getTransparency() {
        return !"0".equals(transparency);
    }

    public void setTransparency(String transparency) {
        this.transparency = transparency;
    }

    public int getColor() {
        return Color.parseColor(color);
    }

    public void setColor(String color) {
        this.color = color;
    }

    public int getFrameTime() {
        return (int) Float.parseFloat(frameTime);
    }

    public void setFrameTime(String frameTime) {
        this.frameTime = frameTime;
    }

    public int getFrameNum() {
        return (int) Float.parseFloat(frameNum);
    }

    public void setFrameNum(String frameNum) {
        this.frameNum = frameNum;
    }

    public String getEditFrame() {
        return editFrame;
    }

    public void setEditFrame(String editFrame) {
        this.editFrame = editFrame;
    }

    /**
     * Only the exact string "2" means two faces; null, "1" or "2.0" all give false.
     */
    public boolean isDoubleFace() {
        return "2".equals(faceCount);
    }

    public void setFaceCount(String faceCount) {
        this.faceCount = faceCount;
    }

    private List<TJFrame> tjFrames;

    public List<TJFrame> getTjFrames() {
        return tjFrames;
    }

    public void setTjFrames(List<TJFrame> tjFrames) {
        this.tjFrames = tjFrames;
    }

    public void addFrame(TJFrame tjFrame){
        if(tjFrames == null){
            tjFrames = new ArrayList<>();
        }
        tjFrames.add(tjFrame);
    }

    public TJFrame getFirstFrame(){
        // Throws if no frame exists yet: the list stays null until addFrame or setTjFrames runs,
        // and an empty list has no index 0.
        return tjFrames.get(0);
    }

    public TJFrame getBaseFrame(){
        // editFrame is 1-based, so "3" selects index 2; unlike the float parsing above,
        // Integer.parseInt rejects "3.0".
        return tjFrames.get(Integer.parseInt(getEditFrame()) - 1);
    }

    /**
     * Result order matches tjFrames; throws if no frame list was ever set.
     */
    public List<Integer> getFrameNumList(){
        List<Integer> frameNums = new ArrayList<>();
        for(TJFrame tjFrame : tjFrames){
            frameNums.add(tjFrame.getFrameNum());
        }
        return frameNums;
    }
}
