/*
 * Maps a picked Uri to a file path: file Uris are used directly, and for other Uris the content
 * resolver is asked for the media DATA column.
 */
package com.renterel.app.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Turns a picked image's Uri into a file path.
 */
public class UriPathResolver {

    /**
     * @return the file path of a file or content Uri, or null when none is known
     */
    public static String resolvePath(Context context, Uri uri) {
        // A Uri with no scheme is treated as a plain path.
        if (uri.getScheme() == null || ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Throws IllegalArgumentException when the provider's cursor lacks the DATA
                // column; an empty cursor leaves null.
                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return path;
    }
}
