/*
 * Answers whether a network is connected, reaching the connectivity service through the current
 * application rather than a passed-in Context.
 */
package com.mirono.newalbum;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtils {
    /**
     * Whether a network is connected, asked of the running application's connectivity service.
     */
    static boolean isAvailable() {
        Context context = ActivityThread.currentApplication();
        // No running application means no service to ask, so the answer is false.
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
