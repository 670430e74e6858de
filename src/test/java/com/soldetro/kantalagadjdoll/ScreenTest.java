/*
 * Checks the player screen as a whole: what it shows at launch with saved modes, how prev and next
 * move the highlighted row, and how the shuffle and repeat controls are toasted, stored in shared
 * preferences and handed to the AudioService. It also checks what share sends, and what survives
 * an activity recreate and a fresh start. The modes live in a preferences file opened at field
 * setup, so a test can write them before launching.
 */
package com.soldetro.kantalagadjdoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldetro.kantalagadjdoll.Playlist.RepeatMode;
import com.soldetro.kantalagadjdoll.Playlist.ShuffleMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The screen: start, list moves, modes, share and kept state. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    private final Host host = new Host();
    /**
     * Holds PLAYLIST_MODE and REPEAT_MODE under those keys as enum names.
     */
    private final SharedPreferences modes = host.app.getSharedPreferences("com.soldetro.kantalagadjdoll.AudioActivity", 0);
    private Audio246672 activity;

    @Test
    public void startShowsTheTracksTheControlsInTheSavedModesAndTheMenu() {
        // commit writes at once, so the activity launched next reads these modes.
        modes.edit().putString("REPEAT_MODE", "ONE_TRACK").putString("PLAYLIST_MODE", "SHUFFLE").commit();
        activity = host.launch();
        assertEquals("title: Audio Player\ntrack_title: No track\ntime_current: 0:00\ntime_total: 0:00\n"
                + "track_row_title: Tone A\ntrack_row_title: Tone C\ntrack_row_title: Tone E\n"
                + "text: Audio Player\nplay button: shown, pause button: hidden\n", Host.screen(activity));
        ImageView repeat = activity.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
        // A lit shuffle indicator shares the play button's color filter.
        assertEquals(((ImageView) activity.findViewById(R.id.play)).getColorFilter(), shuffle.getColorFilter());
        assertEquals(RepeatMode.ONE_TRACK, host.service(AudioService.class).getRepeatMode());
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertNotNull(menu.findItem(R.id.share));
        // Share is offered in the menu and refresh is not.
        assertNull(menu.findItem(R.id.refresh));
    }

    @Test
    public void prevAndNextMoveTheShownListWhileTheServiceHoldsAnother() {
        activity = host.launch();
        AudioService service = host.service(AudioService.class);
        Playlist other = PlaylistTest.tones("other");
        // The service now holds a different playlist from the one the screen shows.
        service.setPlaylist(other);
        click(R.id.next);
        click(R.id.next);
        // Two next clicks make row 1 bold, so the shown list started before row 0.
        assertTrue(bold(1) && !bold(0));
        click(R.id.prev);
        assertTrue(bold(0) && !bold(1));
        // The service's own playlist stays at index -1, because the moves only touched the shown
        // list.
        assertEquals(-1, other.getCurrentIndex());
    }

    @Test
    public void shuffleAndRepeatModesAreToastedKeptAndHandedToTheService() {
        activity = host.launch();
        AudioService service = host.service(AudioService.class);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(ShuffleMode.SHUFFLE, service.getShuffleMode());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // Both modes are stored under their preference keys.
        assertEquals("SHUFFLE ALL_TRACKS", modes.getString("PLAYLIST_MODE", null) + " " + modes.getString("REPEAT_MODE", null));
    }

    @Test
    public void shareSendsWhatPlaysOrTheScreen() {
        activity = host.launch();
        // With nothing played yet, share sends the screen's title.
        assertEquals("Listening to Audio Player", share());
        tapRow(1);
        host.pumpUntil(() -> host.service(AudioService.class).isPlaying());
        assertEquals("Listening to Tone C", share());
    }

    @Test
    @Config(qualifiers = "h300dp")
    public void trackInfoAndStatusSurviveARecreateAndTheListPositionANewStart() {
        ActivityController<Audio246672> controller = Robolectric.buildActivity(Audio246672.class).setup();
        host.pump(300);
        activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // A long press opens the track's options, and item 0 opens its track info dialog.
        list.getChildAt(1).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        host.pumpUntil(() -> activity.showingTrackInfo);
        tapRow(1);
        // Stopping leaves no current track, which the empty title and the goto toast after the
        // recreate confirm.
        shadowOf(activity).clickMenuItem(R.id.stop);
        list.scrollToPosition(2);
        host.pump(50);
        // recreate keeps the instance state, while the later destroy and new launch do not.
        activity = controller.recreate().get();
        host.pump(300);
        assertEquals("", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        activity.showDialog(2); // as a device restores the managed dialog; Robolectric's showDialog does not
        assertEquals("Tone C", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();
        // The list position outlives a full destroy and a new launch: row 1 is the first fully
        // visible row.
        assertEquals(1, host.launch().layoutManager.findFirstCompletelyVisibleItemPosition());
    }

    private String share() {
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private TextView row(int index) {
        return (TextView) ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(index);
    }

    private boolean bold(int index) {
        Typeface face = row(index).getTypeface();
        // A row without a typeface counts as not bold.
        return face != null && face.getStyle() == Typeface.BOLD;
    }

    private void tapRow(int index) {
        row(index).performClick();
        host.pump(50);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.play(20);
    }
}
