/*
 * Checks that a track can become the default ringtone, notification sound or alarm by comparing
 * the sound RingtoneManager then points at with the track's asset bytes. One test covers the full
 * path through the write-settings screen and the storage permission prompt. Other tests check the
 * toast for each refused case and that sharing a track sends its title. Permissions, app ops,
 * storage state and phone type are set on Robolectric shadows before the activity acts. Context
 * menu choices use RoboMenuItem entries whose group picks the use and whose id picks the track.
 */
package com.soldetro.kantalagadjdoll;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;

/** A track as ringtone, notification sound or alarm, and sharing one track. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private final Host host = new Host();

    /** What the user chose on the write-settings screen. */
    private void allowWriteSettings(boolean allowed) {
        // MODE_ERRORED stands for refusal and MODE_ALLOWED for a grant, both for this app's uid
        // and package.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Waits for the default sound of the type and checks that it holds the track's bytes. */
    private void assertSoundIs(int type, String file) throws IOException {
        // The default URI may appear only after pumping, so the test waits for it before reading.
        host.pumpUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, type) != null);
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        // Compares whole contents: the asset under audio/ against what the content resolver
        // returns for the new default.
        assertArrayEquals(read(host.app.getAssets().open("audio/" + file)),
                read(host.app.getContentResolver().openInputStream(sound)));
    }

    private static byte[] read(InputStream in) throws IOException {
        // try-with-resources closes the stream even when reading fails.
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    /** A context menu entry as onTrackContextMenu adds it. */
    private static MenuItem item(int group, int track) {
        // The item id is the track index and the group id picks the use; in the refusals test,
        // groups 1, 2 and 3 give ringtone, notification sound and alarm.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        return item;
    }

    /** Taps OK on the latest dialog, which must show the message. */
    private void confirm(Activity activity, int message) {
        // Fails if no alert dialog is showing, and checks the message before pressing OK.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump(50);
    }

    @Test
    public void ringtoneAfterThePermissionSteps() throws Exception {
        Audio246672 activity = host.launch();
        ShadowActivity screen = shadowOf(activity);
        // Both permissions start refused, and the rationale flag makes the activity explain
        // storage before asking for it.
        allowWriteSettings(false);
        shadowOf(host.app).denyPermissions(STORAGE);
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);

        TrackInfoTest.select(activity, 0, R.string.audio_context_menu_ringtone);
        // The first dialog explains write settings, and its OK opens the system write-settings
        // screen.
        confirm(activity, R.string.write_settings_permission_request);
        Intent settings = screen.getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        allowWriteSettings(true);
        // Returning from that screen with the app op now allowed moves on to the storage step.
        screen.receiveResult(settings, Activity.RESULT_OK, null);

        confirm(activity, R.string.file_save_permission_request);
        assertEquals(STORAGE, screen.getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(STORAGE);
        // The grant is reported to the activity directly, with the request code it used.
        activity.onRequestPermissionsResult(screen.getLastRequestedPermission().requestCode,
                new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Only once both permissions are held does the ringtone hold Tone A's bytes.
        assertSoundIs(RingtoneManager.TYPE_RINGTONE, "tone_a.wav");
    }

    @Test
    public void notificationSoundAndAlarmWithPermissionsHeld() throws Exception {
        // Storage is granted before launch, so these two uses need no prompt.
        shadowOf(host.app).grantPermissions(STORAGE);
        Audio246672 activity = host.launch();
        TrackInfoTest.select(activity, 1, R.string.audio_context_menu_notification_sound);
        assertSoundIs(RingtoneManager.TYPE_NOTIFICATION, "tone_c.wav");
        TrackInfoTest.select(activity, 2, R.string.audio_context_menu_alarm_sound);
        assertSoundIs(RingtoneManager.TYPE_ALARM, "tone_e.wav");
    }

    /** Each refusal of setAudioAs shows its toast and starts no service. */
    @Test
    public void refusalsShowTheirToasts() {
        shadowOf(host.app).grantPermissions(STORAGE);
        Audio246672 activity = host.launch();
        PlaylistAdapter adapter = (PlaylistAdapter) activity.recyclerView.getAdapter();
        // A live stream added as track 3 gives the notification case its refusal.
        adapter.playlist.tracks.add(new AudioItem("http://127.0.0.1:1/live", "Radio", "", AudioItem.Type.LIVE));

        // Unmounted storage refuses the alarm for track 0; storage is mounted again so that the
        // later cases fail for their own reasons.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        activity.onContextItemSelected(item(3, 0));
        assertEquals("No external storage to set the alarm sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        activity.onContextItemSelected(item(2, 3));
        assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());

        // A device with no phone radio refuses the ringtone.
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        activity.onContextItemSelected(item(1, 0));
        assertEquals("This device has no phone to set a ringtone on", ShadowToast.getTextOfLatestToast());
        // None of the three refusals started a service.
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void shareSendsListeningToTheTrack() {
        Audio246672 activity = host.launch();
        TrackInfoTest.select(activity, 1, R.string.audio_context_menu_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text names the chosen track.
        assertEquals("Listening to Tone C", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
