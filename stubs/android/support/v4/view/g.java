package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in for the support library's shrunk menu-item helper: shows and hides a menu item's
 * progress by expanding and collapsing its action view (a ProgressBar given in the menu XML).
 */
public final class g {
    private g() {
    }

    /** Hides the item's progress. */
    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }

    /** Shows the item's progress. */
    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }
}
