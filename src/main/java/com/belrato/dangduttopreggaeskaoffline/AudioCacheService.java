/*
 * Runs an Android service that tracks downloaded audio files per key in an AudioCacheMap, and ties
 * each map to a named cache file. Commands arrive through onStartCommand intents or direct calls
 * on the bound instance. The service hands the work to the FileDownloader, AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater services by intent, and their results return as local
 * broadcasts to four inner receivers registered in onCreate. Those receivers update entry states,
 * the pending-key set and the active download count, then rebroadcast BROADCAST_* intents to the
 * rest of the app. When the active count reaches zero, the service saves the current map if it
 * changed and leaves the foreground.
 */
package com.belrato.dangduttopreggaeskaoffline;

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

import com.belrato.dangduttopreggaeskaoffline.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs both as a started service, driven by onStartCommand, and as a bound service, driven by the
 * binder from onBind; the StatusListener type it forwards to comes from PendingTask.
 */
public class AudioCacheService extends Service implements PendingTask{

    /**
     * Name of the private SharedPreferences file that holds the not-found markers, which
     * markNotFound writes and preload reads.
     */
    private final static String SHARED_PREFERENCES = "AudioCacheService";

    /**
     * Prefix for those marker keys: the marker for cache file F is the boolean stored under this
     * prefix followed by F.
     */
    private final static String VALUE_NOT_FOUND = "notfound_";

    /**
     * Actions handled by onStartCommand; ACTION_START and ACTION_SET_ITEM reach empty branches
     * there and only keep the service started.
     */
    public static final String ACTION_START = "com.belrato.dangduttopreggaeskaoffline.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.belrato.dangduttopreggaeskaoffline.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.belrato.dangduttopreggaeskaoffline.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.belrato.dangduttopreggaeskaoffline.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD  = "com.belrato.dangduttopreggaeskaoffline.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.belrato.dangduttopreggaeskaoffline.AudioCache.action.DELETE";

    /**
     * Local broadcasts this service sends to other components; each one carries CATEGORY_DEFAULT,
     * so receivers must add that category to their filters.
     */
    public static final String BROADCAST_CANCELLED = "com.belrato.dangduttopreggaeskaoffline.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_LOADED = "com.belrato.dangduttopreggaeskaoffline.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_AUDIO_CACHE_SAVED = "com.belrato.dangduttopreggaeskaoffline.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_AUDIO_CACHE_DOWNLOADING = "com.belrato.dangduttopreggaeskaoffline.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_AUDIO_CACHE_DOWNLOADED = "com.belrato.dangduttopreggaeskaoffline.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_AUDIO_CACHE_DELETED = "com.belrato.dangduttopreggaeskaoffline.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_AUDIO_CACHE_ALREADY = "com.belrato.dangduttopreggaeskaoffline.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_AUDIO_CAHCE_ERROR = "com.belrato.dangduttopreggaeskaoffline.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_STATUS_CHANGE = "com.belrato.dangduttopreggaeskaoffline.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Extra names shared with callers; the key travels as EXTRA_FILE in status and error
     * broadcasts but as EXTRA_FROM_URI in download, delete and already-cached broadcasts.
     */
    public static final String EXTRA_STATUS =   "com.belrato.dangduttopreggaeskaoffline.extra.STATUS";
    public static final String EXTRA_FILENAME =  "com.belrato.dangduttopreggaeskaoffline.extra.FILENAME";
    public static final String EXTRA_FILE = "com.belrato.dangduttopreggaeskaoffline.extra.FILE";
    public static final String EXTRA_FROM_URI = "com.belrato.dangduttopreggaeskaoffline.extra.FROM_URI";
    public static final String EXTRA_TO_PATH =  "com.belrato.dangduttopreggaeskaoffline.extra.TO_PATH";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.belrato.dangduttopreggaeskaoffline.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_ACCEPT_HEADER = "com.belrato.dangduttopreggaeskaoffline.extra.ACCEPT_HEADER";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.belrato.dangduttopreggaeskaoffline.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_AUTOPLAY = "com.belrato.dangduttopreggaeskaoffline.extra.AUTOPLAY";
    public static final String EXTRA_OVERWRITE = "com.belrato.dangduttopreggaeskaoffline.extra.OVERWRITE";
    public static final String EXTRA_TIMESTAMP = "com.belrato.dangduttopreggaeskaoffline.extra.TIMESTAMP";

    /**
     * Extras used only between this service and its worker services, for example the cache file
     * name that tags a download so its result can be matched back.
     */
    private final static String EXTRA_AUDIO_CACHE_FILENAME = "com.belrato.dangduttopreggaeskaoffline.extra.AUDIO_CACHE_FILENAME";
    private final static String EXTRA_ERROR_MESSAGE = "com.belrato.dangduttopreggaeskaoffline.extra.ERROR_MESSAGE";
    private final static String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.belrato.dangduttopreggaeskaoffline.extra.UNACCEPTABLE_MIME_TYPES";
    private final static String EXTRA_KEY = "com.belrato.dangduttopreggaeskaoffline.extra.KEY";
    private final static String EXTRA_PATH = "com.belrato.dangduttopreggaeskaoffline.extra.PATH";
    private final static String EXTRA_MERGE_AND_DELETE = "com.belrato.dangduttopreggaeskaoffline.extra.MERGE_AND_DELETE";
    private final static String EXTRA_PROGRESS_BYTES = "com.belrato.dangduttopreggaeskaoffline.extra.PROGRESS_BYTES";
    private final static String EXTRA_TOTAL_BYTES = "com.belrato.dangduttopreggaeskaoffline.extra.TOTAL_BYTES";

