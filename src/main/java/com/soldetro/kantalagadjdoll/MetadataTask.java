package com.soldetro.kantalagadjdoll;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Fetches a TrackInfo in the background and hands it, or the error it met, to the listener on
 * the main thread. A cancelled task calls nothing.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, TrackInfo> {

    /** Told how the task ended */
    public interface Listener {
        void done(TrackInfo info);
        void failed(Throwable t);
    }

    private final Listener listener;
    private Throwable error;

    MetadataTask(Listener listener) {
        this.listener = listener;
    }

    /** Fetches the info for the one parameter */
    abstract TrackInfo fetch(P param) throws Exception;

    /**
     * Reads the artist and title tags from a retriever whose data source is set, joined as
     * "artist - title". A file has no Shoutcast block, so the numbers stay 0; with neither tag
     * it is empty().
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String summary = title != null && artist != null ? artist + " - " + title
                : title != null ? title : artist;
        return summary != null ? new TrackInfo(summary) : TrackInfo.empty();
    }

    @Override
    protected TrackInfo doInBackground(P... params) {
        try {
            return fetch(params[0]);
        } catch (Throwable t) {
            error = t;
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (error != null) {
            listener.failed(error);
        } else {
            listener.done(info);
        }
    }
}
