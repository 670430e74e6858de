package com.soldetro.kantalagadjdoll;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of an audio file at a URL */
public class StreamFetchTask extends MetadataTask<String> {

    public StreamFetchTask(MetadataTask.Listener listener) {
        super(listener);
    }

    @Override
    TrackInfo fetch(String url) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url, new HashMap<String, String>());
            return readTags(retriever);
        } finally {
            retriever.release();
        }
    }
}
