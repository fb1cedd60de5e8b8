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
 * This is an IntentService which performs loading, saving and expanding playlists in the background.
 *
 */
public class Audio542392_PlaylistManager extends IntentService {

    /**
     * This is the action used by an Intent to load a playlist.
     */
    public final static String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    /**
     * This is the action used by an Intent to expand a playlist. The real playlist to be expanded is
     * the last one loaded through the PlaylistManager. The expansion can be cancelled by the CANCEL action.
     */
    public final static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    /**
     * This is the action used by an Intent to save the current playlist.
     */
    public final static String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    /**
     * This is the action used by an Intent to cancel whatever operation the PlaylistManager
     * is currently performing - either loading, saving, or expanding a playlist.
     */
    public final static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * This identifies a broadcast that a playlist has been loaded.
     */
    public final static String BROADCAST_PLAYLIST_LOADED = getActionPrefix() +
            "broadcast.PLAYLIST_LOADED";

    /**
     * This identifies a broadcast that a playlist has NOT been loaded.
     */
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() +
            "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * This identifies a broadcast that a playlist has been saved.
     */
    public final static String BROADCAST_PLAYLIST_SAVED = getActionPrefix() +
            "broadcast.PLAYLIST_SAVED";

    /**
     * This identifies a broadcast that a playlist has been expanded.
     */
    public final static String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() +
            "broadcast.PLAYLIST_EXPANDED";

    /**
     * This identifies a broadcast that an error occurred when loading, saving
     * or expanding a playlist.
     */
    public final static String BROADCAST_ERROR = getActionPrefix() +
            "broadcast.ERROR";

    /**
     * This is the status of the PlaylistManager.
     */
    public final static String EXTRA_STATUS =
            "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.STATUS";

