package com.cyremex.newsongs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The player service that the audio screen binds and commands with intents.
 */
public class AudioService extends Service {

    public enum State {Stopped, Preparing, Playing, Paused}

    private static final String ACTION_BASE = "com.cyremex.newsongs.audio.action.";

    int retryCount;
    private Playlist playlist;
    private State state = State.Stopped;

    public static void onPlaylistLoaded(Playlist playlist) {
    }

    public static void onPlaylistExpanded(Playlist playlist) {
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

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setResumePending(boolean pending) {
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

    public boolean isStreaming() {
        return false;
    }

    public boolean hasTrack() {
        return false;
    }

    public AudioItem getCurrentItem() {
        return null;
    }

    public int getDuration() {
        return -1;
    }

    public int getPosition() {
        return -1;
    }

    public String getNowPlayingText() {
        return "";
    }

    public void seekTo(int position) {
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
        return START_NOT_STICKY;
    }
}
