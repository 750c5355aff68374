package com.mivorio.dev413647.app930293;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * What the network allows the cache, answered from the device's connectivity. AudioCacheService
 * hands it a Context when it is created; until then every answer is permissive.
 */
public final class NetworkState {

    private static volatile ConnectivityManager connectivityManager;

    private NetworkState() {
    }

    static void init(Context context) {
        connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Whether the device has a connected network now.
     */
    public static boolean isConnected() {
        ConnectivityManager manager = connectivityManager;
        if (manager == null)
            return true;
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Cached files play without any network, so the cache keeps its records whatever the
     * connection is, offline included.
     */
    public static boolean isCachingAllowed() {
        return true;
    }

    /**
     * Downloading needs a connection, of any kind.
     */
    public static boolean isDownloadingAllowed() {
        return isConnected();
    }
}
