/*
 * Runs as a demonstration rather than a check. It finds the launcher activity the app's manifest
 * declares and starts it as the launcher would. It then prints the screen twice: once at start,
 * and once after the first row is tapped and three seconds pass on the main looper. print()
 * reports the title, time labels, seek bar, the six control buttons and the list rows, and marks a
 * bold row as current.
 */
package com.cyremex.newsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: does the host's part and no more. It resolves the launcher activity from the app's
 * own manifest, starts it, lets the main looper run and prints what the screen shows; then taps the
 * first row and prints the screen again while it plays. It asserts nothing; the README's start
 * command runs it alone.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) takes the first match; if the manifest declares no launcher activity for the
        // package, the list is empty and this throws.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        Host host = new Host();
        Activity activity = Robolectric.buildActivity(screen, launcher).setup().get();
        host.run();
        print(activity);

        // A user's tap on the first row, then three seconds of playing.
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0).performClick();
        host.run();
        // Advances the paused main looper's clock by three seconds, so anything posted to run
        // within that time runs before the second print.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        print(activity);
    }

    static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        System.out.println("track title: " + text(activity, R.id.track_title)
                + " | time " + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        System.out.println("seek bar: " + (seekBar.isEnabled() ? "enabled" : "disabled")
                + ", " + seekBar.getProgress() + " of " + seekBar.getMax());
        // Shown means VISIBLE only; INVISIBLE and GONE both print as hidden.
        for (int id : new int[]{R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat}) {
            View v = activity.findViewById(id);
            System.out.println("button " + v.getContentDescription() + ": " + (v.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        }
        RecyclerView list = activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = list.getChildAt(i).findViewById(R.id.audio_item_title);
            // A bold typeface is taken as the mark of the current row; a null typeface counts as
            // not current.
            System.out.println("row " + i + ": " + row.getText() + (row.getTypeface() != null && (row.getTypeface().getStyle() & android.graphics.Typeface.BOLD) != 0 ? "  (current)" : ""));
        }
    }

    private static CharSequence text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }
}
