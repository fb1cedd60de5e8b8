/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file, EXPAND
 * rebuilds the current playlist with tracks from four string-array resources, SAVE writes the
 * current playlist, and CANCEL flags work in progress. Each step writes a PlaylistStatus both to a
 * field and to SharedPreferences, so the static status queries can read it from any context. The
 * loaded or expanded playlist is kept in a static field that other code reads through
 * getCurrentPlaylist. Outcomes are reported as local broadcasts carrying filename, playlist id or
 * status extras. Cancel intents are acted on in onStartCommand on the main thread, because
 * onHandleIntent handles queued intents one at a time.
 */
package com.belrato.dangduttopreggaeskaoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

public class Audio531490_PlaylistManager extends IntentService {

    private static final String Audio531490_ACTION_LOAD = "com.belrato.dangduttopreggaeskaoffline.Audio531490.PlaylistManager.action.LOAD";
    private static final String Audio531490_ACTION_EXPAND = "com.belrato.dangduttopreggaeskaoffline.Audio531490.PlaylistManager.action.EXPAND";
    private static final String Audio531490_ACTION_SAVE = "com.belrato.dangduttopreggaeskaoffline.Audio531490.PlaylistManager.action.SAVE";
    private static final String Audio531490_ACTION_CANCEL = "com.belrato.dangduttopreggaeskaoffline.Audio531490.PlaylistManager.action.CANCEL";
    
    /**
     * Actions of the local broadcasts sent through broadcaster; receivers must register with
     * LocalBroadcastManager for these to arrive.
     */
    private static final String Audio531490_BROADCAST_PLAYLIST_LOADED = "com.belrato.dangduttopreggaeskaoffline.Audio531490.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String Audio531490_BROADCAST_PLAYLIST_NOT_LOADED = "com.belrato.dangduttopreggaeskaoffline.Audio531490.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String Audio531490_BROADCAST_PLAYLIST_SAVED = "com.belrato.dangduttopreggaeskaoffline.Audio531490.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String Audio531490_BROADCAST_ERROR = "com.belrato.dangduttopreggaeskaoffline.Audio531490.PlaylistManager.broadcast.ERROR";
    private static final String Audio531490_BROADCAST_PLAYLIST_EXPANDED = "com.belrato.dangduttopreggaeskaoffline.Audio531490.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    
    /**
     * Extra keys are built from this prefix, which lacks the Audio531490 segment found in the
     * action strings and the preferences name.
     */
    private static final String EXTRA_PREFIX = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.";
    /**
     * Name of the SharedPreferences file whose STATUS key holds the last PlaylistStatus written by
     * setStatus.
     */
    private static final String Audio531490_PREFS_NAME = "com.belrato.dangduttopreggaeskaoffline.Audio531490.PlaylistManager";
    
    private static final String EXTRA_FILENAME = EXTRA_PREFIX+"extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX+"extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
    
    /**
     * 86,400,000 ms, which fits in an int; used as the LOAD age limit when the intent has no
     * max-age extra.
     */
    private static final int MILLIS_IN_DAY = 24*60*60*1000;
    
    /**
     * Static, so the playlist outlives each service instance; it is written on a successful load,
     * on expansion and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
	/**
	 * The volatile fields are read by onStartCommand and onDestroy on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;

    private LocalBroadcastManager broadcaster;
    /**
     * Set by a CANCEL in onStartCommand and reset at the start of every handled intent, so it only
     * affects work already in progress.
     */
    private volatile boolean cancelled;
    
