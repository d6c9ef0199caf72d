/*
 * Keeps the cache status, download flag, file path and progress for each track URL in a
 * ConcurrentHashMap, so readers and writers on different threads need no lock. Setters create an
 * entry on first use through obtain; setProgress is the exception and only updates entries that
 * already exist. Getters return CacheItem.empty() for unknown URLs. The map serialises to a count
 * followed by one fixed-order record per item, and read mirrors write exactly.
 */
package com.cyremex.newsongs;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache index: url to item. The downloaded files live in one directory on external storage,
 * and the index itself is read and written as a file by AudioCacheLoader and AudioCacheSaver.
 */
public class AudioCacheMap {

    interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    DeleteListener deleteListener;
    AudioCacheController.StatusListener statusListener;
    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    boolean hasItem(String url) {
        return url != null && items.containsKey(url);
    }

    CacheItem getItem(String url) {
        CacheItem item = url != null ? items.get(url) : null;
        // Unknown or null URLs get the empty item, so callers never have to check for null.
        return item != null ? item : CacheItem.empty();
    }

    CacheItem.Status getState(String url) {
        return getItem(url).state;
    }

    boolean isCached(String url) {
        return getItem(url).downloaded;
    }

    String getFilePath(String url) {
        return getItem(url).fileName;
    }

    void setFilePath(String url, String path) {
        CacheItem item = obtain(url);
        if (item != null) {
            // A null path is stored as an empty string because writeUTF cannot write null.
            item.fileName = path != null ? path : "";
        }
    }

    /** Each URL gets its own file in getDirectory: a digest of the URL plus the URL's extension. */
    String createFilePath(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        int dot = name != null ? name.lastIndexOf('.') : -1;
        String extension = dot >= 0 ? name.substring(dot) : "";
        return new File(getDirectory(), digest(url) + extension).getPath();
    }

    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/audio_cache").getPath();
    }

    /** The listener hears of each change of an item's status, including the item's first one. */
    void setStatus(String url, CacheItem.Status status) {
        CacheItem item = obtain(url);
        if (item != null && item.state != status) {
            item.state = status;
            // The listener is read once into a local, so a concurrent change of the field cannot
            // swap it between the null check and the call.
            AudioCacheController.StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(url, status);
            }
        }
    }

    void setStored(String url, boolean stored) {
        CacheItem item = obtain(url);
        if (item != null) {
            item.downloaded = stored;
        }
    }

    /** Only an item the index holds has a progress to set. */
    void setProgress(String url, int progress) {
        CacheItem item = url != null ? items.get(url) : null;
        if (item != null) {
            item.progress = progress;
        }
    }

    /** The other map's items are taken over, replacing this map's items for the same URLs. */
    void merge(AudioCacheMap other) {
        // putAll shares the other map's CacheItem objects rather than copying them, so later
        // changes to such an item are seen through both maps.
        items.putAll(other.items);
    }

    void write(DataOutputStream out) throws IOException {
        // The copy fixes the entry set, so the count written first always matches the records that
        // follow, even while other threads change the map.
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        // Each record is URL, status name, downloaded flag, file name and progress, in the order
        // read expects. A string over 65535 encoded bytes makes writeUTF throw.
        out.writeInt(snapshot.size());
        for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.fileName);
            out.writeInt(item.progress);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        // A zero or negative count yields an empty map.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = new CacheItem();
            String url = in.readUTF();
            try {
                // An unknown status name becomes an IOException, so callers treat it like any
                // other corrupt file.
                item.state = CacheItem.Status.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
            item.downloaded = in.readBoolean();
            item.fileName = in.readUTF();
            item.progress = in.readInt();
            map.items.put(url, item);
        }
        return map;
    }

    private CacheItem obtain(String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        CacheItem item = items.get(url);
        if (item == null) {
            CacheItem added = new CacheItem();
            // putIfAbsent keeps the first item when two threads add the same URL at once; the
            // losing thread adopts the winner's item instead of its own.
            item = items.putIfAbsent(url, added);
            if (item == null) {
                item = added;
            }
        }
        return item;
    }

    private static String digest(String url) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(url.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                // SHA-1 gives 20 bytes, each written as two lowercase hex digits, so the name is
                // always 40 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
