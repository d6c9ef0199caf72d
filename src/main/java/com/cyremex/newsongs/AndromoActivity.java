/*
 * Gives every screen a shared creation sequence. The subclass lays out its content, and the action
 * bar's up button is shown when isParentReachable says a parent exists. After creation, the
 * toolbar colour is read from the theme and handed to onToolbarSwatchReady. Pressing up finishes
 * the screen rather than starting the parent. ParentChecker decides reachability by asking the
 * package manager whether any named parent class is a declared screen other than the current one.
 */
package com.cyremex.newsongs;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base screen: lays out its content, sets up the action bar and the up navigation to a parent
 * screen, and offers the hooks the screens override.
 */
public abstract class AndromoActivity extends Activity {

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content is set before the action bar is fetched. The bar may still be null, for instance
        // under a theme without one, hence the check.
        setContentView();
        if (isToolbarEnabled()) {
            final ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar's colour is the swatch the screen's own bars take; the text colour is left
        // for the screen to derive (-1).
        if (isToolbarEnabled()) {
            onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
        }
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        }
    }

    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    /**
     * By default the inflater and the flag are ignored and the platform's answer for the menu is
     * returned.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateDefault) {
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
    }

    /**
     * Retained objects come only from the custom hook, which returns null unless a screen
     * overrides it.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is handled only when a parent is reachable. Finishing returns to whatever screen lies
        // below in the back stack.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Tells whether a screen has a parent screen, among those it names, to navigate up to. */
    public static class ParentChecker {
        public boolean isReachable(Activity activity, String theme) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            final String prefix = activity.getPackageName() + ".";
            // Names are tried in order and the first one that resolves wins. The screen's own
            // class is skipped, so a screen never counts as its own parent.
            for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                final String fullName = prefix + className;
                if (fullName.equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, fullName), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // not a screen of this app
                }
            }
            return false;
        }
    }
}
