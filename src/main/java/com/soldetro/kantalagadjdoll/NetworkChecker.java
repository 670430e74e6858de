package com.soldetro.kantalagadjdoll;

/**
 * Tells whether the network may be used. Its callers have no Context to ask ConnectivityManager,
 * so it does not look at the connection: it always answers true, and a download made without a
 * network ends in FileDownloader's ERROR broadcast instead.
 */
public final class NetworkChecker {

    public static boolean isAvailable() {
        return true;
    }
}
