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
 * Handles LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is acted
 * on in onStartCommand on the main thread, so it can reach a job that is already running. Every
 * status change is also written to shared preferences, so the static is... helpers can query it
 * without this instance.
 */
public class Audio531494_PlaylistManager extends IntentService
{
	// Actions
	private static final String ACTION_PREFIX = "com.belrato.dangduttopreggaeskaoffline.Audio531494.PlaylistManager.";
	private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_BROADCAST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
	private static final String ACTION_BROADCAST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	
	// Extra keys
	private static final String EXTRA_KEY_PREFIX = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.";
	private static final String EXTRA_KEY_MAX_PLAYLIST_AGE_MILLISECS = EXTRA_KEY_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_KEY_PLAYLIST_ID = EXTRA_KEY_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_KEY_FILES_RES_ID = EXTRA_KEY_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_KEY_TITLES_RES_ID = EXTRA_KEY_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_KEY_DESCRIPTIONS_RES_ID = EXTRA_KEY_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_KEY_TRACK_TYPES_RES_ID = EXTRA_KEY_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_KEY_FILENAME = EXTRA_KEY_PREFIX + "FILENAME";
	private static final String EXTRA_KEY_SAVE_AFTER_EXPANDING = EXTRA_KEY_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_KEY_STATUS = EXTRA_KEY_PREFIX + "STATUS";
	
	// Shared preference keys
	private static final String SHARED_PREF_KEY = "com.belrato.dangduttopreggaeskaoffline.Audio531494.PlaylistManager";
	private static final String PREF_ENTRY_STATUS = "STATUS";
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set to true by CANCEL and cleared when onHandleIntent takes the next request.
	 */
	private volatile boolean cancelled;
	
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static so the playlist outlives each service instance; IntentService destroys itself when
	 * its queue empties.
	 */
	private static Playlist currentPlaylist;
	
	public Audio531494_PlaylistManager ()
	{
		super("Audio531494_PlaylistManager");
	}
	
	
	/* ====================== STATIC METHODS ====================== */
	
	/**	Construct and return an <code>Intent</code> that may be used to
	 *	launch the <code>PlaylistManager</code> service and instruct it
	 *	to load the specified playlist.  
	 *	
	 *	@param 		context The launching <code>Context</code>.
	 *	@param		filename The name of the playlist file from which to load
	 *				the playlist.
	 *	@return The <code>Intent</code> used to launch the <code>PlaylistManager</code>
	 *	service.
	 */
	static Intent createLoadIntent (Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio531494_PlaylistManager.class);
		
		// Add the name of the playlist file
		intent.putExtra(EXTRA_KEY_FILENAME, filename);
		
		// A max age of 0 means the loaded playlist is never treated as stale
		intent.putExtra(EXTRA_KEY_MAX_PLAYLIST_AGE_MILLISECS, 0L);
			
