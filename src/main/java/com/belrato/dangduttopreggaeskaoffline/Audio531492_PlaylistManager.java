/*
 * Runs playlist work on the IntentService worker thread: a load request reads a playlist file and
 * accepts it only if its timestamp falls within a maximum age, an expand request builds a new
 * playlist that copies the current one's id, name and modes and adds tracks from four string-array
 * resources, and a save request writes the current playlist to a file. Results go out as
 * LocalBroadcastManager broadcasts carrying the filename, playlist id or status, and AudioService
 * is told about loaded and expanded playlists. The current playlist lives in a static field that
 * load and expand replace and that expand and save read, so those two need an earlier successful
 * load or setCurrentPlaylist. Each step records its status both in a field and in shared
 * preferences, and the static query methods read it from there. Cancel requests are caught in
 * onStartCommand on the main thread, so they can flag the running loader or expander instead of
 * waiting in the queue.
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
public class Audio531492_PlaylistManager extends IntentService {
    /**
     * All action and broadcast names share this prefix, which getActionPrefix returns.
     */
    private static final String ACTION_PREFIX = "com.belrato.dangduttopreggaeskaoffline.Audio531492.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Extras use their own prefix, not the action prefix, and the same keys are used on incoming
     * requests and outgoing broadcasts.
     */
    private static final String EXTRA_PREFIX = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Name of the preferences file that holds the last status under the STATUS key; setStatus
     * writes it and getStatus reads it.
     */
    private static final String PREFS_NAME = "com.belrato.dangduttopreggaeskaoffline.Audio531492.PlaylistManager";
    private static final String STATUS = "STATUS";
    /**
     * Static, so the current playlist outlives a single service instance and is read through
     * getCurrentPlaylist.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread and
     * mark or cancel these objects while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent and reset at the start of every handled intent, so a cancel only
     * affects the intent running when it arrives.
     */
    private volatile boolean cancelled = false;
    /**
     * In-memory copy of the last status, read by broadcastError, the not-loaded broadcast and
     * onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Audio531492_PlaylistManager() {
        super("Audio531492_PlaylistManager");
    }

    /**
     * Passes a max age of 0, which loadPlaylist treats as no age limit, so this request accepts a
     * file of any age; without the extra, onHandleIntent would use 24 hours.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio531492_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    /**
     * Returns the playlist only when the loader finished without being cancelled or failing and
     * the file is fresh enough. Otherwise it returns null with status STALE, NOT_FOUND or
     * ERROR_LOADING, or leaves the caller's LOADING status in place when the loader was cancelled
     * or failed.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        long now = 0;
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            try {
                // The time is taken before the read, so the age is measured from when loading
                // began.
                now = System.currentTimeMillis();
                fileLoader.load(this, filename);
                if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
                    // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now,
                    // age exceeds the limit and the file is rejected as STALE. A timestamp later
                    // than now gives a negative age and is rejected too.
                    long age = now - fileLoader.timestamp;
                    // A maxAgeMillis of zero or less skips the age check entirely.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = fileLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified before onHandleIntent checks for a cancel, so
                        // it can receive a playlist even when the request then reports
                        // CANCELLED_LOADING.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // for a missing file to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status stored by setStatus, so it shows the last recorded state even when no
     * service instance is running. Returns UNKNOWN when nothing has been stored, and otherwise
     * converts the stored name back to the enum with valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, 0);
        if (sharedPrefs != null) {
            String statusStr;
            if (sharedPrefs.contains(STATUS)) {
                statusStr = sharedPrefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusStr);
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Replaces the playlist that expand and save act on, with no broadcast or status change.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the write and goes straight to
     * ERROR_SAVING with an error broadcast. On success it sets SAVED and broadcasts the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean ok = true;

        if (playlist == null || filename == null || "".equals(filename)) {
            ok = false;
        }
        if (ok) {
            // SAVING is stored before the write so isSavingOrExpanding reports it. onDestroy also leaves the
            // loader alone while this status is set.
            setStatus(PlaylistStatus.SAVING);
            // The loader wrapping the playlist is kept in the shared field, so a cancel intent
            // arriving during the write can mark it.
            fileLoader = new Playlist.PlaylistLoader(playlist);
            if (fileLoader == null) {
                return;
            }
            try {
                fileLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
            }
            catch (IOException e) {
                e.printStackTrace();
                ok = false;
            }
        }
        // Both the validation failure and an IOException from the write end up here.
        if (!ok) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // broadcastError reads the status field, so ERROR_SAVING has to be set before this
            // call.
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The status is kept in memory and in preferences. commit writes synchronously, so
        // getStatus sees the new value as soon as this returns.
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, 0);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                // The enum name is stored as a string, and getStatus turns it back into the enum.
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field as EXTRA_STATUS, so callers set the failing status first.
     * Filename and playlist id are added only when they are non-null.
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
        return loadedPlaylist;
    }

    /**
     * These three checks read the stored status rather than the field, so they report the last
     * status written, whichever service instance wrote it.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean isExpanding = (getStatus(context) == PlaylistStatus.EXPANDING);
        return isExpanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        boolean isLoading = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
        return isLoading;
    }

    /**
     * EXPANDING counts as saving here as well, which fits with an expand request being able to end
     * with a save.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        boolean isSaving = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
        return isSaving;
    }

    @Override
    public void onCreate() { 
        super.onCreate();
        // Every broadcast goes through this manager, so the handler methods rely on onCreate
        // having run first.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. A pending or running load is cancelled by setting
        // its state directly, while the expander is cancelled through its own method.
        if (status != PlaylistStatus.SAVING && fileLoader != null &&
                (fileLoader.isPending() || fileLoader.isRunning())) {
            fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     *               This may be null if the service is being restarted after
     *               its process has gone away; see
     *               {@link android.app.Service#onStartCommand}
     *               for details.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; /* 24 hours */
        if (intent != null) {
            final String action = intent.getAction();
            // Clears any cancel flag left over from an earlier request before this one starts.
            cancelled = false;
            if (ACTION_LOAD.equals(action)) {
                String filename = null;
                Playlist playlist = null;
                // LOADING is recorded before the filename is checked, so isLoadingOrExpanding
                // reports true even for a request that fails validation.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(
                        EXTRA_FILENAME);
                // When the extra is absent the age limit defaults to 24 hours; createLoadIntent
                // always sends 0, which turns the check off.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                boolean ok = true;
                if (filename == null || "".equals(filename)) {
                    ok = false;
                }
                if (ok)  {
                    playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Any of the three cancel signals turns the result into CANCELLED_LOADING with
                    // an error broadcast, even if a playlist was read.
                    if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent outgoingIntent = new Intent();
                            outgoingIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before building the broadcast so receivers calling
                            // getCurrentPlaylist get the new playlist.
                            loadedPlaylist = playlist;
                            outgoingIntent.putExtra(EXTRA_FILENAME, filename);
                            outgoingIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(outgoingIntent);
                        }
                    } else {
                        // Reached when the file was stale, missing or unreadable, or the loader
                        // failed. EXTRA_STATUS tells these cases apart, and it is still LOADING
                        // when the loader failed without throwing.
                        Intent outgoingIntent = new Intent();
                        outgoingIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        outgoingIntent.putExtra(EXTRA_STATUS, status.name());
                        outgoingIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(outgoingIntent);
                    }
                } else {
                    // Reached only when the filename is null or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding needs loadedPlaylist. Without it the request fails at once with
                // ERROR_EXPANDING and a broadcast that has neither filename nor id.
                setStatus(PlaylistStatus.EXPANDING);
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                String filename;
                String playlistId = null;
                Playlist inPlaylist = loadedPlaylist;
                Playlist outPlaylist;
                if (inPlaylist != null) {
                    playlistId = inPlaylist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Each resource id defaults to 0 when its extra is missing and is passed as is to
                // getStringArray.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename does not, so with the flag
                // set savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = ("".equals(filename)) ? false :
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Resources res = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inPlaylist.id);
                    return;
                } else if (inPlaylist != null) {
                    res = getResources();
                }
                if (res != null) {
                    // Copies the current playlist's id, name, owner class, source, shuffle mode
                    // and repeat mode into the expander before any tracks are added.
                    expander = new Playlist.PlaylistExpander(inPlaylist.id, inPlaylist.name);
                    if (expander != null) {
                        expander.ownerClassName = inPlaylist.ownerClassName;
                        expander.source = inPlaylist.source;
                        expander.shuffleMode = inPlaylist.shuffleMode;
                        expander.repeatMode = inPlaylist.repeatMode;
                        String[] filePathArray = null;
                        String[] titleArray = null;
                        String[] descriptionArray = null;
                        String[] trackTypesArray = null;
                        filePathArray = res.getStringArray(filesResId);
                        titleArray = res.getStringArray(titlesResId);
                        descriptionArray = res.getStringArray(descriptionsResId);
                        trackTypesArray = res.getStringArray(trackTypesResId);
                        // The four arrays go to addTracks in this order, and build produces the
                        // playlist that replaces the current one.
                        outPlaylist = expander.addTracks(filePathArray, titleArray, descriptionArray, trackTypesArray).build();
                    } else {
                        outPlaylist = null;
                    }
                } else {
                    outPlaylist = null;
                }
                // The cancel check comes first, so a cancelled expander reports
                // CANCELLED_EXPANDING even if build returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,playlistId);
                } else if (outPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified before loadedPlaylist is replaced and before the
                    // expanded broadcast goes out.
                    AudioService.onPlaylistExpanded(outPlaylist);
                    if (outPlaylist != null) {
                        Intent outgoingIntent = new Intent();
                        outgoingIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before building the broadcast, so getCurrentPlaylist returns the
                        // expanded playlist.
                        loadedPlaylist = outPlaylist;
                        outgoingIntent.putExtra(EXTRA_PLAYLIST_ID, outPlaylist.id);
                        broadcastManager.sendBroadcast(outgoingIntent);
                    }
                    // The save runs after the expanded broadcast, and savePlaylist replaces
                    // EXPANDED with SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(outPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                String filename = null;
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever loadedPlaylist holds at this moment; if it is null, the result is
                // ERROR_SAVING with an error broadcast.
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) { 
        // Runs on the main thread before the intent is queued, so a cancel reaches the work in
        // progress instead of waiting behind it. The cancel intent is still passed on and does
        // nothing once it reaches onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (fileLoader != null) {
                fileLoader.state =  Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the service to stop once the cancel flags are set, and onDestroy then repeats
            // the cancel on a loader or expander that is still pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId); 
    }
}
