/*
 * Sets the list's tracks as the default ringtone, notification or alarm sound through the screen's
 * context menu. Setup gives external storage one mounted root, builds Host and the screen, and
 * records each RINGTONE_SET or ERROR broadcast of SetRingtoneService by its action suffix and
 * MESSAGE extra. A menu item's group picks the sound type, 1 ringtone, 2 notification and 3 alarm
 * as assertSet's arguments show, and its id picks the row. The tests walk the write-settings
 * dialog, the storage permission request and the download, then check the media-store row and file
 * they produce.
 */
package com.cyremex.newsongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A track set as ringtone, notification or alarm sound from the context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String SERVICE = "com.cyremex.newsongs.SetRingtoneService.";
    /**
     * The permission the screen requests before it writes a sound file.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private Host host;
    private Audio547324 activity;
    private final List<String> results = new ArrayList<>();

    @Before
    public void start() {
        // One external storage root, as on a device: the media store's and the public folders'.
        Path root = RuntimeEnvironment.getTempDirectory().create("external");
        ShadowEnvironment.setExternalStorageDirectory(root);
        // Both roots are the same directory, so the public sound folders lie inside external
        // storage.
        ShadowEnvironment.setExternalStoragePublicDirectory(root);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host();
        activity = Robolectric.buildActivity(Audio547324.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        host.run();
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Stored as action suffix and message, such as "RINGTONE_SET null" when no message
                // is sent.
                results.add(intent.getAction().substring(SERVICE.length()) + " " + intent.getStringExtra(SERVICE + "MESSAGE"));
            }
        }, filter);
    }

    private void allowWriteSettings(boolean allowed) {
        // MODE_ERRORED denies the WRITE_SETTINGS app op for this app's uid and package, and
        // MODE_ALLOWED grants it.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void select(int group, int track) {
        // The item id is the row and the group the sound type; the handler is called directly and
        // the services then run.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        host.run();
    }

    /** The default sound of the type is a media-store row whose file, in the folder, holds the track. */
    private void assertSet(int type, String folder, String name, String title, byte[] content) throws Exception {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        // Each type has its own media-store flag column, read as the third column of the query.
        String flag = type == RingtoneManager.TYPE_RINGTONE ? MediaStore.Audio.AudioColumns.IS_RINGTONE
                : type == RingtoneManager.TYPE_NOTIFICATION ? MediaStore.Audio.AudioColumns.IS_NOTIFICATION : MediaStore.Audio.AudioColumns.IS_ALARM;
        try (Cursor row = host.app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE, flag}, null, null, null)) {
            assertTrue(uri + " has a row", row.moveToFirst());
            File file = new File(row.getString(0));
            assertEquals(Environment.getExternalStoragePublicDirectory(folder), file.getParentFile());
            assertTrue(file.getName(), file.getName().startsWith(name)); // the media store suffixes the name
            assertEquals(title, row.getString(1));
            // The type's flag is 1 on the row that was set.
            assertEquals(1, row.getInt(2));
            assertArrayEquals(content, Files.readAllBytes(file.toPath()));
        }
    }

    private byte[] asset() throws Exception {
        try (InputStream in = host.app.getAssets().open("sample_tone.wav")) {
            return in.readAllBytes();
        }
    }

    @Test
    public void eachGroupSetsItsSoundFromTheAssetAndTheRemoteTrack() throws Exception {
        byte[] asset = asset();
        byte[] remote = "RIFF remote tone".getBytes();
        // Serves the remote track's bytes at the path the sample list names, so its download
        // succeeds.
        LocalServer server = new LocalServer().serve("/remote_tone.wav", 200, "audio/x-wav", remote);
        try {
            shadowOf(host.app).grantPermissions(STORAGE);
            select(1, 0);
            assertSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "sample_tone", "Sample Tone", asset);
            select(2, 0);
            assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "sample_tone", "Sample Tone", asset);
            select(3, 0);
            assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "sample_tone", "Sample Tone", asset);
            // Row 1 replaces the alarm set just before it with the downloaded remote track.
            select(3, 1);
            assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "remote_tone", "Remote Tone", remote);
            // Four successes, none of them with a message.
            assertEquals(Collections.nCopies(4, "RINGTONE_SET null"), results);
        } finally {
            // Stopped in finally so the port is free for the next LocalServer.
            server.stop();
        }
    }

    @Test
    public void writeSettingsConfirmOpensTheSettingsAndGoesOnToStorageWhileCancelDropsTheRequest() throws Exception {
        allowWriteSettings(false);
        select(2, 0);
        // Cancel drops the request, and no settings screen is started.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.run();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        allowWriteSettings(true);
        // A settings result with the same request code, now allowed, asks for nothing, because the
        // request was dropped.
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        allowWriteSettings(false);
        select(3, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);
        allowWriteSettings(true);
        // receiveResult hands the result to onActivityResult with the code the settings intent was
        // started with, and the flow goes on to the storage permission.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(STORAGE, request.requestedPermissions);
        shadowOf(host.app).grantPermissions(STORAGE);
        // Granting storage lets the pending alarm request finish.
        activity.onRequestPermissionsResult(request.requestCode, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        host.run();
        assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "sample_tone", "Sample Tone", asset());
    }

    @Test
    public void storageDeniedSetsNothing() {
        select(2, 0);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(STORAGE, request.requestedPermissions);
        // With storage denied, nothing is broadcast and no notification sound is set.
        activity.onRequestPermissionsResult(request.requestCode, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        host.run();
        assertEquals(List.of(), results);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void refusalsToastTheirReason() {
        shadowOf(host.app).grantPermissions(STORAGE);
        // Row 2, Live Radio, is a live stream and is refused as a notification sound.
        select(2, 2);
        assertEquals("Unable to set a live stream as the notification sound", ShadowToast.getTextOfLatestToast());
        // With no phone, a ringtone is refused.
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(1, 0);
        assertEquals("Unable to set a ringtone on a device without a phone", ShadowToast.getTextOfLatestToast());
        // With storage unmounted, even the alarm sound is refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        select(3, 0);
        assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
        // Each refusal is a toast, and none of them broadcasts a result.
        assertEquals(List.of(), results);
    }

    @Test
    public void aFailedDownloadBroadcastsAnErrorAndSetsNothing() throws Exception {
        // A 404 with an empty body, sent as headers only.
        LocalServer server = new LocalServer().serve("/remote_tone.wav", 404, "text/plain", new byte[0]);
        try {
            shadowOf(host.app).grantPermissions(STORAGE);
            // select() runs the services to their end, so the download is over before the server
            // stops.
            select(2, 1);
        } finally {
            server.stop();
        }
        // The ERROR message names the HTTP status and the URL.
        assertEquals(List.of("ERROR HTTP 404 for http://localhost:8765/remote_tone.wav"), results);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
