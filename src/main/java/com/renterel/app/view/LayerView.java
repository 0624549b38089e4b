/*
 * A movable image layer: a RelativeLayout holding a FrameLayout that carries the selection border,
 * with a full-size ImageView inside showing the bitmap. The layer is placed by centering it at
 * originPoint plus offsetPoint. It is resized through applyScale, which keeps width tied to height
 * by widthRatio. A status toggles the border and calls the onChoose/onReset hooks for subclasses.
 * Touches on an unlocked layer go to a GestureDetector that reports single taps with the layer's
 * index; locked layers leave touches to default handling.
 */
package com.renterel.app.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.renterel.app.R;
import com.welrodor.xcommon.utils.CommonUtil;

public class LayerView extends RelativeLayout {

    private Context context;
    private String tag = "LayerView";

    Bitmap bitmap;
    ImageView imageView;
    protected FrameLayout frame;
    /**
     * Width divided by height, used by applyScale to derive the width from the new height.
     */
    float widthRatio;
    /**
     * applyScale caps the layer height at four times this value.
     */
    protected int baseWidth;
    protected int baseHeight;
    private int index;
    /**
     * Center offset from originPoint in parent pixels; the Point object itself is stored, so
     * changes to it by callers affect it directly.
     */
    Point offsetPoint = new Point(0, 0);
    /**
     * Must be set before any positioning call, since centerAt reads it without a null check.
     */
    Point originPoint;
    int alpha = 255;
    private LayerChangeListener changeListener;
    private LayerCallback callback;
    private GestureDetector gestureDetector;
    private SingleTapListener tapListener;
    /**
     * Border margin in pixels around the frame, converted from dp once in initViews; the
     * layer-size accessors subtract it twice per axis.
     */
    private int margin = 0;
    private LayerStatus status = LayerStatus.NONE;
    private boolean invert = false;

    /**
     * @see (0.0 ~ 1.0)
     */
    public float getTransparency(){
        // Maps 0..255 alpha to 0..1; for example, 127 gives about 0.498.
        return alpha / 255f;

    }

    /**
     * @param transparency (0.0 ~ 1.0)
     */
    public void setTransparency(float transparency){
        // The cast truncates: 0.5 gives 127, not 128.
        setLayerAlpha((int)(transparency * 255));
    }

    /**
     * @see (0 ~ 255)
     */
    public int getLayerAlpha() {
        return alpha;
    }

    /**
     * @param alpha (0 ~ 255)
     */
    public void setLayerAlpha(int alpha) {
        this.alpha = alpha;
        // ImageView.setAlpha(int) sets the image's 0..255 alpha, so the image fades but the border
        // frame does not.
        this.imageView.setAlpha(alpha);
    }

    public Point getOffsetPoint() {
        return offsetPoint;
    }

    public void setOffsetPoint(Point offsetPoint) {
        this.offsetPoint = offsetPoint;
        // Repositions at once, so originPoint and layout params must already be set.
        centerAt(offsetPoint);
    }

    public void setLayerCallback(LayerCallback callback) {
        this.callback = callback;
    }

    public void setLayerLayoutW(int layerLayoutW) {
        this.baseWidth = layerLayoutW;
    }

    public void setLayerLayoutH(int layerLayoutH) {
        this.baseHeight = layerLayoutH;
    }

    public void setWidthRatio(float widthRatio) {
        this.widthRatio = widthRatio;
    }

    public void setOriginPoint(Point originPoint) {
        this.originPoint = originPoint;
    }

