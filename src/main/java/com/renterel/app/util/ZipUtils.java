/*
 * Unpacks zip files into their own folder and closes streams quietly.
 */
package com.renterel.app.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils {

    /**
     * Unpacks the zip into the folder that holds it; false when the zip is missing or broken.
     */
    public static boolean unzip(String zipPath) {
        File zipFile = new File(zipPath);
        // Entry names are resolved against this folder as they stand in the archive.
        File dir = zipFile.getParentFile();
        ZipInputStream in = null;
        try {
            in = new ZipInputStream(new FileInputStream(zipFile));
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File out = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Makes the parent folders too, since an archive may list a file without entries
                // for its folders.
                out.getParentFile().mkdirs();
                OutputStream os = new FileOutputStream(out);
                try {
                    int n;
                    // read returns -1 at the end of the current entry, not of the archive, so this
                    // loop stops once per file.
                    while ((n = in.read(buffer)) > 0) {
                        os.write(buffer, 0, n);
                    }
                } finally {
                    // Each file's stream is closed even when a write fails.
                    os.close();
                }
            }
            return true;
        } catch (IOException e) {
            // Files written before the failure are left on disk.
            return false;
        } finally {
            close(in);
        }
    }

    /**
     * Null is allowed, so finally blocks can pass a stream that never opened; close errors are
     * dropped.
     */
    public static void close(Closeable in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }
}
