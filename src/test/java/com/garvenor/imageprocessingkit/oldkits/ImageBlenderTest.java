/*
 * Runs every ImageBlender mode by reflection on a 4x2 blend over an 8x6 base of flat colours. It
 * checks that the shown image keeps the base size, that the result keeps the blend size and
 * matches the shown centre, and that the HQ blend covers the base. Each mode must give a distinct
 * pixel, and normal at opacity 1 shows the blend colour unchanged.
 */
package com.garvenor.imageprocessingkit.oldkits;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ImageBlenderTest {

    /**
     * The names must match ImageBlender's method names exactly, odd spellings included, and their
     * order gives the type index passed to getHQBlend.
     */
    private static final String[] MODES = {"normal", "darken", "lighten", "mltiply", "colorBurn",
            "linerBurn", "screen", "colorDodge", "linearDodge", "overlay", "softLight", "hardLight",
            "vivdLight", "linearLight", "pinLight", "difference", "exclusion"};

    @Test
    public void blendsTwoImagesInEachModeAtTheirSizes() throws Exception {
        Bitmap base = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        base.eraseColor(Color.rgb(200, 100, 50));
        Bitmap blend = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        blend.eraseColor(Color.rgb(100, 150, 220));
        ImageBlender blender = new ImageBlender();
        blender.initBase(base);
        blender.initBlend(blend, 1f);

        Set<Integer> shown = new HashSet<>();
        Set<Integer> hq = new HashSet<>();
        for (int type = 0; type < MODES.length; type++) {
            ImageBlender.class.getMethod(MODES[type]).invoke(blender);
            Bitmap show = blender.getShowImage();
            assertEquals(8, show.getWidth());
            assertEquals(6, show.getHeight());
            // the blend lies centred on the base
            assertEquals(base.getPixel(0, 0), show.getPixel(0, 0));
            shown.add(show.getPixel(4, 3));
            Bitmap result = blender.getBlendResultImage();
            assertEquals(4, result.getWidth());
            assertEquals(2, result.getHeight());
            // Result pixel (2,1) is shown pixel (4,3) less the blend's offset of (2,2).
            assertEquals(show.getPixel(4, 3), result.getPixel(2, 1));
            Bitmap hqBlend = blender.getHQBlend(base, blend, type);
            assertEquals(8, hqBlend.getWidth());
            assertEquals(6, hqBlend.getHeight());
            hq.add(hqBlend.getPixel(0, 0));
        }
        assertEquals(MODES.length, shown.size());
        assertEquals(MODES.length, hq.size());
        blender.normal();
        assertEquals(Color.rgb(100, 150, 220), blender.getShowImage().getPixel(4, 3));
        blender.releaseParameter();
    }
}