    /**
     * The cancel action sent to FileDownloader and the result broadcasts it returns, which
     * FileDownloaderReceiver handles.
     */
    private final static String DOWNLOADER_ACTION_CANCEL = "com.belrato.dangduttopreggaeskaoffline.FileDownloader.action.CANCEL";
    private final static String DOWNLOADER_DOWNLOADED = "com.belrato.dangduttopreggaeskaoffline.FileDownloader.broadcast.DOWNLOADED";
    private final static String DOWNLOADER_DOWNLOADING = "com.belrato.dangduttopreggaeskaoffline.FileDownloader.broadcast.DOWNLOADING";
    private final static String DOWNLOADER_PROGRESS = "com.belrato.dangduttopreggaeskaoffline.FileDownloader.broadcast.PROGRESS";
    private final static String DOWNLOADER_CANCELLED = "com.belrato.dangduttopreggaeskaoffline.FileDownloader.broadcast.CANCELLED";
    private final static String DOWNLOADER_ERROR = "com.belrato.dangduttopreggaeskaoffline.FileDownloader.broadcast.ERROR";

    /**
     * Saver results, handled by AudioCacheSaverReceiver and matched against savingFile through
     * EXTRA_FILENAME.
     */
    private final static String SAVER_SAVED = "com.belrato.dangduttopreggaeskaoffline.AudioCacheSaver.broadcast.SAVED";
    private final static String SAVER_CANCELLED = "com.belrato.dangduttopreggaeskaoffline.AudioCacheSaver.broadcast.CANCELLED";
    private final static String SAVER_ERROR = "com.belrato.dangduttopreggaeskaoffline.AudioCacheSaver.broadcast.ERROR";

    /**
     * Loader results, handled by AudioCacheLoaderReceiver; each one may carry
     * EXTRA_MERGE_AND_DELETE, which chooses between the preload path and the plain open path.
     */
    private final static String LOADER_LOADED = "com.belrato.dangduttopreggaeskaoffline.AudioCacheLoader.broadcast.LOADED";
    private final static String LOADER_FILE_NOT_FOUND = "com.belrato.dangduttopreggaeskaoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private final static String LOADER_CANCELLED = "com.belrato.dangduttopreggaeskaoffline.AudioCacheLoader.broadcast.CANCELLED";
    private final static String LOADER_ERROR = "com.belrato.dangduttopreggaeskaoffline.AudioCacheLoader.broadcast.ERROR";

    /**
     * The action that starts AudioCacheUpdater for a download that belongs to another cache file,
     * and the results handled by AudioCacheUpdaterReceiver.
     */
    private final static String UPDATER_ACTION_SET_DOWNLOADED = "com.belrato.dangduttopreggaeskaoffline.AudioCacheUpdater.action.SET_DOWNLOADED";
    private final static String UPDATER_SAVED = "com.belrato.dangduttopreggaeskaoffline.AudioCacheUpdater.broadcast.SAVED";
    private final static String UPDATER_CANCELLED = "com.belrato.dangduttopreggaeskaoffline.AudioCacheUpdater.broadcast.CANCELLED";
    private final static String UPDATER_ERROR = "com.belrato.dangduttopreggaeskaoffline.AudioCacheUpdater.broadcast.ERROR";

    /**
     * Created and registered in onCreate, then unregistered and set to null in onDestroy; the null
     * checks in onCreate register each receiver at most once.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Changes count as unsaved while lastChangeTime is greater than lastSaveTime. Example: a save
     * starts at 1000, a status change happens at 1500, then the save succeeds; lastSaveTime
     * becomes 1000, which is still below 1500, so the next saveCurrentCache saves again.
     */
    private long saveStartTime;

    /**
     * External listener that statusCallback calls after sending its STATUS_CHANGE broadcast, when
     * one is set.
     */
    private PendingTask.StatusListener statusListener;
    /**
     * Cache file that the live cacheMap belongs to; empty until openFile first runs. Downloads are
     * tagged with it, so a result tagged with a different name is treated as belonging to another
     * file.
     */
    private String currentFile = "";
    /**
     * Name of the file with a save or load in progress, or empty when there is none; a second
     * request for the same name is dropped, and only results for this name are acted on.
     */
    private String savingFile;
    private String loadingFile;
    /**
     * When non-empty after a save result, this file is loaded next; loadFile and a LOADED result
     * for it clear it.
     */
    private String nextFile = "";
    /**
     * Running downloads counted by startDownload and lowered by the result handlers, clamped at
     * zero; reaching zero saves the changed map and removes the foreground notification.
     */
    private int activeDownloads;
    /**
     * Keys whose download result is still expected; the set is created lazily and reset to null
     * once emptied, so null means no pending keys.
     */
    private Set<String> pendingDownloads;

