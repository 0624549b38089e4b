/*
 * Gives tests a known-empty album folder by reading AlbumSaver's private static albumDir through
 * reflection.
 */
package com.renterel.app.util;

import java.io.File;
import java.lang.reflect.Field;

/** AlbumSaver's album folder, which it fixes at class load (under the DCIM of the test that loaded it). */
public class AlbumFolder {

    /** Makes the folder's parent, empties the folder and returns it. */
    public static File empty() throws Exception {
        Field albumDir = AlbumSaver.class.getDeclaredField("albumDir");
        albumDir.setAccessible(true);
        File album = new File((String) albumDir.get(null));
        album.getParentFile().mkdirs();
        // A missing folder gives nothing to delete; only files directly inside are removed.
        for (File old : album.exists() ? album.listFiles() : new File[0]) {
            old.delete();
        }
        return album;
    }
}
