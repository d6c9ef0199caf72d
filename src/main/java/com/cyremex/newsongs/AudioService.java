/*
 * Runs playback as a started and bound service. onStartCommand turns PLAY, PAUSE, STOP, PREVIOUS
 * and NEXT intents into playlist moves and calls to startTrack, which builds a fresh MediaPlayer
 * for the current item and prepares it asynchronously. MediaPlayer callbacks then start playback,
 * advance on completion, or retry and report on errors. Every state change is mirrored into the
 * playlist and sent as a STATE_CHANGED broadcast. A PLAY for a playlist the service lacks is
 * parked in pendingPlay until the static onPlaylistLoaded or onPlaylistExpanded posts that list
 * back onto the main thread.
 */
package com.cyremex.newsongs;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player service that the audio screen binds and commands with intents. It plays the current
 * item of its playlist through a MediaPlayer and tells of every change by local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared; Stopped is set by stop, after the player
     * and current item are cleared.
     */
    public enum State {Stopped, Preparing, Playing, Paused}

    private static final String ACTION_BASE = "com.cyremex.newsongs.audio.action.";
    private static final String BROADCAST_BASE = "com.cyremex.newsongs.broadcast.";
    private static final String EXTRA_BASE = "com.cyremex.newsongs.extra.";
    /** The cache file the audio screen switches the cache service to. */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /** How often a failed stream is opened again before the error is reported. */
    private static final int MAX_RETRIES = 3;

    /** The running service, so the playlist manager's static calls reach a waiting play request. */
    private static volatile AudioService instance;

    /**
     * Counts reopenings of a failing stream in fail; each retry adds one.
     */
    int retryCount;
    private Playlist playlist;
    private State state = State.Stopped;
    private MediaPlayer player;
    private AudioItem currentItem;
    /**
     * True only between onPrepared and the next release, guarding the player calls that need a
     * prepared player.
     */
    private boolean prepared;
    private boolean streaming;
    /**
     * Taken from each PLAY intent, kept when the extra is absent, and sent with every state
     * broadcast.
     */
    private int playerType;
    /** A PLAY request for a playlist the service does not hold yet, kept until that list arrives. */
    private Intent pendingPlay;
    private LocalBroadcastManager broadcastManager;
    private Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        handler = new Handler(Looper.getMainLooper());
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Clearing only its own reference keeps a newer service's registration intact.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /** Lets a PLAY request that waits for this playlist go on; called off the main thread too. */
    public static void onPlaylistLoaded(Playlist playlist) {
        resumeWith(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        resumeWith(playlist);
    }

    private static void resumeWith(final Playlist loaded) {
        final AudioService service = instance;
        if (service == null || loaded == null) {
            return;
        }
        // Posting to the main looper keeps pendingPlay and the player on the main thread even when
        // the caller is a worker thread. A load whose id differs from the waiting request's
        // PLAYLIST_ID is ignored.
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                final Intent intent = service.pendingPlay;
                if (intent != null && ObjectUtils.equal(loaded.id, intent.getStringExtra(EXTRA_BASE + "PLAYLIST_ID"))) {
                    service.pendingPlay = null;
                    service.setPlaylist(loaded);
                    service.play(intent);
                }
            }
        });
    }

    public String getPlayAction() {
        return ACTION_BASE + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_BASE + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_BASE + "STOP";
    }

    public String getPreviousAction() {
        return ACTION_BASE + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION_BASE + "NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The current track plays on from the new list; the list takes the player's state. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    /** Clearing it drops a PLAY request that still waits for its playlist. */
    public void setResumePending(boolean pending) {
        if (!pending) {
            pendingPlay = null;
        }
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** Whether the current track comes over the network rather than from an asset or a file. */
    public boolean isStreaming() {
        return player != null && streaming;
    }

    public boolean hasTrack() {
        return player != null && currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public int getDuration() {
        // Returns -1 until the player is prepared.
        return prepared ? player.getDuration() : -1;
    }

    public int getPosition() {
        if (!hasTrack()) {
            return -1;
        }
        // Returns -1 with no track, and 0 while the track is still preparing.
        return prepared ? player.getCurrentPosition() : 0;
    }

    public String getNowPlayingText() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    public void seekTo(int position) {
        // Seeks made before preparation are dropped, not queued.
        if (prepared) {
            player.seekTo(position);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            playerType = intent.getIntExtra(EXTRA_BASE + "PLAYER_TYPE", playerType);
            final String playlistId = intent.getStringExtra(EXTRA_BASE + "PLAYLIST_ID");
            // Without a PLAYLIST_ID the request plays from whatever list the service holds.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The list must be loaded first: onPlaylistLoaded / onPlaylistExpanded go on.
                pendingPlay = intent;
                final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_BASE + "PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    try {
                        // With no load intent the request still waits, for a load started
                        // elsewhere; a cancelled one drops it.
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        pendingPlay = null;
                    }
                }
            } else {
                play(intent);
            }
        } else if (getPauseAction().equals(action)) {
            // Only a playing track pauses; a pause while Preparing is ignored.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            // A result of -1 means there is no track to move to, and the current one is left
            // alone.
            if (playlist != null && playlist.previous() != -1) {
                startTrack();
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL) != -1) {
                startTrack();
            }
        }
        // After the process is killed, the system does not recreate the service until a new start
        // request arrives.
        return START_NOT_STICKY;
    }

    /** Plays the intent's track; the paused current track resumes where it was. */
    private void play(Intent intent) {
        if (playlist == null) {
            return;
        }
        // TRACK_INDEX defaults to the current index, so a bare PLAY replays or resumes the current
        // track.
        final int index = intent.getIntExtra(EXTRA_BASE + "TRACK_INDEX", playlist.getCurrentIndex());
        // The item check stops a resume when the list was swapped for one whose current index
        // holds a different track.
        if (state == State.Paused && playlist.isCurrentIndex(index) && AudioItem.same(currentItem, playlist.getItem(index))) {
            player.start();
            setState(State.Playing);
            return;
        }
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        } else if (playlist.next(Playlist.AdvanceReason.MANUAL) == -1) {
            return;
        }
        startTrack();
    }

    /** Opens the playlist's current item: the cached file if there is one, else the asset or URL. */
    private void startTrack() {
        // The old player is released first, so at most one MediaPlayer exists.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        if (currentItem == null) {
            stop();
            return;
        }
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        final String uri = currentItem.uri;
        final AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILENAME);
        streaming = false;
        try {
            // The cache comes first, so a downloaded remote track plays from its local file and
            // does not count as streaming.
            if (cache != null && cache.isCached(uri)) {
                player.setDataSource(cache.getFilePath(uri));
            } else if (currentItem.isAsset()) {
                final String folder = playlist.folder;
                // Assets sit under the playlist's folder: folder "music" and uri "a.mp3" open
                // "music/a.mp3".
                final AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + uri : uri);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The descriptor is closed once setDataSource returns, even if that call
                    // throws.
                    afd.close();
                }
            } else {
                // Only a remote URL counts as streaming, so only it gets retries in fail.
                streaming = currentItem.isRemote();
                player.setDataSource(uri);
            }
        } catch (IOException | RuntimeException e) {
            fail();
            return;
        }
        // Listeners hear of the new track and its title before preparation, so the screen can show
        // them while buffering.
        setState(State.Preparing);
        broadcast(new Intent(BROADCAST_BASE + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST_BASE + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA_BASE + "NOW_PLAYING_TEXT", getNowPlayingText()));
        player.prepareAsync();
    }

    /** A failed stream is opened again up to MAX_RETRIES times; anything else stops with an error. */
    private void fail() {
        // With MAX_RETRIES at 3, a stream that fails with retryCount 0, 1 or 2 is reopened; a
        // later failure is reported.
        if (streaming && retryCount < MAX_RETRIES) {
            retryCount++;
            startTrack();
            return;
        }
        // The title is read before stop clears currentItem.
        final String title = currentItem != null ? currentItem.title : "";
        stop();
        broadcast(new Intent(BROADCAST_BASE + "ERROR").putExtra(EXTRA_BASE + "ERROR_MESSAGE", getString(R.string.unable_to_play, title)));
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(State.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even without a player, so getDuration and seekTo never touch a null player.
        prepared = false;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The playlist keeps a copy of the state so AudioListAdapter can draw the current
            // row's icon.
            playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST_BASE + "STATE_CHANGED")
                .putExtra(EXTRA_BASE + "STATE", newState.name())
                .putExtra(EXTRA_BASE + "PLAYER_TYPE", playerType));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Playback begins as soon as preparation ends.
        mp.start();
        setState(State.Playing);
    }

    /** Moves on by the playlist's repeat and shuffle modes; at the end of the list it stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // next with COMPLETED returns -1 when the modes allow no further track, and the player
        // then stops.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED) != -1) {
            startTrack();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Reports the position the player reached once the seek has finished.
        broadcast(new Intent(BROADCAST_BASE + "POSITION_CHANGED").putExtra(EXTRA_BASE + "SEEK_POSITION", mp.getCurrentPosition()));
    }
}
