/*
 * Drives a screen that lists audio tracks under play, pause, previous, next, shuffle and repeat
 * controls. It binds a playback service and a cache service in onStart, releases both in onStop,
 * and follows playback and playlist results through local broadcasts handled by its inner
 * receivers. The playlist is either built at once from resource arrays or obtained from a playlist
 * manager service that loads, expands and saves a JSON file, with lists passed through the
 * manager's static current-playlist slot. Shuffle and repeat modes are kept in shared preferences
 * and applied to both this screen's list and the service's list. Long presses on rows lead to
 * setting sounds behind permission prompts, sharing, track info dialogs and cache downloads.
 */
package com.belrato.dangduttopreggaeskaoffline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for each control button wired in onCreate and as the playlist
 * adapter's row-click and context-menu listener, so row taps arrive at onItemClick, long presses
 * at onCreateItemContextMenu, and the chosen entries at onContextItemSelected.
 */
public class Audio542396 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;
	/**
	 * Static, so one checker is shared by every instance; isParentReachable asks it whether the
	 * parent screen can be reached, using the key "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Turns playback service broadcasts into control updates; onStart registers it with the local
	 * broadcast manager for five actions and onStop unregisters it, so it only runs while the
	 * activity is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Drops every broadcast, errors included, unless the service is bound and holds a
			// playlist that isSameAs this screen's, so playback of another list never moves these
			// controls.
			if (!isCurrentPlaylistPlaying())
				return;

			if ("com.belrato.dangduttopreggaeskaoffline.broadcast.STATE_CHANGED".equals(action))
			{
				String stateStr = intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.extra.STATE");
				intent.getIntExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE", 0);

				// The STATE extra must name a PlaybackState constant exactly; valueOf throws on a
				// null or unknown name, and the exception would leave onReceive.
				switch (AudioService.PlaybackState.valueOf(stateStr))
				{
					case Stopped:
						resetSeekBar();
						updatePlayControls(false);
						stopBlinking();
						// Clears the title on stop unless it already shows the no-track
						// placeholder, which is kept; statusText mirrors whatever setTrackTitle
						// last wrote.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					case Preparing:
						// While preparing, the title comes from the service and the position goes
						// back to 0:00, so the previous track's time does not linger before the
						// first position broadcast.
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayControls(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;

					case Playing:
						// updateControls reads duration and position from the service and
						// schedules progressUpdater, so the seek bar and both times catch up once
						// playback really starts.
						updateControls();
						updatePlayControls(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayControls(false);
						// The blinking current-time label is the pause indicator; every other
						// state calls stopBlinking, which also forces the label visible again.
						startBlinking();
						break;
				}

				// Rows draw per-track playback indicators, so the whole adapter is refreshed on
				// every state change; recyclerView is set in onCreate, before onStart registers
				// this receiver.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.belrato.dangduttopreggaeskaoffline.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// Positions are in milliseconds, the same unit updateControls uses for the
					// seek bar maximum, which is the service's duration, so the value maps
					// straight onto the bar.
					int seekPositionMS = intent.getIntExtra("com.belrato.dangduttopreggaeskaoffline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPositionMS);
					setCurrentTime(TimeFormatter.format(seekPositionMS));
				}
			}
			else if ("com.belrato.dangduttopreggaeskaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.extra.NOW_PLAYING_TEXT");
				// Non-empty text is shown unless the service is already stopped and the title is
				// not the placeholder, in which case it becomes empty, matching the Stopped
				// branch; null or empty text shows the no-track placeholder instead.
				if (text != null && text.length() != 0)
				{
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
						text = "";
				}
				else
					text = getString(R.string.no_track);
				setTrackTitle(text);
			}
			else if ("com.belrato.dangduttopreggaeskaoffline.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.belrato.dangduttopreggaeskaoffline.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.extra.ERROR_MESSAGE");
				if (message != null)
				{
					// A null message leaves the current title as it is.
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Handles results from the playlist manager service; the list itself is not in the intent but
	 * read from the manager's static getCurrentPlaylist on arrival, and a null there leaves the
	 * screen unchanged.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.belrato.dangduttopreggaeskaoffline.Audio542396.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced: true when the service is bound and either
				// has no playlist or holds one isSameAs the old list, so the new list is handed
				// over only if the service was on this screen's list.
				boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				// The saved preference modes overwrite whatever modes the loaded file carried, so
				// the user's last choice wins.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio542396_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// playlist already points at the loaded list here, so inside
					// syncServicePlaylist the field and the argument are the same object; when
					// isPlaying is true the handover below is repeated with startPosition reset.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Writes the merged list, now carrying the preference modes, back to the
					// playlist file through the manager service.
					savePlaylist();
					if (isPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateControls();
					// If the service is paused on this list, the current-time blink is started
					// again so the pause indicator shows for the new list.
					if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						startBlinking();
				}
			}
			else if ("com.belrato.dangduttopreggaeskaoffline.Audio542396.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved file was used, so the list is rebuilt from resources by expandPlaylist,
				// which answers later with PLAYLIST_EXPANDED or an expansion error.
				expandPlaylist();
			}
			else if ("com.belrato.dangduttopreggaeskaoffline.Audio542396.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handover as PLAYLIST_LOADED but without savePlaylist, because
				// expandPlaylist already asked the manager to save after expanding.
				boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio542396_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (isPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The spinner is stopped even when no expanded list is available, so a failed
				// expansion does not leave it turning.
				hideRefreshSpinner();
			}
			else if ("com.belrato.dangduttopreggaeskaoffline.Audio542396.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.belrato.dangduttopreggaeskaoffline.Audio542396.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusStr = intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.STATUS");
				if (statusStr != null)
				{
					// The STATUS extra must name a PlaylistStatus constant; only an expansion
					// error changes the screen, by stopping the spinner that expandPlaylist
					// started, while load and save errors leave it as is.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;

						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Background pass that reconciles the cache service's per-item records with the files on disk
	 * and with live playback, and reports whether any record changed; the creator must assign
	 * activity before execute, as the cache connection does, and onStop cancels it.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio542396 activity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Activity fields are read from the worker thread; the playlist reference is taken
			// once, so a swap on the UI thread during the pass does not change the list being
			// walked.
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			// Without a playlist or a bound cache service nothing is checked and the result stays
			// false.
			if (currentPlaylist != null && activity.audioCacheService != null)
			{
				// Connectivity is sampled once per pass, so queued downloads are resubmitted only
				// if the device was online when the pass began.
				boolean online = NetworkUtils.isOnline();
				if (activity.audioService != null)
				{
					// isPlaying tells whether the service is on this list; when it is not, the
					// current item is AudioItem.empty() and the play-status update further down is
					// not applied.
					boolean isPlaying = currentPlaylist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentTrackInfo = (isPlaying) ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = currentPlaylist.size();
					// Checking isCancelled on each item lets the cancel in onStop end a long pass
					// early.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentTrackInfo);
							// Items with no cache record skip the file and queue checks, but the
							// current track can still have its status set below.
							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.saved)
								{
									// A saved entry is unmarked when its file no longer exists.
									if (!activity.cacheFileExists(cacheItem.fileName))
									{
										activity.audioCacheService.setSaved(uri, false);
										changed = true;
									}
								}
								else
								{
									// A downloaded but unsaved entry is marked saved if its file
									// exists; otherwise it is reset to NONE. Either way the row
									// changes.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										if (activity.cacheFileExists(cacheItem.fileName))
											activity.audioCacheService.setSaved(uri, true);
										else
											activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
										changed = true;
									}
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items are resubmitted only while online and only if
								// cacheable and not a live stream; cacheState comes from the same
								// CacheItem fetched before the saved and status updates above.
								if (online && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable() && !item.type.isLiveStream())
										activity.audioCacheService.queueDownload(item.uri);
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
								{
									// A PLAYING or STREAMING record that is not the service's
									// current track, or belongs to a list the service is not on,
									// is reset to STOPPED so stale row indicators disappear.
									if (!isPlaying || !isCurrent)
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track's record follows the service: playing from a
							// stream gives STREAMING, playing otherwise PLAYING, paused gives
							// PAUSED, and any other state leaves both the record and the changed
							// flag alone.
							if (isPlaying && isCurrent)
							{
								CacheItem.CacheState status = null;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										status = CacheItem.CacheState.STREAMING;
									else
										status = CacheItem.CacheState.PLAYING;
								}
								else if (activity.audioService.isPaused())
									status = CacheItem.CacheState.PAUSED;
								if (status != null)
								{
									activity.audioCacheService.setStatus(uri, status);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound playback service only the file checks run: saved flags are
					// matched to files and downloaded entries are marked saved or reset, but no
					// queue or play state changes.
					int count = currentPlaylist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.saved)
								{
									if (!activity.cacheFileExists(cacheItem.fileName))
									{
										activity.audioCacheService.setSaved(uri, false);
										changed = true;
									}
								}
								else
								{
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										if (activity.cacheFileExists(cacheItem.fileName))
											activity.audioCacheService.setSaved(uri, true);
										else
											activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}
			// The flag is boxed because the task is untyped; onPostExecute casts it back.
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// Runs on the UI thread; the list is redrawn only when some record changed and the
			// task was not cancelled, so a pass that changed nothing costs no refresh.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	// Player type.
	private PlayerType playerType = PlayerType.STREAM;

	// Buttons for controls.
	private ImageButton playButton;
	/**
	 * Play and pause share one spot: updatePlayControls shows exactly one of them.
	 */
	private ImageButton pauseButton;

	// Playlist.
	private Playlist playlist;

	// RecyclerViews
	protected RecyclerView recyclerView;
	/**
	 * Used for the scroll position that savePlaylistState stores and refreshPlaylistView restores.
	 */
	protected LinearLayoutManager layoutManager;

	// TextViews for current time, and total time.
	private TextView currentTimeView;
	/**
	 * These views are looked up lazily by their setters; onStop drops trackTitleView and seekBar,
	 * so they are fetched again after a restart.
	 */
	private TextView totalTimeView;

	// ActionBar view items.
	private TextView trackTitleView;

	// SeekBar for displaying/changing track seek position.
	private SeekBar seekBar;

	// Toast used for showing user messages.
	private Toast toast = null;

	// Color for highlighted controls.
	private int activeColor = 0xDFFFFFFF;

	// Color for 'off' controls.
	private int inactiveColor = 0xDFFFFFFF;

	// Flag for audio service binding.
	private boolean serviceBound = false;
	/**
	 * Set when a bind is requested before its connection arrives; onStop unbinds when either this
	 * or serviceBound is set, so a bind that is still pending is released too.
	 */
	private boolean serviceStarting = false;

	// Flag for set ringtone functionality.
	private boolean ringtoneEnabled = true;

	// Flag for set notification sound functionality.
	private boolean notificationEnabled = true;

	// Flag for set alarm sound functionality.
	private boolean alarmEnabled = true;

	// Flag for share song functionality.
	private boolean shareEnabled = true;

	// Flag for share song menu item.
	private boolean shareMenuEnabled = true;

	// ID for audio app name.
	int appNameKey = -1;

	// Audio service instance, for communication between activity and service.
	private AudioService audioService;

	// BroadCastReceiver for receiving intents.
	private AudioServiceReceiver receiver;

	// BroadcastReceiver for receiving ringtone intents.
	private SetRingtoneReceiver ringtoneReceiver;

	// Service connection for binding/unbinding service.
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		// The binder exposes a reference to the service, and the code allows for it yielding null.
		// The order matters: controls update first, then the service's playlist is reconciled with
		// this screen's, then any pending auto-play runs.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) 
		{
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updateControls();
			if (audioService != null)
			{
				if (isCurrentPlaylistPlaying())
				{
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						startBlinking();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist playlist2 = audioService.getPlaylist();
				// An absent or empty service playlist is replaced by this screen's list without
				// auto-start, so the service is ready to play it on demand.
				if (playlist2 == null || playlist2.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
				}
				else
				{
					// When the service already holds an equivalent list, this screen adopts the
					// service's instance so both act on one object, keeping current index and
					// modes in step; the adapter is pointed at it too.
					if (playlist.isSameAs(playlist2))
					{
						playlist = playlist2;
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(playlist2);
					}
				}

				// An AutoPlayTrack index from the launching intent wins and is used once;
				// otherwise a first launch not from the notification plays track 0, provided the
				// service is stopped or paused on another list.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					// && binds tighter than ||, so this reads: stopped, or paused on a different
					// list.
					if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))
						playTrack(0);
					autoPlayPending = false;
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) 
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy sets
			// it to null.
			serviceBound = false;
		}
	};

	// AudioCache service instance, for communication between activity and service.
	private AudioCacheService audioCacheService;

	// AsyncTask for synchronizing with cache service.
	private CacheSyncTask cacheSyncTask;

	// Flag for AudioCache service binding.
	private boolean cacheServiceBound;

	private PendingTask pendingTask;

	// Service connection for binding/unbinding AudioCache service.
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// Selects the cache data files named here and then starts a new CacheSyncTask for this
		// list; each connection creates its own task, and onStop cancels the latest one.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) 
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.preload("Audio542396_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			// activity must be set before execute, since doInBackground reaches every field
			// through it.
			cacheSyncTask.activity = Audio542396.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) 
		{
			cacheServiceBound = false;
			// The pending task is dropped with the connection.
			pendingTask = null;
		}
	};

	// BroadcastReceiver for receiving playlist manager intents.
	private PlaylistManagerReceiver playlistReceiver;

	// LocalBroadcastManager instance for de/reg broadcast receivers.
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Builds share text for an item: the title, then album, artist and year in parentheses joined
	 * by commas, then the URI when shareable. For title "Song", album "LP" and artist "Band" the
	 * inner text is "Song (LP, Band)" before the listening_to string wraps it.
	 */
	private String buildNowPlayingText(AudioItem audioItem)
	{
		String nowPlayingText = "";
		if (audioItem != null)
		{
			String trackTitle = audioItem.title;
			if (trackTitle != null && trackTitle.length() > 0)
			{
				String title = trackTitle;
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear)
				{
					title = title + " (";
					if (hasAlbum)
					{
						title = title + album;
						if (hasArtist)
							title = title + ", " + artist;
						if (hasYear)
							title = title + ", " + year;
					}
					else
					{
						if (hasArtist)
						{
							title = title + artist;
							if (hasYear)
								title = title + ", " + year;
						}
						else
						{
							if (hasYear)
								title = title + year;
						}
					}
					title = title + ")";
				}

				// A shareable URI is appended after a space, so the text carries both the
				// description and the link.
				if (audioItem.hasShareableUri())
				{
					if (title.length() > 0)
						title = title + " ";
					title = title + audioItem.uri;
				}
				nowPlayingText = title;
			}
			else
			{
				// Without a title the text is the bare URI, with no details or parentheses; a null
				// or empty URI leaves the result empty.
				String source = audioItem.uri;
				if (source != null && source.length() > 0)
					nowPlayingText = audioItem.uri;
			}
		}

		// An empty result is returned as is, not wrapped, so callers can substitute the app-name
		// text, as the share actions do.
		return nowPlayingText.length() == 0 ? "" : getString(R.string.listening_to, nowPlayingText);
	}

	// Blinker bound to the play position TextView control.
	private Blinker blinker = new Blinker(new Runnable()
	{
		// Each tick flips the label between visible and invisible; Blinker drives the timing, and
		// stopBlinking forces the label visible so a stop mid-cycle never leaves it hidden.
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Bit used to toggle blinking on/off.
	private boolean blinkVisible = false;

	// Handler for using runnables.
	private final Handler handler = new Handler();

	// Runnable used for updating playback time controls.
	private Runnable progressUpdater = new Runnable()
	{
		// Refreshes the seek bar and time once a second while playing by posting itself again
		// through the seek bar; it stops posting as soon as the service is not playing, is null,
		// or the seek bar is gone.
		@Override
		public final void run()
		{
			if (audioService == null)
				return;

			if (seekBar == null)
				return;

			int seekPos = audioService.getPosition();
			// A position of -1 means none is known; the bar is handed -1, which SeekBar clamps to
			// its minimum, and the label shows 0:00.
			if (seekPos != -1)
			{
				seekBar.setProgress(seekPos);
				String timeStr = TimeFormatter.format(seekPos);
				setCurrentTime(timeStr);
			}
			else
			{
				seekBar.setProgress(seekPos);
				setCurrentTime("0:00");
			}

			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		}
	};

	/**
	 * The view is looked up on first use because callers can run before any setter cached it; a
	 * missing view makes the call a no-op.
	 */
	private void setCurrentTime(String timeStr)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeStr);
	}

	private void setTotalTime(String timeStr)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(timeStr);
	}

	private void setTrackTitle(String title)
	{
		// statusText is updated even when the view is missing, because the receivers compare it
		// with the placeholder and onSaveInstanceState stores it.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void stopBlinking()
	{
		// Needs the current-time view to be known; the label is made visible after stopping so it
		// never stays hidden from a blink phase.
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking()
	{
		if (blinker != null)
			blinker.start();
	}

	private void resetSeekBar()
	{
		// The seek bar is looked up lazily, since onStop drops the cached one.
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	// Track index to auto-play, from the launching intent.
	private int autoPlayTrack = -1;

	// Last stream for which the track info lookup failed.
	volatile String lastBadHtml;

	// Toolbar color.
	private int toolbarColor;

	/**
	 * Last title text written through setTrackTitle; kept across recreation and compared with the
	 * no_track string to decide whether a title may be overwritten.
	 */
	private String statusText;

	private void savePlaylist()
	{
		Intent intent = new Intent("com.belrato.dangduttopreggaeskaoffline.Audio542396.PlaylistManager.action.SAVE", null, this, Audio542396_PlaylistManager.class);
		intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME", "Audio542396_playlist.json");
		// The list is placed in the manager's static slot before the SAVE intent starts the
		// service, so the service finds it when it handles the action.
		Audio542396_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * type 1, 2 and 3 select ringtone, notification and alarm, and the same number serves as the
	 * permission request code so onRequestPermissionsResult can map a grant back to the type. The
	 * pending type and track are kept in fields so the result callback and the write-settings flow
	 * can resume the action.
	 */
	private void setMediaWithPermission(final int type, final int trackIndex)
	{
		permissionRequestCode = type;
		permissionTrackIndex = trackIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When the platform asks for a rationale, the request is sent only after the user
			// confirms; the negative button, any other button and dismissal all clear the pending
			// action.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_NEGATIVE:
										permissionRequestCode = -1;
										permissionTrackIndex = -1;
										break;

									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio542396.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										break;

									default:
										permissionRequestCode = -1;
										permissionTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
							}
						});
			}
			else
			{
				// Without a rationale the request goes out at once; the grant arrives in
				// onRequestPermissionsResult, which then clears the pending fields.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else
		{
			// Permission already held: the action runs immediately and the pending fields are
			// cleared; an unknown type does nothing.
			switch (type)
			{
				case 1:
					setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	/**
	 * maxAge is passed to the manager in milliseconds; onCreate and onRestart pass 86400000, one
	 * day, and onCreate passes 0 when track info was showing or pending. The manager answers with
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void startPlaylistLoad(long maxAge)
	{
		Intent intent = new Intent("com.belrato.dangduttopreggaeskaoffline.Audio542396.PlaylistManager.action.LOAD", null, this, Audio542396_PlaylistManager.class);
		intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME", "Audio542396_playlist.json");
		intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private boolean cacheFileExists(String fileName)
	{
		// False when the cache service is not bound or the name is null or empty; otherwise the
		// service resolves the name to a path that is checked on disk.
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}

	// Hands the newly loaded playlist to the audio service, keeping the service's current track.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing without a service or a new list. If the service's list differs from the
		// playlist field and is not the same list as the new one, it returns without handing over,
		// so another list keeps playing undisturbed.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkState();
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;
					// The service's index is reused only while it still points at the service's
					// current item; otherwise the current item is searched in the new list, by
					// item first and then by URI. Example: service on index 4 playing item X gives
					// index 4; if index 4 no longer holds X and X sits at 2 in the new list, 2 is
					// chosen; if X is absent the new list's index is left unchanged.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem currentTrackInfo = audioService.getCurrentItem();
						if (currentTrackInfo != null)
						{
							trackIndex = newPlaylist.indexOf(currentTrackInfo);
							if (trackIndex == -1)
								trackIndex = newPlaylist.indexOfUri(currentTrackInfo.uri);
						}
						else
							trackIndex = -1;
					}
					if (newPlaylist.isValidIndex(trackIndex))
						newPlaylist.setCurrentIndex(trackIndex);
				}
				// The service's playback state is copied onto the new list, which
				// savePlaylistState later stores as playerState.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			// Runs even when the service had no playlist, so a bound service always ends up
			// holding the new list from position 0.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/****************************************************************************************************************************
	 * Track Info Dialog
	 ***************************************************************************************************************************/
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's description, saved and restored so a recreated dialog
	 * scrolls back to where it was.
	 */
	int trackInfoScrollY;
	/**
	 * True while the info dialog (id 2) is meant to be up; onPrepareDialog fills it only when set,
	 * and its OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Texts shown by the info dialog; onSaveInstanceState stores them so the dialog can be
	 * refilled after recreation.
	 */
	String infoTitle, infoAlbum, infoArtist, infoYear, infoShoutcast, infoDescription;
	/**
	 * Item whose info is being fetched behind the progress dialog (id 3); saved as a parcelable
	 * and cleared when the lookup ends or is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * Running lookup, kept so the progress dialog's cancel handler and onDestroy can cancel it.
	 */
	InfoTask infoTask;

	/**
	 * With no metadata, or the instance returned by TrackMetadata.empty() compared by reference,
	 * only title and description come from the item. Otherwise the song title follows the item
	 * title after a blank line and the stream statistics are built one per line. Artist, album and
	 * year are always set empty, so those dialog sections are hidden.
	 */
	private void fillTrackInfo(AudioItem item, TrackMetadata metadata)
	{
		String shoutcastInfo = "";
		if (metadata == null || metadata == TrackMetadata.empty())
		{
			infoTitle = item.title;
		}
		else
		{
			String lineSeparator = System.getProperty("line.separator");
			infoTitle = item.title;
			if (metadata.getSongTitle().length() > 0)
				infoTitle = infoTitle + lineSeparator + lineSeparator + metadata.getSongTitle();
			// A non-zero status is shown as online.
			shoutcastInfo += getString((metadata.status != 0) ?
					R.string.metadata_status_online :
					R.string.metadata_status_offline) +
					lineSeparator;
			shoutcastInfo += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator;
			shoutcastInfo += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator;
			shoutcastInfo += getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator;
			shoutcastInfo += getString(R.string.metadata_bitrate, metadata.bitrate);
		}
		infoShoutcast = shoutcastInfo;
		infoArtist = "";
		infoAlbum = "";
		infoYear = "";
		infoDescription = item.description;
	}

	/**
	 * Ends a lookup: the pending state is cleared at once, then the dialog work is posted to the
	 * handler so it runs on the main thread. Removing dialog 3 before showing dialog 2 swaps the
	 * progress dialog for the info view, with the scroll reset to the top.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		infoTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/****************************************************************************************************************************
	 * SHUFFLE & REPEAT
	 ***************************************************************************************************************************/
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		// Update shuffle control.
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		// A missing button makes this a no-op. SHUFFLE keeps the current drawable and only takes
		// the active tint; SEQUENTIAL and any other value set the plain shuffle drawable with the
		// inactive tint.
		if (button != null)
		{
			int color;
			switch (shuffleMode)
			{
				case SHUFFLE:
				{
					color = activeColor;
					break;
				}

				case SEQUENTIAL:
				{
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				}

				default:
				{
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to both this screen's list and the service's list, stores it under
	 * PLAYLIST_MODE and redraws the icon. The service's list is shuffled again only when
	 * hasSameOrder reports that its order differs from the freshly shuffled screen list, or when
	 * this screen has no list.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		// Save the potentially new shuffle mode on the playlist being played.
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist playlist2 = (audioService != null) ? audioService.getPlaylist() : null;
		if (playlist2 != null)
		{
			playlist2.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist != null)
				{
					if (!playlist2.hasSameOrder(playlist))
						playlist2.shuffle();
				}
				else
					playlist2.shuffle();
			}
		}

		// Update the shuffle icon control.
		updateShuffleIcon(mode);

		// Save the shuffle mode.
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit stores the value before returning, so later reads through getShuffleMode
				// see the new mode.
				editor.commit();
			}
		}

		// Show toast with the desired message.
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * The saved preference decides, defaulting to SEQUENTIAL; the playlist and service fallbacks
	 * are reached only when no preferences object is returned. A stored name that is not a
	 * ShuffleMode constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String modeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(modeStr);
		}

		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		// Update repeat control.
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null)
		{
			int color;
			// OFF takes the inactive tint, ONE_TRACK the repeat-one drawable with the active tint,
			// ALL_TRACKS the plain drawable with the active tint; the last setColorFilter call
			// decides the tint that remains.
			switch (repeatMode)
			{
				case OFF:
				{
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				}

				case ONE_TRACK:
				{
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				}

				case ALL_TRACKS:
				{
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				}

				default:
				{
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Unlike shuffle, the service is told through setRepeatMode rather than by editing its list,
	 * while this screen's list gets the field directly; the mode is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		// Save the potentially new repeat mode in the audio service.
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;

		// Update the repeat icon control.
		updateRepeatIcon(mode);

		// Save the repeat mode.
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		// Show toast with the desired message.
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * Mirrors getShuffleMode: the REPEAT_MODE preference decides, defaulting to OFF, and an
	 * unknown stored name makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String modeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeStr);
		}

		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	private void showToast(String message)
	{
		if (message == null || message.length() <= 0)
			return;

		// One Toast object is created and reused, so each new message replaces the text of that
		// same toast.
		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null)
		{
			toast.setText(message);
			toast.show();
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share clickListener, which tells them apart by its which argument; back or
		// outside dismissal goes to cancelListener.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * -1 means take the toolbar theme's text color; any other value becomes the active color. The
	 * inactive color starts equal to it and is derived from the toolbar theme when one resolves.
	 * Shuffle and repeat start with the inactive tint, and updateShuffleIcon and updateRepeatIcon
	 * then retint them by mode.
	 */
	private void applyToolbarTheme(int color)
	{
		if (color == -1)
		{
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0)
				activeColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarThemeId));
		}
		else
			activeColor = color;
		inactiveColor = activeColor;

		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0)
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, toolbarThemeId), activeColor);

		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null)
			playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null)
			pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null)
			tv.setTextColor(activeColor);
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(activeColor);

		ImageView rewIcon = (ImageView) findViewById(R.id.prev);
		if (rewIcon != null)
			rewIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView ffIcon = (ImageView) findViewById(R.id.next);
		if (ffIcon != null)
			ffIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null)
			shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null)
			repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null)
			tv.setTextColor(activeColor);
	}

	/**
	 * Checks in order: mounted external storage, a playlist, a valid index, not a live stream, and
	 * for ringtones a phone-capable device; each failure shows a long toast, most naming the sound
	 * type. The work itself is done by SetRingtoneService, which receives the item, the list's
	 * folder and the RingtoneManager type.
	 */
	private void setRingtoneOrSound(int trackIndex, int type)
	{
		String sdState = Environment.getExternalStorageState();
		if (!sdState.equals(Environment.MEDIA_MOUNTED))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null)
		{
			AudioItem item = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
					return;
				}

				// Only ringtones need telephony; notification and alarm sounds are allowed on any
				// device.
				if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps a RingtoneManager type to its label; any other type throws, so callers must pass one of
	 * the three constants.
	 */
	private String getTypeLabel(int type)
	{
		int label;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				label = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				label = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				label = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(label);
	}
	
	/**
	 * Pending sound action between a permission prompt and its result: type code 1 to 3, or -1
	 * when nothing is pending.
	 */
	private int permissionRequestCode = -1;
	/**
	 * Playlist index for that pending action, or -1.
	 */
	private int permissionTrackIndex = -1;	
	
	/**
	 * Write-settings access is granted in a system settings screen, not a runtime prompt, so after
	 * confirmation that screen is started for result with request code 50, and onActivityResult
	 * resumes the pending action if access was given.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
	{
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:
								Intent settingIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								settingIntent.setData(Uri.parse("package:com.belrato.dangduttopreggaeskaoffline"));
								startActivityForResult(settingIntent, 50);
								break;

							default:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				});
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio542396_activity_title);
	}

	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Runs before every showing of a managed dialog, so data filled in after creation still
	 * appears. Dialog 2 copies the info texts into its view, showing or hiding each optional
	 * section's heading, rule and text together depending on whether its text is empty; dialog 3
	 * starts the lookup for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:
			{
				// Skips filling when the view has not been inflated or the dialog is no longer
				// meant to show.
				if (!showingTrackInfo || trackInfoView == null)
					break;
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null)
					titleTextView.setText((infoTitle != null && infoTitle.length() > 0) ? infoTitle : getString(R.string.track_has_no_title));
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (infoArtist != null && infoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistTextView != null)
					{
						artistTextView.setText(infoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistTextView != null)
						artistTextView.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (infoAlbum != null && infoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumTextView != null)
					{
						albumTextView.setText(infoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumTextView != null)
						albumTextView.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (infoYear != null && infoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearTextView != null)
					{
						yearTextView.setText(infoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearTextView != null)
						yearTextView.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (infoShoutcast != null && infoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastTextView != null)
					{
						shoutcastTextView.setText(infoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastTextView != null)
						shoutcastTextView.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (infoDescription != null && infoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionTextView != null)
					{
						descriptionTextView.setText(infoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						// Restoring the saved scroll is posted so it runs after layout, once the
						// scroll view knows its content height.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionTextView != null)
						descriptionTextView.setVisibility(View.GONE);
				}
				break;
			}

			case 3:
			{
				AudioItem item = pendingItem;
				if (item != null)
				{
					// Live streams are queried for stream metadata unless this URL equals
					// lastBadHtml, in which case the info opens at once with empty metadata.
					if (item.type.isLiveStream())
					{
						if (isNewHtml(item.uri))
						{
							pendingItem = item;
							// The result comes back through Audio542396DownloadListener, which is
							// given this activity and the item.
							MetadataTask task = new MetadataTask(new Audio542396DownloadListener(this, item));
							infoTask = task;
							task.execute(new String[]{item.uri});
						}
						else
							showTrackInfo(item, TrackMetadata.empty());
					}
					else
					{
						pendingItem = item;
						TrackInfoCallback callback = new Audio542396TrackInfoCallback(this, item);
						// Bundled assets are read through an asset file descriptor; the path is
						// the list's folder and the item URI joined by a slash, or the URI alone
						// when the folder is null or empty. Example: folder "a" and URI "b.mp3"
						// give "a/b.mp3".
						if (item.isAsset())
						{
							AssetMetadataTask task = new AssetMetadataTask(callback);
							infoTask = task;
							try
							{
								String audioFilePath = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								String path = (folder != null && !"".equals(folder)) ? folder + "/" + audioFilePath : audioFilePath;
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							}
							catch (IOException ex)
							{
								// If the asset cannot be opened the lookup is abandoned, the
								// pending state cleared, and Audio542396ShowInfoRunnable posted
								// with the item.
								ex.printStackTrace();
								infoTask = null;
								pendingItem = null;
								if (handler != null)
								{
									handler.post(new Audio542396ShowInfoRunnable(this, item));
								}
							}
						}
						else
						{
							// Any other item is looked up by its URI through StreamInfoTask, with
							// the same callback.
							StreamInfoTask task = new StreamInfoTask(callback);
							infoTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				}
				else
				{
					// With no pending item, for instance after a restore in which the lookup had
					// finished, the progress dialog is dropped and the failure reported.
					if (handler != null)
						handler.post(new Audio542396ErrorToastRunnable(this));
				}
				break;
			}
		}
	}

	/****************************************************************************************************************************
	 * LIFECYCLE
	 ***************************************************************************************************************************/
	@Override
	protected void onStart()
	{
		// Binds both services at most once per start; serviceStarting keeps a second bind from
		// being issued before the first connection arrives. Each receiver is created and
		// registered only when onStop has cleared it, so none is registered twice.
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceStarting)
		{
			serviceStarting = true;
			Intent intent = new Intent("com.belrato.dangduttopreggaeskaoffline.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE", 0);
			// Both binds use BIND_AUTO_CREATE, so the services are created if not running; results
			// arrive in audioConnection and cacheConnection.
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (receiver == null)
		{
			String actionStr = "com.belrato.dangduttopreggaeskaoffline.broadcast.STATE_CHANGED";
			IntentFilter intentFilter = new IntentFilter(actionStr);
			actionStr = "com.belrato.dangduttopreggaeskaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED";
			intentFilter.addAction(actionStr);
			actionStr = "com.belrato.dangduttopreggaeskaoffline.broadcast.POSITION_CHANGED";
			intentFilter.addAction(actionStr);
			actionStr = "com.belrato.dangduttopreggaeskaoffline.broadcast.TRACK_CHANGED";
			intentFilter.addAction(actionStr);
			actionStr = "com.belrato.dangduttopreggaeskaoffline.broadcast.ERROR";
			intentFilter.addAction(actionStr);
			// With CATEGORY_DEFAULT listed, broadcasts that carry no category, or only that one,
			// match the filter.
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			receiver = new AudioServiceReceiver();
			if (receiver != null)
				localBroadcastManager.registerReceiver(receiver, intentFilter);
		}

		if (ringtoneReceiver == null)
		{
			String actionStr = "com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.RINGTONE_SET";
			IntentFilter intentFilter = new IntentFilter(actionStr);
			actionStr = "com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.ERROR";
			intentFilter.addAction(actionStr);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}

		if (playlistReceiver == null)
		{
			String actionStr = "com.belrato.dangduttopreggaeskaoffline.Audio542396.PlaylistManager.broadcast.PLAYLIST_LOADED";
			IntentFilter intentFilter = new IntentFilter(actionStr);
			actionStr = "com.belrato.dangduttopreggaeskaoffline.Audio542396.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
			intentFilter.addAction(actionStr);
			actionStr = "com.belrato.dangduttopreggaeskaoffline.Audio542396.PlaylistManager.broadcast.PLAYLIST_SAVED";
			intentFilter.addAction(actionStr);
			actionStr = "com.belrato.dangduttopreggaeskaoffline.Audio542396.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
			intentFilter.addAction(actionStr);
			actionStr = "com.belrato.dangduttopreggaeskaoffline.Audio542396.PlaylistManager.broadcast.ERROR";
			intentFilter.addAction(actionStr);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}

		// If the service is not bound yet this shows the stopped layout; onServiceConnected
		// refreshes the controls again once it binds.
		updateControls();
	}

	/**
	 * Saves the info-dialog texts, the pending lookup item, the refresh flags and the title so
	 * onCreate can rebuild the same state; the scroll offset is read from the live view only while
	 * the info dialog is up.
	 */
	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);
		if (pendingItem != null)
			state.putParcelable("GettingTrackInfo", pendingItem);
		// These key names must match the ones onCreate reads back.
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", infoTitle);
		state.putString("TrackInfoAlbum", infoAlbum);
		state.putString("TrackInfoArtist", infoArtist);
		state.putString("TrackInfoYear", infoYear);
		state.putString("TrackInfoShoutcast", infoShoutcast);
		state.putString("TrackInfoDescription", infoDescription);
		state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	private boolean needRefreshAction;

	private boolean autoPlayPending;

	private boolean playlistExpandable;

	/**
	 * Order matters: the broadcast manager must exist before onStart registers receivers, and
	 * recyclerView must be set before any playlist refresh or broadcast reaches it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio542396_activity_title);

		// The controls layout is inflated into the stub here, so lookups of play, pause, seek bar
		// and the time views only succeed after this point.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null)
		{
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(ViewStub.NO_ID);
			View controlsLayout = musicControls.inflate();
			if (controlsLayout == null)
				musicControls.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);

		ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
			shuffleView.setOnClickListener(this);
		ImageButton repeatView = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatView != null)
			repeatView.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameKey == -1)
			appNameKey = AppNameProvider.getAppNameResId(this);

		boolean alreadyShowingInfo = false;
		// A pending lookup in the saved state means the progress dialog was up; it counts like an
		// open info dialog when the load age is chosen below.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				alreadyShowingInfo = true;
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		boolean fromNotification = false;
		if (intent != null)
		{
			// The auto-play index is honoured only on a fresh launch; recreation sets it to -1 so
			// rotation does not restart playback.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// A fresh launch not from the notification asks to play track 0 once both the list and the
		// service are ready.
		autoPlayPending = (savedInstanceState == null && !fromNotification);
		// When the manager is idle, an expandable list is loaded from the saved file and any other
		// list is built straight from resources; when the manager is busy, its broadcast will
		// deliver the list and only the flags and spinner are set here.
		if (!Audio542396_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio542396_track_types, R.array.Audio542396_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Uses an age limit of 0 when an info dialog was showing or pending, otherwise
				// 86400000 ms, one day.
				long maxAge = (showingTrackInfo || alreadyShowingInfo) ? 0L : 86400000L;
				startPlaylistLoad(maxAge);
			}
			else
			{
				// A non-expandable list is built synchronously from the resource arrays with the
				// saved modes and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio542396/playlist_972270_855081_542396";
				expander = expander.withResources(this, R.array.Audio542396_track_files, R.array.Audio542396_track_titles, R.array.Audio542396_track_descriptions, R.array.Audio542396_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		}
		else
		{
			if (savedInstanceState == null)
				playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio542396_track_types, R.array.Audio542396_track_files);
			if (Audio542396_PlaylistManager.isExpanding(this))
				showRefreshSpinner();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 selects the toolbar theme's text color until onToolbarSwatchReady supplies one.
		applyToolbarTheme(-1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// Request code 50 returns from the write-settings screen; with access granted and an
			// action pending, the storage-permission step runs next, otherwise the pending action
			// is dropped.
			case 50:
				if (canWriteSettings())
				{
					if (permissionRequestCode != -1 && permissionTrackIndex != -1)
						setMediaWithPermission(permissionRequestCode, permissionTrackIndex);
				}
				else
				{
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
				}
				break;
					
			default:
				break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	private SharedPreferences getPrefs()
	{
		// Modes live in this named preferences file, while scroll position and player state use
		// getPreferences, which is private to this activity class.
		return getSharedPreferences("com.belrato.dangduttopreggaeskaoffline.AudioActivity", Context.MODE_PRIVATE);
	}

	private void savePlaylistState()
	{
		// Record playlist scroll position and player state.
		if (layoutManager != null)
		{
			// Stores the first fully visible row, or 0 when none is, together with the list's
			// player state and current index.
			int midPlayListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (midPlayListIndex == -1)
				midPlayListIndex = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", midPlayListIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Creates the adapter on first use, with this activity as all three listeners, or swaps in the
	 * current list; then scrolls to the saved row and runs pending auto-play under the same rules
	 * as onServiceConnected, so it fires in whichever of the two first has both a list and a
	 * service.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(
					this, this, this, playlist,
					R.layout.audio_list_row_audio542396
			);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}

		if (playlist != null && audioService != null)
		{
			boolean continuePlaying = false;
			if (autoPlayTrack >= 0)
			{
				boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
				continuePlaying = (audioService.isStopped() || (audioService.isPaused() && !isPlaying));
				if (continuePlaying)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
				continuePlaying = (audioService.isStopped() || (audioService.isPaused() && !isPlaying));
				if (continuePlaying)
					playTrack(0);
				autoPlayPending = false;
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaylistState();
		retainingConfig = false;
	}

	private boolean startProgressWhenReady;

	/**
	 * If the menu does not exist yet, the request is remembered in startProgressWhenReady and
	 * honoured in onCreateOptionsMenu.
	 */
	private void showRefreshSpinner()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_action_progress);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	private void hideRefreshSpinner()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	private boolean isCurrentPlaylistPlaying()
	{
		// True only when the service is bound, this screen has a list and the service's list
		// isSameAs it; it does not check whether audio is actually playing.
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	private boolean retainingConfig;
	private int displayRotation = -1;

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		Object result = super.onRetainCustomNonConfigurationInstance();
		return result;
	}

	/**
	 * Returning to an expandable list re-syncs with the manager: status EXPANDED triggers a new
	 * expansion and SAVED a load that accepts a file up to one day old; any other status does
	 * nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.reset();
			PlaylistStatus status = Audio542396_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				startPlaylistLoad(86400000L);
		}
	}

	/**
	 * Check if "Manage Write Settings" permission is granted to app by user.
	 *
	 * @return true if permission is granted.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;
		// Settings.System.canWrite exists from API 23; on older versions the method reports true.
		if (Build.VERSION.SDK_INT>=23)
			result = Settings.System.canWrite(this);
		return result;
	}

	/**
	 * Determine if device is a phone, and not a tablet or other non-phone device.
	 *
	 * @return true if device has phone capabilities.
	 */
	private boolean isPhoneDevice()
	{
		boolean result = false;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
		// A missing telephony service counts as a phone; only a reported PHONE_TYPE_NONE marks the
		// device as non-phone.
		if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
			result = true;
		return result;
	}

	/**
	 * Mirrors onStart: saves an expandable list unless the manager is already saving or expanding,
	 * cancels the cache pass, unbinds both services and unregisters all three receivers, so the
	 * next start binds and registers afresh.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio542396_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceStarting)
		{
			unbindService(audioConnection);
			serviceBound = false;
		}
		// serviceStarting also triggers the cache unbind, because onStart requested both binds
		// under that one flag.
		if (cacheServiceBound || serviceStarting)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		serviceStarting = false;

		if (receiver != null)
		{
			localBroadcastManager.unregisterReceiver(receiver);
			receiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so the lazy lookups fetch them again after a restart.
		trackTitleView = null;
		seekBar = null;
		hideRefreshSpinner();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int primaryDarkColor)
	{
		// -1 as primary means no swatch and leaves the controls background alone; the dark color
		// always goes to applyToolbarTheme, where -1 again means the theme's text color.
		if (primaryColor != -1)
		{
			// Update Toolbar.
			toolbarColor = primaryColor;

			LinearLayout musicControlsLayout = ((LinearLayout) findViewById(R.id.music_controls));
			if (musicControlsLayout != null)
				musicControlsLayout.setBackgroundColor(toolbarColor);
		}
		applyToolbarTheme(primaryDarkColor);
	}

	/**
	 * Dialog 3 is an indeterminate progress dialog shown during a track-info lookup; dialog 2
	 * wraps the inflated info view that onPrepareDialog fills. Other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case 3:
			{
				ProgressDialog dlg = new ProgressDialog(this);
				dlg.setMessage(getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Only acts while a task exists; cancelling it forgets the item and
						// removes the dialog so a fresh one is created next time.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return dlg;
			}

			case 2:
			{
				// trackInfoView is replaced whenever the dialog is recreated, so onPrepareDialog
				// and onSaveInstanceState always work on the live view.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	protected void onDestroy()
	{
		// Any running lookup is cancelled before the activity goes away, and the service reference
		// is dropped.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;

		audioService = null;
		super.onDestroy();
	}

	private MenuItem refreshItem;

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		// The refresh item is kept only for expandable lists; a spinner requested before the menu
		// existed is shown now.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshSpinner();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the saved modes each time the menu opens; any repeat
	 * mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null)
		{
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null)
			{
				int menuId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleModeItem = shuffleMenu.findItem(menuId);
				if (shuffleModeItem != null)
					shuffleModeItem.setChecked(true);
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null)
		{
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;
				}
				MenuItem repeatModeItem = repeatMenu.findItem(menuId);
				if (repeatModeItem != null)
					repeatModeItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		boolean handled = true;
		switch (itemId)
		{
			case R.id.refresh:
				// The scroll position is saved first so the rebuilt list can scroll back to it.
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.share:
			{
				String nowPlayingText = "";
				// Share text prefers what the prepared service is playing, skipping a no-track
				// placeholder title; otherwise it is built from the list's current item, and if
				// still empty it names the app.
				if (audioService != null && audioService.isPrepared())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						nowPlayingText = getString(R.string.listening_to, title);
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUri())
					{
						if (nowPlayingText.length() > 0)
							nowPlayingText += " ";
						nowPlayingText += audioItem.uri;
					}
				}
				else
					if (playlist != null)
					{
						if (playlist.getCurrentIndex() != -1)
							nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
					}
				if (nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.listening_to, AppNameProvider.getAppName(this, appNameKey));
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(shareIntent);
				break;
			}

			case R.id.repeat_mode_off:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					handled = false;
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					handled = false;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					handled = false;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// Shuffle entries set handled to false, so after the mode is applied the selection
				// also reaches the superclass handler.
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent2);
				}
				break;

			default:
			{
				handled = false;
				break;
			}
		}
		if (!handled)
		{
			if (!super.onOptionsItemSelected(item))
				return false;
		}

		return true;
	}

	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;

		int id = v.getId();

		if (id == R.id.prev)
		{
			// When the service is on this list the request goes to the service; otherwise only the
			// list's current index moves and the rows are redrawn.
			if (isCurrentPlaylistPlaying())
			{
				Intent intent2 = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent2);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}

		else if (id == R.id.play)
		{
			if (audioService != null)
			{
				// Play always hands this screen's list to the service, even if it was on another
				// list, and starts at the list's current index, or 0 without a list.
				Playlist playlist2 = this.playlist;
				audioService.setPlaylist(playlist2);
				audioService.startPosition = 0;

				Intent intent2 = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent2.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent2.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE", 0);
				startService(intent2);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}

		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent2 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent2);
			}
		}

		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent2);
			}
		}

		else if (id == R.id.next)
		{
			if (isCurrentPlaylistPlaying())
			{
				Intent intent2 = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent2);
			}
			else
			{
				if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}

		else if (id == R.id.indicator_shuffle)
		{
			// Toggles between the two shuffle modes, with a toast naming the new state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}

		else if (id == R.id.indicator_repeat)
		{
			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
			// for each step.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	private void expandPlaylist()
	{
		// Ask the playlist manager service to expand the playlist and save it afterwards.
		Intent intent = new Intent("com.belrato.dangduttopreggaeskaoffline.Audio542396.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio542396_PlaylistManager.class);
		// A base list built here without withResources is placed in the manager's static slot
		// before the service starts, while the resource ids travel in the intent; the spinner runs
		// until PLAYLIST_EXPANDED or an expansion error arrives.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio542396/playlist_972270_855081_542396";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio542396_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio542396_track_files);
		intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio542396_track_titles);
		intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio542396_track_descriptions);
		intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio542396_track_types);
		intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME", "Audio542396_playlist.json");
		intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshSpinner();
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions are ignored.
		if (position < 0)
			return;

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The list's index is set even when the service is unbound, so the selection is kept; playback
	 * starts only if the adapter has an item at the position and the service is bound.
	 */
	private void playTrack(int position)
	{
		// Play the selected position.
		if (playlist != null)
			playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.TRACK_INDEX", position);
			startService(intent);

			// Dropping the cached title view makes updateControls rewrite the title from the
			// service on its next run.
			trackTitleView = null;
			if (!serviceBound)
			{
				serviceStarting = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateControls();
			}
		}
	}

	/**
	 * The item id carries the row position and the group id the action, matching the menu.add
	 * calls in onCreateItemContextMenu; id -1 and unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId == -1)
			return super.onContextItemSelected(item);

		Intent intent = null;
		AudioItem audioItem;
		switch (item.getGroupId())
		{
			// Sound groups 1 to 3 need write-settings access on API 23 and later and then storage
			// permission; with write access missing, the settings flow runs first and resumes from
			// onActivityResult.
			case 1:
				if (ringtoneEnabled)
				{
					boolean canSet = true;
					if (Build.VERSION.SDK_INT>=23)
						canSet = canWriteSettings();
					if (canSet)
						setMediaWithPermission(1, itemId);
					else
						requestWriteSettingsPermission(1, itemId);
				}
				return true;

			case 2:
				if (notificationEnabled)
				{
					boolean canSet = true;
					if (Build.VERSION.SDK_INT>=23)
						canSet = canWriteSettings();
					if (canSet)
						setMediaWithPermission(2, itemId);
					else
						requestWriteSettingsPermission(2, itemId);
				}
				return true;

			case 3:
				if (alarmEnabled)
				{
					boolean canSet = true;
					if (Build.VERSION.SDK_INT>=23)
						canSet = canWriteSettings();
					if (canSet)
						setMediaWithPermission(3, itemId);
					else
						requestWriteSettingsPermission(3, itemId);
				}
				return true;

			case 4:
				if (shareEnabled)
				{
					if (playlist != null)
					{
						audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							String trackInfo = buildNowPlayingText(audioItem);
							if (trackInfo.length() == 0)
								trackInfo = getString(R.string.listening_to, AppNameProvider.getAppName(this, appNameKey));
							Intent shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
							intent = shareIntent;
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (intent != null)
						startActivity(intent);
				}
				return true;

			case 6:
				if (playlist != null)
				{
					audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						// The item is stored before showDialog(3) because onPrepareDialog reads
						// pendingItem to start the lookup.
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				return true;

			// Groups 14 and 15 both play the row and then fall through to the code after the
			// switch.
			case 14:
			case 15:
				playTrack(itemId);
				break;

			// Download then play: a PLAY intent for the service is wrapped in a PendingIntent
			// together with one that reloads the playlist file, and both go to the cache service,
			// directly when bound or otherwise through a DOWNLOAD intent with AUTOPLAY set.
			case 11:
				if (playlist != null)
				{
					audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
						// Fresh request codes from IdGenerator keep each PendingIntent distinct,
						// so one download's extras do not replace another's.
						int requestCode = IdGenerator.next();

						String title = audioItem.title;
						Intent podcastServiceIntent = new Intent(
								"com.belrato.dangduttopreggaeskaoffline.audio.action.PLAY", null, this, AudioService.class
						);
						podcastServiceIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.TRACK_INDEX", itemId);
						podcastServiceIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE", 0);
						if (playlist != null)
						{
							String pid = playlist.id;
							podcastServiceIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYLIST_ID", pid);
						}
						String prefix = Audio542396_PlaylistManager.getActionPrefix();
						podcastServiceIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYLIST_MANAGER_PREFIX", prefix);
						if (title != null && !title.isEmpty())
							podcastServiceIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.TITLE", title);
						Intent playlistLoadIntent = Audio542396_PlaylistManager.createLoadIntent(
								this, "Audio542396_playlist.json"
						);
						PendingIntent loadPendingIntent = PendingIntent.getService(
								this, IdGenerator.next(), playlistLoadIntent, 0
						);
						podcastServiceIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

						PendingIntent autoPlayPendingIntent = PendingIntent.getService(
								this, requestCode, podcastServiceIntent, 0
						);
						if (autoPlayPendingIntent != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.startDownload(audioItem.uri, false, true, autoPlayPendingIntent);
							}
							else
							{
								Intent downloadIntent = new Intent(
										"com.belrato.dangduttopreggaeskaoffline.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class
								);
								downloadIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
								startService(downloadIntent);
							}
							break;
						}
						// Reached only when getService returned no PendingIntent.
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				return true;

			// Queues a download without auto-play, directly when the cache service is bound or
			// through a DOWNLOAD intent with AUTOPLAY false.
			case 12:
				if (playlist != null)
				{
					audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.queueDownload(audioItem.uri);
							return true;
						}
						Intent downloadIntent = new Intent(
								"com.belrato.dangduttopreggaeskaoffline.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class
						);
						downloadIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
				return true;

			// Cancelling needs the bound cache service; without it the selection is consumed
			// silently.
			case 13:
				if (playlist != null && audioCacheService != null)
				{
					audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				return true;

			// Pause and stop act only when the row is the current track of this list in the
			// service; either way the selection is consumed.
			case 16:
			{
				if (audioService != null && playlist != null)
				{
					boolean isPlaying = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));
					if (isPlaying)
					{
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				return true;
			}

			case 17:
			{
				if (audioService != null && playlist != null)
				{
					boolean isPlaying = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));
					if (isPlaying)
					{
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				return true;
			}

			// Rewinds a row: if it is the service's current track the service seeks to 0, and when
			// the cache service is bound the stored progress for that URI is set to 0; rows are
			// redrawn only if something was reset.
			case 18:
			{
				if (audioService != null && playlist != null)
				{
					boolean isPlaying = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));
					if (isPlaying)
					{
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setProgress2(playlist.getUri(itemId), 0);
						isPlaying = true;
					}
					else
					{
						if (audioCacheService != null)
						{
							audioCacheService.setProgress2(playlist.getUri(itemId), 0);
							isPlaying = true;
						}
					}
					if (isPlaying)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				return true;
			}

			// Deletes the cached file directly when the cache service is bound, otherwise through
			// a DELETE intent.
			case 19:
				if (playlist != null)
				{
					audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(audioItem.uri);
							return true;
						}
						Intent deleteIntent = new Intent(
								"com.belrato.dangduttopreggaeskaoffline.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class
						);
						deleteIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
						return true;
					}
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}
		// Reached only by groups 14 and 15 and by a started download, the paths that break out of
		// the switch.
		getEventName();
		getActivityTitleForAnalytics();
		return true;
	}

	/**
	 * Adds groups 6 and 1 to 4 here, each with the row position as item id; the ringtone entry
	 * also needs a phone-capable device, and info needs a non-null item.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (ringtoneEnabled && isPhoneDevice())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Looks the seek bar up on every call. When the service is bound and on this list the bar is
	 * enabled, sized to the duration, positioned and given a listener; otherwise everything
	 * returns to the placeholder state and the rows are redrawn.
	 */
	private void updateControls()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isCurrentPlaylistPlaying())
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());

					// Update title TextView.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						// The title is rewritten only when the view was dropped, nothing was shown
						// yet or the placeholder is up, so text set by broadcasts, such as an
						// error, is kept.
						String nowPlayingText = audioService.getNowPlayingText();
						setTrackTitle(nowPlayingText);
					}
					String timeStr;
					int seekPos = audioService.getPosition();

					// Update the play position.
					if (seekPos != -1)
					{
						seekBar.setProgress(seekPos);
						timeStr = TimeFormatter.format(seekPos);
					}
					else
					{
						seekBar.setProgress(0);
						timeStr = "0:00";
					}
					setCurrentTime(timeStr);

					// Update the track length time.
					int duration = audioService.getDuration();
					// A duration of -1 shows 0:00.
					timeStr = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
					setTotalTime(timeStr);

					// Get playtime for current position if we are playing.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A new listener is set on every call; a user drag seeks only while this list is
				// the service's list, but the time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isCurrentPlaylistPlaying())
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				updatePlayControls(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayControls(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				// Force the adapter to update its indicator displays.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * playLooks alone is not enough: pause shows only when this list is also the service's list,
	 * otherwise play shows.
	 */
	private void updatePlayControls(boolean playLooks)
	{
		boolean currentPlaylistPlaying;
		if (playLooks && isCurrentPlaylistPlaying())
			currentPlaylistPlaying = true;
		else
			currentPlaylistPlaying = false;
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (currentPlaylistPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (currentPlaylistPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True for any non-null URL other than lastBadHtml; null gives false.
	 */
	private boolean isNewHtml(String html)
	{
		boolean result = false;
		if (html != null)
		{
			if (!html.equals(lastBadHtml))
				result = true;
		}
		return result;
	}

	/**
	 * Request codes 1 to 3 match the type codes from setMediaWithPermission; the stored track
	 * index is used because the callback carries none. The pending fields are cleared for every
	 * code, including those passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneOrSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneOrSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneOrSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}
}
