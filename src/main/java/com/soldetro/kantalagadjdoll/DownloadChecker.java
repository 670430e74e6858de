package com.soldetro.kantalagadjdoll;

import android.os.Environment;

/**
 * Tells whether queued downloads may start: the network may be used (see NetworkChecker) and the
 * external storage that holds the cache directory is mounted for writing.
 */
public final class DownloadChecker {

    public static boolean canDownload() {
        return NetworkChecker.isAvailable()
                && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
