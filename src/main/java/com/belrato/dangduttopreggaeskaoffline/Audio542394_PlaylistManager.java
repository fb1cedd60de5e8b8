/*
 * Loads, expands and saves a playlist on request, reporting each outcome through local broadcasts
 * and a status string kept in shared preferences. Requests arrive as intents whose actions and
 * extras share the action prefix, and onHandleIntent dispatches them on the worker thread. LOAD
 * goes through loadPlaylist, EXPAND builds a new playlist from string-array resources, and SAVE or
 * an EXPAND with SAVE_AFTER_EXPANDING goes through savePlaylist. The loaded or expanded playlist
 * is kept in a static field that other code reads and replaces through the static getter and
 * setter. CANCEL arrives through onStartCommand on the main thread and flags the loader and
 * expander that the worker is using.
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
 * IntentService that runs LOAD, EXPAND and SAVE requests one at a time on a worker thread. Every
 * status change is also written to shared preferences, so getStatus can report it without binding
 * to the service.
 */
public class Audio542394_PlaylistManager
        extends IntentService {
    /**
     * Static, so it outlives each service instance; LOAD and EXPAND replace it, SAVE writes it
     * out, and the static accessors share it with the rest of the app.
     */
    private static Playlist currentPlaylist;
    /**
     * Replaced for every load or save; kept in a field so onStartCommand and onDestroy can mark
     * the running operation cancelled from another thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Per-instance copy of the last status; broadcastError reads it, so setStatus has to run
     * before each error broadcast.
     */
    private volatile PlaylistStatus status;

    public Audio542394_PlaylistManager() {
        super("Audio542394_PlaylistManager");
        // UNKNOWN only until the first setStatus; the stored preference may still hold the last
        // value written by an earlier instance.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * The max age of 0 turns off the staleness check in loadPlaylist; without this extra
     * onHandleIntent would fall back to 86,400,000 ms, which is 24 hours.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.belrato.dangduttopreggaeskaoffline.Audio542394.PlaylistManager.action.LOAD", null, context, Audio542394_PlaylistManager.class);
        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null for a stale, missing or unreadable file and sets the matching status. If the
     * loader reports cancelled or failed, no status is set here, so it stays LOADING and the
     * caller's cancel check decides what is reported.
     */
    private Playlist loadPlaylist(String fn, long maxAge) {
        Playlist playlist = null;
        this.playlistStore = new Playlist.PlaylistLoader();
        if (this.playlistStore != null) {
            try {
                // now is taken before load, so the time spent reading does not add to the age.
                long now = System.currentTimeMillis();
                this.playlistStore.load(this, fn);
                if (!this.playlistStore.isCancelled() && !this.playlistStore.hasFailed()) {
                    // Example: with maxAge 86,400,000 and a timestamp 25 hours before now, age is
                    // 90,000,000, over the limit, so the status becomes STALE and null is
                    // returned. A negative age, from a timestamp later than now, also counts as
                    // stale.
                    long age = now - this.playlistStore.timestamp;
                    // A max age of zero or less disables the staleness check
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.playlistStore.readPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist in
                        // currentPlaylist and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before the general IOException, so a missing
                // file reports NOT_FOUND instead of ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads only the shared preference, so it works from any context without the service running.
     * An absent key yields UNKNOWN, and mode 0 is private mode.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus st1 = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences("com.belrato.dangduttopreggaeskaoffline.Audio542394.PlaylistManager", 0);
        if (sp != null && sp.contains("STATUS")) {
            st1 = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return st1;
    }

    public static String getActionPrefix() {
        return "com.belrato.dangduttopreggaeskaoffline.Audio542394.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist p) {
        Audio542394_PlaylistManager.currentPlaylist = p;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an ERROR
     * broadcast. On success it reports SAVED and broadcasts PLAYLIST_SAVED with the filename. An
     * IOException falls through to the same error steps as invalid input.
     */
    private void savePlaylist(Playlist playlist, String fn) {
        if (playlist != null && fn != null && !"".equals(fn)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.playlistStore = new Playlist.PlaylistLoader(playlist);
            if (this.playlistStore == null) {
                return;
            }
            try {
                this.playlistStore.save(this, fn);
                this.setStatus(PlaylistStatus.SAVED);
                android.content.Intent intent = new Intent();
                intent.setAction("com.belrato.dangduttopreggaeskaoffline.Audio542394.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME", fn);
                this.broadcaster.sendBroadcast(intent);
                // Returning here skips the error reporting at the end of the method.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fn, null);
    }

    /**
     * The field and the preference are updated together. commit writes synchronously, so a
     * getStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus st) {
        this.status = st;
        SharedPreferences prefs = this.getSharedPreferences("com.belrato.dangduttopreggaeskaoffline.Audio542394.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("STATUS", st.name());
                ed.commit();
            }
        }
    }

    /**
     * Each error broadcast carries the current status name, so receivers can tell which failure or
     * cancellation happened. Filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistid) {
        Intent intent = new Intent();
        intent.setAction("com.belrato.dangduttopreggaeskaoffline.Audio542394.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistid != null) {
            intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.PLAYLIST_ID", playlistid);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return Audio542394_PlaylistManager.currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return Audio542394_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Like the other status checks, this reads the stored preference, so it reflects the last
     * status written by any instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus st = Audio542394_PlaylistManager.getStatus(context);
        return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus st = Audio542394_PlaylistManager.getStatus(context);
        return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
    }

    private LocalBroadcastManager broadcaster;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts stay inside the app process. The field is set here because every
        // broadcast in this class goes through it.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish; only a pending or running load is marked cancelled,
        // along with any unfinished expansion.
        if (this.status != PlaylistStatus.SAVING && this.playlistStore != null && (this.playlistStore.isPending() || this.playlistStore.isRunning())) {
            this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // Reset for each request, so a CANCEL that flagged an earlier request does not stop
            // this one.
            this.cancelled = false;
            if ("com.belrato.dangduttopreggaeskaoffline.Audio542394.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME");
                // With no MAX_AGE extra the limit is 86,400,000 ms (24 hours), while
                // createLoadIntent always supplies 0.
                long maxAge = intent.getLongExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                } else {
                    Playlist playlist = this.loadPlaylist(filename, maxAge);
                    // Any of the three cancel signals wins over the load result, even when a
                    // playlist was read.
                    if (this.cancelled || this.playlistStore != null && this.playlistStore.isCancelled() || this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.belrato.dangduttopreggaeskaoffline.Audio542394.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        broadcast.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.STATUS", this.status.name());
                        broadcast.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME", filename);
                        this.broadcaster.sendBroadcast(broadcast);
                        return;
                    } else if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.belrato.dangduttopreggaeskaoffline.Audio542394.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        // The loaded playlist becomes current before the broadcast, so receivers
                        // that call getCurrentPlaylist see it.
                        Audio542394_PlaylistManager.currentPlaylist = playlist;
                        broadcast.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME", filename);
                        broadcast.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcaster.sendBroadcast(broadcast);
                    }
                }
            } else if ("com.belrato.dangduttopreggaeskaoffline.Audio542394.PlaylistManager.action.EXPAND".equals(action)) {
                Playlist expanded;
                this.setStatus(PlaylistStatus.EXPANDING);
                // EXPAND needs a current playlist; without one it ends in ERROR_EXPANDING with no
                // playlist id.
                Playlist current = Audio542394_PlaylistManager.currentPlaylist;
                String plId = null;
                if (current != null) {
                    plId = current.id;
                    expanded = null;
                    // Each of the four extras names a string-array resource, and the arrays are
                    // passed in this order to addTracks.
                    int filesResId = intent.getIntExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME");
                    boolean save = false;
                    // Only an empty filename forces save off; a null filename still reads the
                    // flag, and savePlaylist then reports ERROR_SAVING for it.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    // A CANCEL that arrived before this point stops the expansion before any
                    // resources are read.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, current.id);
                        return;
                    } else if (current != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            this.playlistExpander = new Playlist.PlaylistExpander(current.id, current.name);
                            if (this.playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Copying these settings keeps the owner, source, shuffle mode and
                                // repeat mode of the expanded playlist the same as the current
                                // one.
                                this.playlistExpander.ownerClassName = current.ownerClassName;
                                this.playlistExpander.source = current.source;
                                this.playlistExpander.shuffleMode = current.shuffleMode;
                                this.playlistExpander.repeatMode = current.repeatMode;
                                expanded = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // plId was captured before building, so error broadcasts can still name the
                    // playlist when expanded is null.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, plId);
                    } else if (expanded == null) {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, plId);
                    } else {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist;
                        // currentPlaylist switches to it in the next step.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.belrato.dangduttopreggaeskaoffline.Audio542394.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            // Set before the broadcast, so receivers that call getCurrentPlaylist
                            // get the expanded playlist.
                            Audio542394_PlaylistManager.currentPlaylist = expanded;
                            broadcast.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            this.broadcaster.sendBroadcast(broadcast);
                        }
                        // Saving runs after the PLAYLIST_EXPANDED broadcast, so PLAYLIST_SAVED or
                        // an ERROR broadcast follows it.
                        if (save) {
                            this.savePlaylist(expanded, filename);
                        }
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, plId);
                }
            } else if ("com.belrato.dangduttopreggaeskaoffline.Audio542394.PlaylistManager.action.SAVE".equals(action)) {
                // Set here as well so the status reads SAVING even before savePlaylist checks its
                // input. An invalid playlist or filename then moves it to ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audio542394_PlaylistManager.currentPlaylist, intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME"));
            } else if ("com.belrato.dangduttopreggaeskaoffline.Audio542394.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * CANCEL is handled here on the main thread, because onHandleIntent would see it only after
     * the queued work finishes. The flags are volatile so the worker thread sees them. cancelled
     * is reset when onHandleIntent takes the next request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.belrato.dangduttopreggaeskaoffline.Audio542394.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.playlistStore != null) {
                    this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                // onDestroy runs after this and again marks the loader and expander cancelled if
                // they are still unfinished.
                this.stopSelf();
            }
        }
        // The CANCEL intent is still passed to the superclass, which queues it for onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
