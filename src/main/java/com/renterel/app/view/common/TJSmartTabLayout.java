/*
 * Uses SmartTabLayout for tabs but gives each default tab title the plain default typeface.
 */
package com.renterel.app.view.common;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ogaclejapan.smarttablayout.SmartTabLayout;

public class TJSmartTabLayout extends SmartTabLayout {

    public TJSmartTabLayout(Context context) {
        super(context);
    }

    public TJSmartTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TJSmartTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected TextView createDefaultTabView(CharSequence text) {
        TextView textView = super.createDefaultTabView(text);
        // Set after the base has built the view, so it overrides any typeface the base applied.
        textView.setTypeface(Typeface.DEFAULT);

        return textView;
    }
}