    /**
     * Static, so it outlives any single service instance; it maps a cache file name to its map and
     * is created on the first registerMap call.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Used for every broadcast and receiver registration here; it is set in onCreate, which
     * therefore has to run before any method that broadcasts.
     */
    android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Channel created in onCreate on API 26 and above, and used by getNotificationBuilder.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Stores or replaces the map for a key, and removes the entry when the map is null; a null or
     * empty key leaves the registry unchanged.
     */
    public static void registerMap(String key, AudioCacheMap map) {
        if (key == null || key.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps != null) {
            // ConcurrentHashMap rejects null values, so a null map has to be turned into a
            // removal.
            if (map != null) {
                cacheMaps.put(key, map);
            } else {
                cacheMaps.remove(key);
            }
        }
    }

    /**
     * Returns null for a null or empty key, for an unregistered key, and before any map has been
     * registered.
     */
    public static AudioCacheMap getMap(String key) {
        if (key == null || key.length() <= 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(key);
    }

    /**
     * Set on every map this service adopts, so that a delete the map performs reaches the app as a
     * DELETED broadcast, or as an ERROR broadcast carrying a message; onDestroy detaches it.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleteResult(String key, String path, boolean ok) {
            if (ok) {
                broadcastDeleted(key, path);
            } else {
                // The resource string takes the failed path as its format argument.
                String msg = getString(R.string.unable_to_delete_file, path);
                broadcastFailure(key, msg);
            }
        }
    };

    /**
     * Map of the current file, replaced by openFile and by a merge-and-delete load and set to null
     * in onDestroy; the null checks in the accessors below exist because of that last step.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

    /**
     * Attached as statusListener to each map this service adopts. Every state change stamps
     * lastChangeTime, so the map counts as unsaved, and then broadcasts STATUS_CHANGE.
     */
    private StatusListener statusCallback = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent msg = new Intent();
            msg.setAction(BROADCAST_STATUS_CHANGE);
            msg.addCategory(Intent.CATEGORY_DEFAULT);
            // The state travels as its enum constant name in a String extra, with the key in
            // EXTRA_FILE.
            msg.putExtra(EXTRA_STATUS, status.name());
            msg.putExtra(EXTRA_FILE, key);
            broadcaster.sendBroadcast(msg);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * This and the accessors below delegate to cacheMap and fall back to no effect, an empty item,
     * false or an empty path while it is null.
     */
    public final void setStatus(String file, CacheState status) {
        if (cacheMap != null) {
            cacheMap.setState(file, status);
        }
    }

    public final CacheItem getCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getCacheItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        if (cacheMap != null) {
            return cacheMap.hasItem(key);
        }
        return false;
    }

    public final boolean isInCache(String key) {
        if (cacheMap != null) {
            return cacheMap.isInCache(key);
        }
        return false;
    }

