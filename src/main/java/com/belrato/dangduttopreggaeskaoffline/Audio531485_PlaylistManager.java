/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * with onHandleIntent choosing the task from the intent's action. Results pass through the static
 * loadedPlaylist: a load or expand stores into it, and expand and save read from it, so a playlist
 * must be loaded or set through setCurrentPlaylist before expanding or saving. Every step writes
 * its status through setStatus into shared preferences, where the static getStatus and is… helpers
 * read it from any component. Outcomes go out as local broadcasts. Cancel requests are caught in
 * onStartCommand on the main thread and reach the worker through volatile fields.
 */
package com.belrato.dangduttopreggaeskaoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.belrato.dangduttopreggaeskaoffline.Playlist.PlaylistExpander;
import com.belrato.dangduttopreggaeskaoffline.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results as local broadcasts.
 */
public class Audio531485_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance and is shared with callers; a successful load
     * or expand replaces it, and expand and save use it as their input.
     */
    private static Playlist loadedPlaylist;

    /**
     * The expander, loader, status and cancelled fields are volatile because onStartCommand and
     * onDestroy read or change them on the main thread while onHandleIntent runs on the worker
     * thread.
     */
    private volatile PlaylistExpander expander;
    private volatile PlaylistLoader loader;
    /**
     * Mirrors the last value given to setStatus; broadcastError and the not-loaded broadcast copy
     * its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request and cleared at the start of each handled intent, so a cancel only
     * affects the task that is running when it arrives.
     */
    private volatile boolean cancelled;
    /**
     * Only assigned in onCreate, and every broadcast goes through it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Incoming actions; each starts with the getActionPrefix string.
     */
    private static final String ACTION_LOAD =
            "com.belrato.dangduttopreggaeskaoffline.Audio531485.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.belrato.dangduttopreggaeskaoffline.Audio531485.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.belrato.dangduttopreggaeskaoffline.Audio531485.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.belrato.dangduttopreggaeskaoffline.Audio531485.PlaylistManager.action.CANCEL";

    public static final String EXTRA_FILENAME =
            "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID =
            "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =
            "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Used as the shared preferences file name, with KEY_STATUS as the one key stored in it.
     */
    private static final String PACKAGE_NAME =
            "com.belrato.dangduttopreggaeskaoffline.Audio531485.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Outgoing broadcast actions, sharing the same prefix, so a receiver can tell them apart from
     * the incoming ones only by the suffix.
     */
    private static final String ACTION_LOADED =
            "com.belrato.dangduttopreggaeskaoffline.Audio531485.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_NOT_LOADED =
            "com.belrato.dangduttopreggaeskaoffline.Audio531485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_SAVED =
            "com.belrato.dangduttopreggaeskaoffline.Audio531485.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_EXPANDED =
            "com.belrato.dangduttopreggaeskaoffline.Audio531485.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_ERROR =
            "com.belrato.dangduttopreggaeskaoffline.Audio531485.PlaylistManager.broadcast.ERROR";
    static final String EXTRA_PLAYLIST_ID
            = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS =
            "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.STATUS";

    /**
     * Creates an intent that makes this service load the named playlist file.
     * If the service is already performing a task this action will be queued.
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent, so the system delivers it to this service class and it joins the
        // IntentService queue.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio531485_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        // load the playlist even if it's stale
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Loads the playlist from the named file synchronously then returns it.
     * @param filename
     * @return the loaded playlist, or null on error.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // The new loader is also kept in the field so that onStartCommand and onDestroy can cancel
        // it while load() blocks.
        PlaylistLoader loader = null;
        Playlist playlist = null;
        this.loader = loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load so the age covers the file's timestamp up to the
                // start of the request.
                long loaderCreated = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed loader sets no status here and returns null, leaving the
                // status as the caller set it.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: timestamp 1000 and loaderCreated 5000 give age 4000; with maxAge
                    // 3000 the result is STALE and null, while maxAge 0 skips the check and reads
                    // the playlist. A negative age is rejected whenever maxAge is positive.
                    long age = loaderCreated - loader.timestamp;
                    if (maxAge <= 0L || age >= 0L && age <= maxAge) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent stores it
                        // in loadedPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught ahead of IOException because FileNotFoundException is its subclass,
                // giving a missing file its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the playlist loading status from shared preferences.
     * @param context - used to access shared preferences
     * @return the current status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Static and context-based, so any component can query the status without a running
        // service; with no stored key the result is UNKNOWN.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PACKAGE_NAME,
                MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(KEY_STATUS)) {
                // The stored string is a constant name written by setStatus; valueOf throws
                // IllegalArgumentException for any string that is not one.
                status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * @return the prefix of this service's intent actions
     */
    public static String getActionPrefix() {
        // Matches the start of every ACTION_ constant, so receivers can filter on it.
        return "com.belrato.dangduttopreggaeskaoffline.Audio531485.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // Lets other code supply the playlist that later expand and save requests work on.
        Audio531485_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * Saves the playlist to the named file synchronously in a background
     * service thread.
     * @param filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename still ends in an error broadcast; broadcastError leaves out the
        // filename extra when it is null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Set before the loader is created, so onDestroy sees SAVING and leaves this loader
        // running.
        setStatus(PlaylistStatus.SAVING);

        // Save the loaded playlist
        loader = new PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent msgIntent = new Intent();
                msgIntent.setAction(ACTION_SAVED);
                msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                msgIntent.putExtra(EXTRA_FILENAME, filename);
                // The saved broadcast carries only the filename, not the playlist id.
                broadcastManager.sendBroadcast(msgIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the field first, because broadcastError reads it. Then persists the status with a
     * blocking commit(), so that getStatus in other components sees it at once.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PACKAGE_NAME,
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field for EXTRA_STATUS, so every caller calls setStatus first; null
     * filename or id extras are left out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent msgIntent = new Intent();
        msgIntent.setAction(ACTION_ERROR);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            msgIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(msgIntent);
    }

    static Playlist getCurrentPlaylist() {
        // Returns whatever was last stored, which may be null before any load.
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        // Goes through the persisted status rather than the field, so it also answers correctly
        // from other components.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSavingOrExpanding, because an expand can end
     * with a save.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here and also as saving in isSavingOrExpanding, because an
        // expand can end with a save.
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    public Audio531485_PlaylistManager() {
        // Names the worker thread that onHandleIntent runs on.
        super("Audio531485_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since onCreate runs before onStartCommand.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone, so a save is not cut off; a pending
        // or running loader is otherwise cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // The expander is stopped through its own cancel(), unlike the loader.
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        if (intent != null) {
            final String action = intent.getAction();
            // Clears a cancel left over from an earlier task before this one starts.
            cancelled = false;
            if (ACTION_LOAD.equals(action)) {
                // Set before anything else so that isLoadingOrExpanding is true for the whole load, including
                // the empty-filename error path.
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // Reached with the status already LOADING; a missing filename becomes
                // ERROR_LOADING.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);
                    // The task counts as cancelled if the service flag, the loader's state or the
                    // expander's state shows it, and a cancellation is reported even when a
                    // playlist was returned.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // The FRESH status was already set inside loadPlaylist.
                        if (playlist != null) {
                            // send an intent confirming successful load
                            if (playlist != null) {
                                Intent msgIntent = new Intent();
                                msgIntent.setAction(ACTION_LOADED);
                                msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast so that receivers can read it
                                // through getCurrentPlaylist.
                                loadedPlaylist = playlist;
                                msgIntent.putExtra(EXTRA_FILENAME, filename);
                                msgIntent.putExtra(EXTRA_PLAYLIST_ID,
                                        playlist.id);
                                broadcastManager.sendBroadcast(msgIntent);
                            }
                        } else {
                            // A null playlist without cancellation sends NOT_LOADED; EXTRA_STATUS
                            // then holds the reason set in loadPlaylist, such as STALE, NOT_FOUND
                            // or ERROR_LOADING.
                            Intent msgIntent = new Intent();
                            msgIntent.setAction(ACTION_NOT_LOADED);
                            msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            msgIntent.putExtra(EXTRA_STATUS, status.name());
                            msgIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(msgIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Set before anything else, so isExpanding is true for the whole task, including
                // the error paths below.
                setStatus(PlaylistStatus.EXPANDING);
                // Read into a local once, so a setCurrentPlaylist call from another thread does
                // not change the source partway through.
                Playlist srcPlaylist = loadedPlaylist;
                if (srcPlaylist != null) {
                    String playlistId = srcPlaylist.id;
                    // Each id must name a string-array resource; the four arrays are passed
                    // together to addTracks.
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // Example: an empty filename makes saveAfter false even when the extra is
                    // true; a null filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfter = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                    false);

                    // A cancel that arrived before any work started ends the task at once.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcPlaylist.id);
                        return;
                    } else {
                        if (srcPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Kept in the field so that a cancel request or onDestroy can
                                // reach the expander while addTracks runs.
                                expander = new PlaylistExpander(
                                        srcPlaylist.id,
                                        srcPlaylist.name);
                                if (expander != null) {
                                    String[] files =
                                            resources.getStringArray(filesResId);
                                    String[] titles =
                                            resources.getStringArray(titlesResId);
                                    String[] descriptions =
                                            resources.getStringArray(descriptionsResId);
                                    String[] trackTypes =
                                            resources.getStringArray(trackTypesResId);
                                    // Copies the owner, source, shuffle and repeat settings so the
                                    // expanded playlist keeps those of the one it replaces.
                                    expander.ownerClassName = srcPlaylist.ownerClassName;
                                    expander.source = srcPlaylist.source;
                                    expander.shuffleMode = srcPlaylist.shuffleMode;
                                    expander.repeatMode = srcPlaylist.repeatMode;
                                    playlist = expander.addTracks(files, titles,
                                            descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Checked after the build as well, because a cancel can land while the tracks
                    // are added.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcPlaylist.id);
                    } else {
                        if (playlist != null) {
                            // The order is status, then AudioService, then broadcast, then the
                            // optional save, so the status moves EXPANDED, SAVING, and then SAVED
                            // or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService receives the expanded playlist, which becomes loadedPlaylist
                            // only afterwards.
                            AudioService.onPlaylistExpanded(playlist);

                            // send an intent confirming successful expansion
                            if (playlist != null) {
                                Intent msgIntent = new Intent();
                                msgIntent.setAction(ACTION_EXPANDED);
                                msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before the broadcast so that receivers reading
                                // getCurrentPlaylist get the expanded playlist.
                                loadedPlaylist = playlist;
                                msgIntent.putExtra(EXTRA_PLAYLIST_ID,
                                        playlist.id);
                                broadcastManager.sendBroadcast(msgIntent);
                            }
                            if (saveAfter) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            // Reached when the build returned null or no Resources were available.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // No playlist was loaded or set, so there is nothing to expand and the error
                    // carries no id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever loadedPlaylist holds at this moment, which may be the result of
                // an earlier expand.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect at once
        // instead of waiting behind the running task.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service brings onDestroy, which cancels the loader and expander
                // again if they are still pending or running.
                stopSelf();
            }
        }
        // Every intent, including a cancel, is still passed on to the queue; a cancel then reaches
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
