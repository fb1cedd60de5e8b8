/*
 * Runs playlist work (load, expand, save, cancel) as an IntentService and reports each outcome to
 * receivers in the same process through local broadcasts. Every step records a PlaylistStatus in
 * shared preferences, so static helpers such as getStatus and isLoadingOrExpanding can read it
 * from any context without a service instance. The static currentPlaylist links the actions: a
 * successful load or expansion replaces it, and EXPAND and SAVE work on it. Cancel requests are
 * seen in onStartCommand on the main thread and act through the volatile flag and the live loader
 * or expander that the worker thread is using.
 */
package com.belrato.dangduttopreggaeskaoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, queued intents are handled one at a time on a single worker thread, so
 * LOAD, EXPAND and SAVE requests run strictly in arrival order.
 */
public class Audio531486_PlaylistManager extends IntentService {

    // actions can be fired through an Intent
    private final static String ACTION_PREFIX = "com.belrato.dangduttopreggaeskaoffline.Audio531486.PlaylistManager";
    /**
     * Each action is ACTION_PREFIX plus a suffix, so getActionPrefix() (the prefix plus a dot) is
     * the common leading part of all four action strings.
     */
    private final static String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private final static String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    private final static String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private final static String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    // parameters for the actions
    private final static String EXTRA_MAX_AGE_MILLISECS =
        "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Honoured only when the filename extra is not the empty string; see the saveAfterExpanding
     * computation in onHandleIntent.
     */
    private final static String EXTRA_SAVE_AFTER_EXPANDING =
        "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILENAME =
        "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME";
    /**
     * These four resource ids are read with a default of 0 and passed straight to
     * Resources.getStringArray to supply the new tracks for EXPAND.
     */
    private static final String EXTRA_FILES_RES_ID =
        "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Carried by PLAYLIST_LOADED, PLAYLIST_EXPANDED and, when an id is known, ERROR broadcasts.
     */
    private final static String EXTRA_PLAYLIST_ID =
        "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Holds status.name() on ERROR and PLAYLIST_NOT_LOADED broadcasts, so receivers learn why,
     * e.g. STALE or NOT_FOUND.
     */
    private final static String EXTRA_STATUS =
    "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.STATUS";

    // broadcasts can be received with a BroadcastReceiver
    private final static String BROADCAST_PREFIX = "com.belrato.dangduttopreggaeskaoffline.Audio531486.PlaylistManager.broadcast";
    /**
     * Sent through LocalBroadcastManager, so only receivers registered with it in this process get
     * them; each carries CATEGORY_DEFAULT.
     */
    private final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    private final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    private final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    private final static String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";

    // persistent key value pairs can be read from shared preferences
    private final static String PREFERENCES_FILENAME = ACTION_PREFIX;
    /**
     * The status is stored as the enum constant's name under this key and parsed back with
     * PlaylistStatus.valueOf.
     */
    private final static String PREFERENCE_STATUS = "STATUS";

    /**
     * Volatile because the worker thread replaces these per request while onStartCommand and
     * onDestroy read them on the main thread to cancel.
     */
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    /**
     * Static, so it outlives a service instance and is shared with the static accessors; LOAD and
     * EXPAND replace it only on success.
     */
    private static Playlist currentPlaylist = null;
    
