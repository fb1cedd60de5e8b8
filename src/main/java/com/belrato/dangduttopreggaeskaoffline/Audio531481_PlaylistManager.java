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
 * A PlaylistManager service that handles actions to load, expand and save
 * PlaylistS, saving them to the device.
 *
 */
public class Audio531481_PlaylistManager extends IntentService {

	// Actions
	private static final String ACTION_PREFIX =
            "com.belrato.dangduttopreggaeskaoffline.Audio531481.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Extra keys
	private static final String EXTRA_PREFIX =
			"com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";

	private static final String PREFS_NAME =
			"com.belrato.dangduttopreggaeskaoffline.Audio531481.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Builds an intent to start the PlaylistManager service to load a
	 * Playlist from a file
	 */
	static Intent createLoadIntent(Context pContext, String pFileName) {
		Intent intent = new Intent(ACTION_LOAD, null, pContext,
				Audio531481_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, pFileName);
		// The max age of 0 turns off the age check in loadPlaylist, so a file loaded through this
		// intent is never reported as STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// Attributes
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile. onHandleIntent clears it when a request starts.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives any one service instance and is shared with
	 * setCurrentPlaylist and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio531481_PlaylistManager() {
		super("Audio531481_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Cancel anything that's in progress (the loader only when not currently saving)
		if (this.status != PlaylistStatus.SAVING && this.loader != null
				&& (this.loader.isPending() || this.loader.isRunning())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent pIntent) {
		if (pIntent != null) {
			String action = pIntent.getAction();
			this.cancelled = false;

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = pIntent.getStringExtra(EXTRA_FILENAME);
				// Default to 24 hours (ie. 1000 milliseconds x 60 secs x 60
				// mins
				// x 24 hours)
				long maxAgeMillisecs = pIntent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

				// A null or empty file name is reported as ERROR_LOADING, and the error broadcast
				// carries no file name when it was null.
				if (fileName != null && !"".equals(fileName)) {
					// Load data from this file, check it's not too old, and
					// rebuild the Playlist
					Playlist playlist = loadPlaylist(fileName,
							maxAgeMillisecs);

					// Checked before the playlist result, so a load that was cancelled is never
					// published even if it returned a playlist.
					if (this.cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						// The load operation was cancelled, so stop
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);

					} else if (playlist != null) {
						// Save it to current
						if (playlist != null) {
							// Notify any listening clients that the Playlist is
							// available
							Intent intent2 = new Intent();
							intent2.setAction(getActionPrefix()
									+ "broadcast.PLAYLIST_LOADED");
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so receivers calling getCurrentPlaylist
							// see the new playlist.
							Audio531481_PlaylistManager.currentPlaylist = playlist;
							intent2.putExtra(EXTRA_FILENAME, fileName);
							intent2.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(intent2);
						}

					} else {
						// File no longer exists, hasn't been loaded, or is too
						// old
						// Notify any listening clients that the Playlist is not
						// available
						Intent intent2 = new Intent();
						intent2.setAction(getActionPrefix()
								+ "broadcast.PLAYLIST_NOT_LOADED");
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// The status explains the failure, e.g. NOT_FOUND or STALE. A cancelled or
						// failed loader leaves it at LOADING.
						intent2.putExtra(EXTRA_STATUS,
								this.status.name());
						intent2.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(intent2);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Take the current Playlist and expand it given the data for
				// the Entries, stored in the specified resource files
				Playlist origPlaylist = Audio531481_PlaylistManager
						.getCurrentPlaylist();
				if (origPlaylist != null) {
					String origPlaylistId = origPlaylist.id;
					// All four ids must be supplied. The default of 0 is not a valid resource id,
					// and getStringArray throws for it.
					int filesResId = pIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = pIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = pIntent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = pIntent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = pIntent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null file name passes this test, so a save can still be requested.
					// savePlaylist then rejects it and reports ERROR_SAVING.
					if (!"".equals(fileName)) {
						saveAfterExpanding = pIntent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					Playlist newPlaylist = null;

					// Expand the Playlist elements from the specified data source
					// files unless already cancelled
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylist.id);
						return;
					} else if (origPlaylist != null) {
						// Call the PlaylistExpander to expand the playlist
						Resources resources = getResources();
						if (resources != null) {
							this.expander = new Playlist.PlaylistExpander(origPlaylist.id,
									origPlaylist.name);
							if (this.expander != null) {
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								this.expander.ownerClassName = origPlaylist.ownerClassName;
								this.expander.source = origPlaylist.source;
								this.expander.shuffleMode = origPlaylist.shuffleMode;
								this.expander.repeatMode = origPlaylist.repeatMode;
								newPlaylist = this.expander.addTracks(files, titles, descriptions,
										trackTypes).build();
							}
						}
					}

					// Don't save if cancelled during expansion
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Send a broadcast to notify any clients that the expand
						// operation was cancelled
						broadcastError(null, origPlaylistId);
						return;
					}

					if (newPlaylist != null) {
						// Set the status to EXPANDED
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(newPlaylist);

						// Make the new Playlist the current one
						if (newPlaylist != null) {
							// Notify any listening clients that the Playlist is
							// available
							Intent intent2 = new Intent();
							intent2.setAction(getActionPrefix()
									+ "broadcast.PLAYLIST_EXPANDED");
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers read the expanded
							// playlist.
							Audio531481_PlaylistManager.currentPlaylist = newPlaylist;
							intent2.putExtra(EXTRA_PLAYLIST_ID,
									newPlaylist.id);
							broadcastManager.sendBroadcast(intent2);
						}

						// Runs after the EXPANDED broadcast, so clients see it before the SAVED or
						// ERROR broadcast.
						if (saveAfterExpanding) {
							// Save the new expanded Playlist to a file
							savePlaylist(newPlaylist, fileName);
						}

					} else {
						// Set status to ERROR_EXPANDING
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						// Send a broadcast to notify any clients that the expand
						// operation failed
						broadcastError(null, origPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// Save the current Playlist to the specified file
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Audio531481_PlaylistManager
						.getCurrentPlaylist();
				String fileName = pIntent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or an empty file name ends in ERROR_SAVING.
				savePlaylist(playlist, fileName);

			} else if (ACTION_CANCEL.equals(action)) {
				// Let onStartCommand deal with this one
			}
		}
	}

	private Playlist loadPlaylist(String pFilename, long pMaxAgeMillisecs) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// Taken before loading so that time spent reading the file does not count toward
				// the age.
				long now = System.currentTimeMillis();
				this.loader.load(this, pFilename);
				// If loading completed normally, check the saved date if
				// necessary
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					long age = now - this.loader.timestamp;
					// With a max age of 86,400,000, a file saved 90,000,000 ms ago is STALE. A
					// saved time in the future gives a negative age and is also STALE. If the
					// loader was cancelled or failed, null is returned and status is left
					// unchanged.
					if (pMaxAgeMillisecs <= 0 || (age >= 0 && age <= pMaxAgeMillisecs)) {
						playlist = this.loader.readPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						this.setStatus(PlaylistStatus.STALE);
					}
				}

			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist pPlaylist, String pFileName) {
		if (pPlaylist != null && pFileName != null && !"".equals(pFileName)) {
			this.setStatus(PlaylistStatus.SAVING);
			// Replaces any loader left from a previous load. onDestroy will not cancel it while
			// status is SAVING.
			this.loader = new Playlist.PlaylistLoader(pPlaylist);
			if (loader == null) {
				return;
			}
			try {
				this.loader.save(this, pFileName);
				this.setStatus(PlaylistStatus.SAVED);
				// Send a broadcast to notify any clients that the playlist
				// was saved
				Intent saveIntent = new Intent();
				saveIntent.setAction(getActionPrefix()
						+ "broadcast.PLAYLIST_SAVED");
				saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
				saveIntent.putExtra(EXTRA_FILENAME, pFileName);
				this.broadcastManager.sendBroadcast(saveIntent);
				return;

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// If we've got here, something went wrong
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		// Send a broadcast to notify any clients that the save operation failed
		this.broadcastError(pFileName, null);
	}

	/**
	 * Sends the current status field, so setStatus must be called before this.
	 */
	private void broadcastError(String pFileName, String pPlaylistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(getActionPrefix()
				+ "broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (pFileName != null) {
			errorIntent.putExtra(EXTRA_FILENAME, pFileName);
		}
		if (pPlaylistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID,
					pPlaylistId);
		}
		this.broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Persisted so that getStatus, which reads preferences rather than this field, works from
	 * other components and after the service is destroyed. commit writes synchronously, so the
	 * value is visible as soon as this returns.
	 */
	private void setStatus(PlaylistStatus pNewStatus) {
		this.status = pNewStatus;
		SharedPreferences prefs = this.getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_STATUS, pNewStatus.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Returns the status that the PlaylistManager is currently in.
	 */
	static PlaylistStatus getStatus(ContextWrapper pContext) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = pContext.getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			// valueOf throws for a name that is no longer a constant, so renaming or removing
			// PlaylistStatus constants breaks previously stored values.
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Returns true if the PlaylistManager is currently expanding.
	 */
	static boolean isExpanding(ContextWrapper pContext) {
		PlaylistStatus status = getStatus(pContext);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if the PlaylistManager is currently in a busy loading or expanding mode.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper pContext) {
		PlaylistStatus status = getStatus(pContext);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if the PlaylistManager is currently in a busy saving or expanding mode.
	 */
	static boolean isSavingOrExpanding(ContextWrapper pContext) {
		PlaylistStatus status = getStatus(pContext);
		// EXPANDING counts as saving because an expand ends in a save when SAVE_AFTER_EXPANDING is
		// set.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Sets the current Playlist to the specified playlist (ie. allowing a Playlist that was
	 * created by one part of the app to be retrieved by another part using getCurrentPlaylist).
	 */
	static void setCurrentPlaylist(Playlist pPlaylist) {
		Audio531481_PlaylistManager.currentPlaylist = pPlaylist;
	}

	/**
	 * Returns the current Playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return Audio531481_PlaylistManager.currentPlaylist;
	}

}
