/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * as a local broadcast. One static current playlist is shared with callers. A load or an expand
 * replaces it, and a save writes it out. Each step records its progress both in the status field
 * and in private SharedPreferences, so the static helpers can read the last status without a
 * service instance. A cancel intent is seen in onStartCommand before it is queued, and sets flags
 * that the worker checks after its blocking steps. An expand needs a current playlist, set by an
 * earlier load or by setCurrentPlaylist.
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

public class Audio542403_PlaylistManager extends IntentService {

	/**
	 * Name of the preferences file that holds only the STATUS key, written by setStatus and read
	 * by the static getStatus.
	 */
	private static final String PREFS = "com.belrato.dangduttopreggaeskaoffline.Audio542403.PlaylistManager";

	private static final String STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.belrato.dangduttopreggaeskaoffline.Audio542403.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.belrato.dangduttopreggaeskaoffline.Audio542403.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.belrato.dangduttopreggaeskaoffline.Audio542403.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.belrato.dangduttopreggaeskaoffline.Audio542403.PlaylistManager.action.CANCEL";

	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.belrato.dangduttopreggaeskaoffline.Audio542403.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.belrato.dangduttopreggaeskaoffline.Audio542403.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.belrato.dangduttopreggaeskaoffline.Audio542403.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.belrato.dangduttopreggaeskaoffline.Audio542403.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_ERROR = "com.belrato.dangduttopreggaeskaoffline.Audio542403.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Default maximum age when a load intent has no age extra; createLoadIntent always passes 0,
	 * which turns the age check off.
	 */
	private static final long DAY_IN_MILLISECS = 86400000L;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because the main thread reads this in onDestroy while the worker thread writes it
	 * through setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Each load and each save replaces this loader; onStartCommand and onDestroy mark it cancelled
	 * from the main thread.
	 */
	private volatile Playlist.PlaylistLoader store;

	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set by a cancel intent in onStartCommand and cleared again at the start of every handled
	 * intent.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives a destroyed service instance; replaced only by a successful load, a
	 * successful expand or setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Audio542403_PlaylistManager() {
		super("Audio542403_PlaylistManager");
	}

