package com.soldetro.kantalagadjdoll;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * IntentService that writes the AudioCacheMap given in EXTRA_AUDIO_CACHE, as parcel bytes, to the
 * private file named in EXTRA_FILENAME. It broadcasts SAVED, or ERROR when the write fails, or
 * CANCELLED when the service was stopped before the write began.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.soldetro.kantalagadjdoll.extra.FILENAME";
    private static final String EXTRA_AUDIO_CACHE = "com.soldetro.kantalagadjdoll.extra.AUDIO_CACHE";

    private static final String SAVED = "com.soldetro.kantalagadjdoll.AudioCacheSaver.broadcast.SAVED";
    private static final String CANCELLED = "com.soldetro.kantalagadjdoll.AudioCacheSaver.broadcast.CANCELLED";
    private static final String ERROR = "com.soldetro.kantalagadjdoll.AudioCacheSaver.broadcast.ERROR";

    /** Set when the service is stopped, so a save that has not begun writing is dropped. */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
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
        final AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        if (cancelled) {
            broadcast(CANCELLED, filename);
            return;
        }
        if (filename == null || cache == null) {
            broadcast(ERROR, filename);
            return;
        }
        final Parcel parcel = Parcel.obtain();
        try {
            parcel.writeParcelable(cache, 0);
            final FileOutputStream out = openFileOutput(filename, MODE_PRIVATE);
            try {
                out.write(parcel.marshall());
            } finally {
                out.close();
            }
            broadcast(SAVED, filename);
        } catch (IOException e) {
            broadcast(ERROR, filename);
        } finally {
            parcel.recycle();
        }
    }

    private void broadcast(String action, String filename) {
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }
}
