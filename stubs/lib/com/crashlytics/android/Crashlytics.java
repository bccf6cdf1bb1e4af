// Stand-in for the unserved Crashlytics library (com.crashlytics.sdk.android:crashlytics): crash
// reporting is a service, so this only records what it is given in the device log; no network.
package com.crashlytics.android;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Crashlytics {
    // android.util.Log, not Timber: the app's Timber tree reports to this class.
    private static final String TAG = "Crashlytics";
    private static final Map<String, Object> keys = new LinkedHashMap<>();
    private static String userEmail;
    private static String userName;

    public static synchronized void setUserEmail(String email) {
        userEmail = email;
        Log.i(TAG, "user email: " + email);
    }

    public static synchronized void setUserName(String name) {
        userName = name;
        Log.i(TAG, "user name: " + name);
    }

    public static synchronized void setInt(String key, int value) {
        keys.put(key, value);
    }

    public static synchronized void setString(String key, String value) {
        keys.put(key, value);
    }

    public static synchronized void logException(Throwable throwable) {
        Log.e(TAG, "non-fatal for " + userName + " <" + userEmail + "> " + keys, throwable);
    }
}
