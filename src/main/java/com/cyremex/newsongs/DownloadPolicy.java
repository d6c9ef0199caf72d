/*
 * Combines the interface check with the external storage state; the storage state is read only
 * once an interface is up.
 */
package com.cyremex.newsongs;

import android.os.Environment;

/** Queued downloads may start while the network is up and external storage can be written. */
final class DownloadPolicy {
    private DownloadPolicy() {
    }

    static boolean isAllowed() {
        return ConnectivityChecker.isConnected() && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
