/*
 * Checks AlphaMagicBrush on a 20x20 pair. A radius-3 stroke at (10,10) whitens the matte out to
 * x=13 but not 14, and a radius-1 clear stroke blackens only its centre. Undo restores the saved
 * matte once and then returns null.
 */
package com.garvenor.imageprocessingkit.oldkits;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class AlphaMagicBrushTest {

    @Test
    public void paintsTheMatteWithinTheRadiusAndUndoesToTheSavedMatte() {
        Bitmap base = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        Bitmap overlay = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        overlay.eraseColor(Color.BLUE);
        AlphaMagicBrush brush = new AlphaMagicBrush();
        Bitmap matte = brush.initialParameters(base, overlay, 128);
        assertEquals(20, matte.getWidth());
        assertEquals(20, matte.getHeight());

        brush.setRadius(3);
        brush.painting(10, 10);
        Bitmap alpha = brush.getMatteAlphaImage();
        // (13,10) lies exactly 3 from the centre and (14,10) lies 4 away, so the radius includes
        // its edge.
        assertEquals(Color.WHITE, alpha.getPixel(13, 10));
        assertEquals(Color.BLACK, alpha.getPixel(14, 10));
        // This snapshot is what undo later returns to.
        brush.saveCurrentOperation();

        brush.setClearBrushFlag(true);
        brush.setRadius(1);
        brush.painting(10, 10);
        alpha = brush.getMatteAlphaImage();
        // (12,10) is 2 away, beyond the clear radius of 1, so it stays white.
        assertEquals(Color.BLACK, alpha.getPixel(10, 10));
        assertEquals(Color.WHITE, alpha.getPixel(12, 10));

        assertEquals(20, brush.undo().getWidth());
        assertEquals(Color.WHITE, brush.getMatteAlphaImage().getPixel(10, 10));
        // nothing saved is left to undo
        assertNull(brush.undo());
        brush.releaseParameters();
    }
}
