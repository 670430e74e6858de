package com.soldetro.kantalagadjdoll;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Started and bound service that plays the tracks of one Playlist with a MediaPlayer. Bundled
 * tracks are opened from the assets under playlist.folder, other URLs are played as streams.
 * Every change is broadcast to the app under BROADCAST_PREFIX with category DEFAULT.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_START = "com.soldetro.kantalagadjdoll.audio.action.START";
    private static final String ACTION_PLAY = "com.soldetro.kantalagadjdoll.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.soldetro.kantalagadjdoll.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.soldetro.kantalagadjdoll.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.soldetro.kantalagadjdoll.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.soldetro.kantalagadjdoll.audio.action.NEXT";

    private static final String EXTRA_PREFIX = "com.soldetro.kantalagadjdoll.extra.";
    private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    private static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    private static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    private static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    private static final String BROADCAST_PREFIX = "com.soldetro.kantalagadjdoll.broadcast.";
    private static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /** Index played by onBind and START when autostart is on. */
    public int startIndex;

    private Playlist playlist;
    private MediaPlayer player;
    /** The item loaded into the player. */
    private AudioItem track;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean autoStart;
    private boolean prepared;
    private boolean streaming;

    @Override
    public IBinder onBind(Intent intent) {
        if (autoStart) {
            play(startIndex);
        }
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_START.equals(action)) {
            if (autoStart) {
                play(startIndex);
            }
        } else if (ACTION_PLAY.equals(action)) {
            // -1 or no extra means the playlist's current index, or 0 when there is none
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            if (index == -1) {
                index = playlist != null && playlist.getCurrentIndex() != -1
                        ? playlist.getCurrentIndex() : 0;
            }
            // The paused track resumes when it is played again
            if (state == PlaybackState.Paused && playlist != null
                    && AudioItem.isSame(track, playlist.getItem(index))) {
                playlist.setCurrentIndex(index);
                player.start();
                setState(PlaybackState.Playing);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    /** Loads the playlist's track at index into a new player and prepares it asynchronously. */
    private void play(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        releasePlayer();
        playlist.setCurrentIndex(index);
        track = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        streaming = !item.isAssetFile();
        try {
            if (streaming) {
                player.setDataSource(item.url);
            } else {
                String folder = playlist.folder;
                String path = folder == null || folder.length() == 0 ? item.url : folder + "/" + item.url;
                try (AssetFileDescriptor fd = getAssets().openFd(path)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            }
        } catch (IOException e) {
            fail(e.toString());
            return;
        }
        sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        sendBroadcast(newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, item.title));
        setState(PlaybackState.Preparing);
        player.prepareAsync();
    }

    /** Releases the player and goes to Stopped. */
    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    /** Stops and reports the error. */
    private void fail(String message) {
        stop();
        sendBroadcast(newBroadcast(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    /** Sets the state, mirrors it into the playlist and broadcasts it. */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        sendBroadcast(newBroadcast(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, 0));
    }

    /** A broadcast intent for this app only, with category DEFAULT. */
    private Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        return intent;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** Plays the next track as the playlist's repeat and shuffle modes say, or stops at the end. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("MediaPlayer error " + what + " (" + extra + ")");
        return true;
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Replaces the playlist; it takes over the current playback state. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    /** When on, onBind and START play startIndex. */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public String getTrackTitle() {
        AudioItem item = getCurrentItem();
        return item != null ? item.title : getString(R.string.no_track);
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    /** Position in ms, or -1 when no track is prepared. */
    public int getPosition() {
        return player != null && prepared ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms, or -1 when no track is prepared. */
    public int getDuration() {
        return player != null && prepared ? player.getDuration() : -1;
    }

    /** Seeks the prepared track and broadcasts the new position. */
    public void seekTo(int position) {
        if (player != null && prepared) {
            player.seekTo(position);
            sendBroadcast(newBroadcast(BROADCAST_POSITION_CHANGED)
                    .putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    /** True while a track is loaded: preparing, playing or paused. */
    public boolean hasTrack() {
        return player != null && state != PlaybackState.Stopped;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    /** True when the loaded track is a URL stream rather than a bundled asset. */
    public boolean isStreaming() {
        return streaming;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
