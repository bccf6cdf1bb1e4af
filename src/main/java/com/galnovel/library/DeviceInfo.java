package com.galnovel.library;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import timber.log.Timber;

/**
 * App and device facts: the app's version name, the Android ID and the user agent sent to the
 * server.
 */
public class DeviceInfo {

    /**
     * The package's versionName, or null when it cannot be read.
     */
    public static String getAppVersion() {
        Context context = PageWerkzApp.getAppContext();
        try {
            // Flags 0 asks for no extra package data; versionName alone is needed.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Timber.e(e);
            return null;
        }
    }

    public static void setAppVersion() {
        // When the version cannot be read, null is what gets stored.
        PageWerkzApp.setAppVersion(getAppVersion());
    }

    public static String getAndroidID() {
        return Settings.Secure.getString(PageWerkzApp.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * For example "PageWerkz/3.0.5 (Android 10; Google Pixel 4)".
     */
    public static String getUserAgent() {
        Context context = PageWerkzApp.getAppContext();
        // A null version becomes the text "null" in the agent, e.g. "PageWerkz/null (...)", since
        // string concatenation turns null into "null".
        return context.getApplicationInfo().loadLabel(context.getPackageManager()) + "/" + getAppVersion()
                + " (Android " + Build.VERSION.RELEASE + "; " + Build.MANUFACTURER + " " + Build.MODEL + ")";
    }
}
