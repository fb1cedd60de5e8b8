/*
 * Runs playlist jobs in the background for the player. Callers send LOAD, EXPAND or SAVE intents,
 * and the worker thread handles them one at a time. A CANCEL intent is caught on arrival so it can
 * stop the job already running. Each job writes its progress to a status that is kept both in a
 * field and in private SharedPreferences, so the static query methods can read it without the
 * service. Results go out as local broadcasts. The last loaded or expanded playlist is held in a
 * static field, which EXPAND and SAVE then read.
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

public class Audio542405_PlaylistManager extends IntentService {

	/**
	 * Set only by a CANCEL intent and cleared at the start of each handled intent, so a cancel
	 * affects only the job running when it arrives.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError and the
	 * PLAYLIST_NOT_LOADED broadcast read its name, so setStatus must run before they send.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it is shared with static callers; LOAD and EXPAND replace it on success, while
	 * EXPAND and SAVE take it as their input.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Audio542405_PlaylistManager() {
		super("Audio542405_PlaylistManager");
	}

	/**
	 * Sets the maximum age to 0, which makes loadPlaylist skip its age check, so the saved file is
	 * used however old it is.
	 */
	static Intent createLoadIntent(Context context, String loadFilename) {
		Intent intent = new Intent(
				getActionPrefix() + "action.LOAD", null,
				context, Audio542405_PlaylistManager.class);
		intent.putExtra(
				"com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME",
				loadFilename);
		intent.putExtra(
				"com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return intent;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// CANCEL is handled here on the arrival thread because onHandleIntent runs queued intents
		// one after another, so it would only reach CANCEL after the current job ends. The intent
		// is still passed to super, and onHandleIntent later ignores it because it matches no
		// branch.
		if ((intent != null) && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			// cancel any current loading or expansion
			cancelled = true;
			if (this.loader != null)
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (this.expander != null)
				this.expander.cancel();
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null when the loader is cancelled or fails, when the data is stale, or on an I/O
	 * error. Status is set to FRESH, STALE, NOT_FOUND or ERROR_LOADING, or left as set by the
	 * caller.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
		Playlist playlist = null;
		PlaylistStatus errorStatus = null;
		
		this.loader = new Playlist.PlaylistLoader();
		
		if (this.loader != null) {
			try {
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!(this.loader.isCancelled() || this.loader.hasFailed())) {
					// The current time is read before load, so age measures from the start of the
					// call. With a max age of 86,400,000 and a timestamp 90,000,000 ms earlier,
					// age exceeds the limit and STALE is returned; a timestamp in the future (age
					// below 0) is also stale.
					long age = now - this.loader.timestamp; 
					if (maxAgeInMillis > 0) {
						if ((age < 0) || (age > maxAgeInMillis)) {
							setStatus(PlaylistStatus.STALE);
							playlist = null;
							return playlist;
						}
					}
					playlist = this.loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// This runs inside the load itself, so AudioService gets the playlist even if
					// onHandleIntent later takes the cancelled branch.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException fnfe) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
		}
		if (errorStatus != null)
			setStatus(errorStatus);
		
		return playlist;
	}

	/**
	 * Reads the status that setStatus persisted, so any component with a context can query it; it
	 * falls back to UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    SharedPreferences settings = contextWrapper.getSharedPreferences("com.belrato.dangduttopreggaeskaoffline.Audio542405.PlaylistManager", Context.MODE_PRIVATE);
	    if (settings != null) {
	    	String statusName = PlaylistStatus.UNKNOWN.name();
	    	if (settings.contains("STATUS")) {
	    		statusName = settings.getString("STATUS", statusName);
	    		status = PlaylistStatus.valueOf(statusName);
	    	}
	    }
	    return status;
	}
	
	public static String getActionPrefix() {
		return "com.belrato.dangduttopreggaeskaoffline.Audio542405.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null or empty filename, or no playlist, reports ERROR_SAVING at once. Otherwise a loader
	 * wraps the playlist, and success is broadcast with the filename.
	 */
	private void savePlaylist(Playlist playlist, String saveFilename) {
		if ((playlist == null) ||
				(saveFilename == null) ||
				("".equals(saveFilename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveFilename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (this.loader != null) {
			try {
				this.loader.save(this, saveFilename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(Audio542405_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(
						"com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME",
						saveFilename);
				broadcastManager.sendBroadcast(intent);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(saveFilename, null);
			}
		}
	}
	
	/**
	 * Uses commit rather than apply, so the value is written before this returns and a later
	 * getStatus call sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
	    SharedPreferences settings = getSharedPreferences("com.belrato.dangduttopreggaeskaoffline.Audio542405.PlaylistManager", Context.MODE_PRIVATE);
	    if (settings != null) {
	    	SharedPreferences.Editor editor = settings.edit();
	    	if (editor != null) {
	    		editor.putString("STATUS", status.name());
	    		editor.commit();
	    	}
	    }	
	}

	/**
	 * Carries the current status name; the filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audio542405_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				"com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null)
			intent.putExtra(
					"com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME",
					filename);
		if (playlistId != null)
			intent.putExtra(
					"com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING; 
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING); 
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING); 
	}

	@Override
	public void onCreate() {
		super.onCreate();

        // get the broadcast manager for sending local broadcasts
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader still pending or running is cancelled unless the status is SAVING, so a save in
		// progress is left to finish.
		if ((this.status != PlaylistStatus.SAVING) && (this.loader != null)) {
			if ((this.loader.isPending()) || (this.loader.isRunning())) 
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((this.expander != null) && 
				((this.expander.isPending()) || (this.expander.isRunning())))
			this.expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null)
			return;

		final String action = intent.getAction();
		// Clears any cancel from an earlier job, so only a CANCEL arriving during this intent
		// counts.
		this.cancelled = false;
		if ((getActionPrefix() + "action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			// get the filename from the intent
			final String filename = intent
					.getStringExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME");
			
			// get the maximum age from the intent
			final long maxAgeInMillis = intent.getLongExtra(
					"com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
					(24 * 60 * 60 * 1000));
			
			// When the intent has no max age, it defaults to 24 × 60 × 60 × 1000 = 86,400,000 ms;
			// an empty or missing filename fails before any loading starts.
			if ((filename == null) || ("".equals(filename))) {
				this.setStatus(PlaylistStatus.ERROR_LOADING); 
				broadcastError(filename, null);
				return;
			}
			
			final Playlist playlist = loadPlaylist(filename, maxAgeInMillis); 
			
			// Cancellation takes priority over a loaded playlist: the result is dropped and
			// currentPlaylist is not replaced.
			if (this.cancelled || 
					((this.loader != null) && (this.loader.isCancelled())) ||
					((this.expander != null) && this.expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			} else if (playlist != null) {
				Intent resultIntent = new Intent();
				resultIntent.setAction(Audio542405_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = playlist;
				resultIntent.putExtra(
						"com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME",
						filename);
				resultIntent.putExtra(
						"com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.PLAYLIST_ID",
						playlist.id);
				broadcastManager.sendBroadcast(resultIntent);
			} else {
				// The status extra tells receivers why the load did not succeed, for example STALE
				// or NOT_FOUND.
				Intent resultIntent = new Intent();
				resultIntent.setAction(Audio542405_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				resultIntent.putExtra(
						"com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.STATUS",
						status.name());
				resultIntent.putExtra(
						"com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME",
						filename);
				broadcastManager.sendBroadcast(resultIntent);
			}
		} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			if (currentPlaylist != null) {
				final Playlist fromPlaylist = currentPlaylist;
				
				Resources resources = null;
				Playlist expandedPlaylist = null;

				// get the resource IDs of the track arrays
				final int filesResId = intent
						.getIntExtra(
								"com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILES_RES_ID",
								0);
				final int titlesResId = intent
						.getIntExtra(
								"com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.TITLES_RES_ID",
								0);
				final int descriptionsResId = intent
						.getIntExtra(
								"com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
								0);
				final int trackTypesResId = intent
						.getIntExtra(
								"com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
								0);
				
				final String saveFilename = intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME");
				// An empty filename turns the save off; a null filename still passes this test,
				// and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = (("".equals(saveFilename) ==  false) &&
						intent.getBooleanExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

				if (this.cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, fromPlaylist.id);
					return;
				} else {
					if (fromPlaylist != null)
						resources = getResources();
					if (resources != null) {
						this.expander = new Playlist.PlaylistExpander(
								fromPlaylist.id, fromPlaylist.name);
						if (this.expander != null) {
							String[] trackFiles = resources
									.getStringArray(filesResId);
							String[] trackTitles = resources
									.getStringArray(titlesResId);
							String[] trackDescriptions = resources
									.getStringArray(descriptionsResId);
							String[] trackTypes = resources
									.getStringArray(trackTypesResId);

							// The expanded copy keeps the owner, source, shuffle mode and repeat
							// mode of the current playlist; the tracks come from four parallel
							// resource arrays.
							this.expander.ownerClassName = fromPlaylist.ownerClassName;
							this.expander.source = fromPlaylist.source;
							this.expander.shuffleMode = fromPlaylist.shuffleMode;
							this.expander.repeatMode = fromPlaylist.repeatMode;
							expandedPlaylist = this.expander
									.addTracks(trackFiles, trackTitles,
											trackDescriptions, trackTypes)
									.build();
						}
					}
				}

				// The check runs after build, so a cancel that arrives mid-expansion discards the
				// result.
				if ((this.expander != null) && this.expander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, fromPlaylist.id);
					return;
				}
				
				if (expandedPlaylist != null) {
					// PLAYLIST_EXPANDED is sent before the optional save, so receivers get a
					// separate SAVED or ERROR broadcast afterwards.
					this.setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService receives the expanded playlist.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					Intent resultIntent = new Intent();
					resultIntent.setAction(Audio542405_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					resultIntent.putExtra(
							"com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.PLAYLIST_ID",
							expandedPlaylist.id);
					broadcastManager.sendBroadcast(resultIntent);
					
					if (saveAfterExpanding)
						savePlaylist(expandedPlaylist, saveFilename);
					
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, fromPlaylist.id);
				}
			} else {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING); 
				broadcastError(null, null);
			}
		} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
			// Saves the current static playlist; if nothing has been loaded or expanded yet,
			// savePlaylist reports ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			this.savePlaylist(currentPlaylist, intent.getStringExtra(
					"com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME"));
		}
		return;
	}
}
