/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread. It
 * persists a status in SharedPreferences, so other components can query progress through static
 * helpers without binding. A static playlist carries the result from one request to the next:
 * loading fills it, and expanding builds a longer playlist from it and replaces it. Saving writes
 * it out through a Playlist.PlaylistLoader. Results go out as local broadcasts carrying the
 * filename, the playlist id or the status name. Cancel requests are caught in onStartCommand on
 * the main thread, which flags the running loader or expander while the worker is busy.
 */
package com.cyremex.newsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio547324_PlaylistManager extends IntentService {
    /**
     * getActionPrefix is a static method, so it can be called during static initialisation before
     * any instance exists.
     */
    private static final String ACTION_BASE = getActionPrefix();
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
    /**
     * Extra keys use a different prefix from the action strings, so senders and receivers must use
     * these constants rather than build the keys themselves.
     */
    private static final String EXTRA_BASE = "com.cyremex.newsongs.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
    private static final String ACTION_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = ACTION_BASE + "broadcast.ERROR";
    private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
    /**
     * The status is stored under this file and key as the enum constant's name.
     */
    private static final String STATUS_PREFS_NAME = "com.cyremex.newsongs.Audio547324.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Shared across service instances and callers; it survives after the service stops for as long
     * as the process lives.
     */
    private static Playlist sharedPlaylist = null;

    public Audio547324_PlaylistManager() {
        super("Audio547324_PlaylistManager");
    }

    /**
     * A maximum age of 0 turns off the staleness check in loadPlaylist, which only applies when
     * the age limit is positive.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio547324_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS_KEY)) {
            playlistStatus = PlaylistStatus.valueOf(
                    sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    public static String getActionPrefix() {
        return "com.cyremex.newsongs.Audio547324.PlaylistManager.";
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * Updates the in-memory status and then commits it synchronously, so a static status query
     * made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = this.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which kind of failure happened; null
     * ids are left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Reads the persisted status rather than an instance field, so it works from any component
     * while the service is or is not running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio547324_PlaylistManager.getStatus(contextWrapper);
        if (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio547324_PlaylistManager.getStatus(contextWrapper);
        if (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        if (Audio547324_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it must be set before any intent is
        // handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks an active loader cancelled only when the service is not saving; during a save the
        // loader is RUNNING but the status is SAVING, so a write in progress is not flagged.
        if (!(this.status == PlaylistStatus.SAVING || this.playlistLoader == null || !(this.playlistLoader.state == Playlist.PlaylistLoader.LoadState.PENDING || this.playlistLoader.state == Playlist.PlaylistLoader.LoadState.RUNNING))) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING || this.playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails at once without opening any file.
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // A loader built around the playlist is used here to serialize it.
        this.playlistLoader = new Playlist.PlaylistLoader(playlist);
        try {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.RUNNING;
            DataOutputStream dataOutputStream = null;
            try {
                // MODE_PRIVATE replaces any existing file of that name.
                dataOutputStream = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filename, MODE_PRIVATE)));
                this.playlistLoader.write(dataOutputStream);
                this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.FINISHED;
            }
            catch (IOException e) {
                // The loader is marked FAILED and the exception is rethrown, so the outer catch
                // reports ERROR_SAVING.
                this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.FAILED;
                throw e;
            }
            finally {
                // close still runs if flush throws, and an IOException from either one reaches the
                // outer catch.
                if (dataOutputStream != null) {
                    try {
                        dataOutputStream.flush();
                    } finally {
                        dataOutputStream.close();
                    }
                }
            }
            // SAVED is set and broadcast only after the stream has been flushed and closed without
            // error.
            this.setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            this.broadcastManager.sendBroadcast(intent);
            return;
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only through the IOException catch, because the success path returns above.
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        PlaylistStatus playlistStatus;
        Playlist playlist = null;
        // A fresh loader is stored before loading starts, so a cancel arriving on the main thread
        // flags the load in progress.
        this.playlistLoader = new Playlist.PlaylistLoader();
        try {
            // The age is measured from the start of the load. For example, with a one-day limit of
            // 86,400,000 ms, a file saved two days earlier is 172,800,000 ms old and is reported
            // STALE. A savedAt later than now gives a negative age, which is also STALE.
            long startMillis = System.currentTimeMillis();
            this.playlistLoader.load(this, filename);
            // A cancelled load returns null without touching the status, leaving the report
            // to the caller; an unreadable file is an ERROR_LOADING.
            if (this.playlistLoader.isCancelled()) return playlist;
            if (this.playlistLoader.state == Playlist.PlaylistLoader.LoadState.FAILED) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            long ageMillis = startMillis - this.playlistLoader.savedAtMillis;
            if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                this.setStatus(PlaylistStatus.STALE);
                return null;
            }
            // AudioService hears about the new playlist before onHandleIntent sends its loaded
            // broadcast.
            playlist = new Playlist(this.playlistLoader, this, (byte) 0);
            this.setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch (FileNotFoundException e) {
            // A missing file gets its own NOT_FOUND status rather than ERROR_LOADING, and no stack
            // trace is printed.
            playlistStatus = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException e) {
            e.printStackTrace();
            playlistStatus = PlaylistStatus.ERROR_LOADING;
        }
        this.setStatus(playlistStatus);
        return playlist;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is set before the filename is checked, so isLoadingOrExpanding reports true
            // while this request runs.
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the age limit defaults to one day; createLoadIntent always sends
            // 0.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
            // Cancellation is checked after the load whatever its outcome; a playlist loaded in
            // the meantime is dropped and sharedPlaylist is left unchanged.
            if (this.cancelled || this.playlistLoader != null && this.playlistLoader.isCancelled() || this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The shared playlist is set before the broadcast, so receivers that call
                // getSharedPlaylist get the new one.
                sharedPlaylist = playlist;
                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                this.broadcastManager.sendBroadcast(loadedIntent);
                return;
            } else {
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here tells receivers why nothing loaded, such as NOT_FOUND, STALE or
                // ERROR_LOADING.
                notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(notLoadedIntent);
            }
        } else {
            if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs an earlier load or a call to setSharedPlaylist; otherwise it
                // falls through to ERROR_EXPANDING with no ids.
                Playlist playlist = sharedPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // All four array ids must be supplied; the default of 0 names no resource, and
                    // getStringArray throws Resources.NotFoundException for such an id.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns the save off. A null filename with the flag set
                    // still reaches savePlaylist, which then reports ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        return;
                    } else {
                        Resources resources = this.getResources();
                        if (resources == null) {
                            expandedPlaylist = null;
                        } else {
                            // The expander takes its id, name and descriptive fields from the
                            // current playlist, so only the track list grows.
                            this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            this.playlistExpander.description = playlist.description;
                            this.playlistExpander.language = playlist.language;
                            this.playlistExpander.category = playlist.category;
                            this.playlistExpander.tags = playlist.tags;
                            expandedPlaylist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // This catches a cancel that arrived while the tracks were being added and the
                    // playlist built.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, then the shared playlist is replaced, then
                        // EXPANDED is broadcast. Any save comes last, so the stored status moves
                        // on to SAVING and SAVED after that broadcast.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        sharedPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        this.broadcastManager.sendBroadcast(expandedIntent);
                        if (saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                        return;
                    }
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist unless the arguments fail its
                // check; a null shared playlist ends as ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            }
            // A cancel intent has already taken effect in onStartCommand before it is queued, so
            // nothing more happens when it is handled here.
            ACTION_CANCEL.equals(action);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives, so it can flag the loader or
        // expander the worker is using. The cancelled flag is never cleared, so later intents
        // handled by this same instance report cancellation too.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            this.stopSelf();
        }
        // The intent is still passed to IntentService, which queues it for onHandleIntent like any
        // other action.
        return super.onStartCommand(intent, flags, startId);
    }
}
