/*
 * Reads, writes and deletes face images in the app-private "tj" directory under its "face"
 * subfolder. A face set is three files on one stem: a "show" PNG plus "rgba" and "mask" JPEGs,
 * written by saveFaceSet and removed by deleteFaceSet. The save methods create the folder first
 * and return the absolute path or null. The load methods return null for a missing or undecodable
 * file.
 */
package com.renterel.app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.renterel.app.common.AppContext;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 表情文件读写
 */
public class FaceFileUtil {

    public static String TAG = "FaceFileUtil";
    public static String FACE_DIR = "/face/";
    public static String PNG_SUFFIX = ".png";
    public static String JPG_SUFFIX = ".jpg";
    public static String RGBA_PREFIX = "rgba";
    public static String MASK_PREFIX = "mask";

    public static String getFaceDir(Context context) {
        // The result ends with a slash, so callers append file names directly.
        return context.getDir("tj", Context.MODE_PRIVATE) + FACE_DIR;
    }

    /**
     * Same path as the Context overload but through AppContext.appContext, which must already be
     * set.
     */
    public static String getFaceDir() {
        return AppContext.appContext.getDir("tj", Context.MODE_PRIVATE) + FACE_DIR;
    }

    public static String asFileName(String name) {
        // Names pass through unchanged, and every file name in this class is built through here.
        return name;
    }

    public static boolean faceExists(Context context, String faceName) {
        return new File(getFaceDir(context) + asFileName(faceName)).exists();
    }

    public static boolean hasFace(String faceName) {
        return new File(getFaceDir() + asFileName(faceName)).exists();
    }

    /**
     * Depth first: children are removed before their directory, since a non-empty directory cannot
     * be deleted. Paths that don't exist are ignored.
     */
    public static void deleteRecursive(File file) {
        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                for (File child : file.listFiles()) {
                    deleteRecursive(child);
                }
            }
            // For a directory this runs once its children are gone.
            file.delete();
        }
    }

    /**
     * Create the face folder if it does not exist.
     */
    public static void ensureFaceDir(Context context) {
        File folder = new File(getFaceDir(context));

        if (!folder.exists()) {
            try {
                folder.mkdirs();
            } catch (Exception e) {
            }
        }
    }

    public static void deleteFace(String name) {
        File file = new File(getFaceDir() + asFileName(name));
        deleteRecursive(file);
    }

    public static void deleteFaceSet(String showName) {
        deleteFace(showName);
        // Every "show" and the ".png" suffix are stripped: "showcatc0m0.png" gives "catc0m0", so
        // "rgbacatc0m0.jpg" and "maskcatc0m0.jpg" are deleted as well.
        String faceName = showName.replace("show", "").replace(PNG_SUFFIX, "");
        deleteFace(RGBA_PREFIX + faceName + JPG_SUFFIX);
        deleteFace(MASK_PREFIX + faceName + JPG_SUFFIX);
    }

    /**
     * 将bitmap保存为jpg格式
     *
     * @param bitmap bitmap
     * @param name   保存的文件名
     */
    public static String saveJpeg(Context context, Bitmap bitmap, String name) {
        String path = null;
        if (bitmap != null) {
            ensureFaceDir(context);
            File file = new File(getFaceDir(context) + asFileName(name + JPG_SUFFIX));
            FileOutputStream fileOutputStream = null;
            try {
                file.createNewFile();
                fileOutputStream = new FileOutputStream(file);
                // Quality 100 asks the encoder for its least lossy JPEG.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();
                // Set only after the write has completed, so any exception leaves the result null.
                path = file.getAbsolutePath();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                ZipUtils.close(fileOutputStream);
            }
        }
        return path;
    }

    /*
        将表情存入表情目录
     */
    public static boolean saveFaceSet(String name, Bitmap show, Bitmap rgba, Bitmap mask) {
        int gifFlag = 0;
        int textFlag = 0;
        // Both flags are 0, so "cat" becomes "catc0m0", and the files are "showcatc0m0.png",
        // "rgbacatc0m0.jpg" and "maskcatc0m0.jpg".
        name += "c" + gifFlag + "m" + textFlag;
        // The && chain stops at the first failed save: later images are not written, and files
        // already written stay.
        return savePng(show, "show" + name) != null
                && saveJpeg(AppContext.appContext, rgba, RGBA_PREFIX + name) != null
                && saveJpeg(AppContext.appContext, mask, MASK_PREFIX + name) != null;
    }

    /**
     * 将bitmap保存为png格式
     *
     * @param png  bitmap
     * @param name 保存的文件名
     */
    public static String savePng(Bitmap png, String name) {
        return savePngToFaceDir(AppContext.appContext, png, name);
    }

    /**
     * 将bitmap保存为png格式
     *
     * @param png  bitmap
     * @param name 保存的文件名
     */
    public static String savePngToFaceDir(Context context, Bitmap png, String name) {
        String path = null;
        if (png != null) {
            ensureFaceDir(context);
            File file = new File(getFaceDir(context) + asFileName(name + PNG_SUFFIX));
            FileOutputStream fileOutputStream = null;
            try {
                file.createNewFile();
                fileOutputStream = new FileOutputStream(file);
                // PNG is lossless, so the quality argument does not change the output.
                png.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();
                path = file.getAbsolutePath();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                ZipUtils.close(fileOutputStream);
            }
        }
        return path;
    }

    /**
     * 从指定目录读取Bitmap
     */
    public static Bitmap loadBitmap(Context context, String name) {
        Bitmap result = null;
        File pngFile = new File(getFaceDir(context) + asFileName(name));
        // A missing file is logged and returns null without reaching the decoder.
        if (!pngFile.exists()) {
            Log.e(TAG, getFaceDir(context) + name + "不存在！");
            return null;
        }
        result = decodeBitmap(pngFile.getAbsolutePath());

        return result;
    }

    public static Bitmap loadFaceBitmap(Context context, String faceName, int faceType) {
        Bitmap result = null;
        // Type 0 loads "rgba<name>.jpg" and type 1 loads "rgba<name>.png"; any other type returns
        // null.
        switch (faceType) {
            case 0:
                result = loadBitmap(context, RGBA_PREFIX + faceName + JPG_SUFFIX);
                break;
            case 1:
                result = loadBitmap(context, RGBA_PREFIX + faceName + PNG_SUFFIX);
                break;
            default:
                break;
        }
        return result;
    }

    /*
       从路径解码图片
    */
    public static Bitmap decodeBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Default options decode at full size, and decodeFile returns null when the file cannot be
        // decoded.
        return BitmapFactory.decodeFile(path, options);
    }
}
