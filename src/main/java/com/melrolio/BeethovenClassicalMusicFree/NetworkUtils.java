package com.melrolio.BeethovenClassicalMusicFree;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The network checks of the download cache. They read the state of the device's active network
 * through the application context AudioCacheService hands over when it starts; until then no
 * network counts as available.
 */
public final class NetworkUtils
{
    /**
     * Written before any check can run; until then every check answers false.
     */
    private static volatile Context appContext;

    private NetworkUtils() {}

    static void setContext(Context context)
    {
        // Keeps the application context, not the caller's, so this static field keeps no activity
        // or service alive.
        appContext = context.getApplicationContext();
    }

    private static NetworkInfo getActiveNetwork()
    {
        // Read the volatile field once so the null check and the use see the same context.
        Context context = appContext;
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    /** A network is connected. */
    public static boolean isAvailable()
    {
        NetworkInfo network = getActiveNetwork();
        return network != null && network.isConnected();
    }

    /** The connected network is Wi-Fi. */
    public static boolean isWifiConnected()
    {
        NetworkInfo network = getActiveNetwork();
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** Downloads may run: the app sets no limit beyond a connected network. */
    public static boolean isDownloadAllowed()
    {
        return isAvailable();
    }
}
