/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and keeps the last loaded or expanded playlist in a static field that later jobs and other
 * classes read. LOAD reads a file through Playlist.PlaylistLoader and keeps it only when its age
 * fits the requested maximum. EXPAND rebuilds the current playlist with tracks from four
 * string-array resources through Playlist.PlaylistExpander and may then save it. SAVE writes the
 * current playlist to a file. Each step records a PlaylistStatus and reports its outcome as a
 * local broadcast, and CANCEL is handled on the main thread in onStartCommand.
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

public class Audio531491_PlaylistManager extends IntentService {

    /**
     * Action strings are built from getActionPrefix, while the extra keys below use a fixed string
     * with a different prefix, so callers should use these constants rather than retyping either
     * form.
     */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Holds a PlaylistStatus name, so receivers can turn it back into the enum with
     * PlaylistStatus.valueOf.
     */
    public static final String EXTRA_STATUS = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Resource ids of four string arrays that EXPAND passes straight to getStringArray; a missing
     * extra reads as 0.
     */
    public static final String EXTRA_FILES_RES_ID = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives any one service instance: LOAD and EXPAND replace it, EXPAND and SAVE
     * read it, and setCurrentPlaylist lets other code seed it before an EXPAND.
     */
    private static Playlist currentPlaylist = null;
    /**
     * The volatile fields are written on the worker thread and read or set from onStartCommand and
     * onDestroy on the main thread; loader is reused for both loading and saving.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;


    /**
     * Static so the static constants above can call it while the class initializes.
     */
    public static String getActionPrefix() {
        return "com.belrato.dangduttopreggaeskaoffline.Audio531491.PlaylistManager.";
    }

    public Audio531491_PlaylistManager() {
        super("Audio531491_PlaylistManager");
    }

