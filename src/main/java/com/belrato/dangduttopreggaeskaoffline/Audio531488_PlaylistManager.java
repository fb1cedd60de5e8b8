/*
 * Loads, expands and saves the app's playlist as an IntentService, so LOAD, EXPAND and SAVE
 * intents run one at a time on a worker thread. The playlist they share is the static
 * currentPlaylist, which is replaced only after a successful load or expansion. Each step writes a
 * PlaylistStatus to shared preferences through setStatus, so other components can query it with
 * the static getters, and reports its outcome as a local broadcast. CANCEL is caught in
 * onStartCommand on the main thread, which sets flags that the busy worker checks once its load or
 * expansion returns.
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

public class Audio531488_PlaylistManager extends IntentService {
	/**
	 * Holds the loader of the latest load or save, so CANCEL and onDestroy can mark it cancelled
	 * from the main thread while the worker uses it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Reset at the start of each handled intent and set by CANCEL in onStartCommand.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status given to setStatus; broadcastError and the
	 * PLAYLIST_NOT_LOADED broadcast send it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	/**
	 * Returns the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Static, so it outlives a single service instance and is shared by every caller of the two
	 * accessors.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Sets the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns the stored status of the playlist manager service.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Stays UNKNOWN when the key has never been written; a stored name that matches no
		// constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Same file name and key that setStatus writes; both must change together.
		SharedPreferences prefs = context.getSharedPreferences("com.belrato.dangduttopreggaeskaoffline.Audio531488.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String storedStatus = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(storedStatus);
			}
		}
		return status;
	}

	/**
	 * Returns true if the stored status is "expanding", false otherwise.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if the stored status is either "loading" or "expanding", false otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus storedStatus = getStatus(context);
		return (storedStatus == PlaylistStatus.LOADING ||
				storedStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if the stored status is either "saving" or "expanding", false otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus storedStatus = getStatus(context);
		return (storedStatus == PlaylistStatus.SAVING ||
				storedStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns the prefix for all action and broadcast keys.
	 */
	public static String getActionPrefix() {
		return "com.belrato.dangduttopreggaeskaoffline.Audio531488.PlaylistManager.";
	}

	/**
	 * Returns an intent that can be used to load a playlist file.
	 * Just modify the intent and pass it to context.startService().
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 disables the staleness check in loadPlaylistFile, because it runs only
		// when maxAge > 0.
		Intent intent = new Intent("com.belrato.dangduttopreggaeskaoffline.Audio531488.PlaylistManager.action.LOAD", null, context,
				Audio531488_PlaylistManager.class);
		intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L /* no limit */);
		return intent;
	}

	public Audio531488_PlaylistManager() {
		super("Audio531488_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The local broadcasts sent below reach only receivers registered in this process.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel loading unless the playlist is currently being saved.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// Expansion is cancelled whatever the status, unlike loading above.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			// Cancel playlist expansion.
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		// Only a CANCEL that arrives while this intent is being handled is seen by the checks
		// below; a handled CANCEL intent also comes through here and just resets the flag.
		cancelled = false;
		if ("com.belrato.dangduttopreggaeskaoffline.Audio531488.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME");
			// The one-day default applies only when the extra is absent; intents from
			// createLoadIntent carry 0 and skip the age check.
			final long maxAge = intent.getLongExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename /* filename */, null /* playlist id unknown */);
				return;
			}

			final Playlist playlist = loadPlaylistFile(filename, maxAge);
			// Checked after the load, so a CANCEL arriving mid-load throws the result away.
			if (cancelled || (loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
				// Loading was cancelled.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename /* filename */, null /* playlist id unknown */);
				return;
			}

			// A null result leaves whatever status loadPlaylistFile set, for example STALE or
			// NOT_FOUND, and that name goes out in the STATUS extra.
			if (playlist != null) {
				if (playlist != null) {
					Intent intentLoaded = new Intent();
					intentLoaded.setAction("com.belrato.dangduttopreggaeskaoffline.Audio531488.PlaylistManager.broadcast.PLAYLIST_LOADED");
					intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before the broadcast, so receivers calling getCurrentPlaylist see
					// the new playlist; the status stays FRESH.
					currentPlaylist = playlist;
					intentLoaded.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME", filename);
					intentLoaded.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcaster.sendBroadcast(intentLoaded);
				}
			}
			else {
				Intent intentNotLoaded = new Intent();
				intentNotLoaded.setAction("com.belrato.dangduttopreggaeskaoffline.Audio531488.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
				intentNotLoaded.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.STATUS", status.name());
				intentNotLoaded.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(intentNotLoaded);
			}
		}
		else if ("com.belrato.dangduttopreggaeskaoffline.Audio531488.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// EXPAND takes no playlist in the intent; it works on whatever the last load or
			// expansion left.
			Playlist partialPlaylist = currentPlaylist;
			String partialPlaylistId = null;
			if (partialPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null /* filename */, null /* playlist id unknown */);
				return;
			}
			else
				partialPlaylistId = partialPlaylist.id;

			// Each of the four ids falls back to 0 when absent, and getStringArray(0) throws
			// Resources.NotFoundException, so senders must pass all of them.
			int filesResId = intent.getIntExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

			// Optionally save the expanded playlist to this file.
			String filename = intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME");
			// A missing filename gives null, and !"".equals(null) is true, so the flag can still
			// be set; savePlaylist then ends in ERROR_SAVING.
			boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

			Playlist playlist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null /* filename */, partialPlaylist.id);
				return;
			}
			else if (partialPlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// Kept in a field so that CANCEL or onDestroy can stop it while addTracks
					// runs.
					expander = new Playlist.PlaylistExpander(partialPlaylist.id, partialPlaylist.name);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] description = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						// Copies the owner, source and playback modes so the expanded playlist
						// keeps the partial playlist's settings.
						expander.ownerClassName = partialPlaylist.ownerClassName;
						expander.source = partialPlaylist.source;
						expander.shuffleMode = partialPlaylist.shuffleMode;
						expander.repeatMode = partialPlaylist.repeatMode;
						playlist = expander.addTracks(files, titles, description, trackTypes).build();
					}
				}
			}
			if ((expander != null && expander.isCancelled())) {
				// Don't set the current playlist.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null /* filename */, partialPlaylistId);
				return;
			}
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told before currentPlaylist is replaced and before the
				// PLAYLIST_EXPANDED broadcast.
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					Intent intentExpanded = new Intent();
					intentExpanded.setAction("com.belrato.dangduttopreggaeskaoffline.Audio531488.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					intentExpanded.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcaster.sendBroadcast(intentExpanded);
				}

				if (saveAfterExpanding) {
					// Saving overwrites the EXPANDED status with SAVED or ERROR_SAVING.
					savePlaylist(playlist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null /* filename */, partialPlaylistId);
			}
		}
		else if ("com.belrato.dangduttopreggaeskaoffline.Audio531488.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME");
			// With no current playlist or no filename, savePlaylist sets ERROR_SAVING and
			// broadcasts an error.
			savePlaylist(playlist, filename);
		}
		else if ("com.belrato.dangduttopreggaeskaoffline.Audio531488.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancelling is handled in onStartCommand().
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here because onStartCommand runs on the main thread even while
			// onHandleIntent is busy, where a queued CANCEL would only be reached after the
			// running work.
			if ("com.belrato.dangduttopreggaeskaoffline.Audio531488.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping leads to onDestroy, which cancels a running loader or expander again.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it apart from resetting
		// the flag.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylistFile(String filename, long maxAge) {
		Playlist playlist = null;
		// Stored in the field before load starts, so a CANCEL can change its state mid-load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus newStatus;
			try {
				// Taken before loading, so the file's age includes none of the load time.
				final long start = System.currentTimeMillis();
				loader.load(this, filename);
				// Returns null without touching the status; the caller's cancel check or its
				// NOT_LOADED broadcast follows.
				if (loader.isCancelled() || loader.hasFailed()) {
					return playlist;
				}
				// Age is measured from just before load. For example, a file modified 90000000 ms
				// earlier with maxAge 86400000 is STALE.
				final long age = start - loader.timestamp;
				// A negative age, from a timestamp later than start, also counts as stale whenever
				// a limit is set.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					newStatus = PlaylistStatus.STALE;
					setStatus(newStatus);
					return null;
				}
				playlist = loader.readPlaylist(this);
				newStatus = PlaylistStatus.FRESH;
				setStatus(newStatus);
				// AudioService receives the playlist before onHandleIntent replaces
				// currentPlaylist.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException fnfe) {
				// Caught before IOException because FileNotFoundException is a subclass of it.
				newStatus = PlaylistStatus.NOT_FOUND;
				setStatus(newStatus);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
				setStatus(newStatus);
			}
		}
		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Reusing the loader field lets CANCEL reach the save too, though onDestroy leaves it
			// alone while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);
				Intent intentSaved = new Intent();
				intentSaved.setAction("com.belrato.dangduttopreggaeskaoffline.Audio531488.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intentSaved.addCategory(Intent.CATEGORY_DEFAULT);
				intentSaved.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(intentSaved);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}

		// Reached on a null playlist, an empty or null filename, or an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null /* playlist id unknown */);
	}

	/**
	 * Sets the current status and saves it in shared preferences.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.belrato.dangduttopreggaeskaoffline.Audio531488.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				// commit writes synchronously, so getStatus in another component sees the new
				// value before any broadcast that follows.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error with the current status and, if known,
	 * the playlist file name and/or id.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.belrato.dangduttopreggaeskaoffline.Audio531488.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell cancellation from failure by this status name, such as CANCELLED_LOADING
		// or ERROR_EXPANDING.
		errorIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			errorIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			errorIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		broadcaster.sendBroadcast(errorIntent);
	}

}
