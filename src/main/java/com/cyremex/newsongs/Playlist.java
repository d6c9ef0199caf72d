package com.cyremex.newsongs;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with its current index, shuffle order and play modes.
 */
public class Playlist {

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum LoadMode {AUTOMATIC, MANUAL}

    /** Why the player moves on: a user's request, or the end of the current track. */
    public enum AdvanceReason {MANUAL, COMPLETED}

    private static Random random;

    public String id;
    public String name;
    public String title;
    public String description;
    public String language;
    public String category;
    public String tags;
    public String folder;
    public String ownerClassName;
    public long timestamp;
    public List<AudioItem> items = new ArrayList<>();
    public ArrayList<Integer> shuffleOrder = new ArrayList<>();
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public AudioService.State playerState = AudioService.State.Stopped;
    private int currentIndex = -1;

    Playlist() {
    }

    /** Prepares the shared state that shuffling uses. */
    static void initDefaults() {
        if (random == null) {
            random = new Random();
        }
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index outside the list is ignored. */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Position of the current track in playing order: the shuffle order when shuffling. */
    private int playingPosition() {
        if (shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == size()) {
            return shuffleOrder.indexOf(currentIndex);
        }
        return currentIndex;
    }

    private int indexAt(int position) {
        if (shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == size()) {
            return shuffleOrder.get(position);
        }
        return position;
    }

    /**
     * Moves to the next track in playing order and returns its index. At the end of a completed
     * track, ONE_TRACK stays on it, and the end of the list wraps only with ALL_TRACKS (-1 is
     * returned and nothing moves otherwise); a manual step always moves and wraps.
     */
    public int next(AdvanceReason reason) {
        final int count = size();
        if (count == 0) {
            return -1;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        int position = playingPosition() + 1;
        if (position >= count) {
            if (reason == AdvanceReason.COMPLETED && repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /** Moves to the previous track in playing order, wrapping to the last, and returns its index. */
    public int previous() {
        final int count = size();
        if (count == 0) {
            return -1;
        }
        int position = playingPosition() - 1;
        if (position < 0) {
            position = count - 1;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /** Makes a new random playing order of all tracks. */
    public void shuffle() {
        initDefaults();
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    /** The same list is the one with the same id and owner, whatever its items' state. */
    public boolean sameAs(Playlist other) {
        return other != null && (other == this
                || (id != null && id.equals(other.id) && ObjectUtils.equal(ownerClassName, other.ownerClassName)));
    }

    /** Builds a playlist from the four parallel track arrays of the resources. */
    public static class Builder {
        public enum Origin {RESOURCES, FILE}

        public String id;
        public Origin origin = Origin.RESOURCES;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        private final List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items.clear();
            items.addAll(createItems(files, titles, descriptions, types));
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = id;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            playlist.timestamp = System.currentTimeMillis();
            playlist.items = new ArrayList<>(items);
            playlist.shuffle();
            return playlist;
        }
    }

    /** One item per file; a missing title, description or type is taken as empty or "file". */
    static List<AudioItem> createItems(String[] files, String[] titles, String[] descriptions, String[] types) {
        List<AudioItem> list = new ArrayList<>();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                list.add(new AudioItem(files[i],
                        titles != null && i < titles.length ? titles[i] : "",
                        descriptions != null && i < descriptions.length ? descriptions[i] : "",
                        AudioItem.Type.parse(types != null && i < types.length ? types[i] : null)));
            }
        }
        return list;
    }

    /** Whether this screen's playlist goes through the playlist manager (load, expand, save). */
    static boolean isExpandable(Context context) {
        return false;
    }

    Playlist(PlaylistLoader loader, Context context, byte flags) {
    }

    /** Reads and writes a playlist file. */
    public static class PlaylistLoader {
        public enum LoadState {PENDING, RUNNING, FINISHED, FAILED, CANCELLED}

        public volatile LoadState state = LoadState.PENDING;
        public long savedAtMillis;
        private final Playlist playlist;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public void load(Context context, String filename) throws IOException {
            throw new FileNotFoundException(filename);
        }

        public void write(DataOutputStream out) throws IOException {
        }
    }

    /** Makes a playlist from track arrays. */
    public static class PlaylistExpander {
        public enum ExpandState {PENDING, RUNNING, FINISHED, FAILED, CANCELLED}

        public volatile ExpandState state = ExpandState.PENDING;
        public String description;
        public String language;
        public String category;
        public String tags;
        private final String id;
        private final String name;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            return this;
        }

        public Playlist build() {
            return null;
        }
    }
}
