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
 * IntentService runs onHandleIntent for one queued intent at a time on a single worker thread.
 * Cancel requests are acted on in onStartCommand, on the main thread, so they can stop work
 * already running.
 */
public class Audio531495_PlaylistManager extends IntentService {
	
	/**
	 * An IntentService that loads, expands or saves Playlists on demand in its worker thread, away from the UI thread.
	 * 
	 * Use the createLoadIntent method to create the appropriate Intent.
	 */
	
	// Actions that we ask the service to perform:
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String EXTRA_FILENAME = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Broadcasts we'll send to inform the Activity of our completed loads etc:
	static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	/**
	 * Same key string as EXTRA_FILENAME, so a receiver can read the filename from success and
	 * error broadcasts with either constant.
	 */
	private static final String EXTRA_FILENAME_BROADCAST = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.PLAYLIST_ID";
	
	public Audio531495_PlaylistManager() {	
		
		// (Call the superclass constructor, inputting an arbitrary name for this worker thread.)
		super("Audio531495_PlaylistManager");
	}

	// Volatile, because we cancel some object (e.g. Loader) owned by one thread from another thread:
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * broadcastError and the not-loaded broadcast read this field, so setStatus must run before
	 * they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Shared by every component in the process. It is replaced after a successful load or
	 * expansion and read by expand and save.
	 */
	private static Playlist loadedPlaylist;
	

	static Intent createLoadIntent(Context context, String filename) {
		// Helper method that gives us the appropriate Intent to use for this IntentService.
		// Create and return the Intent.
		
		// Get an explicit Intent for this Service:		
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio531495_PlaylistManager.class); 
				
		// Put the mandatory filename extra:
		intent.putExtra(EXTRA_FILENAME, filename);
		
