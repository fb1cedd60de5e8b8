/*
 * Runs playlist jobs on a background worker: it loads a playlist from a file, expands the current
 * playlist with tracks from string-array resources, and saves a playlist to a file. onHandleIntent
 * handles one queued intent at a time. Each step writes a PlaylistStatus both to a field and to
 * SharedPreferences, so the static is* helpers can read progress from any ContextWrapper. Results
 * go out as local broadcasts, and a loaded or expanded playlist is stored in the static
 * currentPlaylist, which ACTION_SAVE later writes out. A cancel request skips the queue by being
 * handled in onStartCommand.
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

public class Audio531489_PlaylistManager extends IntentService {

	/**
	 * This string also names the private SharedPreferences file where setStatus and getStatus keep
	 * the status.
	 */
	private static final String PLAYLIST_MANAGER = "com.belrato.dangduttopreggaeskaoffline.Audio531489.PlaylistManager";
	private static final String ACTION_PREFIX = PLAYLIST_MANAGER + ".";
	private static final String BC_PREFIX = PLAYLIST_MANAGER + ".broadcast.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String B_ERROR = BC_PREFIX + "ERROR";
	private static final String B_PLAYLIST_LOADED = BC_PREFIX + "PLAYLIST_LOADED";
	private static final String B_PLAYLIST_NOT_LOADED = BC_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String B_PLAYLIST_EXPANDED = BC_PREFIX + "PLAYLIST_EXPANDED";
	private static final String B_PLAYLIST_SAVED = BC_PREFIX + "PLAYLIST_SAVED";
	// Extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_PREFIX = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.";
	private static final String FILENAME = EXTRA_PREFIX + "FILENAME";

	private static final String PREF_STATUS = "STATUS";
	private static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String STATUS = EXTRA_PREFIX + "STATUS";
	private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/**
	 * Static, so it is shared by every service instance and every static caller in the process,
	 * and it lives past onDestroy.
	 */
	private static Playlist currentPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio531489_PlaylistManager() {
		super("Audio531489_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a load from this intent
	 * never reports STALE.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio531489_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		intent.putExtra(MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN when setStatus has never run. The stored string always comes from name() in
	 * setStatus, so valueOf gets it back as the same constant.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus inputStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
			inputStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return inputStatus;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus storedStatus = getStatus(contextWrapper);
		return (storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus storedStatus = getStatus(contextWrapper);
		return storedStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus storedStatus = getStatus(contextWrapper);
		return (storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while saving, so a save in progress is not cut off by
		// cancelling its loader.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still queued here, and onHandleIntent later treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// The flag is cleared for each new intent, so a cancel applies only to the intent
			// being handled when it arrived.
			cancelled = false;
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME);
				// If the extra is missing, the max age is 86,400,000 ms, which is 24 hours.
				long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist result = loadPlaylist(filename, maxAgeMillis);

					// Cancellation is checked before the result, so a load cancelled midway
					// reports CANCELLED_LOADING even if a playlist was read.
					if (cancelled ||
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (result != null) {
						if (result != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(B_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = result;
							broadcastIntent.putExtra(FILENAME, filename);
							broadcastIntent.putExtra(PLAYLIST_ID, result.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audio531489_PlaylistManager.B_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing loaded, for example STALE or
						// NOT_FOUND as set inside loadPlaylist.
						broadcastIntent.putExtra(Audio531489_PlaylistManager.STATUS, status.name());
						broadcastIntent.putExtra(Audio531489_PlaylistManager.FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist result = null;
				Playlist loadedPlaylist = getCurrentPlaylist();
				if (loadedPlaylist != null) {
					final String playlistId = loadedPlaylist.id;
					final int filesId = intent.getIntExtra(FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					final String filename                  = intent.getStringExtra(FILENAME);
					// Saving needs both a non-empty filename and the boolean extra set to true.
					final boolean saveAfterExpanding       = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					}
					else if (loadedPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
							if (expander != null) {
								// Each of the four resource ids defaults to 0 when its extra is
								// absent. The four arrays are passed together to addTracks.
								String[] files = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descriptions = resources.getStringArray(descriptionsId);
								String[] trackTypes = resources.getStringArray(trackTypesId);
								// The expanded playlist keeps the owner, source, shuffle and
								// repeat settings of the loaded one, and only its tracks change.
								expander.ownerClassName = loadedPlaylist.ownerClassName;
								expander.source = loadedPlaylist.source;
								expander.shuffleMode = loadedPlaylist.shuffleMode;
								expander.repeatMode = loadedPlaylist.repeatMode;
								result = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// This is checked after build, so a cancel from onStartCommand or onDestroy
					// during expansion beats a non-null result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded result, which also replaces
						// currentPlaylist.
						AudioService.onPlaylistExpanded(result);
						if (result != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(B_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = result;
							broadcastIntent.putExtra(PLAYLIST_ID, result.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs after the expanded broadcast, so the stored status moves
						// from EXPANDED on to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(result, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and then sets SAVED or ERROR_SAVING. If
				// currentPlaylist is null, it reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getCurrentPlaylist();
				final String filename   = intent.getStringExtra(FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Updates both the field and the stored preference. commit writes synchronously, so getStatus
	 * sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns null unless the playlist is fresh. Example: start 1,000,000 and timestamp 900,000
	 * give an age of 100,000, which is within 86,400,000, so the playlist is fresh. A negative
	 * age, meaning timestamp is after start, counts as stale.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long start = System.currentTimeMillis();
				loader.load(this, filename);
				if (!(loader.isCancelled() || loader.hasFailed())) {
					// start is read before load, so the age is measured from when loading began,
					// not from when it finished.
					final long ageMillis = start - loader.timestamp;
					// A maxAgeMillis of 0 or less skips this check, so any timestamp is accepted.
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

		        // AudioService is told only on the fresh path. Stale, cancelled, failed and error
		        // loads do not reach it.
		        AudioService.onPlaylistLoaded(result);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Stays false on null or empty input and on an IOException, so all of these paths end in
		// the ERROR_SAVING broadcast.
		boolean done = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field. A cancel in onStartCommand would mark this save
			// loader, while onDestroy skips it because the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(B_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					done = true;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!done) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The broadcast carries the status field as it is now, so every caller calls setStatus before
	 * this. Filename and playlist id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(B_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
