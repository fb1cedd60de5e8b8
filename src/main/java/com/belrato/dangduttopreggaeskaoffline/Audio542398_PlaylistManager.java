/*
 * Runs playlist load, expand and save jobs as queued intents on a background thread, and reports
 * each outcome by local broadcast. A load reads a playlist file through a loader, checks the
 * file's age against a limit, stores the result in a static current playlist and notifies
 * AudioService. An expand builds a new playlist from the current one plus tracks taken from
 * string-array resources, and may then save it. Each step records a status both in a volatile
 * field and in shared preferences, so other components can poll it through the static query
 * methods. A cancel intent sets flags on the main thread, and the worker checks them after the
 * loader or expander returns.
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
 * IntentService that loads, expands and saves the playlist, one queued intent at a time on a
 * worker thread. Cancel requests are handled in onStartCommand on the main thread instead. Status
 * is kept in shared preferences so other components can query it through getStatus.
 */
public class Audio542398_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name starts with this prefix, and getActionPrefix exposes it so
     * receivers can match on it.
     */
    private static final String ACTION_NAME_PREFIX = "com.belrato.dangduttopreggaeskaoffline.Audio542398" + ".PlaylistManager.";
    // Extras use a shorter prefix than actions and broadcasts.
    private static final String EXTRA_NAME_PREFIX = "com.belrato.dangduttopreggaeskaoffline" + ".PlaylistManager.";
    /**
     * Name of the shared-preferences file that holds the PREF_STATUS entry, written by setStatus
     * and read by getStatus.
     */
    private static final String PREFS_KEY_NAME = "com.belrato.dangduttopreggaeskaoffline.Audio542398" + ".PlaylistManager";

    private static final String ACTION_LOAD = ACTION_NAME_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_NAME_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_NAME_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_NAME_PREFIX + "action.CANCEL";
    private static final String ACTION_PLAYLIST_LOADED = ACTION_NAME_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_NAME_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_NAME_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_NAME_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = ACTION_NAME_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_NAME_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_NAME_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_NAME_PREFIX + "extra.STATUS";
    /**
     * Age limit in milliseconds. createLoadIntent stores 0, which turns off the age check in
     * loadPlaylist; an intent without this extra gets the 24-hour default instead.
     */
    private static final String EXTRA_MAX_AGE = EXTRA_NAME_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_NAME_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_NAME_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_NAME_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_NAME_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Read only when the filename is not the empty string. A null filename still lets it through,
     * and savePlaylist then ends at ERROR_SAVING.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_NAME_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it is kept between intents and across service instances within the process. A
     * successful load, a successful expand and setCurrentPlaylist replace it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Set by a cancel on the main thread and cleared at the start of every handled intent. A
     * cancel therefore affects only the job running when it arrives.
     */
    private volatile boolean cancelled;
    /**
     * Holds the latest loader, whether it was created for a load or for a save. Cancelling works
     * by writing its state directly.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Audio542398_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio542398_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_NAME_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSavingOrExpanding, since an expand can end
     * with a save.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cx) {
        PlaylistStatus status = getStatus(cx);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper cx) {
        PlaylistStatus status = getStatus(cx);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cx) {
        PlaylistStatus status = getStatus(cx);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. setStatus writes values with name(), so
     * valueOf maps them back to the same constant.
     */
    static PlaylistStatus getStatus(ContextWrapper cx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                cx.getSharedPreferences(PREFS_KEY_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * A max age of 0 makes loadPlaylist read the file whatever its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio542398_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns the playlist read from the file, or null. Null means the loader was cancelled or
     * failed, or the file is too old, missing or unreadable. Example: with maxage 86,400,000 and a
     * file stamped 90,000,000 ms before now, age exceeds maxage, so the status becomes STALE and
     * the method returns null. A timestamp in the future gives a negative age and is also STALE.
     */
    private Playlist loadPlaylist(String playlistfile, long maxage) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Taken before load runs, so the time spent loading does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, playlistfile);
                // Returns before any status is set, so the status stays LOADING. onHandleIntent
                // reports CANCELLED_LOADING if it sees the cancel. Otherwise it sends a not-loaded
                // broadcast that carries LOADING.
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    return null;
                }
                long age = now - playlistFile.timestamp;
                if (maxage > 0) {
                    if (age < 0 || age > maxage) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = playlistFile.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else {
                    playlist = playlistFile.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                playlist = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast,
     * which has no filename extra when the name is null. Otherwise the status moves from SAVING to
     * SAVED, and PLAYLIST_SAVED is sent with the filename.
     */
    private void savePlaylist(Playlist playlist, String playlistfile) {
        if ((playlist == null) || (playlistfile == null) || ("".equals(playlistfile))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistfile, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the shared loader field, so a cancel or onDestroy sees the saving loader
            // rather than an earlier one.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, playlistfile);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, playlistfile);
                    broadcaster.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(playlistfile, null);
                }
            }
        }
    }

    /**
     * The field is set first so broadcasts built right after carry the new status. commit writes
     * synchronously, so getStatus sees the value once this returns.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        SharedPreferences prefs =
                getSharedPreferences(PREFS_KEY_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which step failed. The filename and id
     * extras are added only when they are non-null.
     */
    private void broadcastError(String playlistfile, String playlistid) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (playlistfile != null) {
            intent.putExtra(EXTRA_FILENAME, playlistfile);
        }
        if (playlistid != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistid);
        }
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before any intent is handled, because every send in this class goes
        // through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save still in progress is left to finish when the service is destroyed, while a
        // pending or running load is marked cancelled. The expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isPending() || playlistFile.isRunning()) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        if (intent != null) {
            String action = intent.getAction();
            // Checked here on the main thread because onHandleIntent runs intents one at a time,
            // so a cancel queued there would only be seen after the running job ended. The intent
            // is still passed to super and queued, where onHandleIntent only clears the cancelled
            // flag for it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cleared for each new job so that an earlier cancel does not abort it.
            cancelled = false;
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is checked, so isLoadingOrExpanding reports true from the start of
                // the request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24 × 60 × 60 × 1000 = 86,400,000 ms, used when the intent lacks
                // the extra.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE,
                        24 * 60 * 60 * 1000L);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // The cancel check comes first, so a cancel wins even when a playlist was
                    // already read.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent reply = new Intent();
                        reply.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        reply.addCategory(Intent.CATEGORY_DEFAULT);
                        reply.putExtra(EXTRA_STATUS, status.name());
                        reply.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(reply);
                    } else {
                        if (playlist != null) {
                            Intent reply = new Intent();
                            reply.setAction(ACTION_PLAYLIST_LOADED);
                            reply.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so a receiver calling
                            // getCurrentPlaylist gets the new playlist.
                            currentPlaylist = playlist;
                            reply.putExtra(EXTRA_FILENAME, filename);
                            reply.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(reply);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Local snapshot of the static field, so the whole expand works on one playlist
                // even if setCurrentPlaylist replaces it meanwhile.
                final Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    String playlistID = oldPlaylist.id;
                    // All four resource ids must be supplied. A missing extra gives 0, which is
                    // not a valid resource id, so getStringArray would throw.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                false);
                    }
                    // A cancel seen here ends the job before any expander is built and leaves
                    // currentPlaylist unchanged.
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id,
                                    oldPlaylist.name);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResID);
                                String[] titles = res.getStringArray(titlesResID);
                                String[] descriptions = res.getStringArray(descriptionsResID);
                                String[] trackTypes = res.getStringArray(trackTypesResID);
                                // The constructor takes the id and name, and these lines copy
                                // owner, source, shuffle and repeat settings, so the expanded
                                // playlist keeps the old one's identity and settings.
                                playlistExpander.ownerClassName = oldPlaylist.ownerClassName;
                                playlistExpander.source = oldPlaylist.source;
                                playlistExpander.shuffleMode = oldPlaylist.shuffleMode;
                                playlistExpander.repeatMode = oldPlaylist.repeatMode;
                                playlist = playlistExpander.addTracks(files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after build, so a cancel during track adding drops the result and
                    // keeps the old current playlist.
                    if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast is sent and before
                        // currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent reply = new Intent();
                            reply.setAction(ACTION_PLAYLIST_EXPANDED);
                            reply.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            reply.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(reply);
                        }
                        // The save runs after the expanded broadcast, so the status goes EXPANDED,
                        // then SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    // Reached when no current playlist exists to expand, so the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Shown as SAVING right away. savePlaylist then ends at ERROR_SAVING if there is
                // no current playlist or no usable filename.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
        }
    }
}
