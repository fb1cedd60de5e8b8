/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one queued intent
 * at a time, and reports each outcome through in-process LocalBroadcastManager broadcasts. The
 * latest PlaylistStatus is kept in a volatile field and also written to private SharedPreferences,
 * where the static helpers read it. A load reads a file through a PlaylistLoader, rejects it if it
 * is older than a maximum age, and stores the result in the static currentPlaylist. An expand
 * builds a new playlist from currentPlaylist plus string-array resources and can save it
 * afterwards, while a save writes currentPlaylist to a file, so a load or setCurrentPlaylist must
 * come first. A cancel request arrives on the main thread, marks the active loader or expander as
 * cancelled, and the worker checks those flags after each step.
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

// Loads, expands and saves playlists in the background. The current status is kept in SharedPreferences
// so that activities can check whether the service is still working.
public class Audio531484_PlaylistManager extends IntentService {

    /**
     * Called while the ACTION_* constants below are initialised, so it must return a constant and
     * rely on no instance state.
     */
    public static String getActionPrefix() { return "com.belrato.dangduttopreggaeskaoffline.Audio531484.PlaylistManager."; }

	/**
	 * The IntentService constructor uses this as the name of its worker thread.
	 */
	private static final String SERVICE_NAME = com.belrato.dangduttopreggaeskaoffline.Audio531484_PlaylistManager.class.getSimpleName();

	/**
	 * Every broadcast goes through this manager, so receivers must register with
	 * LocalBroadcastManager in the same process.
	 */
	private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
     * broadcastError copies its name into EXTRA_PARAM_STATUS, so each error path sets the status
     * first.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Miscellaneous members
    private static Playlist currentPlaylist;

    // Loader/expander class members
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Volatile like loader, because onStartCommand and onDestroy cancel, from the main thread,
     * whichever expander the worker created last; each expand replaces the reference.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by ACTION_CANCEL on the main thread and reset to false at the start of every handled
     * intent, so it only reflects cancel requests that arrive while that intent is being
     * processed.
     */
    private volatile boolean cancelled;

    /**
     * getStatus reads the same preference file and key that setStatus writes, so callers can query
     * the status without a service instance.
     */
    private static final String SHARED_PREFS_NAME = "com.belrato.dangduttopreggaeskaoffline.Audio531484.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

	
	/**
	 * The system creates the service through this no-argument constructor.
	 */
	public Audio531484_PlaylistManager() {
		super(SERVICE_NAME);
	}

    @Override
    public void onCreate() {
    	super.onCreate();

    	// Obtained here rather than in a field initialiser because the service has no usable
    	// Context before onCreate.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // In savePlaylist this same field holds the loader that writes the file, so a loader is
        // not cancelled while the status is SAVING.
        if (status != PlaylistStatus.SAVING && loader != null &&
        		(loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
        	expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel acts at
        // once instead of waiting behind the job it targets.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            cancelled = false;

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                // defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            	Playlist playlist = null;

                // A missing or empty filename ends the job with ERROR_LOADING; the status is set
                // before broadcastError so the broadcast carries it.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                	playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked after loading and wins over a playlist that was
                    // read, so a late cancel reports CANCELLED_LOADING and leaves currentPlaylist
                    // unchanged.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                    		(expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                    	if (playlist != null) {
                    		if (playlist != null) {
                    		    Intent broadcastIntent = new Intent();
                    		    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    		    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    		    // Stored before broadcasting so receivers that call
                    		    // getCurrentPlaylist see the new playlist.
                    		    com.belrato.dangduttopreggaeskaoffline.Audio531484_PlaylistManager.currentPlaylist = playlist;

                    		    broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
                    		    broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);

                    		    broadcastManager.sendBroadcast(broadcastIntent);
                    		}
                    	}
                    	else {
                            // A null playlist here means loadPlaylist left STALE, NOT_FOUND,
                            // ERROR_LOADING, or LOADING for a failed loader; that status is sent
                            // so receivers can tell the cases apart.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            broadcastIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                    	}
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

            	// Expansion works on the current playlist from an earlier load or
            	// setCurrentPlaylist; without one it ends with ERROR_EXPANDING and an error
            	// broadcast that has no filename or id.
            	Playlist sourcePlaylist = currentPlaylist;

            	if (sourcePlaylist != null) {
            		final String playlistId = sourcePlaylist.id;
            		Playlist playlist = null;

            		// getIntExtra() returns 0 if the parameter is not found or it was specified as 0
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
					// For example, if the boolean extra is true and filename is null, this
					// evaluates to true, savePlaylist rejects the null name, and the job ends with
					// ERROR_SAVING; an empty filename prevents saving altogether.
					final boolean saveAfterExpand = !"".equals(filename) && intent
	                        .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Cancel is checked before any resource work, and return skips building,
					// broadcasting and saving.
					if (cancelled) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, sourcePlaylist.id);
	                    return;
	                }
	                else if (sourcePlaylist != null) {
						Resources res = getResources();
						if (res != null) {

							// A new expander starts from the source id and name, and the fields
							// copied below carry over owner, source, shuffle and repeat settings
							// to the built playlist.
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);

						    if (expander != null) {
						    	// Each resource id comes straight from the intent extras and is 0
						    	// when the extra was not sent.
						    	String[] filenames = res.getStringArray(filesResId);
						    	String[] titles = res.getStringArray(titlesResId);
						    	String[] descriptions = res.getStringArray(descriptionsResId);

		                        String[] trackTypes = res.getStringArray(trackTypeResId);

		                        expander.ownerClassName = sourcePlaylist.ownerClassName;
		                        expander.source = sourcePlaylist.source;
		                        expander.shuffleMode = sourcePlaylist.shuffleMode;
		                        expander.repeatMode = sourcePlaylist.repeatMode;

		                        playlist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
						    }
						    else {
						    	playlist = null;
						    }
						}
	                	else {
	                		playlist = null;
	                	}
	                }

