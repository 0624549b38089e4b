/*
 * Records finger strokes as StrokePath objects tagged foreground, background or eraser, and shows
 * them as translucent marks on this transparent view. Touch points are mapped through the scale
 * and offset from setTransform before they join a stroke. Finished strokes sit in a list that undo
 * pops from and that the two export methods replay as black-and-white masks, cut to a rectangle
 * and scaled to a requested size. onSizeChanged must run before onDraw, because it creates the
 * offscreen bitmap that each frame is drawn into.
 */
package com.renterel.app.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.renterel.app.R;
import com.renterel.app.view.StrokePath.DrawMode;

import java.util.ArrayList;

@SuppressLint("ClickableViewAccessibility")
public class LineView extends View {
	/**
	 * Width given to each new stroke at ACTION_DOWN; setTransform resets it to 20 / scale.
	 */
	private float brushSize = 20;
	private PointF touchPoint;
	/**
	 * Set when a second finger goes down; the current stroke then stops growing and is dropped at
	 * ACTION_UP instead of being saved.
	 */
	private boolean multiTouch = false;
	
	/**
	 * Stroke under the finger right now, or null between gestures; it is drawn each frame but
	 * joins paths only at ACTION_UP.
	 */
	private StrokePath currentPath = null;
	private ArrayList<StrokePath> paths;

	/**
	 * Offscreen layer that onDraw clears and repaints with every stroke before copying it to the
	 * screen, so eraser strokes using CLEAR remove marks from this bitmap only.
	 */
	private Bitmap bitmap = null; 
    private Canvas bitmapCanvas = null;  
	private Paint paint = null;
	private int viewWidth,viewHeight;
	
	private float scale = 1.0f;
	private PointF offset = new PointF(0, 0);
	private DrawMode drawMode = DrawMode.BACKGROUND;
	
