/*
 * Seeds the face directory from the face folder in the app's assets. initFaces copies each asset
 * that is not already present, unzips the bundled module archive and records it through
 * ModuleManager. While the firstInit preference is still true, it also records head_ images
 * through FaceManager with hard-coded landmark points. After one pass the preference is set false,
 * so later calls still copy new assets but no longer register heads.
 */
package com.renterel.app.util;

import android.content.Context;
import android.graphics.Point;

import com.renterel.app.common.AppContext;
import com.renterel.app.data.FaceManager;
import com.renterel.app.data.ModuleManager;
import com.renterel.app.data.source.local.model.FaceInfo;
import com.renterel.app.data.source.local.model.ModuleInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class FaceAssets {

    /**
     * Returns the names in the face asset folder, or null if listing fails, in which case
     * initFaces does nothing.
     */
    public static String[] listFaceAssets(Context context) {
        try {
            return context.getResources().getAssets().list("face");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Opens a raw resource through the application context; the caller must close the stream.
     */
    public static InputStream openRawStream(int resId) {
        return AppContext.appContext.getResources().openRawResource(resId);
    }

    /**
     * Returns false without copying when FaceFileUtil already reports the face, so a file already
     * in the face directory is never overwritten, and false when the copy fails.
     */
    public static boolean copyFaceAsset(Context context, String filename) {
        boolean copied = false;
        if (!FaceFileUtil.faceExists(context, filename)) {
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                is = context.getAssets().open("face/" + filename);
                File faceFile = new File(FaceFileUtil.getFaceDir(context) + filename);
                if (!faceFile.exists()) {
                    faceFile.createNewFile();
                }
                fos = new FileOutputStream(faceFile);
                // Copies in 1 KB chunks until read returns -1.
                byte[] buffer = new byte[1024];
                int len = -1;
                while ((len = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                }
                fos.flush();
                // Set only after a full copy and flush; errors while closing below do not change
                // it.
                copied = true;
            } catch (IOException e) {
                e.printStackTrace();
                // A partial copy is removed, so a later start copies the asset again.
                new File(FaceFileUtil.getFaceDir(context) + filename).delete();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return copied;
    }

    public static void initFaces(Context context) {
        String[] filenames = listFaceAssets(context);
        if (filenames != null) {
            // Both lists are created only when a first entry is found, so null means there is
            // nothing to save.
            List<FaceInfo> faceList = null;
            List<ModuleInfo> moduleList = null;
            for (int i = 0; i < filenames.length; i++) {
                String filename = filenames[i];
                // Only files copied during this call are registered; files already present are
                // skipped entirely.
                if (copyFaceAsset(context, filename)) {
                    if (filename.startsWith("1484126601173c400030m400030")) {
                        // this is module
                        ZipUtils.unzip(FaceFileUtil.getFaceDir(context) + "1484126601173c400030m400030.zip");
                        if (moduleList == null) {
                            moduleList = new ArrayList<>();
                        }
                        ModuleInfo module = new ModuleInfo();
                        module.setTitle("1484126601173c400030m400030");
                        module.setBtid("0");
                        module.setStatus(true);
                        moduleList.add(module);
                    }
                    // The cast unboxes the stored preference; the default of true applies on a
                    // first run, when nothing is stored yet.
                    if (filename.startsWith("head_") && (boolean) Prefs.getPref(AppContext.appContext, "firstInit", true)) {
                        if (faceList == null) {
                            faceList = new ArrayList<>();
                        }
                        FaceInfo face = new FaceInfo();
                        face.setFileName(filename);
                        face.setStatus(true);
                        // The sort key is the current time in milliseconds, so heads copied in one
                        // pass get close or equal keys.
                        face.setSort("" + System.currentTimeMillis());

                        // landmark points (x, y pairs) of the built-in heads
                        double[] archPoints = null;
                        // Heads not listed here get no points and are not added to faceList.
                        switch (filename) {
                            case "head_constDataHead001.png":
                                archPoints = new double[]{6.059103, 134.238312, -18.134182, -72.536789,
                                        27.848959, -66.707916, -55.697857, 5.181208, 69.946175, -1.29528, 0.0, 0.0,
                                        -2.684229, 73.923488, 7.771797, -44.903702, 0.0, 0.0,
                                        -101.5, 31.5, 103.5, 31.5};
                                break;
                            case "head_constDataHead002.png":
                                archPoints = new double[]{6.059103, 134.238312, -18.134182, -72.536786,
                                        27.848959, -66.707913, -55.697858, 5.181208,
                                        69.946171, -1.29528, 0.0, 0.0,
                                        0.744515, 102.039118, 7.771797, -44.903702, 0.0, 0.0,
                                        -101.5, 31.5, 103.5, 31.5};
                                break;
                            case "head_constDataHead003.png":
                                archPoints = new double[]{6.059103, 134.238312, -21.37244, -59.583782, 25.90601, -48.57373, -36.916036, -10.362386, 40.154294, -14.248284, 0.0, 0.0, 2.742977, 66.517426, 7.771797, -44.903702, 0.0, 0.0, -101.5, 31.5, 103.5, 31.5};
                                break;
                            case "head_constDataHead004.png":
                                archPoints = new double[]{6.059103, 134.238312, -21.37244, -59.583782, 25.90601, -48.57373, -48.57373, -23.96303, 55.697887, -22.020081, 0.0, 0.0, 2.742977, 66.517426, 7.771797, -44.903701, 0.0, 0.0, -101.5, 31.5, 103.5, 31.5};
                                break;
                            case "head_constDataHead005.png":
                                archPoints = new double[]{-7.165645, 134.12854, -29.19244, -18.00082, 25.007898, -5.262633, -50.03075, 16.821739, 45.153793, 22.106449, -6.5, 28.5, -8.747929, 79.020206, -5.084637, -14.055233, -6.5, 20.5, -86.5, -37.5, 81.5, -37.5};
                                break;
                            case "head_constDataHead006.png":
                                archPoints = new double[]{-15.0, 125.5, -33.0, 1.5, -2.0, 1.5, -50.0, 20.0, 19.0, 24.5, -20.0, 81.5, -19.0, 102.5, -13.2, -7.4, -22.0, 58.5, 50.0, 177.0, 192.0, 177.0};
                                break;
                            case "head_constDataHead007.png":
                                archPoints = new double[]{6, 113.5, -14, -23.5, 14, -24.5, -31.5, 1, 34, -3, 3, 56.5, 4, 78.5, 0.4, -29.8, 3, 33.5, 11, 135, 154, 128 };
                                break;
                            case "head_constDataHead008.png":
                                archPoints = new double[]{-6.5, 132, -17.5, -17, 9.5, -17, -39.5, 1, 33.5, 3, -5.5, 67, -6.5, 105, -1.8, -30.5, -4.5, 38, 14, 149, 172, 152 };
                                break;
                        }
                        if (archPoints != null) {
                            List<Point> points = new ArrayList<>();
                            // Pairs of values become Points, and the int cast truncates each
                            // coordinate toward zero; each table has 22 values, which gives 11
                            // points.
                            for (int j = 0; j < archPoints.length / 2; j++) {
                                points.add(new Point((int) archPoints[j * 2], (int) archPoints[j * 2 + 1]));
                            }
                            // The face width is the distance between points 9 and 10. For head001,
                            // (-101, 31) and (103, 31) give 204.
                            double x2 = points.get(9).x;
                            double y2 = points.get(9).y;

                            double x1 = points.get(10).x;
                            double y1 = points.get(10).y;

                            face.setFaceWidth((int) Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1)));
                            face.setRotation(0);

                            face.setArchPoints(points);
                            faceList.add(face);
                        }
                    }
                }
            }
            if (moduleList != null) {
                ModuleManager.getInstance().saveModules(moduleList);
            }
            if (faceList != null) {
                FaceManager.getInstance().saveFaces(faceList);
            }
            // Set false whenever the asset list could be read, even if nothing was registered.
            Prefs.putPref(AppContext.appContext, "firstInit", false);
        }
    }

}
