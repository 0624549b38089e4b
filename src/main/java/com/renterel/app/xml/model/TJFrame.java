/*
 * Holds one frame's number as raw text, parsed on read by truncating a float so "2.0" gives 2, and
 * its layers in a list created by the first addLayer call when none was set.
 */
package com.renterel.app.xml.model;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 *     帧的实体类
 * </p>
 */
public class TJFrame {
	/**
	 * 帧号
	 */
	private String frameNum;
	/**
	 * 所属帧的所有图层
	 */
	private List<TJLayer> tjLayers;

	public List<TJLayer> getTjLayers() {
		return tjLayers;
	}

	public void setTjLayers(List<TJLayer> tjLayers) {
		this.tjLayers = tjLayers;
	}

	public void addLayer(TJLayer tjLayer){
		if(tjLayers == null){
			tjLayers = new ArrayList<>();
		}
		tjLayers.add(tjLayer);
	}

	public int getFrameNum() {
		return (int)Float.parseFloat(frameNum);
	}

	public void setFrameNum(String frameNum) {
		this.frameNum = frameNum;
	}
}
