/*
 * Drives playback end to end: taps and clicks on the launched activity go to the AudioService, and
 * each test checks both the service state and what the screen shows. Clicks return before playback
 * settles, so tests wait on service conditions with host.pumpUntil instead of fixed delays. The
 * tests rely on host.play to move playback time forward, as the checks on shown times and
 * positions after it show. Error cases swap the Robolectric media player's reported media for ones
 * that fail.
 */
package com.soldetro.kantalagadjdoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

/** Playback through the activity as started and the real AudioService, and its rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private Host host;
    private Audio246672 activity;
    /**
     * Fetched from host after launch, so assertions read the same service object whose state
     * drives the screen.
     */
    private AudioService service;

    /**
     * Runs before each test, so every test starts from a freshly launched activity with nothing
     * playing, as the first check of the first test confirms.
     */
    @Before
    public void start() {
        host = new Host();
        activity = host.launch();
        service = host.service(AudioService.class);
    }

    @Test
    public void playButtonAndRowTapPlayAndTheScreenFollows() {
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        click(R.id.play);
        host.pumpUntil(service::isPlaying);
        assertEquals("Tone A", text(R.id.track_title));
        click(R.id.pause);
        host.pumpUntil(service::isPaused);
        // Row 1 is the second track, Tone C, and tapping it switches tracks even while another
        // track is paused.
        tapRow(1);
        host.pumpUntil(service::isPlaying);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Tone C", text(R.id.track_title));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        // The total shows whole seconds, while the seek bar's maximum is the track length in
        // milliseconds.
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(Host.TRACK_MILLIS, seekBar().getMax());
        host.play(1000);
        assertEquals("0:01", text(R.id.time_current));
        // The delta of 100 lets the seek bar's progress differ from 1000 ms by up to 100 ms.
        assertEquals(1000, seekBar().getProgress(), 100);
    }

    @Test
    public void pauseBlinksResumeGoesOnStopResets() {
        tapRow(0);
        host.pumpUntil(service::isPlaying);
        host.play(1000);
        click(R.id.pause);
        host.pumpUntil(service::isPaused);
        // Kept to prove that pausing holds the position through the blinking below.
        int paused = service.getPosition();
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        // While paused, the elapsed time blinks: it is hidden after 500 ms and shown again after
        // another 500 ms.
        host.play(500);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        host.play(500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        assertEquals(paused, service.getPosition());
        click(R.id.play);
        host.pumpUntil(service::isPlaying);
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        host.play(500);
        // Play resumes from the held position, so the position is the paused value plus 500 ms of
        // play, within 100 ms.
        assertEquals(paused + 500, service.getPosition(), 100);
        // Stop is a menu item, so it is driven through onOptionsItemSelected rather than a view
        // click.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.pumpUntil(() -> service.getState() == AudioService.PlaybackState.Stopped);
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        // Stopping clears the title and rewinds both the time text and the seek bar to zero.
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, seekBar().getProgress());
    }

    @Test
    public void nextAndPreviousGoThroughTheService() {
        tapRow(0);
        host.pumpUntil(service::isPlaying);
        click(R.id.next);
        // Waiting on the title as well makes sure the screen, not only the service, has reached
        // the next track.
        host.pumpUntil(() -> service.isPlaying() && "Tone C".equals(text(R.id.track_title)));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        host.pumpUntil(() -> service.isPlaying() && "Tone A".equals(text(R.id.track_title)));
        assertEquals(0, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void seekBarSeeksPlayingAndPausedTracks() {
        tapRow(0);
        host.pumpUntil(service::isPlaying);
        // A drag while playing seeks at once, and the shown time follows: 1200 ms reads as 0:01.
        drag(1200);
        assertEquals(1200, service.getPosition(), 100);
        assertEquals("0:01", text(R.id.time_current));
        click(R.id.pause);
        host.pumpUntil(service::isPaused);
        // A drag while paused sets the position exactly and leaves playback paused.
        drag(1900);
        assertEquals(1900, service.getPosition());
        assertTrue(service.isPaused());
        click(R.id.play);
        host.pumpUntil(service::isPlaying);
        // From 1900 ms, 100 ms more of play reaches the end of the track, so the list moves on to
        // index 1.
        host.play(100);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void shuffleAndRepeatOneAreHonouredWhenATrackEnds() {
        // Turning shuffle on fills shuffledTracks, whose first two entries give the order expected
        // below.
        click(R.id.indicator_shuffle);
        Playlist list = service.getPlaylist();
        int first = list.shuffledTracks.get(0);
        int second = list.shuffledTracks.get(1);
        tapRow(first);
        host.pumpUntil(service::isPlaying);
        endTrack();
        assertEquals(second, list.getCurrentIndex());
        assertTrue(service.isPlaying());
        // One click on the repeat indicator gives repeat-one, so the ended track starts again and
        // the index stays at second.
        click(R.id.indicator_repeat);
        endTrack();
        assertEquals(second, list.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void endOfListFollowsEachRepeatMode() {
        tapRow(2);
        host.pumpUntil(service::isPlaying);
        // With repeat off, ending the last track stops playback and brings back the play button.
        endTrack();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        click(R.id.indicator_repeat);
        tapRow(2);
        host.pumpUntil(service::isPlaying);
        endTrack();
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        // The second click gives repeat-all, which wraps the end of the list round to index 0.
        click(R.id.indicator_repeat);
        endTrack();
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals("Tone A", text(R.id.track_title));
        assertTrue(service.isPlaying());
    }

    @Test
    public void playerErrorsAreBroadcastAndShown() {
        // Every data source now reports the track length and an error scheduled 500 ms in, so
        // playing 600 ms runs into it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Host.TRACK_MILLIS, 0);
            info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return info;
        });
        tapRow(0);
        host.pumpUntil(service::isPlaying);
        host.play(600);
        // Built from the two codes scheduled above: MEDIA_ERROR_UNKNOWN is 1 and MEDIA_ERROR_IO is
        // -1004.
        String message = "MediaPlayer error 1 (-1004)";
        assertEquals(message, lastError());
        assertEquals(message, text(R.id.track_title));
        // The error is broadcast, shown in place of the title, and leaves the service stopped.
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());

        // Mapping every asset file descriptor to the same key lets one registered exception hit
        // whichever asset the player opens next.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaPlayer.addException(DataSource.toDataSource("asset"), new IOException("unreadable"));
        tapRow(1);
        host.pump(100);
        // A failing data source is reported with the exception's toString text.
        assertEquals("java.io.IOException: unreadable", lastError());
        assertEquals("java.io.IOException: unreadable", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    /** Lets the playing track run to its end. */
    private void endTrack() {
        // Plays exactly the time left: at a position of 1000 ms it plays the track length minus
        // 1000. The extra pump lets the completion and any move to the next track be handled.
        host.play(Host.TRACK_MILLIS - service.getPosition());
        host.pump(100);
    }

    /**
     * Returns the message of the latest error broadcast sent so far, or null if there was none;
     * the loop lets later errors overwrite earlier ones.
     */
    private String lastError() {
        String message = null;
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if (intent.getAction().equals("com.soldetro.kantalagadjdoll.broadcast.ERROR")) {
                message = intent.getStringExtra("com.soldetro.kantalagadjdoll.extra.ERROR_MESSAGE");
            }
        }
        return message;
    }

    /** The user drags the seek bar to the given progress. */
    private void drag(int progress) {
        seekBar().setProgress(progress);
        // setProgress alone reports the change as not coming from the user, so the listener is
        // called again with fromUser true, as a touch would.
        shadowOf(seekBar()).getOnSeekBarChangeListener().onProgressChanged(seekBar(), progress, true);
        host.pump(50);
    }

    private void tapRow(int index) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // getChildAt counts laid-out children, so the index matches the track index only while the
        // list shows its first row at the top.
        list.getChildAt(index).performClick();
        host.pump(50);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.pump(50);
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private SeekBar seekBar() {
        return activity.findViewById(R.id.seekbar);
    }
}
