/*
 * Drives the playlist manager service by starting it with action intents and recording every
 * broadcast it sends back. The tests check the statuses for load, expand, save and cancel, the
 * JSON file written and the age rules applied when loading it, and the expansion of remote
 * playlists fetched from a local HTTP server. run starts one intent, waits for the expected number
 * of broadcasts, and reduces them, with the status kept in storage, to one comparable string. The
 * current playlist is static state, so each test first clears it.
 */
package com.soldetro.kantalagadjdoll;

import static com.soldetro.kantalagadjdoll.Audio246672_PlaylistManager.getCurrentPlaylist;
import static com.soldetro.kantalagadjdoll.Audio246672_PlaylistManager.getStoredStatus;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.soldetro.kantalagadjdoll.Playlist.PlaylistBuilder;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The playlist manager through its intents and broadcasts, and its rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix shared by action names and broadcast names; EXTRA prefixes every extra key.
     */
    private static final String MANAGER = "com.soldetro.kantalagadjdoll.Audio246672.PlaylistManager.";
    private static final String EXTRA = "com.soldetro.kantalagadjdoll.PlaylistManager.extra.";
    private static final String FILE = "Audio246672_playlist.json";

    private final Host host = new Host();
    /**
     * Every broadcast heard, in arrival order; run reads only the tail added by its own intent.
     */
    private final List<Intent> heard = new ArrayList<>();
    /**
     * Volatile because the HTTP server's handler thread reads it to cancel the builder that the
     * test thread created.
     */
    private volatile PlaylistBuilder building;

    @Before
    public void listen() {
        // Clears the static current playlist so nothing carries over from another test.
        Audio246672_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String name : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) {
            filter.addAction(MANAGER + "broadcast." + name);
        }
        // An intent filter rejects any intent that carries a category the filter does not list, so
        // the default category is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
    }

    @Test
    public void loadExpandSaveLoadAgainAndCancel() {
        // Nothing has been saved yet, so the load finds no file.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND, kept NOT_FOUND", run(load(), 1));
        // Expanding with saving requested sends two broadcasts: expanded, then saved.
        assertEquals("PLAYLIST_EXPANDED null PLAYLIST_SAVED null, kept SAVED", run(expand(), 2));
        // Index 1 is the expanded broadcast, since index 0 came from the first load.
        assertEquals("id", heard.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
        List<AudioItem> expanded = getCurrentPlaylist().tracks;
        assertEquals("Tone E", expanded.get(2).title);
        // The file just saved is new, so it loads as fresh and holds the same tracks.
        assertEquals("PLAYLIST_LOADED null, kept FRESH", run(load(), 1));
        assertEquals(expanded, getCurrentPlaylist().tracks);
        assertEquals("PLAYLIST_SAVED null, kept SAVED", run(manager("SAVE").putExtra(EXTRA + "FILENAME", "copy.json"), 1));
        assertTrue(host.app.getFileStreamPath("copy.json").exists());
        // Without a filename extra, saving fails with ERROR_SAVING.
        assertEquals("ERROR ERROR_SAVING, kept ERROR_SAVING", run(manager("SAVE"), 1));
        // Cancel is not waited on, and it stays in force for both of the later requests.
        host.app.startService(manager("CANCEL"));
        assertEquals("ERROR CANCELLED_LOADING, kept CANCELLED_LOADING", run(load(), 1));
        assertEquals("ERROR CANCELLED_EXPANDING, kept CANCELLED_EXPANDING", run(expand(), 1));
    }

    @Test
    public void theSavedFileIsJsonWithItsSaveTimeAndItsAgeDecidesTheLoad() throws Exception {
        long before = System.currentTimeMillis();
        run(expand(), 2);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(path()), "UTF-8"));
        long saved = json.getLong("saveTimeMillis");
        // The save time must fall between the start of the test and now.
        assertTrue(saved >= before && saved <= System.currentTimeMillis());
        assertEquals("Tone A", json.getJSONArray("tracks").getJSONObject(0).getString("title"));
        // One day and one minute before the test began is past the default age limit.
        rewrite(json.put("saveTimeMillis", before - 86400000L - 60000));
        assertEquals("PLAYLIST_NOT_LOADED STALE, kept STALE", run(load(), 1));
        // A maximum age of 0 lifts the age check, so the same file loads as fresh.
        assertEquals("PLAYLIST_LOADED null, kept FRESH", run(load().putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L), 1));
        rewrite(json.put("saveTimeMillis", before + 3600000));
        // A save time one hour in the future also counts as stale.
        assertEquals("PLAYLIST_NOT_LOADED STALE, kept STALE", run(load(), 1));
        Files.write(path(), "not json".getBytes("UTF-8"));
        // Content that is not JSON fails the load with ERROR_LOADING.
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING, kept ERROR_LOADING", run(load(), 1));
    }

    @Test
    public void remotePlaylistsAreExpandedFromTheServerAndCancelStopsBetweenThem() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/stop.m3u")) {
                // Fetching stop.m3u cancels the builder in the middle of the expansion.
                building.cancel();
            }
            // Paths ending in .pls get a PLS body, all others an M3U body, and any path containing
            // gone answers 404.
            byte[] body = (path.endsWith(".pls") ? "[playlist]\nFile1=three.mp3\nTitle1=Three\n"
                    : "#EXTM3U\n#EXTINF:-1,One\none.mp3\n\n/sub/two.mp3\n").getBytes("UTF-8");
            exchange.sendResponseHeaders(path.contains("gone") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            String tracks = "";
            for (AudioItem item : add("tone_a.wav", base + "/list.m3u", base + "/radio.pls").build().tracks) {
                tracks += item.type + " " + item.url.replace(base, "") + " " + item.title + ", ";
            }
            // The asset keeps its given title. one.mp3 takes its EXTINF title and resolves against
            // the list's folder, and the blank line is skipped. /sub/two.mp3 resolves against the
            // server root and, having no EXTINF line, keeps the given title. The PLS entry takes
            // Title1.
            assertEquals("ASSET tone_a.wav Entry, REMOTE /one.mp3 One, REMOTE /sub/two.mp3 Entry, REMOTE /three.mp3 Three, ", tracks);
            // A playlist that answers 404 makes build return null.
            assertNull(add(base + "/gone.m3u").build());
            // Cancelled while stop.m3u is fetched: its own two tracks are kept and list.m3u is
            // never expanded.
            assertEquals(2, add(base + "/stop.m3u", base + "/list.m3u").build().tracks.size());
        } finally {
            server.stop(0);
        }
    }

    /** A new builder (the one the server cancels) with the entries, titled "Entry". */
    private PlaylistBuilder add(String... files) {
        String[] titles = new String[files.length];
        Arrays.fill(titles, "Entry");
        // Stored in building before use so that the server's handler cancels this builder;
        // descriptions and types are arrays of nulls.
        building = new PlaylistBuilder("id", null);
        return building.addTracks(files, titles, new String[files.length], new String[files.length]);
    }

    private Path path() {
        return host.app.getFileStreamPath(FILE).toPath();
    }

    private void rewrite(JSONObject json) throws Exception {
        Files.write(path(), json.toString().getBytes("UTF-8"));
    }

    private Intent manager(String action) {
        return new Intent(MANAGER + "action." + action, null, host.app, Audio246672_PlaylistManager.class);
    }

    private Intent load() {
        return manager("LOAD").putExtra(EXTRA + "FILENAME", FILE);
    }

    /** As the activity asks: its empty playlist "id" is published, then the arrays expand into it. */
    private Intent expand() {
        Playlist.Builder empty = new Playlist.Builder(host.app);
        // The id published here is the one the expanded broadcast is checked to carry.
        empty.playlistId = "id";
        Audio246672_PlaylistManager.setCurrentPlaylist(empty.build());
        return manager("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio246672_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio246672_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio246672_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio246672_track_types)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Runs the intent; gives the actions and statuses broadcast, and the status kept. */
    private String run(Intent intent, int count) {
        int before = heard.size();
        host.app.startService(intent);
        // Waits for the expected count, then pumps 50 ms more so that any extra broadcast also
        // lands in the string and fails the comparison.
        host.pumpUntil(() -> heard.size() >= before + count);
        host.pump(50);
        String out = "";
        for (Intent broadcast : heard.subList(before, heard.size())) {
            String action = broadcast.getAction();
            // Each broadcast becomes the last segment of its action followed by its status extra,
            // for example PLAYLIST_NOT_LOADED NOT_FOUND.
            out += " " + action.substring(action.lastIndexOf('.') + 1) + " " + broadcast.getStringExtra(EXTRA + "STATUS");
        }
        return out.trim() + ", kept " + getStoredStatus(host.app);
    }
}