    /**
     * Reads the persisted status rather than an instance field, so any component can ask even when
     * no service instance exists.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Falls back to UNKNOWN when nothing has been stored yet; the stored text is expected to be a
     * name written by setStatus, since valueOf throws IllegalArgumentException for any other
     * string.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.belrato.dangduttopreggaeskaoffline.Audio531491.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD,
                null, context, Audio531491_PlaylistManager.class);

        // add required extras
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 makes loadPlaylist accept the file however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Skips the loader while the status is SAVING, because savePlaylist keeps its save loader in
     * the same field; an expander still pending or running is always cancelled.
     */
    @Override
    public void onDestroy() {
        // make sure we stop everything
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread in arrival order, so a LOAD followed by an EXPAND lets the EXPAND
     * work on the playlist the LOAD stored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        // Cleared at the start of every job, so a flag left from an earlier cancel does not stop
        // this one.
        cancelled = false;
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent the default is one day, 86400000 milliseconds.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            Playlist playlist = null;
            // An empty or null filename never reaches the loader; the error broadcast then carries
            // ERROR_LOADING, and the filename only when it is not null.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                playlist = loadPlaylist(filename, maxAgeMillis);
                // Checked after the load returns because a CANCEL on the main thread may have set
                // the flag or the loader state during the load; a cancel wins over a null result.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlist == null) {
                    // playlist not loaded
                    Intent broadcastIntent = new Intent();
                    // EXTRA_STATUS tells receivers whether this was NOT_FOUND, STALE or
                    // ERROR_LOADING. It is still LOADING if the loader failed.
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                    return;
                }
            }

            if (playlist != null) {
                // loaded fresh, broadcast the loaded playlist
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Set before the broadcast so a receiver that calls getCurrentPlaylist already
                // sees the new playlist; the status stays FRESH as loadPlaylist left it.
                currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // With no current playlist, expanded stays null and the job ends in ERROR_EXPANDING,
            // with no playlist id in the broadcast.
            Playlist playlist = currentPlaylist;
            String playlistId = null;
            Playlist expanded = null;

            boolean saveAfterExpanding = false;
            String filename = "";
            if (playlist != null) {
                playlistId = playlist.id;
                Resources resources = getResources();

                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test, but savePlaylist then reports
                // ERROR_SAVING.
                saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel that arrives before the expansion starts stops it.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null && resources != null) {
                    // Stored in the field so CANCEL and onDestroy can reach the expander while it
                    // works.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (expander != null) {

                        // The four arrays are handed together to addTracks after the playlist
                        // metadata is copied.
                        String[] fileItems = resources.getStringArray(filesResId);
                        String[] titleItems = resources.getStringArray(titlesResId);
                        String[] descriptionItems = resources.getStringArray(descriptionsResId);
                        String[] trackTypeItems = resources.getStringArray(trackTypesResId);

                        // copy the metadata to the expander
                        expander.ownerClassName = playlist.ownerClassName;
                        expander.source = playlist.source;
                        expander.shuffleMode = playlist.shuffleMode;
                        expander.repeatMode = playlist.repeatMode;
                        expanded = expander.addTracks(fileItems, titleItems, descriptionItems, trackTypeItems).build();

                    }
                }
            }

            // Outcome order: a cancelled expander first, then a built playlist, otherwise an
            // error. The playlist != null test keeps an expander left from an earlier job from
            // turning a missing playlist into a cancel, and a cancelled expansion is reported as
            // cancelled even if build returned a playlist.
            if (playlist != null && expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // Status becomes EXPANDED before any save, so with saveAfterExpanding it then
                // moves on to SAVING and ends as SAVED or ERROR_SAVING.
                AudioService.onPlaylistExpanded(expanded);

                // expanded successfully, broadcast the expanded playlist
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = expanded;
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                broadcaster.sendBroadcast(broadcastIntent);

                if (saveAfterExpanding) {
                    // save playlist
                    savePlaylist(expanded, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever the last LOAD, EXPAND or setCurrentPlaylist left in currentPlaylist;
            // a null playlist or an empty filename ends in ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // do nothing, this should have been processed in onStartCommand
        }
    }

    /**
     * Runs on the main thread for each start request before the intent is queued, which is how
     * CANCEL reaches a job that onHandleIntent is still running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // cancel any running load or expansion
                cancelled = true;
                if (loader != null) {
                    // stops the load
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    // stops expansion
                    expander.cancel();
                }
                // will call onDestroy
                stopSelf();
            }
        }
        // Every intent, CANCEL included, still goes to the superclass, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when it loads fresh. Otherwise it returns null with status
     * NOT_FOUND, STALE or ERROR_LOADING, unchanged if the loader was cancelled or failed.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Stored in the field before load so a CANCEL can change its state while the load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        Playlist playlist = null;
        try {
            // Taken before load, so the age is measured from when the request began rather than
            // from after the read.
            long start = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                // failed
                return null;
            }
            // check how fresh this is
            long age = (start - loader.timestamp);
            // With start 10000 and a file timestamp of 4000 the age is 6000: a maximum of 5000
            // makes it STALE, and 0 or less accepts it. A timestamp later than start gives a
            // negative age, which is STALE unless the maximum is 0 or less.
            if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                // fresh
                // loading finished, get the playlist
                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // Only the fresh path notifies AudioService and returns a playlist; STALE leaves
                // playlist null, so onHandleIntent sends NOT_LOADED.
                AudioService.onPlaylistLoaded(playlist);
            } else {
                // too old
                setStatus(PlaylistStatus.STALE);
            }
        } catch (FileNotFoundException e1) {
            // FileNotFoundException is caught before IOException because it is a subclass; a
            // missing file becomes NOT_FOUND, and other read errors become ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e1) {
            e1.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;

    }

    /**
     * Used by SAVE and by EXPAND with saveAfterExpanding. The playlist is wrapped in a new loader
     * whose save does the writing, and only a save that returns without IOException is broadcast
     * as SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                // save to file
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // broadcast the fact that the playlist saved successfully
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
            } catch (IOException e1) {
                e1.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }

        }
    }

    /**
     * commit writes synchronously, so once this returns getStatus in another component reads the
     * new value, while the volatile field serves this instance's threads.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // store the status in shared preferences for later retrieval
        SharedPreferences sharedPreferences = getSharedPreferences("com.belrato.dangduttopreggaeskaoffline.Audio531491.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name, so one error action covers loading, expanding, saving and
     * cancel outcomes; the filename or playlist id is added only when given.
     */
    private void broadcastError(String filename, String playlistId) {
        // broadcast the error
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }


}