	public LineView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		paths = new ArrayList<StrokePath>();
		this.setBackgroundColor(Color.TRANSPARENT);
	}

	public LineView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LineView(Context context) {
		this(context, null, 0);

	}
	
	/**
	 * Example: scale 2 with translate (100, 50) maps a touch at (300, 250) to (100, 100) and sets
	 * brushSize to 10. Strokes already recorded keep their width.
	 */
	public void setTransform(float scale, float translateX, float translateY){
		this.scale = scale;
		this.brushSize = 20 / this.scale;
		this.offset.x = translateX;
		this.offset.y = translateY;
	}
	public void setForegroundMode(){
		this.drawMode = DrawMode.FOREGROUND;
	}
	public void setBackgroundMode(){
		this.drawMode = DrawMode.BACKGROUND;
	}
	public void setEraserMode(){
		this.drawMode = DrawMode.ERASER;
	}
	/**
	 * Eraser strokes count toward neither this check nor hasForegroundPaths.
	 */
	public boolean hasBackgroundPaths(){
		if(paths.size() == 0){
			return false;
		}
		for(StrokePath path : paths){
			if(path.isBackground()){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns Toast_8 when only foreground strokes exist and Toast_9 when only background ones
	 * exist. It returns Toast_7 when the list is empty, when both kinds exist, or when neither
	 * does, as with eraser strokes only.
	 */
	public int getStatusTextId(){
		int id = R.string.Toast_7;
		if(paths.size() == 0){
			id = R.string.Toast_7;						
		} else{
			if(!hasBackgroundPaths() && hasForegroundPaths()){
				id = R.string.Toast_8;
			}else if(!hasForegroundPaths() && hasBackgroundPaths()){
				id = R.string.Toast_9;
			}
		}
		return id;
	}

	public boolean hasForegroundPaths(){
		if(paths.size() == 0){
			return false;
		}
		for(StrokePath path : paths){
			if(path.isForeground()){
				return true;
			}
		}
		return false;
	}
	/**
	 * Removes the most recently finished stroke and leaves the in-progress one alone; with an
	 * empty list it only redraws.
	 */
	public void undo(){
		if(paths.size() > 0 && paths != null){
			paths.remove(paths.size() - 1);
		}
		invalidate();
	}
	/**
	 * The count includes eraser strokes.
	 */
	public int getFinishedPaths(){
		return paths.size();
	}
	
	
	/**
	 * Replays every finished stroke on black: foreground strokes white, background strokes black,
	 * eraser strokes cleared to transparent. rect is in view pixels and must lie inside the view,
	 * otherwise the crop throws; the crop is then scaled to outSize.
	 */
	public Bitmap exportForeground(RectF rect, PointF outSize){
		Bitmap resultBitmap = null;
		try {
			Bitmap fullBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888); // 画替换效果
			Canvas resultCanvas = new Canvas(fullBitmap);
			resultCanvas.drawColor(Color.BLACK);
			for(StrokePath path : paths){
				path.drawForegroundResult(resultCanvas);
			}
			Bitmap temp = Bitmap.createBitmap(fullBitmap, (int)rect.left, (int)rect.top, (int)rect.width(), (int)rect.height(), null, false);
			resultBitmap = Bitmap.createScaledBitmap(temp, (int) outSize.x, (int) outSize.y, true);
			fullBitmap.recycle();
			temp.recycle();
		} catch (NullPointerException e) {
			resultBitmap = null;
		}
		return resultBitmap;
	}
	/**
	 * Same steps as exportForeground with the colors swapped: background strokes white, foreground
	 * strokes black. Exceptions are not caught here and reach the caller.
	 */
	public Bitmap exportBackground(RectF rect, PointF outSize){
		Bitmap fullBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888); // 画替换效果
		Canvas resultCanvas = new Canvas(fullBitmap);
		resultCanvas.drawColor(Color.BLACK);
		for(StrokePath path : paths){
			path.drawBackgroundResult(resultCanvas);
		}
		Bitmap temp = Bitmap.createBitmap(fullBitmap, (int)rect.left, (int)rect.top, (int)rect.width(), (int)rect.height(), null, false);
		Bitmap resultBitmap = Bitmap.createScaledBitmap(temp, (int) outSize.x, (int) outSize.y, true);
		fullBitmap.recycle();
		temp.recycle();
		return resultBitmap;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Maps the raw view coordinate back through the transform as (x - offset.x) / scale.
		touchPoint = new PointF((event.getX() - offset.x) / scale, (event.getY() - offset.y) / scale);
		switch(event.getActionMasked()){
		case MotionEvent.ACTION_DOWN:
			multiTouch = false;
			currentPath = StrokePath.start(touchPoint);
			currentPath.setMode(drawMode);
			currentPath.setWidth(brushSize);
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			if (currentPath != null && !multiTouch) {
				currentPath.lineTo(touchPoint);
				// Asks for a redraw 40 ms later instead of immediately on each move event.
				postInvalidateDelayed(40);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (currentPath != null && !multiTouch) {
				// The lift point is added before the stroke is stored.
				currentPath.lineTo(touchPoint);
				paths.add(currentPath);
			}
			multiTouch = false;
			currentPath = null;
			invalidate();
			break;
		// ACTION_POINTER_UP is not handled, so the flag stays set until the last finger lifts.
		case MotionEvent.ACTION_POINTER_DOWN:
			multiTouch = true;
			break;
		}
		// Returning true keeps the rest of each gesture coming to this view.
		return true;
	}
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {		
		super.onSizeChanged(w, h, oldw, oldh);
		// The layer is rebuilt at the new size, so marks drawn into it before are gone until
		// onDraw replays the strokes.
		bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888); // 画笔效果
		bitmapCanvas = new Canvas(bitmap);		
		paint = new Paint(); 
	    paint.setAntiAlias(true);
	    paint.setDither(true);
	}
	@Override
	protected void onDraw(Canvas canvas) {
		// Clearing first makes each frame a full replay, so undo and eraser strokes show on the
		// next redraw.
		bitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		viewWidth = this.getWidth();
		viewHeight = this.getHeight();
		if(paths.size() >= 0){
			for(StrokePath path : paths){
				path.drawMark(bitmapCanvas);
			}
		}
		if(currentPath != null){
			currentPath.drawMark(bitmapCanvas);
		}
        canvas.drawBitmap(bitmap, 0, 0, paint);
	}
}
