/*
 * Drives a native blending engine. The base image and the blend layer are each sent once as int
 * pixel arrays with their sizes. After that, scale, rotate, translate, alpha and blend-mode calls
 * are forwarded as static native calls, mostly without image data. Results return as int arrays
 * and are rebuilt at one of two recorded sizes: the show image at base size, the blend alpha and
 * result images at blend size. So initBase and initBlend must run before the matching getters.
 * getHQBlend is a separate one-shot path that uses neither recorded size.
 */
package com.garvenor.imageprocessingkit.oldkits;

import android.graphics.Bitmap;

import com.garvenor.imageprocessingkit.util.ImagePackage;

/**
 *	do some image blend 
 */
public class ImageBlender {
	
	static{
		System.loadLibrary("ImageProcessingKits");
	}
	
	//图片的基本信息
	private int mBaseWidth = 0;
	/**
	 * Base size set by initBase and read only by getBaseSizeBitmapFromBuff; zero before initBase
	 * runs.
	 */
	private int mBaseHeight = 0;
	
	/**
	 * Blend size set by initBlend and used for the blend alpha and every blend result getter.
	 */
	private int mBlendWidth = 0;
	private int mBlendHeight = 0;

	/**
	 * Sends the full base pixel array and size once; later calls refer to it only through native
	 * state.
	 */
	public void initBase(Bitmap base){
		mBaseWidth = base.getWidth();
		mBaseHeight = base.getHeight();
		int[] baseByte = OpencvUtil.BitmapToIntArray(base);
		initBaseNative(mBaseWidth, mBaseHeight, baseByte);
	}
	
	/**
	 * fitScale goes to native code unchanged together with the blend pixels and the blend size.
	 */
	public void initBlend(Bitmap blend,float fitScale){
		mBlendWidth = blend.getWidth();
		mBlendHeight = blend.getHeight();
		int[] blendBtye = OpencvUtil.BitmapToIntArray(blend);
		initBlendNative(mBlendWidth, mBlendHeight, blendBtye, fitScale);
	}
	
	public void releaseParameter(){
		releaseParameterNative();
	}
	
	/**
	 * The value is passed as-is; getBlenderScale reads the current native scale back.
	 */
	public void blenderScale(float scale){
		blenderScaleNative(scale);
	}
	
	public void blenderRotate(float rotateAngle){
		blenderRotateNative(rotateAngle);
	}
	
	/**
	 * Takes int offsets, unlike scale and rotate, which take floats; getBlenderTranslateX and
	 * getBlenderTranslateY read them back.
	 */
	public void blenderTranslate(int viewtranslateX,int viewTranslateY){
		blenderTranslateNative(viewtranslateX, viewTranslateY);
	}
	
	public void copyBlendAlpha(Bitmap blendAlphaImage){
		// Only the pixel array is sent, with no width or height alongside it.
		int[] alphaBuff = OpencvUtil.BitmapToIntArray(blendAlphaImage);
		copyBlendAlpha(alphaBuff);
	}
	
	public void changingBlendAlpha(Bitmap alphaImage){
		int[] alphaBuff = OpencvUtil.BitmapToIntArray(alphaImage);
		// Like copyBlendAlpha, only the converted array goes to native code, through a different
		// native entry.
		changingBlendAlphaNative(alphaBuff);
	}
	
	public float getBlenderScale(){
		// Each getter returns the native value directly, with no caching on the Java side.
		return getBlenderScaleNative();
	}

	public int getBlenderTranslateX(){
		return getBlenderTranslateXNative();
	}
	
	public int getBlenderTranslateY(){
		return getBlenderTranslateYNative();
	}
	
	public Bitmap getBlendAlphaImage(){
		int[] buff = getBlendAlphaImageNative();
		// Rebuilt at blend size, so initBlend must have recorded it; a null buffer yields null.
		return getBlendSizeBitmapFromBuff(buff);
	}
	
	public Bitmap getShowImage(){
		int[] buff = getShowImageNative();
		// The only result rebuilt at base size, so it depends on initBase rather than initBlend.
		return getBaseSizeBitmapFromBuff(buff);
	}
	
	public Bitmap getBlendResultImage(){
		int[] buff = getBlendResultImageNative();
		return getBlendSizeBitmapFromBuff(buff);
	}

	public Bitmap getBlendResultRGBImage(){
		int[] buff = getBlendResultRGBImageNative();
		// The RGB and alpha results use the same blend-size rebuild as the full result, differing
		// only in which native array they read.
		return getBlendSizeBitmapFromBuff(buff);
	}

