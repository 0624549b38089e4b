/*
 * Reads and writes single values in the private shared-preferences file emoji_data. The typed
 * accessor is picked from the runtime type of the value or the default.
 */
package com.renterel.app.util;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {
    public static void putPref(Context context, String key, Object value) {

        SharedPreferences sharedPreferences = context.getSharedPreferences("emoji_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Types other than these five, and null, write nothing, though apply still runs.
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        }

        // apply updates the in-memory values at once and writes them to disk in the background.
        editor.apply();
    }

    public static Object getPref(Context context, String key, Object value) {
        // The type of the default decides which getter runs, and the caller must cast the result.
        // A stored value of another type makes SharedPreferences throw ClassCastException.
        SharedPreferences sharedPreferences = context.getSharedPreferences("emoji_data", Context.MODE_PRIVATE);

        // A null default reads a string, as DeviceId's stored uuid is.
        if (value == null || value instanceof String) {
            return sharedPreferences.getString(key, (String) value);
        } else if (value instanceof Integer) {
            return sharedPreferences.getInt(key, (Integer) value);
        } else if (value instanceof Long) {
            return sharedPreferences.getLong(key, (Long) value);
        } else if (value instanceof Float) {
            return sharedPreferences.getFloat(key, (Float) value);
        } else if (value instanceof Boolean) {
            return sharedPreferences.getBoolean(key, (Boolean) value);
        }
        // This line is reached only for default types that none of the branches handles.
        return null;
    }
}