    public Audio531490_PlaylistManager() {
        super("Audio531490_PlaylistManager");
    }

    
    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, because that check only runs
     * for a positive limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent result = new Intent(Audio531490_ACTION_LOAD, null, context, Audio531490_PlaylistManager.class);
    	result.putExtra(EXTRA_FILENAME, filename);
    	result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return result;
    }
    
    

    /**
     * Returns null when the loader was cancelled or failed, or when the file is stale, missing or
     * unreadable. Status becomes STALE, NOT_FOUND, ERROR_LOADING or FRESH; a cancelled or failed
     * loader leaves the status unchanged.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
		Playlist result = null;
		this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null){
        	return result;
        }
		try {
			// The clock is read before opening, so time spent in load() does not add to the age.
			long now = System.currentTimeMillis();
		    this.loader.load(this, playlistFilename);
		    if (this.loader.isCancelled() || this.loader.hasFailed()){
		    	return result;
		    }
		    // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now, the
		    // age is over the limit and STALE is returned. A timestamp after now gives a negative
		    // age, which is also STALE.
		    long age = now-this.loader.timestamp;
		    if (maxAgeMillis>0 && (age < 0 || age > maxAgeMillis)){
		    	setStatus(PlaylistStatus.STALE);
		    	return result;
		    }
		    result = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
		    // AudioService is told of the playlist here, before onHandleIntent checks for
		    // cancellation and stores it in currentPlaylist.
		    AudioService.onPlaylistLoaded(result);
		} catch (java.io.FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (java.io.IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

    
    /**
     * Reads the persisted status, not the field, so it works from any context and still returns
     * the last written value after the service has stopped. Returns UNKNOWN if nothing was ever
     * written.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper){
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences settings = contextWrapper.getSharedPreferences(Audio531490_PREFS_NAME, 0);
        if (settings != null && settings.contains("STATUS")){
        	result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    
    public static String getActionPrefix(){
    	return Audio531490_PREFS_NAME + ".";
    }
    
    static void setCurrentPlaylist(Playlist playlist){
    	currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename reports ERROR_SAVING through an error broadcast.
     * Otherwise a loader wrapping the playlist writes it, and PLAYLIST_SAVED is broadcast with the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || ("").equals(filename)){
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, (String)null);
        	return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null){
        	return;
        }

    	//Save playlist
		try {
			this.loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
	        Intent broadcast = new Intent();
	        broadcast.setAction(Audio531490_BROADCAST_PLAYLIST_SAVED);
	        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	        broadcast.putExtra(EXTRA_FILENAME, filename);
	        broadcaster.sendBroadcast(broadcast);
		} catch (java.io.IOException ioe) {
			ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
	        broadcastError(filename, (String)null);
		}
    }


    /**
     * commit writes synchronously, so getStatus called right afterwards from another component
     * sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus){
    	this.status = newStatus;
    	SharedPreferences settings = getSharedPreferences(Audio531490_PREFS_NAME, 0);
        if (settings != null){
        	SharedPreferences.Editor editor = settings.edit();
        	if (editor != null){
	        	editor.putString("STATUS", newStatus.name());
	        	editor.commit();
        	}
        }
    }
    
    /**
     * The status name lets receivers tell which step failed. The filename and playlist id extras
     * are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
	        Intent broadcast = new Intent();
	        broadcast.setAction(Audio531490_BROADCAST_ERROR);
	        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	        broadcast.putExtra(EXTRA_STATUS, this.status.name());
	        if (filename != null){
	        	broadcast.putExtra(EXTRA_FILENAME, filename);
	        }
	        if (playlistId != null){
	        	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	        }
	        broadcaster.sendBroadcast(broadcast);
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING ? true : false;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING ? true : false;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING ? true : false;
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
		
        // Every result is sent through broadcaster, so it is set here, before any intent is
        // handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left as is. Otherwise a pending or running
		// loader and expander are marked cancelled when the service is destroyed.
		if ((status != PlaylistStatus.SAVING) && loader != null && (loader.isPending() || loader.isRunning())){
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())){
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
	    if (intent != null) {
	        final String action = intent.getAction();
	        cancelled = false;
	        if (Audio531490_ACTION_LOAD.equals(action)) {
	            setStatus(PlaylistStatus.LOADING);
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // Without the extra the limit is one day; createLoadIntent passes 0, which
	            // disables the check.
	            final long maxLoadAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLIS_IN_DAY);
	            if (filename == null || ("").equals(filename)){
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            	broadcastError(filename, (String)null);
	            	return;
	            }
	        	Playlist loadedPlaylist = loadPlaylist(filename, maxLoadAge);
	        	// Cancellation from any source wins over the load result: CANCELLED_LOADING is
	        	// broadcast as an error even if a playlist was read.
	        	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())){
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
		            broadcastError(filename, (String)null);
	            	return;
	            }
	            if (loadedPlaylist != null){
	            	if (loadedPlaylist != null){
		            	Intent broadcast = new Intent();
		            	broadcast.setAction(Audio531490_BROADCAST_PLAYLIST_LOADED);
		            	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		            	currentPlaylist = loadedPlaylist;
	                    broadcast.putExtra(EXTRA_FILENAME, filename);
		            	broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
		                broadcaster.sendBroadcast(broadcast);
	            	}
	            	//All successful so far
	            	return;
	            } else {
	            	// Broadcast that the playlist was not loaded
	            	Intent broadcast = new Intent();
	            	// The STATUS extra carries whatever loadPlaylist left, such as STALE or
	            	// NOT_FOUND; a failed loader leaves LOADING.
	            	broadcast.setAction(Audio531490_BROADCAST_PLAYLIST_NOT_LOADED);
	            	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	            	broadcast.putExtra(EXTRA_STATUS, this.status.name());
	            	broadcast.putExtra(EXTRA_FILENAME, filename);
	                broadcaster.sendBroadcast(broadcast);
	            	return;
	            }
	        } else if (Audio531490_ACTION_EXPAND.equals(action)) {
	            setStatus(PlaylistStatus.EXPANDING);
	            // This local shadows the static field, which is why the static is assigned through
	            // the class name further down.
	            Playlist currentPlaylist = getCurrentPlaylist();
	            if (currentPlaylist != null){
		            String playlistId = currentPlaylist.id;
		            // A missing extra yields 0. Each id must name a string-array resource, because
		            // getStringArray throws Resources.NotFoundException for an id it cannot
		            // resolve.
		            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		            String filename = intent.getStringExtra(EXTRA_FILENAME);
		            // A null filename passes this test, and savePlaylist then rejects it with
		            // ERROR_SAVING.
		            boolean saveAfterExpanding = (!("").equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) ? true : false);
		            Playlist expandedPlaylist = null;
	        	    // cancelled is checked only here, before building; a cancel that arrives
	        	    // during the build is seen through expander.isCancelled below.
	        	    if (cancelled){
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError((String)null, currentPlaylist.id);
	                    return;
	                } else if (currentPlaylist != null){
	                	Resources resources = getResources();
	                	if (resources != null){
	                		// The expander starts from the current playlist's id and name. It
	                		// copies the owner class, source, shuffle and repeat modes before the
	                		// new tracks are added.
	                		this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
			        	    if (this.expander != null){
			        	    	String[] files = resources.getStringArray(filesResId);
			        	    	String[] titles = resources.getStringArray(titlesResId);
			        	    	String[] descriptions = resources.getStringArray(descriptionsResId);
			        	    	String[] trackTypes = resources.getStringArray(trackTypesResId);
		                		this.expander.ownerClassName = currentPlaylist.ownerClassName;
		                		this.expander.source = currentPlaylist.source;
		                		this.expander.shuffleMode = currentPlaylist.shuffleMode;
		                		this.expander.repeatMode = currentPlaylist.repeatMode;
		                		expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
			        	    }
	                	}
	                }
		        	// A cancel during building wins even when build returned a playlist; that
		        	// playlist is then neither stored nor broadcast.
		        	if (expander != null && expander.isCancelled()){
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			            broadcastError((String)null, playlistId);
		            } else if (expandedPlaylist != null){
		        		//Broadcast expansion success
                        setStatus(PlaylistStatus.EXPANDED);
		            	// This receives the expanded playlist. The static field
		            	// is replaced a few lines below.
		            	AudioService.onPlaylistExpanded(expandedPlaylist);
	        	        if (expandedPlaylist != null){
	                		Intent broadcast = new Intent();
	                		broadcast.setAction(Audio531490_BROADCAST_PLAYLIST_EXPANDED);
	                		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                		Audio531490_PlaylistManager.currentPlaylist = expandedPlaylist;
	                    	broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	                        broadcaster.sendBroadcast(broadcast);
	        	        }
		        		// Saving runs after the EXPANDED broadcast, so SAVING, then SAVED or
		        		// ERROR_SAVING, replaces the EXPANDED status.
		        		if (saveAfterExpanding){
		        			savePlaylist(expandedPlaylist, filename);
		        		}
		        	} else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
		        		//Broadcast expansion failure
			            broadcastError((String)null, playlistId);
		            }
	            } else {
                    // Reached when no playlist has been loaded or set; the error broadcast carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		//Broadcast playlist required
		            broadcastError((String)null, (String)null);
	            }
	        } else if (Audio531490_ACTION_SAVE.equals(action)) {
	            setStatus(PlaylistStatus.SAVING);
	            savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
	        } else if (Audio531490_ACTION_CANCEL.equals(action)) {
	        	//Cancelling is handled in onStartCommand
	        }
	    }
	}

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		final String action = intent.getAction();
        	// This runs on the main thread before the intent is queued, so the flag and the loader
        	// and expander states change while the worker may still be busy with an earlier
        	// intent.
        	if (Audio531490_ACTION_CANCEL.equals(action)) {
                 //cancel loading
               cancelled = true;
               if (loader != null){
               	   loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
              }
              if (expander != null){
               	   expander.cancel();
              }
              // Stopping the service also runs the cancellation checks in onDestroy.
              stopSelf();
    		} 
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
}
