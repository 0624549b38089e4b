/*
 * Pairs a Typeface with a name string as two public mutable fields.
 */
package com.welrodor.xcommon;

import android.graphics.Typeface;

public class TJTypeface {
    public Typeface typeface;
    public String name;

    public TJTypeface(Typeface typeface, String name) {
        this.typeface = typeface;
        this.name = name;
    }
}
