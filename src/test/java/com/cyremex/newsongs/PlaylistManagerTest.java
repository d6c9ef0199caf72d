/*
 * Checks how Audio547324_PlaylistManager loads, expands, saves, cancels and refreshes the playlist
 * file. Every value written to the manager's status preferences is added to steps, and the status
 * of every ERROR broadcast to errors, so each test can compare the order of statuses that a screen
 * start or request produced. Screens start from the launcher intent, and host.run() then delivers
 * the manager's requests one at a time. The JSON file in the app's files directory is read or
 * overwritten between starts.
 */
package com.cyremex.newsongs;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.Toolbar;

import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowLooper;

/** The playlist goes through Audio547324_PlaylistManager (load, expand, save, cancel, refresh). */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The saved list's name in the app's files directory, sent in each request's FILENAME extra.
     */
    private static final String FILE = "Audio547324_playlist.json";
    /**
     * Prefix of the manager's actions and broadcasts; without its last dot it names the status
     * preferences.
     */
    private static final String PREFIX = "com.cyremex.newsongs.Audio547324.PlaylistManager.";
    /**
     * One day in milliseconds, 86,400,000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private final Host host = new Host();
    /**
     * Must follow host, because field initializers run in order and this one reads host.app.
     */
    private final SharedPreferences statusPrefs = host.app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), 0);
    /** Every status the manager stores, in order, and the status of every ERROR it broadcasts. */
    private final List<String> steps = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    /**
     * Kept in a field because SharedPreferences holds its listeners weakly, so a lambda passed
     * inline could be collected and stop recording.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener stepListener = (prefs, key) -> steps.add(prefs.getString(key, null));

    @Before
    public void setUp() throws Exception {
        statusPrefs.registerOnSharedPreferenceChangeListener(stepListener);
        IntentFilter error = new IntentFilter(PREFIX + "broadcast.ERROR");
        // Broadcasts carrying the default category still match this filter.
        error.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The status extra's key lacks the Audio547324 part that PREFIX has.
                errors.add(intent.getStringExtra("com.cyremex.newsongs.PlaylistManager.extra.STATUS"));
            }
        }, error);
    }

    @Test
    public void firstStartExpandsAndSavesNextStartLoadsTheFile() throws Exception {
        ActivityController<Audio547324> first = start(null);
        // With no file yet, the load finds nothing, and the list is expanded from scratch and
        // saved.
        assertEquals(List.of("LOADING", "NOT_FOUND", "EXPANDING", "EXPANDED", "SAVING", "SAVED"), steps);
        assertEquals("Live Radio", shown(first).getItem(2).title);
        // Stopped, the screen saves the list; back again after a SAVED status, it reloads it.
        first.pause().stop();
        host.run();
        steps.clear();
        first.restart().resume();
        host.run();
        assertEquals(List.of("LOADING", "FRESH", "SAVING", "SAVED"), steps);
        first.pause().stop().destroy();
        host.run();

        JSONObject saved = json();
        // currentIndex 2 and an artist on item 0 show that the next start takes its list from the
        // file.
        saved.put("currentIndex", 2).getJSONArray("items").getJSONObject(0).put("artist", "An Artist");
        writeFile(saved.toString());
        // The repeat mode comes from the screen's own preferences, not from the file, and is
        // applied to the loaded list.
        host.app.getSharedPreferences("com.cyremex.newsongs.AudioActivity", 0).edit().putString("REPEAT_MODE", "ALL_TRACKS").commit();
        steps.clear();
        Playlist loaded = shown(start(null));
        assertEquals(List.of("LOADING", "FRESH", "SAVING", "SAVED"), steps);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals("An Artist", loaded.getItem(0).artist);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        // The loaded list is written back with the modes it is shown with.
        assertEquals("ALL_TRACKS", json().getString("repeatMode"));
        assertEquals(2, json().getInt("currentIndex"));
    }

    @Test
    public void playRequestedBeforeTheExpansionPlaysTheExpandedList() {
        AudioService audio = host.service(AudioService.class);
        // Delivered to the service before any screen exists, naming track 1 and a playlist id;
        // once the screen's expansion has run, track 1, Remote Tone, plays.
        host.deliver(new Intent("com.cyremex.newsongs.audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra("com.cyremex.newsongs.extra.TRACK_INDEX", 1)
                .putExtra("com.cyremex.newsongs.extra.PLAYLIST_ID", "Audio547324/playlist_989637_850642_547324"));
        start(null);
        assertEquals("Remote Tone", audio.getNowPlayingText());
    }

    @Test
    public void staleOrUnreadableFileIsExpandedAgain() throws Exception {
        start(null).pause().stop().destroy();
        host.run();
        // Two days old; the third start below reports such a file STALE.
        writeFile(json().put("savedAt", System.currentTimeMillis() - 2 * DAY).toString());
        Bundle showingTrackInfo = new Bundle();
        showingTrackInfo.putBoolean("ShowingTrackInfo", true);
        steps.clear();
        // With track info showing the max age is 0: the old file is taken as it is.
        start(showingTrackInfo).pause().stop().destroy();
        // Only the first four statuses are checked, before host.run() delivers what stopping and
        // destroying the screen queued.
        assertEquals(List.of("LOADING", "FRESH", "SAVING", "SAVED"), steps.subList(0, 4));
        host.run();

        writeFile(json().put("savedAt", System.currentTimeMillis() - 2 * DAY).toString());
        steps.clear();
        ActivityController<Audio547324> stale = start(null);
        assertEquals(List.of("LOADING", "STALE", "EXPANDING", "EXPANDED", "SAVING", "SAVED"), steps);
        assertEquals(3, shown(stale).size());
        stale.pause().stop().destroy();
        host.run();

        // With truncated JSON the load fails with ERROR_LOADING, and the list is expanded and
        // written again with all three items.
        writeFile("{\"id\": ");
        steps.clear();
        ActivityController<Audio547324> unreadable = start(null);
        assertEquals(List.of("LOADING", "ERROR_LOADING", "EXPANDING", "EXPANDED", "SAVING", "SAVED"), steps);
        assertEquals(3, shown(unreadable).size());
        assertEquals(3, json().getJSONArray("items").length());
    }

    @Test
    public void refreshShowsProgressUntilExpandedOrError() throws Exception {
        ActivityController<Audio547324> screen = start(null);
        MenuItem refresh = refresh(screen);
        steps.clear();
        toolbar(screen).getMenu().performIdentifierAction(R.id.refresh, 0);
        // The progress shows at once, before any request is delivered.
        assertTrue(refresh.isActionViewExpanded() && refresh.getActionView().isShown());
        host.run();
        assertEquals(List.of("EXPANDING", "EXPANDED", "SAVING", "SAVED"), steps);
        assertFalse(refresh.isActionViewExpanded());

        // The manager has no playlist to expand: ERROR_EXPANDING hides the progress too.
        toolbar(screen).getMenu().performIdentifierAction(R.id.refresh, 0);
        // Cleared after the refresh request is queued but before host.run() delivers it.
        Audio547324_PlaylistManager.setSharedPlaylist(null);
        host.run();
        assertEquals(List.of("ERROR_EXPANDING"), errors);
        assertFalse(refresh.isActionViewExpanded());

        // An expansion running while the screen is recreated keeps the progress on the new screen.
        toolbar(screen).getMenu().performIdentifierAction(R.id.refresh, 0);
        // Marks an expansion as running, so the recreated screen, reading the stored status, shows
        // the progress again.
        statusPrefs.edit().putString("STATUS", "EXPANDING").commit();
        screen.recreate();
        // Only the main looper runs, so the refresh request is still pending when the new screen's
        // menu is checked.
        ShadowLooper.idleMainLooper();
        MenuItem recreated = refresh(screen);
        assertTrue(recreated.isActionViewExpanded());
        host.run();
        assertFalse(recreated.isActionViewExpanded());
        assertEquals(3, shown(screen).size());
    }

    @Test
    public void managerReportsSaveErrorCancelAndKeepsStatus() throws Exception {
        Audio547324_PlaylistManager.setSharedPlaylist(null);
        host.deliver(request("SAVE"));
        host.run();
        assertEquals(List.of("SAVING", "ERROR_SAVING"), steps);
        assertEquals(List.of("ERROR_SAVING"), errors);

        // A readable file is there, yet the load cancelled before it ran reports CANCELLED_LOADING.
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput(FILE, 0))) {
            // A one-track list written in the manager's own format, so the load that follows finds
            // a FRESH file.
            new Playlist.PlaylistLoader(new Playlist.PlaylistExpander("id", "name").addTracks(new String[]{"a.wav"}, null, null, null).build()).write(out);
        }
        IntentServiceController<Audio547324_PlaylistManager> manager = Robolectric.buildIntentService(Audio547324_PlaylistManager.class, request("LOAD")).create();
        // CANCEL reaches the instance before its LOAD is handled; the statuses show the file was
        // read and the load then reported as cancelled.
        manager.get().onStartCommand(request("CANCEL"), 0, 1);
        manager.handleIntent().destroy();
        host.run();
        assertEquals(List.of("SAVING", "ERROR_SAVING", "LOADING", "FRESH", "CANCELLED_LOADING"), steps);
        assertEquals(List.of("ERROR_SAVING", "CANCELLED_LOADING"), errors);
        assertEquals("CANCELLED_LOADING", statusPrefs.getString("STATUS", null));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio547324_PlaylistManager.getStatus(host.app));
    }

    @Test
    public void withoutAFilesDirectoryThePlaylistIsBuiltDirectly() throws Exception {
        File dir = host.app.getFilesDir();
        // A plain file stands where the files directory should be: no status is stored and the
        // toolbar has no refresh item.
        assertTrue(dir.delete() && dir.createNewFile());
        ActivityController<Audio547324> screen = start(null);
        assertEquals(List.of(), steps);
        assertEquals("Sample Tone", shown(screen).getItem(0).title);
        assertNull(toolbar(screen).getMenu().findItem(R.id.refresh));
    }

    private ActivityController<Audio547324> start(Bundle state) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, Audio547324.class);
        ActivityController<Audio547324> screen = Robolectric.buildActivity(Audio547324.class, launcher);
        if (state == null) {
            screen.setup();
        } else {
            // setup(state) passes the bundle as saved instance state, as a recreated screen would
            // get it.
            screen.setup(state);
        }
        host.run();
        return screen;
    }

    private Intent request(String action) {
        return new Intent(PREFIX + "action." + action, null, host.app, Audio547324_PlaylistManager.class)
                .putExtra("com.cyremex.newsongs.PlaylistManager.extra.FILENAME", FILE);
    }

    /** The list the screen shows (all three rows laid out). */
    private static Playlist shown(ActivityController<Audio547324> screen) {
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        // Also checks that all three rows were laid out.
        assertEquals(3, list.getChildCount());
        return ((AudioListAdapter) list.getAdapter()).playlist;
    }

    private static Toolbar toolbar(ActivityController<Audio547324> screen) {
        // The screen's action bar is the platform's android.widget.Toolbar, found by the framework
        // id action_bar.
        return screen.get().getWindow().getDecorView().findViewById(screen.get().getResources().getIdentifier("action_bar", "id", "android"));
    }

    private static MenuItem refresh(ActivityController<Audio547324> screen) {
        return toolbar(screen).getMenu().findItem(R.id.refresh);
    }

    private JSONObject json() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(host.app.getFilesDir(), FILE).toPath()), UTF_8));
    }

    private void writeFile(String text) throws Exception {
        try (OutputStream out = host.app.openFileOutput(FILE, 0)) {
            out.write(text.getBytes(UTF_8));
        }
    }
}
