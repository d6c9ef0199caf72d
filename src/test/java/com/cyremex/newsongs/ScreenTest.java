/*
 * Drives the audio screen as the launcher starts it and checks four things: its first state, the
 * list position and play modes that outlast a restart, the share text, and how
 * AspectRatioImageView measures itself. Each test gets a fresh Host and activity from setUp.
 * restart() ends the activity through pause, stop and destroy and builds a new one, so anything
 * checked after it must have been kept by the activity itself. optionsMenu() builds menus on
 * demand instead of taking them from a window. Share intents are read back from the shadow's queue
 * of started activities.
 */
package com.cyremex.newsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** The audio screen as the launcher opens it: list, controls, modes and sharing. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * Made once per test before the first activity and reused by every start(), so each host.run()
     * after a restart acts on the same Host.
     */
    private Host host;
    /**
     * Replaced by every start(); restart() ends the old controller's lifecycle before that
     * happens.
     */
    private ActivityController<Audio547324> controller;
    private Audio547324 activity;

    @Before
    public void setUp() {
        host = new Host();
        start();
    }

    /**
     * Sends the same main/launcher intent the home screen sends and takes the activity through
     * setup() to resumed and visible. It then calls host.run(), so assertions see the screen after
     * the host's step, not straight after resume.
     */
    private void start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        controller = Robolectric.buildActivity(Audio547324.class, launcher).setup();
        activity = controller.get();
        host.run();
    }

    private void restart() {
        // Pausing and stopping before destroy matches a real exit, so values the screen writes in
        // those callbacks are there when start() builds the next instance.
        controller.pause().stop().destroy();
        start();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Fills a new PopupMenu's Menu through the activity's own create and prepare callbacks, so
     * checked states reflect the current modes; the anchor view only satisfies PopupMenu's
     * constructor.
     */
    private Menu optionsMenu() {
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.play)).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /**
     * getNextStartedActivity removes the intent from the shadow's queue, so consecutive calls read
     * consecutive shares; with nothing started it gives null and getAction throws.
     */
    private String sharedText() {
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithTheTrackListAndNothingPlaying() {
        assertEquals("New Songs", activity.getTitle().toString());
        assertTrue(activity.findViewById(R.id.music_controls) instanceof LinearLayout);
        RecyclerView list = activity.findViewById(R.id.recycler);
        String[] titles = activity.getResources().getStringArray(R.array.Audio547324_track_titles);
        // Every title needs a laid-out row here, so this test relies on the default test screen
        // being tall enough for the whole list.
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.audio_item_title)).getText().toString());
        }
        // Before any selection the controls show the placeholder title and zero times, the seek
        // bar is disabled and only play is visible.
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        assertFalse(((SeekBar) activity.findViewById(R.id.seekbar)).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());

    }

    @Test
    @Config(qualifiers = "w320dp-h260dp")
    public void keepsTheFirstVisibleRowAcrossRestarts() {
        // The small window from @Config keeps some rows off screen, which is what lets position 2
        // become the first fully visible row.
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.scrollToPosition(2);
        // Lets the scroll settle before the restart, so the position saved on exit is 2.
        host.run();
        restart();
        // The default of -1 makes a missing listIndex entry in the activity's getPreferences file
        // fail the check.
        assertEquals(2, activity.getPreferences(Context.MODE_PRIVATE).getInt("listIndex", -1));
        // The list must be looked up again, because the old reference belongs to the destroyed
        // activity.
        list = activity.findViewById(R.id.recycler);
        assertEquals(2, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void shuffleAndRepeatButtonsCycleAndAreKept() {
        ImageView repeat = activity.findViewById(R.id.indicator_repeat);
        ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
        // The tint read before the click is only a reference: the test requires the active tint to
        // differ from it, not any particular color.
        int inactive = ((PorterDuffColorFilter) shuffle.getColorFilter()).getColor();
        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertNotEquals(inactive, ((PorterDuffColorFilter) shuffle.getColorFilter()).getColor());
        // Repeat cycles off, one track, all, then off again: from the default, the first click
        // gives repeat-one and its icon, and the second gives repeat-all.
        repeat.performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        repeat.performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        // After the restart the options menu's checked items come from the stored modes, which
        // shows that both survived.
        restart();
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        // A click from repeat-all wraps round to off, and shuffle toggles back off.
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

        // Menu choices set a mode directly rather than cycling, so repeat-single is picked
        // straight from off.
        activity.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_single));
        activity.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
        menu = optionsMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        // The repeat mode is also stored under a fixed preferences file name, separate from
        // getPreferences, as the string ONE_TRACK.
        assertEquals("ONE_TRACK", activity.getSharedPreferences("com.cyremex.newsongs.AudioActivity", 0).getString("REPEAT_MODE", ""));
    }

    @Test
    public void sharesTheSelectedTrackOrTheScreenTitle() {
        // With no current track, the share text falls back to the screen title.
        Menu menu = optionsMenu();
        activity.onOptionsItemSelected(menu.findItem(R.id.share));
        assertEquals("Listening to New Songs", sharedText());

        // The adapter's playlist is the model the share reads: setting its current index is enough
        // for the share to name that track.
        Playlist playlist = ((AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
        playlist.setCurrentIndex(0);
        activity.onOptionsItemSelected(menu.findItem(R.id.share));
        assertEquals("Listening to Sample Tone", sharedText());

        // In these tests a context item in group 4 shares the row whose index is the item id; row
        // 1 is a remote track, so its address is appended to the title.
        RoboMenuItem item = new RoboMenuItem(1);
        item.setGroupId(4);
        activity.onContextItemSelected(item);
        assertEquals("Listening to Remote Tone http://localhost:8765/remote_tone.wav", sharedText());

        // Artist and album set on the model item are appended in parentheses, joined by a comma,
        // when row 0 is shared.
        AudioItem first = playlist.getItem(0);
        first.artist = "A";
        first.album = "B";
        item = new RoboMenuItem(0);
        item.setGroupId(4);
        activity.onContextItemSelected(item);
        assertEquals("Listening to Sample Tone (A, B)", sharedText());
    }

    @Test
    public void aspectRatioImageViewSizesFromItsDrawableCappedByItsAncestor() {
        // The drawable is 100 wide and 200 high, so its height is twice its width.
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(200);

        AspectRatioImageView byWidth = new AspectRatioImageView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.keepRatio, "width").build());
        byWidth.setImageDrawable(drawable);
        // keepRatio width with an exact width of 300 gives a height of 300 * 200 / 100 = 600, even
        // though the height spec is unspecified.
        byWidth.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(600, byWidth.getMeasuredHeight());

        // This view keeps both ratios and is bounded by the ancestor whose id is recycler, scaled
        // by heightRatio 0.5 and widthRatio 1.
        AspectRatioImageView capped = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.keepRatio, "width|height")
                .addAttribute(R.attr.relativeTo, "@id/recycler")
                .addAttribute(R.attr.heightRatio, "0.5")
                .addAttribute(R.attr.widthRatio, "1")
                .build());
        capped.setImageDrawable(drawable);
        FrameLayout ancestor = new FrameLayout(activity);
        // The ancestor is never measured, so the expected size can only come from its 400x200
        // layout params; it is a grandparent, not the direct parent.
        ancestor.setId(R.id.recycler);
        FrameLayout parent = new FrameLayout(activity);
        ancestor.addView(parent);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 200));
        parent.addView(capped);
        // Height is capped at 200 * 0.5 = 100, and the drawable's 1:2 shape then gives a width of
        // 50. The width cap of 400 * 1 and the AT_MOST specs of 300 and 1000 do not bind.
        capped.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(50, capped.getMeasuredWidth());
        assertEquals(100, capped.getMeasuredHeight());
    }
}