    /**
     * Set by a CANCEL in onStartCommand and cleared at the start of every handled intent, so it
     * only affects the request in progress.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate; every broadcast method relies on it being set before onHandleIntent
     * runs.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the last setStatus value; the initial UNKNOWN is never written to
     * preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * A helper method to create an Intent that can be started to load a playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio531486_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 switches the age check off, since loadPlaylist only tests age when it is
        // above 0; the one-day default applies only when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * @return Loaded fresh playlist, or null in all other cases.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Kept in the field so a CANCEL or onDestroy on the main thread can mark this loader
        // cancelled mid-load.
        playlistLoader = new Playlist.PlaylistLoader();
        if (null != playlistLoader) {
            try {
                // The time is taken before load(), so time spent loading does not count
                // towards the age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // If the loader was cancelled or has failed, nothing is read and null comes
                // back with the status left as LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Age is measured against the loader's timestamp: with now = 1,000,000 and
                    // timestamp = 900,000, age is 100,000 ms, well under the one-day default of
                    // 86,400,000.
                    long age = now - playlistLoader.timestamp;
                    // A negative age (timestamp later than now) also counts as stale, but only
                    // when a positive limit was given.
                    if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
                        // playlists too old are not loaded into memory
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // The playlist is read only after the age check passes, then FRESH is recorded
                    // and AudioService is told before the caller broadcasts.
                    playlist = playlistLoader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status rather than the field, so it works from any ContextWrapper;
     * returns UNKNOWN when the key was never written. The stored string must be a PlaylistStatus
     * name for valueOf to accept it.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
                Audio531486_PlaylistManager.PREFERENCES_FILENAME, MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREFERENCE_STATUS)) {
                String statusString = preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusString);
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    /**
     * Lets callers install the playlist that a later EXPAND or SAVE will work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename ends with ERROR_SAVING and an ERROR
        // broadcast whose filename extra is left out when null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Stored in the shared field; onDestroy leaves it alone while the status is SAVING so a
        // save in progress is not cancelled.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (null == playlistLoader)
            return;
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set first so broadcastError, which reads status.name(), reports this value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
        if (preferences != null) {
           SharedPreferences.Editor editor = preferences.edit();
           if (editor != null) {
               editor.putString(PREFERENCE_STATUS, status.name());
               // commit() writes synchronously on the worker thread, so static readers see the new
               // status as soon as setStatus returns.
               editor.commit();
           }
        }
    }

    /**
     * Callers set the status first; filename and playlist id are added only when non-null, while
     * the status extra is always present.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * These helpers reflect the last persisted status, not whether the service is currently
     * running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context).equals(PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status.equals(PlaylistStatus.LOADING) || status.equals(PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status.equals(PlaylistStatus.SAVING) || status.equals(PlaylistStatus.EXPANDING);
    }

    public Audio531486_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio531486_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // The loader is cancelled by setting its state directly, the expander through cancel();
        // each only when still pending or running.
        if (status != PlaylistStatus.SAVING) {
            if (null != playlistLoader
                    && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (null != playlistExpander
                && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cleared per request, so a cancel aimed at an earlier request does not carry over
            // through this flag.
            cancelled = false;
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so an empty name still
                // moves through LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // default maximum age is one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // A cancelled loader counts as cancelled too. An expander cancelled by an
                // earlier request also stops this load.
                if (cancelled
                        || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // On success the playlist becomes currentPlaylist; otherwise PLAYLIST_NOT_LOADED
                // carries the status left by loadPlaylist, such as STALE, NOT_FOUND or
                // ERROR_LOADING.
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion builds a new playlist from currentPlaylist plus tracks from resource
                // arrays; without a current playlist it ends in ERROR_EXPANDING with no id.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                if (null != playlist) {
                    String playlistId = playlist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the flag set
                    // savePlaylist is still called and records ERROR_SAVING.
                    final boolean saveAfterExpanding =
                        (!"".equals(filename)) &&
                       intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // Only a cancel that arrived after this intent started handling can be seen
                    // here.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (null != playlist) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander starts from the current id and name, and the copied
                                // owner, source, shuffle and repeat settings carry over to the
                                // expanded playlist.
                                playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if (null != playlistExpander) {
                                    final String[] filenames = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    playlistExpander.ownerClassName = playlist.ownerClassName;
                                    playlistExpander.source = playlist.source;
                                    playlistExpander.shuffleMode = playlist.shuffleMode;
                                    playlistExpander.repeatMode = playlist.repeatMode;
                                    // The four arrays are passed in the same order as their
                                    // resource ids: files, titles, descriptions, track types.
                                    expandedPlaylist = playlistExpander.addTracks(filenames, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancel during building discards the result, leaving currentPlaylist
                    // unchanged.
                    if (null != playlistExpander
                            && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        // AudioService is notified before currentPlaylist is replaced and the
                        // EXPANDED broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the EXPANDED broadcast, so the status then moves on to
                        // SAVING and SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment, which may be null and then
                // yields ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    // cancel requests are handled here, before the intent reaches the work queue
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread for every start, so this reaches a load or
            // expansion already running on the worker thread.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (null != playlistLoader) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null != playlistExpander) {
                    playlistExpander.cancel();
                }
                // stopSelf() with no start id stops the service, which leads to onDestroy and its
                // own cancellation pass.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, where the CANCEL branch of
        // onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
