/*
 * Runs a native brush that edits a matte. initialParameters converts the base and overlay bitmaps,
 * and optionally an alpha bitmap, into int pixel arrays. It passes them to native code with the
 * base width and height, then rebuilds the returned array as a bitmap. The later painting, radius,
 * clear-flag, save and undo calls send no image data and pass straight to static natives, so that
 * state is not tied to a Java instance. Every returned array is rebuilt at the size recorded by
 * the last initialParameters call, so that call must come first.
 */
package com.garvenor.imageprocessingkit.oldkits;

import android.graphics.Bitmap;

// matte and paint brush
public class AlphaMagicBrush {
	
	static{
		// Loaded in the static initializer so every native method resolves before any instance
		// method can run.
		System.loadLibrary("ImageProcessingKits");
	}

	/**
	 * Recorded from the base bitmap and used to rebuild every returned buffer; zero until
	 * initialParameters runs.
	 */
	private int mImageWidth = 0;
	private int mImageHeight = 0;

	/**
	 * Returns null before any pixel conversion if the base has zero width or height; addAlpha goes
	 * to native code unchanged.
	 */
	public Bitmap initialParameters(Bitmap base,Bitmap overlay,int addAlpha){
		mImageWidth = base.getWidth();
		mImageHeight = base.getHeight();
		if(isMatteIllegal()) return null;
		int[] baseBuff = OpencvUtil.BitmapToIntArray(base);
		int[] overlayBuff = OpencvUtil.BitmapToIntArray(overlay);
		int[] matteBuff = initAlphaMagicBrushNative(mImageWidth, mImageHeight, baseBuff, overlayBuff, addAlpha);
		Bitmap matte = getResultBitmapFromBuff(matteBuff);
		// Only a hint to the VM, made after several full-image int arrays have gone out of use.
		System.gc();
		return matte;
	}
	
	/**
	 * The result is rebuilt at the base size whatever the sizes of the alpha or overlay bitmaps.
	 */
	public Bitmap initialParameters(Bitmap base, Bitmap alpha,Bitmap overlay,int addAlpha) {
		mImageWidth = base.getWidth();
		mImageHeight = base.getHeight();
		if(isMatteIllegal()) return null;
		int[] baseBuff = OpencvUtil.BitmapToIntArray(base);
		int[] alphaBuff = OpencvUtil.BitmapToIntArray(alpha);
		int[] overlayBuff = OpencvUtil.BitmapToIntArray(overlay);
		int[] matteBuff = initAlphaMagicBrushNative(mImageWidth, mImageHeight,
				baseBuff, alphaBuff, overlayBuff,addAlpha);
		Bitmap matte = getResultBitmapFromBuff(matteBuff);
		System.gc();
		return matte;
	}

	/**
	 * release mat.
	 */
	public void releaseParameters() {
		releaseAlphaMagicBrushNative();
	}
	
	/**
	 * painting at image coord x,y
	 */
	public void painting(int pointX, int pointY) {
		paintingAlphaNative(pointX, pointY);
	}

	/**
	 * set brush radius.
	 */
	public void setRadius(int radius) {
		setRadiusNative(radius);
	}

	/**
	 * true - reduce pixels current affected. false - add pixels current affected
	 */
	public void setClearBrushFlag(boolean isClearBrush) {
		// The native flag takes an int, so true maps to 1 and false to 0.
		if (isClearBrush)
			setClearBrushFlagNative(1);
		else
			setClearBrushFlagNative(0);
	}

	/**
	 * save current operation
	 */
	public void saveCurrentOperation() {
		pushCurrentMatInBufferNative();
	}

	/**
	 * undo last painting
	 */
	public Bitmap undo() {
		// A null buffer from native code yields a null bitmap, not an exception.
		int[] buff = undoNative();
		return getResultBitmapFromBuff(buff);
	}

	/**
	 * @return current matte image
	 */
	public Bitmap getMatteImage() {
		int[] buff = getMatteMatNative();
		return getResultBitmapFromBuff(buff);
	}
	
	public Bitmap getMatteAlphaImage() {
		int[] buff = getMatteAlphaMatNative();
		return getResultBitmapFromBuff(buff);
	}

	public Bitmap getMatteChangingAlphaImage() {
		int[] buff = getChangingAlphaMatNative();
		return getResultBitmapFromBuff(buff);
	}
	
	//------------------------private tool----------------------------------
	// true while no image size has been set
	private boolean isMatteIllegal() {
		// A zero in either width or height counts, for example a 0x480 base.
		return (mImageWidth == 0 || mImageHeight == 0);
	}

	private Bitmap getResultBitmapFromBuff(int[] buff) {
		if (buff == null)
			return null;
		// Uses the recorded base size, so a 640x480 session always yields a 640x480 bitmap from
		// whatever array native code returns.
		Bitmap result = OpencvUtil.IntArrayToBitmap(mImageWidth, mImageHeight, buff);
		return result;
	}
	
	//--------------------------native------------------------------
	private static native int[] initAlphaMagicBrushNative(int mImageWidth,int mImageHeight,int[] baseByte,int[] overlayByte,int addAlpha);
	private static native void releaseAlphaMagicBrushNative();
	private static native int[] initAlphaMagicBrushNative(int mImageWidth,int mImageHeight,int[] baseByte,int[] alphaByte,int[] overlayByte,int addAlpha);
	private static native void setRadiusNative(int radius);
	private static native void setClearBrushFlagNative(int mFlag);
	private static native void paintingAlphaNative(int x,int y);
	private static native void pushCurrentMatInBufferNative();
	private static native int[] undoNative();
	private static native int[] getMatteMatNative();
	private static native int[] getMatteAlphaMatNative();
	private static native int[] getChangingAlphaMatNative();
}
