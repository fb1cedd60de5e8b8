/*
 * Runs playlist work on a background service that takes one intent at a time: loading a saved
 * playlist, expanding the current playlist with tracks from string-array resources, saving it, and
 * cancelling whatever is running. Callers start it with intents whose actions and extras are built
 * from the prefixes below. Each request updates a status that is kept both in a volatile field and
 * in shared preferences, and ends with a local broadcast. The static currentPlaylist links the
 * steps: a load or expand replaces it, and expand and save read it. Cancel works through
 * onStartCommand, which flags the running loader or expander before the cancel intent is ever
 * queued.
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
 * Handles load, expand, save and cancel requests one intent at a time on the IntentService worker
 * thread. Each outcome goes out as a local broadcast, and the status is also stored in shared
 * preferences so other components can read it with getStatus.
 */
public class Audio531487_PlaylistManager extends IntentService
{
    /**
     * Action strings for requests and for outgoing broadcasts are built from this prefix, and
     * getActionPrefix hands it to receivers that need to match them.
     */
    private static final String INTENT_PREFIX = "com.belrato.dangduttopreggaeskaoffline.Audio531487.PlaylistManager.";

    private static final String SHARED_PREFS_NAME = "com.belrato.dangduttopreggaeskaoffline.Audio531487.PlaylistManager";
    private static final String SHARED_PREFS_KEY_STATUS = "STATUS";

    /**
     * Extra keys use their own prefix, so receivers must read extras with these exact constants
     * rather than with INTENT_PREFIX.
     */
    private static final String EXTRA_KEY_PREFIX = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.";

    private static final String ACTION_LOAD = INTENT_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = INTENT_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = INTENT_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = INTENT_PREFIX + "action.CANCEL";

    public static final String ACTION_BROADCAST_PLAYLIST_LOADED = INTENT_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = INTENT_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = INTENT_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = INTENT_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = INTENT_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_KEY_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_KEY_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_KEY_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_KEY_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_KEY_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_KEY_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_KEY_PREFIX + "STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_KEY_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_KEY_PREFIX + "PLAYLIST_ID";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. It applies only when a load intent has no
     * max-age extra, because createLoadIntent always puts one in.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;

