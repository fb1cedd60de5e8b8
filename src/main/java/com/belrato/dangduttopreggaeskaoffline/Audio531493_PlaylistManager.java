/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * reporting each outcome as a local broadcast. Each step's status is kept in a volatile field and
 * also written to private shared preferences, so other components can read it through getStatus
 * and the is... helpers without a service instance. LOAD reads a saved playlist file and accepts
 * it only within an age limit; EXPAND builds a new playlist from the static current playlist plus
 * four string-array resources and may then save it; SAVE writes the current playlist to a file.
 * Cancel requests are handled on the main thread in onStartCommand, which flags whichever loader
 * or expander the worker is using.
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

public class Audio531493_PlaylistManager extends IntentService {

	/**
	 * Static so the playlist outlives each service instance, since an IntentService stops itself
	 * once its queue is empty; EXPAND and SAVE act on whatever was last loaded, expanded or passed
	 * to setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Read by onDestroy and broadcastError; setStatus is the only writer and also persists each
	 * value for getStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Written on the main thread by onStartCommand and cleared at the start of every handled
	 * intent, so a cancel sent while nothing is running has no effect on the next request.
	 */
	private volatile boolean cancelled;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread; savePlaylist reuses this same field.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	private volatile Playlist.PlaylistExpander playlistExpander;
	
    public static final String MANAGER_PREFS_KEY = "com.belrato.dangduttopreggaeskaoffline.Audio531493.PlaylistManager";
    
    public static final String MANAGER_ACTION_PREFIX = MANAGER_PREFS_KEY + ".";
    
	public static final String LOAD_PLAYLIST_ACTION = MANAGER_ACTION_PREFIX + "action.LOAD";
	
	public static final String EXPAND_PLAYLIST_ACTION = MANAGER_ACTION_PREFIX + "action.EXPAND";
	
    public static final String SAVE_PLAYLIST_ACTION = MANAGER_ACTION_PREFIX + "action.SAVE";
    
    public static final String CANCEL_ACTION = MANAGER_ACTION_PREFIX + "action.CANCEL";

    /**
     * Key inside the preferences file named MANAGER_PREFS_KEY, shared by setStatus and getStatus.
     */
    static final String STATUS_PREFS_KEY = "STATUS";

	/*
     * Broadcast message actions...
     */
    public static final String MANAGER_BROADCAST_PREFIX = MANAGER_PREFS_KEY + ".broadcast.";
    public static final String PLAYLIST_LOADED_BROADCAST_ACTION = MANAGER_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = MANAGER_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = MANAGER_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED_BROADCAST_ACTION = MANAGER_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String ERROR_BROADCAST_ACTION = MANAGER_BROADCAST_PREFIX + "ERROR";

    /*
     * Intent extras (note: this prefix differs from the action prefix)...
     */
    public static final String MANAGER_EXTRA_PREFIX = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.";
    public static final String STATUS_PARAM = MANAGER_EXTRA_PREFIX + "STATUS";
    public static final String PLAYLIST_ID_PARAM = MANAGER_EXTRA_PREFIX + "PLAYLIST_ID";