	public Bitmap getBlendResultAplhaImage(){
		int[] buff = getBlendResultAplhaImageNative();
		return getBlendSizeBitmapFromBuff(buff);
	}
	
	/************-----------------------blend mode-----------------------------***********/
	public void normal(){
		// Each mode method makes one native call with no arguments and returns nothing, so its
		// output is reachable only through the image getters.
		normalNative();
	}
	
	public void darken(){
		darkenNative();
	}
	
	public void lighten(){
		lightenNative();
	}
	
	public void mltiply(){
		mltiplyNative();
	}
	
	public void colorBurn(){
		colorBurnNative();
	}
	
	public void linerBurn(){
		linerBurnNative();
	}
	
	public void screen(){
		screenNative();
	}
	
	public void colorDodge(){
		colorDodgeNative();
	}
	
	public void linearDodge(){
		linearDodgeNative();
	}
	
	public void overlay(){
		overlayNative();
	}
	
	public void softLight(){
		softLightNative();
	}
	
	public void hardLight(){
		hardLightNative();
	}
	
	public void vivdLight(){
		vivdLightNative();
	}
	
	public void linearLight(){
		linearLightNative();
	}

	public void pinLight(){
		pinLightNative();
	}

	public void difference(){
		differenceNative();
	}
	
	public void exclusion(){
		exclusionNative();
	}
	
	/******************************------------High Quality Blend mode-----------************************/
	public Bitmap getHQBlend(Bitmap base,Bitmap blend,int type){
		// Wraps both bitmaps in ImagePackage, calls the native overload of the same name, and
		// unwraps the returned package with getBitmap. No recorded size or earlier init call is
		// involved.
		return getHQBlend(new ImagePackage(base),new ImagePackage(blend),type).getBitmap();
	}
	
	/************------------------tool--------------------------****************/
	private Bitmap getBaseSizeBitmapFromBuff(int[] buff) {
		if (buff == null)
			return null;
		// A null buffer returns null before any conversion; otherwise it is sized by the last
		// initBase call.
		Bitmap result = OpencvUtil.IntArrayToBitmap(mBaseWidth, mBaseHeight, buff);
		return result;
	}
	
	private Bitmap getBlendSizeBitmapFromBuff(int[] buff) {
		if (buff == null)
			return null;
		// Sized by the last initBlend call, so the result of a 300x200 blend layer comes back as
		// 300x200 even over a larger base.
		Bitmap result = OpencvUtil.IntArrayToBitmap(mBlendWidth, mBlendHeight, buff);
		return result;
	}
	
	/***********-----------------native------------------************************/
	private static native void initBaseNative(int mWidth,int mHeight,int[] baseBuff);
	private static native void initBlendNative(int mWidth,int mHeight,int[] blendByte,float fitScale);
	private static native void blenderScaleNative(float totalScale);
	private static native void blenderRotateNative(float totalAngle);
	private static native void blenderTranslateNative(int viewTranslateX,int viewTranslateY);
	private static native void copyBlendAlpha(int[] alphaByte);
	private static native void changingBlendAlphaNative(int[] alphaByte);
	private static native void releaseParameterNative();	
	
	private static native void normalNative();
	private static native void darkenNative();
	private static native void lightenNative();
	private static native void mltiplyNative();
	private static native void colorBurnNative();
	private static native void linerBurnNative();
	private static native void screenNative();
	private static native void colorDodgeNative();
	private static native void linearDodgeNative();
	private static native void overlayNative();
	private static native void softLightNative();
	private static native void hardLightNative();
	private static native void vivdLightNative();
	private static native void linearLightNative();
	private static native void pinLightNative();
	private static native void differenceNative();
	private static native void exclusionNative();
	
	private static native int[] getBlendAlphaImageNative();
	private static native int[] getShowImageNative();
	private static native int[] getBlendResultImageNative();
	private static native int[] getBlendResultRGBImageNative();
	private static native int[] getBlendResultAplhaImageNative();
	
	private static native float getBlenderScaleNative();
	private static native int getBlenderTranslateXNative();
	private static native int getBlenderTranslateYNative();
	
	/**
	 * Takes and returns ImagePackage objects instead of int arrays, so no width or height is
	 * passed separately.
	 */
	private static native ImagePackage getHQBlend(ImagePackage base,ImagePackage blend,int type);
	
}
