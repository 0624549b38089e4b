/*
 * A LayerView variant that, on construction, converts its padding field from dp to pixels and
 * applies it on all four sides of the inner frame that holds the layer image.
 */
package com.renterel.app.view;

import android.content.Context;
import android.util.AttributeSet;

import com.renterel.app.util.DensityUtil;

public class FaceLayerView extends LayerView {

    private Context context;
    int padding = 0;

    public FaceLayerView(Context context) {
        super(context);
        initViews(context);
    }

    public FaceLayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public FaceLayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    private void initViews(Context context){
        this.context = context;
        // The field is read as dp and overwritten with its pixel value, so this conversion must
        // happen once per instance; each constructor calls initViews once.
        padding = DensityUtil.dpToPx(this.context,padding);
        frame.setPadding(padding,padding,padding,padding);
    }

}