    /**
     * Static, so it is shared by every caller of getCurrentPlaylist and setCurrentPlaylist and
     * outlives any single service instance.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These four fields are volatile because onStartCommand and onDestroy run on the main thread
     * while onHandleIntent writes and reads them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audio531487_PlaylistManager()
    {
        super("Audio531487_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio531487_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 accepts the saved playlist whatever its age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist only when the file is read and is young enough. Every other case
     * returns null, with status STALE, NOT_FOUND or ERROR_LOADING. It also returns null when the
     * loader reports cancelled or failed without an exception, and then the status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;

        // Kept in the field, not in a local, so that a cancel arriving through onStartCommand or
        // onDestroy can mark this loader CANCELLED while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The clock is read before load, so time spent loading does not count toward the
                // age.
                final long now = System.currentTimeMillis();

                loader.load(this, filename);
                if (!(loader.isCancelled() || loader.hasFailed()))
                {
                    long age = now - loader.timestamp;
                    // Example: with maxAgeMillis 86,400,000 and a saved timestamp two hours old,
                    // age is 7,200,000 and the playlist is fresh. A timestamp later than now gives
                    // a negative age, which counts as stale unless maxAgeMillis is 0 or less.
                    if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis))
                    {
                        playlist = loader.readPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent publishes the playlist
                        // through currentPlaylist and the broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        updateStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status that updateStatus persisted, so any component can check it without binding
     * to the service. If nothing has ever been written, the result is UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(SHARED_PREFS_KEY_STATUS))
        {
            String sStatus = sharedPreferences.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(sStatus);
        }
        return status;
    }

    /**
     * The field is set before the preference write, so broadcasts sent right after carry the new
     * status. commit() writes synchronously, so getStatus in other components sees the value once
     * this returns.
     */
    private void updateStatus(PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString(SHARED_PREFS_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns a reference to the current playlist.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * The three helpers below only compare the persisted status. They do not look at whether the
     * service is actually running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader that is saving is left alone, so a save in progress is not marked cancelled when
     * the service stops. A running expander is cancelled in every case.
     */
    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isPending() || loader.isRunning()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * @param intent The value passed to {@link
     *               android.content.Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // The flag is reset for every intent, so a cancel only affects work that is already
            // running when it arrives.
            cancelled = false;
            if (ACTION_LOAD.equals(action))
            {
                updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A missing or empty filename fails at once with ERROR_LOADING and an error
                // broadcast, and no loader is created.
                if (filename == null || "".equals(filename))
                {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Cancellation is checked after loading and wins over a result. Even a playlist
                // that was read is dropped, and CANCELLED_LOADING is reported.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null)
                {
                    if (playlist != null)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast goes out, so receivers that
                        // call getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else
                {
                    // The status extra tells receivers why nothing loaded. For example, STALE
                    // means the file exists but is older than the allowed age.
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                updateStatus(PlaylistStatus.EXPANDING);
                // Expanding always starts from the shared current playlist. Without one, the
                // request fails with ERROR_EXPANDING and an error broadcast that carries no ids.
                Playlist expandFrom = currentPlaylist;
                if (expandFrom != null)
                {
                    Playlist playlist = null;
                    String expandFromPlaylistId = expandFrom.id;
                    int filesRESId;
                    int titlesRESId;
                    int descriptionsRESId;
                    int trackTypesRESId;
                    String filename;
                    boolean save = false;

                    // A resource id defaults to 0 when its extra is absent. The four arrays are
                    // read in parallel by addTracks.
                    filesRESId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesRESId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsRESId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesRESId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion is requested only when the filename is not empty. A
                    // null filename passes this check, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename))
                    {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    if (cancelled)
                    {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandFrom.id);
                        return;
                    }
                    else if (expandFrom != null)
                    {
                        final Resources resources = getResources();
                        if (resources != null)
                        {
                            // Create the expander.
                            expander = new Playlist.PlaylistExpander(expandFrom.id, expandFrom.name);
                            if (expander != null)
                            {
                                String[] files = resources.getStringArray(filesRESId);
                                String[] titles = resources.getStringArray(titlesRESId);
                                String[] descriptions = resources.getStringArray(descriptionsRESId);
                                String[] trackTypes = resources.getStringArray(trackTypesRESId);
                                expander.ownerClassName = expandFrom.ownerClassName;
                                expander.source = expandFrom.source;
                                expander.shuffleMode = expandFrom.shuffleMode;
                                expander.repeatMode = expandFrom.repeatMode;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so an expander cancelled through
                    // onStartCommand or onDestroy reports CANCELLED_EXPANDING even if build
                    // returned a playlist.
                    if (expander != null && expander.isCancelled())
                    {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandFromPlaylistId);
                    }
                    else if (playlist != null)
                    {
                        // Status becomes EXPANDED and AudioService receives the playlist before
                        // the broadcast. A following save then moves the status on to SAVING and
                        // SAVED.
                        updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (save)
                        {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandFromPlaylistId);
                    }
                }
                else
                {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever currentPlaylist holds at that moment. A null playlist or filename
                // ends in ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Do nothing - see onStartCommand.
            }
        }
    }

    /**
     * Guards against a null playlist and a null or empty filename, then writes the playlist
     * through a PlaylistLoader that wraps it.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        updateStatus(PlaylistStatus.SAVING);
        // The save reuses the loader field, so a cancel through onStartCommand marks this saving
        // loader CANCELLED. onDestroy skips it while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null)
        {
            try
            {
                loader.save(this, filename);
                // SAVED and the broadcast follow only when save returns without an IOException. An
                // IOException gives ERROR_SAVING and an error broadcast instead.
                updateStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Sends the current status field, so callers must call updateStatus first. The filename and
     * playlist id extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    public static String getActionPrefix()
    {
        return INTENT_PREFIX;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread as soon as startService is called, before the intent joins
        // the worker's queue. That is why a cancel can reach work that is already running in
        // onHandleIntent.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // stopSelf stops the service, which runs onDestroy and cancels any running
                // expander. The cancel intent is still passed to super and does nothing in
                // onHandleIntent.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
