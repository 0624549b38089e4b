/*
 * Gives a random identifier per install: it is read once from preferences under "key_uuid", or
 * created and saved there, and then kept in a static field.
 */
package com.renterel.app.util;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.util.UUID;

public class DeviceId {

    private static String cachedUuid = null;

    public static String getDeviceUuid(Context context) {
        if (cachedUuid == null) {
            cachedUuid = (String) Prefs.getPref(context, "key_uuid", null);
            if (TextUtils.isEmpty(cachedUuid)) {
                // 32 hex characters, a random UUID with its hyphens removed.
                cachedUuid = UUID.randomUUID().toString().replace("-", "");
                Prefs.putPref(context, "key_uuid", cachedUuid);
            }
        }

        return cachedUuid;
    }

    public static String getDeviceModel() {
        return Build.MANUFACTURER + "_" + Build.MODEL;
    }
}
