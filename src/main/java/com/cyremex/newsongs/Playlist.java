/*
 * A Playlist keeps its items, a currentIndex and a shuffleOrder of item indices. next and previous
 * step through playingPosition and indexAt, which read positions through shuffleOrder when
 * shuffling and it matches the item count, and otherwise in list order. Builder and
 * PlaylistExpander turn parallel track arrays into items through createItems and give each new
 * playlist a fresh shuffle. PlaylistLoader writes a playlist as one JSON object and reads it back,
 * and the package-private constructor copies the loaded result. The shared Random is created
 * lazily, and shuffle creates it itself, so no call order is required.
 */
package com.cyremex.newsongs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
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

    /**
     * Shared by all playlists; created only by initDefaults.
     */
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
    /**
     * items may be replaced or set to null from outside, so size() treats null as empty.
     */
    public List<AudioItem> items = new ArrayList<>();
    /**
     * Indices into items in playing order; used only while its size equals size(), otherwise list
     * order applies.
     */
    public ArrayList<Integer> shuffleOrder = new ArrayList<>();
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * -1 means no current track; setCurrentIndex cannot put it back to -1.
     */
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
        // -1 is rejected explicitly, so "no track" never matches even while currentIndex is -1.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Position of the current track in playing order: the shuffle order when shuffling. */
    private int playingPosition() {
        // indexOf gives -1 when currentIndex is not in the order (or is -1), so next then starts
        // at position 0.
        if (shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == size()) {
            return shuffleOrder.indexOf(currentIndex);
        }
        return currentIndex;
    }

    private int indexAt(int position) {
        if (shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == size()) {
            // position must lie in 0..size()-1; next and previous only pass positions in that
            // range.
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
        // ONE_TRACK repeats only when a track ends; a manual next still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        // With 3 tracks in list order and currentIndex 2, position is 3. A COMPLETED step with
        // repeat OFF returns -1 and leaves currentIndex at 2; with ALL_TRACKS it wraps to 0.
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
        // With currentIndex -1 the position is -2, which wraps to the last position.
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
        // A new list replaces shuffleOrder instead of being reordered in place, so any reference
        // to the old order keeps the old sequence.
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    /**
     * The same list is the one with the same id, whatever its items' state and wherever it came
     * from (built, expanded or loaded from the file).
     */
    public boolean sameAs(Playlist other) {
        // Two different playlists with null ids never match.
        return other != null && (other == this || (id != null && id.equals(other.id)));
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
            // Replaces any tracks set before, unlike PlaylistExpander.addTracks, which appends.
            items.clear();
            items.addAll(createItems(files, titles, descriptions, types));
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            // The name is the id.
            playlist.name = id;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            playlist.timestamp = System.currentTimeMillis();
            // Copied so that a later setTracks does not change playlists already built.
            playlist.items = new ArrayList<>(items);
            // Each build gets a new random order; currentIndex stays -1 until it is set.
            playlist.shuffle();
            return playlist;
        }
    }

    /** One item per file; a missing title, description or type is taken as empty or "file". */
    static List<AudioItem> createItems(String[] files, String[] titles, String[] descriptions, String[] types) {
        List<AudioItem> list = new ArrayList<>();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                // Missing entries are filled per index: 3 files with 2 titles gives the third item
                // the title "".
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
        // Only when the playlist file can be kept: the app's files directory is a writable directory.
        File dir = context.getFilesDir();
        // A null files directory also gives false.
        return dir != null && dir.isDirectory() && dir.canWrite();
    }

    /** Rebuilds the playlist that the loader read from its file. */
    Playlist(PlaylistLoader loader, Context context, byte flags) {
        // With nothing loaded, every field keeps its default and currentIndex stays -1.
        Playlist p = loader.playlist;
        if (p == null) {
            return;
        }
        id = p.id;
        name = p.name;
        title = p.title;
        description = p.description;
        language = p.language;
        category = p.category;
        tags = p.tags;
        folder = p.folder;
        ownerClassName = p.ownerClassName;
        timestamp = p.timestamp;
        // The lists are copied, but the AudioItem objects in them are the same as the loader's.
        items = new ArrayList<>(p.items);
        shuffleOrder = new ArrayList<>(p.shuffleOrder);
        shuffleMode = p.shuffleMode;
        repeatMode = p.repeatMode;
        loadMode = p.loadMode;
        playerState = p.playerState;
        // Set directly, so the stored index is taken as it is without the range check of
        // setCurrentIndex.
        currentIndex = p.currentIndex;
    }

    /** Reads and writes a playlist file: one JSON object with the playlist and its save time. */
    public static class PlaylistLoader {
        public enum LoadState {PENDING, RUNNING, FINISHED, FAILED, CANCELLED}

        /**
         * volatile, so a CANCELLED set by another thread is seen by the thread running load.
         */
        public volatile LoadState state = LoadState.PENDING;
        public long savedAtMillis;
        private Playlist playlist;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Reads the file from the app's files; FileNotFoundException when there is none, state
         * FAILED when its content is no playlist, CANCELLED left as it is.
         */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts does not open the file.
            if (isCancelled()) {
                return;
            }
            state = LoadState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int n;
                // The read stops early on cancel, and the check below then drops the partial
                // bytes.
                while ((n = in.read(buffer)) != -1 && !isCancelled()) {
                    bytes.write(buffer, 0, n);
                }
            }
            if (isCancelled()) {
                return;
            }
            try {
                // Decoded as UTF-8, the charset that write uses.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist p = new Playlist();
                p.id = text(json, "id");
                p.name = text(json, "name");
                p.title = text(json, "title");
                p.description = text(json, "description");
                p.language = text(json, "language");
                p.category = text(json, "category");
                p.tags = text(json, "tags");
                p.folder = text(json, "folder");
                p.ownerClassName = text(json, "ownerClassName");
                // A missing key throws JSONException and an unknown enum name throws
                // IllegalArgumentException; both end in FAILED with the playlist field unchanged,
                // since it is set only after every value has parsed.
                p.timestamp = json.getLong("timestamp");
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.loadMode = LoadMode.valueOf(json.getString("loadMode"));
                p.playerState = AudioService.State.valueOf(json.getString("playerState"));
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject o = items.getJSONObject(i);
                    AudioItem item = new AudioItem(text(o, "uri"), text(o, "title"), text(o, "description"),
                            AudioItem.Type.valueOf(o.getString("type")));
                    item.artist = text(o, "artist");
                    item.album = text(o, "album");
                    item.year = text(o, "year");
                    p.items.add(item);
                }
                JSONArray order = json.getJSONArray("shuffleOrder");
                for (int i = 0; i < order.length(); i++) {
                    p.shuffleOrder.add(order.getInt(i));
                }
                p.currentIndex = json.getInt("currentIndex");
                savedAtMillis = json.getLong("savedAt");
                playlist = p;
                // A cancel during parsing still leaves the parsed playlist in place, but the state
                // stays CANCELLED.
                if (!isCancelled()) {
                    state = LoadState.FINISHED;
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
            }
        }

        /** Writes the playlist as JSON, stamped with the current time as its save time. */
        public void write(DataOutputStream out) throws IOException {
            // The save time is recorded before writing, so it changes even if the write then
            // fails.
            savedAtMillis = System.currentTimeMillis();
            try {
                JSONObject json = new JSONObject();
                json.put("savedAt", savedAtMillis);
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("language", playlist.language);
                json.put("category", playlist.category);
                json.put("tags", playlist.tags);
                json.put("folder", playlist.folder);
                json.put("ownerClassName", playlist.ownerClassName);
                json.put("timestamp", playlist.timestamp);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("loadMode", playlist.loadMode.name());
                json.put("playerState", playlist.playerState.name());
                json.put("currentIndex", playlist.currentIndex);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject o = new JSONObject();
                    o.put("uri", item.uri);
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("artist", item.artist);
                    o.put("album", item.album);
                    o.put("year", item.year);
                    o.put("type", item.type.name());
                    items.put(o);
                }
                json.put("items", items);
                // The shuffle order is stored as it is, so a reload keeps the same playing order.
                json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                // The whole file is this one object with nothing around it, which is why load
                // reads the file to its end.
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                // Wrapped so that callers handle a single exception type.
                throw new IOException(e);
            }
        }

        /** A string value, null when the key is absent (org.json leaves out null values). */
        private static String text(JSONObject json, String key) {
            // optString is used only after isNull has ruled out an absent or null key.
            return json.isNull(key) ? null : json.optString(key);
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
        private List<AudioItem> items = new ArrayList<>();

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            // Cancelling cannot be undone: addTracks and build do nothing afterwards.
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (!isCancelled()) {
                // Each call appends, so several calls gather tracks from several sets of arrays.
                state = ExpandState.RUNNING;
                items.addAll(createItems(files, titles, descriptions, types));
            }
            return this;
        }

        /** The playlist of the added tracks, in a new shuffle order; null once cancelled. */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.description = description;
            playlist.language = language;
            playlist.category = category;
            playlist.tags = tags;
            playlist.timestamp = System.currentTimeMillis();
            // Copied, so tracks added after build do not change the returned playlist.
            playlist.items = new ArrayList<>(items);
            playlist.shuffle();
            // A later addTracks sets RUNNING again, and a second build holds all tracks added so
            // far.
            state = ExpandState.FINISHED;
            return playlist;
        }
    }
}
