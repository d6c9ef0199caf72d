/*
 * Drives the real audio screen under Robolectric and checks the offline cache end to end:
 * downloads from a local server, playback from the file, clearing, deleting, refusing HTML,
 * cancelling, saving and reloading the index, and merging a legacy index. Services are not started
 * by the framework: run() idles the main looper, hands each started intent to Host and records it,
 * so last() can check what the screen sent. Work that ends on other threads is waited for with
 * await or finishTasks.
 */
package com.cyremex.newsongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** The offline cache, driven from the audio screen's context menu groups. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Cache lookups key on this exact string; it must name the path the tests pass to
     * server.serve.
     */
    private static final String URL = "http://localhost:8765/remote_tone.wav";
    /**
     * Saved under the app's files directory, as getFileStreamPath shows; the tests check, delete
     * and read it back.
     */
    private static final String INDEX = "audio_cache.dat";
    /**
     * An index under an older name; start merges it into the cache and deletes the file once.
     */
    private static final String LEGACY = "Audio547324_cache.dat";
    private static final String OTHER = "other_cache.dat";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> started = new ArrayList<>();
    private LocalServer server;
    private byte[] tone;
    /**
     * Both are rebuilt by each start call, which lets a test begin a fresh screen and set of
     * services.
     */
    private Host host;
    private ActivityController<Audio547324> controller;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try (InputStream in = app.getAssets().open("sample_tone.wav")) {
            tone = in.readAllBytes();
        }
        server = new LocalServer();
    }

    @After
    public void tearDown() {
        server.stop();
        stopAll();
        // The registry is static: a new process would start without it.
        AudioCacheService.registerCache(INDEX, null);
        AudioCacheService.registerCache(LEGACY, null);
        AudioCacheService.registerCache(OTHER, null);
    }

    private void start(boolean bindCache) {
        host = new Host();
        // Declaring the START action unbindable makes binding to the cache service fail, so the
        // screen must reach it by intents, as the unbound test checks through last().
        if (!bindCache) {
            shadowOf(app).declareActionUnbindable("com.cyremex.newsongs.AudioCache.action.START");
        }
        controller = Robolectric.buildActivity(Audio547324.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Audio547324.class)).setup();
        run();
    }

    /** Stops the screen and ends the services, as the system would when the app goes away. */
    private void stopAll() {
        if (controller != null) {
            controller.pause().stop();
            controller = null;
        }
        if (host != null) {
            // Each created service gets onDestroy directly, and run then delivers any intents
            // started while they end.
            host.services.values().forEach(Service::onDestroy);
            run();
        }
    }

    private Intent last(String action) {
        // Searches newest first, so a repeated action returns its latest intent; a missing one
        // fails the test with an AssertionError.
        for (int i = started.size() - 1; i >= 0; i--) {
            if (action.equals(started.get(i).getAction())) {
                return started.get(i);
            }
        }
        throw new AssertionError("not started: " + action);
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    /** Host.run, keeping each delivered service intent. */
    private void run() {
        // Idling first lets queued main-thread work start its services. Idling after each delivery
        // lets that delivery start more, and the loop ends when no started intent is left.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(intent);
            host.deliver(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void select(int group, int index) {
        // The item id is the index and the group picks the menu group; assertTrue makes a
        // selection the screen does not handle fail the test.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        assertTrue(controller.get().onContextItemSelected(item));
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 200 tries 25 ms apart, about 5 seconds. Each try idles the main looper so
        // results posted from worker threads arrive, and the last assertTrue fails the test on
        // timeout.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Waits for the AsyncTasks started so far (they run one after another) and their results. */
    private static void finishTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks in order, so countDown runs only after every task queued
        // before it; idling then delivers their onPostExecute calls.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Keeps what the given function takes from each local broadcast of the action, as it comes. */
    private <T> List<T> onBroadcast(String action, Function<Intent, T> take) {
        List<T> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter(action);
        // A filter with CATEGORY_DEFAULT matches broadcasts carrying that category as well as
        // those with none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(take.apply(intent));
            }
        }, filter);
        return received;
    }

    @Test
    public void downloadStoresTrackThenClearAndDeleteWhenBound() throws Exception {
        server.serve("/remote_tone.wav", 200, "audio/wav", tone);
        start(true);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Each progress broadcast records the notification shown at that moment, so the last entry
        // reflects the final progress update.
        List<Notification> shown = onBroadcast("com.cyremex.newsongs.FileDownloader.broadcast.PROGRESS",
                intent -> shadowOf(notifications).getNotification(R.id.audio_download_notification));
        List<Intent> downloaded = onBroadcast("com.cyremex.newsongs.AudioCache.broadcast.DOWNLOADED", intent -> intent);

        // The selection is expected to download URL; run delivers the service requests it starts,
        // and the results are read right after, with no waiting.
        select(12, 1);
        run();
        CacheItem item = cache().getItem(URL);
        assertEquals(CacheItem.Status.DOWNLOADED, item.state);
        assertTrue(item.downloaded);
        assertArrayEquals(tone, Files.readAllBytes(new File(item.fileName).toPath()));
        assertEquals(item.fileName, downloaded.get(0).getStringExtra("com.cyremex.newsongs.extra.TO_PATH"));
        Notification last = shown.get(shown.size() - 1);
        assertEquals(tone.length, last.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(tone.length, last.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(app.getFileStreamPath(INDEX).exists());
        // Asking again for the cached track downloads nothing and leaves no notification up.
        select(12, 1);
        run();
        assertEquals(CacheItem.Status.READY, item.state);
        assertTrue(new File(item.fileName).exists());
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

        // The downloaded track plays from its file; clearing it also rewinds it.
        select(14, 1);
        run();
        AudioService audio = host.service(AudioService.class);
        assertFalse(audio.isStreaming());
        // Moving the looper's clock two seconds advances playback, showing the track really played
        // before it is cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(audio.getPosition() >= 2000);
        cache().setProgress(URL, 40);
        select(18, 1);
        run();
        assertEquals(0, item.progress);
        assertTrue(audio.getPosition() < 100);

        String path = item.fileName;
        select(19, 1);
        // Deletion is polled with await rather than checked after run, as it completes apart from
        // the delivered intents.
        await(() -> !cache().isCached(URL));
        assertFalse(new File(path).exists());
        assertEquals(CacheItem.Status.READY, item.state);

        // A new download of it still ends: its notification goes and the index is saved.
        assertTrue(app.getFileStreamPath(INDEX).delete());
        select(12, 1);
        run();
        assertTrue(cache().isCached(URL));
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        assertTrue(app.getFileStreamPath(INDEX).exists());
    }

    @Test
    public void downloadAndPlayThenDeleteThroughIntentsWhenUnbound() throws Exception {
        server.serve("/remote_tone.wav", 200, "audio/wav", tone);
        start(false);

        // Unbound, the selection is expected to send DOWNLOAD to the cache and PLAY to
        // AudioService with track index 1, which last() finds among the delivered intents.
        select(11, 1);
        run();
        last("com.cyremex.newsongs.AudioCache.action.DOWNLOAD");
        Intent play = last("com.cyremex.newsongs.audio.action.PLAY");
        assertEquals(AudioService.class.getName(), play.getComponent().getClassName());
        assertEquals(1, play.getIntExtra("com.cyremex.newsongs.extra.TRACK_INDEX", -1));
        String path = cache().getFilePath(URL);
        assertTrue(cache().isCached(URL) && new File(path).exists());
        AudioService audio = host.service(AudioService.class);
        assertTrue(audio.isPlaying());
        assertEquals(1, audio.getPlaylist().getCurrentIndex());

        select(19, 1);
        run();
        last("com.cyremex.newsongs.AudioCache.action.DELETE");
        await(() -> !cache().isCached(URL));
        assertFalse(new File(path).exists());
    }

    @Test
    public void htmlIsRefusedAndARunningDownloadCancelled() throws Exception {
        // A 200 reply with an HTML content type must still be refused.
        server.serve("/remote_tone.wav", 200, "text/html; charset=utf-8", "<html>Not found</html>".getBytes());
        start(true);
        List<Intent> errors = onBroadcast("com.cyremex.newsongs.AudioCache.broadcast.ERROR", intent -> intent);
        select(12, 1);
        run();
        assertEquals(CacheItem.Status.ERROR, cache().getItem(URL).state);
        assertTrue(errors.get(0).getStringExtra("com.cyremex.newsongs.extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(URL, errors.get(0).getStringExtra("com.cyremex.newsongs.extra.FILE"));
        String path = cache().getFilePath(URL);
        assertFalse(new File(path).exists());

        // The server sends a first part, then holds the rest until the test lets it go.
        CountDownLatch release = new CountDownLatch(1);
        // server.server is the underlying HttpServer; the context is replaced with a handler that
        // can stall mid-body.
        server.server.removeContext("/remote_tone.wav");
        server.server.createContext("/remote_tone.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // The full length is declared up front, so the client keeps waiting for the bytes
            // still held back.
            exchange.sendResponseHeaders(200, tone.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(tone, 0, 100);
                out.flush();
                // Blocks the server's handler for up to 10 seconds until the test counts down.
                release.await(10, TimeUnit.SECONDS);
                out.write(tone, 100, tone.length - 100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        select(12, 1);
        // Only idle, not run, so the download request stays queued for the hand-built
        // FileDownloader below.
        shadowOf(Looper.getMainLooper()).idle();
        // The system's part: the downloader's worker runs the request while CANCEL reaches the
        // same instance through onStartCommand.
        Intent request = shadowOf(app).getNextStartedService();
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, request).create();
        // Start ids 1 and 2 mark the request and the later CANCEL as two commands to one instance.
        downloader.get().onStartCommand(request, 0, 1);
        await(() -> cache().getItem(URL).state == CacheItem.Status.DOWNLOADING);
        select(13, 1);
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals("com.cyremex.newsongs.FileDownloader.action.CANCEL", cancel.getAction());
        downloader.get().onStartCommand(cancel, 0, 2);
        // The rest of the body is let go only after CANCEL arrived, so the worker sees the cancel
        // while still reading.
        release.countDown();
        await(() -> cache().getItem(URL).state == CacheItem.Status.CANCELLED);
        assertFalse(cache().isCached(URL));
        assertFalse(new File(path).exists() || new File(path + ".part").exists());
        downloader.destroy();

        // A download that fails after its cache file was switched away still ends.
        server.server.removeContext("/remote_tone.wav");
        server.serve("/remote_tone.wav", 404, "text/plain", new byte[0]);
        select(12, 1);
        // Switching the cache file before run delivers the request checks that the failed download
        // still clears its pending state and its notification.
        cache().selectFile(OTHER, false);
        run();
        assertFalse(cache().isPending(URL));
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void indexIsSavedLoadedAndLegacyFileMergedOnce() throws Exception {
        server.serve("/remote_tone.wav", 200, "audio/wav", tone);
        String oldUrl = "http://localhost:8765/old_tone.wav";
        AudioCacheMap legacy = new AudioCacheMap(null);
        legacy.setFilePath(oldUrl, "/old/old_tone.wav");
        legacy.setStored(oldUrl, true);
        legacy.setStatus(oldUrl, CacheItem.Status.DOWNLOADED);
        AudioCacheSaver.write(app, LEGACY, legacy);

        start(true);
        // The legacy file disappearing marks the merge as done; the old item must then be cached.
        await(() -> !app.getFileStreamPath(LEGACY).exists());
        assertTrue(cache().isCached(oldUrl));
        select(12, 1);
        run();
        CacheItem item = cache().getItem(URL);
        cache().setProgress(URL, 25);
        // A plain SAVE_CACHE, delivered by run, writes progress 25 to the index that is read back
        // after the restart.
        app.startService(new Intent("com.cyremex.newsongs.AudioCache.action.SAVE_CACHE").setClass(app, AudioCacheService.class));
        run();
        // A change made while a save runs is left for the next save of changes.
        host.deliver(new Intent("com.cyremex.newsongs.AudioCache.action.SAVE_CACHE").setClass(app, AudioCacheService.class));
        host.deliver(shadowOf(app).getNextStartedService());
        ShadowSystemClock.advanceBy(Duration.ofMillis(10));
        cache().setStatus(URL, CacheItem.Status.PAUSED);
        // ONLY_IF_CHANGED must still write the PAUSED state, which is read straight from the file
        // with AudioCacheLoader.
        app.startService(new Intent("com.cyremex.newsongs.AudioCache.action.SAVE_CACHE").setClass(app, AudioCacheService.class)
                .putExtra("com.cyremex.newsongs.extra.ONLY_IF_CHANGED", true));
        run();
        assertEquals(CacheItem.Status.PAUSED, AudioCacheLoader.read(app, INDEX).getState(URL));

        // A new process: the screen starts again and its cache service loads the saved index.
        stopAll();
        // Clears the static registry as a new process would, so start must load the index from the
        // file.
        AudioCacheService.registerCache(INDEX, null);
        // Emptied so the check below sees only this start's intents, none of which may ask to
        // merge again.
        started.clear();
        start(true);
        assertTrue(started.stream().noneMatch(i -> i.getBooleanExtra("com.cyremex.newsongs.extra.MERGE_AND_DELETE", false)));
        CacheItem loaded = cache().getItem(URL);
        assertTrue(loaded != item && loaded.downloaded);
        assertEquals(item.state, loaded.state);
        assertEquals(item.fileName, loaded.fileName);
        assertEquals(25, loaded.progress);
        assertEquals("/old/old_tone.wav", cache().getFilePath(oldUrl));
    }

    @Test
    public void syncClearsTheFlagOfAFileThatIsGone() throws Exception {
        server.serve("/remote_tone.wav", 200, "audio/wav", tone);
        start(true);
        select(12, 1);
        run();
        // Restarting the screen is expected to start a sync of the index with the files;
        // finishTasks waits for its AsyncTask and result.
        controller.pause().stop().restart().resume();
        run();
        finishTasks();
        assertTrue(cache().isCached(URL));

        // With the file deleted outside the cache, the next sync must clear the cached flag but
        // keep the item.
        assertTrue(new File(cache().getFilePath(URL)).delete());
        controller.pause().stop().restart().resume();
        run();
        finishTasks();
        assertFalse(cache().isCached(URL));
        assertTrue(cache().hasItem(URL));
    }
}
