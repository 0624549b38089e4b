/*
 * Saves images either to a renterel folder under the shared DCIM directory or to the app's
 * external cache, and asks for storage write permission. Album saves first make sure the folder
 * exists, then write the bytes, then broadcast a media-scan intent for the new file; cache saves
 * skip the scan. Encoded data comes in either as a ByteArrayOutputStream, which is closed after
 * writing, or as a Bitmap compressed at quality 100. The save methods report success as a boolean
 * and print I/O exceptions rather than throwing them.
 */
package com.renterel.app.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import com.renterel.app.R;
import com.renterel.app.common.AppContext;
import com.tbruyelle.rxpermissions.RxPermissions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import rx.functions.Action1;

/**
 * Writes images to DCIM/renterel/ and to the app's external cache.
 */
public class AlbumSaver {

    /**
     * Absolute path with a trailing slash, set once when the class loads; file names are appended
     * to it directly.
     */
    private static String albumDir;

    static {
        File cameraDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        albumDir = cameraDir.getAbsolutePath() + "/renterel/";
    }

    public static boolean checkStoragePermission(Activity activity) {
        // A one-element array lets the anonymous callbacks write a result that the enclosing
        // method can read, since captured locals must be effectively final.
        final boolean[] writeAvailable = {false};
        // Read before subscribing, so the callback only needs the captured string.
        final String message = activity.getString(R.string.alert_no_permission);
        new RxPermissions(activity)
                .request(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"})
                .subscribe(new Action1() {
                    @Override
                    public void call(Object o) {
                        handleResult((Boolean) o);
                    }

                    public void handleResult(Boolean result) {
                        // The Boolean is unboxed here; true means the permission was granted.
                        if (result) {
                            // If has permission
                            writeAvailable[0] = true;
                        } else {
                            writeAvailable[0] = false;
                            // If not, show a message
                            ToastUtils.showToast(message);
                        }
                    }
                }, new Action1() {
                    @Override
                    public void call(Object o) {
                        handleError((Throwable) o);
                    }

                    // Errors from the permission request are ignored, which leaves the flag false.
                    public void handleError(Throwable error) {

                    }
                });
        // Returns whatever the callbacks have stored by the time subscribe returns; it is false
        // unless the grant callback has already run.
        return writeAvailable[0];
    }

    private static boolean ensureAlbumDir() {
        File albumDirFile = new File(albumDir);
        boolean dirExists = albumDirFile.exists();
        if (!dirExists) {
            // mkdir creates only the last level, so the DCIM directory itself must already exist;
            // false is returned if creation fails.
            dirExists = albumDirFile.mkdir();
        }
        return dirExists;
    }

    private static String newAlbumFileName() {
        // A millisecond timestamp with no extension, which callers append. Two calls within the
        // same millisecond give the same name.
        return "renterel" + System.currentTimeMillis();
    }

    private static void scanFile(File file) {
        // Asks the media scanner to index the file so that gallery apps can see it; the
        // application context is used, so no activity is needed.
        AppContext.appContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
    }

    public static boolean saveToAlbum(ByteArrayOutputStream gifOutputStream, String gifFileName) {
        if (ensureAlbumDir()) {
            File gifFile;
            // gifFileName is appended as given, so it must carry its own extension.
            String gifFilePath = albumDir + gifFileName;
            gifFile = new File(gifFilePath);
            if (!gifFile.exists()) {
                try {
                    // The return value is ignored; the FileOutputStream below creates or truncates
                    // the file in either case.
                    gifFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }
            FileOutputStream out = null;
            try {
                // Opening by path truncates any existing file, so a repeated name overwrites the
                // earlier save.
                out = new FileOutputStream(gifFilePath);
                gifOutputStream.writeTo(out);
                gifOutputStream.flush();
                out.flush();
                // The caller's stream is closed as well, so the caller should not write to it
                // afterwards.
                gifOutputStream.close();
                out.close();
            } catch (IOException ce) {
                ce.printStackTrace();
                // out is still null if the FileOutputStream constructor itself threw; it is passed
                // to ZipUtils.close either way.
                ZipUtils.close(out);
                return false;
            }
            // Reached only after a full write, so a failed save is never scanned.
            scanFile(gifFile);
            return true;
        }
        return false;
    }

    /**
     * Uses the same write sequence as saveToAlbum, but into the external cache directory, with no
     * directory creation and no media scan.
     */
    public static boolean saveToCache(ByteArrayOutputStream gifOutputStream, String gifFileName) {
        // Needs external storage. getExternalCacheDir returns null when it is unavailable, and
        // nothing is saved then.
        File cacheDir = AppContext.appContext.getExternalCacheDir();
        if (cacheDir == null) {
            return false;
        }
        String gifFilePath = cacheDir.getAbsolutePath() + "/" + gifFileName;
        File gifFile = new File(gifFilePath);
        if (!gifFile.exists()) {
            try {
                gifFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(gifFilePath);
            gifOutputStream.writeTo(out);
            gifOutputStream.flush();
            out.flush();
            gifOutputStream.close();
            out.close();
            // The success path returns from inside the try; the return after the catch is reached
            // only on failure.
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            ZipUtils.close(out);
        }
        return false;
    }

    public static String getFilesDirPath() {
        // The trailing slash lets callers append a file name directly; getExternalFilesDir(null)
        // is the root of the app's external files directory.
        return AppContext.appContext.getExternalFilesDir(null).getAbsolutePath() + "/";
    }

    /**
     * filename is used as the full name. suffix only picks the format: exactly ".jpg" gives JPEG,
     * and any other value, including null, gives PNG.
     */
    public static boolean saveBitmapToCache(Bitmap bitmap, String filename, String suffix) {
        String bitmapFilePath = AppContext.appContext.getExternalCacheDir().getAbsolutePath() + "/" + filename;
        File bitmapFile = new File(bitmapFilePath);
        // Stays false if any step throws; it becomes true only after the stream has been closed.
        boolean success = false;

        try {
            bitmapFile.createNewFile();
            FileOutputStream out = new FileOutputStream(bitmapFile);
            if (".jpg".equals(suffix)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } else {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            out.flush();
            out.close();
            success = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return success;
    }

    public static boolean saveBitmapToAlbum(Bitmap bitmap) {
        if (bitmap != null && ensureAlbumDir()) {
            // The name is a timestamp plus .png, which matches the PNG compression below.
            String albumFileName = newAlbumFileName() + ".png";
            String bitmapFilePath = albumDir + albumFileName;
            File bitmapFile = new File(bitmapFilePath);
            try {
                bitmapFile.createNewFile();
                FileOutputStream out = new FileOutputStream(bitmapFile);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            // The scan runs only after the write and close succeed.
            scanFile(bitmapFile);
            return true;
        }
        return false;
    }

    public static void deleteCacheFile(String filename) {
        // The path is built from the cache directory's string form; a missing file is skipped, and
        // the delete result is not checked.
        File cacheFile = new File(AppContext.appContext.getExternalCacheDir() + File.separator + filename);
        if (cacheFile.exists()) {
            cacheFile.delete();
        }
    }

}
