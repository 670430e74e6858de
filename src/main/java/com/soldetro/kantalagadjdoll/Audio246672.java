/*
 * An Android screen that lists the tracks of one playlist, controls playback through a bound
 * AudioService and keeps each row's download and playing state in step with a bound
 * AudioCacheService. onStart binds both services and registers three broadcast receivers. The two
 * service connections reconcile the activity's playlist with the one the service already holds,
 * and CacheSyncTask starts once both are connected; onStop saves, cancels, unbinds and unregisters
 * in turn. The playlist is either built from string-array resources or, when expandable, loaded or
 * expanded by Audio246672_PlaylistManager, whose replies arrive through PlaylistManagerReceiver.
 * Shuffle and repeat modes live in the shared preferences file
 * "com.soldetro.kantalagadjdoll.AudioActivity", and set-as-ringtone actions pass through a
 * write-settings check and a storage-permission check before SetRingtoneService runs.
 */
package com.soldetro.kantalagadjdoll;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Plays three listener roles at once: onClick serves the control buttons, onTrackClick serves taps
 * on playlist rows, and onTrackContextMenu builds the long-press menu whose choices come back
 * through onContextItemSelected.
 */
public class Audio246672 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
                   PlaylistAdapter.OnTrackContextMenuListener {

    private static boolean shouldAutoPlay = true;

    /**
     * Static, so one helper is shared by every instance; isParentReachable asks it whether the
     * "material" theme is active.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    /**
     * Position of this class in the activity_000_classes array, or -1 when not found; onCreate
     * computes it once, and the share actions pass it to ActivityNames.getName for the fallback
     * share text.
     */
    int activityIndex = -1;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;

    /**
     * Remembers which set-as action is waiting for a permission (1 ringtone, 2 notification, 3
     * alarm) so it survives the permission dialog or the settings screen; -1 means nothing is
     * pending.
     */
    private int pendingRequestCode   = -1;
    /**
     * Playlist position for the pending set-as action, or -1; read back by
     * onRequestPermissionsResult and onActivityResult once the user has answered.
     */
    private int pendingRequestArg    = -1;
    /**
     * Background color last received from onToolbarSwatchReady; it is also applied to the music
     * controls layout there.
     */
    private int toolbarSwatch;
    /**
     * Color for control icons and time texts until applyToolbarColors replaces it with the theme
     * color or the swatch text color.
     */
    private int toolbarTextColor     = 0xDFFFFFFF;
    /**
     * Dimmer color used for shuffle and repeat indicators in their off state; applyToolbarColors
     * derives it from toolbarTextColor.
     */
    private int tintColor            = 0xDFFFFFFF;

    /**
     * Overwritten in onStart from PodcastPreferences, so this initial value only holds before the
     * first start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Switches for the share toolbar action and the context-menu entries; all start as true, so
     * onCreateOptionsMenu keeps the share item and onTrackContextMenu offers every entry, the
     * ringtone one still depending on hasPhoneService.
     */
    private boolean shareActionEnabled   = true;
    private boolean shareMenuEnabled     = true;
    private boolean ringtoneMenuEnabled  = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled     = true;

    /**
     * Mirrors the last text handed to setTrackTitle; compared with R.string.no_track to decide
     * whether a stop should blank the title, and saved under "StatusText" across recreation.
     */
    private String  statusText;
    /**
     * Created lazily by showToast and then reused, so a new message replaces the text of the same
     * toast object instead of building another.
     */
    private Toast   toast = null;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop; startCacheSync
     * needs it together with cacheBound.
     */
    private boolean serviceBound    = false;
    /**
     * Set before a bind is requested so onStart does not bind a second time while the first bind
     * is still pending; onStop clears it along with serviceBound.
     */
    private boolean serviceStarting = false;
    /**
     * True while cacheServiceConnection is connected; cleared on disconnect and in onStop.
     */
    private boolean cacheBound;
    /**
     * Which visibility the next blink step applies; flipped by the blink runnable on every run.
     */
    private boolean blinkOn = false;
    boolean showingTrackInfo; // Whether we are showing the track info dialog
    private boolean playlistExpandable; // Whether the playlist is expanded automatically
    private boolean needRefreshAction; // Whether the refresh action is shown in the menu
    /**
     * Set false in onCreate; when true, the first of onServiceConnected or refreshList that sees a
     * usable service plays track 0 and then clears it.
     */
    private boolean refreshPending;
    /**
     * Lets a refresh spinner request made before the options menu exists be honored when
     * onCreateOptionsMenu runs; saved under "StartProgressWhenActionReady".
     */
    private boolean progressStartPending; // Whether to start the refresh action progress when ready
    /**
     * Bound playback service, or null before binding and after onDestroy; most methods check it
     * before use.
     */
    private AudioService        audioService;
    private AudioCacheService    audioCacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheLoader     cacheLoader;
    private SetRingtoneReceiver  setRingtoneReceiver;
    private AudioServiceReceiver    audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The playlist this screen shows; it may be the same object the service plays or a separate
     * copy, and the code compares them with isSamePlaylist before acting on the service.
     */
    private Playlist      playlist;             // The current playlist
    private TextView      currentTimeView;
    private TextView      totalTimeView;
    private TextView      trackTitleView;
    private ImageButton   playButton;
    private ImageButton   pauseButton;
    private SeekBar       seekBar;
    private CacheSyncTask cacheSyncTask;
    /**
     * The refresh action item found in onCreateOptionsMenu, or null when the menu was not built or
     * the playlist is not expandable; showRefreshAction and hideRefreshAction expand or collapse
     * its action view.
     */
    private MenuItem      refreshMenuItem;

    /**
     * Created while the activity is constructed, so it posts to the main thread's looper; used to
     * move dialog work out of MetadataTask callbacks.
     */
    private final    Handler   handler      = new Handler();
    /**
     * Compared with a track URL by isNewTrackInfo and saved under "LastBad7Html"; volatile makes a
     * write from one thread visible to reads on another.
     */
    volatile String    lastBadHtml;

    /**
     * -1 until onCreate reads the rotation of the default display.
     */
    private int displayRotation = -1;          // Initialize unknown display rotation

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /** Information about the current or pending track */
    int     trackInfoScrollY;
    /**
     * These texts fill the track info dialog (id 2): showTrackInfo sets them, onPrepareDialog
     * shows each non-empty one, and onSaveInstanceState and onCreate carry them across recreation.
     */
    String  trackInfoTitle;
    String  trackInfoAlbum;
    String  trackInfoArtist;
    String  trackInfoYear;
    String  trackInfoShoutcast;
    String  trackInfoDescription;
    /**
     * Item whose information dialog 3 is fetching; saved as the "GettingTrackInfo" parcelable so a
     * recreated screen resumes the request, and cleared when the result is shown or the fetch is
     * cancelled.
     */
    AudioItem   pendingTrackItem;
    /**
     * The running metadata fetch, kept so cancelling dialog 3 or destroying the activity can
     * cancel it.
     */
    MetadataTask metadataTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and searched by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Connection to the playback service; onStart binds it with a START intent and playTrack binds
     * it with the play intent when not yet bound.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        /** Called when the connection with the service is established */
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; get() returns the live AudioService
            // instance, which this activity then calls directly.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Now that the service is known, the seek bar can be enabled and set up if the service
            // holds this playlist.
            updateSeekBar();

            // A service found paused at bind time starts the time blink right away, so reopening
            // the screen shows the paused state.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                // Blink to let users know that the playback is paused
                startBlinking();
            }

            if (playlist != null && audioService != null) {

                Playlist servicePlaylist = audioService.getPlaylist();

                // If the service already has a non-empty playlist matching ours, the screen adopts
                // the service's object so its current index and playerState show what is really
                // playing; if the service has a different non-empty playlist, nothing here changes
                // and that one keeps playing.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist; // To make sure that playlist.playerState is up to date
                        // Start index 0 and auto start off so that this handover by itself does
                        // not begin playback.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so it receives this screen's
                    // playlist, again without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // Play the first track because a refresh action was used
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Indicators read the modes from preferences; startCacheSync only proceeds if the
            // cache service is bound too, so whichever connection arrives second actually starts
            // the task.
            updateIndicators();
            startCacheSync();
        }

        /** Called when the connection with the service is lost */
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService, bound in onStart next to the playback service.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        /** Called when the connection with the service is established */
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Same binder pattern as the playback connection: serviceRef.get() yields the cache
            // service instance.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Name of the cache file for this screen's tracks, handed to the cache service as
            // described below.
            String cacheFilename = "Audio246672_cache.dat";
            if (cacheFilename.length() > 0) {
                // Three cases. If nothing is loaded yet, our file is loaded directly. If a
                // different file is loaded, it is saved first and ours is recorded in
                // pendingLoadFilename so the switch can follow the save. If the same file is
                // already loaded, pendingLoadFilename is cleared so nothing switches.
                if (audioCacheService.loadedFilename != null && audioCacheService.loadedFilename.length() != 0) {
                    // Another cache is loaded: save it before switching to this one
                    if (!cacheFilename.equals(audioCacheService.loadedFilename)) {
                        audioCacheService.pendingLoadFilename = cacheFilename;
                        audioCacheService.saveCache(audioCacheService.loadedFilename);
                    } else {
                        audioCacheService.pendingLoadFilename = "";
                    }
                } else {
                    audioCacheService.loadCache(cacheFilename);
                }
            }
            // Starts the cache sync if the playback service is bound as well; otherwise
            // onServiceConnected of the other connection starts it.
            startCacheSync();
        }

        /** Called when the connection with the service is lost */
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Losing the cache service stops startCacheSync from launching a new task until it
            // reconnects.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /** Blinks the current time while the playback is paused. */
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            // Each run flips currentTimeView between visible and invisible; blinkOn holds the
            // state for the next run, so from false the first run hides the time and the second
            // shows it again.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /** Updates the seek bar once a second while playing */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reads the service position; a value of -1 is passed to the seek bar as it is while
            // the text shows 0:00, and the runnable posts itself again after 1000 ms only while
            // the service is playing, so the loop ends on pause or stop and updateSeekBar starts
            // it again.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /** Receives broadcast from the AudioCacheService */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * Every broadcast it receives is ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /** Receives broadcast from the AudioService */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handles the playback broadcasts registered in onStart: state changes, position,
         * now-playing text, track change and error.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are dropped unless the service holds this screen's playlist, so playback
            // started from another screen does not change these controls.
            if (isPlayingCurrentPlaylist() == false) {
                return; // A different playlist is playing
            }

            if ("com.soldetro.kantalagadjdoll.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.soldetro.kantalagadjdoll.extra.STATE");
                intent.getIntExtra("com.soldetro.kantalagadjdoll.extra.PLAYER_TYPE", 0);

                // valueOf needs the STATE extra to hold an exact PlaybackState name; a missing or
                // unknown name throws.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button, stops any blink and resets the progress to
                    // 0:00 before the new track reports a position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);

                        // Stop blinking, which would have been
                        // started earlier if the service went into pause
                        stopBlinking();

                        // Reset the progress state
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets the seek bar and shows play.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);

                        // Stop blinking
                        stopBlinking();

                        // A "no track" message stays in place; any other title is blanked when
                        // playback stops.
                        if (statusText != null
                          && statusText.equals(getString(R.string.no_track)) == false) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing sets up the seek bar again, which also restarts the once-a-second
                    // updater.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);

                        // Stop blinking, which would have been
                        // started earlier if the service went into pause
                        stopBlinking();
                        break;
                    // Paused shows the play button and blinks the time until playback resumes or
                    // stops.
                    case Paused:
                        updatePlayPauseButtons(false);

                        // Start blinking if not already
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so row icons follow the service state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.soldetro.kantalagadjdoll.broadcast.POSITION_CHANGED".equals(action)) {
                // Moves the bar and time text to the position the service reports, e.g. after a
                // seek.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.soldetro.kantalagadjdoll.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.soldetro.kantalagadjdoll.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes the no_track string; a real text is blanked
                // while the service is stopped unless the title already shows no_track, so e.g.
                // "Song A" arriving while stopped and the title reads "Song B" leaves the title
                // empty.
                String nowPlaying = intent.getStringExtra(
                        "com.soldetro.kantalagadjdoll.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if(audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped
                      && statusText != null
                      && statusText.equals(getString(R.string.no_track)) == false) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.soldetro.kantalagadjdoll.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.soldetro.kantalagadjdoll.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "com.soldetro.kantalagadjdoll.extra.ERROR_MESSAGE");
                // The error message replaces the title, and through setTrackTitle becomes
                // statusText too.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /** Receives broadcast from the SetRingtoneService
     *  used to notify us if the ringtone was set. */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Both actions from SetRingtoneService are recognized and left without effect.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.soldetro.kantalagadjdoll.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.soldetro.kantalagadjdoll.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /** Receives broadcast from the PlaylistManager service */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles replies from Audio246672_PlaylistManager: loaded, not loaded, expanded, saved
         * and error.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.soldetro.kantalagadjdoll.Audio246672.PlaylistManager.broadcast.PLAYLIST_LOADED"
              .equals(action)) {

                // Computed before the playlist field is replaced below: true when the service
                // exists and either has no playlist or holds one matching the current screen
                // playlist.
                boolean isSamePlaylist = audioService != null
                              && (audioService.getPlaylist() == null
                              || audioService.getPlaylist().isSamePlaylist(playlist));

                // Playlist was loaded, so set it to the adapter used to display the playlist
                Playlist.RepeatMode rm = getRepeatMode();
                Playlist.ShuffleMode sm = getShuffleMode();

                // The manager publishes its result through a static; the modes read from
                // preferences just above overwrite whatever the loaded playlist stored, so the
                // user's last choice wins.
                Playlist newPlaylist = Audio246672_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {

                    playlist = newPlaylist;
                    playlist.repeatMode  = rm;
                    playlist.shuffleMode = sm;

                    // Synchronize the playlist with the one being played now
                    synchronizePlaylist(playlist);

                    // Shows the new playlist in the list and restores the saved scroll position.
                    refreshList();
                    updateIndicators();

                    // Save the new playlist returned by PlaylistManager
                    savePlaylist();

                    // A service that was idle or playing this playlist gets the new object, so its
                    // items match the list.
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // The seek bar is set up again for the new playlist object; a paused service
                    // playing it also restarts the blink.
                    updateSeekBar();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // Start blinking if not already
                        startBlinking();
                    }
                }
            } else if ("com.soldetro.kantalagadjdoll.Audio246672.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
              .equals(action)) {

                // No saved playlist was loaded, so the playlist is built again from the track
                // resources.
                expandPlaylist();

            } else if ("com.soldetro.kantalagadjdoll.Audio246672.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
              .equals(action)) {

                // Same handover as for a loaded playlist, without saving here because
                // expandPlaylist asks the manager to save after expanding.
                boolean isSamePlaylist = audioService != null
                              && (audioService.getPlaylist() == null
                              || audioService.getPlaylist().isSamePlaylist(playlist));

                // Playlist was expanded, so set it to the adapter that draws the playlist
                Playlist.RepeatMode rm = getRepeatMode();
                Playlist.ShuffleMode sm = getShuffleMode();

                Playlist newPlaylist = Audio246672_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {

                    playlist = newPlaylist;
                    playlist.repeatMode  = rm;
                    playlist.shuffleMode = sm;

                    // Synchronize the playlist with the one being played now
                    synchronizePlaylist(playlist);

                    refreshList();
                    updateIndicators();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Collapses the refresh spinner started by expandPlaylist, even when the manager
                // published no playlist.
                hideRefreshAction();
            } else if ("com.soldetro.kantalagadjdoll.Audio246672.PlaylistManager.broadcast.PLAYLIST_SAVED"
              .equals(action)) {

            } else if ("com.soldetro.kantalagadjdoll.Audio246672.PlaylistManager.broadcast.ERROR"
              .equals(action)) {

                // Get the error
                String errorString = intent.getStringExtra(
                        "com.soldetro.kantalagadjdoll.PlaylistManager.extra.STATUS");
                // The STATUS extra must be an exact PlaylistState name for valueOf; only
                // ERROR_EXPANDING acts, collapsing the refresh spinner so it does not keep
                // turning.
                if (errorString != null) {
                    PlaylistState error = PlaylistState.valueOf(errorString);

                    switch (error) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /** Updates the cache states of the playlist items in the background */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; doInBackground reads the activity's playlist and
         * services directly on the worker thread.
         */
        Audio246672 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Walks the playlist once and fixes cache states; the returned flag tells
            // onPostExecute whether rows must be redrawn.
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                String storageState = Environment.getExternalStorageState();
                boolean storageAvailable;
                // Storage counts as available when mounted read-write or read-only; any other
                // state makes every downloaded entry look missing.
                if (!Environment.MEDIA_MOUNTED.equals(storageState)
                        && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState)) {
                    storageAvailable = false;
                } else {
                    storageAvailable = true;
                }
                boolean canDownload = DownloadChecker.canDownload();
                if (activity.audioService != null) {
                    // When the service holds another playlist, an empty item is used as the
                    // current item instead of the service's track.
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isSamePlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int size = activity.playlist.size();
                    changed = false;
                    // Checks isCancelled on every pass so onStop's cancel ends the walk early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrent;
                            if (currentItem != null && item.url != null && currentItem.url != null) {
                                isCurrent = AudioItem.normalizeUrl(item.url)
                                        .equalsIgnoreCase(AudioItem.normalizeUrl(currentItem.url));
                            } else {
                                isCurrent = false;
                            }
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // The cached file went missing
                                if (cacheItem.downloaded && !(storageAvailable && activity.isCachedFileExisting(url))) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // Queued entries start downloading only when DownloadChecker
                                // allows it, and only for downloadable items that are not live
                                // streams.
                                if (canDownload && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.audioCacheService.startDownload(item.url, false, false);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!isSamePlaylist || !isCurrent)) {
                                    // A PLAYING or STREAMING status left on a row that is no
                                    // longer the current track of this playlist is set back to
                                    // STOPPED.
                                    activity.audioCacheService.setStatus(url, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes its status from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; a stopped service leaves
                            // it unchanged here.
                            if (isSamePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.Status.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.Status.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service only the missing-file check runs, since no row
                    // can be current.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.contains(url)
                                    && activity.audioCacheService.getItem(url).downloaded
                                    && !(storageAvailable && activity.isCachedFileExisting(url))) {
                                activity.audioCacheService.setDownloaded(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Boxed because the raw AsyncTask passes results as Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Runs on the main thread; the list is redrawn only if something changed and the task
            // was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The same title string is used for the toolbar in onCreate.
        return getString(R.string.Audio246672_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {

        // Same class-name array that onCreate searches to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Up navigation to the parent is offered only with the "material" theme.
        return themeHelper.isTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private static String getEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /** Builds the "listening to" text shared for the given item */
    private String buildTrackLabel(AudioItem item) {
        String label;
        if (item != null) {
            label = item.title;
            if (label != null && label.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is added only if at least one of artist, album or year is
                // non-empty; a title alone stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String text = label + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    label = text + ")";
                }
                // label is non-empty at this point, so the URL is always separated by one space.
                if (item.isRemote()) {
                    if (label.length() > 0) {
                        label = label + " ";
                    }
                    label = label + item.url;
                }
            } else {
                // Without a title the label is just the URL, or empty when there is none.
                String url = item.url;
                if (url != null && url.length() > 0) {
                    label = item.url;
                } else {
                    label = "";
                }
            }
        } else {
            label = "";
        }
        // The label is wrapped in the listening_to text, with an empty label still producing that
        // text.
        return getString(R.string.listening_to, label);
    }

    /** Makes sure we may write to the external storage, then sets the track as the sound
     *  selected by the request code (1: ringtone, 2: notification sound, 3: alarm sound) */
    private void ensureStoragePermissionThenSet(int requestCode, int position) {
        // Stored first so the rationale dialog and onRequestPermissionsResult know which action
        // and track to finish.
        pendingRequestCode = requestCode;
        pendingRequestArg = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale is due, the explanation dialog comes first; its
            // positive button requests the permission with pendingRequestCode as request code, so
            // onRequestPermissionsResult's cases 1 to 3 match.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio246672.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or dismissing drops the pending action.
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
            } else {
                // No rationale needed, so the system permission prompt is shown directly; the
                // answer arrives in onRequestPermissionsResult under this same code.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Permission already granted: the request code picks the ringtone type, e.g. 2 sets
            // the track as notification sound, and the pending state is cleared right away.
            switch (requestCode) {
                case 1:
                    setAudioAs(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAudioAs(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAudioAs(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /** Asks the user for the permission to write the system settings */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        // Keeps the pending action, opens the system write-settings screen for this package on OK,
        // and onActivityResult with code 50 continues with the storage check if the user allowed
        // it.
        pendingRequestCode = requestCode;
        pendingRequestArg = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.soldetro.kantalagadjdoll"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        });
    }

    /** Displays a dialog explaining why we need a permission. The click listener handles both
     *  the positive and the negative button.
     *  @param message the message to print in the body of the dialog
     *  @param onClick what to do when a button is clicked
     *  @param onCancel what to do if the dialog is cancelled */
    private void showPermissionDialog(String message,
                               DialogInterface.OnClickListener onClick,
                               DialogInterface.OnCancelListener onCancel) {
        // One listener serves both buttons and tells them apart by the which argument; cancelling
        // by back or outside tap goes to onCancel instead.
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick);
        // Negative button
        builder.setNegativeButton(android.R.string.cancel, onClick);
        builder.setOnCancelListener(onCancel).create().show();
    }

    /** Loads the saved playlist in the background */
    private void loadPlaylist(long maxAgeMillis) {
        // The manager reads FILENAME and MAX_AGE_MILLISECS. Callers pass DAY_IN_MILLIS (one day),
        // or 0 while track info is being restored. Replies are handled by
        // PlaylistManagerReceiver.
        Intent intent = new Intent("com.soldetro.kantalagadjdoll.Audio246672.PlaylistManager.action.LOAD", null,
                this, Audio246672_PlaylistManager.class);
        // The manager reads the same file name that savePlaylist and expandPlaylist write.
        intent.putExtra("com.soldetro.kantalagadjdoll.PlaylistManager.extra.FILENAME", "Audio246672_playlist.json");
        intent.putExtra("com.soldetro.kantalagadjdoll.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /** Saves the list position and the player state */
    private void savePosition() {

        // Save the list position
        if (layoutManager != null) {
            // -1 means no row is fully visible, stored as 0 so refreshList scrolls to the top.
            int firstListItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstListItemPosition == -1) {
                firstListItemPosition = 0;
            }

            // Save the list state
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstListItemPosition);
                    if (playlist != null) {
                        // Player state is stored by enum name, next to the current track index.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /** Returns the repeat mode used for the current audio playlist. */
    private Playlist.RepeatMode getRepeatMode() {
        // The stored name must be an exact RepeatMode name for valueOf; with nothing stored the
        // default "OFF" is used, e.g. a first launch gives OFF.
        Playlist.RepeatMode value = null;

        // First check if the preferences contain a saved repeat mode
        SharedPreferences prefs =
                getSharedPreferences("com.soldetro.kantalagadjdoll.AudioActivity",
                         Context.MODE_PRIVATE);

        if (prefs != null) {
            String saved =
              prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            value = Playlist.RepeatMode.valueOf(saved);
        }

        // This fallback chain runs only when the preferences object is null: playlist, then
        // service, then OFF.
        if (value == null) {
            if (playlist != null) {
                value = playlist.repeatMode;
            } else if(audioService != null) {
                value = audioService.getRepeatMode();
            } else {
                value = Playlist.RepeatMode.OFF;
            }
        }

        return value;
    }

    /** Returns the shuffle mode used for the current audio playlist. */
    private Playlist.ShuffleMode getShuffleMode() {
        // Same scheme as getRepeatMode with the "PLAYLIST_MODE" key and SEQUENTIAL as default.
        Playlist.ShuffleMode value = null;

        // First check if the preferences contain a saved shuffle mode
        SharedPreferences prefs =
                getSharedPreferences("com.soldetro.kantalagadjdoll.AudioActivity",
                         Context.MODE_PRIVATE);

        if (prefs != null) {
            String saved =
              prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            value = Playlist.ShuffleMode.valueOf(saved);
        }

        // Reached only when the preferences object is null: playlist, then service, then
        // SEQUENTIAL.
        if (value == null) {
            if (playlist != null) {
                value = playlist.shuffleMode;
            } else if(audioService != null) {
                value = audioService.getShuffleMode();
            } else {
                value = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return value;
    }

    private boolean canWriteSettings() {
        // Before Android M no runtime check is needed for writing settings; from M on the user
        // must grant it in system settings.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /** Expands a playlist in the background */
    private void expandPlaylist() {
        // Hands a new playlist with id, modes and class name but no tracks to the manager, then
        // asks it to expand the track resources into it and save the result.
        Intent intent = new Intent("com.soldetro.kantalagadjdoll.Audio246672.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio246672_PlaylistManager.class);

        Playlist.Builder b = new Playlist.Builder(this);
        // The same id that onCreate gives the resource-built playlist.
        b.playlistId = "Audio246672/playlist_727427_686881_246672";
        b.source = Playlist.Source.AUTOMATIC;
        b.shuffleMode = getShuffleMode();
        b.repeatMode = getRepeatMode();
        b.className = getClass().getName();

        // Must happen before startService, because the manager works on the playlist it finds
        // through this static.
        Audio246672_PlaylistManager.setCurrentPlaylist(b.build());

        intent.putExtra("com.soldetro.kantalagadjdoll.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio246672_track_files);
        intent.putExtra("com.soldetro.kantalagadjdoll.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio246672_track_titles);
        intent.putExtra("com.soldetro.kantalagadjdoll.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio246672_track_descriptions);
        intent.putExtra("com.soldetro.kantalagadjdoll.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio246672_track_types);
        intent.putExtra("com.soldetro.kantalagadjdoll.PlaylistManager.extra.FILENAME", "Audio246672_playlist.json");
        // Asks the manager to save right after expanding, which is why the expanded branch of
        // PlaylistManagerReceiver does not save.
        intent.putExtra("com.soldetro.kantalagadjdoll.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING reply collapses it.
        showRefreshAction();
    }

    /** Saves the current playlist */
    private void savePlaylist() {
        // The manager saves its current playlist, so this screen's playlist is published to it
        // first.
        Intent intent = new Intent("com.soldetro.kantalagadjdoll.Audio246672.PlaylistManager.action.SAVE", null,
                this, Audio246672_PlaylistManager.class);

        intent.putExtra("com.soldetro.kantalagadjdoll.PlaylistManager.extra.FILENAME", "Audio246672_playlist.json");
        Audio246672_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use with this activity as context and both listeners, and later
     * only swaps the playlist.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter =
                        new PlaylistAdapter(this, this, this, playlist);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the saved list position
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // Scrolls back to the index savePosition stored, 0 when none was stored.
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // A pending refresh plays track 0 when the service is preparing, or paused on another
            // playlist; either way the flag is cleared.
            if (refreshPending && playlist != null && audioService != null) {
                boolean isSamePlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing()
                 || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /** Synchronizes the given playlist with the one the service plays and hands it to the service */
    private void synchronizePlaylist(Playlist newPlaylist) {
        // Makes the given playlist point at the track the service is on, copies the service state
        // into it and gives it to the service; with no service nothing happens.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service without a playlist simply receives the new one below.
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // The comparison uses the playlist field; the receivers assign the new playlist to
                // it before calling, so both refer to the same object there.
                Playlist current = playlist;
                boolean isEqual;
                if (current == servicePlaylist) {
                    isEqual = true;
                } else if (current instanceof Playlist) {
                    // Equal only if id, name, source, folder, modes, kind, class name and both
                    // track lists match; playlist being null takes the false branch.
                    isEqual = ObjectUtils.areEqual(servicePlaylist.playlistId, current.playlistId)
                            && ObjectUtils.areEqual(servicePlaylist.name, current.name)
                            && ObjectUtils.areEqual(servicePlaylist.source, current.source)
                            && ObjectUtils.areEqual(servicePlaylist.folder, current.folder)
                            && ObjectUtils.areEqual(servicePlaylist.shuffleMode, current.shuffleMode)
                            && ObjectUtils.areEqual(servicePlaylist.kind, current.kind)
                            && ObjectUtils.areEqual(servicePlaylist.repeatMode, current.repeatMode)
                            && ObjectUtils.areEqual(servicePlaylist.className, current.className)
                            && ObjectUtils.areEqual(servicePlaylist.tracks, current.tracks)
                            && ObjectUtils.areEqual(servicePlaylist.shuffledTracks, current.shuffledTracks);
                } else {
                    isEqual = false;
                }
                if (!isEqual) {
                    // A service playing a different playlist is left alone: the method returns
                    // before handing anything over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept when it still points at the service's
                    // current item; otherwise the current item is searched in the new track list.
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            // Look for the same item first, then for an item with the same URL
                            if (newPlaylist.tracks != null) {
                                // An equal item wins first; failing that, the first track whose
                                // URL matches ignoring case is used, e.g. a current item at index
                                // 4 whose URL appears at index 2 of the new list gives index 2.
                                for (int i = 0, size = newPlaylist.tracks.size(); i < size; i++) {
                                    if (currentItem.equals(newPlaylist.tracks.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String url = currentItem.url;
                                if (newPlaylist.tracks != null && url != null) {
                                    for (int i = 0, size = newPlaylist.tracks.size(); i < size; i++) {
                                        if (url.equalsIgnoreCase(newPlaylist.tracks.get(i).url)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // With no match the index stays -1 and the new playlist's current index is
                    // left as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so rows and menus can show it.
                newPlaylist.playerState = audioService.getState();
            }
            // Start index 0 with the new playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Collapses the refresh action view and clears any pending request so the menu does not expand
     * it later.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    /**
     * With no menu item yet, the request is parked in progressStartPending and honored by
     * onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        } else {
            // Set a pending action so that when the refresh menu item is created,
            // it knows to show up and animate the refresh action progress
            progressStartPending = true;
        }
    }

    /** Returns whether we can use the phone service to set a phone ringtone
     *  @return true if we can set a phone ringtone, otherwise false */
    private boolean hasPhoneService() {
        TelephonyManager telephonyService =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        // A missing telephony service counts as having phone service; only PHONE_TYPE_NONE returns
        // false, and that hides the ringtone choice and blocks setting a ringtone.
        return telephonyService == null || telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /** Displays a message in a reused toast */
    private void showToast(String message) {

        // Null or empty messages show nothing.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /** If the color param is -1 it colors all of the text/drawables with the default color specified
     *  in the theme, else it considers that param as the color to use */
    private void applyToolbarColors(int swatchTextColor) {

        // -1 selects the theme's toolbar color; if the toolbar theme attribute does not resolve,
        // the previous text color is kept.
        if(swatchTextColor == -1) {
            // Use the default color to color texts and drawables
            int toolbarTheme = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);

            if (0 != toolbarTheme) {
                toolbarTextColor = ThemeUtils.getColorFromTheme(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            // Use this color to color texts and drawables
            toolbarTextColor = swatchTextColor;
        }

        // tintColor starts as the text color and is replaced by a blend when the toolbar theme
        // resolves; the blend marks shuffle and repeat in their off state.
        tintColor = toolbarTextColor;

        int toolbarTheme = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
        if (0 != toolbarTheme) {
            tintColor = ThemeUtils.blendColors(ThemeUtils.getThemedContext(this, toolbarTheme), toolbarTextColor);
        }

        // Each control is looked up and colored only if present in the inflated layout.
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(toolbarTextColor);
        }

        TextView time_current = findViewById(R.id.time_current);
        if (time_current != null) {
            time_current.setTextColor(toolbarTextColor);
        }

        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in the off color; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the full color when active.
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView  time_total = findViewById(R.id.time_total);
        if (time_total != null) {
            time_total.setTextColor(toolbarTextColor);
        }
    }

    /** Sets the playlist track at the specified position as a ringtone, notification sound or alarm sound */
    private void setAudioAs(int position, int ringtoneType) {

        // Checks run in order: writable external storage, a playlist, a valid position, not a live
        // stream, and phone service when setting a ringtone; each failure shows its own long
        // toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if(playlist != null) {
                AudioItem item = playlist.isValidIndex(position)
                        ? playlist.getItem(position)
                        : null;

                if(item != null) {
                    if(item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if(!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();

                    } else {
                        // The service gets the item, the playlist folder for locating it, and the
                        // RingtoneManager type; its result broadcasts reach SetRingtoneReceiver.
                        Intent service = new Intent(this, SetRingtoneService.class);
                        service.putExtra("com.soldetro.kantalagadjdoll.SetRingtoneService.AUDIO_ITEM", item);
                        service.putExtra("com.soldetro.kantalagadjdoll.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        service.putExtra("com.soldetro.kantalagadjdoll.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(service);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /** Returns the label of a ringtone type */
    private String getTypeLabel(int ringtoneType) {
        String label;
        // Only the three RingtoneManager types used here have labels; any other value throws.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return label;
    }

    /**
     * Fills the track info fields from the item and the fetched info and shows dialog 2; called
     * from MetadataTask listeners, so the work is posted to the main-thread handler.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {

        // Forget about the previous task
        metadataTask = null;

        // Reset pending item
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    // Dismisses the progress dialog 3 before the info dialog opens.
                    removeDialog(3);

                    String crlf = System.getProperty("line.separator");

                    // The check against TrackInfo.empty() is by reference; with real info the
                    // summary, if any, follows the title after a blank line.
                    if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                        if (trackInfo.getSummary().length() > 0) {
                            trackInfoTitle = item.title + crlf + crlf + trackInfo.getSummary();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Stream status is built line by line: online or offline, current and
                        // unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = (trackInfo.online != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline)) + crlf
                                + getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
                                        trackInfo.uniqueListeners) + crlf
                                + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + crlf
                                + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                                + crlf + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared, so onPrepareDialog hides those sections
                    // for info shown here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    // Set before showDialog so onPrepareDialog fills the dialog, and saved so it
                    // reopens after recreation.
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewTrackInfo(item.url);
                }
            });
        }
    }

    /** Starts updating the cache states of the playlist items once both services are bound */
    private void startCacheSync() {
        // Runs once per start: the task field stays set after it finishes and is only cleared by
        // onStop, so a later call does nothing until the next onStart.
        if (serviceBound && cacheBound && cacheSyncTask == null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    private boolean isNewTrackInfo(String url) {
        // True for any non-null URL other than lastBadHtml; e.g. with lastBadHtml null every
        // non-null URL counts as new.
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean isCachedFileExisting(String url) {
        // Needs the cache service, a non-empty URL, and a file at the path the service gives for
        // it.
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getFilePath(url)).exists();
    }

    private void setCurrentTime(String timeText) {

        // The view is looked up lazily and kept, so calls before the layout is ready do nothing.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTime(String timeText) {

        // Same lazy lookup as setCurrentTime.
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is updated even when no title view exists; onStop and playTrack null the
        // cached view so it is found again.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            // SHUFFLE keeps the current icon and only switches to the full color; the other cases
            // reset the icon and use the dimmer tint.
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            // ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS uses the normal icon in the full
            // color; OFF and any other mode use the normal icon in the dimmer tint.
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateIndicators() {
        // Both indicators follow the modes stored in preferences, not the playlist fields.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // Set the mode to the playlist used to load the activity (which is not
        // necessarily the same used in the audioService)
        if (playlist != null) {
            playlist.shuffleMode = mode;

            // Shuffling the screen's playlist fills its shuffledTracks order.
            if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        /* Set the mode to the playlist used by the service */
        Playlist servicePlaylist = audioService != null
                                 ? audioService.getPlaylist()
                                 : null;
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            // The service copy gets the same shuffled order when the lengths match or the service
            // has no tracks, e.g. 10 shuffled entries against 10 service tracks are copied;
            // against 12 tracks the service shuffles on its own.
            if (servicePlaylist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean copied = false;
                /* If this activity's playlist has been shuffled and matches the service's */
                if (playlist != null && playlist.shuffledTracks != null) {
                    if (servicePlaylist.tracks == null || servicePlaylist.tracks.size() == 0
                     || playlist.shuffledTracks.size() == servicePlaylist.tracks.size()) {
                        // Use the same shuffle for the playlist of the service
                        servicePlaylist.shuffledTracks =
                                new ArrayList<>(playlist.shuffledTracks);
                        copied = true;
                    }
                }

                if (!copied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs =
                getSharedPreferences("com.soldetro.kantalagadjdoll.AudioActivity",
                         Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // getShuffleMode reads this key back, so the mode outlives the screen.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu callers pass null and get no toast; the indicator button passes a message.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // Set the mode to the audioService
        if (audioService != null) {
            // The service gets the mode through its setter, while the screen playlist field is set
            // directly.
            audioService.setRepeatMode(mode);
        }

        // Set the mode to the playlist used to load the activity
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs =
                getSharedPreferences("com.soldetro.kantalagadjdoll.AudioActivity",
                         Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // getRepeatMode reads this key back.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible; pause appears only when playing and the
        // service holds this playlist.
        boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True when the service holds the same playlist as this screen, whatever its playback
        // state.
        return audioService != null
          && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void startBlinking() {
        if (blinkHelper != null) {
            // The blinking flag keeps a second call from posting the runnable twice; the first
            // toggle comes after intervalMillis.
            if (!blinkHelper.blinking) {
                blinkHelper.handler.postDelayed(blinkHelper.blinkRunnable, blinkHelper.intervalMillis);
                blinkHelper.blinking = true;
            }
        }
    }

    private void stopBlinking() {
        // Does nothing while currentTimeView is null; otherwise removes the pending blink and
        // leaves the time visible.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.handler.removeCallbacks(blinkHelper.blinkRunnable);
            blinkHelper.blinking = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            // Looks the seek bar up if onStop cleared it, then resets progress and time to zero.
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void updateSeekBar() {
        // Looked up again on every call because onStop clears the field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is usable only when the service holds this playlist; otherwise it is
            // disabled.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's range is the track duration, so progress values are positions in
                    // the same unit the service reports.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the once-a-second updater only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service holds this playlist; the
                        // time text follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                // Play and pause buttons follow the service's playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void playTrack(int index) {

        // The current index is set on the screen playlist before the service receives it.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The track is taken from the adapter's playlist at the same index, and nothing is played
        // if that gives no item or the service is not connected.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem selected = adapter != null
                ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null)
                : null;

        if (selected != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                       audioService.getClass());

            // The service plays the track at this index of the playlist just handed over.
            intent.putExtra("com.soldetro.kantalagadjdoll.extra.TRACK_INDEX", index);

            startService(intent);
            // Forces the title view to be looked up again on the next setTrackTitle.
            trackTitleView = null;

            // Bind the service to the activity to receive playback updates
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /** Receives the selected track index when user taps on a track item
     *  @param index position of the selected track to be played
     */
    @Override
    public final void onTrackClick(int index) {
        // Negative positions are ignored.
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onTrackContextMenu(ContextMenu menu, int index) {

        // The group id selects the action and the item id carries the playlist position;
        // onContextItemSelected decodes both.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            // The track info entry (group 6) is offered only when the item exists.
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs phone service.
            if(ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        // Get id of the selected item
        int itemId = menuItem.getItemId();

        if (itemId != -1) {
            switch(menuItem.getGroupId()) {
                // Groups 1 to 3 set the track as ringtone, notification or alarm: without
                // write-settings access the settings screen is requested first, otherwise the
                // storage permission check follows directly.
                case 1:
                    if(ringtoneMenuEnabled) {
                        if(canWriteSettings()) {
                            ensureStoragePermissionThenSet(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if(notificationMenuEnabled) {
                        if(canWriteSettings()) {
                            ensureStoragePermissionThenSet(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if(alarmMenuEnabled) {
                        if(canWriteSettings()) {
                            ensureStoragePermissionThenSet(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                case 4:
                    // Shares the listening_to label of the chosen track as plain text.
                    if(shareMenuEnabled) {
                        Intent shareIntent;

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(itemId);
                            // If the item was found
                            if(item != null) {
                                String trackLabel = buildTrackLabel(item);
                                // The fallback names this screen through activityIndex when the
                                // label is empty.
                                String shareIntentText = trackLabel.length() == 0
                                        ? getString(R.string.listening_to,
                                                ActivityNames.getName(this, activityIndex))
                                        : trackLabel;
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareIntentText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                             Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Stores the item and opens progress dialog 3; onPrepareDialog starts the fetch
                // for pendingTrackItem.
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);

                        if(item != null) {
                            item.type.isLive();

                            // Retrieve the info
                            pendingTrackItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                // Downloads a downloadable, non-live track and plays it when done: through the
                // bound cache service, or with a DOWNLOAD intent carrying AUTOPLAY true when it is
                // not bound.
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        // If the item is downloadable and not live, then download it and play it
                        if(item != null && item.isDownloadable() && !item.type.isLive()) {
                            if(audioCacheService != null) {
                                audioCacheService.startDownload(item.url, false, true);
                            } else {
                                Intent intent = new Intent("com.soldetro.kantalagadjdoll.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.soldetro.kantalagadjdoll.extra.FROM_URI", item.url);
                                intent.putExtra("com.soldetro.kantalagadjdoll.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Same as group 11 without autoplay; the break inside the if skips the intent when
                // the bound service handled it.
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        // If the item is downloadable and not live, then download it
                        if(item != null && item.isDownloadable() && !item.type.isLive()) {
                            if(audioCacheService != null) {
                                audioCacheService.startDownload(item.url, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.soldetro.kantalagadjdoll.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.soldetro.kantalagadjdoll.extra.FROM_URI", item.url);
                            intent.putExtra("com.soldetro.kantalagadjdoll.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                case 13:
                    // Cancel a running download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if(item != null) {
                            String url = item.url;
                            // Cancels only a download in progress, by sending CANCEL with the URL
                            // to FileDownloader through the cache service's context.
                            if (audioCacheService.cache != null && url != null && url.length() > 0) {
                                CacheItem.Status status = audioCacheService.cache.getStatus(url);
                                if (status != CacheItem.Status.QUEUED && status == CacheItem.Status.DOWNLOADING) {
                                    Intent intent = new Intent("com.soldetro.kantalagadjdoll.FileDownloader.action.CANCEL",
                                            null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                    intent.putExtra("com.soldetro.kantalagadjdoll.extra.FROM_URI", url);
                                    audioCacheService.startService(intent);
                                }
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen track.
                case 14:
                    // Play the selected item
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pauses the service only when it holds this playlist and the chosen position is
                // playable; the pause intent acts on whatever track is playing.
                case 16:
                    // Pause the playback of the selected item
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayableAt(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(
                                audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                // Same checks as pause, then stop.
                case 17:
                    // Stop the playback of the selected item
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayableAt(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(
                                audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                // Rewind seeks the service to 0 when it plays this playlist, and resets the cached
                // progress of the track either way when the cache service is bound.
                case 18:
                    // Rewind the selected item to its start
                    if (audioService != null && playlist != null) {
                        boolean doUpdate;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayableAt(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);

                            if(audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getTrackUrl(itemId), 0);
                            }
                            doUpdate = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getTrackUrl(itemId), 0);
                            doUpdate = true;
                        } else {
                            doUpdate = false;
                        }

                        // Redraws rows so progress bars show the reset.
                        if (doUpdate) {
                            // Update the progress bar
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file through the bound service, or with a DELETE intent when
                // not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if(item != null) {
                            // If there's a cache
                            if(audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item.url);
                                break;
                            }
                            Intent intent = new Intent("com.soldetro.kantalagadjdoll.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.soldetro.kantalagadjdoll.extra.FROM_URI", item.url);
                            startService(intent);
                        }
                    }
                    break;
                // Unknown groups and item id -1 go to the superclass; handled groups return true.
                default:
                    return super.onContextItemSelected(menuItem);
            }

            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The layout comes from setContentView(), so the views below exist after super.onCreate.
        setToolbarTitle(R.string.Audio246672_activity_title);

        // Configure the player controls
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated controls keep the id set in their own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Bind to the layout play button
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Bind to the layout pause button
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Bind to the prev and next buttons
        ImageButton prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        // Bind to the shuffle and repeat indicators
        ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler: recyclerView is used without null checks here and
        // in several methods.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Example: getClass().getName() is "com.soldetro.kantalagadjdoll.Audio246672", so the
        // entry "Audio246672" matches. With no match the index stays -1.
        if(activityIndex == -1) {
            // Find which value from the activity classes array this class is
            String[] activities =
              getResources().getStringArray(R.array.activity_000_classes);
            String fullName = getClass().getName();
            String prefix = getPackageName() + ".";

            int index = -1;

            // Compares each entry of the array with the class name minus the package prefix.
            for(int i = 0, length = activities.length; i < length; ++i) {
                if(fullName.equals(prefix + activities[i])) {
                    index = i;
                    break;
                }
            }

            activityIndex = index;
        }

        boolean resumingTrackInfo;

        // If we're resuming from a previous state
        if (savedInstanceState != null) {
            // Restores the keys written by onSaveInstanceState, so both lists of keys must stay in
            // step.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml        = savedInstanceState.getString("LastBad7Html");

            // Whether there was a track info request in progress when the state was saved
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress or an open info dialog both count as resuming track info.
            resumingTrackInfo = pendingTrackItem != null || showingTrackInfo;

            trackInfoTitle        = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum        = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist       = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear         = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast    = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription  = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY      = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction    = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable   = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            resumingTrackInfo = false;
        }

        // A fresh screen never starts with a pending refresh play.
        refreshPending = false;

        // When the manager is already loading, the playlist arrives later through
        // PlaylistManagerReceiver instead of being requested again.
        if (!Audio246672_PlaylistManager.isLoading(this)) {

            // Find out whether the playlist needs expanding or not
            playlistExpandable = Playlist.isExpandable(this);

            // Expandable playlists are loaded from the saved file; the PLAYLIST_NOT_LOADED reply
            // falls back to expanding them.
            if(playlistExpandable) {
                needRefreshAction = true;

                // Accept a saved playlist of up to one day, unless the track info is being restored
                loadPlaylist(!showingTrackInfo && !resumingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Build the playlist from the resources
                Playlist.Builder b = new Playlist.Builder(this);
                // Same id as expandPlaylist uses, built here straight from the four track resource
                // arrays.
                b.playlistId = "Audio246672/playlist_727427_686881_246672";
                b.kind = Playlist.Builder.Kind.RESOURCE;

                Resources res = getResources();

                b.setTracks(
                   res.getStringArray(R.array.Audio246672_track_files),
                   res.getStringArray(R.array.Audio246672_track_titles),
                   res.getStringArray(R.array.Audio246672_track_descriptions),
                   res.getStringArray(R.array.Audio246672_track_types));
                b.source = Playlist.Source.AUTOMATIC;
                b.shuffleMode = getShuffleMode();
                b.repeatMode = getRepeatMode();
                b.className = getClass().getName();

                playlist = b.build();

                refreshList();
            }
        } else {

            if (savedInstanceState == null) {
                // On a fresh start both flags are computed here; after recreation they keep the
                // restored values.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }

            // If the playlist is being expanded
            if (Audio246672_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Allow the volume be adjusted on the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.attach(this, findViewById(R.id.contentAdLayout));

        // Get the current display rotation
        Display display =
                ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if(display != null) {
            displayRotation = display.getRotation();
        }

        // -1 applies the theme colors until onToolbarSwatchReady delivers a swatch.
        this.applyToolbarColors(-1);
    }

    /** Called when a dialog is being created */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        // Dialog 2 shows track info and dialog 3 is the progress shown while fetching it; other
        // ids go to the superclass.
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Dialog title
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int whichButton) {
                                // Both OK and cancel clear the flag so a recreated screen does not
                                // reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels a running fetch and drops the
                        // pending item so it is not resumed after recreation.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;

                            // Reset pending item
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu resource
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is pinned to the toolbar with its icon.
        if(shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // If the playlist is expandable
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // If the refresh playlist action is pending
            if(progressStartPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Cancels any running fetch and drops service and item references when the screen is
        // destroyed.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrackItem = null;

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled;

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildTrackLabel(playlist.getCurrentItem());
                }
                String shareIntentText = shareText.length() == 0
                        ? getString(R.string.listening_to, ActivityNames.getName(this, activityIndex))
                        : shareText;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareIntentText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                                               audioService.getClass());

                    startService(intent);
                }
                handled = true;
                break;
            // Saves the scroll position first so refreshList can restore it after the expanded
            // playlist arrives.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The shuffle items change the mode but report unhandled, so the superclass still
            // receives them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // Repeat items need a playlist; without one they fall through to the superclass.
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // This entry only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position and player state are saved every time the screen pauses.
        savePosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section of dialog 2 is shown only when its text is non-empty; heading, line and
        // text are hidden together.
        if (id == 2) {
            // If we are showing track information
            if (showingTrackInfo && trackInfoView != null) {
                // Set the title text
                TextView messageView = trackInfoView.findViewById(R.id.title_text);
                if (messageView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        messageView.setText(trackInfoTitle);
                    } else {
                        messageView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Set the artist name
                View    artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View    artistLine    = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText    = trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine    != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText    != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine    != null) artistLine.setVisibility(View.GONE);
                    if (artistText    != null) artistText.setVisibility(View.GONE);
                }

                // Set the album name
                View    albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View    albumLine    = trackInfoView.findViewById(R.id.album_line);
                TextView albumText    = trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine    != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText    != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine    != null) albumLine.setVisibility(View.GONE);
                    if (albumText    != null) albumText.setVisibility(View.GONE);
                }

                // Set the year
                View    yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View    yearLine    = trackInfoView.findViewById(R.id.year_line);
                TextView yearText    = trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine    != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText    != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine    != null) yearLine.setVisibility(View.GONE);
                    if (yearText    != null) yearText.setVisibility(View.GONE);
                }

                // Set the Shoutcast stream info
                View    shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View    shoutcastLine    = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText    = trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine    != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText    != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine    != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText    != null) shoutcastText.setVisibility(View.GONE);
                }

                // Set the description
                View    descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View    descriptionLine    = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText    = trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine    != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText    != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                          trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The saved scroll offset is applied after layout by posting, since
                            // scrolling before the text is measured would not stick.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0,
                                            trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine    != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText    != null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for pendingTrackItem.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams fetch stream info only for a URL that isNewTrackInfo accepts;
                // otherwise the dialog shows the item with empty info.
                if (item.type.isLive()) {
                    // If it's a new track, fetch the stream info
                    if (isNewTrackInfo(item.url)) {
                        pendingTrackItem = item;

                        MetadataTask.Listener listener =
                                new MetadataTask.Listener() {
                            @Override
                            public void done(TrackInfo info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void failed(Throwable t) {
                                // A failed stream fetch still opens dialog 2 with empty info.
                                showTrackInfo(item, TrackInfo.empty());
                            }
                        };

                        HtmlFetchTask task = new HtmlFetchTask(listener);
                        metadataTask = task;
                        task.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    pendingTrackItem = item;

                    MetadataTask.Listener listener =
                            new MetadataTask.Listener() {

                        /** Called if the MetadataTask completes */
                        @Override
                        public void done(TrackInfo info) {
                            showTrackInfo(item, info);
                        }

                        /** Called if the MetadataTask catches an exception */
                        @Override
                        public void failed(Throwable t) {
                            pendingTrackItem = null;
                            metadataTask     = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    };

                    // If the item is an asset
                    if (item.isAssetFile()) {

                        AssetFetchTask task = new AssetFetchTask(listener);
                        metadataTask = task;

                        try {
                            String url = item.url;
                            // The asset path joins folder and URL, e.g. folder "tracks" and URL
                            // "a.mp3" give "tracks/a.mp3"; a null or empty folder leaves "a.mp3".
                            String folder = playlist.folder;

                            // Add the folder to the file path if it is specified
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask     = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        // Items that are neither live nor assets are read as streams from their
                        // URL.
                        StreamFetchTask task = new StreamFetchTask(listener);
                        metadataTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
            } else if(handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the modes stored in preferences, so the menu
        // agrees with the indicators.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if(shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();

            if(shuffleSubMenu != null) {
                int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                             ? R.id.shuffle_mode_off
                             : R.id.shuffle_mode_on;
                MenuItem shuffleSubItem = shuffleSubMenu.findItem(itemId);

                if(shuffleSubItem != null) {
                    shuffleSubItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if(repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();

            if(repeatSubMenu != null) {
                int itemId = R.id.repeat_mode_off;
                // Starts at repeat_mode_off, so a mode outside the three cases checks the off
                // entry.
                switch(getRepeatMode()) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                }

                MenuItem repeatSubItem = repeatSubMenu.findItem(itemId);

                if(repeatSubItem != null) {
                    repeatSubItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // Request codes 1 to 3 come from ensureStoragePermissionThenSet; on a grant the stored
        // position is set as the matching sound.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared in every case, granted or denied.
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists are refreshed on restart; the ad is reloaded with them.
        super.onRestart();

        // If the playlist needs expanding
        if(playlistExpandable) {
            AdHelper.reload();

            PlaylistState state = Audio246672_PlaylistManager.getStoredStatus(this);

            // EXPANDED expands again from resources, and SAVED reloads a saved playlist at most
            // one day old. Other states do nothing.
            if (state == PlaylistState.EXPANDED) {
                expandPlaylist();
            } else if (state == PlaylistState.SAVED) {
                // Start loading the saved playlist
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {

        super.onRestoreInstanceState(savedState);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Marks that the instance is being kept across a configuration change; onPause resets it.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // Saved only while a fetch is pending, so onCreate resumes it.
        if (pendingTrackItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        state.putString("LastBad7Html",  lastBadHtml);
        state.putBoolean("ShowingTrackInfo",  showingTrackInfo);

        // If we are showing track information
        if (showingTrackInfo && trackInfoView != null) {
            // Get the last scroll position
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", progressStartPending);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {	// The activity is about to become visible.
        super.onStart();

        // The player type is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds both services only when neither bound nor already binding, so onStart after onStop
        // binds again while repeated calls do not.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent playIntent = new Intent("com.soldetro.kantalagadjdoll.audio.action.START", null, this,
                              AudioService.class);
            // PLAYER_TYPE 0 is sent with the start intent, as with play.
            playIntent.putExtra("com.soldetro.kantalagadjdoll.extra.PLAYER_TYPE", 0);
            bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.soldetro.kantalagadjdoll.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // If the AudioService receiver has not been registered yet
        if (audioServiceReceiver == null) {
            // Broadcast filter used to receive audio play state changes
            IntentFilter filter = new IntentFilter("com.soldetro.kantalagadjdoll.broadcast.STATE_CHANGED");
            filter.addAction("com.soldetro.kantalagadjdoll.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.soldetro.kantalagadjdoll.broadcast.POSITION_CHANGED");
            filter.addAction("com.soldetro.kantalagadjdoll.broadcast.TRACK_CHANGED");
            filter.addAction("com.soldetro.kantalagadjdoll.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            registerReceiver(audioServiceReceiver, filter);
        }

        // If the SetRingtoneService receiver has not been registered yet
        if (setRingtoneReceiver == null) {
            // Broadcast filter used to receive SetRingtoneService broadcasts
            IntentFilter filter =
                    new IntentFilter("com.soldetro.kantalagadjdoll.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.soldetro.kantalagadjdoll.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            registerReceiver(setRingtoneReceiver, filter);
        }

        // If the PlaylistManager receiver has not been registered yet
        if (playlistManagerReceiver == null) {
            // Broadcast filter used to receive PlaylistManager broadcasts
            IntentFilter filter =
                    new IntentFilter("com.soldetro.kantalagadjdoll.Audio246672.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.soldetro.kantalagadjdoll.Audio246672.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.soldetro.kantalagadjdoll.Audio246672.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.soldetro.kantalagadjdoll.Audio246672.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.soldetro.kantalagadjdoll.Audio246672.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            registerReceiver(playlistManagerReceiver, filter);
        }

        // Sets up the seek bar for a service that may already be bound.
        updateSeekBar();
    }

    @Override
    protected void onStop() {

        // Expandable playlists are saved unless the manager is already saving.
        super.onStop();

        // Unless the playlist is already being saved
        if (playlistExpandable && !Audio246672_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancelling and clearing the task lets the next start run a fresh sync.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The cache connection is only unbound as part of unbinding the playback connection.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
            if (cacheBound) {
                unbindService(cacheServiceConnection);
                cacheBound = false;
            }
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are cleared so they are looked up again after the next start.
        trackTitleView = null;
        seekBar        = null;

        this.hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchBackColor, int toolbarSwatchTextColor) {

        // -1 keeps the control background unchanged; the text color is passed on, where -1 means
        // the theme default.
        if (toolbarSwatchBackColor != -1) {
            toolbarSwatch = toolbarSwatchBackColor;

            LinearLayout linearLayout = findViewById(R.id.music_controls);

            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarSwatch);
            }
        }

        this.applyToolbarColors(toolbarSwatchTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    ensureStoragePermissionThenSet(pendingRequestCode, pendingRequestArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg  = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {

        if (view != null) {
            int id = view.getId();

            // Play hands this screen's playlist to the service and starts it at the playlist's
            // current index, or 0 without a playlist.
            if (id == R.id.play) {

                if (audioService != null) {

                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());

                    int startIndex = playlist != null ? playlist.getCurrentIndex() : 0;

                    playIntent.putExtra("com.soldetro.kantalagadjdoll.extra.TRACK_INDEX", startIndex);
                    playIntent.putExtra("com.soldetro.kantalagadjdoll.extra.PLAYER_TYPE", 0);

                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (R.id.pause == id) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (R.id.stop == id) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());

                    startService(stopIntent);
                }
            } else if (R.id.prev == id) {
                // When the service holds this playlist, prev and next go to the service; otherwise
                // only the screen playlist's current index moves and the list is redrawn.
                if (isPlayingCurrentPlaylist()) {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(previousIntent);
                } else {

                    // If a playlist is being viewed, go back in it
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (R.id.next == id) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(nextIntent);
                } else {

                    // If a playlist is being viewed, advance in it
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (R.id.indicator_shuffle == id) {
                // Toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                   getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                   getString(R.string.audio_shuffle_is_off));
                }
            } else if (R.id.indicator_repeat == id) {

                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast at each
                // step.
                switch(repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                      getString(R.string.repeating_current_song));
                    } break;
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                      getString(R.string.repeating_all_songs));
                    } break;
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                      getString(R.string.repeat_is_off));
                    } break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        // Sets audio_main, the layout that supplies the recycler, the control stub and the ad area
        // used in onCreate.
        setContentView(R.layout.audio_main);
    }
}
