/*
 * Runs playlist work on the single worker thread of an IntentService: a load intent reads a saved
 * playlist file and checks its age, an expand intent builds a larger playlist from four
 * string-array resources on top of the current one, and a save intent writes the current playlist
 * to a file. Each step records a PlaylistStatus both in the instance and in private
 * SharedPreferences, so the static status helpers can answer from any component, and reports the
 * result through local broadcasts. The loaded or expanded playlist is kept in a static field that
 * expand and save later read. A cancel intent is acted on in onStartCommand, on the main thread,
 * by flagging the running loader and expander.
 */
package com.belrato.dangduttopreggaeskaoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {

    /**
     * Used both as the SharedPreferences file name for the persisted status and as the base of the
     * broadcast and action names below.
     */
    private static final String PACKAGE_PREFIX = "com.belrato.dangduttopreggaeskaoffline.Audio542399.PlaylistManager";
    public static final String PACKAGE_PREFS_PREFIX = PACKAGE_PREFIX + ".";
    public static final String EXTRA_PREFIX = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.";
    public static final String BROADCAST_PREFIX = PACKAGE_PREFIX + ".broadcast.";
    public static final String ACTION_PREFIX = PACKAGE_PREFIX + ".action.";

    public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Static, so it outlives one service instance; set after a successful load or expansion or
     * through setCurrentPlaylist, and read by expand and save, which therefore need one of those
     * to have happened first.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
     * objects while onHandleIntent is using them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status set; broadcasts report this copy in EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;
    public PlaylistManager() {
        super("Audio542399_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, so a load started with this
     * intent accepts a saved file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null in every failure case: if the loader reports cancelled or failed the status is
     * left as LOADING, a too-old file gives STALE, a missing file NOT_FOUND and other I/O errors
     * ERROR_LOADING. On success it sets FRESH and hands the playlist to AudioService before
     * onHandleIntent publishes it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return playlist;
        try {
            // Taken before the load, so the time spent reading the file does not count toward the
            // age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) return playlist;
            long timestamp = loader.timestamp;
            // Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms before now, the
            // age exceeds the limit and the playlist is STALE; a timestamp later than now gives a
            // negative age, which is also STALE.
            long age = now - timestamp;
            // A non-positive max age accepts a playlist of any age
            if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the value that setStatus persisted, so it works from any component with a Context;
     * UNKNOWN when nothing is stored, and valueOf throws IllegalArgumentException if the stored
     * text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(PACKAGE_PREFIX, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return PACKAGE_PREFS_PREFIX;
    }

    /**
     * Lets other components supply the playlist that later expand and save intents work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast. Otherwise the playlist is written through a loader wrapping it; success sets
     * SAVED and broadcasts the filename, an IOException sets ERROR_SAVING. The loader is stored in
     * the field so a cancel can reach it, while onDestroy leaves it alone as long as the status is
     * SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // Keeps the status in memory and persists it so other components can query it
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs =
                getSharedPreferences(PACKAGE_PREFIX, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the status is stored before this method returns.
                editor.commit();
            }
        }
    }

    /**
     * Carries the current in-memory status so receivers can tell which failure or cancellation
     * occurred; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers see the last status persisted by setStatus from any instance, not only the
     * in-memory field of a running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistManager.getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistManager.getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before onHandleIntent runs, since every result path broadcasts through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop unfinished work, except a save in progress
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled whether or not a save is in progress.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time in arrival order, so a load, expand and save
     * queued in that order each see the currentPlaylist left by the one before.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Reset for each intent so a cancel aimed at earlier work does not stop this one;
            // onStartCommand may set it again while this intent runs.
            cancelled = false;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default when the extra is absent: 24*60*60*1000 = 86,400,000 ms, one day.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                // Cancellation takes precedence over any result.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent intent1 = new Intent();
                        intent1.setAction(BROADCAST_PLAYLIST_LOADED);
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);
                        // Published only after loadPlaylist has already passed the playlist to
                        // AudioService.
                        currentPlaylist = playlist;
                        intent1.putExtra(EXTRA_FILENAME, filename);
                        intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(intent1);
                    }
                } else {
                    // The status sent here tells why nothing was loaded, such as STALE, NOT_FOUND
                    // or ERROR_LOADING.
                    Intent intent1 = new Intent();
                    intent1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intent1.addCategory(Intent.CATEGORY_DEFAULT);
                    intent1.putExtra(EXTRA_STATUS, status.name());
                    intent1.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent1);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Builds on the playlist from the last load, expansion or setCurrentPlaylist;
                // without one the expansion fails with ERROR_EXPANDING.
                Playlist playlist = PlaylistManager.currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expandedPlaylist = null;

                String playlistId = playlist.id;
                // Each id names a string-array resource; all four arrays are handed to addTracks
                // together, so callers supply all four.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A null filename passes this test; savePlaylist then rejects it with ERROR_SAVING
                // after the expansion has already succeeded.
                boolean savePlaylist = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Catches a cancel that arrived after this intent began but before the expander
                // exists.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            final String[] files =
                                    resources.getStringArray(filesResId);
                            final String[] titles =
                                    resources.getStringArray(titlesResId);
                            final String[] descriptions =
                                    resources.getStringArray(descriptionsResId);
                            final String[] trackTypes =
                                    resources.getStringArray(trackTypesResId);
                            // Copies owner, source, shuffle and repeat settings so the expanded
                            // playlist keeps those of the current one.
                            expander.ownerClassName = playlist.ownerClassName;
                            expander.source = playlist.source;
                            expander.shuffleMode = playlist.shuffleMode;
                            expander.repeatMode = playlist.repeatMode;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked before the result, so a cancel during expansion wins even when a
                // playlist was built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist before it replaces
                    // currentPlaylist and the broadcast goes out.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent intent1 = new Intent();
                        intent1.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        intent1.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(intent1);
                    }

                    // Runs after the expanded broadcast, so receivers see EXPANDED first; the
                    // status then moves on to SAVED or ERROR_SAVING.
                    if (savePlaylist) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; if it is null the save ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the loader and
     * expander while onHandleIntent is still busy; the cancel intent is still passed to super and
     * queued like any other.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which also cancels a loader or expander
                // that is still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
