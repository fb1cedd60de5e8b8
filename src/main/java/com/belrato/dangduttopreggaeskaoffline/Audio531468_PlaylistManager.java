package com.belrato.dangduttopreggaeskaoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.belrato.dangduttopreggaeskaoffline.Playlist.PlaylistExpander;
import com.belrato.dangduttopreggaeskaoffline.Playlist.PlaylistLoader;
import com.belrato.dangduttopreggaeskaoffline.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service for loading and saving playlists in the background.
 */
public class Audio531468_PlaylistManager extends IntentService {

	// Status of the loading/saving/expanding process
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Playlist loader/saver
	private volatile PlaylistLoader loader;
	
	// Playlist expander
	private volatile PlaylistExpander expander;
	
	// LocalBroadcastManager for notifying other components of changes affecting the playlist
	private LocalBroadcastManager broadcaster;
	
	// The current playlist being edited by this process. 
	// 
	// There can be only one! :)
	private static Playlist sCurrentPlaylist;
	
	// Whether or not the manager has been cancelled during a loading or saving
	// operation or not. 
	private volatile boolean cancelled;
	
	/**
	 * This service operates on background threads.
	 */
	public Audio531468_PlaylistManager() {
		// The name labels the worker thread that IntentService starts to run onHandleIntent.
		super("Audio531468_PlaylistManager");
	}
	
	/**
	 * Creates an intent for loading a playlist. Indicates that the playlist
	 * will be accepted no matter how old it is by setting <code>maxAgeMillis</code>
	 * to zero.
	 * @param fromContext the context this intent is being created from 
	 * @param filename the filename of the playlist to be loaded
	 * @return an intent for loading the playlist
	 */
	static Intent createLoadIntent(Context fromContext, String filename) {	
		Intent intent;
		
		intent = new Intent(ACTION_LOAD, null, fromContext, 
			Audio531468_PlaylistManager.class);
    	intent.putExtra(FILENAME, filename);
    	// 0L turns off the age check. Without this extra, onHandleIntent falls back to
    	// DEFAULT_EXPIRE_MILLISECS, one day.
    	intent.putExtra(MAX_AGE_MILLISECS, 0L);
    	return intent;
	}
	
	/**
	 * Loads a playlist from a file on the device. The playlist will
	 * not be loaded and a <code>null</code> returned if the age of the 
	 * playlist data is older than the <code>maxAgeMillis</code> value passed in as
	 * a parameter. Set this value to zero if you don't want to put an
	 * upper age limit on the playlist data.
	 * 
	 * @param filename the filename of the file completely specifying the file 
	 * to load the playlist from, including directory 
	 * @param maxAgeMillis the maximum age (in milliseconds) the playlist data may be and 
	 * still be loaded or zero to put no limit on the age of the playlist data
	 * @return the loaded playlist or <code>null</code> if loading from the file failed
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		Playlist playlist;
		final long currentTime;
		
		playlist = null;
		// The loader is kept in the field so onStartCommand and onDestroy can cancel it while
		// load() runs.
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from when the request
				// started, not from when reading finished.
				currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader is cancelled or failed, status is left as the caller set it and
				// null is returned.
				if ((!loader.isCancelled()) && (!loader.hasFailed())) {
					
					long age;
						
					// For example, a timestamp of 1,000 and a currentTime of 5,000 give an age of
					// 4,000 ms. With maxAgeMillis 3,600 that is STALE.
					age = currentTime - loader.timestamp;
					// A negative age means the timestamp is later than currentTime. That counts as
					// stale unless maxAgeMillis is zero or less, which accepts any age.
					if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException caught) {
				// FileNotFoundException is an IOException, so it must be caught first to get its
				// own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException caught) {
				caught.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return (playlist);
	}
	
	/**
	 * Reads the status of the last operation performed.
	 * @param context the context that can be used to 
	 * read/write information
	 * @return the status of the last operation performed
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		
		PlaylistStatus result;
		SharedPreferences store;
		
		store = null;
		result = PlaylistStatus.UNKNOWN;
		
		store = context.getSharedPreferences(PLAYLIST_MANAGER_PREF_KEY, 
				Context.MODE_PRIVATE);
		// UNKNOWN is returned when no status has ever been stored.
		if ((store != null) && store.contains(PLAYLIST_STATUS)) {
			String name;
			name = store.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name());
			// setStatus writes only name() values, so valueOf maps them back. A stored name that
			// matches no constant throws IllegalArgumentException.
			result = PlaylistStatus.valueOf(name);
		}
		return (result);			
	}
	
	/*
	 * Public static methods =============================================================
	 */
	public static String getActionPrefix() {		

		String result;
		
		result = "com.belrato.dangduttopreggaeskaoffline.Audio531468.PlaylistManager.";
		return (result);
	}
	
