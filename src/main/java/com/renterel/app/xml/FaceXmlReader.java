package com.renterel.app.xml;

import com.renterel.app.util.LogReporter;
import com.renterel.app.xml.model.TJBackgroudLayer;
import com.renterel.app.xml.model.TJFace;
import com.renterel.app.xml.model.TJFaceLayer;
import com.renterel.app.xml.model.TJFrame;
import com.renterel.app.xml.model.TJMaterialLayer;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.a.b.f;
import org.a.j;

/**
 * Builds a TJFace from a face XML file. Every failure path returns null instead of throwing, so
 * callers must check the result.
 */
public class FaceXmlReader {

    public static TJFace parseFace(String strPath) {

        File xml = new File(strPath);

        // A missing file is logged and gives null before any parsing starts.
        if (!xml.exists()) {
            LogReporter.recordScreen(strPath + "not exist");
            return null;
        } else {

            TJFace face = null;
            f saxReader = new f();
            org.a.f document = null;
            try {
                FileInputStream inputStream = new FileInputStream(strPath);
                document = saxReader.a(inputStream);
                inputStream.close();

                // Elements are collected first so an empty root can be rejected before a TJFace is
                // created.
                List<j> frameList = new ArrayList<j>();

                j root = document.c();
                for (Iterator it = root.g(); it.hasNext(); ) {
                    j ele = (j) it.next();
                    frameList.add(ele);
                }

                // A root with no child elements counts as unusable and gives null, not an empty
                // face.
                if (frameList.isEmpty()) {
                    return null;
                } else {

                    face = new TJFace();

                    // Root attributes are stored as raw strings, with no numeric check at this
                    // point.
                    String faceVersion = root.d("TJVersion");
                    String faceWidth = root.d("width");
                    String faceHeight = root.d("height");
                    String faceTransparency = root.d("transparency");
                    String faceColor = root.d("color");
                    String faceStep = root.d("step");
                    String faceEditFrame = root.d("editFrame");
                    String faceFrameNum = root.d("frameNum");
                    String faceFaceCount = root.d("faceCount");

                    face.setVersion(faceVersion);
                    face.setWidth(faceWidth);
                    face.setHeight(faceHeight);
                    face.setTransparency(faceTransparency);
                    face.setColor(faceColor);
                    // The "step" attribute is the value stored as the frame time.
                    face.setFrameTime(faceStep);
                    face.setEditFrame(faceEditFrame);
                    face.setFrameNum(faceFrameNum);
                    face.setFaceCount(faceFaceCount);

                    // Frames are added in document order, and layers keep their document order
                    // within each frame.
                    for (int i = 0; i < frameList.size(); i++) {
                        List<j> layerList = new ArrayList<j>();

                        j e = (j) frameList.get(i);

                        for (Iterator it2 = e.g(); it2.hasNext(); ) {
                            j layer = (j) it2.next();
                            layerList.add(layer);
                        }

                        TJFrame frame = new TJFrame();
                        j frameEle = e;
                        frame.setFrameNum(frameEle.d("frameNum"));
                        for (int k = 0; k < layerList.size(); k++) {
                            j layerEle = (j) layerList.get(k);
                            // A switch on a null String throws NullPointerException, which the
                            // catch below turns into a null result. Values other than the three
                            // layer kinds are skipped without error.
                            switch (layerEle.l()) {

                                // Only background layers record a center; material and face layers
                                // record a location instead.
                                case "TJBackgroundLayer":
                                    TJBackgroudLayer background = new TJBackgroudLayer();
                                    background.setNodeName("TJBackgroundLayer");
                                    background.setWidth(layerEle.d("width"));
                                    background.setHeight(layerEle.d("height"));
                                    background.setScale(layerEle.d("scale"));
                                    background.setTitle(layerEle.d("title"));
                                    background.setImageType(layerEle.d("imageType"));
                                    background.setAngle(layerEle.d("angle"));
                                    background.setCenterX(layerEle.d("centerX"));
                                    background.setCenterY(layerEle.d("centerY"));
                                    frame.addLayer(background);

                                    break;
                                case "TJMaterialLayer":
                                    TJMaterialLayer material = new TJMaterialLayer();
                                    material.setNodeName("TJMaterialLayer");
                                    material.setWidth(layerEle.d("width"));
                                    material.setHeight(layerEle.d("height"));
                                    material.setScale(layerEle.d("scale"));
                                    material.setTitle(layerEle.d("title"));
                                    material.setImageType(layerEle.d("imageType"));
                                    material.setAngle(layerEle.d("angle"));
                                    material.setFaceNumber(layerEle.d("faceNumber"));
                                    material.setReferenceObject(layerEle.d("referenceObject"));
                                    material.setLocationX(layerEle.d("locationX"));
                                    material.setLocationY(layerEle.d("locationY"));

                                    frame.addLayer(material);
                                    break;
                                case "TJFaceLayer":
                                    // Face layers read no width or height, only faceWidth.
                                    TJFaceLayer faceLayer = new TJFaceLayer();

                                    faceLayer.setNodeName("TJFaceLayer");
                                    faceLayer.setScale(layerEle.d("scale"));
                                    faceLayer.setAngle(layerEle.d("angle"));
                                    faceLayer.setTitle(layerEle.d("title"));
                                    faceLayer.setImageType(layerEle.d("imageType"));
                                    faceLayer.setFaceWidth(layerEle.d("faceWidth"));
                                    faceLayer.setFaceNumber(layerEle.d("faceNumber"));
                                    faceLayer.setLocationX(layerEle.d("locationX"));
                                    faceLayer.setLocationY(layerEle.d("locationY"));

                                    frame.addLayer(faceLayer);
                                    break;
                            }
                        }
                        face.addFrame(frame);

                    }

                }

            } catch (Exception e) {
                // Any parse or I/O error discards the partly built face, so callers never get a
                // half-filled frame list.
                e.printStackTrace();
                face = null;
            }
            return face;
        }
    }
}