    public void setOnSingleTapListener(SingleTapListener l) {
        this.tapListener = l;
        // The detector is created only here, so an unlocked layer must get a tap listener before
        // it receives touches; onTouchEvent uses the detector without a null check.
        gestureDetector = new GestureDetector(context, new TapGestureListener());
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public LayerView(Context context) {
        super(context);
        initViews(context);
    }

    public LayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public LayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    public boolean isInvert() {
        return invert;
    }

    public void setInvert(boolean invert) {
        this.invert = invert;
        if (this.invert) {
            // Mirrors horizontally by flipping the view's x scale; the image and border flip
            // together.
            this.setScaleX(-1f);

        } else {
            this.setScaleX(1f);
        }
    }

    public LayerStatus getStatus() {
        return status;
    }

    public void setStatus(LayerStatus status) {
        this.status = status;
        // NONE and LOCK look the same, with no border, and both call onReset; CHOOSE and FRAME
        // both show the border, but only CHOOSE calls onChoose.
        switch (status) {
            case NONE: {
                clearBorder();
                onReset();

            }
            break;
            case CHOOSE: {
                showBorder();
                onChoose();

            }
            break;
            case LOCK: {
                clearBorder();
                onReset();
            }
            break;
            case FRAME: {
                showBorder();
                onReset();
            }
            break;
        }
    }

    public void showBorder() {
        frame.setBackgroundResource(R.drawable.choose_layer_boader);

    }

    public void clearBorder() {
        frame.setBackgroundDrawable(null);
    }

    public void onChoose() {

    }

    public void onReset() {

    }

    public ImageView getImageView() {
        return imageView;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public enum LayerStatus {
        NONE, CHOOSE, LOCK, FRAME
    }


    private void initViews(Context context) {
        this.context = context;
        margin = CommonUtil.dip2px(context,margin);
        frame = new FrameLayout(this.context);
        // The frame fills this view less the margin on each side, and the image fills the frame,
        // stretched by FIT_XY.
        LayoutParams frameLp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        frameLp.setMargins(margin, margin, margin, margin);
        frame.setLayoutParams(frameLp);
        imageView = new ImageView(this.context);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        LayoutParams imageLp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(imageLp);
        frame.addView(imageView);
        addView(frame);
    }

    public void setImageBitmap(Bitmap v) {
        this.imageView.setImageBitmap(v);
        bitmap = v;
    }

    public void applyScale(float scale) {
        // getLayerLayoutParams subtracts the margin from the live params and setLayerLayoutParams
        // adds it back, so the two must be paired. Height 300 and scale 1.5 give 450; with
        // baseWidth 100 the cap is 400, and a widthRatio of 0.75 then makes the width 300. The
        // layer is then recentered on the same offset.
        ViewGroup.LayoutParams lp = getLayerLayoutParams();
        int newHeight = (int) (lp.height * scale);
        if (newHeight > baseWidth * 4) {
            newHeight = baseWidth * 4;
        }
        int newWidth = (int) (widthRatio * newHeight);
        lp.height = newHeight;
        lp.width = newWidth;
        setLayerLayoutParams(lp);
        centerAt(offsetPoint);
    }

    private void centerAt(Point center) {
        int viewWidth = getLayoutParams().width;
        int viewHeight = getLayoutParams().height;
        // Origin (540, 960), offset (0, 0), width 200 and height 100 place the top-left corner at
        // (440, 910).
        int x = originPoint.x + center.x - (viewWidth / 2);
        int y = originPoint.y + center.y - (viewHeight / 2);
        setX(x);
        setY(y);

    }

    public void setOnLayerChangeListener(LayerChangeListener listener) {
        this.changeListener = listener;
    }

    public LayerChangeListener getOnLayerChangeListener() {
        return changeListener;
    }

    protected void onRotationEnd() {

    }

    /**
     * LayerView may add border frame which contains the real image view.
     */
    public ViewGroup.LayoutParams getLayerLayoutParams() {
        // Returns the live params object, modified in place, not a copy.
        ViewGroup.LayoutParams lp = super.getLayoutParams();
        if (lp != null) {
            lp.width -= margin * 2;
            lp.height -= margin * 2;
        }
        return lp;
    }

    public void setLayerLayoutParams(ViewGroup.LayoutParams lp) {
        lp.width += margin * 2;
        lp.height += margin * 2;
        super.setLayoutParams(lp);
    }

    public int getLayerWidth() {
        return getWidth() - margin * 2;
    }

    public int getLayerHeight() {
        return getHeight() - margin * 2;
    }

    /**
     * Ratio of the layer width to the bitmap width.
     */
    public float getScale(){
        // Needs a bitmap to be set, and uses the laid-out width, so the value only holds after
        // layout.
        return getLayerWidth() * 1f / getBitmap().getWidth();
    }

    /**
     * @param scale ratio of the layer width to the bitmap width
     */
    public void setScale(float scale){
        // Turns an absolute scale into a relative factor: a 200 px layer over a 400 px bitmap is
        // 0.5, so setScale(1) calls applyScale(2).
        applyScale(scale / getScale());
    }


    class TapGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (tapListener != null) {
                tapListener.onSingleTap(index);
            }
            return super.onSingleTapUp(e);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Unlocked layers consume every event and feed the tap detector; locked ones fall back to
        // RelativeLayout's default handling.
        if (status != LayerStatus.LOCK) {
            Log.i(tag, "gus onTouchEvent: " + this.toString());
            gestureDetector.onTouchEvent(event);
            return true;
        }

        return super.onTouchEvent(event);
    }

    interface SingleTapListener {

        void onSingleTap(int index);
    }

    public interface LayerChangeListener {
        void onTouchDown();

        void onTouchMove();

        void onTouchUp();
    }
}
