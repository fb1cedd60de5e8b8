/*
 * Runs playlist jobs on the IntentService worker thread, one intent at a time: LOAD reads a stored
 * playlist and checks its age, EXPAND builds a larger playlist from string-array resources on top
 * of the current one and may then save it, and SAVE writes the current playlist to a file. Each
 * job's progress is written both to a volatile field and to private SharedPreferences, so the
 * static status helpers can read it from any ContextWrapper. Results go out as local broadcasts,
 * and the shared static playlist is replaced before each success broadcast. A CANCEL intent is
 * acted on at once in onStartCommand, which flags the running job.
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

public class Audio542397_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.belrato.dangduttopreggaeskaoffline.Audio542397.PlaylistManager.";
	private static final String SETTINGS_KEY_PREFIX = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.";

	protected static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
	protected static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
	protected static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
	protected static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";

	protected static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	protected static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
	protected static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
	protected static final String BROADCAST_ERROR = ACTION_PREFIX+"broadcast.ERROR";

	public static final String EXTRA_FILENAME = SETTINGS_KEY_PREFIX+"extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = SETTINGS_KEY_PREFIX+"extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = SETTINGS_KEY_PREFIX+"extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = SETTINGS_KEY_PREFIX+"extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = SETTINGS_KEY_PREFIX+"extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = SETTINGS_KEY_PREFIX+"extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = SETTINGS_KEY_PREFIX+"extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = SETTINGS_KEY_PREFIX+"extra.PLAYLIST_ID";
	protected static final String EXTRA_STATUS = SETTINGS_KEY_PREFIX+"extra.STATUS";

	protected static final String SETTINGS_KEY_STATUS = "STATUS";
	private static final String SETTINGS_FILENAME = "com.belrato.dangduttopreggaeskaoffline.Audio542397.PlaylistManager";
	private static final int DEFAULT_MAX_AGE = 86400000; // 24 hours in milliseconds (1000 * 60 * 60 * 24)

	/**
	 * Mirrors the last value written by setStatus. broadcastError reads it, so the status must be
	 * set before an error is broadcast. It is volatile because onStartCommand and onDestroy run on
	 * the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent on the main thread and cleared at the start of each handled intent;
	 * LOAD and EXPAND check it between their steps.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so the playlist outlives this service instance and is shared through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist playlist;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Loader of the current LOAD or SAVE job, kept in a field so that cancellation can reach it
	 * from the main thread.
	 */
	private volatile Playlist.PlaylistLoader storage;

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return playlist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio542397_PlaylistManager.playlist = playlist;
	}

	/**
	 * Reads the persisted status rather than the field, so it works without a service instance; it
	 * returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus _status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(SETTINGS_FILENAME, Context.MODE_PRIVATE);

		if(prefs != null) {
			if(prefs.contains(SETTINGS_KEY_STATUS)) {
				// The stored string is an enum name written by setStatus, turned back into a
				// constant with valueOf.
				_status = PlaylistStatus.valueOf(prefs.getString(SETTINGS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return _status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return(getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSavingOrExpanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus _status = getStatus(contextWrapper);

		return(_status == PlaylistStatus.LOADING || _status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus _status = getStatus(contextWrapper);

		return(_status == PlaylistStatus.SAVING || _status == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio542397_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist, so a stored playlist of any age
		// is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return(intent);
	}

	/**
	 * commit writes synchronously, so a static status query made right after this call sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus _status) {
		status = _status;

		SharedPreferences prefs = getSharedPreferences(SETTINGS_FILENAME, Context.MODE_PRIVATE);

		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if(editor != null) {
				editor.putString(SETTINGS_KEY_STATUS, _status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Loads the playlist stored in filename and accepts it only when it is young enough. On
	 * success it sets FRESH, tells AudioService and returns the playlist; otherwise it sets STALE,
	 * NOT_FOUND or ERROR_LOADING and returns null.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist _playlist = null;
		PlaylistStatus _status;

		storage = new Playlist.PlaylistLoader();

		if(storage != null) {
			try {
				long start = System.currentTimeMillis();

				storage.load(this, filename);

				// A cancelled or failed load returns null without touching the status, so the
				// status set by the caller stays in place.
				if(!storage.isCancelled() && !storage.hasFailed()) {
					// Age is measured from the moment the load started, not from when it finished.
					long age = start - storage.timestamp;

					// Example: with maxAge 86400000 and a timestamp 1000 ms before start, age is
					// 1000 and the playlist is accepted. A timestamp later than start gives a
					// negative age and STALE, and a maxAge of 0 skips the check.
					if(maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						_playlist = storage.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(_playlist);

						return(_playlist);
					}
					else { _status = PlaylistStatus.STALE; }
				}
				else { return(_playlist); }
			}
			catch(FileNotFoundException e) { _status = PlaylistStatus.NOT_FOUND; }
			catch(IOException e) {
				e.printStackTrace();

				_status = PlaylistStatus.ERROR_LOADING;
			}

			setStatus(_status);
		}

		return(_playlist);
	}

	/**
	 * Saves the playlist and broadcasts PLAYLIST_SAVED with the filename. A null playlist, a null
	 * or empty filename, or an IOException each end in ERROR_SAVING followed by an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistLoader(playlist);

			if(storage == null) return;

			try {
				storage.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);

				return;
			}
			catch (IOException e) { e.printStackTrace(); }
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sends an ERROR broadcast carrying the current status name, and adds the filename and
	 * playlist id only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if(filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(intent);
	}

	public Audio542397_PlaylistManager() {
		super("Audio542397_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Local broadcasts stay inside the app's process. Every broadcast below needs this
		// manager, so it is obtained before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left alone so the file write is not cut short; any other pending or
		// running loader is marked cancelled directly through its state.
		if(status != PlaylistStatus.SAVING && storage != null) {
			if(storage.isPending() || storage.isRunning()) {
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if(expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService calls this on its worker thread, handling one queued intent at a time.
		if(intent != null) {
			final String action = intent.getAction();
			cancelled = false;

			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				Intent broadcast;
				Playlist _playlist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, a 24-hour limit applies.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);

				if(filename != null && !"".equals(filename)) {
					_playlist = loadPlaylist(filename, maxAge);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

					return;
				}

				// Cancellation can come from the flag, from the loader, or from an expander left
				// over from an earlier EXPAND; any one of them turns the result into
				// CANCELLED_LOADING.
				if(!cancelled && (storage == null || !storage.isCancelled()) && (expander == null || !expander.isCancelled())) {
					if(_playlist != null) broadcast = new Intent();
					else {
						broadcast = new Intent();
						// The not-loaded broadcast carries the status left by loadPlaylist, such
						// as STALE or NOT_FOUND, so receivers can tell why the load failed.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);

					return;
				}

				if(_playlist != null) {
					if(_playlist != null) {
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						playlist = _playlist; // Set new playlist's reference *before* broadcasting

						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, _playlist.id);

						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else {
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
			else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist oldPlaylist = playlist;
				final String oldId = oldPlaylist == null ? null : oldPlaylist.id;
				Playlist _playlist = null;
				String[] files, titles, descs, trackTypes;

				// Expanding needs a current playlist to build on.
				if(oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

					return;
				}

				// Each resource ID defaults to 0 when its extra is absent.
				final int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off. A null filename still reads the flag, and
				// savePlaylist then rejects it with ERROR_SAVING.
				boolean isSaving = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				}
				else {
					final Resources r = getResources();

					if(r != null) {
						// The expanded playlist keeps the old id, name, owner and play
						// modes.
						expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);

						if(expander != null) {
							// The four arrays are read from resources and passed together to
							// addTracks.
							files = r.getStringArray(filesRes);
							titles = r.getStringArray(titlesRes);
							descs = r.getStringArray(descsRes);
							trackTypes = r.getStringArray(trackTypesRes);

							expander.ownerClassName = oldPlaylist.ownerClassName;
							expander.source = oldPlaylist.source;
							expander.shuffleMode = oldPlaylist.shuffleMode;
							expander.repeatMode = oldPlaylist.repeatMode;

							_playlist = expander.addTracks(files, titles, descs, trackTypes).build();
						}
					}
				}

				// The expander can be cancelled from the main thread while tracks are being added,
				// so its state is checked before the result is used.
				if(expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldId);

					return;
				}

				if(_playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldId);

					return;
				}

				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told with the expanded playlist, before the static reference is
				// replaced.
				AudioService.onPlaylistExpanded(_playlist);

				if(_playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					playlist = _playlist; // Set new playlist's reference *before* broadcasting

					broadcast.putExtra(EXTRA_PLAYLIST_ID, _playlist.id);

					broadcastManager.sendBroadcast(broadcast);
				}

				// Saving starts only after the expanded playlist has become the current one and
				// its broadcast has been sent, so the status moves from EXPANDED to SAVING.
				if(isSaving) savePlaylist(_playlist, filename);
			}
			else if(ACTION_SAVE.equals(action)) {
				// Saves the static current playlist; savePlaylist sets SAVING again and handles a
				// null playlist.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if(ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			if(ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;

				if(storage != null) storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(expander != null) expander.cancel();

				// Stopping the service leads to onDestroy, which also cancels a pending or running
				// expander.
				stopSelf();
			}
		}

		// The CANCEL intent is still passed on to the work queue.
		return super.onStartCommand(intent, flags, startId);
	}
}