    /**
     * This is the id of the playlist being loaded or expanded.
     */
    public final static String EXTRA_PLAYLIST_ID =
            "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * This is the filename of the playlist to be loaded or saved.
     */
    public final static String EXTRA_FILENAME =
            "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME";
    /**
     * This is the maximum age of a saved playlist before it is considered stale.
     */
    public final static String EXTRA_MAX_AGE_MILLISECS =
            "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_FILES_RES_ID = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /* (non-Javadoc)
     * @see android.app.IntentService#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Static, so the playlist outlives this service instance and is shared by every instance and
     * caller in the process.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio542392_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Only onStartCommand sets this. Once true, it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * This is a static reference to the last playlist which was loaded or expanded.
     */
    private static Playlist currentPlaylist;
    /**
     * This is the current status of the PlaylistManager.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * This is a reference to any loader currently loading a playlist.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * This is a reference to any expander currently expanding a playlist.
     */
    private volatile Playlist.PlaylistExpander expander;
    /*
     * This is a reference to a support library broadcaster which
     * delivers local broadcasts.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * The name given to super becomes the name of the worker thread that runs onHandleIntent.
     */
    public Audio542392_PlaylistManager() {
        super("Audio542392_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String playlistFilename) {
        String action = ACTION_LOAD;
        Intent loadPlaylistIntent = new Intent(action, null, context, Audio542392_PlaylistManager.class);
        loadPlaylistIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        // 0 means no age limit, overriding the one-day default in onHandleIntent.
        loadPlaylistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadPlaylistIntent;
    }
    /**
     * Attempts to load the playlist with the given filename.
     *
     * @param playlistFilename The name of the playlist file to be loaded.
     * @param maxAgeMilliseconds The maximum age of the playlist in milliseconds, or 0 for no limit.
     * @return the Playlist that was loaded, or null if it is stale, cancelled or could not be loaded.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        try {
            this.loader = new Playlist.PlaylistLoader();
            if (this.loader != null) {
                // The clock is read before the file is loaded, so the time spent reading does not
                // add to the age.
                long time = System.currentTimeMillis();
                loader.load(this, playlistFilename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // Age is measured from the saved timestamp. With the one-day limit, a file
                    // saved 25 hours earlier has an age of 90000000 ms, which exceeds 86400000, so
                    // it is STALE.
                    long ageMilliseconds = time - this.loader.timestamp; // saved timestamp
                    // A limit of 0 or less turns the age check off. A saved time later than now
                    // gives a negative age, which is also treated as stale once a limit applies.
                    if (maxAgeMilliseconds > 0 && (ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.loader.readPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before the caller stores
                        // it as currentPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
        } catch (FileNotFoundException exc) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException exc) {
            exc.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Gets the status of the PlaylistManager in the preferences.
     *
     * @param context
     * @return the saved status, or UNKNOWN if none is saved.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This must match the preferences name used in setStatus, or the status written there is
        // never read here.
        String prefsName = "com.belrato.dangduttopreggaeskaoffline.Audio542392.PlaylistManager";
        SharedPreferences preferences = context.getSharedPreferences(prefsName, MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            // Reads the persisted value rather than a live field, so it reports the last status
            // written even when no service instance is running.
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.belrato.dangduttopreggaeskaoffline.Audio542392.PlaylistManager.";
    }

    /**
     * This gets whether the PlaylistManager is currently expanding a Playlist in the background.
     *
     * @param context
     * @return true if the current playlist is being expanded.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean expanding = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            expanding = true;
        }
        return expanding;
    }

    /**
     * This gets whether the PlaylistManager is currently loading or expanding a Playlist in the background.
     *
     * @param context
     * @return true if a playlist is being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean busy = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            busy = true;
        }
        return busy;
    }

    /**
     * This gets whether the PlaylistManager is currently saving or expanding a Playlist in the background.
     *
     * @param context
     * @return true if a playlist is being saved or expanded.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean busy = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            busy = true;
        }
        return busy;
    }

    /**
     * Saves the playlist to the given file.
     *
     * @param playlist The playlist to be saved.
     * @param playlistFilename The name of the file the playlist is saved to.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        boolean success = false;
        // A null playlist, or a null or empty filename, skips the save and is reported as
        // ERROR_SAVING.
        if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, playlistFilename);
                    setStatus(PlaylistStatus.SAVED);
                    success = true;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                    this.broadcaster.sendBroadcast(broadcastIntent);
                } catch (IOException exc) {
                    exc.printStackTrace();
                }
            }

        }
        // success becomes true only when save returns without an IOException.
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        }
    }

    /**
     * Sets the status of the PlaylistManager in the preferences.
     *
     * @param status the new status
     */
    private void setStatus(PlaylistStatus status) {
        // The status is kept in the field for broadcastError and persisted for the static
        // getStatus readers. commit writes synchronously, so the stored value is current before
        // any broadcast that follows.
        this.status = status;
        String prefsName = "com.belrato.dangduttopreggaeskaoffline.Audio542392.PlaylistManager";
        SharedPreferences preferences = getSharedPreferences(prefsName, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent errorBroadcastIntent = new Intent();
        errorBroadcastIntent.setAction(BROADCAST_ERROR);
        errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status always goes into the error broadcast, so setStatus must run before this is
        // called.
        errorBroadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            errorBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(errorBroadcastIntent);
    }

    /* (non-Javadoc)
     * @see android.app.IntentService#onDestroy()
     */
    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader is not marked cancelled, so a save in progress is
        // not interrupted on destroy.
        if (this.status != PlaylistStatus.SAVING
                && this.loader != null
                && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null
                && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /* (non-Javadoc)
     * onHandleIntent:
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            this.cancelled = false;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 is 24 * 60 * 60 * 1000, one day. It applies only when the extra is
                // absent; createLoadIntent always sets 0, meaning no limit.
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // 1 day for maximum age of reloaded playlist
                if (filename != null && ! "".equals(filename)) {
                    Playlist playlist = this.loadPlaylist(filename, maxAgeMilliseconds);
                    // Checked after loading because CANCEL can arrive on another thread while
                    // loading runs. Cancellation wins even when a playlist was loaded.
                    if (this.cancelled
                            || (this.loader != null && this.loader.isCancelled())
                            || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on a successful load, so EXPAND and
                            // SAVE keep using the previous playlist after a failed or stale load.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // stale, not found, or an error occurred
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is set by loadPlaylist to STALE, NOT_FOUND or ERROR_LOADING
                        // and tells receivers which case happened.
                        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        this.broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist expandedPlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // A missing extra gives 0, which is not a valid resource id; getStringArray
                    // then throws Resources.NotFoundException. All four ids must be supplied.
                    int trackFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int trackTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int trackDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = !"".equals(playlistFilename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (this.expander != null) {
                                String[] trackFiles = resources.getStringArray(trackFilesResId);
                                String[] trackTitles = resources.getStringArray(trackTitlesResId);
                                String[] trackDescriptions = resources.getStringArray(trackDescriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // set the expander properties from the playlist properties
                                this.expander.ownerClassName = playlist.ownerClassName;
                                this.expander.source = playlist.source;
                                this.expander.shuffleMode = playlist.shuffleMode;
                                this.expander.repeatMode = playlist.repeatMode;
                                // addTracks returns the expander so build can be chained. A null
                                // result counts as an expansion error below.
                                expandedPlaylist = this.expander.addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before success, so a cancelled expansion always
                    // reports CANCELLED_EXPANDING.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces currentPlaylist before the broadcast,
                            // so receivers and later SAVE intents see it.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the expanded broadcast. It moves the status on to
                        // SAVED or ERROR_SAVING, replacing EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, playlistFilename);
                        }
                    }

                    else {                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }

                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set before the work starts so that onDestroy leaves the loader alone
                // while the file is written.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /* (non-Javadoc)
     * This will only get called if the Service was started with startService,
     * not bindService. If the intent is CANCEL then the manager will cancel
     * any loading or expanding of a playlist as soon as it can.
     * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread when the intent arrives, before it is queued. That lets
        // CANCEL reach a loader or expander that onHandleIntent is running on the worker thread,
        // which is why those fields are volatile.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
