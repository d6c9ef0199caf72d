/*
 * Static helpers that read colours and resource ids from a context's theme and derive contrasting
 * and faded colours from them.
 */
package com.cyremex.newsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour a theme attribute holds, or 0 when the theme has none. */
    static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true the final value is resolved. When it came from a colour resource,
        // resourceId is set and the colour is loaded through the theme; otherwise data holds the
        // literal colour. A 0 result is indistinguishable from transparent black.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId, context.getTheme()) : value.data;
    }

    /** The resource id a theme attribute points at, or 0 when the theme has none. */
    static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs false, a reference leaves the referenced id in data; for any other
        // type, resourceId is returned.
        if (!context.getTheme().resolveAttribute(attr, value, false)) {
            return 0;
        }
        return value.type == TypedValue.TYPE_REFERENCE ? value.data : value.resourceId;
    }

    /** The background colour a theme style gives, white when it gives none. */
    static int getThemeBackgroundColor(Context context, int themeResId) {
        TypedArray a = context.obtainStyledAttributes(themeResId, new int[]{android.R.attr.background});
        try {
            return a.getColor(0, Color.WHITE);
        } finally {
            a.recycle();
        }
    }

    /** Black on a light colour, white on a dark one. */
    static int getContrastColor(int color) {
        // Yellow (255,255,0) gives about 0.886 and gets black; pure blue gives 0.114 and gets
        // white.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /** The active colour halfway faded into the background. */
    static int getInactiveColor(int backgroundColor, int activeColor) {
        // Integer division rounds down, so white over black gives 127 per channel; alpha comes
        // from the active colour alone.
        return Color.argb(Color.alpha(activeColor),
                (Color.red(activeColor) + Color.red(backgroundColor)) / 2,
                (Color.green(activeColor) + Color.green(backgroundColor)) / 2,
                (Color.blue(activeColor) + Color.blue(backgroundColor)) / 2);
    }
}
