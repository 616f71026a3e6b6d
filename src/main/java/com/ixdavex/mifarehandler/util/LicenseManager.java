/*
 * Stores the full-version flag in a private preference file named license, behind static methods.
 */
package com.ixdavex.mifarehandler.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the full-version flag in the app's preferences; it is false until the billing flow sets it.
 */
public class LicenseManager {

    private static SharedPreferences preferences;

    public static void init(Context context) {
        // Must run before isFullVersion or setFullVersion, since both use this field.
        preferences = context.getSharedPreferences("license", Context.MODE_PRIVATE);
    }

    public static boolean isFullVersion() {
        return preferences.getBoolean("full_version", false);
    }

    public static void setFullVersion(boolean fullVersion) {
        // apply updates the in-memory value at once and writes to disk later, so a read that
        // follows already sees the change.
        preferences.edit().putBoolean("full_version", fullVersion).apply();
    }

}