    public final String getFilePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(key);
        }
        return "";
    }

    public final void setProgress2(String key, int percent) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, percent);
        }
    }

    public final void setSaved(String key, boolean saved) {
        if (cacheMap != null) {
            cacheMap.setSaved(key, saved);
        }
    }

    /**
     * Saves only when something changed since the last successful save; startSaver also drops the
     * call when currentFile is empty or that file is already being saved.
     */
    private void saveCurrentCache() {
        if (hasUnsavedChanges()) {
            startSaver(currentFile, cacheMap);
        }
    }

    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Decides whether each downloader result is for this service. It is when the tagged file
     * equals currentFile, or when the current map already holds the key; otherwise most events are
     * ignored, and a finished download may be passed to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean forCurrentFile = false;
            String af = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            if (af != null && af.equals(currentFile)) {
                forCurrentFile = true;
            }

            if (DOWNLOADER_DOWNLOADING.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                // A DOWNLOADING event for another file's key that the current map doesn't hold is
                // dropped without a broadcast.
                if (!forCurrentFile && !cacheMap.hasItem(fromUri)) {
                    return;
                }
                String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                cacheMap.setState(fromUri, CacheState.DOWNLOADING);
                // Marking the key pending means its later DOWNLOADED, CANCELLED or ERROR result
                // lowers activeDownloads.
                addPending(fromUri);

                Intent msg = new Intent();
                msg.setAction(BROADCAST_AUDIO_CACHE_DOWNLOADING);
                msg.addCategory(Intent.CATEGORY_DEFAULT);
                msg.putExtra(EXTRA_FROM_URI, fromUri);
                msg.putExtra(EXTRA_TO_PATH, toPath);
                broadcaster.sendBroadcast(msg);
            }
            if (DOWNLOADER_DOWNLOADED.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (forCurrentFile || cacheMap.hasItem(fromUri)) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setSaved(fromUri, true);
                    cacheMap.setState(fromUri, CacheState.DOWNLOADED);
                    // The autoplay flag and PendingIntent come back inside the downloader's
                    // broadcast; the intent is sent only when the flag is true, and a cancelled
                    // PendingIntent is silently skipped.
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent nextIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (nextIntent != null) {
                            try {
                                nextIntent.send();
                            } catch (PendingIntent.CanceledException e) {}
                        }
                    }
                    // Computed before the key is removed from pendingDownloads, because after the
                    // removal isPending would return false and the count would not drop.
                    boolean decrement = forCurrentFile || isPending(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(fromUri, toPath);
                    // Example: with two downloads running, activeDownloads is 2; the first result
                    // lowers it to 1, and the second lowers it to 0, which triggers
                    // saveCurrentCache and stopForeground(true), and the latter also removes the
                    // notification.
                    if (decrement) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
                // the download belongs to another cache file: let the updater record it there
                if (!forCurrentFile) {
                    // When the key is also in the current map, both branches run: the current map
                    // was updated above, and the owning file is updated here.
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // The owning file, the key and the path must all be non-empty; otherwise no
                    // updater is started for this result.
                    if (af != null && !af.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                        Intent intent2 = new Intent(UPDATER_ACTION_SET_DOWNLOADED, null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // Copies every extra of the downloader's broadcast, the autoplay flag
                            // and PendingIntent among them, before setting the three fields the
                            // updater needs.
                            intent2.putExtras(intent.getExtras());
                        }
                        intent2.putExtra(EXTRA_AUDIO_CACHE_FILENAME, af);
                        intent2.putExtra(EXTRA_KEY, fromUri);
                        intent2.putExtra(EXTRA_PATH, toPath);
                        // On API 26 and above, a service started this way must call
                        // startForeground soon after it starts.
                        android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, intent2);
                    }
                }
                return;
            }
            // Progress changes only the notification; the entry's state stays as it is.
            if (DOWNLOADER_PROGRESS.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (forCurrentFile || cacheMap.hasItem(fromUri)) {
                    long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    String filename = "";
                    // Keeps only the last path segment: "/x/y/a.mp3" gives "a.mp3". A backslash is
                    // tried only when there is no '/', and a path with neither separator is shown
                    // whole.
                    if (path != null) {
                        filename = path;
                        int i = filename.lastIndexOf('/');
                        if (i < 0) {
                            i = filename.lastIndexOf('\\');
                        }
                        if (i >= 0) {
                            filename = filename.substring(i+1);
                        }
                    }

                    // Reuses the shared builder, so the file name set here stays on it until
                    // startDownload resets the content text to an empty string.
                    Notification myNotification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int)total, (int)progress, false)
                            .build();

                    // Uses the same id that startDownload passes to startForeground, so this
                    // updates the foreground notification in place.
                    notificationManager.notify(R.id.audio_download_notification, myNotification);
                }

            }
            if (DOWNLOADER_CANCELLED.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (forCurrentFile || cacheMap.hasItem(fromUri)) {
                    // The entry is marked CANCELLED whenever it matches, but the count drops only
                    // for the current file's downloads or for pending keys.
                    cacheMap.setState(fromUri, CacheState.CANCELLED);
                    if (forCurrentFile || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if (DOWNLOADER_ERROR.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (forCurrentFile || cacheMap.hasItem(fromUri)) {
                    cacheMap.setState(fromUri, CacheState.ERROR);
                    // A non-empty downloader message is sent as EXTRA_ERROR_MESSAGE with the key as
                    // EXTRA_FILE; otherwise a generic error with an empty EXTRA_FILE is sent.
                    String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (message != null && message.length() > 0) {
                        Intent msg = new Intent();
                        msg.setAction(BROADCAST_AUDIO_CAHCE_ERROR);
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        msg.putExtra(EXTRA_FILE, fromUri);
                        msg.putExtra(EXTRA_ERROR_MESSAGE, message);
                        broadcaster.sendBroadcast(msg);
                    } else {
                        broadcastError();
                    }
                    // The count drops by the same rule as in the cancelled branch, after the error
                    // has been broadcast.
                    if (forCurrentFile || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles results of updater runs for other cache files. It doesn't touch the current map, and
     * it lowers activeDownloads only for keys that this instance still holds as pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UPDATER_SAVED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key == null || key.length() <= 0) {
                    return;
                }
                String path = intent.getStringExtra(EXTRA_PATH);
                boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                if (autoplay) {
                    PendingIntent nextIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                    if (nextIntent != null) {
                        try {
                            nextIntent.send();
                        } catch (PendingIntent.CanceledException e) {}
                    }
                }
                // DOWNLOADED is broadcast whether or not the key is pending; only a pending key is
                // removed from the set and lowers the count.
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(key, path);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, path);
                }
                return;
            }
            if (UPDATER_CANCELLED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                // Cancel and error results for keys that are not pending are ignored, and neither
                // branch broadcasts anything to the app.
                if (key == null || key.length() <= 0 || !isPending(key)) {
                    return;
                }
                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveCurrentCache();
                    stopForeground(true);
                }
                return;
            }
            if (UPDATER_ERROR.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key == null || key.length() <= 0 || !isPending(key)) {
                    return;
                }
                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveCurrentCache();
                    stopForeground(true);
                }
                return;
            }
        }
    }

    /**
     * Matches each saver result to savingFile by exact name. Clearing savingFile lets a later save
     * of that file start, and then any file waiting in nextFile is loaded.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (SAVER_SAVED.equals(action)) {
                String fn = intent.getStringExtra(EXTRA_FILENAME);
                // A result for a name other than savingFile is ignored.
                if (fn == null || !fn.equals(savingFile)) {
                    return;
                }
                // Only a successful save moves lastSaveTime, to the time the save started. After a
                // cancel or error the changes still count as unsaved.
                lastSaveTime = saveStartTime;
                Intent msg = new Intent();
                msg.setAction(BROADCAST_AUDIO_CACHE_SAVED);
                msg.addCategory(Intent.CATEGORY_DEFAULT);
                msg.putExtra(EXTRA_FILENAME, fn);
                broadcaster.sendBroadcast(msg);
                savingFile = "";
                if (nextFile != null && nextFile.length() > 0) {
                    loadFile(nextFile);
                    // loadFile returns early without clearing nextFile when that file is already
                    // loading, so it is also cleared here.
                    nextFile = "";
                }
                return;
            }
            if (SAVER_CANCELLED.equals(action)) {
                String fn = intent.getStringExtra(EXTRA_FILENAME);
                if (fn == null || !fn.equals(savingFile)) {
                    return;
                }
                broadcastCancelled(fn);
                savingFile = "";
                if (nextFile != null && nextFile.length() > 0) {
                    loadFile(nextFile);
                    nextFile = "";
                }
                return;
            }
            if (SAVER_ERROR.equals(action)) {
                String fn = intent.getStringExtra(EXTRA_FILENAME);
                if (fn == null || !fn.equals(savingFile)) {
                    return;
                }
                broadcastError();
                savingFile = "";
                if (nextFile != null && nextFile.length() > 0) {
                    loadFile(nextFile);
                    nextFile = "";
                }
                return;
            }
        }
    }

    /**
     * Handles loader results in two modes. A merge-and-delete load, started by preload, folds a
     * stored file into the current map; a plain load finishes opening the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (LOADER_LOADED.equals(action)) {
                String fn = intent.getStringExtra(EXTRA_FILENAME);
                if (fn == null || fn.length() <= 0) {
                    return;
                }
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (mergeAndDelete) {
                    // adopt the loaded map, merge the current entries into it, then drop the stored file
                    if (fn != null && fn.length() > 0 && !fn.equals(currentFile)) {
                        AudioCacheMap cm = AudioCacheService.getMap(fn);
                        if (cm != null) {
                            if (cm != null) {
                                cm.deleteCallback = deleteCallback;
                                cm.statusListener = statusCallback;
                                // Entries flow from the current map into the loaded one, and the
                                // loaded map then becomes the current map.
                                if (cm != cacheMap && cacheMap != null) {
                                    cm.mergeFrom(cacheMap);
                                }
                                cacheMap = cm;
                                // Registered under currentFile rather than fn, so the merged map
                                // now stands for the current file; the entry for fn is removed
                                // below.
                                AudioCacheService.registerMap(currentFile, cacheMap);
                            }
                            // getFileStreamPath resolves fn inside the app's private files
                            // directory, where the stored cache file is kept.
                            File f = AudioCacheService.this.getFileStreamPath(fn);
                            String path = f.getAbsolutePath();

                            if (f.exists()) {
                                // The result of deleting the stored file is ignored; the marker
                                // and broadcast below follow regardless.
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                    @Override
                                    public void onResult(boolean ok) {}
                                });
                                task.execute(path);
                            }


                            // The marker makes later preload calls skip fn, since its content now
                            // lives in the current file.
                            markNotFound(AudioCacheService.this, fn);


                            if (fn != null && fn.length() > 0 && cacheMaps != null) {
                                cacheMaps.remove(fn);
                            }
                            // Stamping the change time makes the merged entries count as unsaved,
                            // so the next saveCurrentCache writes them under currentFile.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fn);
                        }
                    }
                } else {
                    // Only a load for the file that is still current is opened and broadcast; a
                    // LOADED for any other file just clears loadingFile when it matches.
                    if (fn.equals(currentFile)) {
                        openFile(fn, true);
                        if (fn.equals(nextFile)) {
                            nextFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fn);
                        loadingFile = "";
                    }
                    if (fn.equals(loadingFile)) {
                        loadingFile = "";
                    }
                }
                return;
            }
            // A cancel is reported only for the file in loadingFile; a stale cancel for an earlier
            // file is dropped.
            if (LOADER_CANCELLED.equals(action)) {
                String fn = intent.getStringExtra(EXTRA_FILENAME);
                if (fn == null || !fn.equals(loadingFile)) {
                    return;
                }
                broadcastCancelled(fn);
                loadingFile = "";
                return;
            }
            if (LOADER_FILE_NOT_FOUND.equals(action)) {
                String fn = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (mergeAndDelete) {
                    // During a merge-and-delete load, a missing file is marked as not found
                    // whatever loadingFile holds, so preload stops trying it.
                    markNotFound(AudioCacheService.this, fn);
                    return;
                }

                // A plain load that finds no file sends the generic error, which has an empty
                // EXTRA_FILE.
                if (fn == null || !fn.equals(loadingFile)) {
                    return;
                }
                broadcastError();
                loadingFile = "";
                return;
            }
            if (LOADER_ERROR.equals(action)) {
                String fn = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (mergeAndDelete) {
                    // A failed merge-and-delete load writes no marker, so a later preload of that
                    // file tries again.
                    return;
                }
                if (fn == null || !fn.equals(loadingFile)) {
                    return;
                }
                broadcastError();
                loadingFile = "";
                return;
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before the receiver registrations below, which go through this manager.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // A notification channel is required from API 26 onward before anything can be posted on
        // it; low importance plus the disabled lights, vibration and badge keep download progress
        // quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer has already built a map, so a new one replaces it only when it is
        // null or the shared EMPTY_MAP.
        if (cacheMap == null || (cacheMap == AudioCacheMap.EMPTY_MAP)) {
            cacheMap = new AudioCacheMap(deleteCallback);
        }
        cacheMap.statusListener = statusCallback;

        // All four receivers are registered here, before onStartCommand can start any worker, so
        // no early result is missed.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(DOWNLOADER_DOWNLOADED);
            filter.addAction(DOWNLOADER_DOWNLOADING);
            filter.addAction(DOWNLOADER_PROGRESS);
            filter.addAction(DOWNLOADER_CANCELLED);
            filter.addAction(DOWNLOADER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(SAVER_SAVED);
            filter.addAction(SAVER_CANCELLED);
            filter.addAction(SAVER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, filter);
                // A fresh receiver starts with no save in progress, and the loader below likewise
                // starts with no load in progress.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(LOADER_LOADED);
            filter.addAction(LOADER_FILE_NOT_FOUND);
            filter.addAction(LOADER_CANCELLED);
            filter.addAction(LOADER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(UPDATER_SAVED);
            filter.addAction(UPDATER_CANCELLED);
            filter.addAction(UPDATER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that holds this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when a client binds
        // again.
        return true;
    }

    @Override
    public void onDestroy() {
        // The receivers are removed first, so no worker result arrives while the map is being
        // detached.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run while cacheMap is still set, because startSaver registers that map under
        // currentFile and then starts the saver.
        saveCurrentCache();
        if (cacheMap != null) {
            // The map may stay in the static registry, so its callbacks into this destroyed
            // instance are cleared.
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Requires a non-null intent with a non-null action; START_NOT_STICKY keeps the system
        // from restarting the service with a null intent.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {

        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String fn = intent.getStringExtra(EXTRA_FILENAME);
            // An empty file name falls back to currentFile; if both are empty, startSaver receives
            // an empty name and does nothing.
            if ((fn == null || fn.length() <= 0) && currentFile != null && currentFile.length() > 0) {
                fn = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            boolean save = true;
            // With EXTRA_ONLY_IF_CHANGED, a map with nothing newer than the last successful save
            // is not written.
            if (onlyIfChanged) {
                save = hasUnsavedChanges();
            }
            if (save) {
                saveCache(fn);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String fn = intent.getStringExtra(EXTRA_FILENAME);
            // Uses the same fallback to currentFile as the save branch; loadFile ignores an empty
            // name.
            if ((fn == null || fn.length() <= 0) && currentFile != null && currentFile.length() > 0) {
                fn = currentFile;
            }
            loadFile(fn);
        } else if (action.equals(ACTION_SET_ITEM)) {

        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            // Missing extras default to no overwrite, no autoplay and a null PendingIntent.
            boolean  overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent nextIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            startDownload(fromUri, overwrite, autoplay, nextIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    // merges a stored cache file into the current one unless it was already found missing
    public final void preload(String filename) {
        // filename must not be null, since its length is read before any check.
        if (filename.length() <= 0) {
            return;
        }
        boolean key = false;
        if (filename.length() > 0) {
            SharedPreferences pref = getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
            if (pref != null) {
                String itemKey = VALUE_NOT_FOUND + filename;
                // A missing marker reads as false, so a file that has never been tried is loaded.
                key = pref.getBoolean(itemKey, false);
            }
        }
        if (!key) {
            // The current file is never merged into itself; any other file goes to the loader in
            // merge-and-delete mode.
            if (!filename.equals(currentFile)) {
                Intent msg = new Intent(this, AudioCacheLoader.class);
                msg.putExtra(EXTRA_FILENAME, filename);
                msg.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(msg);
            }
        }
    }

    /**
     * Three cases. When currentFile is empty, the current map is kept and taken over for the new
     * file. Example: current "a", switching to "b": "a" is registered, its save starts, then "b"
     * gets its registered map or a fresh one. With no map at all, "b" is opened without force.
     */
    public final void switchFile(String filename) {
        if (filename.length() <= 0) {
            return;
        }
        if (cacheMap != null) {
            if (filename.equals(currentFile)) {
                return;
            }

            if (currentFile != null && currentFile.length() > 0) {
                registerMap(currentFile, cacheMap);
                saveCache(currentFile);
            } else {
                openFile(filename, true);
                return;
            }
        }
        openFile(filename, false);
    }

    /**
     * If no map is registered for the file, the current map (with force) or else a new empty map
     * is registered and the file is loaded. When LOADED arrives, openFile runs again with force and
     * merges that map into the loaded one. currentFile is set last, after cacheMap has been replaced.
     */
    private void openFile(String file, boolean force) {

        AudioCacheMap cm = AudioCacheService.getMap(file);
        if (cm == null) {
            // With force, the current map is kept and its entries carry over to the new file;
            // without force, a fresh empty map is used.
            cacheMap = force && cacheMap != null ? cacheMap : new AudioCacheMap(deleteCallback);
            cacheMap.statusListener = statusCallback;
            AudioCacheService.registerMap(file, cacheMap);
            loadFile(file);
        } else {
            cm.deleteCallback = deleteCallback;
            cm.statusListener = statusCallback;
            // A registered map absorbs the current map's entries only with force, and only when
            // the two are different objects.
            if (force && cacheMap != null && cm != cacheMap) {
                cm.mergeFrom(cacheMap);
            }
            cacheMap = cm;
        }
        currentFile = file;
    }

    /**
     * Ignores a null or empty key; apply writes the preference in the background without reporting
     * failure.
     */
    private static void markNotFound(Context context, String key) {
        if (key == null || key.length() <= 0) {
            return;
        }
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                String itemKey = VALUE_NOT_FOUND + key;
                editor.putBoolean(itemKey, true);
                editor.apply();
            }
        }
    }



    /**
     * Only one load is tracked. Starting a different file replaces loadingFile, so cancel and
     * error results for the earlier file are then ignored.
     */
    final void loadFile(String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (filename.equals(loadingFile)) {
            return;
        }
        Intent msg = new Intent(this, AudioCacheLoader.class);
        msg.putExtra(EXTRA_FILENAME, filename);
        // Set before the loader starts, so a repeated request for the same file is dropped until a
        // result clears loadingFile.
        loadingFile = filename;
        startService(msg);
        if (filename.equals(nextFile)) {
            nextFile = "";
        }
    }

    /**
     * The saver receives only the file name; the map itself goes into the static registry under
     * that name first.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0 || map == null) {
            return;
        }
        // A second save of a file that is still being saved is dropped, even if its map has
        // changed since.
        if (filename.equals(savingFile)) {
            return;
        }
        Intent msg = new Intent(this, AudioCacheSaver.class);
        AudioCacheService.registerMap(filename, map);
        msg.putExtra(EXTRA_FILENAME, filename);
        savingFile = filename;
        // Taken at the start of the save, so changes made while it runs still count as unsaved
        // afterwards.
        saveStartTime = System.currentTimeMillis();
        android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, msg);
    }

    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    final void broadcastLoaded(String filename) {
        Intent msg = new Intent();
        msg.setAction(BROADCAST_LOADED);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(msg);
    }

    final void broadcastCancelled(String filename) {
        Intent msg = new Intent();
        msg.setAction(BROADCAST_CANCELLED);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(msg);
    }

    /**
     * Carries an empty EXTRA_FILE and no message, so a receiver can't tell which file or key
     * failed.
     */
    final void broadcastError() {
        Intent msg = new Intent();
        msg.setAction(BROADCAST_AUDIO_CAHCE_ERROR);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FILE, "");
        broadcaster.sendBroadcast(msg);
    }

    /**
     * Same action as broadcastError, but with the key and a readable message.
     */
    final void broadcastFailure(String key, String message) {
        Intent msg = new Intent();
        msg.setAction(BROADCAST_AUDIO_CAHCE_ERROR);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_ERROR_MESSAGE, message);
        msg.putExtra(EXTRA_FILE, key);
        broadcaster.sendBroadcast(msg);
    }

    final void broadcastDownloaded(String key, String toPath) {
        Intent msg = new Intent();
        msg.setAction(BROADCAST_AUDIO_CACHE_DOWNLOADED);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FROM_URI, key);
        msg.putExtra(EXTRA_TO_PATH, toPath);
        broadcaster.sendBroadcast(msg);
    }

    final void broadcastDeleted(String key, String toPath) {
        Intent msg = new Intent();
        msg.setAction(BROADCAST_AUDIO_CACHE_DELETED);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FROM_URI, key);
        msg.putExtra(EXTRA_TO_PATH, toPath);
        broadcaster.sendBroadcast(msg);
    }

    final boolean isPending(String key) {
        // A null set or a null key counts as not pending.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    public final boolean queueDownload(String key) {
        // Starts a download without overwrite, autoplay or a follow-up PendingIntent.
        return startDownload(key, false, false, null);
    }

    private void addPending(String key) {
        if (pendingDownloads == null) {
            // Created on first use; the handlers set it back to null once its last key is removed.
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    public final void cancelDownload(String key) {
        if (cacheMap == null) {
            return;
        }
        if (key == null || key.length() <= 0) {
            return;
        }
        CacheState state = cacheMap.getState(key);
        // Only QUEUED or DOWNLOADING entries are cancelled. The state changes to CANCELLED only
        // when the downloader's CANCELLED broadcast comes back.
        if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
            String action = DOWNLOADER_ACTION_CANCEL;
            Intent intent = new Intent(action, null, getApplicationContext(), FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, key);
            long timestamp = System.currentTimeMillis();
            intent.putExtra(EXTRA_TIMESTAMP, timestamp);
            // Tags the request with currentFile, as startDownload does for the download itself.
            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
            startService(intent);
        }
    }

    /**
     * Returns false without touching anything when there is no map, the key is empty or the key
     * is not in the cache. An entry with no stored path counts as done.
     */
    public final boolean deleteCachedFile(String key) {
        if (cacheMap == null) {
            return false;
        }
        if (key == null || key.length() <= 0) {
            return false;
        }
        if (!cacheMap.isInCache(key)) {
            return false;
        }
        String filepath = cacheMap.getFilePath(key);
        if (filepath == null || filepath.length() <= 0) {
            return true;
        }
        File file = new File(filepath);
        if (!file.exists()) {
            // An entry whose file is already gone is reset directly, without any broadcast.
            cacheMap.setSaved(key, false);
            cacheMap.setState(key, CacheState.READY);
            return true;
        }

        final String path = filepath;
        final String fromUri = key;
        // The delete runs as an asynchronous task; its listener updates the entry through setSaved
        // and setStatus, which do nothing if cacheMap has been cleared in the meantime.
        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
            @Override
            public void onResult(boolean ok) {
                if (ok) {
                    setSaved(fromUri, false);
                    setStatus(fromUri, CacheState.READY);
                    broadcastDeleted(fromUri, path);
                } else {
                    String msg = getString(R.string.unable_to_delete_file, path);
                    broadcastFailure(fromUri, msg);
                }
            }
        });
        task.execute(filepath);
        return true;
    }

    public final boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A key that is already pending returns true at once, so a repeated request doesn't start
        // a second download.
        if (isPending(key)) {
            return true;
        }

        // Resets the shared builder's content text, which earlier progress updates may have set to
        // a file name.
        Notification myNotification = getNotificationBuilder()
                                            .setContentText("")
                                            .build();

        if (cacheMap == null) {
            return false;
        }
        if (key == null || key.length() <= 0) {
            return false;
        }
        // Without overwrite, an entry whose file still exists is marked READY and reported as
        // already cached; if the file is missing, the method goes on to download it again.
        if (!overwrite && cacheMap.isInCache(key)) {
            String toPath = cacheMap.getFilePath(key);
            File f = new File(toPath);
            if (f.exists()) {
                cacheMap.setState(key, CacheState.READY);
                Intent msg = new Intent();
                msg.setAction(BROADCAST_AUDIO_CACHE_ALREADY);
                msg.addCategory(Intent.CATEGORY_DEFAULT);
                msg.putExtra(EXTRA_FROM_URI, key);
                msg.putExtra(EXTRA_TO_PATH, toPath);
                broadcaster.sendBroadcast(msg);
                return true;
            }
        }

        boolean networkAvailable = NetworkUtils.isOnline();
        // Offline, it returns false with no state, count or notification changed.
        if (!networkAvailable) {
            return false;
        }

        // Only a call that gets past the checks above raises activeDownloads and enters the
        // foreground. Only the result broadcasts bring the count back down.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, myNotification);
        // QUEUED lets cancelDownload reach this entry before the downloader reports DOWNLOADING.
        cacheMap.setState(key, CacheState.QUEUED);
        File dir = new File(cacheMap.getDirectory());
        // The mkdirs result is ignored; a directory that already exists is fine.
        dir.mkdirs();

        String filepath = cacheMap.createFilePath(key);
        // The path is stored in the map before the downloader starts, so getFilePath and isInCache
        // callers see where the file will land.
        cacheMap.setFilePath(key, filepath);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(key));
        intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");

        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        // Tags the download with the current file, which the downloader receiver later compares
        // with currentFile to decide which map owns the result.
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
        long timestamp = System.currentTimeMillis();
        intent.putExtra(EXTRA_TIMESTAMP, timestamp);
        if (autoplayIntent != null) {
            intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        intent.putExtra(EXTRA_OVERWRITE, false);
        ArrayList<String> unacceptableTypes = new ArrayList<>();
        unacceptableTypes.add("text/html");
        intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableTypes);
        startService(intent);
        // Added after the downloader is started; results arrive later as broadcasts, by which
        // point the key is pending.
        addPending(key);
        return true;
    }

    /**
     * Built once and shared by startDownload and the progress updates; it is ongoing, shows no
     * time, and alerts only on its first post.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
                            ;
        }
        return notificationBuilder;
    }

}
