/*
 * Drives the audio screen through its own views and menus and checks both the screen and
 * AudioService. Each test gets a new Host, whose shared AudioService is the one the screen binds
 * to and starts. It opens Audio547324 and calls host.run() after every click, menu choice or clock
 * advance, so that service requests and posted work finish before the assertions. Rows are read
 * after forcing a layout of the RecyclerView, and menu choices go straight to the activity's
 * handlers.
 */
package com.cyremex.newsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Playing the list from the audio screen's own views and menus. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Source of the second sample track; an exception registered for it in ShadowMediaPlayer makes
     * that track fail to open.
     */
    private static final String REMOTE = "http://localhost:8765/remote_tone.wav";

    private Host host;
    private ActivityController<Audio547324> controller;
    private Audio547324 activity;
    private AudioService service;

    @Before
    public void setUp() {
        host = new Host();
        // The instance Host binds and starts, so its state is what the screen controls.
        service = host.service(AudioService.class);
    }

    private void start(Intent intent) {
        open(intent);
        host.run();
    }

    /** The screen before the host has run anything: its playlist is still being loaded. */
    private void open(Intent intent) {
        // setup() takes the screen through create, start and resume, but the services it started
        // are not run yet.
        controller = Robolectric.buildActivity(Audio547324.class, intent).setup();
        activity = controller.get();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    private void tapRow(int index) {
        row(index).performClick();
        host.run();
    }

    /**
     * Moves the main looper's clock so delayed messages fire, then lets the services answer; with
     * ten-second tracks, later(3_500) after a tap puts playback at 3.5 s.
     */
    private void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run();
    }

    private void menu(int group, int index) {
        // The item id carries the row index and the group id the action, and onContextItemSelected
        // is called directly with them.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        host.run();
    }

    private View row(int index) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // An exact 480 by 800 measure and layout make the list bind its rows; without a layout
        // findViewHolderForAdapterPosition finds no holder. Every call lays out again, so rows
        // show the latest state.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    /** The row's play sign: its drawable, or 0 when hidden. */
    private int rowSign(int index) {
        ImageView sign = row(index).findViewById(R.id.audio_item_state);
        // 0 cannot clash with a drawable, since resource ids are never 0.
        return sign.getVisibility() == View.VISIBLE ? shadowOf(sign.getDrawable()).getCreatedFromResId() : 0;
    }

    private boolean rowBold(int index) {
        Typeface face = ((TextView) row(index).findViewById(R.id.audio_item_title)).getTypeface();
        // A null typeface counts as not bold.
        return face != null && (face.getStyle() & Typeface.BOLD) != 0;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void tappedRowPlays() {
        start(new Intent());
        tapRow(0);
        later(3_500);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Sample Tone", text(R.id.track_title));
        assertEquals("0:10", text(R.id.time_total));
        // 3.5 s elapsed shows as 0:03: only whole seconds are displayed.
        assertEquals("0:03", text(R.id.time_current));
        // Both sides are cut to whole seconds, so a position of 3,500 and a progress of 3,000
        // still match.
        assertEquals(service.getPosition() / 1000, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() / 1000);
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals(R.drawable.control_play, rowSign(0));
        assertTrue(rowBold(0));
        assertEquals(0, rowSign(1));
        assertFalse(rowBold(1));
    }

    @Test
    public void controlsCommandTheServiceWhenItPlaysThisList() {
        start(new Intent());
        tapRow(0);
        later(2_000);
        tap(R.id.pause);
        later(600);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));
        assertEquals(R.drawable.control_pause, rowSign(0));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        tap(R.id.play);
        later(1_000);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        // Paused near 2 s and played for 1 s more; the bound of 2,500 leaves slack for when the
        // pause took effect.
        assertTrue(service.getPosition() >= 2_500);

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would (fromUser true) at 6,000 ms, without moving the
        // bar itself.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 6_000, true);
        host.run();
        assertEquals("0:06", text(R.id.time_current));
        assertEquals(6, service.getPosition() / 1000);

        tap(R.id.next);
        assertEquals("Remote Tone", text(R.id.track_title));
        assertTrue(service.isStreaming());
        tap(R.id.prev);
        assertEquals("Sample Tone", text(R.id.track_title));
        assertEquals(R.drawable.control_play, rowSign(0));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.run();
        assertTrue(service.isStopped());
        // A stopped service reports -1 as its position.
        assertEquals(-1, service.getPosition());
        assertTrue(shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void idleControlsOnlyMoveTheSelection() {
        Playlist.Builder builder = new Playlist.Builder(host.app).setTracks(new String[]{REMOTE}, null, null, null);
        // A different id makes the service's list not the one this screen shows.
        builder.id = "another screen's list";
        Playlist other = builder.build();
        service.setPlaylist(other);
        open(new Intent());
        activity.findViewById(R.id.next).performClick();
        // Checked before host.run(), while the screen's playlist is still loading.
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
        host.run();
        tap(R.id.next);
        tap(R.id.next);
        tap(R.id.prev);
        // The service stays stopped on the other list: next and previous only move the bold row on
        // the screen.
        assertTrue(service.isStopped());
        assertEquals(other, service.getPlaylist());
        assertEquals(0, rowSign(0));
        assertTrue(rowBold(0));
        assertFalse(rowBold(1));
    }

    @Test
    public void contextGroupsPlayAndPauseOrStopOnlyTheCurrentRow() {
        start(new Intent());
        // Group 14 on index 2 makes the third row, Live Radio, the service's current track.
        menu(14, 2);
        assertEquals("Live Radio", service.getNowPlayingText());
        menu(16, 0);
        assertTrue(service.isPlaying());
        menu(16, 2);
        assertTrue(service.isPaused());
        menu(15, 0);
        assertTrue(service.isPlaying());
        assertEquals("Sample Tone", text(R.id.track_title));
        // Group 17 on row 2 leaves playback going while Sample Tone is current; on row 0 it stops
        // the service.
        menu(17, 2);
        assertTrue(service.isPlaying());
        menu(17, 0);
        assertTrue(service.isStopped());
    }

    @Test
    public void autoPlayTrackPlaysOnceConnected() {
        // AutoPlayTrack 2 plays the third row once the screen is connected.
        start(new Intent().putExtra("AutoPlayTrack", 2));
        assertEquals("Live Radio", text(R.id.track_title));
        menu(17, 2);
        controller.stop();
        controller.start();
        host.run();
        assertTrue(service.isStopped());
        // A recreated screen keeps the launching intent, but its track was played already.
        controller.recreate();
        host.run();
        assertTrue(service.isStopped());
    }

    @Test
    public void unplayableSourceShowsTheError() {
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("refused"));
        start(new Intent());
        tapRow(1);
        assertEquals("Unable to play Remote Tone", text(R.id.track_title));
        // The service tries the failing source until retryCount reaches 3, then stops.
        assertEquals(3, service.retryCount);
        assertTrue(service.isStopped());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void serviceFollowsTheScreensModes() {
        start(new Intent());
        tapRow(2);
        // Every source lasts TRACK_MILLIS, so 100 ms more is past the end; after the last row
        // ends, the service is stopped.
        later(Host.TRACK_MILLIS + 100);
        assertTrue(service.isStopped());

        // After one tap on the repeat indicator, the track that ended starts over, its position
        // back under a second.
        tap(R.id.indicator_repeat);
        tapRow(1);
        later(Host.TRACK_MILLIS + 100);
        assertEquals("Remote Tone", service.getNowPlayingText());
        assertTrue(service.getPosition() < 1_000);

        // After a second tap, the end of the last row wraps to the first, Sample Tone.
        tap(R.id.indicator_repeat);
        tapRow(2);
        later(Host.TRACK_MILLIS + 100);
        assertEquals("Sample Tone", service.getNowPlayingText());

        tap(R.id.indicator_shuffle);
        Playlist list = service.getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // The adapter's list and the service's list hold equal shuffle orders.
        assertEquals(((AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist.shuffleOrder, list.shuffleOrder);
        // Fixing the order to 0, 2, 1 makes the track after Sample Tone (index 0) the one at index
        // 2, Live Radio, instead of a random one.
        list.shuffleOrder = new ArrayList<>(Arrays.asList(0, 2, 1));
        later(Host.TRACK_MILLIS + 100);
        assertEquals("Live Radio", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }
}
