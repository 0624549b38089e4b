/*
 * Builds a TJFace tree from a face XML file. The root's attributes become face properties, each
 * direct child of the root becomes a TJFrame, and each child of a frame becomes a background,
 * material or face layer. All values are kept as raw attribute strings; the layer info classes
 * parse them into numbers later. Null is returned when the file is missing, when the root has no
 * children, or when reading or parsing throws. Otherwise the face holds every frame in document
 * order.
 */
package com.renterel.app.xml;

import com.renterel.app.util.LogReporter;
import com.renterel.app.util.ZipUtils;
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

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class FaceXmlReader {

    public static TJFace parseFace(String strPath) {

        File xml = new File(strPath);

        // A missing file is logged and rejected before any parsing is attempted.
        if (!xml.exists()) {
            LogReporter.recordScreen(strPath + "not exist");
            return null;
        } else {

            TJFace face = null;
            SAXReader saxReader = new SAXReader();
            Document document = null;
            FileInputStream inputStream = null;
            try {
                // The stream is closed as soon as the document is read. If reading throws first,
                // the catch block passes the stream to ZipUtils.close instead.
                inputStream = new FileInputStream(strPath);
                document = saxReader.read(inputStream);
                inputStream.close();

                // Every direct child of the root is treated as a frame, whatever its element name.
                List<Element> frameList = new ArrayList<Element>();

                Element root = document.getRootElement();
                for (Iterator it = root.elementIterator(); it.hasNext(); ) {
                    Element ele = (Element) it.next();
                    frameList.add(ele);
                }

                // A root with no child elements yields null rather than an empty face, even when
                // the root carries attributes.
                if (frameList.isEmpty()) {
                    return null;
                } else {

                    face = new TJFace();

                    // dom4j's attributeValue returns null for an absent attribute, so a missing
                    // attribute leaves the matching face property null instead of failing here.
                    String faceVersion = root.attributeValue("TJVersion");
                    String faceWidth = root.attributeValue("width");
                    String faceHeight = root.attributeValue("height");
                    String faceTransparency = root.attributeValue("transparency");
                    String faceColor = root.attributeValue("color");
                    String faceStep = root.attributeValue("step");
                    String faceEditFrame = root.attributeValue("editFrame");
                    String faceFrameNum = root.attributeValue("frameNum");
                    String faceFaceCount = root.attributeValue("faceCount");

                    face.setVersion(faceVersion);
                    face.setWidth(faceWidth);
                    face.setHeight(faceHeight);
                    face.setTransparency(faceTransparency);
                    face.setColor(faceColor);
                    // The root's "step" attribute is stored as the face's frame time.
                    face.setFrameTime(faceStep);
                    face.setEditFrame(faceEditFrame);
                    face.setFrameNum(faceFrameNum);
                    face.setFaceCount(faceFaceCount);

                    // Frames are added in the same order their elements appear under the root.
                    for (int i = 0; i < frameList.size(); i++) {
                        List<Element> layerList = new ArrayList<Element>();

                        Element e = frameList.get(i);

                        // Only the frame element's direct children are gathered as layer
                        // candidates. Deeper nesting is not visited.
                        for (Iterator it2 = e.elementIterator(); it2.hasNext(); ) {
                            Element layer = (Element) it2.next();
                            layerList.add(layer);
                        }

                        TJFrame frame = new TJFrame();
                        // Each frame keeps its own frameNum attribute, which is independent of the
                        // root's frameNum.
                        frame.setFrameNum(e.attributeValue("frameNum"));
                        for (int k = 0; k < layerList.size(); k++) {
                            Element layerEle = layerList.get(k);
                            // Layers are dispatched on element name and added in document order.
                            // Any element whose name matches none of the three cases is skipped
                            // without error.
                            switch (layerEle.getName()) {

                                // A background layer is positioned by centerX and centerY rather
                                // than by a location.
                                case "TJBackgroundLayer":
                                    TJBackgroudLayer background = new TJBackgroudLayer();
                                    background.setNodeName("TJBackgroundLayer");
                                    background.setWidth(layerEle.attributeValue("width"));
                                    background.setHeight(layerEle.attributeValue("height"));
                                    background.setScale(layerEle.attributeValue("scale"));
                                    background.setTitle(layerEle.attributeValue("title"));
                                    background.setImageType(layerEle.attributeValue("imageType"));
                                    background.setAngle(layerEle.attributeValue("angle"));
                                    background.setCenterX(layerEle.attributeValue("centerX"));
                                    background.setCenterY(layerEle.attributeValue("centerY"));
                                    frame.addLayer(background);

                                    break;
                                // A material layer has a width and height like the background, but
                                // it is positioned by locationX and locationY and tied to a face
                                // number and reference object.
                                case "TJMaterialLayer":
                                    TJMaterialLayer material = new TJMaterialLayer();
                                    material.setNodeName("TJMaterialLayer");
                                    material.setWidth(layerEle.attributeValue("width"));
                                    material.setHeight(layerEle.attributeValue("height"));
                                    material.setScale(layerEle.attributeValue("scale"));
                                    material.setTitle(layerEle.attributeValue("title"));
                                    material.setImageType(layerEle.attributeValue("imageType"));
                                    material.setAngle(layerEle.attributeValue("angle"));
                                    material.setFaceNumber(layerEle.attributeValue("faceNumber"));
                                    material.setReferenceObject(layerEle.attributeValue("referenceObject"));
                                    material.setLocationX(layerEle.attributeValue("locationX"));
                                    material.setLocationY(layerEle.attributeValue("locationY"));

                                    frame.addLayer(material);
                                    break;
                                // A face layer reads no width or height. Its size comes from
                                // faceWidth alone.
                                case "TJFaceLayer":
                                    TJFaceLayer faceLayer = new TJFaceLayer();

                                    faceLayer.setNodeName("TJFaceLayer");
                                    faceLayer.setScale(layerEle.attributeValue("scale"));
                                    faceLayer.setAngle(layerEle.attributeValue("angle"));
                                    faceLayer.setTitle(layerEle.attributeValue("title"));
                                    faceLayer.setImageType(layerEle.attributeValue("imageType"));
                                    faceLayer.setFaceWidth(layerEle.attributeValue("faceWidth"));
                                    faceLayer.setFaceNumber(layerEle.attributeValue("faceNumber"));
                                    faceLayer.setLocationX(layerEle.attributeValue("locationX"));
                                    faceLayer.setLocationY(layerEle.attributeValue("locationY"));

                                    frame.addLayer(faceLayer);
                                    break;
                            }
                        }
                        face.addFrame(frame);

                    }

                }

            } catch (Exception e) {
                // Any failure discards the partly built face, so the caller gets null rather than
                // an incomplete result.
                e.printStackTrace();
                face = null;
                ZipUtils.close(inputStream);
            }
            return face;
        }
    }
}
