/*
 * Reads the tags of a bundled audio file by passing a MediaMetadataRetriever to readTags, then
 * releases the retriever and closes the descriptor whether or not reading fails.
 */
package com.soldetro.kantalagadjdoll;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of a bundled audio file, then closes its descriptor */
public class AssetFetchTask extends MetadataTask<AssetFileDescriptor> {

    public AssetFetchTask(MetadataTask.Listener listener) {
        super(listener);
    }

    @Override
    TrackInfo fetch(AssetFileDescriptor fd) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length limit the read to this one asset inside the packaged
            // file.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        } finally {
            retriever.release();
            fd.close();
        }
    }
}
