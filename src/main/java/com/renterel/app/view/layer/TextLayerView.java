/*
 * Builds a text layer from two stacked TextViews in the inherited frame: a stroked outline copy
 * added first, so it draws beneath, and the filled text on top. setText writes both views, and
 * onScaled multiplies the shared pixel text size and applies it to both, so the outline keeps
 * matching the glyphs. The colours are also kept in fields, so the getters report what was last
 * set; the text starts black and the outline transparent.
 */
package com.renterel.app.view.layer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renterel.app.util.DensityUtil;

/**
 * A text layer: the text over its background colour, with an outline drawn by a stroked copy of
 * the text behind it. The text size follows the layer's scale.
 */
public class TextLayerView extends LayerView {
    private TextView textView;
    private TextView outlineView;
    /**
     * Text size in pixels, 32dp at first; createTextView reads it, so it must be set before the
     * two views are made.
     */
    private float textSize;
    private int textColor;
    private int backgroundColor = Color.TRANSPARENT;
    private int outlineColor;

    public TextLayerView(Context context) {
        super(context);
        textSize = DensityUtil.dpToPx(context, 32);
        outlineView = createTextView(context);
        // The stroke style makes this view paint only the glyph edges, 3dp wide, so its colour
        // shows as a rim round the filled copy drawn over it.
        outlineView.getPaint().setStyle(Paint.Style.STROKE);
        outlineView.getPaint().setStrokeWidth(DensityUtil.dpToPx(context, 3));
        textView = createTextView(context);
        // Added first, the outline view draws beneath the text view.
        frame.addView(outlineView);
        frame.addView(textView);
        setTextColor(Color.BLACK);
        setOutlineColor(Color.TRANSPARENT);
    }

    private TextView createTextView(Context context) {
        TextView view = new TextView(context);
        int padding = DensityUtil.dpToPx(context, 4);
        view.setPadding(padding, padding, padding, padding);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        view.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    public TextView getTextView() {
        return textView;
    }

    public void setText(String text) {
        textView.setText(text);
        outlineView.setText(text);
    }

    /**
     * The size the text takes at the current text size.
     */
    public Point measureText() {
        // UNSPECIFIED lets the view take its natural size, padding included, rather than being
        // held to the layer's current bounds.
        textView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return new Point(textView.getMeasuredWidth(), textView.getMeasuredHeight());
    }

    @Override
    protected void onScaled(float scale) {
        // Scales compound: calls with 2 and then 1.5 take a 32dp size to 96dp.
        textSize *= scale;
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        outlineView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int color) {
        textColor = color;
        textView.setTextColor(color);
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    @Override
    public void setBackgroundColor(int color) {
        backgroundColor = color;
        super.setBackgroundColor(color);
    }

    public int getOutlineColor() {
        return outlineColor;
    }

    public void setOutlineColor(int color) {
        outlineColor = color;
        outlineView.setTextColor(color);
    }
}
