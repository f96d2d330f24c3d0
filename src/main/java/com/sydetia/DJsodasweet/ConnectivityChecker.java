/*
 * Answers whether the device has a connected active network, and whether that network is Wi-Fi, by
 * asking the platform's ConnectivityManager through the application object of the running process.
 * Any reflective failure counts as no network, so both checks then answer false.
 */
package com.sydetia.DJsodasweet;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state for callers that have no context at hand. The application context is taken from
 * the running process.
 */
public final class ConnectivityChecker {
    private ConnectivityChecker() {
    }

    public static boolean isAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo activeNetwork() {
        try {
            // currentApplication is static, so it is invoked with a null receiver; a null result
            // also ends in no network.
            Context context = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            ConnectivityManager manager = context == null ? null
                    : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return manager != null ? manager.getActiveNetworkInfo() : null;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
