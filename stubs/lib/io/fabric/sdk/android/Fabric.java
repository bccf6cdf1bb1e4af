// Stand-in for the unserved Fabric library (io.fabric.sdk.android:fabric): the crash reporting
// service it starts is not reached, so it only records the kits it is given in the device log.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    public static void with(Context context, Object... kits) {
        for (Object kit : kits) {
            Log.i("Fabric", "started " + kit.getClass().getName() + " for " + context.getPackageName());
        }
    }
}
