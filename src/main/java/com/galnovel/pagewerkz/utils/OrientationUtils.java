/*
 * Static helpers that pin or release an activity's requested orientation. Two fix landscape or
 * portrait outright, and unlockOrientation hands control back to the sensor. lockOrientation keeps
 * the screen as it is now: the configuration tells portrait from landscape, and the display
 * rotation tells whether that view is upright or reversed.
 */
package com.galnovel.pagewerkz.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

public class OrientationUtils {

    /**
     * The private constructor keeps the class from being instantiated.
     */
    private OrientationUtils() {}

    public static void lockOrientationLandscape(final Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

    }
    public static  void lockOrientationPortrait(final Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public static void lockOrientation(final Activity activity) {
        final int orientation = activity.getResources().getConfiguration().orientation;

        final WindowManager windowManager = (WindowManager) activity.
                getSystemService(Context.WINDOW_SERVICE);

        final Display display = windowManager.getDefaultDisplay();

        // Rotations 0 and 90 map to the normal orientation, and 180 and 270 to the reversed one; a
        // phone held upside down gives ROTATION_180 with portrait, so REVERSE_PORTRAIT is
        // requested.
        switch (display.getRotation()) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_90: {
                // An orientation that is neither portrait nor landscape requests nothing, so the
                // earlier request stays.
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                break;
            }
            case Surface.ROTATION_180:
            case Surface.ROTATION_270: {
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                } else if( orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    public static void unlockOrientation(final Activity activity) {
        // SENSOR lets the device's sensor choose among all four orientations again.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }
}
