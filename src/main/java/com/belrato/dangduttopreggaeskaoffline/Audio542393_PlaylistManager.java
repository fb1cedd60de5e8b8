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
 * Runs load, expand and save requests one at a time on one worker thread, and reports each result
 * as a local broadcast. The last status is also kept in shared preferences so other components can
 * read it without a service instance.
 */
public class Audio542393_PlaylistManager extends IntentService {
	
	/**
	 * Volatile because the worker thread writes it while onDestroy() on the main thread reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static, so it outlives this service instance. The service stops itself once its queue is
	 * empty.
	 */
	private static Playlist currentPlaylist;
	
	// set to true when a cancel request arrives, and then checked at the end of block of work
	// that might be interrupted
	private volatile boolean cancelled;
	
	// private constants
	private static final String ACTION_PREFIX = 
			"com.belrato.dangduttopreggaeskaoffline.Audio542393."+ "PlaylistManager.";
	private static final String EXTRA_PREFIX =
			"com.belrato.dangduttopreggaeskaoffline.PlaylistManager.";
	private static final String PREFS_NAME =
			"com.belrato.dangduttopreggaeskaoffline.Audio542393.PlaylistManager";

	private static final String ACTION_LOAD			= ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE			= ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND		= ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL		= ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_FILENAME				     
		= EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS			     
		= EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS
		= EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_FILES_RES_ID
		= EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID
		= EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID
		= EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID
		= EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING
		= EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID
		= EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	// public constants
	public static final String ACTION_BROADCAST_PREFIX = 
			ACTION_PREFIX + "broadcast.";

	public static final String ACTION_BROADCAST_PLAYLIST_LOADED	
			= ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED	
			= ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED	
			= ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED	
			= ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String ACTION_BROADCAST_ERROR	
			= ACTION_BROADCAST_PREFIX + "ERROR";
	
	// local broadcaster
	private LocalBroadcastManager broadcaster;
	
	public Audio542393_PlaylistManager() {
		super("Audio542393_PlaylistManager");	// Used to name Worker Thread.
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// the last status is kept in the shared preferences written by setStatus()
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, 
				MODE_PRIVATE);
		// Only setStatus() writes this key. The stored string must be a PlaylistStatus name for
		// valueOf() to accept it.
		if (prefs != null && prefs.contains("STATUS"))  {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", status.name()));
		}
		return status;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return 	status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return 	status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return 	status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		final Intent loadIntent = new Intent(ACTION_LOAD, null, context, 
				Audio542393_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the stale check in loadPlaylist(), so any saved playlist that
		// is found is accepted.
		long maxAgeMillisecs = 0L;
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
		return loadIntent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/** Starts a request to use the service. **/
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand() runs on the main thread, so a cancel takes effect at once instead of
		// waiting in the queue behind the running request. The cancel intent is still passed on to
		// super, so it is queued too, and onHandleIntent() ignores it.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)  
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)  
					expander.cancel();
				
