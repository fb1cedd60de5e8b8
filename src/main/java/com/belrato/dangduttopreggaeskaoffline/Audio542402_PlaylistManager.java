/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. A load reads a saved playlist and rejects it if
 * it is older than a maximum age. An expand builds a larger playlist from four string-array
 * resources on top of the last loaded one. A save writes the current playlist to a file. The
 * static currentPlaylist passes the playlist between these steps. Every status change is also
 * written to SharedPreferences, so the static is* queries can read progress from any context
 * without a service instance, and CANCEL is acted on in onStartCommand on the main thread.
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
import com.belrato.dangduttopreggaeskaoffline.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio542402_PlaylistManager extends IntentService {
	/**
	 * Simple class name, passed to the IntentService constructor as the worker thread's name.
	 */
	private static final String THIS_CLASS = Audio542402_PlaylistManager.class.getSimpleName();
	public static String getActionPrefix() {
		return "com.belrato.dangduttopreggaeskaoffline.Audio542402.PlaylistManager.";
	}
	/**
	 * SharedPreferences file holding the last status under KEY_STATUS; setStatus writes it and
	 * getStatus reads it.
	 */
	private static final String MY_PREFS = "com.belrato.dangduttopreggaeskaoffline.Audio542402.PlaylistManager";
	
	private static final String ACTION_BASE = "com.belrato.dangduttopreggaeskaoffline.Audio542402.PlaylistManager.action.";
	private static final String ACTION_LOAD = ACTION_BASE + "LOAD";
	static final String ACTION_SAVE = ACTION_BASE + "SAVE";
	private static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
	static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";

	private static final String BROADCAST_BASE = "com.belrato.dangduttopreggaeskaoffline.Audio542402.PlaylistManager.broadcast.";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

	private static final String EXTRA_BASE = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";

	private static final String KEY_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives each service instance: load and expand replace it, save and expand
	 * read it, and other classes reach it through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * These fields are written on the main thread by onStartCommand and onDestroy while the worker
	 * thread reads them, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status;
	private LocalBroadcastManager broadcastManager;
	
	public Audio542402_PlaylistManager() {
		super(THIS_CLASS);
		status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null)
			return;
		final String action = intent.getAction();
		cancelled = false;
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default of 86400000 ms is 24 h. A value of 0 or less turns off the age check in
			// loadPlaylist.
			final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
			
			// Cancellation is checked only after loadPlaylist returns. A cancelled load sends the
			// ERROR broadcast with CANCELLED_LOADING, not PLAYLIST_NOT_LOADED.
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist == null) {
				final Intent nextIntent = new Intent();
				nextIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				nextIntent.addCategory(Intent.CATEGORY_DEFAULT);
				nextIntent.putExtra(EXTRA_STATUS, status.name());
				nextIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(nextIntent);
			} else if (playlist != null) {
				final Intent nextIntent = new Intent();
				nextIntent.setAction(Audio542402_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
				nextIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The static is replaced before the broadcast, so a receiver calling
				// getCurrentPlaylist sees the new playlist. The intent carries only its id.
				currentPlaylist = playlist;
				nextIntent.putExtra(Audio542402_PlaylistManager.EXTRA_FILENAME, filename);
				nextIntent.putExtra(Audio542402_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(nextIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			String playlistId = null;
			// A local copy of the static, so a later setCurrentPlaylist cannot swap the container
			// in the middle of an expansion.
			final Playlist currentContainer = currentPlaylist;
			if (currentContainer != null) {
				playlistId = currentContainer.id;
			}

			int filesResId = 0;
			int titlesResId = 0;
			int descriptionsResId = 0;
			int trackTypesResId = 0;
			String filename = null;
			Playlist playlist = null;
			boolean saveAfterExpanding = false;
			
			// Each of the four ids must name a string array, because all four are passed to
			// getStringArray below.
			filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns off the save after expanding. A null filename still lets it
			// through: savePlaylist then sets ERROR_SAVING and sends the ERROR broadcast.
			saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			// Expanding needs a playlist that was loaded or set earlier. Without one, the ERROR
			// broadcast carries no filename and no id.
			if (currentContainer == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError (null,  null);
				return;
			}

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentContainer.id);
				return;
			} else {
				final Resources res = getResources();
				
				if (res != null) {
					// The expander starts from the container's id and name and copies its owner,
					// source, shuffle and repeat modes, so the expanded playlist keeps them.
					this.playlistExpander = new PlaylistExpander(currentContainer.id, currentContainer.name);
					if (this.playlistExpander != null) {
						final String[] files = res.getStringArray(filesResId);
						final String[] titles = res.getStringArray(titlesResId);
						final String[] descriptions = res.getStringArray(descriptionsResId);
						final String[] trackTypes = res.getStringArray(trackTypesResId);
						playlistExpander.ownerClassName = currentContainer.ownerClassName;
						playlistExpander.source = currentContainer.source;
						playlistExpander.shuffleMode = currentContainer.shuffleMode;
						playlistExpander.repeatMode = currentContainer.repeatMode;
						playlist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// A CANCEL that arrives during addTracks or build calls playlistExpander.cancel().
			// This check runs first, so such a playlist is dropped even when it was built.
			if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError (null, playlistId);
			} else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// Receives the expanded playlist, before currentPlaylist is replaced below.
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					final Intent nextIntent = new Intent();
					nextIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					nextIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					nextIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(nextIntent);
				}

				// Saving sets SAVING and then SAVED or ERROR_SAVING, so the persisted EXPANDED
				// status does not remain.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError (null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever the static holds at that moment. If nothing has been loaded, this
			// ends in ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}
	
	/**
	 * Cancel must act here on the main thread. onHandleIntent handles intents in order, so a
	 * queued CANCEL would only run after the job it should stop. The cancelled flag is reset when
	 * onHandleIntent takes the next request.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Flags are set at once on the main thread. The worker checks cancelled, the loader
			// state and the expander between steps.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (playlistLoader != null) {
					playlistLoader.state = LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The super call still queues the intent, so CANCEL also reaches onHandleIntent later,
		// where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader is not marked cancelled while the status is SAVING, so a save that is still
		// running is allowed to finish.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Each call makes a new PlaylistLoader and stores it in the field so that CANCEL can reach it.
	 * The method returns null on cancel, failure, stale data, a missing file or an IOException,
	 * and leaves the matching status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist pl = null;
		playlistLoader = new PlaylistLoader();
		if (playlistLoader == null) {
			return null;
		}
		try {
			// The time is taken before loading. Example: with a max age of 86400000 and a saved
			// timestamp 25 h old, age is 90000000 > 86400000, so the result is STALE and null. A
			// negative age, meaning a timestamp in the future, is also stale.
			final long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
				return null;
			}
			final long then = playlistLoader.timestamp;
			final long age = (now - then);
			if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			pl = playlistLoader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told about the playlist before onHandleIntent sends the
			// PLAYLIST_LOADED broadcast.
			AudioService.onPlaylistLoaded(pl);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return pl;
	}
	
	private void savePlaylist(Playlist pl, String filename) {
		// A null playlist, or a null or empty filename, is rejected with ERROR_SAVING and an ERROR
		// broadcast that carries the filename when it is not null.
		if (pl == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// This replaces the loader field, so a CANCEL during the save marks this saving loader as
		// cancelled. onDestroy skips it while the status is SAVING.
		playlistLoader = new PlaylistLoader(pl);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.save(this, filename);
		} catch (IOException e1) {
			e1.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVED);
		final Intent nextIntent = new Intent();
		nextIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		nextIntent.addCategory(Intent.CATEGORY_DEFAULT);
		nextIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(nextIntent);
	}

	/**
	 * Reads the persisted status rather than the instance field, so it works from any
	 * ContextWrapper. It returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(MY_PREFS, MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			final String statusString = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			if (statusString != null) {
				status = PlaylistStatus.valueOf(statusString);
			}
		}
		return status;
	}

	/**
	 * Updates the in-memory field first. Broadcasts built afterwards read that field for their
	 * status extra.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(MY_PREFS, MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		final SharedPreferences.Editor edit = prefs.edit();
		if (edit == null) {
			return;
		}
		edit.putString(KEY_STATUS, status.name());
		// commit writes synchronously, so a getStatus call made right after setStatus returns
		// already sees the new value.
		edit.commit();
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Every failure and cancellation uses this one ERROR action. Receivers tell them apart by the
	 * status extra and by whichever of filename or playlist id is present.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent nextIntent = new Intent();
		nextIntent.setAction(BROADCAST_ERROR);
		nextIntent.addCategory(Intent.CATEGORY_DEFAULT);
		nextIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			nextIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			nextIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(nextIntent);
	}
	
		/**
		 * Builds a LOAD request with a max age of 0, which turns off the staleness check, so any
		 * saved playlist that loads is accepted.
		 */
		static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio542402_PlaylistManager.class);
		intent.putExtra(Audio542402_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio542402_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Like the other is* helpers, this reflects only the last persisted status, which stays
	 * LOADING or EXPANDING until a later step sets another.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
