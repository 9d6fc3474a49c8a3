/*
 * Turns connectivity broadcasts into Highway actions, but only when the state really changes. It
 * keeps the last state it saw and compares each new reading from ConnectivityManager against it. A
 * change to connected calls DralatecHighway's connect, and a change to disconnected posts a
 * disconnect event on the bus.
 */
package com.dralatec.highway.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dralatec.BusProvider;
import com.dralatec.DralatecApp;
import com.dralatec.DralatecUtils;
import com.dralatec.highway.DralatecHighway;
import com.dralatec.highway.events.HighwayNetworkDisconnectedEvent;

/**
 * Follows the device's network (registered by DralatecHighway for connectivity changes): posts
 * HighwayNetworkDisconnectedEvent when the network goes, and connects to Highway again when it
 * comes back.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    private static final String TAG = "DRALATEC NetworkStateReceiver";

    /**
     * Set when the receiver is built, so a first broadcast that repeats the current state is
     * ignored.
     */
    private boolean mConnected = isNetworkAvailable();

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean connected = isNetworkAvailable();
        // Repeated broadcasts for the same state, such as several while connected, stop here.
        if (connected == mConnected) {
            return;
        }
        mConnected = connected;

        if (connected) {
            DralatecUtils.LogDebug(TAG, "Network is back, connecting to Highway");
            DralatecHighway.getInstance().connect();
        } else {
            DralatecUtils.LogDebug(TAG, "Network was disconnected");
            BusProvider.getInstance().post(new HighwayNetworkDisconnectedEvent());
        }
    }

    /**
     * @return whether the device has a connected network.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) DralatecApp.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // No active network (null) counts as disconnected, and so does a network that exists but
        // is not yet connected.
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
