package com.soldetro.kantalagadjdoll;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * IntentService that reads back the AudioCacheMap that AudioCacheSaver wrote to the private file
 * named in EXTRA_FILENAME. It broadcasts LOADED with the map in EXTRA_AUDIO_CACHE, or ERROR when
 * the file is missing or unreadable, or CANCELLED when the service was stopped during the load.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.soldetro.kantalagadjdoll.extra.FILENAME";
    private static final String EXTRA_AUDIO_CACHE = "com.soldetro.kantalagadjdoll.extra.AUDIO_CACHE";

    private static final String LOADED = "com.soldetro.kantalagadjdoll.AudioCacheLoader.broadcast.LOADED";
    private static final String CANCELLED = "com.soldetro.kantalagadjdoll.AudioCacheLoader.broadcast.CANCELLED";
    private static final String ERROR = "com.soldetro.kantalagadjdoll.AudioCacheLoader.broadcast.ERROR";

    /** Set when the service is stopped, so a load in flight is not delivered. */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = null;
        if (filename != null) {
            final Parcel parcel = Parcel.obtain();
            try {
                final byte[] bytes = new byte[(int) getFileStreamPath(filename).length()];
                final DataInputStream in = new DataInputStream(openFileInput(filename));
                try {
                    in.readFully(bytes);
                } finally {
                    in.close();
                }
                parcel.unmarshall(bytes, 0, bytes.length);
                parcel.setDataPosition(0);
                cache = parcel.readParcelable(AudioCacheMap.class.getClassLoader());
            } catch (IOException | RuntimeException e) {
                // A missing file, a short read or bytes that are not a parceled map
                cache = null;
            } finally {
                parcel.recycle();
            }
        }

        final Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.setPackage(getPackageName());
        broadcast.putExtra(EXTRA_FILENAME, filename);
        if (cancelled) {
            broadcast.setAction(CANCELLED);
        } else if (cache == null) {
            broadcast.setAction(ERROR);
        } else {
            broadcast.setAction(LOADED);
            broadcast.putExtra(EXTRA_AUDIO_CACHE, cache);
        }
        sendBroadcast(broadcast);
    }
}
