/*
 * Drives the track info dialog through Robolectric for a bundled track and for a live stream whose
 * status page a local HTTP server serves. Each test opens the dialog from the row's context menu,
 * expects a progress dialog, and waits on the activity's showingTrackInfo flag before checking the
 * dialog's text views. The server's handler reads the volatile page and gate fields, which the
 * test thread sets between rounds, so one fetch can answer at once or be held until the test
 * releases it.
 */
package com.soldetro.kantalagadjdoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

/**
 * Track info for a bundled track and a live stream. The package named below is empty: it
 * gives this class its own sandbox, as one shared with the stock ShadowActivity keeps that shadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.ManagedDialogs.class, instrumentedPackages = "com.soldetro.kantalagadjdoll.dialogs")
public class TrackInfoTest {
    /**
     * Shared helper that the tests use to launch the activity and to pump work until a condition
     * holds.
     */
    private final Host host = new Host();
    private HttpServer server;
    /**
     * Body for the next status page response; it is volatile because the server's handler thread
     * reads it.
     */
    private volatile String page;
    /**
     * Starts at zero, so the handler does not wait; a test swaps in a latch of one to hold a fetch
     * open.
     */
    private volatile CountDownLatch gate = new CountDownLatch(0);

    @After
    public void stopServer() {
        if (server != null) {
            // Releases a handler still blocked on the gate before the server stops.
            gate.countDown();
            server.stop(0);
        }
    }

    /**
     * Host part: Robolectric's ShadowActivity keeps its own dialog map (removeDialog leaves the
     * dialog showing, a second showDialog skips onPrepareDialog, a recreate restores nothing);
     * this runs the platform's managed dialog code instead, as a device does.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * The Activity this shadow belongs to, so that the reflector calls reach its own methods.
         */
        @RealObject
        private Activity real;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Direct.class, real).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Direct.class, real).removeDialog(id);
        }

        @ForType(Activity.class)
        interface Direct {
            /**
             * Direct calls the real Activity method rather than this shadow's override, which
             * would otherwise call itself again.
             */
            @org.robolectric.util.reflector.Direct
            boolean showDialog(int id, Bundle args);

            @org.robolectric.util.reflector.Direct
            void removeDialog(int id);
        }
    }

    /** Long-presses the row and taps its context menu entry with the given title. */
    static void select(Audio246672 activity, int row, int title) {
        assertTrue(activity.recyclerView.getChildAt(row).performLongClick());
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Matches entries by their shown title string, so the test does not depend on menu
            // item order.
            if (activity.getString(title).equals(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString())) {
                menu.clickOnItem(i);
                return;
            }
        }
        // Reached only when no entry's title matches.
        fail("no menu entry " + activity.getString(title));
    }

    private static String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        // A hidden view reads as null, which lets a test assert that a section is absent.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    private static Dialog assertProgress() {
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        return progress;
    }

    @Test
    public void bundledTrackInfoSurvivesRotation() {
        ActivityController<Audio246672> controller = Robolectric.buildActivity(Audio246672.class).setup();
        host.pump(300);
        Audio246672 activity = controller.get();

        select(activity, 0, R.string.audio_context_menu_track_info);
        Dialog progress = assertProgress();
        host.pumpUntil(() -> activity.showingTrackInfo);
        Dialog info = ShadowDialog.getLatestDialog();
        // The progress dialog must already be gone once the info dialog shows.
        assertTrue(info.isShowing() && !progress.isShowing());
        assertEquals("Tone A", text(info, R.id.title_text));
        assertEquals("A plain 440 Hz tone", text(info, R.id.description_text));
        // A bundled track fills only its title and description, so these four headings stay
        // hidden.
        for (int id : new int[]{R.id.artist_heading, R.id.album_heading, R.id.year_heading, R.id.shoutcast_heading}) {
            assertEquals(View.GONE, info.findViewById(id).getVisibility());
        }

        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Recreates the activity; with ManagedDialogs, the platform code has to bring the dialog
        // back on the new instance.
        controller.configurationChange(landscape);
        host.pump(100);
        Audio246672 rotated = controller.get();
        assertTrue(rotated != activity && rotated.showingTrackInfo);
        info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Tone A", text(info, R.id.title_text));

        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump(50);
        // Pressing OK both closes the dialog and clears the flag on the recreated activity.
        assertFalse(info.isShowing() || rotated.showingTrackInfo);
    }

    /**
     * A live stream's info comes from its Shoutcast status page: the five lines from its CSV
     * line; a page that is not that line still shows the title; cancelling the progress dialog
     * drops the fetch.
     */
    @Test
    public void liveStreamInfoFromItsStatusPage() throws Exception {
        // Port 0 lets the system choose a free port, which is read back when the stream URL is
        // built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                // The handler may throw only IOException, so an interrupt is wrapped in one.
                throw new IOException(e);
            }
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        Audio246672 activity = host.launch();
        PlaylistAdapter adapter = (PlaylistAdapter) activity.recyclerView.getAdapter();
        // A LIVE item whose URL points at the local server, appended to the playlist so that its
        // row can be selected.
        adapter.playlist.tracks.add(new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/stream",
                "Radio", "", AudioItem.Type.LIVE));
        adapter.notifyDataSetChanged();
        host.pump(100);

        // The CSV fields map, going by the asserts below, to listeners 12, peak 30, maximum 100,
        // unique 9 and bitrate 128, and the rest, commas included, is the song title "Band - Song,
        // Live".
        page = "<html><body>12,1,30,100,9,128,Band - Song, Live</body></html>";
        select(activity, 3, R.string.audio_context_menu_track_info);
        assertProgress();
        host.pumpUntil(() -> activity.showingTrackInfo);
        Dialog info = ShadowDialog.getLatestDialog();
        String nl = System.getProperty("line.separator");
        // The expected text is joined with the platform line separator, not a fixed newline.
        assertEquals("Radio" + nl + nl + "Band - Song, Live", text(info, R.id.title_text));
        assertEquals("Stream is online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 30" + nl
                + "Maximum listeners: 100" + nl + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump(50);

        // A body that is not the CSV line must still yield a dialog with the stream name, and with
        // the status section hidden.
        page = "<html><body>Server is busy</body></html>";
        select(activity, 3, R.string.audio_context_menu_track_info);
        host.pumpUntil(() -> activity.showingTrackInfo);
        info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Radio", text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
        info.cancel();
        host.pump(50);
        assertFalse(activity.showingTrackInfo);

        // Holds the next response, so that the fetch is still pending when its progress dialog is
        // cancelled.
        gate = new CountDownLatch(1);
        select(activity, 3, R.string.audio_context_menu_track_info);
        Dialog progress = assertProgress();
        progress.cancel();
        host.pump(50);
        assertFalse(progress.isShowing());
        // Cancelling clears the activity's pending task.
        assertNull(activity.metadataTask);
        gate.countDown();
        // After the held response is released, the dropped fetch must open no dialog.
        host.pump(500);
        assertFalse(activity.showingTrackInfo);
        assertFalse(info.isShowing());
    }
}
