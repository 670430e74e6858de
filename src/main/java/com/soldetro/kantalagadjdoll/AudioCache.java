package com.soldetro.kantalagadjdoll;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A catalog of audio files cached on the device, keyed by the URI they were downloaded from. Each
 * entry is a CacheItem holding its status, downloaded flag, local path and progress.
 */
public interface AudioCache {

    /** Told whenever the status of an entry changes. */
    interface StatusListener {
        void onStatusChanged(@NonNull String fileUri, @NonNull CacheItem.Status status);
    }

    /** The entry for the URI, or an empty item when there is none. */
    @Nullable
    CacheItem getItem(@Nullable String fileUri);

    /** The directory the cached files are written to. */
    @NonNull
    String getDirectory();

    void setListener(StatusListener listener);

    void setProgress(@Nullable String fileUri, int progress);

    void setProgressStatus(@Nullable String fileUri, int progress, @NonNull CacheItem.Status status);

    void setStatus(@Nullable String fileUri, @NonNull CacheItem.Status status);

    void setPath(@Nullable String fileUri, @Nullable String path);

    void setDownloaded(@Nullable String fileUri, boolean downloaded);

    boolean contains(@Nullable String fileUri);

    /** True when the entry's file has been downloaded. */
    boolean isCached(@Nullable String fileUri);

    @NonNull
    CacheItem.Status getStatus(String fileUri);

    /** The stored local path, or "" when none. */
    @NonNull
    String getFilePath(String fileUri);

    /** The local file name made from the URI. */
    @NonNull
    String getFileName(String fileUri);

    /** The local path a download of the URI is written to: the directory plus getFileName. */
    @NonNull
    String createPath(String fileUri);
}
