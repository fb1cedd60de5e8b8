/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. A load reads a saved playlist file and, if it is
 * recent enough, makes it the static current playlist. An expand builds a new playlist from four
 * resource string arrays plus the current playlist's settings, and a save writes the current
 * playlist to a file. Every step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so static helpers can query progress from any context. Cancel requests are
 * caught in onStartCommand on the main thread, where they flag the running loader or expander and
 * stop the service.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio542406_PlaylistManager extends IntentService {
    /**
     * Obtained in onCreate; every result and error broadcast goes through it.
     */
    private LocalBroadcastManager localBroadcaster;
    /**
     * Last status passed to setStatus, which also writes it to SharedPreferences. It is volatile
     * because onDestroy and onStartCommand read it on the main thread while onHandleIntent writes
     * it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set true by a cancel in onStartCommand and cleared when each intent starts, so a cancel that
     * arrives before the next intent is dequeued is reset when that intent begins.
     */
    private volatile boolean cancelled;
    /**
     * Loader for the current load or save, kept in a field so onStartCommand and onDestroy can
     * mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Expander from the latest expand request; it can be cancelled from the main thread in the
     * same way.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so the playlist from the last successful load or expand outlives this service
     * instance and is what the save and expand actions work on.
     */
    private static Playlist currentPlaylist;

    public Audio542406_PlaylistManager() {
        super("Audio542406_PlaylistManager");
    }

    /**
     * Builds an explicit load intent with max age 0, which loadPlaylist treats as no age limit, so
     * the file loads whatever its timestamp. Leaving the extra out would apply the 24-hour default
     * instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio542406_PlaylistManager.ACTION_LOAD,
                null, context, Audio542406_PlaylistManager.class);
        intent.putExtra(Audio542406_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra( Audio542406_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                (long) 0);
        return intent;
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the file
     * passes the age check; otherwise returns null. On a loader cancel or failure no status is set
     * here, so the caller's LOADING status remains.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;


        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The time is taken before load, so age is measured from when the request started,
                // not from when reading finished.
                long currentTime = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long playlistAge = currentTime - playlistFile.timestamp;
                    // A maxAge of 0 or less disables the check; otherwise the age must lie between
                    // 0 and maxAge. With the 86,400,000 ms default, a file stamped 2 hours earlier
                    // (age 7,200,000) is FRESH, one stamped 25 hours earlier is STALE, and a
                    // future timestamp (negative age) is STALE too.
                    if (maxAge <= 0 || !(playlistAge < 0 || playlistAge > maxAge)) {
                        playlist = playlistFile.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent stores it
                        // as current and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException and is caught first, so a
                // missing file is reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so any component can call this without a reference
     * to the running service; it returns UNKNOWN if nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = cw
                .getSharedPreferences(SHARED_PREF_KEY, MODE_PRIVATE);
        if (prefs != null && prefs.contains(Audio542406_PlaylistManager.STATUS)) {
            // valueOf expects the exact enum name that setStatus writes with name().
            status = PlaylistStatus.valueOf(prefs.getString(Audio542406_PlaylistManager.STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static final String ACTION_PREFIX = "com.belrato.dangduttopreggaeskaoffline.Audio542406.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
            + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
            + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX
            + "broadcast.ERROR";

    // Extras use a prefix without the "Audio542406" part.
    private static final String EXTRA_PREFIX = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX
            + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
            + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
            + "extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
            + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
            + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
            + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
            + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
            + "extra.SAVE_AFTER_EXPANDING";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; applied when a load intent lacks the max-age
     * extra.
     */
    public final static long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Name of the private preferences file holding the status under the STATUS key.
     */
    public final static String SHARED_PREF_KEY = "com.belrato.dangduttopreggaeskaoffline.Audio542406.PlaylistManager";
    private final static String STATUS = "STATUS";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist( Playlist currentPlaylist) {
        Audio542406_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Success sets SAVED, broadcasts the file name and returns early to skip the error path. A
     * null playlist, a null or empty file name, or an IOException all fall through to ERROR_SAVING
     * and an error broadcast.
     */
    private void savePlaylist(Playlist playlist,
                              String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);

            // Writing goes through a loader built around the playlist. Storing it in playlistFile
            // lets a cancel from onStartCommand reach it, but onDestroy leaves it alone while the
            // status is SAVING.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(Audio542406_PlaylistManager.EXTRA_FILENAME, fileName);
                    localBroadcaster.sendBroadcast(intent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * commit() writes synchronously, so by the time this returns, getStatus in another component
     * sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREF_KEY,
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(Audio542406_PlaylistManager.STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends BROADCAST_ERROR carrying the current status name, so the status must be set first;
     * each error path calls setStatus and then this. File name and playlist id are added only when
     * non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audio542406_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio542406_PlaylistManager.EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(Audio542406_PlaylistManager.EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(Audio542406_PlaylistManager.EXTRA_PLAYLIST_ID,
                    playlistId);
        }
        localBroadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they reflect the last
     * state any instance of the service recorded.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return (getStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtain a reference to the local broadcast manager.
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Marks a busy loader cancelled unless a save is in progress, and cancels a busy expander, so
     * work still running on the worker thread can notice it and stop.
     */
    @Override
    public void onDestroy() {

        // If we are stopped while the loader is still busy and it is not saving,
        // cancel it right away.
        if (status != PlaylistStatus.SAVING && playlistFile != null
                && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time. Each branch first sets an
     * in-progress status, then ends with a final status and a broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            cancelled = false;
            if (Audio542406_PlaylistManager.ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent
                        .getStringExtra(Audio542406_PlaylistManager.EXTRA_FILENAME);
                long maxAge = intent
                        .getLongExtra(
                                Audio542406_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                                Audio542406_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
                // An absent or empty file name fails at once, without creating a loader.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // The result counts only if no cancel arrived. The cancelled flag, the
                    // loader's own state and any expander left in the field are all checked;
                    // otherwise the load ends as CANCELLED_LOADING.
                    if (!cancelled
                            && (playlistFile == null || !playlistFile
                            .isCancelled())
                            && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        // A null result covers NOT_FOUND, STALE, ERROR_LOADING and a failed
                        // loader. The broadcast carries the status so receivers can tell these
                        // apart.
                        if (playlist == null) {
                            Intent outIntent = new Intent();
                            outIntent
                                    .setAction(Audio542406_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            outIntent.putExtra(
                                    Audio542406_PlaylistManager.EXTRA_STATUS,
                                    status.name());
                            outIntent.putExtra(
                                    Audio542406_PlaylistManager.EXTRA_FILENAME,
                                    fileName);
                            localBroadcaster.sendBroadcast(outIntent);
                        } else {
                            // The playlist is stored as current before broadcasting, so receivers
                            // that call getCurrentPlaylist already see it.
                            setCurrentPlaylist( playlist);
                            Intent outIntent = new Intent();
                            outIntent
                                    .setAction(Audio542406_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            outIntent.putExtra(
                                    Audio542406_PlaylistManager.EXTRA_FILENAME,
                                    fileName);
                            outIntent
                                    .putExtra(
                                            Audio542406_PlaylistManager.EXTRA_PLAYLIST_ID,
                                            playlist.id);
                            localBroadcaster.sendBroadcast(outIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                }
            } else if (Audio542406_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpanding = false;
                Playlist playlist = null;
                // Expansion needs a current playlist from an earlier load or expand. Without one
                // it ends at ERROR_EXPANDING, with neither file name nor id in the broadcast.
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    final String currentPlaylistId = currentPlaylist.id;

                    // Each resource id defaults to 0 when its extra is absent.
                    int filesResId = intent
                            .getIntExtra(
                                    Audio542406_PlaylistManager.EXTRA_FILES_RES_ID,
                                    0);
                    int namesResId = intent
                            .getIntExtra(
                                    Audio542406_PlaylistManager.EXTRA_TITLES_RES_ID,
                                    0);
                    int descriptionsResId = intent
                            .getIntExtra(
                                    Audio542406_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                                    0);
                    int trackTypesResId = intent
                            .getIntExtra(
                                    Audio542406_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                                    0);
                    String fileName = intent
                            .getStringExtra(Audio542406_PlaylistManager.EXTRA_FILENAME);
                    // The save flag is read for any name except the empty string, including null.
                    // A null name then reaches savePlaylist, which rejects it with ERROR_SAVING.
                    if (!"".equals(fileName)) {
                        saveAfterExpanding = intent
                                .getBooleanExtra(
                                        Audio542406_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
                                        false);
                    }
                    // A cancel that arrived while the extras were being read stops the request
                    // here, before any resources are loaded.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        if (currentPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander starts with the current id and name, and the
                                // assignments after the array reads copy owner class, source,
                                // shuffle and repeat mode, so the built playlist keeps these
                                // settings.
                                playlistExpander = new Playlist.PlaylistExpander(
                                        currentPlaylist.id,
                                        currentPlaylist.name);
                                if (playlistExpander != null) {
                                    String[] tracks = resources
                                            .getStringArray(filesResId);
                                    String[] titles = resources
                                            .getStringArray(namesResId);
                                    String[] descriptions = resources
                                            .getStringArray(descriptionsResId);
                                    String[] trackTypes = resources
                                            .getStringArray(trackTypesResId);
                                    playlistExpander.ownerClassName = currentPlaylist.ownerClassName;
                                    playlistExpander.source = currentPlaylist.source;
                                    playlistExpander.shuffleMode = currentPlaylist.shuffleMode;
                                    playlistExpander.repeatMode = currentPlaylist.repeatMode;
                                    playlist = playlistExpander.addTracks(
                                            tracks, titles, descriptions,
                                            trackTypes).build();
                                }
                            }
                        }
                    }
                    // The expander may have been cancelled from onStartCommand or onDestroy during
                    // the build; that outcome takes precedence over a built playlist.
                    if (playlistExpander != null
                            && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,
                                currentPlaylistId);
                    } else {
                        if (playlist == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, currentPlaylistId);
                        } else {
                            // The success order is: status EXPANDED, AudioService notified,
                            // current playlist replaced, broadcast with the new id, then an
                            // optional save that sets its own SAVING and SAVED statuses.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent outIntent = new Intent();
                                outIntent
                                        .setAction(Audio542406_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                                outIntent
                                        .addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist( playlist);
                                outIntent
                                        .putExtra(
                                                Audio542406_PlaylistManager.EXTRA_PLAYLIST_ID,
                                                playlist.id);
                                localBroadcaster.sendBroadcast(outIntent);
                            }
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, fileName);
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (Audio542406_PlaylistManager.ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; if none has been loaded or expanded,
                // savePlaylist gets null and reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent
                        .getStringExtra(Audio542406_PlaylistManager.EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), fileName);
            } else if (Audio542406_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread when the intent is delivered, before super queues it for
     * onHandleIntent, so a cancel can reach the work the worker thread is doing right now.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle cancellation requests ASAP, and try to cancel any loading operating that is underway
        // immediately.
        if (intent != null) {
            String action = intent.getAction();
            if (Audio542406_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // The volatile flag and the loader state are set directly; the worker checks them
                // after loading returns and after the expansion is built.
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the cancellation for any
                // loader or expander that is still busy.
                stopSelf();
            }
        }
        // super still queues the cancel intent, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
