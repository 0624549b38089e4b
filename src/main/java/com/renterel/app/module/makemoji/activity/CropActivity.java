/*
 * Lets the user drag and pinch-zoom a picked image inside the sl_show frame, and returns the
 * framed area as a 720×720 image. initData loads the image named by the EXTRA_URI extra through
 * RxSchedulers. Only after the image arrives does onTouchEvent feed the scale and move detectors,
 * whose listeners update the shared scale and offset fields and move and scale the ImageView to
 * match. On the done button, cropBitmap reruns that same geometry from the fields to draw the
 * image into the output. The result leaves as a TJBitmap's info under EXTRA_RESULT_INFO.
 */
package com.renterel.app.module.makemoji.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import com.renterel.app.R;
import com.renterel.app.common.AbsBaseActivity;
import com.renterel.app.util.BitmapUtils;
import com.renterel.app.util.ImagePicker;
import com.renterel.app.util.LogReporter;
import com.renterel.app.rx.RxSchedulers;
import com.renterel.app.rx.SimpleSubscriber;
import com.welrodor.xcommon.gesture.MoveGestureDetector;
import com.welrodor.xcommon.tjbitmap.TJBitmap;

import rx.Observable;
import rx.Subscriber;

public class CropActivity extends AbsBaseActivity {
    public static String EXTRA_URI = "uri";
    /**
     * EXTRA_INFO and EXTRA_RESULT_INFO hold the same key, so a caller reading either one gets the
     * returned info.
     */
    public static String EXTRA_INFO = "info";
    public static String EXTRA_RESULT_INFO = "info";

    private ImageView imageView;
    /**
     * Fills every part of the output that the moved and scaled image does not cover.
     */
    private int backgroundColor = Color.WHITE;
    private Bitmap bitmap;

    /**
     * -1 in both coordinates means the view's starting position has not been recorded yet; the
     * first move or crop stores it, and every later move places the view relative to it.
     */
    private float startX = -1;
    private float startY = -1;

    /**
     * Total drag in screen pixels, added on top of startX/startY; cropBitmap adds the same values
     * so the output matches what is on screen.
     */
    private float offsetX;
    private float offsetY;
    /**
     * Zoom applied to the view around its center, kept within 0.1 to 10 by ScaleListener.
     */
    private float scale = 1;


