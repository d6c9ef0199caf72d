/*
 * Static helper; equal() treats the same reference, including two nulls, as equal and otherwise
 * uses a.equals(b).
 */
package com.cyremex.newsongs;

final class ObjectUtils {
    private ObjectUtils() {
    }

    /** Null-safe equality: two nulls are equal. */
    static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
