/*
 * Checks connectivity through the context that AudioPlayerApplication keeps, so it takes no
 * context but only works once that Application's onCreate has run.
 */
package com.weldania.lguintanchachaofln;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtils {
    private NetworkUtils() {
    }

    // True when the device has a connected network.
    static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) AudioPlayerApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as no network.
        NetworkInfo network = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }
}
