/*
 * Keeps a map of cached audio items for the current cache file, starts downloads, saves and loads
 * map files, and relays the results as local AudioCache broadcasts. Work enters through
 * onStartCommand and the AudioCacheController methods, which start FileDownloader,
 * AudioCacheSaver, AudioCacheLoader or AudioCacheUpdater. The four inner receivers registered in
 * onCreate take those services' result broadcasts, update cacheMap and the bookkeeping fields,
 * then rebroadcast. The static caches registry passes maps by filename, since the saver and loader
 * intents carry only a name. A download counter keeps the service in the foreground, and
 * lastActivityTime against lastSaveTime decides whether a save is needed once the count drops to
 * zero.
 */
package com.cyremex.newsongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Registry shared by every instance and keyed by cache filename. It is created by the first
     * registerCache call, so readers must handle null until then.
     */
    private static Map<String, AudioCacheMap> caches;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheController.StatusListener statusListener;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URLs handed to the downloader or reported as DOWNLOADING. The set is reset to null whenever
     * it empties, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads started by startDownload that have not yet finished, been cancelled or
     * failed. Each decrement clamps at zero, and reaching zero triggers saveIfChanged and
     * stopForeground.
     */
    private int activeDownloads;
    /**
     * Set to the current time by each status change and each applied load. hasChanged compares it
     * with lastSaveTime.
     */
    private long lastActivityTime;
    private long lastSaveTime;
    /**
     * Start time of the save in flight. A SAVED result copies it into lastSaveTime.
     */
    private long savingStartTime;
    /**
     * Name of the file whose save is running, or empty when none is. startSaving refuses a second
     * save of the same name, and the saver receiver ignores results for any other name.
     */
    private String savingFilename;
    /**
     * Name of the file being loaded, or empty when idle. loadFile refuses to start the same name
     * twice, and the loader receiver reports cancellations and errors only for this name.
     */
    private String loadingFilename;
    /**
     * Name of the file that cacheMap belongs to. startDownload stamps it on each request, so
     * download results can tell whether they still belong to the map in use.
     */
    String currentFilename = "";
    /**
     * A single slot for a load that was asked for while the same file was being saved. A second
     * request replaces the first.
     */
    private String queuedFilename = "";

    /**
     * Local broadcast manager for cache events.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * An empty or null filename is ignored. A null map removes the entry rather than storing it,
     * because ConcurrentHashMap rejects null values.
     */
    public static void registerCache(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (map != null) {
                caches.put(filename, map);
            } else {
                caches.remove(filename);
            }
        }
    }

    /**
     * Reads the notfound_ flag that markNotFound writes to the private AudioCacheService
     * preferences. The filename must not be null. An empty name returns false without reading the
     * preferences.
     */
    static boolean isNotFound(Context context, String filename) {
        if (filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                return preferences.getBoolean("notfound_"+filename, false);
            }
        }
        return false;
    }

    /**
     * Saves the map in use under currentFilename only when activity is newer than the last
     * completed save. It runs when the download count reaches zero and in onDestroy.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaving(currentFilename, cacheMap);
        }
    }

    /**
     * Registers the map under the filename before starting the saver, because the intent carries
     * only the name. A request for the file that is already saving is dropped, not queued, and the
     * saver is started as a foreground service.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent saver = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, map);
            saver.putExtra("com.cyremex.newsongs.extra.FILENAME", filename);
            savingFilename = filename;
            savingStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saver);
        }
    }

    /**
     * Returns null for an empty name, for an unknown name, or before any map has been registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && caches != null) {
            return caches.get(filename);
        } else {
            return null;
        }
    }

    /**
     * Writes the flag with apply(), which commits in the background, so a read right after sees
     * the in-memory value.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + filename, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * lastActivityTime moves on every status change and successful load, but lastSaveTime moves
     * only on a SAVED result. A cancelled or failed save therefore leaves the changes marked as
     * unsaved. A SAVED result sets it to the time its save started, so changes made while the
     * save ran count as unsaved too.
     */
    private boolean hasChanged() {
        return lastActivityTime > lastSaveTime;
    }

    /**
     * Created once and shared by startForeground and the progress updates, so values set on it
     * carry over. For example, after a PROGRESS broadcast sets the bar, the next startDownload
     * clears the content text but builds with the old progress still set.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Adding a URL that is already present has no effect.
     */
    private void addPending(String filename) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(filename);
    }

    /**
     * Handles FileDownloader results. A result applies to the map in use when it is tagged with
     * currentFilename or when that map already knows the URL. Otherwise it belongs to a file the
     * service has switched away from.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.cyremex.newsongs.extra.AUDIO_CACHE_FILENAME");
            // False when the filename extra is missing, and also after the service has switched to
            // a different file since the request was made.
            boolean isCurrent = (cacheFilename != null && cacheFilename.equals(currentFilename));
            if ("com.cyremex.newsongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromURI = intent.getStringExtra("com.cyremex.newsongs.extra.FROM_URI");
                // Also adds the URL to the pending set, so downloads started elsewhere and
                // announced here are counted down by the later branches.
                if (fromURI != null && fromURI.length() > 0 && (isCurrent || cacheMap.hasItem(fromURI))) {
                    String toPath = intent.getStringExtra("com.cyremex.newsongs.extra.TO_PATH");
                    cacheMap.setStatus(fromURI, CacheItem.Status.DOWNLOADING);
                    addPending(fromURI);
                    broadcastDownloading(fromURI, toPath);
                }
            }

            // Marks the item stored and downloaded, fires any autoplay intent, then counts the
            // download down if it was tracked here.
            if ("com.cyremex.newsongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromURI = intent.getStringExtra("com.cyremex.newsongs.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(fromURI)) {
                        String toPath = intent.getStringExtra("com.cyremex.newsongs.extra.TO_PATH");
                        cacheMap.setStored(fromURI, true);
                        cacheMap.setStatus(fromURI, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.cyremex.newsongs.extra.AUTOPLAY", false)) {
                            PendingIntent pending = intent.getParcelableExtra("com.cyremex.newsongs.extra.AUTOPLAY_INTENT");
                            if (pending != null) {
                                try {
                                    pending.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // The autoplay intent was cancelled, so skip autoplay
                                }
                            }
                        }
                        // The pending check has to run before the URL is removed from the set
                        // below, otherwise it would always read false. A current-file result
                        // counts down even when the URL was never in the set.
                        boolean isPending = isCurrent || isPending(fromURI);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromURI, toPath);
                        if (isPending) {
                            // Example: two downloads running, so this one leaves 1 and the service
                            // stays in the foreground. When the last one finishes, the count
                            // reaches 0, the map is saved if it changed and the notification is
                            // removed.
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This can run after the block above when the map in use also held the URL. In
                    // that case the count has already dropped and the URL has left the pending
                    // set, so the updater's later SAVED reply only rebroadcasts. If the block
                    // above was skipped, the URL is still pending and that reply does the counting
                    // down.
                    if (!isCurrent) {
                        // The download belongs to another cache file, so update that file instead
                        String toPath = intent.getStringExtra("com.cyremex.newsongs.extra.TO_PATH");
                        if (cacheFilename != null && !cacheFilename.isEmpty()
                                && fromURI != null && !fromURI.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {
                            // The extras of the download result, including any autoplay ones, are
                            // copied first. The file, key and path are then set explicitly under
                            // the updater's own extra names.
                            Intent setDownloaded = new Intent("com.cyremex.newsongs.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                setDownloaded.putExtras(intent.getExtras());
                            }
                            setDownloaded.putExtra("com.cyremex.newsongs.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            setDownloaded.putExtra("com.cyremex.newsongs.extra.KEY", fromURI);
                            setDownloaded.putExtra("com.cyremex.newsongs.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, setDownloaded);
                        }
                    }
                }
            }

            // Shows progress in the foreground notification only for items the map in use knows.
            if ("com.cyremex.newsongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromURI = intent.getStringExtra("com.cyremex.newsongs.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0 && (isCurrent || cacheMap.hasItem(fromURI))) {
                    long progressBytes = intent.getLongExtra("com.cyremex.newsongs.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.cyremex.newsongs.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.cyremex.newsongs.extra.TO_PATH");
                    String toFilename = "";
                    if (toPath != null) {
                        // The name after the last slash, or after the last backslash if there is
                        // no slash. For example, /x/cache/song.mp3 and a\song.mp3 both give
                        // song.mp3, and a plain song.mp3 is kept whole.
                        int slash = toPath.lastIndexOf('/');
                        if (slash < 0) {
                            slash = toPath.lastIndexOf('\\');
                        }
                        toFilename = slash < 0 ? toPath : toPath.substring(slash+1);
                    }
                    // setProgress takes ints, so both byte counts are cast. Posting under the
                    // foreground notification id replaces that notification's content.
                    Notification notification = getNotificationBuilder()
                            .setContentText(toFilename)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.cyremex.newsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra("com.cyremex.newsongs.extra.FROM_URI");
                // The status change and the count-down use separate checks, so a tracked download
                // of another file is counted down even when the map in use lacks it.
                if (fromURI != null && fromURI.length() > 0 && (isCurrent || cacheMap.hasItem(fromURI))) {
                    cacheMap.setStatus(fromURI, CacheItem.Status.CANCELLED);
                }
                // A download of a file that was switched away from is still counted down here.
                if (fromURI != null && fromURI.length() > 0 && (isCurrent || isPending(fromURI))) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromURI);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            // A result with a message is rebroadcast with the message and the URL. Without one, a
            // generic error with an empty FILE extra is sent.
            if ("com.cyremex.newsongs.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra("com.cyremex.newsongs.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0 && (isCurrent || cacheMap.hasItem(fromURI))) {
                    cacheMap.setStatus(fromURI, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.cyremex.newsongs.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.cyremex.newsongs.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.cyremex.newsongs.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.cyremex.newsongs.extra.FILE", fromURI);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastGenericError();
                    }
                }
                // Counts down on the same terms as the CANCELLED branch.
                if (fromURI != null && fromURI.length() > 0 && (isCurrent || isPending(fromURI))) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromURI);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles replies to SET_DOWNLOADED requests sent for downloads that finished under another
     * cache file. These replies only fire autoplay, rebroadcast, and count down downloads that are
     * still pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.cyremex.newsongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.cyremex.newsongs.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.cyremex.newsongs.extra.PATH");
                    if (intent.getBooleanExtra("com.cyremex.newsongs.extra.AUTOPLAY", false)) {
                        PendingIntent pending = intent.getParcelableExtra("com.cyremex.newsongs.extra.AUTOPLAY_INTENT");
                        if (pending != null) {
                            try {
                                pending.send();
                            } catch (PendingIntent.CanceledException e) {
                                // The autoplay intent was cancelled, so skip autoplay
                            }
                        }
                    }
                    // True only when the download receiver skipped its own count-down for this
                    // key, as traced in the forwarding branch above.
                    boolean isPending = isPending(key);
                    if (isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Downloaded is announced whether or not the key was pending. Only the
                        // pending case touches the counter and the foreground state.
                        broadcastDownloaded(key, path);
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }

            // A cancelled update sends no broadcast of its own. It only releases the pending entry
            // and the count.
            if ("com.cyremex.newsongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.cyremex.newsongs.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean isPending = isPending(key);
                    if (isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // Same as the cancelled case: errors from the updater are not rebroadcast.
            if ("com.cyremex.newsongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.cyremex.newsongs.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean isPending = isPending(key);
                    if (isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

        }
    }

    /**
     * Handles loader results. A plain LOADED result switches the service to the loaded map. A
     * MERGE_AND_DELETE result folds another file's map into the current one and then removes that
     * file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.cyremex.newsongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.cyremex.newsongs.extra.FILENAME");
                boolean success = false;
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.cyremex.newsongs.extra.MERGE_AND_DELETE", false)) {
                        // The registry entry for the other file is needed here. If the registry
                        // has none, nothing changes and no LOADED broadcast is sent.
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap newmap = getCacheMap(filename);
                            if (newmap != null) {
                                newmap.deleteListener = deleteListener;
                                newmap.statusListener = statusChangeListener;
                                // The map in use until now is merged into the loaded map, which
                                // then becomes current under currentFilename.
                                if (newmap != cacheMap && cacheMap != null) {
                                    newmap.merge(cacheMap);
                                }
                                cacheMap = newmap;
                                registerCache(currentFilename, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs in the background and its
                                // result is ignored.
                                File file = getFileStreamPath(filename);
                                String loadfile = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean success) {
                                        }
                                    }).execute(new String[]{loadfile});
                                }
                                // The file is flagged as not found and dropped from the registry.
                                // The merged map stays registered under currentFilename only.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && caches != null) {
                                    caches.remove(filename);
                                }
                                success = true;
                            }
                        }
                    } else {
                        // A load of a file that is no longer current is neither applied nor
                        // announced. Otherwise selectFile takes the registered map and merges the
                        // previous map into it, unless the two are the same object.
                        if (filename.equals(currentFilename)) {
                            selectFile(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            success = true;
                        }
                    }
                    if (success) {
                        // The merged or loaded map counts as unsaved from now on, so hasChanged is
                        // true until the next SAVED result.
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Only a plain load ends the in-flight load. A merge result leaves
                        // loadingFilename as it is.
                        if (!intent.getBooleanExtra("com.cyremex.newsongs.extra.MERGE_AND_DELETE", false)) {
                            loadingFilename = "";
                        }
                    }
                }
            }

            // Cancellations of any other file are ignored.
            if ("com.cyremex.newsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.cyremex.newsongs.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            // Under MERGE_AND_DELETE, a missing file is only flagged, so isNotFound reports it
            // later. A plain load that finds no file sends a generic error instead and is not
            // flagged.
            if ("com.cyremex.newsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.cyremex.newsongs.extra.FILENAME");
                if (intent.getBooleanExtra("com.cyremex.newsongs.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastGenericError();
                        loadingFilename = "";
                    }
                }
            }

            // Errors during a merge are silent. A plain load error for the file being loaded sends
            // a generic error.
            if ("com.cyremex.newsongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.cyremex.newsongs.extra.FILENAME");
                if (!intent.getBooleanExtra("com.cyremex.newsongs.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastGenericError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Each of the three outcomes ends the save in flight and then starts any load that was queued
     * behind it. Example: LOAD_CACHE for a while a is saving queues a, and the SAVED result for a
     * then calls loadFile with a.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.cyremex.newsongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.cyremex.newsongs.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = savingStartTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            if ("com.cyremex.newsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.cyremex.newsongs.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            if ("com.cyremex.newsongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.cyremex.newsongs.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastGenericError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Called by the map for item deletions. Success sends DELETED with the key and path, and
     * failure sends ERROR with a message built from the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Cache metadata map.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Each call makes the map count as changed, then rebroadcasts the change and passes it to
     * statusListener if one is set.
     */
    private AudioCacheController.StatusListener statusChangeListener = new AudioCacheController.StatusListener() {

        @Override
        public final void onStatusChanged(String filename, CacheItem.Status status) {
            lastActivityTime = System.currentTimeMillis();
            broadcastStatusChange(filename, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(filename, status);
            }
        }

    };

    /**
     * Sends the status as its enum name, so receivers must match on the name string. All these
     * broadcasts go through LocalBroadcastManager and stay inside the app process.
     */
    void broadcastStatusChange(String filename, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.cyremex.newsongs.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyremex.newsongs.extra.STATUS", status.name());
        intent.putExtra("com.cyremex.newsongs.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError(String file, String error) {
        Intent intent = new Intent();
        intent.setAction("com.cyremex.newsongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyremex.newsongs.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.cyremex.newsongs.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastError, this sends no message extra and an empty FILE extra.
     */
    final void broadcastGenericError() {
        Intent intent = new Intent();
        intent.setAction("com.cyremex.newsongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyremex.newsongs.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.cyremex.newsongs.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyremex.newsongs.extra.FROM_URI", key);
        intent.putExtra("com.cyremex.newsongs.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.cyremex.newsongs.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyremex.newsongs.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.cyremex.newsongs.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyremex.newsongs.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.cyremex.newsongs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyremex.newsongs.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String fromURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.cyremex.newsongs.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyremex.newsongs.extra.FROM_URI", fromURI);
        intent.putExtra("com.cyremex.newsongs.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.cyremex.newsongs.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyremex.newsongs.extra.FROM_URI", fromURI);
        intent.putExtra("com.cyremex.newsongs.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * loadingFilename is recorded before the loader starts, so a repeated request for the same
     * file is ignored until a result clears it. The loader is started with startService, not as a
     * foreground service.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent loader = new Intent(this, AudioCacheLoader.class);
            loader.putExtra("com.cyremex.newsongs.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loader);
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * With no map registered, an empty map is registered under the name and a load is started, and
     * the previous map is not merged even when transferMap is true. The LOADED result calls this
     * method again with transferMap true. That second call merges the placeholder into whatever
     * map the registry then holds, unless it is the same object. currentFilename changes last in
     * both paths.
     */
    final void selectFile(String filename, boolean transferMap) {
        AudioCacheMap newmap = getCacheMap(filename);
        if (newmap == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusChangeListener;
            registerCache(filename, cacheMap);
            loadFile(filename);
        } else {
            newmap.deleteListener = deleteListener;
            newmap.statusListener = statusChangeListener;
            if (transferMap && cacheMap != null && newmap != cacheMap) {
                newmap.merge(cacheMap);
            }
            cacheMap = newmap;
        }
        currentFilename = filename;
    }

    /**
     * Saves the map in use under any name. A name other than currentFilename leaves the same map
     * registered under both names.
     */
    final void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * A URL that is already pending returns true without touching the counter or the notification.
     * The counter is raised and the service enters the foreground only when a request is handed to
     * the downloader, so a request that returns early leaves both as they were.
     * Returns true when the file is already cached or a download was started, and false for an
     * empty URL, a missing map or no connectivity.
     */
    public final boolean startDownload(String url, boolean force, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(url)) {
            return true;
        }
        if (cacheMap != null) {
            if (url != null && url.length() > 0) {
                // A forced request skips this check. A map entry whose file is gone also falls
                // through to a fresh download.
                if (!force && cacheMap.isCached(url)) {
                    String cacheFilePath = cacheMap.getFilePath(url);
                    File cacheFile = new File(cacheFilePath);
                    if (cacheFile.exists()) {
                        cacheMap.setStatus(url, CacheItem.Status.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.cyremex.newsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.cyremex.newsongs.extra.FROM_URI", url);
                        intent.putExtra("com.cyremex.newsongs.extra.TO_PATH", cacheFilePath);
                        broadcastManager.sendBroadcast(intent);
                        return true;
                    }
                }
                if (ConnectivityChecker.isConnected()) {
                    // A new file path is created and stored for every download, even when the map
                    // already had one for the URL.
                    cacheMap.setStatus(url, CacheItem.Status.QUEUED);
                    File path = new File(cacheMap.getDirectory());
                    path.mkdirs();
                    String filePath = cacheMap.createFilePath(url);
                    cacheMap.setFilePath(url, filePath);
                    Intent downloader = new Intent(this, FileDownloader.class);
                    downloader.putExtra("com.cyremex.newsongs.extra.FROM_URI", url);
                    downloader.putExtra("com.cyremex.newsongs.extra.TO_PATH", cacheMap.getFilePath(url));
                    downloader.putExtra("com.cyremex.newsongs.extra.ACCEPT_HEADER", "audio/*");
                    downloader.putExtra("com.cyremex.newsongs.extra.AUTOPLAY", autoplay);
                    // The receivers compare this stamp with currentFilename to decide whether a
                    // result still belongs to the map in use.
                    downloader.putExtra("com.cyremex.newsongs.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    downloader.putExtra("com.cyremex.newsongs.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        downloader.putExtra("com.cyremex.newsongs.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The downloader is always sent false here. force only decides whether the
                    // already-cached check above is skipped.
                    downloader.putExtra("com.cyremex.newsongs.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    // text/html is listed as unacceptable, so an error page returned instead of
                    // audio is not accepted.
                    unacceptableMimeTypes.add("text/html");
                    downloader.putStringArrayListExtra("com.cyremex.newsongs.extra.UNACCEPTABLE_MIME_TYPES",
                            unacceptableMimeTypes);
                    // Uses the shared builder, so this clears the file name but keeps whatever
                    // progress an earlier download last set.
                    Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();
                    activeDownloads++;
                    startForeground(R.id.audio_download_notification, notification);
                    startService(downloader);
                    addPending(url);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final boolean download(String url) {
        return startDownload(url, false, false, null);
    }

    /**
     * Null-safe for both an empty set and a null URL.
     */
    final boolean isPending(String url) {
        return pendingDownloads != null && url != null && pendingDownloads.contains(url);
    }

    @Override
    public final boolean delete(final String url) {
        if (cacheMap != null) {
            if (url != null && url.length() > 0 && ConnectivityChecker.isConnected() && cacheMap.isCached(url)) {
                final String path = cacheMap.getFilePath(url);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onDeleted(boolean success) {
                                if (success) {
                                    cacheMap.setStored(url, false);
                                    cacheMap.setStatus(url, CacheItem.Status.READY);
                                    broadcastDeleted(url, path);
                                } else {
                                    broadcastError(url, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(new String[]{path});
                        return true;
                    } else {
                        cacheMap.setStored(url, false);
                        cacheMap.setStatus(url, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public final CacheItem getItem(String url) {
        return cacheMap != null ? cacheMap.getItem(url) : CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String url) {
        return cacheMap != null && cacheMap.hasItem(url);
    }

    @Override
    public final boolean isCached(String url) {
        return cacheMap != null && cacheMap.isCached(url);
    }

    @Override
    public final String getFilePath(String url) {
        return cacheMap != null ? cacheMap.getFilePath(url) : "";
    }

    @Override
    public final void setStatus(String url, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(url, status);
        }
    }

    @Override
    public final void setProgress(String url, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(url, progress);
        }
    }

    @Override
    public final void setStored(String url, boolean isStored) {
        if (cacheMap != null) {
            cacheMap.setStored(url, isStored);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            NotificationChannel mChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }
        // Replaces the shared EMPTY map or a missing map with a fresh one, so status changes are
        // not attached to the shared instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = statusChangeListener;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyremex.newsongs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.cyremex.newsongs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.cyremex.newsongs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.cyremex.newsongs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.cyremex.newsongs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyremex.newsongs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.cyremex.newsongs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.cyremex.newsongs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // Registering the saver receiver also resets the saving state. The loading state is
            // reset the same way below.
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyremex.newsongs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.cyremex.newsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.cyremex.newsongs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.cyremex.newsongs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyremex.newsongs.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.cyremex.newsongs.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.cyremex.newsongs.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * The receivers are unregistered first, so no results arrive during teardown. saveIfChanged
     * has to run before cacheMap is set to null, because startSaving skips a null map.
     * savingFilename was already cleared above, so a save of the same file still in progress does
     * not block this one.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.cyremex.newsongs.AudioCache.action.START")) {
        } else if (action.equals("com.cyremex.newsongs.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.cyremex.newsongs.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current file, for both saving and
            // loading.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set and no activity since the last completed save, nothing is
            // saved.
            if (!intent.getBooleanExtra("com.cyremex.newsongs.extra.ONLY_IF_CHANGED", false) || hasChanged()) {
                saveCache(filename);
            }
        } else if (action.equals("com.cyremex.newsongs.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.cyremex.newsongs.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // A file that is being saved is loaded once the save has ended.
            if (filename != null && filename.equals(savingFilename)) {
                queuedFilename = filename;
            } else {
                loadFile(filename);
            }
        } else if (action.equals("com.cyremex.newsongs.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.cyremex.newsongs.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.cyremex.newsongs.extra.FROM_URI");
            // The OVERWRITE extra becomes force, which skips the already-cached check in
            // startDownload.
            boolean force = intent.getBooleanExtra("com.cyremex.newsongs.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.cyremex.newsongs.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.cyremex.newsongs.extra.AUTOPLAY_INTENT");
            startDownload(url, force, autoplay, autoplayIntent);
        } else if (action.equals("com.cyremex.newsongs.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.cyremex.newsongs.extra.FROM_URI");
            delete(url);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
}