	@Override
	public void onCreate() {
        super.onCreate();
        
        // Must be set before any handler runs, because every outcome, including errors, is sent
        // through it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish writing its file; a running or pending load is
		// marked cancelled instead.
		if (status != PlaylistStatus.SAVING) {
			if (store != null) {
				if (store.isRunning() || store.isPending()) {
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cleared here so that a cancel flag left from earlier work does not abort this
			// intent.
			cancelled = false;
			if (Audio542403_PlaylistManager.ACTION_LOAD.equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_IN_MILLISECS);
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				// A missing or empty filename fails at once with ERROR_LOADING and never creates a
				// loader.
				if (filename != null && !"".equals(filename)) {
					
					// Blocks while the playlist file is read.
					playlist = loadPlaylist(filename, maxAgeMillis);
					
					// Checked after the blocking read, so a cancel that arrived during it throws
					// away even a playlist that loaded.
					if (!cancelled && (store == null || !store.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							handleLoadIntentResult(
									ACTION_BROADCAST_PLAYLIST_LOADED, filename, playlist);
						} else {
							// The not-loaded broadcast carries whatever status loadPlaylist left,
							// for example STALE for a file older than the maximum age, or
							// NOT_FOUND.
							handleLoadIntentResult(
									ACTION_BROADCAST_PLAYLIST_NOT_LOADED, filename, null);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (Audio542403_PlaylistManager.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Reads the static once, so the whole expansion works on one playlist even if
				// setCurrentPlaylist runs during it.
				Playlist _currentPlaylist = currentPlaylist;
				if (_currentPlaylist != null) {
					final String condensedId = _currentPlaylist.id;
					
					// Resource IDs of the string arrays used to expand the playlist.
					final int codesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A save follows only when the extra is true and the filename is not empty;
					// savePlaylist makes its own null and empty checks.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// A cancel seen before building starts ends the intent without creating an
					// expander.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, _currentPlaylist.id);
						return;
					} else if (_currentPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// Kept in the field so that a cancel or onDestroy on the main thread
							// can stop it while addTracks runs.
							expander = new Playlist.PlaylistExpander(_currentPlaylist.id, _currentPlaylist.name);
							if (expander != null) {
								String[] codes = res.getStringArray(codesId);
								String[] titles = res.getStringArray(titlesId);
								String[] descriptions = res.getStringArray(descriptionsId);
								String[] trackTypes = res.getStringArray(trackTypesId);
								// The playback settings are copied so that the expanded playlist
								// keeps the condensed playlist's owner, source, shuffle and repeat
								// modes.
								expander.ownerClassName = _currentPlaylist.ownerClassName;
								expander.source = _currentPlaylist.source;
								expander.shuffleMode = _currentPlaylist.shuffleMode;
								expander.repeatMode = _currentPlaylist.repeatMode;
								playlist = expander.addTracks(codes, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation wins over a successful build, and the error reports the id of
					// the condensed playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, condensedId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// This receives the expanded playlist; currentPlaylist is only
						// replaced inside handleExpandIntentResult.
						AudioService.onPlaylistExpanded(playlist);
						handleExpandIntentResult(
								ACTION_BROADCAST_PLAYLIST_EXPANDED, playlist);
						// The save uses the freshly expanded playlist, which is already the
						// current one by this point.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, condensedId);
					}
				} else {
					// There is nothing to expand, so the error carries neither a filename nor a
					// playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (Audio542403_PlaylistManager.ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current at this moment; a null playlist ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (Audio542403_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so it can interrupt work
		// already running on the worker. The cancel intent itself still reaches onHandleIntent,
		// which does nothing with it.
		if (intent != null && Audio542403_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (store != null) {
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio542403_PlaylistManager.ACTION_LOAD, null, context, Audio542403_PlaylistManager.class);
		intent.putExtra(Audio542403_PlaylistManager.EXTRA_FILENAME, filename);
		// An age of 0 makes loadPlaylist accept a file of any age.
		intent.putExtra(Audio542403_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * The action and broadcast names begin with this prefix; the extra names use a different one.
	 */
	public static String getActionPrefix() {
		return "com.belrato.dangduttopreggaeskaoffline.Audio542403.PlaylistManager.";
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// The time is taken before the read, so the file's age is measured from the start of the
		// request.
		final long time = System.currentTimeMillis();
		store = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (store != null) {
			try {
				store.load(this, filename);
				// A cancelled or failed loader returns null without changing the status, so it
				// stays LOADING.
				if (store.isCancelled() || store.hasFailed()) {
					return playlist;
				}
				// Example: with a timestamp one hour old and the one-day default, the age is
				// 3,600,000, which is within 86,400,000, so the file is fresh; a timestamp in the
				// future gives a negative age and counts as stale.
				long ageMillis = time - store.timestamp;
				if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = store.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService hears of the playlist before handleLoadIntentResult makes it the
				// current one.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips straight to the ERROR_SAVING path
		// below.
		if (playlist != null && filename != null && "".equals(filename) == false) {
			setStatus(PlaylistStatus.SAVING);
			// While the status is SAVING, onDestroy leaves this loader alone, so the write can
			// finish.
			store = new Playlist.PlaylistLoader(playlist);
			if (store != null) {
				try {
					store.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(Audio542403_PlaylistManager.ACTION_BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(Audio542403_PlaylistManager.EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		// Reached either for rejected input or after an IOException during the write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Returns UNKNOWN if no status was ever stored; Enum.valueOf throws if the stored text matches
	 * no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains(STATUS)) {
				String statusString = sp.getString(STATUS, PlaylistStatus.UNKNOWN.name());
				status = Enum.valueOf(PlaylistStatus.class, statusString);
			}
		}
		return status;
	}

	/**
	 * Both copies are updated; commit writes synchronously, so getStatus sees the new value before
	 * the broadcast that follows it.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		SharedPreferences sp = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(STATUS, s.name());
				editor.commit();
			}
		}
	}

	/**
	 * These checks read the persisted status, not the field, so they work from any context without
	 * a running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	/**
	 * The status extra takes the field as it is now, so every caller sets the status before
	 * calling this.
	 */
	private void broadcastError(String filename, String condensedId) {
		Intent intent = new Intent();
		intent.setAction(Audio542403_PlaylistManager.ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (condensedId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, condensedId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void handleExpandIntentResult(
			String action, Playlist expanded) {
		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The expanded playlist replaces the current one.
		currentPlaylist = expanded;
		intent.putExtra(Audio542403_PlaylistManager.EXTRA_PLAYLIST_ID, expanded.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void handleLoadIntentResult(String action, String filename, Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// On success the current playlist is replaced and the broadcast carries the filename and
		// the id; on failure it carries the status and the filename.
		if (playlist != null) {
			currentPlaylist = playlist;
			intent.putExtra(Audio542403_PlaylistManager.EXTRA_FILENAME, filename);
			intent.putExtra(Audio542403_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
		} else {
			intent.putExtra(Audio542403_PlaylistManager.EXTRA_STATUS, status.name());
			intent.putExtra(Audio542403_PlaylistManager.EXTRA_FILENAME, filename);
		}
		broadcastManager.sendBroadcast(intent);
	}

}
