/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * while a cancel request is acted on at once in onStartCommand on the main thread. Each request
 * stores a PlaylistStatus both in a field and in shared preferences, so the static getters can
 * read it from other components, and reports the outcome through local broadcasts. Loaded or
 * expanded playlists go into a static field that EXPAND and SAVE read, so a playlist must first be
 * set by a successful LOAD or by setCurrentPlaylist. The loader and expander fields keep the
 * latest worker objects so that cancel and onDestroy can stop them.
 */
package com.belrato.dangduttopreggaeskaoffline;

import static com.belrato.dangduttopreggaeskaoffline.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.belrato.dangduttopreggaeskaoffline.Playlist.PlaylistExpander;
import com.belrato.dangduttopreggaeskaoffline.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in a service on a separate handler thread.
 */
public class Audio542401_PlaylistManager extends IntentService {
    /**
     * getActionPrefix() returns this prefix plus "PlaylistManager." with a trailing dot, which is not
     * the preferences file name that setStatus and getStatus use.
     */
    private static final String PREFS_PREFIX = "com.belrato.dangduttopreggaeskaoffline.Audio542401.";
    /**
     * Incoming actions are matched by exact string equality in onHandleIntent and onStartCommand,
     * and an intent with any other action is ignored.
     */
    private static final String ACTION_LOAD = "com.belrato.dangduttopreggaeskaoffline.Audio542401.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.belrato.dangduttopreggaeskaoffline.Audio542401.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.belrato.dangduttopreggaeskaoffline.Audio542401.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.belrato.dangduttopreggaeskaoffline.Audio542401.PlaylistManager.action.CANCEL";
    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them;
     * each carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.belrato.dangduttopreggaeskaoffline.Audio542401.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.belrato.dangduttopreggaeskaoffline.Audio542401.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.belrato.dangduttopreggaeskaoffline.Audio542401.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.belrato.dangduttopreggaeskaoffline.Audio542401.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.belrato.dangduttopreggaeskaoffline.Audio542401.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys use a different prefix from the action and broadcast names: they have no
     * "Audio542401." segment.
     */
    private static final String EXTRA_FILENAME = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives each service instance and is shared with the static accessors below;
     * EXPAND and SAVE read it and LOAD and EXPAND replace it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Holds the last value passed to setStatus; broadcasts send its name() as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on each load and each save; onStartCommand and onDestroy read it on the main thread
     * to mark it cancelled.
     */
    private volatile PlaylistLoader loader;
    /**
     * Kept after an EXPAND finishes, so a later LOAD still sees whether it was cancelled.
     */
    private volatile PlaylistExpander expander;
    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread, which clears it
     * when it takes the next request.
     */
    private volatile boolean cancelled;
    /**
     * Set in onCreate, which runs before any intent is handled.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The name is passed to IntentService, which uses it for its worker thread.
     */
    public Audio542401_PlaylistManager() {
        super("Audio542401_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Reset for each request so a cancel aimed at an earlier request does not abort this
            // one.
            cancelled = false;
            if (ACTION_LOAD.equals(action)) {
                setStatus(LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra the limit is one day; createLoadIntent always puts 0, which turns
                // the age check in loadPlaylist off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if ((filename != null) && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked after loading returns. The cancel flag, a cancelled loader, or a
                    // cancelled expander left from an earlier EXPAND all count, and all are
                    // reported as CANCELLED_LOADING.
                    if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // The shared playlist is replaced before the broadcast, so a receiver calling
                    // getCurrentPlaylist gets the new one.
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent(); // Create a new Intent object
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED); // Set the action
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); // Set the category
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING, or still LOADING when the loader reported failure or
                        // cancellation without an exception.
                        Intent broadcastIntent = new Intent(); // Create a new Intent object
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED); // Set the action
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); // Set the category
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else { // Filename not specified correctly.
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);
                // Read once into a local, so a setCurrentPlaylist call during expansion does not
                // change which playlist is expanded.
                final Playlist iPlaylist = currentPlaylist;
                if (iPlaylist == null) {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = iPlaylist.id;
                Playlist playlist = null;
                // Resource ids come from the extras and default to 0 when absent.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                // The descriptions array becomes the third argument of addTracks and the track
                // types array the fourth.
                int authorsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int tagsResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, but savePlaylist then rejects it with
                // ERROR_SAVING.
                boolean save = (!"".equals(saveFilename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                // Checked before any resources are read, so a cancel that arrived in time skips
                // the work.
                if (cancelled) {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (iPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new PlaylistExpander(iPlaylist.id, iPlaylist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] authors = resources.getStringArray(authorsResId);
                            String[] tags = resources.getStringArray(tagsResId);
                            expander.ownerClassName = iPlaylist.ownerClassName;
                            expander.source = iPlaylist.source;
                            expander.shuffleMode = iPlaylist.shuffleMode;
                            expander.repeatMode = iPlaylist.repeatMode;
                            playlist = expander.addTracks(files, titles, authors, tags).build();
                        }
                    }
                }
                // Tested before the result, so a cancel during addTracks or build reports
                // CANCELLED_EXPANDING even if a playlist came back.
                if((expander != null) && (expander.isCancelled())) {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) { // Playlist expanded succesfully
                    setStatus(EXPANDED);
                    // This notification gets the expanded playlist.
                    // currentPlaylist is replaced only below.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent(); // Create a new Intent object
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED); // Set the action
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); // Set the category
                        // Replaced before the broadcast, like the loaded playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Runs after the EXPANDED broadcast; status then moves through SAVING to SAVED
                    // or ERROR_SAVING.
                    if (save) {
                        savePlaylist(playlist, saveFilename);
                    }
                } else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(SAVING);
                // With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // status is volatile, so this main-thread read sees the worker's last setStatus.
        if (status != SAVING) { // Keep the loader running while saving a playlist.
            if ((loader != null) && (loader.isRunning() || loader.isPending())) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status, but only if it is still running or
        // pending.
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns null on loader failure, cancellation, a stale file or an I/O error, and sets STALE,
     * NOT_FOUND or ERROR_LOADING for the last three. Age check example: start 10,000 and timestamp
     * 4,000 give age 6,000; with maxAge 5,000 the result is STALE. A timestamp after start gives a
     * negative age, which is also STALE, and a maxAge of 0 or less skips the check.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so time spent in load does not add to the age.
                final long start = System.currentTimeMillis();
                loader.load(this, filename);
                if ((loader.hasFailed()) || (loader.isCancelled())) {
                    // Returns without changing status, which stays LOADING.
                    return playlist;
                }
                final long age = start - loader.timestamp;
                if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                    setStatus(STALE);
                    return null;
                }
                playlist = loader.readPlaylist(this);
                setStatus(FRESH);
                // AudioService is told about the loaded playlist here, before onHandleIntent
                // stores it and broadcasts.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException fex) {
                setStatus(NOT_FOUND);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(SAVING);
            // The new loader replaces the field, so a cancel or onDestroy during the save acts on
            // this one; onDestroy leaves it alone while status is SAVING.
            loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(SAVED);
                    Intent broadcastIntent = new Intent(); // Create a new Intent object
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED); // Set the action
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); // Set the category
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException ioex) {
                    ioex.printStackTrace();
                    setStatus(ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the field and the stored copy; commit() writes synchronously, so getStatus in
     * another component sees the value once this returns. Mode 0 is MODE_PRIVATE.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PREFS_PREFIX + "PlaylistManager", 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent(); // Create a new Intent object
        broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR); // Set the action
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); // Set the category
        // The status name is always sent; filename and playlist id are added only when non-null.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /*
     * The following static helpers give quick access to the shared playlist and to the status stored in
     * the shared preferences; they do not refer to instance fields.
     */
    public static String getActionPrefix() {
        // Every action and broadcast name above is this prefix followed by "action." or
        // "broadcast.", so callers can build them from it.
        return PREFS_PREFIX + "PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // Sets the shared playlist without touching status or sending a broadcast.
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when nothing has been stored yet.
        PlaylistStatus status = UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_PREFIX + "PlaylistManager", 0);
        if ((preferences != null) && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the stored status, so it gives the last value any instance wrote, even after the
        // service has stopped.
        return getStatus(contextWrapper) == EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as busy here and in isSavingOrExpanding.
        return (status == LOADING) || (status == EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == SAVING) || (status == EXPANDING);
    }

    static Intent createLoadIntent(Context context, String filename) {
        // Only the filename is set; a max age of 0 makes the load accept a file of any age.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio542401_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
}
