package com.soldetro.kantalagadjdoll;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * A list of tracks with a current index, walked in order or shuffled and repeated as set.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum Source { AUTOMATIC, MANUAL }

    public enum AdvanceReason { MANUAL, COMPLETED }

    /** Bundled tracks are assets/audio/<file> */
    static final String ASSET_FOLDER = "audio";

    /** Shared by every shuffle; set up by ensureInitialized */
    private static Random random;

    String playlistId, name;
    Source source;
    String folder;
    Builder.Kind kind;
    String className;
    List<AudioItem> tracks = new ArrayList<>();
    List<Integer> shuffledTracks;
    RepeatMode repeatMode = RepeatMode.OFF;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    String radioLabel, radioTitle, manifestText;
    int manifestSchemaVersion, playlistVersion;

    private int currentIndex = -1;

    private Playlist() {}

    /** Builds the playlist from the values a PlaylistFile loaded */
    Playlist(PlaylistFile file, Context context) {
        Playlist loaded = file.playlist;
        playlistId = loaded.playlistId;
        name = loaded.name;
        source = loaded.source;
        folder = loaded.folder;
        kind = loaded.kind;
        className = loaded.className;
        radioLabel = loaded.radioLabel;
        radioTitle = loaded.radioTitle;
        manifestText = loaded.manifestText;
        manifestSchemaVersion = loaded.manifestSchemaVersion;
        playlistVersion = loaded.playlistVersion;
        repeatMode = loaded.repeatMode;
        shuffleMode = loaded.shuffleMode;
        tracks = loaded.tracks;
    }

    /** Sets up the shared Random once */
    static synchronized void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    /** True when the track arrays hold an entry that must be expanded (a playlist type or an m3u/pls url) */
    static boolean isExpandable(Context context) {
        Resources res = context.getResources();
        String[] files = res.getStringArray(R.array.Audio246672_track_files);
        String[] types = res.getStringArray(R.array.Audio246672_track_types);
        for (int i = 0; i < files.length; i++) {
            if (isPlaylistEntry(files[i], AudioItem.Type.parse(types[i]))) {
                return true;
            }
        }
        return false;
    }

    /** An entry listing other entries: type PLAYLIST or a url ending in .m3u or .pls */
    static boolean isPlaylistEntry(String url, AudioItem.Type type) {
        String lower = url.toLowerCase(Locale.ROOT);
        return type == AudioItem.Type.PLAYLIST || lower.endsWith(".m3u") || lower.endsWith(".pls");
    }

    /** Turns the four parallel track arrays into tracks, one per file */
    static List<AudioItem> toTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.parse(types[i])));
        }
        return items;
    }

    boolean isSamePlaylist(Playlist other) {
        return other != null && TextUtils.equals(playlistId, other.playlistId);
    }

    int size() {
        return tracks.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    /** The track at index, or null out of range */
    AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    /** -1 when no track is current */
    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** A track with a url exists at index */
    boolean isPlayableAt(int index) {
        return isValidIndex(index) && !TextUtils.isEmpty(tracks.get(index).url);
    }

    String getTrackUrl(int index) {
        return isValidIndex(index) ? tracks.get(index).url : null;
    }

    /** Fills shuffledTracks with a random order of all the indexes */
    void shuffle() {
        ensureInitialized();
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < tracks.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order, random);
        shuffledTracks = order;
    }

    /** Goes back one track; true when the index now points to a track to play */
    boolean previous() {
        return move(-1, AdvanceReason.MANUAL);
    }

    /** Goes on one track; true when the index now points to a track to play */
    boolean advance(AdvanceReason reason) {
        return move(1, reason);
    }

    /**
     * Moves step places in play order (shuffledTracks in SHUFFLE). A completed track in ONE_TRACK
     * stays put, ALL_TRACKS wraps at either end, otherwise the ends return false. With no current
     * track the first one in play order is taken.
     */
    private boolean move(int step, AdvanceReason reason) {
        int size = tracks.size();
        if (size == 0) {
            return false;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        if (shuffled && (shuffledTracks == null || shuffledTracks.size() != size)) {
            shuffle();
        }
        int position = shuffled ? shuffledTracks.indexOf(currentIndex) : (isValidIndex(currentIndex) ? currentIndex : -1);
        if (position == -1) {
            position = 0;
        } else {
            position += step;
            if (position < 0 || position >= size) {
                if (repeatMode != RepeatMode.ALL_TRACKS) {
                    return false;
                }
                position = (position + size) % size;
            }
        }
        currentIndex = shuffled ? shuffledTracks.get(position) : position;
        return true;
    }

    /** Builds a playlist of the bundled tracks given in the resource arrays */
    public static class Builder {

        public enum Kind { RESOURCE, REMOTE }

        String playlistId;
        Kind kind = Kind.RESOURCE;
        Source source = Source.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String className;
        private List<AudioItem> tracks = new ArrayList<>();

        /** The context is not needed: the caller passes the arrays to setTracks */
        public Builder(Context context) {}

        void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            tracks = toTracks(files, titles, descriptions, types);
        }

        /** Without setTracks the playlist has no tracks */
        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.playlistId = playlistId;
            playlist.kind = kind;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.className = className;
            playlist.folder = ASSET_FOLDER;
            playlist.tracks = tracks;
            return playlist;
        }
    }

    /**
     * Builds a playlist on a worker thread, expanding each remote m3u or pls entry into the
     * entries it lists. cancel() stops it between entries.
     */
    public static class PlaylistBuilder {

        public enum State { IDLE, BUILDING, BUILT, CANCELLED }

        public volatile State state = State.IDLE;
        final String playlistId, radioLabel;
        String manifestText, radioTitle;
        int manifestSchemaVersion, playlistVersion;
        private final List<AudioItem> tracks = new ArrayList<>();
        private boolean failed;

        PlaylistBuilder(String playlistId, String radioLabel) {
            this.playlistId = playlistId;
            this.radioLabel = radioLabel;
        }

        synchronized void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** Changes the state unless cancelled */
        private synchronized void setState(State newState) {
            if (state != State.CANCELLED) {
                state = newState;
            }
        }

        /** Adds the tracks, fetching and expanding playlist entries; a failed fetch fails the build */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            setState(State.BUILDING);
            try {
                for (AudioItem item : toTracks(files, titles, descriptions, types)) {
                    if (isCancelled()) {
                        break;
                    }
                    if (isPlaylistEntry(item.url, item.type)) {
                        tracks.addAll(fetchEntries(item));
                    } else {
                        tracks.add(item);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            }
            return this;
        }

        /** Null when a playlist entry could not be fetched */
        Playlist build() {
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.playlistId = playlistId;
            playlist.radioLabel = radioLabel;
            playlist.radioTitle = radioTitle;
            playlist.manifestText = manifestText;
            playlist.manifestSchemaVersion = manifestSchemaVersion;
            playlist.playlistVersion = playlistVersion;
            playlist.kind = Builder.Kind.REMOTE;
            playlist.source = Source.AUTOMATIC;
            playlist.folder = ASSET_FOLDER;
            playlist.tracks = new ArrayList<>(tracks);
            setState(State.BUILT);
            return playlist;
        }

        /**
         * Downloads an m3u (urls, # comments, #EXTINF:-1,Title) or pls ([playlist], FileN=,
         * TitleN=) list and returns its entries as REMOTE tracks. Untitled entries take the
         * entry's title; relative urls are resolved against the list's url.
         */
        private static List<AudioItem> fetchEntries(AudioItem entry) throws IOException {
            URL base = new URL(entry.url);
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            List<AudioItem> items = new ArrayList<>();
            try {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"));
                boolean pls = entry.url.toLowerCase(Locale.ROOT).endsWith(".pls");
                Map<String, String> plsFiles = new LinkedHashMap<>();
                Map<String, String> plsTitles = new LinkedHashMap<>();
                String title = null;
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty()) {
                        continue;
                    }
                    if (line.equalsIgnoreCase("[playlist]")) {
                        pls = true;
                    } else if (pls) {
                        // FileN=url and TitleN=title, matched by N
                        int equals = line.indexOf('=');
                        String key = equals > 0 ? line.substring(0, equals).trim().toLowerCase(Locale.ROOT) : "";
                        if (key.startsWith("file")) {
                            plsFiles.put(key.substring(4), line.substring(equals + 1).trim());
                        } else if (key.startsWith("title")) {
                            plsTitles.put(key.substring(5), line.substring(equals + 1).trim());
                        }
                    } else if (line.startsWith("#")) {
                        // #EXTINF:duration,Title names the next url
                        int comma = line.indexOf(',');
                        if (line.startsWith("#EXTINF") && comma >= 0) {
                            title = line.substring(comma + 1).trim();
                        }
                    } else {
                        items.add(remoteItem(base, line, title, entry));
                        title = null;
                    }
                }
                for (Map.Entry<String, String> file : plsFiles.entrySet()) {
                    items.add(remoteItem(base, file.getValue(), plsTitles.get(file.getKey()), entry));
                }
                reader.close();
            } finally {
                connection.disconnect();
            }
            return items;
        }

        private static AudioItem remoteItem(URL base, String url, String title, AudioItem entry) throws IOException {
            return new AudioItem(new URL(base, url).toString(),
                    TextUtils.isEmpty(title) ? entry.title : title, entry.description, AudioItem.Type.REMOTE);
        }
    }

    /**
     * A playlist saved as JSON text in a private file.
     */
    public static class PlaylistFile {

        public enum Mode { IDLE, READING, READ, WRITING, WRITTEN, CANCELLED, ERROR }

        public volatile Mode mode = Mode.IDLE;
        long saveTimeMillis;
        /** The playlist to write, or the one load fills */
        final Playlist playlist;

        public PlaylistFile() {
            this(new Playlist());
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return mode == Mode.CANCELLED;
        }

        /** Reads the named private file; ends in READ, or ERROR for bad JSON, or stays CANCELLED */
        void load(Context context, String name) throws IOException {
            if (isCancelled()) {
                return;
            }
            mode = Mode.READING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = context.openFileInput(name);
            try {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                saveTimeMillis = json.optLong("saveTimeMillis");
                playlist.playlistId = json.optString("playlistId", null);
                playlist.name = json.optString("name", null);
                playlist.source = toEnum(Source.class, json.optString("source", null));
                playlist.folder = json.optString("folder", null);
                playlist.kind = toEnum(Builder.Kind.class, json.optString("kind", null));
                playlist.className = json.optString("className", null);
                playlist.radioLabel = json.optString("radioLabel", null);
                playlist.radioTitle = json.optString("radioTitle", null);
                playlist.manifestText = json.optString("manifestText", null);
                playlist.manifestSchemaVersion = json.optInt("manifestSchemaVersion");
                playlist.playlistVersion = json.optInt("playlistVersion");
                playlist.repeatMode = toEnum(RepeatMode.class, json.optString("repeatMode", null));
                playlist.shuffleMode = toEnum(ShuffleMode.class, json.optString("shuffleMode", null));
                JSONArray array = json.getJSONArray("tracks");
                List<AudioItem> tracks = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject track = array.getJSONObject(i);
                    AudioItem item = new AudioItem(track.optString("url", null), track.optString("title", null),
                            track.optString("description", null), AudioItem.Type.parse(track.optString("type", null)));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    tracks.add(item);
                }
                playlist.tracks = tracks;
            } catch (JSONException | IllegalArgumentException e) {
                mode = Mode.ERROR;
                return;
            }
            if (!isCancelled()) {
                mode = Mode.READ;
            }
        }

        /** Writes the playlist as UTF-8 JSON text, stamped with the current time */
        void write(DataOutputStream out) throws IOException {
            saveTimeMillis = System.currentTimeMillis();
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("type", nameOf(item.type)));
                }
                JSONObject json = new JSONObject()
                        .put("playlistId", playlist.playlistId)
                        .put("name", playlist.name)
                        .put("source", nameOf(playlist.source))
                        .put("folder", playlist.folder)
                        .put("kind", nameOf(playlist.kind))
                        .put("className", playlist.className)
                        .put("radioLabel", playlist.radioLabel)
                        .put("radioTitle", playlist.radioTitle)
                        .put("manifestText", playlist.manifestText)
                        .put("manifestSchemaVersion", playlist.manifestSchemaVersion)
                        .put("playlistVersion", playlist.playlistVersion)
                        .put("repeatMode", nameOf(playlist.repeatMode))
                        .put("shuffleMode", nameOf(playlist.shuffleMode))
                        .put("saveTimeMillis", saveTimeMillis)
                        .put("tracks", tracks);
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /** The constant's name, or null (which leaves the key out) */
        private static String nameOf(Enum<?> value) {
            return value != null ? value.name() : null;
        }

        private static <E extends Enum<E>> E toEnum(Class<E> type, String name) {
            return name != null ? Enum.valueOf(type, name) : null;
        }
    }
}
