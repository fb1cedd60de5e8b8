/*
 * Runs playlist load, expand and save requests as an Android IntentService, which handles queued
 * intents one at a time on a worker thread and reports each outcome through local broadcasts.
 * Progress is kept as a PlaylistStatus in a volatile field and also in private SharedPreferences,
 * so the static helpers such as getStatus and isLoadingOrExpanding can answer from any context
 * without a service instance. The playlist last loaded or expanded is held in a static field that
 * expand and save requests read, so they act on nothing until a load succeeds or
 * setCurrentPlaylist is called. Cancel intents are acted on in onStartCommand on the main thread
 * by flagging the running loader or expander, and onHandleIntent checks those flags after the work
 * returns.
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

public class Audio542400_PlaylistManager extends IntentService
{
	/**
	 * In-memory copy of the status that setStatus also persists; broadcastError and the not-loaded
	 * broadcast read it, so it must be set before either is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile; it keeps the last loader even after its request ends.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Reset at the start of every handled intent, so a cancel only affects the request being
	 * processed when it arrives, not later ones in the queue.
	 */
	private volatile boolean cancelled;
    /**
     * Static so it outlives a single service instance; the load and expand branches replace it
     * before broadcasting, so receivers calling getCurrentPlaylist see the new playlist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Audio542400_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio542400_PlaylistManager");
    }
    
    /**
     * Builds a load request whose max age is 0, so loadPlaylist skips the freshness check; without
     * the extra, onHandleIntent falls back to a 24-hour limit.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
    	Intent load = new Intent(Audio542400_PlaylistManager.ACTION_LOAD, null, context, Audio542400_PlaylistManager.class);
    	load.putExtra(Audio542400_PlaylistManager.EXTRA_FILENAME, fileName);
    	// A max age of 0 means that it's ignored
    	load.putExtra(Audio542400_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
    	return load;
    }

    /**
     * Loads the playlist saved under the given filename.
     * @return the loaded playlist, or null if it couldn't be loaded or is too old
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
    	// Stays null on every failure path, so callers treat null as "not loaded" and read the
    	// status to learn why.
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();

    	if (loader != null)
    	{
    		try
    		{
    			// The time is taken before loading so the age reflects when the request started,
    			// not how long the read took.
    			long now = System.currentTimeMillis();
    		
    			loader.load(this, filename);
    			// A cancelled or failed load returns null without changing the status, so it
    			// remains LOADING for onHandleIntent to report.
    			if (loader.isCancelled() || loader.hasFailed())
    			{
    				return playlist;
    			}
    			
    			// Check that the playlist we just loaded is fresh enough to use
    			// A maxAgeMillisecs value of 0 means that it's ignored (and always fresh enough)
    			
    			long then = loader.timestamp;
    			// Example: now 100000, timestamp 40000 gives age 60000, fresh under the default
    			// 86400000. A timestamp in the future gives a negative age and is treated as
    			// stale.
    			long age = now - then;
            	if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
            	{
            		setStatus(PlaylistStatus.STALE);
            		return null;
            	}
    			
    			playlist = loader.readPlaylist(this);
    			
    			// FRESH is set only after readPlaylist succeeds; an IOException from it lands in
    			// the catch below instead.
    			setStatus(PlaylistStatus.FRESH);
    			
    			AudioService.onPlaylistLoaded(playlist);
    		}
    		catch (FileNotFoundException e)
    		{
    			// FileNotFoundException is a subclass of IOException, so this catch must come
    			// first or a missing file would be reported as ERROR_LOADING.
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
    
    static PlaylistStatus getStatus(ContextWrapper context)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	// This preference file name must match the one setStatus writes to, or status reads would
    	// always return UNKNOWN.
    	SharedPreferences sharedPreferences = context.getSharedPreferences("com.belrato.dangduttopreggaeskaoffline.Audio542400.PlaylistManager", ContextWrapper.MODE_PRIVATE);
    	if (sharedPreferences != null)
    	{
    		if (sharedPreferences.contains("STATUS"))
    		{
    			String statusValue = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
    			// valueOf throws IllegalArgumentException if the stored text is not the name of a
    			// PlaylistStatus constant.
    			status = PlaylistStatus.valueOf(statusValue);
    		}
    	}
    	
    	return status;
    }
    
    public static String getActionPrefix()
    {
    	return ACTION_PREFIX;
    }
    
    /**
     * Action and broadcast names all start with this prefix; the extras keys use a different one.
     */
    private static final String ACTION_PREFIX = "com.belrato.dangduttopreggaeskaoffline.Audio542400.PlaylistManager.";
    
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    /**
     * Results go out through LocalBroadcastManager, so only receivers in this app's process get
     * them.
     */
    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
    
    private static final String EXTRA_STATUS = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
    	Audio542400_PlaylistManager.currentPlaylist = playlist;
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
	/**
	 * EXPANDING counts as loading here and as saving in isSavingOrExpanding, because an expand can end in a
	 * save.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * commit writes synchronously, so once this returns, getStatus from another component already
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
    {
    	this.status = status;
    	SharedPreferences sharedPreferences = getSharedPreferences("com.belrato.dangduttopreggaeskaoffline.Audio542400.PlaylistManager", Context.MODE_PRIVATE);
    	if (sharedPreferences != null)
    	{
    		SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
    		if (sharedPreferencesEditor != null)
    		{
    			sharedPreferencesEditor.putString("STATUS", status.name());
    			sharedPreferencesEditor.commit();
    		}
    	}
    }

	private void savePlaylist(Playlist playlist, String filename)
	{
    	boolean savedOK = false;
    	boolean invalidInput = false;
    	// A null playlist, or a null or empty filename, skips the save and falls through to the
    	// ERROR_SAVING report below.
    	if (playlist == null)
    	{
    		invalidInput = true;
    	}
    	else if (filename == null || "".equals(filename))
    	{
    		invalidInput = true;
    	}
    	
    	if (!invalidInput)
    	{
			// Set again here because the expand path calls this method directly without going
			// through the SAVE branch.
			setStatus(PlaylistStatus.SAVING);
        	loader = new Playlist.PlaylistLoader(playlist);
        	if (loader != null)
        	{
    			try
    			{
    				loader.save(this, filename);
    				setStatus(PlaylistStatus.SAVED);
    				// Only this flag marks success; an IOException leaves it false so the shared
    				// error report below runs.
    				savedOK = true;
    				
    				Intent intent = new Intent();
    				intent.setAction(ACTION_PLAYLIST_SAVED);
    				intent.addCategory(Intent.CATEGORY_DEFAULT);
    				intent.putExtra(EXTRA_FILENAME, filename);
    				broadcastManager.sendBroadcast(intent);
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
	
	private void broadcastError(String filename, String playlistID)
	{
		Intent intent = new Intent();
		intent.setAction(Audio542400_PlaylistManager.ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status was set just before the call; every caller sets an error or
		// cancelled status first, so receivers can tell which step failed.
		intent.putExtra(Audio542400_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(Audio542400_PlaylistManager.EXTRA_FILENAME, filename);
		if (playlistID != null)
			intent.putExtra(Audio542400_PlaylistManager.EXTRA_PLAYLIST_ID, playlistID);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Must be set before any intent is handled, because every result path broadcasts through
		// it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Kill off any running loaders
		if (status != PlaylistStatus.SAVING && loader != null)
		{
			// The loader is left alone while saving so an in-progress save is not marked
			// cancelled.
			if (loader.isRunning() || loader.isPending())
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
    	}
    	
    	if (expander != null)
    	{
    		if (expander.isRunning() || expander.isPending())
    		{
    			expander.cancel();
    		}
    	}
		
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent)
    {
    	if (intent != null)
    	{
    		String action = intent.getAction();
    		cancelled = false;
    		if (ACTION_LOAD.equals(action))
    		{
    			// Written before the filename is checked, so isLoadingOrExpanding reports true
    			// from the start of the request.
    			setStatus(PlaylistStatus.LOADING);

    			String filename = intent.getStringExtra(EXTRA_FILENAME);

    			// Default max age, if not specified: 24 hours
    			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);

    			if (filename == null || "".equals(filename))
    			{
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);
    			}
    			else
    			{
    				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
    				// Cancellation is checked after the load returns, because a cancel sets flags
    				// from the main thread while the load runs here.
    				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
    				{
    					setStatus(PlaylistStatus.CANCELLED_LOADING);
    					broadcastError(filename, null);
    				}
    				else
    				{
    					if (playlist != null)
        				{
            				if (playlist != null)
            				{
                				Intent broadcastIntent = new Intent();
                				broadcastIntent.setAction(Audio542400_PlaylistManager.ACTION_PLAYLIST_LOADED);
                				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                				Audio542400_PlaylistManager.currentPlaylist = playlist;
                				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                				broadcastManager.sendBroadcast(broadcastIntent);
            				}
        				}
                    	else
                    	{
                			// The status extra says why nothing was loaded: STALE, NOT_FOUND,
                			// ERROR_LOADING, or still LOADING when the loader reported failure
                			// without throwing.
                			Intent broadcastIntent = new Intent();
                			broadcastIntent.setAction(Audio542400_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
                			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                			broadcastManager.sendBroadcast(broadcastIntent);
                    	}
    				}
        		}
    		}
    		else if (ACTION_EXPAND.equals(action))
    		{
    			setStatus(PlaylistStatus.EXPANDING);
    			
    			Playlist playlist = currentPlaylist;
    			if (playlist != null)
    			{
        			String playlistID = playlist.id;
        			Playlist expandedPlaylist = null;
        			
        			// Each resource id defaults to 0 when the extra is absent; the four arrays are
        			// read in full and handed to the expander together.
        			int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        			int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        			int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        			int artistsResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	String filename = intent.getStringExtra(EXTRA_FILENAME);
                	// Only an empty filename turns saving off here; a null filename still passes,
                	// and savePlaylist then rejects it and reports ERROR_SAVING.
                	boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
        			
        			if (cancelled)
        			{
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, playlist.id);
        				return;
        			}
        			else if (playlist != null)
        			{
        				Resources resources = getResources();
        				if (resources != null)
        				{
        					expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
        					if (expander != null)
        					{
        						String[] files = resources.getStringArray(filesResID);
        						String[] titles = resources.getStringArray(titlesResID);
        						String[] descriptions = resources.getStringArray(descriptionsResID);
        						String[] artists = resources.getStringArray(artistsResID);
        						
        						// Set the default properties based on the current playlist
        						expander.ownerClassName = playlist.ownerClassName;
        						expander.source = playlist.source;
        						expander.shuffleMode = playlist.shuffleMode;
        						expander.repeatMode = playlist.repeatMode;
        						
        						expandedPlaylist = expander.addTracks(files, titles, descriptions, artists).build();
        					}
        				}
        			}
        			
        			if (expander != null && expander.isCancelled())
        			{
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, playlistID);
        			}
        			else if (expandedPlaylist != null)
        			{
        				// EXPANDED is set before the optional save, which then moves the status on
        				// to SAVING and SAVED or ERROR_SAVING.
        				setStatus(PlaylistStatus.EXPANDED);

        				AudioService.onPlaylistExpanded(expandedPlaylist);

        				if (expandedPlaylist != null)
        				{
        					Intent broadcastIntent = new Intent();
            				broadcastIntent.setAction(Audio542400_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
            				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            				Audio542400_PlaylistManager.currentPlaylist = expandedPlaylist;
            				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            				broadcastManager.sendBroadcast(broadcastIntent);
        				}
        				
        				// The expanded-playlist broadcast is already sent by this point, so a
        				// failed save shows up only as a separate error broadcast.
        				if (saveAfterExpanding)
        				{
        					// We'll save it if the filename's ok
        					savePlaylist(expandedPlaylist, filename);
        				}
        			}
        			else
        			{
        				setStatus(PlaylistStatus.ERROR_EXPANDING);
        				broadcastError(null, playlistID);
        			}
    			}
    			else
    			{
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    			}
    		}
    		else if (ACTION_SAVE.equals(action))
    		{
    			// savePlaylist sets SAVING again and reads currentPlaylist, which stays null until
    			// a load or expand succeeds or setCurrentPlaylist is called.
    			setStatus(PlaylistStatus.SAVING);
    			
    			Playlist playlist = currentPlaylist;
    			String filename = intent.getStringExtra(EXTRA_FILENAME);

    			savePlaylist(playlist, filename);
    		}
    		else if (ACTION_CANCEL.equals(action))
    		{
        		// The cancelled flag is already set in onStartCommand
    		}
    	}
    }
    
    /**
     * Runs on the main thread as each intent arrives, before it is queued, which lets a cancel
     * reach the loader or expander while the worker thread is still busy with an earlier request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	if (intent != null)
    	{
    		String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action))
    		{
    			cancelled = true;

    			// Kill off any running loaders
    			if (loader != null)
    			{
        			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	    	}
    	    	
    	    	if (expander != null)
    	    	{
    	    		expander.cancel();
    	    	}

    	    	// The cancel intent is still passed to super below and queued; when it reaches
    	    	// onHandleIntent, that branch does nothing.
    	    	stopSelf();
    		}
    	}
    	
    	return super.onStartCommand(intent, flags, startId);
    }
}
