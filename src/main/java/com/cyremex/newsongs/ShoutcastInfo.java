/*
 * Holds one of two kinds of data, never both. parse fills the listener figures, song title and raw
 * html from a status page, while TrackInfoTask.readTags fills artist, album and year. empty()
 * returns one shared instance that serves as the failure result.
 */
package com.cyremex.newsongs;

import android.text.Html;

import java.io.IOException;
import java.util.Locale;

/**
 * Station info of a SHOUTCAST v1 server, from its /7.html page; for a track that is no stream, the
 * track's own artist, album and year tags instead.
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int currentListeners;
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    public String html;
    /**
     * Starts as an empty string, so getSongTitle never returns null, even for tag-only or empty
     * results.
     */
    private String songTitle = "";
    public String artist;
    public String album;
    public String year;

    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * Reads a /7.html page: its body, tags stripped, holds CURRENTLISTENERS, STREAMSTATUS,
     * PEAKLISTENERS, MAXLISTENERS, UNIQUELISTENERS, BITRATE and SONGTITLE, comma separated; the
     * song title may itself hold commas.
     */
    static ShoutcastInfo parse(String html) throws IOException {
        String lower = html.toLowerCase(Locale.ROOT);
        int start = lower.indexOf("<body");
        // With no body tag the whole page is used; otherwise the content starts past the tag's
        // closing >. If that > is missing, indexOf gives -1 and start becomes 0.
        start = start < 0 ? 0 : lower.indexOf('>', start) + 1;
        int end = lower.indexOf("</body", start);
        String body = html.substring(start, end < 0 ? html.length() : end);
        // The limit of 7 keeps any commas of the song title in the last field. For example,
        // 3,1,10,100,5,128,Artist - Song, Live gives the title Artist - Song, Live.
        String[] fields = Html.fromHtml(body).toString().trim().split(",", 7);
        if (fields.length < 7) {
            throw new IOException("Not a SHOUTCAST /7.html page");
        }
        ShoutcastInfo info = new ShoutcastInfo();
        // A non-numeric field throws NumberFormatException rather than IOException;
        // ShoutcastInfoTask catches both.
        info.currentListeners = Integer.parseInt(fields[0].trim());
        info.streamStatus = Integer.parseInt(fields[1].trim());
        info.peakListeners = Integer.parseInt(fields[2].trim());
        info.maxListeners = Integer.parseInt(fields[3].trim());
        info.uniqueListeners = Integer.parseInt(fields[4].trim());
        info.bitrate = Integer.parseInt(fields[5].trim());
        info.songTitle = fields[6].trim();
        info.html = html;
        return info;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
