/*
 * Checks the track info dialog the screen opens from a context item in group 6. It covers a live
 * stream whose station page comes from a local HTTP server, a bundled asset whose tags come from
 * the shadow metadata retriever, and an asset that cannot be opened. start() launches the activity
 * before each test, and stop() shuts down any server. trackInfo() removes the managed dialog,
 * selects the row, then polls through infoDialog() until a plain AlertDialog shows, because the
 * fetch finishes off the main thread. shown() turns hidden sections into null so absence can be
 * asserted directly.
 */
package com.cyremex.newsongs;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The context menu's "Track info" for a live stream, a bundled asset and a missing asset. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The expected texts below read the body's fields as listeners 3, online 1, peak 10, max 100,
     * unique 2 and bitrate 128. Everything after the sixth comma is the song, so its own commas
     * are kept and &amp; becomes &.
     */
    private static final String PAGE = "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
            + "<body>3,1,10,100,2,128,Band - Song, Part &amp; Two</body></html>";
    /**
     * Expected multi-line texts join lines with this separator, so the assertions hold only when
     * the dialog uses the same one.
     */
    private static final String NL = System.lineSeparator();

    /**
     * Created when the test instance is built, before start() uses host.app.
     */
    private final Host host = new Host();
    private ActivityController<Audio547324> controller;
    /**
     * Set only by tests that need a server, hence the null check in stop().
     */
    private LocalServer server;

    @Before
    public void start() {
        // Unlike the launcher-resolving start, this intent names Audio547324 directly, with
        // host.app as the package context.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(host.app, Audio547324.class.getName());
        controller = Robolectric.buildActivity(Audio547324.class, launcher).setup();
        host.run();
    }

    @After
    public void stop() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void liveStreamShowsStationOnceAndKeepsItOverRotation() throws Exception {
        server = new LocalServer();
        // Like a SHOUTCAST v1 server, it answers /7.html only to a browser.
        server.server.createContext("/7.html", exchange -> {
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            // Only agents starting with Mozilla/ get the page; others get 403 with length -1,
            // which sends no body. The station lines therefore appear only if the screen sends a
            // browser-like User-Agent.
            boolean browser = agent != null && agent.startsWith("Mozilla/");
            byte[] body = PAGE.getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(browser ? 200 : 403, browser ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (browser) {
                    out.write(body);
                }
            }
        });
        // The title section holds the item title, a blank line, and then the current song from the
        // page.
        Dialog dialog = trackInfo(2);
        assertEquals("Live Radio" + NL + NL + "Band - Song, Part & Two", shown(dialog, R.id.title_text));
        assertEquals("Station is online" + NL + "Listeners: 3 (2 unique)" + NL + "Peak listeners: 10" + NL
                + "Max listeners: 100" + NL + "Bitrate: 128 kbps", shown(dialog, R.id.shoutcast_text));
        assertEquals("A live stream from the local server.", shown(dialog, R.id.description_text));
        assertNull(shown(dialog, R.id.artist_text));
        assertFalse(dialog.findViewById(R.id.artist_heading).isShown());

        ScrollView scroll = dialog.findViewById(R.id.scrollview);
        // The offset is set before recreate so the restored dialog can be checked for the same
        // offset.
        scroll.scrollTo(0, 40);
        assertEquals(40, scroll.getScrollY());

        controller.recreate();
        host.run();
        // The framework re-creates and prepares a managed dialog from the saved state, as showDialog
        // does; Robolectric's activity shadow keeps no managed dialogs over a recreate.
        controller.get().showDialog(2);
        shadowOf(getMainLooper()).idle();
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("Live Radio" + NL + NL + "Band - Song, Part & Two", shown(dialog, R.id.title_text));
        assertTrue(shown(dialog, R.id.shoutcast_text).startsWith("Station is online"));
        assertEquals(40, ((ScrollView) dialog.findViewById(R.id.scrollview)).getScrollY());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // Confirming clears showingTrackInfo, which infoDialog() requires to be set while the
        // dialog shows.
        assertFalse(controller.get().showingTrackInfo);

        // The same page again: the item without station details.
        dialog = trackInfo(2);
        // Same server and same page, yet this opening shows no station lines: the test expects
        // station details only on the first fetch for the item.
        assertEquals("Live Radio", shown(dialog, R.id.title_text));
        assertNull(shown(dialog, R.id.shoutcast_text));
        assertFalse(dialog.findViewById(R.id.shoutcast_heading).isShown());
        assertEquals("A live stream from the local server.", shown(dialog, R.id.description_text));
    }

    @Test
    public void liveStreamWithoutStationInfoShowsTitleAndDescription() throws Exception {
        // The server down, then answering 404.
        for (int pass = 0; pass < 2; pass++) {
            // Pass 0 runs with no server listening and pass 1 against one answering 404; both must
            // end with just the title and description.
            Dialog dialog = trackInfo(2);
            assertEquals("Live Radio", shown(dialog, R.id.title_text));
            assertNull(shown(dialog, R.id.shoutcast_text));
            assertEquals("A live stream from the local server.", shown(dialog, R.id.description_text));
            // Cancelling, not only confirming, must also clear showingTrackInfo.
            dialog.cancel();
            shadowOf(getMainLooper()).idle();
            assertFalse(controller.get().showingTrackInfo);
            // The server is made only after the first pass, and the null check keeps the second
            // pass from making another.
            if (server == null) {
                server = new LocalServer().serve("/7.html", 404, "text/html", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    @Test
    public void bundledAssetShowsItsTagsWithoutStationLines() throws Exception {
        // The device's part: the tags the retriever finds in the asset, keyed by its place in the APK.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The transform keys the asset's descriptor by its start offset, so metadata registered
        // under the same key is what the retriever returns when the screen reads sample_tone.wav.
        try (AssetFileDescriptor afd = host.app.getAssets().openFd("sample_tone.wav")) {
            String source = "asset@" + afd.getStartOffset();
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        }
        // Only artist and year were registered, so the album section is expected hidden.
        Dialog dialog = trackInfo(0);
        assertEquals("Sample Tone", shown(dialog, R.id.title_text));
        assertEquals("Tone Maker", shown(dialog, R.id.artist_text));
        assertNull(shown(dialog, R.id.album_text));
        assertFalse(dialog.findViewById(R.id.album_heading).isShown());
        assertEquals("2024", shown(dialog, R.id.year_text));
        assertNull(shown(dialog, R.id.shoutcast_text));
        assertEquals("A short tone bundled with the app.", shown(dialog, R.id.description_text));

        // Recreated while the tags are read, before its list is loaded again, the screen prepares
        // the restored progress dialog (as the framework does) and still shows the info.
        controller.get().removeDialog(2);
        // No waiting follows select, so recreate lands while the tags are still being read.
        // showDialog(3) is called by hand because the shadow does not restore managed dialogs.
        select(0);
        controller.recreate();
        controller.get().showDialog(3);
        dialog = infoDialog();
        assertEquals("Sample Tone", shown(dialog, R.id.title_text));
        assertEquals("Tone Maker", shown(dialog, R.id.artist_text));
    }

    @Test
    public void missingAssetStillShowsTheDialog() throws Exception {
        // The item's uri is pointed at an asset that does not exist, so reading tags fails; the
        // dialog must still open from the playlist's title and description and leave no pending
        // task.
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        ((AudioListAdapter) list.getAdapter()).playlist.getItem(0).uri = "missing_tone.wav";
        Dialog dialog = trackInfo(0);
        assertEquals("Sample Tone", shown(dialog, R.id.title_text));
        assertNull(shown(dialog, R.id.artist_text));
        assertEquals("A short tone bundled with the app.", shown(dialog, R.id.description_text));
        assertNull(controller.get().pendingTask);
    }

    @Test
    public void cancellingTheProgressCancelsTheFetch() throws Exception {
        // The handler blocks on this latch, so the fetch is still waiting when the progress is
        // cancelled; releasing it afterwards lets the response arrive late.
        CountDownLatch answer = new CountDownLatch(1);
        server = new LocalServer();
        server.server.createContext("/7.html", exchange -> {
            try {
                answer.await();
                byte[] body = PAGE.getBytes(StandardCharsets.ISO_8859_1);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } catch (InterruptedException e) {
                // Keeps the interrupt status on the server's handler thread instead of losing it.
                Thread.currentThread().interrupt();
            }
            exchange.close();
        });
        Audio547324 activity = controller.get();
        select(2);
        // The first dialog after select is the progress dialog, and pendingTask is already set by
        // then.
        Dialog progress = ShadowDialog.getLatestDialog();
        TrackInfoTask<?> task = activity.pendingTask;
        assertTrue(progress.isShowing() && task != null);
        // Cancelling before releasing the latch guarantees the response can only arrive after
        // cancellation.
        progress.cancel();
        answer.countDown();
        shadowOf(getMainLooper()).idle();
        assertTrue(task.isCancelled());
        assertNull(activity.pendingTask);
        // About half a second of idling gives a late result time to be posted; the latest dialog
        // must still be the hidden progress dialog, so no info dialog appeared.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
        assertFalse(activity.showingTrackInfo);
    }

    /**
     * Group 6 with the row index as the item id is the track info choice in onContextItemSelected.
     */
    private void select(int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        controller.get().onContextItemSelected(item);
    }

    /** Picks "Track info" on the row and waits for the track info dialog. */
    private Dialog trackInfo(int index) throws InterruptedException {
        // The framework prepares a managed dialog before every showing; Robolectric's activity
        // shadow prepares it only when it creates it, so an earlier track info dialog is dropped.
        controller.get().removeDialog(2);
        select(index);
        return infoDialog();
    }

    private Dialog infoDialog() throws InterruptedException {
        // Up to 400 rounds of 25 ms, about ten seconds, before failing; each round idles the main
        // looper so posted results run.
        for (int i = 0; i < 400; i++) {
            shadowOf(getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The exact class comparison excludes subclasses of AlertDialog, so only a plain
            // AlertDialog counts as the info dialog.
            if (dialog.getClass() == AlertDialog.class && dialog.isShowing()) {
                assertTrue(controller.get().showingTrackInfo);
                return dialog;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no track info dialog");
    }

    /** The text of a shown section, null when the section is hidden. */
    private static String shown(Dialog dialog, int id) {
        TextView text = dialog.findViewById(id);
        // Only VISIBLE counts: INVISIBLE and GONE both give null, and an id not in the dialog
        // makes findViewById return null, so getVisibility throws.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }
}
