/*
 * Forwards each connectivity broadcast to one listener as a connected or not flag. onReceive
 * ignores the intent and asks isConnected, which reads the current state from the system
 * ConnectivityManager through PageWerkzApp's context, so that context must be set before a
 * broadcast arrives.
 */
package com.galnovel.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells its listener whether the device is connected each time the connectivity changes.
 * Registered at run time for ConnectivityManager.CONNECTIVITY_ACTION.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    /**
     * Null until set, and broadcasts are dropped until then; a later set replaces the earlier
     * listener.
     */
    private ConnectivityReceiverListener connectivityReceiverListener;

    public ConnectivityReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (connectivityReceiverListener != null) {
            connectivityReceiverListener.onNetworkConnectionChanged(isConnected());
        }
    }

    public void setConnectivityReceiverListener(ConnectivityReceiverListener listener) {
        connectivityReceiverListener = listener;
    }

    public static boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) PageWerkzApp.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // No active network counts as disconnected, as does one that is still connecting.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public interface ConnectivityReceiverListener {
        void onNetworkConnectionChanged(boolean isConnected);
    }
}
