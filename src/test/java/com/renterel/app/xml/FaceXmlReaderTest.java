/*
 * Robolectric tests of FaceXmlReader.parseFace. One test reads a template from the face directory
 * and checks its frame fields, its layer order and the values derived from its layers at scale
 * 0.5. The other test checks that truncated XML, a root with no frames and a file that does not
 * exist each give null instead of throwing.
 */
package com.renterel.app.xml;

import android.content.Context;

import com.renterel.app.util.AppInitializer;
import com.renterel.app.util.FaceFileUtil;
import com.renterel.app.xml.layer.FaceLayerInfo;
import com.renterel.app.xml.layer.MaterialLayerInfo;
import com.renterel.app.xml.model.TJFace;
import com.renterel.app.xml.model.TJFaceLayer;
import com.renterel.app.xml.model.TJLayer;
import com.renterel.app.xml.model.TJMaterialLayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class FaceXmlReaderTest {

    @Test
    public void readsTheBuiltInTemplate() {
        Context context = RuntimeEnvironment.getApplication();
        AppInitializer.awaitFaces();
        // awaitFaces is called before this parse. getFaceDir's result is joined straight to the
        // file name, so it must end with a separator.
        TJFace face = FaceXmlReader.parseFace(FaceFileUtil.getFaceDir(context) + "1484126601173c400030m400030.xml");

        assertEquals(400, face.getWidth());
        assertEquals(200, face.getFrameTime());
        assertFalse(face.isDoubleFace());
        assertFalse(face.getTransparency());
        assertEquals(Arrays.asList(2, 1), face.getFrameNumList());
        // The frame at index 1 must hold its layers in the order background, face, material. If
        // that order changes, the casts below throw ClassCastException.
        List<TJLayer> layers = face.getTjFrames().get(1).getTjLayers();
        assertEquals("TJBackgroundLayer", layers.get(0).getNodeName());
        // 0.5f is the scale given to both info wrappers, and the expected pixel values hold only
        // for that scale.
        FaceLayerInfo faceLayer = new FaceLayerInfo((TJFaceLayer) layers.get(1), 0.5f);
        assertEquals(80, faceLayer.getFaceWidthPixels());
        assertEquals(20, faceLayer.getLocationPoint().x);
        assertEquals(11.46f, faceLayer.getAngleDegrees(), 0.01f);
        MaterialLayerInfo material = new MaterialLayerInfo((TJMaterialLayer) layers.get(2), 0.5f);
        assertEquals(1, material.getReferenceObject());
        assertEquals(40, material.getScaledWidth());
        assertEquals(-10, material.getLocationPoint().y);
    }

    @Test
    public void brokenMissingOrEmptyTemplateGivesNull() throws IOException {
        // write replaces any earlier file of the same name in the cache directory, so reruns start
        // from the text given here.
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        assertNull(FaceXmlReader.parseFace(write(dir, "broken.xml",
                "<TJExpressionTemplate width=\"400\"><TJFrame frameNum=\"1\"><TJFaceLayer")));
        // A well-formed template with no frames must give null too, not an empty face.
        assertNull(FaceXmlReader.parseFace(write(dir, "empty.xml", "<TJExpressionTemplate width=\"400\"/>")));
        assertNull(FaceXmlReader.parseFace(new File(dir, "missing.xml").getPath()));
    }

    /**
     * Writes the text through FileWriter, which uses the platform default charset, and returns the
     * path that parseFace takes.
     */
    private static String write(File dir, String name, String text) throws IOException {
        File file = new File(dir, name);
        FileWriter writer = new FileWriter(file);
        writer.write(text);
        writer.close();
        return file.getPath();
    }
}
