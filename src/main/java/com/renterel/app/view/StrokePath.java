/*
 * Records one freehand stroke as a smoothed Path with its width and mode, and draws it in one of
 * three styles: a translucent colored mark for the screen, or solid black or white for the
 * foreground and background masks. All instances share one static Paint that applyPaint sets up
 * again before each draw, so drawing has to stay on one thread. Settings from one draw call last
 * only until the next call.
 */
package com.renterel.app.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

public class StrokePath {
	private PointF lastPoint;
	private float width = 20;
	private DrawMode mode = DrawMode.FOREGROUND;
	private Path path = new Path();
	
	/**
	 * Created on the first draw and shared by all strokes; each draw overwrites its width and
	 * transfer mode.
	 */
	private static Paint paint = null;
	private static PorterDuffXfermode eraserXfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
	
	/**
	 * MARK is the on-screen look, BCRESULT the background mask and FCRESULT the foreground mask,
	 * matching the three draw methods.
	 */
	private enum StrokeKind{
		MARK,
		BCRESULT,
		FCRESULT
	}
	
	public enum DrawMode{
		FOREGROUND,
		BACKGROUND,
		ERASER
	}

	private StrokePath(){
		
	}
	
	/**
	 * The only way to create a stroke; the first point becomes both the path start and the
	 * reference point for smoothing.
	 */
	public static StrokePath start(PointF p) {
		StrokePath line = new StrokePath();
		line.path.moveTo(p.x, p.y);
		line.lastPoint = p;
        return line;
    }
    
	/**
	 * A kept point adds a quadratic curve with the previous point as control and the midpoint as
	 * end; for example, last (0,0) and new (10,6) give control (0,0) and end (5,3). Points under 4
	 * units away on both axes add no curve but still become lastPoint, so slow movement in 3-unit
	 * steps adds no segments.
	 */
	public void lineTo(PointF p){
		float dx = Math.abs(p.x - lastPoint.x);
        float dy = Math.abs(p.y - lastPoint.y);
        if (dx >= 4 || dy >= 4) {
            this.path.quadTo(lastPoint.x, lastPoint.y, (p.x + lastPoint.x)/2 , (p.y + lastPoint.y)/2);
        }
    	lastPoint = p;
	}


	public void drawMark(Canvas canvas){
		applyPaint(StrokeKind.MARK);
		canvas.drawPath(path, paint);
	}
	
	public void drawBackgroundResult(Canvas canvas){
		applyPaint(StrokeKind.BCRESULT);
		canvas.drawPath(path, paint);
	}
	
	public void drawForegroundResult(Canvas canvas){
		applyPaint(StrokeKind.FCRESULT);
		canvas.drawPath(path, paint);
	}
	
	public void setMode(DrawMode mode){
		this.mode = mode;
	}
	
	public boolean isForeground(){
		return this.mode == DrawMode.FOREGROUND;
	}
	public boolean isBackground(){
		return this.mode == DrawMode.BACKGROUND;
	}

	public void setWidth(float width){
		this.width = width;
	}

	/**
	 * Under FOREGROUND the foreground mask draws white and the background mask black; BACKGROUND
	 * is the reverse. Marks use alpha 128. ERASER clears at 1.5 times the width for every kind, so
	 * a width of 20 clears a band 30 wide.
	 */
	private void applyPaint(StrokeKind kind){
		if(paint == null){
			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setDither(true);
			paint.setStyle(Paint.Style.STROKE); // 设置成空心
			paint.setStrokeJoin(Paint.Join.ROUND); //转角
			paint.setStrokeCap(Paint.Cap.ROUND); //拐角
		}
		switch(mode){
		case FOREGROUND:
			if(kind == StrokeKind.MARK){
				// Resetting the transfer mode undoes a CLEAR left on the shared paint by an
				// earlier eraser draw.
				paint.setXfermode(null);
				paint.setAntiAlias(true);
				paint.setDither(true);
				paint.setColor(Color.argb(128, 67, 252, 238));
				paint.setStrokeWidth(width);
			}else if(kind == StrokeKind.BCRESULT){
				paint.setXfermode(null);
				// Masks are drawn without anti-aliasing so their edges stay pure black or white.
				paint.setAntiAlias(false);
				paint.setColor(Color.BLACK);
				paint.setStrokeWidth(width);
			}else if(kind == StrokeKind.FCRESULT){
				paint.setXfermode(null);
				paint.setAntiAlias(false);
				paint.setColor(Color.WHITE);
				paint.setStrokeWidth(width);
			}
			break;
		case BACKGROUND:
			if(kind == StrokeKind.MARK){
				paint.setXfermode(null);
				paint.setAntiAlias(true);
				paint.setDither(true);
				paint.setColor(Color.argb(128, 255, 149, 68));
				paint.setStrokeWidth(width);
			}else if(kind == StrokeKind.BCRESULT){
				paint.setXfermode(null);
				paint.setAntiAlias(false);
				paint.setColor(Color.WHITE);
				paint.setStrokeWidth(width);
			}else if(kind == StrokeKind.FCRESULT){
				paint.setXfermode(null);
				paint.setAntiAlias(false);
				paint.setColor(Color.BLACK);
				paint.setStrokeWidth(width);
			}
			break;
		case ERASER:
			// Color does not matter under CLEAR; setColor in the other branches restores the
			// alpha.
			paint.setAlpha(0);
			paint.setXfermode(eraserXfermode);
			paint.setStrokeWidth(width * 1.5f);
			break;
		}
	}
}
