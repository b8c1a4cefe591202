package com.mc.Gury.MC.LDaVinte.wiliansandro;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Whether the device has a network now, as its ConnectivityManager reports it. */
public final class ConnectivityChecker {
    private static Context context;

    private ConnectivityChecker() {
    }

    /** Gives the checker the application's context; AudioCacheService does it on creation. */
    static void init(final Context ctx) {
        context = ctx.getApplicationContext();
    }

    static boolean isAvailable() {
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