		// Put the max age extra (0 accepts a playlist of any age):
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}	
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		
		// Use a Loader instance to do the data-loading in this the Service's worker thread.
		// Return the loaded Playlist.
		
		// If maxAgeMillisecs is > 0 then return null if loading the playlist over that old.
		
		Playlist playlist = null; 	
			
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return playlist;
		
		try {			
			// Record the current time and then run the loader:
			long loadTimeMillis = System.currentTimeMillis();
			
			// Do the loading:
			loader.load(this, filename);
			
			// It gets to here when the load is finished, or if the loader has been cancelled:
			if (loader.isCancelled() || loader.hasFailed()) {
				// Do nothing, the load has been cancelled or has failed.
			} else {
				// Example: saved at 1,000,000 and loaded at 1,500,000 gives an age of 500,000 ms,
				// which passes a one-day limit of 86,400,000.
				long ageMillis = loadTimeMillis - loader.timestamp;
				// Return null if a max age is specified and the playlist was too old:
				if ((maxAgeMillisecs > 0) &&
				    ((ageMillis < 0) || (ageMillis > maxAgeMillisecs))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				// Get the loaded playlist and return it:
				playlist = loader.readPlaylist(this); 
				
				// Status is recorded before AudioService is notified, so anything it triggers
				// already sees FRESH.
				setStatus(PlaylistStatus.FRESH);
				// Tell the AudioService about the loaded playlist:
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			}
			
		} catch (FileNotFoundException fnfe) {
			// The playlist file wasn't found:
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			// General I/O error:
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		
		// Retrieve whether the preference exists, if not return the default status: 
		// Retrieve the preference from the private SharedPreferences belonging to this class's package:
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Retrieve the preference:
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences("com.belrato.dangduttopreggaeskaoffline.Audio531495.PlaylistManager",
				                                                            Context.MODE_PRIVATE);
		if ((sharedPrefs != null) && (sharedPrefs.contains("STATUS"))) {
			// Return the recorded status:
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	public static String getActionPrefix() {
		return "com.belrato.dangduttopreggaeskaoffline.Audio531495.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist loaded) {
		loadedPlaylist = loaded;
	}

	private void savePlaylist(Playlist playlistToSave, String filename) {
		// Check the validity of the inputs:
		if ((playlistToSave == null) ||
			(filename == null) ||
			("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// Status is set first because broadcastError copies the current status into the
			// intent.
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlistToSave);
		if (loader == null) return;
		
		try {
			// Run the loader:
			loader.save(this, filename);
			
			// The save is finished:
			setStatus(PlaylistStatus.SAVED);
			
			// Tell the Activity that we've successfully saved the playlist:
			Intent playlistSavedIntent = new Intent();
			playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			playlistSavedIntent.putExtra(EXTRA_FILENAME_BROADCAST, filename);
			broadcastManager.sendBroadcast(playlistSavedIntent);
			return;
		
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Got here, so there was an error; 
		// Tell the Activity that something went wrong while saving the playlist:
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The status is kept in SharedPreferences so getStatus and the is... checks see it from any
	 * component, even after this service is gone.
	 */
	private void setStatus(PlaylistStatus status) {
		
		// Record the new status:
		this.status = status;
		
		// Record the new status in the preferences so the Activity knows what the Service is (or was) up to:
		// Record the preference in the private SharedPreferences belonging to this class's package:
		SharedPreferences sharedPrefs = getSharedPreferences("com.belrato.dangduttopreggaeskaoffline.Audio531495.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
			if (sharedPrefsEditor != null) {
				sharedPrefsEditor.putString("STATUS", status.name());
				// commit() writes synchronously, so the new status is stored before the next step
				// runs.
				sharedPrefsEditor.commit();
			}
		}
	}	

	private void broadcastError(String filename, String playlistId) {
		
		// Send a broadcast telling what has gone wrong.
		// Leave out the filename if not supplied.
		
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    
	    // Always include the status:
	    intent.putExtra(EXTRA_STATUS, status.name());
	    
	    // Include the filename if we have one:
	    if (filename != null) {
	    	intent.putExtra(EXTRA_FILENAME, filename);
	    }
	    
	    // Include the playlist ID if we have one:
	    if (playlistId != null) {
	    	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    }
	    
	    // Send the broadcast:
	    broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}


	static boolean isExpanding(ContextWrapper context) {
		// Return whether this Service is currently expanding a playlist:
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		
		// Return true if a playlist is currently being loaded or expanded by this Service:
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		
		// Return true if a playlist is currently being saved or expanded by this Service:
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Get a LocalBroadcastManager instance that we'll use to tell the Activity when we've finished our business, or have a problem:
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancel any in-progress load (but not a save) and any in-progress expansion:
		
		if ((status != PlaylistStatus.SAVING) && (loader != null) &&
			(loader.isPending() || loader.isRunning())) {
			// Cancels by setting the state directly; load() is expected to notice it and return.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if ((expander != null) &&
			(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		// This method is called on the worker thread with a request to process.
		// Load, expand or save the playlist, as requested.
		// Return when the action is completed (or when interrupted by cancellation).
		
		if (intent != null) {
			
			final String action = intent.getAction();
			cancelled = false;
	        
			if (ACTION_LOAD.equals(action)) {
				// Doing loading:
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 24 * 60 * 60 * 1000 = 86,400,000 ms. This applies only when the extra is absent.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // one day
			
				// A non-empty filename is always mandatory:
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					// The error broadcast carries ERROR_LOADING because the status was set just
					// before it.
					broadcastError(filename, null);
					return;
				}
				
				// Do the loading (a blocking operation; we'll come back eventually, after success, failure, or
				// cancellation):
				Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
				
				// Do nothing further if we have been cancelled:
				if ((cancelled) ||
					((loader != null) && loader.isCancelled()) ||
					((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (loadedPlaylist != null) {
					// Send a broadcast telling that all is well:
					if (loadedPlaylist != null) {
						Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Published to the static field before the broadcast, so receivers can
						// call getCurrentPlaylist() straight away.
						Audio531495_PlaylistManager.loadedPlaylist = loadedPlaylist; // Makes the Playlist available for the other components in this process.
						playlistLoadedIntent.putExtra(EXTRA_FILENAME_BROADCAST, filename);
						playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcastManager.sendBroadcast(playlistLoadedIntent);
					}
					return;
					
				} else {
					// Tell that the playlist wasn't loaded, with the status that says why:
					Intent playlistNotLoadedIntent = new Intent();
					playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why there is no playlist: STALE, NOT_FOUND or
					// ERROR_LOADING.
					playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					playlistNotLoadedIntent.putExtra(EXTRA_FILENAME_BROADCAST, filename);
					broadcastManager.sendBroadcast(playlistNotLoadedIntent);
					return;
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				
				// Doing expanding:
				setStatus(PlaylistStatus.EXPANDING);
				Playlist loadedPlaylist = getCurrentPlaylist();
				
				if (loadedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;				
				}
				
				// Error broadcasts below report the id the expansion started from.
				String originalPlaylistId = loadedPlaylist.id;
				
				// Extras for expanding:
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off whatever the extra says.
				final boolean saveAfterExpanding = (("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				
				Playlist playlistToEventuallySave = null;
				
				// Do the expansion (a blocking operation; we'll come back eventually, after success, failure, or
				// cancellation):
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
					return;
				} else if (loadedPlaylist != null) {
					// Get the string-array resources that describe the tracks:
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
						
						if (expander != null) {
							String files[] = resources.getStringArray(filesResId);
							String titles[] = resources.getStringArray(titlesResId);
							String descriptions[] = resources.getStringArray(descriptionsResId);
							String trackTypes[] = resources.getStringArray(trackTypesResId);
							expander.ownerClassName = loadedPlaylist.ownerClassName;
							expander.source = loadedPlaylist.source;
							expander.shuffleMode = loadedPlaylist.shuffleMode;
							expander.repeatMode = loadedPlaylist.repeatMode;
							playlistToEventuallySave = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Determine whether we've been cancelled:
				if ((expander != null) && (expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistId);
					return;
				}
				
				if (playlistToEventuallySave != null) {
					// All is well:
					setStatus(PlaylistStatus.EXPANDED);
					
					// Tell the AudioService that the playlist has been expanded, then send a broadcast about it:
					AudioService.onPlaylistExpanded(playlistToEventuallySave);
					if (playlistToEventuallySave != null) {
						Intent playlistExpandedIntent = new Intent();
						playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio531495_PlaylistManager.loadedPlaylist = playlistToEventuallySave; // Makes the Playlist available for the other components in this process.
						playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistToEventuallySave.id);
						broadcastManager.sendBroadcast(playlistExpandedIntent);
					}
					
					// If the caller also passed a non-empty filename then save the playlist:
					if (saveAfterExpanding) {
						// Runs after the EXPANDED broadcast, so receivers see the expansion before
						// the SAVED or error broadcast. savePlaylist sets the status to SAVING.
						savePlaylist(playlistToEventuallySave, filename);
					}
			
					// Return to the caller:
					return;
					
				} else {
					// The expansion failed for some reason:
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId);
					return;
				}
								
			} else if (ACTION_SAVE.equals(action)) {
				// Doing saving:
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is currently published. If there is none, savePlaylist
				// reports ERROR_SAVING.
				Playlist playlistToSave = getCurrentPlaylist();
				savePlaylist(playlistToSave, intent.getStringExtra(EXTRA_FILENAME));
			
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {		
		// Determine whether we should cancel any in-progress load or save:
		if (intent != null) {
			
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Volatile, so the worker thread sees this flag after its current blocking call
				// returns.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf() leads to onDestroy, which cancels again through the same fields.
				stopSelf();
			}
		}
		// The cancel intent is still queued; onHandleIntent ignores ACTION_CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}
