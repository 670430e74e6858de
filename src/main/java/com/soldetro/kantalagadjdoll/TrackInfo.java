package com.soldetro.kantalagadjdoll;

/**
 * What a MetadataTask found about a track: a summary (the song title) and the Shoutcast numbers,
 * which stay 0 for a file.
 */
public class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfo("");

    private final String summary;
    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;

    TrackInfo(String summary) {
        this.summary = summary != null ? summary : "";
    }

    /** Returns the one shared instance that means "no info" */
    static TrackInfo empty() {
        return EMPTY;
    }

    /** Returns the song title, or "" */
    String getSummary() {
        return summary;
    }
}