		return intent;
	}
	
	/** Return the current <code>Playlist</code>, if one is loaded
	 * 
	 * @return The current <code>Playlist</code>, or <code>null</code>
	 * if none has been set.
	 */
	static Playlist getCurrentPlaylist ()
	{
		return currentPlaylist;
	}
	
	/**	Read the status from shared preferences.
	 */
	static PlaylistStatus getStatus (ContextWrapper context)
	{
		// With no stored entry the result is UNKNOWN. valueOf throws if the stored text is not a
		// constant name, but setStatus always writes name().
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sp =
			context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);
		if (sp != null)
		{
			if (sp.contains(PREF_ENTRY_STATUS))
			{
				String value = sp.getString(PREF_ENTRY_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(value);
			}
		}
		
		return status;
	}
	
	/** Return the prefix used for all <code>PlaylistManager</code> actions.
	 */
	public static String getActionPrefix ()
	{
		return ACTION_PREFIX;
	}
	
	/** Set the current playlist.
	 * 
	 * @param 		playlist The current playlist.  This may be <code>null</code>
	 * if no playlist has been loaded.
	 */
	static void setCurrentPlaylist (Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**	Return <code>true</code> if a save or expand operation is underway. 
	 * 
	 * @param 		context The service context (e.g. the calling service).
	 * @return <code>true</code> if the <code>PlaylistManager</code> is currently expanding
	 * or saving a playlist.
	 */
	static boolean isSavingOrExpanding (ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		// Reads the persisted status rather than the field, so it works without a reference to the
		// running service.
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**	Return <code>true</code> if a load or expand operation is underway. 
	 * 
	 * @param 		context The service context (e.g. the calling service).
	 * @return <code>true</code> if the <code>PlaylistManager</code> is currently loading
	 * or expanding a playlist.
	 */
	static boolean isLoadingOrExpanding (ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**	Return <code>true</code> if an expand operation is underway. 
	 * 
	 * @param 		context The service context (e.g. the calling service).
	 * @return <code>true</code> if the <code>PlaylistManager</code> is currently expanding
	 * a playlist.
	 */
	static boolean isExpanding (ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	
	/* ====================== INSTANCE METHODS ====================== */
	
	private Playlist loadPlaylist (String playlistFilename, long maxAgeMillis)
	{
		Playlist playlist = null;
		
		// Kept in a field so a CANCEL handled on the main thread can mark this load cancelled
		// while it runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Age is measured from before the header read. Example: maxAge 86400000 with a
				// timestamp 90000000 ms before start gives elapsed 90000000, so the playlist is
				// STALE and null is returned. A negative elapsed value (timestamp in the future)
				// also counts as stale. A maxAge of 0 or less disables the check.
				long startTime = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				// A cancelled or failed header read returns null without setting a status, so the
				// status stays LOADING.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// If the playlist is older than the 
					// max allowed age, return null.
					long elapsedTime = startTime - loader.timestamp;
					if ((maxAgeMillis > 0) && ((elapsedTime < 0) || (elapsedTime > maxAgeMillis)))
					{
						setStatus(PlaylistStatus.STALE);
					
						// Return null to indicate the playlist has expired
						return null;
					}
					playlist = loader.readPlaylist(this);
					
					// Set the status
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before the caller sets currentPlaylist and broadcasts
					// LOADED.
					AudioService.onPlaylistLoaded(playlist);
				}				
			}
			catch (FileNotFoundException e)
			{
				// This catch must stay before IOException, because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);	
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
	 * error broadcast. Only a completed write broadcasts SAVED.
	 */
	private void savePlaylist (Playlist playlist, String filename)
	{
		boolean savedOK = false;
		if ((playlist != null) && (filename != null) && (!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Reuses the loader field. onDestroy does not cancel the loader while the status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{			
				try
				{		
					loader.save(this, filename);
					savedOK = true;
					
					// Set the status to OK (don't need to update
					// the current playlist)
					setStatus(PlaylistStatus.SAVED);
					
					// Let the client know the playlist has been
					// successfully saved
					Intent intent = new Intent();
					intent.setAction(ACTION_BROADCAST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
							
					// Save the file name
					intent.putExtra(EXTRA_KEY_FILENAME, filename);
							
					// Broadcast the intent
					broadcaster.sendBroadcast(intent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		if (!savedOK)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**	Set the playlist status.  This method saves the status
	 *	to shared preferences so it can be accessed by other objects.
	 * 
	 * @param 		newStatus The status to set
	 */
	private void setStatus (PlaylistStatus newStatus)
	{
		// The field is set first for readers in this instance. commit() writes synchronously, so
		// getStatus sees the new value as soon as this returns.
		status = newStatus;
		SharedPreferences sp =
			getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				// Set the status as a string value
				editor.putString(PREF_ENTRY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/** Broadcast an error.
	 */
	private void broadcastError (String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status goes with the error broadcast so receivers can tell which step failed
		// or was cancelled.
		intent.putExtra(EXTRA_KEY_STATUS, status.name());
		
		// Optionally add the filename to the
		// intent
		if (filename != null)			
		{
			intent.putExtra(EXTRA_KEY_FILENAME, filename);
		}
		
		// Optionally add the playlist ID to the
		// intent
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_KEY_PLAYLIST_ID, playlistId);
		}
					
		// Broadcast the intent
		broadcaster.sendBroadcast(intent);		
	}
	
	/* ====================== INHERITED METHODS ====================== */
	
	@Override
	public void onCreate ()
	{
		super.onCreate();
		
		// Create the broadcaster
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Runs on the main thread before the intent is queued. The CANCEL intent is still passed to
	 * super and queued, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				cancelled = true;
				
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				
				// When IntentService is destroyed, queued intents that have not started are not
				// handled.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * A save in progress is left to finish. Pending or running loads and expansions are marked
	 * cancelled.
	 */
	@Override
	public void onDestroy ()
	{		
		// Cancel a load that is still in progress (unless a save
		// is underway) and any expansion that is still in progress.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if ((loader.isPending()) || (loader.isRunning()))
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}	
		if (expander != null)
		{
			if ((expander.isPending()) || (expander.isRunning()))
			{
				expander.cancel();
			}
		}		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent (Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			cancelled = false;
			if (ACTION_LOAD.equals(action))
			{
				// Set the status
				setStatus(PlaylistStatus.LOADING);
				
				String playlistFilename =
						intent.getStringExtra(EXTRA_KEY_FILENAME);
				
				// Defaults to one day
				long maxAge =
						intent.getLongExtra(EXTRA_KEY_MAX_PLAYLIST_AGE_MILLISECS,
											86400000L);
				
				// A null or empty filename fails before any file access.
				if ((playlistFilename == null) || ("".equals(playlistFilename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(playlistFilename, maxAge);
					
					// If the client has cancelled, don't broadcast a result
					if ((cancelled) ||
							((loader != null) && (loader.isCancelled())) ||
							((expander != null) && (expander.isCancelled()))) 
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					}
					else if (playlist == null)
					{
						// The status here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
						// header read failed.
						Intent intent2 = new Intent();
						intent2.setAction(ACTION_BROADCAST_NOT_LOADED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						intent2.putExtra(EXTRA_KEY_STATUS, status.name());
							
						// Save the filename
						intent2.putExtra(EXTRA_KEY_FILENAME, playlistFilename);
							
						// Broadcast the intent
						broadcaster.sendBroadcast(intent2);
					}
					else
					{
						// Save the playlist before sending a broadcast
						// in case the activity turns off the service right
						// after it receives the next broadcast.
						if (playlist != null)
						{
							Intent intent2 = new Intent();
							intent2.setAction(ACTION_BROADCAST_LOADED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);

							// Make sure we save the playlist before
							// sending the broadcast
							currentPlaylist = playlist;
							
							// Save the file name and playlist ID
							intent2.putExtra(EXTRA_KEY_FILENAME, playlistFilename);
							intent2.putExtra(EXTRA_KEY_PLAYLIST_ID, playlist.id);
							
							// Broadcast the intent
							broadcaster.sendBroadcast(intent2);
						}
					}
				}
				
				// Don't try to expand or save
				return;
			}
			
			if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				boolean savePlaylistAfterExpanding = false;
				String playlistId = null;
				int playlistFilesResourceId = 0;
				int playlistTitlesResourceId = 0;
				int playlistDescriptionsResourceId = 0;
				int playlistTrackTypesResourceId = 0;
				// getStringExtra may return null, and "".equals(null) is false. A missing filename
				// with the save flag set therefore expands and then ends in ERROR_SAVING.
				String playlistFilename = "";
				Playlist playlist = null;
				Playlist expandedPlaylist = null;
				
				// Get the saved playlist
				playlist = currentPlaylist;
				// EXPAND needs a playlist already loaded into currentPlaylist.
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				playlistId = playlist.id;
				
				// The four resource ids default to 0. getStringArray throws
				// Resources.NotFoundException for an id that does not exist, so callers must
				// supply all four.
				playlistFilesResourceId =
					intent.getIntExtra(EXTRA_KEY_FILES_RES_ID, 0);
				
				playlistTitlesResourceId =
					intent.getIntExtra(EXTRA_KEY_TITLES_RES_ID, 0);
				
				playlistDescriptionsResourceId =
					intent.getIntExtra(EXTRA_KEY_DESCRIPTIONS_RES_ID, 0);
				
				playlistTrackTypesResourceId =
					intent.getIntExtra(EXTRA_KEY_TRACK_TYPES_RES_ID, 0);
				
				playlistFilename =
					intent.getStringExtra(EXTRA_KEY_FILENAME);
				
				// Make sure the file name is valid (not empty)
				// and then check whether we should save the playlist
				// after expanding
				if (!"".equals(playlistFilename))
				{
					savePlaylistAfterExpanding = 
							intent.getBooleanExtra(EXTRA_KEY_SAVE_AFTER_EXPANDING, false);
				}
				
				// If the client has cancelled, don't broadcast a result
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					expandedPlaylist = null;
					return;
				}
				else if (playlist != null)
				{
					// Get a reference to the app resources
					Resources res = getResources();
					if (res != null)
					{										
						// Expand the playlist
						expander = new Playlist.PlaylistExpander(playlist.id, 
																 playlist.name);
						if (expander != null)
						{
							String[] files =
								res.getStringArray(playlistFilesResourceId);
							String[] titles =
								res.getStringArray(playlistTitlesResourceId);
							String[] descriptions =
								res.getStringArray(playlistDescriptionsResourceId);
							String[] trackTypes =
								res.getStringArray(playlistTrackTypesResourceId);
						
							// Copy the owner and play modes of the current playlist
							expander.ownerClassName = playlist.ownerClassName;
							expander.source = playlist.source;					
							expander.shuffleMode = playlist.shuffleMode;
							expander.repeatMode = playlist.repeatMode;
							
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();					
						}
					}
				}

				// A CANCEL that arrives during addTracks() wins. The expanded playlist is dropped and
				// currentPlaylist is not replaced.
				if ((expander != null) && (expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else
				{
					if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// Update the audio service now that the playlist has changed
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null)
						{
							Intent intent2 = new Intent();
							intent2.setAction(ACTION_BROADCAST_EXPANDED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);

							// Make sure we save the playlist before
							// sending the broadcast
							currentPlaylist = expandedPlaylist;
							
							// Save the playlist ID
							intent2.putExtra(EXTRA_KEY_PLAYLIST_ID, expandedPlaylist.id);
							
							// Broadcast the intent
							broadcaster.sendBroadcast(intent2);
						}
						
						if (savePlaylistAfterExpanding)
						{
							// This runs after EXPANDED has been broadcast. It moves the status
							// through SAVING to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, playlistFilename);
						}					
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				
				// Don't try to save
				return;
			}
			
			if (ACTION_SAVE.equals(action))
			{
				// Saves whatever is in currentPlaylist; with none loaded, the result is
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				// Get the information for the playlist to save
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
								
				savePlaylist(playlist, filename);
	
				// Don't try to expand
				return;
			}
			
			// CANCEL also lands here, because onStartCommand passes it on to super.
			if (ACTION_CANCEL.equals(action))
			{
				// Do nothing; let onStartCommand() handle the cancel
			}
		}
	}
}