	                // Checked after build, so a cancel during addTracks reports
	                // CANCELLED_EXPANDING even if a playlist was built, and currentPlaylist stays
	                // the source.
	                if (expander != null && expander.isCancelled()) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, playlistId);
	                }
	                else if (playlist != null) {
						// EXPANDED is set and AudioService is told before the broadcast and the
						// optional save; a save then moves the status on to SAVING and then SAVED
						// or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							// Broadcast the event
						    Intent broadcastIntent = new Intent();
						    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						    // Replaces the current playlist, so a later ACTION_SAVE writes the
						    // expanded version.
						    com.belrato.dangduttopreggaeskaoffline.Audio531484_PlaylistManager.currentPlaylist = playlist;

						    broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);

						    broadcastManager.sendBroadcast(broadcastIntent);
						}

						if (saveAfterExpand) {
							savePlaylist(playlist, filename);
						}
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
            	setStatus(PlaylistStatus.SAVING);

            	// Save writes whatever currentPlaylist holds; a null playlist ends in ERROR_SAVING
            	// through savePlaylist.
            	Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);

				savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    /**
     * commit() writes the preference synchronously on the calling thread, so getStatus sees the
     * new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus statusValue) {
    	this.status = statusValue;

        SharedPreferences prefs = getSharedPreferences(com.belrato.dangduttopreggaeskaoffline.Audio531484_PlaylistManager.SHARED_PREFS_NAME,
        		MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(com.belrato.dangduttopreggaeskaoffline.Audio531484_PlaylistManager.STATUS_KEY, statusValue.name());
                prefsEditor.commit();
            }
        }
    }

	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		// A null playlist or a null or empty filename skips the write and reaches ERROR_SAVING
		// below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the loader field so that onStartCommand can reach it; onDestroy leaves it
			// alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					// might throw IOException
					loader.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);

					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
	}

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        
        // A new loader for each call, stored in the field so that a cancel can mark it while load
        // runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {        
            try {
                // might throw FileNotFoundException
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                // This early return leaves the status at LOADING; onHandleIntent then reports
                // cancellation, or PLAYLIST_NOT_LOADED for a failure.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // cancelled or failed
                    return playlist;
                }

			    // won't load if it is too old
			    long age = currentTime - loader.timestamp;
			    // Example: with maxAge 86400000 (one day) and a timestamp 90000000 ms before the
			    // load began, age exceeds maxAge and the result is STALE; a timestamp in the
			    // future gives a negative age and is also STALE; a maxAge of 0 or less skips the
			    // check.
			    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
			    }

			    // Only a file that passed the cancellation, failure and age checks is read, marked
			    // FRESH and handed to AudioService.
			    playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
            	e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Every stored value comes from setStatus through name(), so valueOf maps it back; when the
     * key is absent the result is UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
                com.belrato.dangduttopreggaeskaoffline.Audio531484_PlaylistManager.SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(com.belrato.dangduttopreggaeskaoffline.Audio531484_PlaylistManager.STATUS_KEY)) {
                status = PlaylistStatus.valueOf(prefs
                        .getString(com.belrato.dangduttopreggaeskaoffline.Audio531484_PlaylistManager.STATUS_KEY,
                                PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Always carries the current status; filename and playlist id are added only when non-null, so
     * receivers must handle their absence.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
        }
        if (playlistId != null)
        {
           broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistId);
        }
        
        broadcastManager.sendBroadcast(broadcastIntent);
    }

	// Broadcast events
    public static final String BROADCAST_EVENT_PREFIX = "com.belrato.dangduttopreggaeskaoffline.Audio531484.PlaylistManager.broadcast.";
    /**
     * Each success has its own action; errors and cancellations share BROADCAST_ERROR and are told
     * apart by the status extra.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_EVENT_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_EVENT_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_EVENT_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_EVENT_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = BROADCAST_EVENT_PREFIX + "ERROR";

	// Intent actions
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	/**
	 * ACTION_LOAD is private, so other classes start loads through createLoadIntent.
	 */
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	// Intent parameters
	private static final String EXTRA_PREFIX = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.";
	/**
	 * FILENAME and PLAYLIST_ID are used both in incoming job intents and in outgoing broadcasts.
	 */
	private static final String EXTRA_PARAM_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PARAM_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_PARAM_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	// Convenience methods for creating intents
	
	static Intent createLoadIntent(Context context, String filename)	{
		// An explicit intent for this service; the max age of 0 turns off the staleness check, so
		// a saved playlist loads whatever its age.
		Intent intent = new Intent(ACTION_LOAD, null, context,
                com.belrato.dangduttopreggaeskaoffline.Audio531484_PlaylistManager.class);
        intent.putExtra(EXTRA_PARAM_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

		return intent;
	}

	static Playlist getCurrentPlaylist()	{
		return currentPlaylist;
	}

    /**
     * Sets the playlist that later ACTION_EXPAND and ACTION_SAVE jobs will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        com.belrato.dangduttopreggaeskaoffline.Audio531484_PlaylistManager.currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read the persisted status, so they report the last status written, not whether
     * a worker thread is running now.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)  {
        final PlaylistStatus currentStatus = getStatus(context);
        return (currentStatus == PlaylistStatus.LOADING ||
                currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)  {
        final PlaylistStatus currentStatus = getStatus(context);
        return (currentStatus == PlaylistStatus.SAVING ||
                currentStatus == PlaylistStatus.EXPANDING);
    }

}
