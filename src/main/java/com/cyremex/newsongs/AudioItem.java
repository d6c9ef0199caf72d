/*
 * Holds one playlist track and classifies its uri by prefix. An http or https scheme makes the
 * track remote and downloadable; no scheme and no leading slash makes it an asset. Equality
 * compares every field while the hash uses only the uri. The item travels between components as a
 * Parcelable whose write and read orders must stay matched.
 */
package com.cyremex.newsongs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset (a path with no scheme, relative to the playlist
 * folder), a local file or a remote URL, which may be a live stream.
 */
public class AudioItem implements Parcelable {

    /** The kind of track, as named in the playlist's track types array ("file" or "stream"). */
    public enum Type {
        FILE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        static Type parse(String name) {
            // Only "stream" or "live_stream", in any case, give LIVE_STREAM; null and every other
            // name give FILE.
            return name != null && (name.equalsIgnoreCase("stream") || name.equalsIgnoreCase("live_stream")) ? LIVE_STREAM : FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type = Type.FILE;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type != null ? type : Type.FILE;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    /** A remote track can be downloaded into the offline cache. */
    public boolean isDownloadable() {
        return isRemote();
    }

    /** A uri with neither a scheme nor an absolute path names a bundled asset. */
    public boolean isAsset() {
        return uri != null && uri.length() > 0 && !uri.contains(":") && !uri.startsWith("/");
    }

    /** Trims the uri and drops a trailing slash, so "http://h/a/ " and "http://h/a" match. */
    static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String s = uri.trim();
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    static boolean same(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null and an item do not.
        return a == b || (a != null && a.equals(b));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description) && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(album, other.album) && ObjectUtils.equal(year, other.year) && type == other.type;
    }

    @Override
    public int hashCode() {
        // Equal items have equal uris, so hashing the uri alone keeps hashCode consistent with
        // equals.
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The enum is sent by name. createFromParcel reads the same seven strings in this order.
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The constructor takes the first three strings and defaults the type to FILE. The
            // real type is read last, and an unknown name makes valueOf throw.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
