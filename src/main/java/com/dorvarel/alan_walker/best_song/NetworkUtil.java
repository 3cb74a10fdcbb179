/*
 * Reports whether the device's active network is connected, through the statically held context.
 */
package com.dorvarel.alan_walker.best_song;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtil {
    /**
     * The application context, given once by AudioCacheService.onCreate.
     */
    static Context context;

    private NetworkUtil() {
    }

    public static boolean isConnected() {
        // With no context set yet, it reports no connection rather than failing.
        if (context == null)
            return false;
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
