/*
 * Renders templates through FaceRenderer with the built-in face images and checks the output by
 * sampling single pixels at points worked out from the template geometry. The templates are the
 * built-in preview template with one face, and a two-face template that the test writes to disk.
 * The built-in template's animation is also encoded as a GIF and read back with Glide's
 * GifDecoder. setUp waits on AppInitializer.awaitFaces before it reads the face folder and looks
 * up head001, the face every test renders. Every colour check goes through assertColor, which
 * allows a small drift in each channel.
 */
package com.renterel.app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.renterel.app.data.FaceManager;
import com.renterel.app.data.source.local.model.FaceInfo;
import com.renterel.app.xml.FaceXmlReader;
import com.renterel.app.xml.model.TJFace;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileWriter;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Built-in template (400 wide, rendered at 400): face 1 (head001, face width 204) at (0, -30)
 * scaled to 160, a 80x40 beard under its chin landmark (6, 134), on a blue background.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceRendererTest {
    /**
     * Plain RGB values with no alpha byte; assertColor compares only the red, green and blue
     * channels.
     */
    private static final int HEAD1 = 0xFFCC99, HEAD3 = 0x99CC66, BEARD = 0x663300, BG = 0x3366CC;
    private Context context;
    private String dir;
    private FaceInfo info1;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AppInitializer.awaitFaces();
        dir = FaceFileUtil.getFaceDir(context);
        info1 = FaceManager.getInstance().findFace("head_constDataHead001.png");
    }

    @Test
    public void renderFacePutsFaceAndMaterialWhereTheTemplateSays() {
        // the preview template, unpacked as FacePreviewLoader does
        ZipUtils.unzip(dir + "show1484126601173c400030m400030.zip");
        TJFace tjFace = FaceXmlReader.parseFace(dir + "show1484126601173c400030m400030.xml");
        // The output size 400 equals the template width, so template offsets land on pixels one to
        // one, measured from the canvas centre (200, 200).
        Bitmap out = FaceRenderer.renderFace(context, tjFace, info1.getFaceBitmap(context), info1, 400);

        assertColor(HEAD1, out.getPixel(200, 170));
        assertColor(BG, out.getPixel(200, 40));
        assertColor(BG, out.getPixel(10, 10));
        // chin (6, 134) * 160 / 204 + (0, -30) -> (5, 75); beard centre 10 below -> (205, 285)
        assertColor(BEARD, out.getPixel(205, 298));
        // y 315 lies past the beard's lower edge at 305, so the background shows there.
        assertColor(BG, out.getPixel(205, 315));
    }

    @Test
    public void renderFaceWithTwoFacesPlacesEachFaceAndItsMaterials() throws IOException {
        FileWriter writer = new FileWriter(dir + "two.xml");
        // Two faces 100 wide, centred 100 left and right of the middle (pixel x 100 and 300); the
        // beard layer names face 2 and is placed from its point 1.
        writer.write("<TJExpressionTemplate width=\"400\" height=\"400\" faceCount=\"2\" editFrame=\"1\"><TJFrame frameNum=\"1\">"
                + "<TJFaceLayer faceNumber=\"1\" faceWidth=\"100\" scale=\"1\" angle=\"0\" locationX=\"-100\" locationY=\"0\"/>"
                + "<TJFaceLayer faceNumber=\"2\" faceWidth=\"100\" scale=\"1\" angle=\"0\" locationX=\"100\" locationY=\"0\"/>"
                + "<TJMaterialLayer title=\"1484126601173c400030m400030beard\" imageType=\"1\" faceNumber=\"2\" referenceObject=\"1\""
                + " width=\"80\" height=\"40\" scale=\"1\" angle=\"0\" locationX=\"0\" locationY=\"-10\"/></TJFrame></TJExpressionTemplate>");
        writer.close();
        TJFace tjFace = FaceXmlReader.parseFace(dir + "two.xml");
        FaceInfo info3 = FaceManager.getInstance().findFace("head_constDataHead003.png");

        Bitmap out = FaceRenderer.renderFaceWithTwoFaces(context, tjFace, info1.getFaceBitmap(context),
                info3.getFaceBitmap(context), info1, info3, 400);

        assertColor(HEAD1, out.getPixel(100, 200));
        assertColor(HEAD3, out.getPixel(300, 200));
        // This template has no background, and the gap between the two faces comes out white;
        // masking with 0xFFFFFF drops the alpha byte, as assertColor expects.
        assertColor(Color.WHITE & 0xFFFFFF, out.getPixel(200, 200));
        // face 2's chin (6, 134) * 100 / 204 + (100, 0) -> (103, 66); beard 10 below -> (303, 276)
        assertColor(BEARD, out.getPixel(303, 290));
        // y 290 is 14 below the beard centre at 276, inside its height; the same spot under face 1
        // stays white, so the material is drawn only against the face its layer names.
        assertColor(Color.WHITE & 0xFFFFFF, out.getPixel(103, 290));
    }

    @Test
    public void renderFaceAnimationEncodesEveryFrameWithItsRepeats() {
        TJFace tjFace = FaceXmlReader.parseFace(dir + "1484126601173c400030m400030.xml");
        byte[] gif = FaceRenderer.renderFaceAnimation(context, tjFace, info1.getFaceBitmap(context), info1, 400).toByteArray();

        // Fresh bitmaps on demand and nothing released, so no decoded frame is recycled while the
        // test still reads it.
        GifDecoder decoder = new GifDecoder(new GifDecoder.BitmapProvider() {
            @Override
            public Bitmap obtain(int width, int height, Bitmap.Config config) {
                return Bitmap.createBitmap(width, height, config);
            }

            @Override
            public void release(Bitmap bitmap) {
            }
        });
        assertEquals(GifDecoder.STATUS_OK, decoder.read(gif));
        // frame 1 twice, frame 2 once
        assertEquals(3, decoder.getFrameCount());
        decoder.resetFrameIndex();
        // After resetFrameIndex, one advance moves to frame index 0; two more reach index 2, the
        // single copy of the template's second frame.
        decoder.advance();
        // Copied into a bitmap of its own, so decoding the later frames cannot change the pixels
        // checked below.
        Bitmap first = decoder.getNextFrame().copy(Bitmap.Config.ARGB_8888, false);
        decoder.advance();
        decoder.advance();
        Bitmap last = decoder.getNextFrame();

        assertColor(HEAD1, first.getPixel(200, 170));
        assertColor(HEAD1, first.getPixel(125, 170));
        // frame 2 moves the face 40 to the right
        assertColor(HEAD1, last.getPixel(240, 170));
        // x 125 is face on frame 1 but background after the 40-pixel shift, so in frame 1 the
        // face's left edge lies between x 85 and 125.
        assertColor(BG, last.getPixel(125, 170));
    }

    /**
     * Sums the absolute red, green and blue differences and fails at 60 or more. For example,
     * expected FFCC99 against pixel FFF8CA9C differs by 7 + 2 + 3 = 12 and passes. This leaves
     * room for small shifts from scaling and from the GIF's 256-colour palette.
     */
    private static void assertColor(int rgb, int pixel) {
        int d = Math.abs(Color.red(pixel) - (rgb >> 16 & 0xFF)) + Math.abs(Color.green(pixel) - (rgb >> 8 & 0xFF))
                + Math.abs(Color.blue(pixel) - (rgb & 0xFF));
        assertTrue(String.format("expected %06X, got %08X", rgb, pixel), d < 60);
    }
}