	/*
	 * Package-private or package-private static methods ===================================
	 */

	/**
	 * Set the current playlist.
	 * @param playlist the new current playlist, may be <code>null</code>
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		
		// The playlist is static, so every instance in the process shares it. Load, expand and
		// save all read or replace this one reference.
		sCurrentPlaylist = playlist;
	}

	/*
	 * General instance methods ==========================================================
	 */
	
	/**
	 * Saves a playlist to a file.
	 * @param playlist the playlist
	 * @param filename the path of the file to save the playlist to
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		boolean success;
		
		success = false;
		// A null playlist, or a null or empty filename, skips the save and goes to the
		// ERROR_SAVING path below.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					// success becomes true only after save() returns without throwing.
					success = true;
					setStatus(PlaylistStatus.SAVED);
					
					Intent response;
			        
					response = new Intent();
					if (response != null) {
						response.setAction(PLAYLIST_SAVED);
						response.addCategory(Intent.CATEGORY_DEFAULT);
						response.putExtra(FILENAME, filename);
	
						// Broadcast the status of the operation
				        broadcaster.sendBroadcast(response);
					}
		        } catch (IOException caught) {
		        	caught.printStackTrace();
		        }
			}
		}
		// An IOException or a rejected argument ends here with ERROR_SAVING and an error
		// broadcast.
		if (!success) {

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Sets the status of the last operation performed.
	 * @param status the status of the last operation performed
	 */
	private void setStatus(PlaylistStatus status) {
		
		SharedPreferences store;
		
		// The field is what broadcastError reports. The preference copy is what the static is*
		// methods read from other components.
		this.status = status;
		store = getSharedPreferences(PLAYLIST_MANAGER_PREF_KEY, 
				Context.MODE_PRIVATE); 
		if (store != null) {

			SharedPreferences.Editor editor;

			editor = store.edit();
			if (editor != null) {

				editor.putString(PLAYLIST_STATUS, status.name());
				// commit() writes synchronously, so the stored status is current before any
				// broadcast sent after this call.
				editor.commit();
			}
		}
	}

	/**
	 * Sends an error broadcast for an error that occurred during processing.
	 * @param filename the name of the file being processed 
	 */
	private void broadcastError(String filename, String playlistID) {

		Intent broadcast;

		broadcast = new Intent();
		if (broadcast != null) {
			broadcast.setAction(ERROR);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// Callers must call setStatus before this method, because the broadcast carries the
			// current field value.
			broadcast.putExtra(STATUS, status.name());
			// Null filename and null ID are left out of the intent rather than sent as null
			// extras.
			if (filename != null) {
				broadcast.putExtra(FILENAME, filename);
			}
			if (playlistID != null) {
				broadcast.putExtra(PLAYLIST_ID, playlistID);
			}
	        broadcaster.sendBroadcast(broadcast);
		}
	}

	/*
	 * Accessors =========================================================================
	 */
	
	/**
	 * Returns the current playlist being edited by the playlist manager.
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return (sCurrentPlaylist);
	}
	
	/* Returns whether or not a playlist manager is expanding a playlist or not.
	 * @param context the context that can be used to read persistent Playlist manager
	 * values
	 * @return <code>true</code> if a playlist manager is expanding or <code>false</code>
	 * otherwise
	 */
	static boolean isExpanding(ContextWrapper context) {
		
		boolean result;

		// EXPANDING is the only status that counts here.
		result = (getStatus(context) == PlaylistStatus.EXPANDING);
		return (result);
	}
	
