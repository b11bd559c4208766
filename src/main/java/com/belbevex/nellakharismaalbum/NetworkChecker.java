/*
 * Keeps a process-wide connectivity flag that any thread can read through isConnected; each
 * broadcast received overwrites it.
 */
package com.belbevex.nellakharismaalbum;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Records whether the device's network is connected, as ConnectivityManager last said on a
 * CONNECTIVITY_CHANGE broadcast; connected until told otherwise.
 */
public class NetworkChecker extends BroadcastReceiver {
    private static volatile boolean connected = true;

    static boolean isConnected() {
        return connected;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // No active network reads as disconnected, and because the flag is volatile, readers on
        // other threads see the latest value.
        connected = network != null && network.isConnected();
    }
}
