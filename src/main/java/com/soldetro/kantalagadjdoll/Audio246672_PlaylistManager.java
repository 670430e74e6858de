/*
 * Runs playlist work as a queued IntentService. It loads a playlist file, builds an expanded copy
 * of the current playlist from string-array resources, or saves a playlist to a private file, and
 * sends a broadcast for each outcome. onHandleIntent handles LOAD, EXPAND and SAVE on the worker
 * thread: loadPlaylist and savePlaylist drive a PlaylistFile, and EXPAND drives a PlaylistBuilder.
 * CANCEL is handled on the main thread in onStartCommand, which flags cancellation and cancels
 * whichever file or builder is active; the worker checks this after its work returns. Each state
 * change goes through setStatus, which also writes it to shared preferences so the static query
 * helpers can read it from other components. EXPAND and SAVE act on the static current playlist,
 * which only a successful LOAD or EXPAND (or setCurrentPlaylist) fills in.
 */
package com.soldetro.kantalagadjdoll;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.soldetro.kantalagadjdoll.Playlist.PlaylistBuilder;
import com.soldetro.kantalagadjdoll.Playlist.PlaylistFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio246672_PlaylistManager extends IntentService {


    //region Action, broadcast and extra constants

    private static final String ACTION_LOAD =
            "com.soldetro.kantalagadjdoll.Audio246672.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE =
            "com.soldetro.kantalagadjdoll.Audio246672.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND =
            "com.soldetro.kantalagadjdoll.Audio246672.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL =
            "com.soldetro.kantalagadjdoll.Audio246672.PlaylistManager.action.CANCEL";

    // Broadcasts
    private static final String PLAYLIST_LOADED =
            "com.soldetro.kantalagadjdoll.Audio246672.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when LOAD ends without cancellation but produced no playlist; its EXTRA_STATUS tells
     * STALE, NOT_FOUND and ERROR_LOADING apart.
     */
    private static final String PLAYLIST_NOT_LOADED =
            "com.soldetro.kantalagadjdoll.Audio246672.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED =
            "com.soldetro.kantalagadjdoll.Audio246672.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED =
            "com.soldetro.kantalagadjdoll.Audio246672.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Always carries EXTRA_STATUS; EXTRA_FILENAME and EXTRA_PLAYLIST_ID are added only when
     * broadcastError receives non-null values.
     */
    private static final String ERROR =
            "com.soldetro.kantalagadjdoll.Audio246672.PlaylistManager.broadcast.ERROR";


    // Services extras
    public static final String EXTRA_FILENAME =
            "com.soldetro.kantalagadjdoll.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID =
            "com.soldetro.kantalagadjdoll.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.soldetro.kantalagadjdoll.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.soldetro.kantalagadjdoll.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.soldetro.kantalagadjdoll.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A long read by LOAD, defaulting to one day; a value of zero or less turns the age check in
     * loadPlaylist off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.soldetro.kantalagadjdoll.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Honoured only when EXTRA_FILENAME is not the empty string. A missing name still passes that
     * test, and savePlaylist then reports ERROR_SAVING.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.soldetro.kantalagadjdoll.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // Broadcasts extras
    public static final String EXTRA_STATUS =
            "com.soldetro.kantalagadjdoll.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.soldetro.kantalagadjdoll.PlaylistManager.extra.PLAYLIST_ID";

    //endregion

    private volatile PlaylistFile playlistFile;
    /**
     * Both handles are volatile because the worker thread assigns them while onStartCommand and
     * onDestroy read them on the main thread to cancel work in progress.
     */
    private volatile PlaylistBuilder playlistBuilder;

    public static final String PLAYLIST_MANAGER_SHARED_PREFERENCES =
            "com.soldetro.kantalagadjdoll.Audio246672.PlaylistManager";
    /**
     * Static, so it outlives each short-lived service instance. It is replaced only after a
     * successful LOAD or EXPAND, and just before the matching broadcast is sent.
     */
    private static Playlist currentPlaylist; // The currently loaded playlist, shared by all the classes that might need to call a PlaylistManager method
    /**
     * Key under which setStatus stores the enum name in the PLAYLIST_MANAGER_SHARED_PREFERENCES
     * file.
     */
    private static final String STATUS = "STATUS";

    /**
     * In-memory copy of the last status passed to setStatus. Broadcasts read it for EXTRA_STATUS,
     * and onDestroy reads it to leave a save running.
     */
    private volatile PlaylistState status = PlaylistState.UNKNOWN;
    /**
     * Set only by onStartCommand and never cleared in this class. Every later LOAD or EXPAND
     * handled by the same instance therefore takes its cancelled path.
     */
    private volatile boolean cancelled;


    /**
     * The name passed to IntentService labels the worker thread that runs onHandleIntent.
     */
    public Audio246672_PlaylistManager() {
        super("Audio246672_PlaylistManager");
    }


    /**
     * Reads the persisted status rather than the instance field, so it works without a service
     * instance. EXPANDING counts as loading here and also as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistState status = getStoredStatus(contextWrapper);
        return status == PlaylistState.LOADING || status == PlaylistState.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistState status = getStoredStatus(contextWrapper);
        return status == PlaylistState.SAVING || status == PlaylistState.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistState status = getStoredStatus(contextWrapper);
        return status == PlaylistState.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the key has never been written. The stored string always comes from
     * name() in setStatus, so valueOf maps it back to the same constant.
     */
    static PlaylistState getStoredStatus(ContextWrapper contextWrapper) {
        PlaylistState status = PlaylistState.UNKNOWN;
        // Session preferences to store playlist load/save status
        SharedPreferences preferences =
                contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFERENCES,
                        Context.MODE_PRIVATE);
        if (preferences!=null) {
            if (preferences.contains(STATUS))
                status = PlaylistState.valueOf(preferences.getString(STATUS, PlaylistState.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }



    @Override
    public void onCreate() {
        super.onCreate();
    }


    /**
     * A running save is left alone: its file mode is switched to CANCELLED only when the service
     * is not in SAVING and the file is idle or still writing.
     */
    @Override
    public void onDestroy() {
        if (status!=PlaylistState.SAVING && playlistFile!=null)
            if (playlistFile.mode == PlaylistFile.Mode.IDLE || playlistFile.mode == PlaylistFile.Mode.WRITING)
                playlistFile.mode = PlaylistFile.Mode.CANCELLED;

        // Only a builder that has not finished, being idle or building, is cancelled. A completed
        // build keeps its state.
        if (playlistBuilder!=null)
            if (playlistBuilder.state == PlaylistBuilder.State.IDLE || playlistBuilder.state == PlaylistBuilder.State.BUILDING)
                playlistBuilder.cancel();

        super.onDestroy();
    }


    /**
     * Runs the requested action on the worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist newPlaylist;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOAD - Create a Playlist object loading data from file nominated as EXTRA_FILENAME
                setStatus(PlaylistState.LOADING);
                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, a file older than DateUtils.DAY_IN_MILLIS (86,400,000
                // ms) is treated as stale.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // one day

                // A null or empty name is rejected before any file access. An empty name is still
                // sent back in the ERROR broadcast, but a null one is left out.
                if (playlistFileName == null || "".equals(playlistFileName)) {
                    setStatus(PlaylistState.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                }
                newPlaylist = loadPlaylist(playlistFileName, maxAge);
                // CANCEL can arrive while loadPlaylist runs, so all three cancellation sources are
                // checked after it returns: the service flag, the file and any builder left from
                // an earlier EXPAND.
                if (!cancelled && (playlistFile==null || !playlistFile.isCancelled()) && (playlistBuilder==null || !playlistBuilder.isCancelled())) {
                    if (newPlaylist!=null) {
                        // Successfully loaded a fresh playlist file and it was not cancelled
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before sendBroadcast so receivers can read the new playlist through
                        // getCurrentPlaylist at once.
                        setCurrentPlaylist(newPlaylist); // The currently loaded playlist, shared by all the classes via the PlaylistManager
                        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                        sendBroadcast(broadcastIntent);
                    } else {
                        // The file was missing, stale or did not load OK
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Holds STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Cancelled while loading
                    setStatus(PlaylistState.CANCELLED_LOADING);
                    broadcastError(playlistFileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND - Build an expanded copy of the current playlist from the string-array
                // resources named in the extras, broadcast PLAYLIST_EXPANDED (or ERROR) and
                // optionally save it
                setStatus(PlaylistState.EXPANDING);
                // Expand current playlist
                final Playlist currentPlaylist = getCurrentPlaylist();
                String playlistId;
                final int filesResId;
                final int titlesResId;
                final int descriptionsResId;
                final int trackTypesResId;
                final String fileName;
                final boolean saveAfterExpanding;
                // Without a current playlist there is nothing to expand. The error broadcast then
                // carries neither a file name nor a playlist id.
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.playlistId;
                } else {
                    setStatus(PlaylistState.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The empty-string test runs first. For example, fileName "" gives false whatever
                // the boolean extra says.
                saveAfterExpanding = !"".equals(fileName)&&intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
                newPlaylist = null;
                // A CANCEL received before this point stops the expansion before any resources are
                // read.
                if (cancelled) {
                    setStatus(PlaylistState.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.playlistId); // No file name
                    return;
                } else {
                    if (currentPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field rather than only locally so onStartCommand and
                            // onDestroy can cancel the build while it runs.
                            playlistBuilder = new PlaylistBuilder(currentPlaylist.playlistId,
                                                                  currentPlaylist.radioLabel);
                            if (playlistBuilder != null) {
                                // Each of the four resource-id extras must name an existing
                                // string-array; an absent extra yields id 0.
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                final PlaylistBuilder builder = playlistBuilder;
                                // The new playlist takes its manifest, schema version, playlist
                                // version and radio title from the current playlist, while its
                                // tracks come from the arrays passed to addTracks.
                                builder.manifestText = currentPlaylist.manifestText;
                                builder.manifestSchemaVersion = currentPlaylist.manifestSchemaVersion;
                                builder.playlistVersion = currentPlaylist.playlistVersion;
                                builder.radioTitle = currentPlaylist.radioTitle;
                                newPlaylist = builder.addTracks(files,titles,descriptions,trackTypes)
                                        .build();
                            }
                        }
                    }
                }
                // A cancelled builder wins even if build() returned a playlist, so a cancelled
                // result never replaces the current playlist.
                if (playlistBuilder!=null && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistState.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (newPlaylist != null) {
                    setStatus(PlaylistState.EXPANDED);
                    // Broadcast PLAYLIST_EXPANDED to allow the client app to modify the parts of the user
                    // interface that reference the Playlist
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(newPlaylist); // The currently loaded playlist, shared by all the classes via the PlaylistManager
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.playlistId);
                    sendBroadcast(broadcastIntent);
                    // Saving happens only after PLAYLIST_EXPANDED is sent, so receivers may
                    // already hold the new playlist before PLAYLIST_SAVED or an ERROR arrives.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, fileName);
                    }
                } else {
                    setStatus(PlaylistState.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE - Save the current Playlist object to a file (if a file name is provided). If
                // the Playlist is NULL or if no file name is supplied broadcast ERROR_SAVING
                setStatus(PlaylistState.SAVING);
                //noinspection UnnecessaryLocalVariable
                final Playlist playlistToBeSaved = currentPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Uses the static current playlist. A null playlist or a missing or empty file
                // name leads to ERROR_SAVING inside savePlaylist.
                savePlaylist(playlistToBeSaved, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // CANCEL - Handled in onStartCommand
            }
        }
    }

    /**
     * Handles CANCEL right away, before the intent is queued for the worker thread
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, before super queues the intent, so a CANCEL reaches the job
        // already running on the worker thread instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // CANCEL - Cancel the ongoing action
                cancelled = true;
                if (playlistFile != null)
                    playlistFile.mode = PlaylistFile.Mode.CANCELLED;
                if (playlistBuilder!=null)
                    playlistBuilder.cancel();
                // super.onStartCommand still queues the CANCEL intent afterwards; onHandleIntent
                // then ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }



    /**
     * Returns a Playlist only when the file loaded without cancellation or error and is fresh.
     * Otherwise it returns null and records STALE, NOT_FOUND or ERROR_LOADING; it records nothing
     * when the load was cancelled.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis) {
        // Load the playlist file and accept it only if it is not older than maxAgeMillis
        boolean error = false;
        Playlist loadedPlaylist = null;
        playlistFile = new PlaylistFile();
        if (playlistFile!=null) {
            try {
                // The clock is read before loading, so the time spent reading the file does not
                // count towards the age.
                long date = System.currentTimeMillis();
                playlistFile.load(this, playlistFileName);
                // On cancellation no status is set here; the caller detects it and records
                // CANCELLED_LOADING.
                if (!playlistFile.isCancelled()) { // Not cancelled
                    // A file ending in mode ERROR reports ERROR_LOADING and returns null.
                    error = playlistFile.mode == PlaylistFile.Mode.ERROR;
                    if (error) {
                        setStatus(PlaylistState.ERROR_LOADING);
                    } else {
                        // The Playlist was found and loaded successfully
                        boolean fresh = true;
                        if (maxAgeMillis>0) {
                            // Check the time elapsed from the save date
                            long age = date - playlistFile.saveTimeMillis;
                            // With maxAge 86,400,000, a file saved 90,000,000 ms ago is stale
                            // (90,000,000 > 86,400,000). A save time 5,000 ms in the future gives
                            // age -5,000, which is also stale.
                            if (age < 0 || age > maxAgeMillis) {
                                // The file is too old or its save date lies in the future
                                fresh = false;
                            }
                        }
                        if (fresh) {
                            loadedPlaylist = new Playlist(playlistFile, this);
                            setStatus(PlaylistState.FRESH);
                        } else {
                            setStatus(PlaylistState.STALE);
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                // The file wasn't found
                setStatus(PlaylistState.NOT_FOUND);
            } catch (IOException e) {
                // FileNotFoundException is a subclass of IOException and was caught above, so this
                // handler sees only other read failures.
                e.printStackTrace();
                // Some error occurred
                setStatus(PlaylistState.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Writes the playlist to an app-private file and then broadcasts PLAYLIST_SAVED. A null
     * playlist, an empty or missing name, or an IOException all end in ERROR_SAVING plus an ERROR
     * broadcast.
     */
    private void savePlaylist(Playlist newPlaylist, String fileName) {
        // Write the playlist to a private file and broadcast PLAYLIST_SAVED, or an error
        if (newPlaylist!=null && fileName!=null && !"".equals(fileName)) {
            setStatus(PlaylistState.SAVING);
            playlistFile = new PlaylistFile(newPlaylist);
            if (playlistFile!=null) {
                try {
                    // The mode is WRITING during the write, so a CANCEL from onStartCommand can
                    // mark the file CANCELLED while it is being written.
                    playlistFile.mode = PlaylistFile.Mode.WRITING;
                    DataOutputStream dos = null;
                    try {
                        dos = new DataOutputStream(
                                new BufferedOutputStream(openFileOutput(fileName,
                                        MODE_PRIVATE)));
                        playlistFile.write(dos);
                        playlistFile.mode = PlaylistFile.Mode.WRITTEN;
                    } catch (IOException exception) {
                        // The file is marked ERROR and the exception is rethrown to the outer
                        // catch, which skips the success broadcast and falls through to
                        // ERROR_SAVING.
                        playlistFile.mode = PlaylistFile.Mode.ERROR;
                        throw exception;
                    } finally {
                        // The nested try makes close run even when flush throws. If either throws,
                        // the outer catch turns it into ERROR_SAVING.
                        if (dos != null) {
                            try {
                                dos.flush();
                            } finally {
                                dos.close();
                            }
                        }
                    }
                    setStatus(PlaylistState.SAVED);
                    Intent saveBroadcastIntent = new Intent();
                    saveBroadcastIntent.setAction(PLAYLIST_SAVED);
                    saveBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saveBroadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    sendBroadcast(saveBroadcastIntent);
                    // Returning here skips the shared error tail at the end of the method.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        // Reached after invalid arguments or an IOException caught above.
        setStatus(PlaylistState.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * The field is updated first so a broadcast built right after sees the new state. commit
     * writes the preference synchronously, so getStoredStatus in another component sees the value
     * once this returns.
     */
    private void setStatus(PlaylistState status) {
        this.status = status;
        SharedPreferences preferences =
                getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFERENCES, MODE_PRIVATE);
        if (preferences!=null) {
            SharedPreferences.Editor sharedPrefEditor = preferences.edit();
            if (sharedPrefEditor != null) {
                // Store Playlist file status in preferences from where the client app may be able
                // to retrieve it
                sharedPrefEditor.putString(STATUS, status.name());
                sharedPrefEditor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the current status field, so callers call setStatus before this
     * method.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName!=null)
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId!=null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(broadcastIntent);
    }

}
