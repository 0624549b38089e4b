/*
 * Platform queries made through the static application context, so callers need no Context of
 * their own.
 */
package com.renterel.app.util;

import android.content.pm.PackageManager;

import com.renterel.app.common.AppContext;

import java.util.Locale;

/**
 * Asks the package manager whether a share target's app is installed, and tells whether the UI
 * language is Chinese (which picks localized button images).
 */
public class AppInstallChecker {

    public static boolean isInstalled(String packageName) {
        try {
            // Flags 0 asks for no extra detail; only whether the lookup throws matters.
            AppContext.appContext.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isChinese() {
        Locale locale = AppContext.appContext.getResources().getConfiguration().locale;
        // Only the language is compared, so every region and script of Chinese counts.
        return "zh".equals(locale.getLanguage());
    }
}