    /*
     * Playlist loading...
     */
    public static final String FILENAME_PARAM = MANAGER_EXTRA_PREFIX + "FILENAME";
    public static final String MAX_AGE_MILLISECS_PARAM = MANAGER_EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /*
     * Playlist expanding...
     */
    public static final String FILES_RES_ID_PARAM = MANAGER_EXTRA_PREFIX + "FILES_RES_ID";
    public static final String TITLES_RES_ID_PARAM = MANAGER_EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID_PARAM = MANAGER_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID_PARAM = MANAGER_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String SAVE_AFTER_EXPANDING_PARAM = MANAGER_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/*
     * parameter for the LOAD action...
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L; // 1 day

    public Audio531493_PlaylistManager()
    {
    	super("Audio531493_PlaylistManager");
    }

    // Builds a LOAD intent without an age limit.
    static Intent createLoadIntent(final Context context, final String filename)
    {
    	final Intent intent = new Intent(LOAD_PLAYLIST_ACTION, null, context, Audio531493_PlaylistManager.class);
    	intent.putExtra(FILENAME_PARAM, filename);
    	// Zero turns the age check off, because loadPlaylist accepts any age when maxAgeMilliSecs
    	// <= 0; leaving the extra out would apply the one-day default instead.
    	intent.putExtra(MAX_AGE_MILLISECS_PARAM, 0L);
    	return intent;
    }
    
    public static String getActionPrefix()
	{
		return MANAGER_ACTION_PREFIX;
	}
    
	/**
	 * Lets other components seed the playlist that EXPAND and SAVE use; there is no locking, and
	 * the worker thread replaces the value after a successful load or expand.
	 */
	static void setCurrentPlaylist(final Playlist currentPlaylist)
	{
		Audio531493_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// All result and error broadcasts go through this manager, so they are delivered only
		// inside this process.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// The loader is left running while status is SAVING, so only a load is flagged cancelled
		// here; the expander is cancelled whatever the status.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning()))
		{
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // interrupt
		}
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Cancel must be handled here rather than in onHandleIntent, because the worker thread
			// may still be busy with an earlier request when this runs on the main thread.
			if (CANCEL_ACTION.equals(action))
			{
				cancelled = true;
				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // interrupt
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The base class still queues every intent, CANCEL included, which later reaches
		// onHandleIntent and does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			cancelled = false;
			if (LOAD_PLAYLIST_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				// Load the playlist.
				final String filename = intent.getStringExtra(FILENAME_PARAM);
				// The following returns the default for any type mismatch:
				final long maxAgeMilliSecs = intent.getLongExtra(MAX_AGE_MILLISECS_PARAM, DEFAULT_MAX_AGE_MILLISECS);
				// A missing or empty filename skips loading and reports ERROR_LOADING with no
				// filename extra.
				if ((filename != null) && !"".equals(filename))
				{
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
					// A cancel takes priority even when a playlist was read, so currentPlaylist is
					// not replaced and no LOADED broadcast is sent.
					if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						// Null covers STALE, NOT_FOUND and ERROR_LOADING, and also a loader that
						// failed without throwing, which leaves status at LOADING; the broadcast
						// carries whichever status loadPlaylist left.
						if (loadedPlaylist != null)
						{
							// OK, we loaded the playlist...
							if (loadedPlaylist != null)
							{
								final Intent resultIntent = new Intent();
								resultIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
								resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = loadedPlaylist;
								resultIntent.putExtra(FILENAME_PARAM, filename);
								resultIntent.putExtra(PLAYLIST_ID_PARAM, loadedPlaylist.id);
								broadcastManager.sendBroadcast(resultIntent);
							}
						}
						else
						{
							final Intent resultIntent = new Intent();
							resultIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							resultIntent.putExtra(STATUS_PARAM, status.name());
							resultIntent.putExtra(FILENAME_PARAM, filename);
							broadcastManager.sendBroadcast(resultIntent);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (EXPAND_PLAYLIST_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expand the playlist
				Playlist expandedPlaylist = null;
				final Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist != null)
				{
					final String originalPlaylistId = originalPlaylist.id;
					// Callers must supply all four resource ids, because a missing extra yields 0
					// and that value is passed straight to getStringArray.
					final int filesResId = intent.getIntExtra(FILES_RES_ID_PARAM, 0);
					final int titlesResId = intent.getIntExtra(TITLES_RES_ID_PARAM, 0);
					final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_PARAM, 0);
					final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_PARAM, 0);
					final String filename = intent.getStringExtra(FILENAME_PARAM);
					// With the flag set and no filename, the empty-string test passes for null,
					// and savePlaylist then rejects the null and reports ERROR_SAVING.
					final boolean save = (!"".equals(filename)) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_PARAM, false);
					// Catches a cancel that arrived after the flag was cleared at the start of
					// this intent but before any expansion work began.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					}
					else
					{
						if (originalPlaylist != null)
						{
							final Resources res = getResources();
							if (res != null)
							{
								playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
								if (playlistExpander != null)
								{
									final String[] filenames = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res.getStringArray(descriptionsResId);
									final String[] trackTypes = res.getStringArray(trackTypesResId);
									// The expander only receives id and name in its constructor,
									// so these copies carry the owner, source, shuffle and repeat
									// settings over to the expanded playlist.
									playlistExpander.ownerClassName = originalPlaylist.ownerClassName;
									playlistExpander.source = originalPlaylist.source;
									playlistExpander.shuffleMode = originalPlaylist.shuffleMode;
									playlistExpander.repeatMode = originalPlaylist.repeatMode;
									expandedPlaylist = playlistExpander.addTracks(filenames, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// A cancelled expansion is reported with the original playlist's id, and
					// currentPlaylist keeps the unexpanded playlist.
					if ((playlistExpander != null) && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}					
					else if (expandedPlaylist != null)
					{
    					// AudioService is told about the expanded playlist before currentPlaylist
    					// is replaced by it.
    					setStatus(PlaylistStatus.EXPANDED);   		
    					AudioService.onPlaylistExpanded(expandedPlaylist);
    					if (expandedPlaylist != null)
    					{
    						final Intent resultIntent = new Intent();
    						resultIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
    						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
    						currentPlaylist = expandedPlaylist;
    						resultIntent.putExtra(PLAYLIST_ID_PARAM, expandedPlaylist.id);
    						broadcastManager.sendBroadcast(resultIntent);
    					}
    					// Saving runs after the EXPANDED broadcast and moves status on through
    					// SAVING to SAVED or ERROR_SAVING, so EXPANDED is not the final stored
    					// status.
    					if (save)
    					{
    						savePlaylist(expandedPlaylist, filename);
    					}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (SAVE_PLAYLIST_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or a missing or empty filename ends in ERROR_SAVING and
				// an error broadcast.
				savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_PARAM));
			}
			else if (CANCEL_ACTION.equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// The time is taken before loading, so slow file reads do not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed()))
				{
					long age = now - playlistLoader.timestamp;
					// For example, with the one-day limit of 86,400,000 ms, a file stamped two
					// days earlier has age 172,800,000 and is STALE; a timestamp later than now
					// gives a negative age and is also STALE unless the limit is disabled.
					if ((maxAgeMilliSecs <= 0) || ((age >= 0) && (age <= maxAgeMilliSecs)))
					{
						// AudioService is notified here, before onHandleIntent checks for
						// cancellation and sends the LOADED broadcast.
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException fnfe)
			{
				// This catch must stay before the IOException one, because FileNotFoundException
				// is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean ok = false;
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared field so a CANCEL from onStartCommand can flag it; onDestroy
			// leaves it alone while status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);
					ok = true;
					setStatus(PlaylistStatus.SAVED);
					final Intent intent = new Intent();
					intent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(FILENAME_PARAM, filename);
					broadcastManager.sendBroadcast(intent);
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
				}
			}
		}
		// ok becomes true only after save returns, so bad input and an IOException both end in
		// ERROR_SAVING and an error broadcast.
		if (!ok)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

    private void setStatus(PlaylistStatus status)
    {
    	this.status = status;
		// Uses the same private preferences file that getStatus reads, so any component holding a
		// ContextWrapper can see the latest status.
		SharedPreferences sp = getSharedPreferences(MANAGER_PREFS_KEY, MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null)
			{
				spe.putString(STATUS_PREFS_KEY, status.name());
				// commit writes synchronously, so getStatus sees the new value as soon as this
				// returns.
				spe.commit();
			}
		}
    }

    private void broadcastError(String filename, String playlistId)
    {
		final Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell a cancellation apart from a load, expand or save
		// error, because all of them share this action.
		intent.putExtra(STATUS_PARAM, status.name());
		if (filename != null)
		{
			intent.putExtra(FILENAME_PARAM, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(PLAYLIST_ID_PARAM, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
    }
	
	/**
	 * Returns UNKNOWN when no status has been written yet; a stored name that matches no constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
    	PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences(MANAGER_PREFS_KEY, Context.MODE_PRIVATE);
		if (sp != null)
		{
			if (sp.contains(STATUS_PREFS_KEY))
			{
				playlistStatus = PlaylistStatus.valueOf(sp.getString(STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return playlistStatus;		
    }
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status rather than the field, so it works without a running service
	 * instance.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		boolean expanding = false;
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		expanding = (playlistStatus == PlaylistStatus.EXPANDING);
		return expanding;		
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
	{
		boolean loading = false;
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		loading = (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
		return loading;		
	}
	
	/**
	 * EXPANDING counts here as well as in isLoadingOrExpanding, because an expand can end with a
	 * save.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
	{
		boolean saving = false;
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		saving = (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
		return saving;		
	}
	
}
