/*
 * Looks up the on-screen label of one of the app's screens from its position in a string array of
 * class names. It falls back to the app's own label.
 */
package com.cyremex.newsongs;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The label of the screen at this index of activity_000_classes; the app's label for an index
     * out of range or a class that is not a screen of the app.
     */
    static String get(Context context, int index) {
        final String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        final PackageManager pm = context.getPackageManager();
        if (index >= 0 && index < classes.length) {
            try {
                // The class name is joined to the package name, so "Main" at index 0 gives
                // "<package>.Main". A name the package manager doesn't know throws and falls
                // through to the app's label.
                return pm.getActivityInfo(new ComponentName(context, context.getPackageName() + "." + classes[index]), 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // fall back to the app's label
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
