package com.soldetro.kantalagadjdoll;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * AudioCache kept in a map from URI to CacheItem, with the directory the files go to. It is
 * Parcelable so that AudioCacheSaver and AudioCacheLoader can write and read it; the listener is
 * not parceled. The methods are synchronized because CacheSyncTask changes entries on a worker
 * thread while the service's receivers change and parcel them on the main thread.
 */
public class AudioCacheMap implements AudioCache, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final String directory;
    private final Map<String, CacheItem> items = new HashMap<>();
    private StatusListener listener;

    /** A map whose files go to the "cache" folder of the shared Music directory. */
    public AudioCacheMap() {
        directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "cache").getPath();
    }

    private AudioCacheMap(Parcel in) {
        directory = in.readString();
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            String fileUri = in.readString();
            CacheItem item = new CacheItem();
            item.status = CacheItem.Status.valueOf(in.readString());
            item.downloaded = in.readInt() != 0;
            item.path = in.readString();
            item.progress = in.readInt();
            items.put(fileUri, item);
        }
    }

    /** The entry for the URI, created when missing. */
    private CacheItem entry(String fileUri) {
        CacheItem item = items.get(fileUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fileUri, item);
        }
        return item;
    }

    @Nullable
    @Override
    public synchronized CacheItem getItem(@Nullable String fileUri) {
        CacheItem item = items.get(fileUri);
        return item != null ? item : CacheItem.empty();
    }

    @NonNull
    @Override
    public String getDirectory() {
        return directory;
    }

    @Override
    public synchronized void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(@Nullable String fileUri, int progress) {
        entry(fileUri).progress = progress;
    }

    @Override
    public synchronized void setProgressStatus(@Nullable String fileUri, int progress, @NonNull CacheItem.Status status) {
        entry(fileUri).progress = progress;
        setStatus(fileUri, status);
    }

    /** Stores the status and tells the listener when it differs from the previous one. */
    @Override
    public synchronized void setStatus(@Nullable String fileUri, @NonNull CacheItem.Status status) {
        CacheItem item = entry(fileUri);
        if (item.status != status) {
            item.status = status;
            if (listener != null) listener.onStatusChanged(fileUri, status);
        }
    }

    @Override
    public synchronized void setPath(@Nullable String fileUri, @Nullable String path) {
        entry(fileUri).path = path;
    }

    @Override
    public synchronized void setDownloaded(@Nullable String fileUri, boolean downloaded) {
        entry(fileUri).downloaded = downloaded;
    }

    @Override
    public synchronized boolean contains(@Nullable String fileUri) {
        return items.containsKey(fileUri);
    }

    @Override
    public synchronized boolean isCached(@Nullable String fileUri) {
        CacheItem item = items.get(fileUri);
        return item != null && item.downloaded;
    }

    @NonNull
    @Override
    public synchronized CacheItem.Status getStatus(String fileUri) {
        CacheItem item = items.get(fileUri);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    @NonNull
    @Override
    public synchronized String getFilePath(String fileUri) {
        CacheItem item = items.get(fileUri);
        return item != null && item.path != null ? item.path : "";
    }

    /** The URI's last path segment with the URI's hash added before its extension. */
    @NonNull
    @Override
    public String getFileName(String fileUri) {
        String name = Uri.parse(fileUri).getLastPathSegment();
        if (name == null || name.length() == 0) name = "audio";
        String hash = "_" + Integer.toHexString(fileUri.hashCode());
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) + hash + name.substring(dot) : name + hash;
    }

    @NonNull
    @Override
    public String createPath(String fileUri) {
        return directory + "/" + getFileName(fileUri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        dest.writeString(directory);
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            dest.writeString(e.getKey());
            dest.writeString(item.status.name());
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeString(item.path);
            dest.writeInt(item.progress);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            return new AudioCacheMap(in);
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