				stopSelf();
			}
		}
		// If a Context starts the service multiple times, 
		// the service receives multiple calls to onStartCommand().
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Called each time the client calls startService(Intent). Runs 
	 * on a worker thread and takes each work request, one at a time. 
	 *
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		
		final String action = intent.getAction();
		cancelled = false;
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			final String filename  = intent.getStringExtra(EXTRA_FILENAME);
			// Used only when the extra is absent. The default of 1000*60*60*24 = 86,400,000 ms is
			// one day and fits in an int.
			final long maxAgeMsecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
			
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			final Playlist playlist = loadPlaylist(filename, maxAgeMsecs);
			
			// Checked after the load returns, because a cancel can arrive on the main thread while
			// the load runs.
			if (cancelled || (loader != null && loader.isCancelled()) || 
					(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (playlist != null) {
				// Broadcast to all listeners of the LOADED event (broadcaster).
				// This will prompt the listener to handle the request at the UI/thread level (will 
				// use the data returned in the broadcast message).
				if (playlist != null) {
					final Intent msgIntent = new Intent();
					msgIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
					msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast so receivers that call getCurrentPlaylist() see the
					// new playlist.
					currentPlaylist = playlist;
					msgIntent.putExtra(EXTRA_FILENAME, filename);
					msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(msgIntent);
				}
			} else {
				// Broadcast to all listeners that the load failed. This will prompt the
				// listener to handle the request at the UI/thread level (will use the
				// data returned in the broadcast message).
				final Intent msgIntent = new Intent();
				msgIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
				msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// status is what loadPlaylist() left: STALE, NOT_FOUND or ERROR_LOADING, or still
				// LOADING if the loader failed without throwing.
				msgIntent.putExtra(EXTRA_STATUS, status.name());
				msgIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(msgIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Read the static once so a concurrent setCurrentPlaylist() cannot change it
			// mid-expansion.
			final Playlist playlistToExpand = currentPlaylist;
			if (playlistToExpand == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = playlistToExpand.id;
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename  = intent.getStringExtra(EXTRA_FILENAME);
			boolean save = false;
			// A null filename passes this check. Saving may then still be requested, and
			// savePlaylist() reports it as ERROR_SAVING.
			if (!"".equals(filename))
				save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistToExpand.id);
				return;
			} else {
				// Do the expansion here
				if (playlistToExpand != null) {
					final Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(playlistToExpand.id, 
								playlistToExpand.name);
						if (expander != null) {
							// Each id defaults to 0, which is not a valid resource id, so callers
							// must supply all four.
							final String[] files		   = resources.getStringArray(filesResId);
							final String[] titles		   = resources.getStringArray(titlesResId);
							final String[] descriptions    = resources.getStringArray(descriptionsResId);
							final String[] types		   = resources.getStringArray(typesResId);
							expander.ownerClassName = playlistToExpand.ownerClassName;
							expander.source = playlistToExpand.source;
							expander.shuffleMode = playlistToExpand.shuffleMode;
							expander.repeatMode = playlistToExpand.repeatMode;
							expandedPlaylist =  expander.addTracks(files, titles, descriptions, types).build();
						}
					}
				}
			}
			
			// The expander may have been cancelled from the main thread while build() ran.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			if (expandedPlaylist != null){
				setStatus(PlaylistStatus.EXPANDED);
				
				// notify the service of the expanded playlist
				AudioService.onPlaylistExpanded(expandedPlaylist);
				// Broadcast to all listeners of the EXPANDED event (broadcaster)
				// This will prompt the listener to handle the request at the UI/thread level (will 
				// use the data returned in the broadcast message).
				if (expandedPlaylist != null) {
					final Intent msgIntent = new Intent();
					msgIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
					msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					msgIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcaster.sendBroadcast(msgIntent);
				}

				// Saving starts only after the EXPANDED broadcast, so listeners next see SAVING,
				// then SAVED or ERROR_SAVING.
				if (save) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				// Broadcast to all listeners of the ERROR event (broadcaster).
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// If no playlist is current, savePlaylist() reports ERROR_SAVING.
				Playlist playlistToSave = currentPlaylist;
				final String filename  = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
		} else if (ACTION_CANCEL.equals(action)) {
		}
	}
	
	/**
	 * Cleans up when service is destroyed by cancelling any loading or
	 * expansion that is still in progress.
	 */
	@Override
	public void onDestroy() {
		// The loader field also holds the saver. While saving, it is left running so the file
		// write can finish.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) 
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) 
			expander.cancel();

		super.onDestroy();
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Saving reuses the loader field, so a cancel request also flags an in-progress save.
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader == null)
			return;
		
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// Broadcast to all listeners of the SAVED event (broadcaster)
			// This will prompt the listener to handle the request at the UI/thread level (will 
			// use the data returned in the broadcast message).
			final Intent msgIntent = new Intent();
			msgIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
			msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
			msgIntent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(msgIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			// Broadcast to all listeners of the ERROR event (broadcaster).
			broadcastError(filename, null);
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecsToCheck) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// Taken before load() so the age is measured from when the request started.
				long now_millisecs = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed())
					return null;
				// For example, now 10,000,000 and saved at 9,000,000 gives 1,000,000 ms, which is
				// fresh against a one-day limit. A negative age means the saved time is in the
				// future, and that also counts as stale.
				long millisecsSinceLoaded = now_millisecs-loader.timestamp;
				if (maxAgeMilliSecsToCheck > 0L && 
						(millisecsSinceLoaded < 0L || millisecsSinceLoaded > maxAgeMilliSecsToCheck)) {
					setStatus(PlaylistStatus.STALE);
					// this is how we know that it's expired, as opposed to not found
					return null;
				}
				playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// notify the service of the loaded playlist
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * commit() writes synchronously, so getStatus() sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		// Write state to a preference that Activity UIs can get at and display in their UI
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)  {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the status field as it is now, so callers set the error status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast to all listeners of the event (broadcaster)
		// This will prompt the listener to handle the event at the UI/thread level (will 
		// use the data returned in the broadcast message).
		final Intent msgIntent = new Intent();
		msgIntent.setAction(ACTION_BROADCAST_ERROR);
		msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
		msgIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			msgIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(msgIntent);
	}
}
