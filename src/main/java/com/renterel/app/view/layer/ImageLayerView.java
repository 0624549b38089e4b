/*
 * Image layer that caps scaling at four times its base size.
 */
package com.renterel.app.view.layer;

import android.content.Context;

public class ImageLayerView extends LayerView {

    public ImageLayerView(Context context) {
        super(context);
    }

    @Override
    protected float limitScale(float scale) {
        // Width is checked first: base 100 and width 150 at scale 3 gives 450, so the scale
        // becomes 400 / 150, about 2.67.
        if(getWidth() * scale > baseWidth * 4) {
            return baseWidth * 4.f / getWidth();
        }
        else if(getHeight() * scale > baseHeight * 4) {
            return baseHeight * 4.f / getHeight();
        }
        else {
            return super.limitScale(scale);
        }
    }

}