	/**
	 * Returns whether or not a playlist manager is loading a playlist or not.
	 * @param context the context that can be used to read persistent Playlist manager
	 * values
	 * @return <code>true</code> if a playlist manager is loading or <code>false</code>
	 * otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status;
		boolean result;

		status = getStatus(context);
		// EXPANDING counts as loading as well as saving.
		result = status == PlaylistStatus.LOADING || 
			status == PlaylistStatus.EXPANDING;
		return (result);
	}
	
	/**
	 * Returns whether or not a playlist manager is saving a playlist or not.
	 * @param context the context that can be used to read persistent Playlist manager
	 * values
	 * @return <code>true</code> if a playlist manager is saving or <code>false</code>
	 * otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status;
		boolean result;

		status = getStatus(context);
		result = status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
		return (result);
	}	
	/*
	 * Overridden methods ================================================================
	 */
	
	/**
	 * Runs when the service is created.
	 */
	@Override
	public void onCreate() {
		
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Runs when the service is destroyed or stopped.
	 */
	@Override
	public void onDestroy() {
		
		// The loader is not cancelled while status is SAVING, so a save in progress is allowed to
		// finish when the service is destroyed.
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a 
	 * worker thread that runs independently from other application logic so, 
	 * if this code takes a long time, it will hold up other requests. When all
	 * requests have been handled, the {@link IntentService} class stops itself. 
	 * @param inputIntent the Intent passed to {@link android.content.Context#startService(Intent)}
	 */
	@Override
	protected void onHandleIntent(Intent inputIntent) {
		
		if (inputIntent != null) {
			
			final String action;
			
			action = inputIntent.getAction();			
			cancelled = false;
			// Intents are queued and handled one at a time on the worker thread.
			if (ACTION_LOAD.equals(action)) {

				PlaylistStatus status;

				// This local shadows the status field, so later reads of the field use
				// this.status.
				status = PlaylistStatus.LOADING;
				// LOADING is stored before any file work, so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(status);
				
				Playlist playlist;
				String filename;
				long maxAgeMillis;
				
				filename = inputIntent.getStringExtra(FILENAME);
				maxAgeMillis = inputIntent.getLongExtra(MAX_AGE_MILLISECS, 
					DEFAULT_EXPIRE_MILLISECS);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// cancelled is volatile and set on the main thread by onStartCommand. It is
					// checked only after loadPlaylist returns.
					if (cancelled || ((loader != null) && loader.isCancelled()) ||
						((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
				        
						Intent response;

						if (playlist != null) {
							response = new Intent();
							if (response != null) {
								response.setAction(PLAYLIST_LOADED);
								response.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced before the broadcast, so
								// receivers calling getCurrentPlaylist see the new one.
								sCurrentPlaylist = playlist;
								response.putExtra(FILENAME, filename);
								response.putExtra(PLAYLIST_ID, playlist.id);
								
								// Broadcast that the playlist has been loaded successfully
						        broadcaster.sendBroadcast(response);
							}
				        }
					} else {

						Intent response;
				        
						response = new Intent();
						if (response != null) {
							response.setAction(PLAYLIST_NOT_LOADED);
							response.addCategory(Intent.CATEGORY_DEFAULT);
							// The field holds STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist,
							// or still LOADING if the loader was cancelled or failed without
							// throwing.
							response.putExtra(STATUS, this.status.name());
							response.putExtra(FILENAME, filename);

							// Broadcast the status of the operation
					        broadcaster.sendBroadcast(response);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				
				PlaylistStatus status;

				status = PlaylistStatus.EXPANDING;
				setStatus(status);

				Playlist current;
				Playlist playlist;

				playlist = null;
				// The static playlist is read once, so expansion works on one snapshot even if it
				// is replaced meanwhile.
				current = sCurrentPlaylist;
				if (current != null) {
					
					final String playlistID;
					int filesArrayID;
					int titlesArrayID;
					int descrsArrayID;
					int trackTypesArrayID;
					boolean saveAfter;
					String filename;

					// The ID is kept so error broadcasts below name the playlist that expansion
					// started from.
					playlistID = current.id;
					// All four array IDs are required. 0 never names a resource, so getStringArray
					// throws Resources.NotFoundException for a missing extra.
					filesArrayID = inputIntent.getIntExtra(FILES_RES_ID, 0);
					titlesArrayID = inputIntent.getIntExtra(TITLES_RES_ID, 0);
					descrsArrayID = inputIntent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					trackTypesArrayID = inputIntent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					filename = inputIntent.getStringExtra(FILENAME);
					// An empty filename turns saving off. A null filename still lets the flag
					// through, and savePlaylist then reports ERROR_SAVING.
					saveAfter = !"".equals(filename) && 
						inputIntent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
					if (cancelled) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else if (current != null) {

						Resources resources;
						
						resources = getResources();
						if (resources != null) {
							
							String[] filenames;
							String[] titles;
							String[] descriptions;
							String[] trackTypes;
							
							expander = new PlaylistExpander(current.id, current.name);
							if (expander != null) {
					        	PlaylistExpander expanderLocal;

					        	filenames = resources.getStringArray(filesArrayID);
					        	titles = resources.getStringArray(titlesArrayID);
					        	descriptions = resources.getStringArray(descrsArrayID);
					        	trackTypes = resources.getStringArray(trackTypesArrayID);
					        	expanderLocal = expander;
					        	// The expander takes its owner and play mode settings from the current
					        	// playlist, not from the intent.
					        	expanderLocal.ownerClassName = current.ownerClassName;
					        	expanderLocal.source = current.source;
					        	expanderLocal.shuffleMode = current.shuffleMode;
					        	expanderLocal.repeatMode = current.repeatMode;
								playlist = expanderLocal.addTracks(filenames, titles, 
										descriptions, trackTypes).build();
							}
						}
					}
					if ((expander != null) && expander.isCancelled()) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (playlist != null) {

						Intent response;
						
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							
							response = new Intent();
							if (response != null) {
								response.setAction(PLAYLIST_EXPANDED);
								response.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist becomes current before the broadcast.
								// Saving comes after it, so receivers see EXPANDED before any save
								// result.
								sCurrentPlaylist = playlist;
								response.putExtra(PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(response);
							}
				        }
						if (saveAfter) {
							savePlaylist(playlist, filename);
						}
					} else {
						
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {

				final String filename;
				
				setStatus(PlaylistStatus.SAVING);
				filename = inputIntent.getStringExtra(FILENAME);
				// SAVE writes whatever playlist is current. If there is none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(sCurrentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Called every time the service is requested to do something.
	 * 
	 * @param intent the {@link Intent} used to start the service
	 * @param flags flags about the {@link Intent} such as whether it is
	 * a re-request after the service was killed
	 * @param startID a unique value that is used for every request scheduled
	 * by a single <code>onStartCommand</code> call
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startID) {

		if (intent != null) {

			String action;
			
			action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {

		    	// This runs on the main thread as soon as the intent arrives. A cancel queued for
		    	// onHandleIntent would wait until the running job finished.
		    	cancelled = true;
				if (loader != null) {
					loader.state = LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
			
		}
		// CANCEL still goes to the superclass and is queued, but onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startID);
	}

	// Private actions 
	private static final String ACTION_LOAD =
			"com.belrato.dangduttopreggaeskaoffline.Audio531468.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = 
			"com.belrato.dangduttopreggaeskaoffline.Audio531468.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = 
			"com.belrato.dangduttopreggaeskaoffline.Audio531468.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = 
			"com.belrato.dangduttopreggaeskaoffline.Audio531468.PlaylistManager.action.CANCEL";

	// Broadcasts
	private static final String PLAYLIST_LOADED =
			"com.belrato.dangduttopreggaeskaoffline.Audio531468.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED =
			"com.belrato.dangduttopreggaeskaoffline.Audio531468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED =
			"com.belrato.dangduttopreggaeskaoffline.Audio531468.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED =
			"com.belrato.dangduttopreggaeskaoffline.Audio531468.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR =
			"com.belrato.dangduttopreggaeskaoffline.Audio531468.PlaylistManager.broadcast.ERROR";

	// Extras
	private static final String FILENAME =
			"com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME";
	private static final String MAX_AGE_MILLISECS =
			"com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String STATUS =
			"com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_ID =
			"com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.PLAYLIST_ID";
	private static final String FILES_RES_ID =
			"com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID =
			"com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID =
			"com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID =
			"com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING =
			"com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Persistent status storage
	private static final String PLAYLIST_MANAGER_PREF_KEY =
			"com.belrato.dangduttopreggaeskaoffline.Audio531468.PlaylistManager";
	/**
	 * This key is stored inside the PLAYLIST_MANAGER_PREF_KEY preferences file.
	 */
	private static final String PLAYLIST_STATUS = "STATUS";

	// Default maximum playlist age: one day
	private static final long DEFAULT_EXPIRE_MILLISECS = 86400000L;
}
