package com.soldetro.kantalagadjdoll;

/**
 * One entry of an AudioCache: the state of a file downloaded (or to be downloaded) to the cache.
 */
public class CacheItem {

    public enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public Status status = Status.NONE;
    /** True when the file at path holds the whole download. */
    public boolean downloaded;
    public String path = "";
    public int progress;

    /** A fresh item with no status, no path and nothing downloaded. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
