/*
 * A plain enum with no behavior; STREAM and DOWNLOAD are its only values.
 */
package com.cyremex.newsongs;

/** How remote tracks are played: streamed, or downloaded first. */
public enum PlayerType {
    STREAM, DOWNLOAD
}