    private MoveGestureDetector moveDetector;
    private ScaleGestureDetector scaleDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);
    }

    @Override
    protected void initData() {
        RxSchedulers.applySchedulers(new Observable.OnSubscribe<Bitmap>() {
            @Override
            public void call(Subscriber<? super Bitmap> o) {
                emitBitmap(o);
            }

            // Loads the image scaled, passes it through fitTo1080, and emits it as the single
            // onNext; no onCompleted is sent here.
            public void emitBitmap(Subscriber<? super Bitmap> subscriber) {
                Uri uri = getIntent().getParcelableExtra(EXTRA_URI);
                Bitmap temp = ImagePicker.loadScaledBitmap(uri);
                temp = BitmapUtils.fitTo1080(temp);
                subscriber.onNext(temp);
            }
        }).subscribe(new SimpleSubscriber<Bitmap>() {
            @Override
            public void onNext(Bitmap o) {
                showBitmap(o);
            }

            public void showBitmap(Bitmap temp) {
                // Setting this field is what lets onTouchEvent and cropBitmap run, since both read
                // it.
                bitmap = temp;
                imageView.setImageBitmap(bitmap);
                hideTouchBlocker();
            }
        });

        // The detectors exist from here on, but onTouchEvent does not reach them while bitmap is
        // still null.
        moveDetector = new MoveGestureDetector(getHostContext(), new MoveListener());
        scaleDetector = new ScaleGestureDetector(getHostContext(), new ScaleListener());
    }

    @Override
    protected void initViews() {
        // The touch blocker stays up from here until showBitmap runs after the image has loaded.
        showTouchBlocker();
        imageView = (ImageView) findViewById(R.id.iv_crop);
        bindButtons();
    }

    private void bindButtons() {
        findViewById(R.id.rl_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Renders the framed area at 720 pixels square; only the TJBitmap info goes back
                // in the Intent, not the bitmap itself.
                Bitmap bitmap = cropBitmap(720);
                if (bitmap != null) {
                    TJBitmap tjBitmap = new TJBitmap(getApplicationContext(), bitmap, 0);
                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_RESULT_INFO, tjBitmap.getInfo());
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
        findViewById(R.id.rl_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Rebuilds on a size×size canvas what the frame shows. It finds where the top-left of the
     * drawn image sits relative to the sl_show frame, converts that position and the
     * image-to-frame scale into output pixels, and draws the bitmap with one matrix.
     */
    private Bitmap cropBitmap(int size) {
        // remember the image view's original position on first use
        if (startX == -1 && startY == -1) {
            startX = imageView.getX();
            startY = imageView.getY();
        }
        float x, y, xScale, yScale;
        View v = findViewById(R.id.sl_show);
        // Width divided by height of the bitmap, compared below with the view's own ratio to tell
        // which side the fitted image fills.
        float h_w = (1 * bitmap.getWidth()) * 1.0f / bitmap.getHeight();
        // Frame pixels to output pixels; a 1000-wide frame with size 720 gives 0.72.
        float globalToLocalScale = (1 * size) * 1.0f / v.getWidth();
        //水平填充
        if (h_w > imageView.getWidth() * 1.0f / imageView.getHeight()) {
            // The bitmap is wider than the view, so it spans the full view width and is centered
            // vertically; the else branch spans the full height and centers horizontally.
            x = (startX - v.getX());
            // Adds the top gap. For example, a 1080×720 bitmap in a 1000×1000 view is drawn 666.7
            // high, so it starts 166.7 below the view's top.
            y = (startY + (imageView.getHeight() - (imageView.getWidth() / h_w)) / 2 - v.getY());
            // The view scales around its center, so the drawn image's edges shift by half its
            // drawn size times (1 - scale); at scale 2 on a 1000-wide image, x moves by -500.
            x += (imageView.getWidth() / 2) * (1 - scale);
            y += (imageView.getWidth() / h_w / 2) * (1 - scale);
            xScale = (bitmap.getWidth() * 1.0f) * (v.getWidth() * 1.0f / imageView.getWidth());
            // Output pixels per bitmap pixel at scale 1: a 1080-wide bitmap shown 1000 wide in a
            // 1000-wide frame with size 720 gives xScale 1080 and 720 / 1080 ≈ 0.667.
            yScale = (size * 1.0f) / xScale;
        } else {
            x = (startX + (imageView.getWidth() - (imageView.getHeight() * h_w)) / 2 - v.getX());
            y = (startY - v.getY());
            x += (imageView.getHeight() * h_w / 2) * (1 - scale);
            y += (imageView.getHeight() / 2) * (1 - scale);
            xScale = (bitmap.getHeight() * 1.0f) * (v.getHeight() * 1.0f / imageView.getHeight());
            yScale = (size * 1.0f) / xScale;
        }

        // Drag moves the view without scaling it, so the offsets are added unchanged, while the
        // zoom multiplies the bitmap scale.
        x += offsetX;
        y += offsetY;
        yScale *= scale;

        Matrix matrix = new Matrix();
        // Scales about the origin first and then translates by the frame-relative position in
        // output pixels, so the image's top-left lands where it appears in the frame.
        matrix.postScale(yScale, yScale, 0, 0);
        matrix.postTranslate(x * globalToLocalScale, y * globalToLocalScale);


        Bitmap dst = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dst);
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
        paint.setDither(true);

        canvas.drawColor(backgroundColor);
        canvas.drawBitmap(bitmap, matrix, paint);

        return dst;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are not consumed until the image has loaded.
        if (bitmap == null) {
            return false;
        }

        // Both detectors see every event, and the zoom they leave in scale is applied to the view
        // afterwards.
        scaleDetector.onTouchEvent(event);
        moveDetector.onTouchEvent(event);

        imageView.setScaleX(scale);
        imageView.setScaleY(scale);

        return true;
    }

    class MoveListener extends MoveGestureDetector.SimpleOnMoveGestureListener {

        @Override
        public boolean onMove(MoveGestureDetector detector) {
            // Records the start position on the first drag, using the same -1 sentinel as
            // cropBitmap.
            if (startX == -1 && startY == -1) {
                startX = imageView.getX();
                startY = imageView.getY();
            }
            // The focus delta is the movement since the previous event, so summing it gives the
            // total drag.
            PointF d = detector.getFocusDelta();
            LogReporter.recordAction("onMove" + d.x);
            offsetX += d.x;
            offsetY += d.y;
            imageView.setX(startX + offsetX);
            imageView.setY(startY + offsetY);
            return true;
        }
    }

    class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float v = detector.getScaleFactor();
            scale *= v;
            // For example, scale 8 with factor 1.5 gives 12, which is clamped to 10.
            scale = Math.max(0.1f, Math.min(scale, 10.0f));
            LogReporter.recordAction("onScale" + scale + ":" + v);
            return true;
        }
    }
}
