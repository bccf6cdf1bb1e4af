// Stand-in for the unserved Firebase JobDispatcher (com.firebase:firebase-jobdispatcher): the driver
// stands for Google Play services, which are not used; it only hands its Context to the dispatcher.
package com.firebase.jobdispatcher;

import android.content.Context;

public class GooglePlayDriver {
    final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext();
    }
}
