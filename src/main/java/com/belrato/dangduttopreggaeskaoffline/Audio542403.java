/*
 * Shows a list of audio tracks built from resource arrays and drives playback through a bound
 * AudioService, while a bound AudioCacheService keeps download and cache state. onCreate does one
 * of two things. It builds the playlist directly from the arrays, or, when the arrays make it
 * expandable, it asks Audio542403_PlaylistManager to load or expand it. The manager's broadcasts
 * then hand the result back through its static current playlist. onStart binds both services and
 * registers three local receivers, and onStop saves, unbinds and unregisters them, so service
 * updates reach the screen only between those calls. Shuffle and repeat modes live in one
 * preferences file and are copied into both the local playlist and the service's playlist.
 */
package com.belrato.dangduttopreggaeskaoffline;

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
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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
import android.widget.AdapterView;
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
 * Implements PlaylistAdapter's row click and context menu callbacks, so the adapter built in
 * refreshPlaylistView reports back here. One onClick serves every player-bar button registered in
 * onCreate.
 */
public class Audio542403 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Static, so one checker serves all instances; only isParentReachable uses it.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private static boolean enabled = true;

	/**
	 * Registered in onStart for the two result actions of SetRingtoneService and unregistered in
	 * onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles the playlist manager's results. Loaded and expanded playlists are read from the
	 * manager's static current playlist rather than from the intent extras.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			final boolean[] restartPlayback = { false };

			if ("com.belrato.dangduttopreggaeskaoffline.Audio542403.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced. It is true when the service has
				// no playlist yet or holds one that isSameAs the old local playlist. The service
				// therefore follows the reload only if it was not on some other playlist.
				restartPlayback[0] = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				// Modes are read before the swap. getShuffleMode and getRepeatMode take the
				// preference file first, and the values then overwrite whatever modes the loaded
				// playlist carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio542403_PlaylistManager.getCurrentPlaylist();

				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Moves the new playlist's current index to the service's current track and
					// gives the playlist to the service, unless the service holds an unrelated
					// playlist.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Writes the playlist back through the manager with the preference modes
					// applied.
					savePlaylist();
					if (restartPlayback[0]) {
						// Whenever the service's playlist is replaced here, startPosition is reset
						// to 0 as well.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlayerUi();
					// If the service is paused on this playlist, the blinking current time is
					// restarted, since that blink is how the bar shows a pause.
					if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.belrato.dangduttopreggaeskaoffline.Audio542403.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No stored playlist was usable, so the manager is asked to build one from the
				// resource arrays instead.
				expandPlaylist();
			}
			else if ("com.belrato.dangduttopreggaeskaoffline.Audio542403.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as the loaded case, with two differences: nothing is saved here,
				// because expandPlaylist already asks the manager to save after expanding, and the
				// player bar is not redrawn.
				restartPlayback[0] = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio542403_PlaylistManager.getCurrentPlaylist();

				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (restartPlayback[0]) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Stops the refresh spinner that expandPlaylist started.
				hideRefreshIcon();
			}
			else if ("com.belrato.dangduttopreggaeskaoffline.Audio542403.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				//do nothing
			}
			else if ("com.belrato.dangduttopreggaeskaoffline.Audio542403.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException if the extra holds a name that
					// PlaylistStatus does not define.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						// Only an expansion failure touches the UI. The spinner is stopped so it
						// does not keep running after the failed refresh.
						case ERROR_EXPANDING:
							hideRefreshIcon();
							break;

						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							//do nothing
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors the service's state, position, title and errors onto the player bar. It is
	 * registered with the local broadcast manager only between onStart and onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts about a playlist other than this screen's are ignored, so this bar only
			// reflects its own playlist.
			if (!isPlayingPlaylist()) return;

			if ("com.belrato.dangduttopreggaeskaoffline.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.extra.STATE");
				intent.getIntExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE", 0);

				// Enum valueOf throws for a null or unknown state name; no default branch is
				// needed because each case returns to the shared row refresh below.
				switch (AudioService.PlaybackState.valueOf(state)) {
					// A new track is loading: its title is shown, the pause button is shown,
					// blinking stops and the time resets to 0:00.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}

					case Playing: {
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					}

					case Paused: {
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					}

					// onStop clears seekBar, so it is looked up again before being reset.
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTitleBlink();
						// The title is cleared unless it already reads the no-track text. A
						// stopped player therefore shows an empty title rather than the last
						// track's name.
						if (statusText != null && !statusText.equals(Audio542403.this.getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
				}

				// Every row is rebound so the list follows the new playback state.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.belrato.dangduttopreggaeskaoffline.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The value is set directly as seek bar progress, so it is in the same units
					// as getDuration, which refreshPlayerUi uses as the bar's max.
					int position = intent.getIntExtra("com.belrato.dangduttopreggaeskaoffline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.belrato.dangduttopreggaeskaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track string. Non-empty text that arrives while the
				// service is stopped is blanked, unless the title already reads no-track, which
				// matches the Stopped case above.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(Audio542403.this.getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.belrato.dangduttopreggaeskaoffline.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.belrato.dangduttopreggaeskaoffline.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a missing message leaves the title
				// unchanged.
				String errorMessage = intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Builds the long-press menu for one row. Each item's group id names the action, and its item
	 * id carries the row index, which onContextItemSelected reads back. Nothing is added for an
	 * invalid index or when there is no playlist.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Group 6 opens the track-info dialog; it is offered only when the row has an
				// item.
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				// A null item still gets the sound and share entries under a generic header; their
				// handlers then report that the item could not be found.
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a phone radio; hasTelephony treats a missing
			// TelephonyManager as having one.
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// For these context menus the item id is the track index, not a menu resource id. The
		// group id picks the action; onCreateItemContextMenu uses groups 1 to 4 and 6.
		int position = item.getItemId();

		// RecyclerView.NO_POSITION is -1. Menu items whose id is -1 are passed to the base class
		// untouched.
		if (position != RecyclerView.NO_POSITION) {
			switch (item.getGroupId()) {
				// Pauses, but only when the row is the service's current track on this same
				// playlist; any other row is ignored.
				case 16:
					if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
						this.audioService.startPosition = 0;
						this.audioService.setAutoStart(false);
						Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
						startService(intent);
					}
					break;

				// Stops under the same condition as the pause case: this playlist, and the row
				// being the current track.
				case 17:
					if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
						this.audioService.startPosition = 0;
						this.audioService.setAutoStart(false);
						Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
						startService(intent);
					}
					break;

				// Rewinds one row. The service's current track is sought to 0, and its saved cache
				// progress is reset through setProgress2 when the cache service is bound. Any
				// other row only has setProgress2 set to 0, which needs the cache service. The
				// list is redrawn only if one of these happened.
				case 18:
					boolean update = false;
					if (audioService != null && this.playlist != null) {
						if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
							audioService.startPosition = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							update = true;
							if (audioCacheService != null) {
								audioCacheService.setProgress2(this.playlist.getUri(position), 0);
							}
						}
						else if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(position), 0);
							update = true;
						}
						if (update) {
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				// Download then play, for cacheable items that are not live streams. A PLAY intent
				// for this row is wrapped in a PendingIntent and handed to the cache service as
				// the autoplay intent, together with a PendingIntent that loads the saved playlist
				// file.
				case 11:
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(position);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							// Each PendingIntent gets its own request code from IdGenerator.
							// PendingIntents that share an intent and a request code would
							// otherwise resolve to the same token.
							int resultCode = IdGenerator.next();
							Playlist currentPlaylist = this.playlist;
							String title = audioItem.title;
							Intent playIntent = new Intent("com.belrato.dangduttopreggaeskaoffline.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio542403_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.TITLE", title);
							}
							Intent loadIntent = Audio542403_PlaylistManager.createLoadIntent(this, Audio542403_playlistFilename);
							playIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent playComplete = PendingIntent.getService(this, resultCode, playIntent, 0);
							// A null PendingIntent ends here with an error toast, and the menu
							// event is still reported as consumed.
							if (playComplete != null) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(audioItem.uri, false, true, playComplete);
								}
								else {
									Intent startPlaybackIntent = new Intent("com.belrato.dangduttopreggaeskaoffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									startPlaybackIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.FROM_URI", audioItem.uri);
									startPlaybackIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.AUTOPLAY", true);
									startPlaybackIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.AUTOPLAY_INTENT", playComplete);
									startService(startPlaybackIntent);
								}
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
							buildEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;

				// Deletes the row's cached file, through the bound service or, if it is not bound,
				// through a DELETE intent.
				case 19:
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(position);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.uri);
							}
							else {
								Intent deleteIntent = new Intent("com.belrato.dangduttopreggaeskaoffline.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
							return true;
						}
					}
					break;

				// Queues a download without playing, for cacheable items that are not live
				// streams. The unbound path sends DOWNLOAD with AUTOPLAY false.
				case 12:
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(position);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.queueDownload(audioItem.uri);
							}
							else {
								Intent queueIntent = new Intent("com.belrato.dangduttopreggaeskaoffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								queueIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.FROM_URI", audioItem.uri);
								queueIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.AUTOPLAY", false);
								startService(queueIntent);
							}
							return true;
						}
					}
					break;

				// Cancelling a download needs the bound cache service; without it the case falls
				// through to the generic return.
				case 13:
					if (this.playlist != null && audioCacheService != null) {
						AudioItem audioItem = this.playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
							return true;
						}
					}
					break;

				// Setting a sound passes two gates. First comes system-settings write access, then
				// storage permission. Both paths end in setSoundWithPermission, either directly or
				// after onActivityResult.
				case 1:
					if (ringtoneMenuEnabled) {
						if (!canWriteSettings()) {
							requestWriteSettingsPermission(PERMISSION_REQUEST_FOR_RINGTONE, position);
						}
						else {
							setSoundWithPermission(PERMISSION_REQUEST_FOR_RINGTONE, position);
						}
					}
					break;

				case 2:
					if (notificationMenuEnabled) {
						if (!canWriteSettings()) {
							requestWriteSettingsPermission(PERMISSION_REQUEST_FOR_NOTIFICATION_SOUND, position);
						}
						else {
							setSoundWithPermission(PERMISSION_REQUEST_FOR_NOTIFICATION_SOUND, position);
						}
					}
					break;

				case 3:
					if (alarmMenuEnabled) {
						if (!canWriteSettings()) {
							requestWriteSettingsPermission(PERMISSION_REQUEST_FOR_ALARM_SOUND, position);
						}
						else {
							setSoundWithPermission(PERMISSION_REQUEST_FOR_ALARM_SOUND, position);
						}
					}
					break;

				// Shares the row's text via ACTION_SEND. If the row has neither a title nor a uri,
				// buildNowPlayingText returns empty and the app name is shared instead.
				case 4: {
					Intent marketShareIntent = null;
					if (shareMenuEnabled) {
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(position);
							if (audioItem != null) {
								String nowPlaying = buildNowPlayingText(audioItem);
								if (nowPlaying.length() == 0) {
									nowPlaying = getString(R.string.listening_to, AppNameProvider.getAppName(this, appNameResId));
								}
								marketShareIntent = new Intent(android.content.Intent.ACTION_SEND);
								marketShareIntent.setType("text/plain");
								marketShareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (marketShareIntent != null) {
							startActivity(marketShareIntent);
							return true;
						}
					}
					break;
				}

				// Stores the item in pendingItem and shows progress dialog 3. showDialog then runs
				// onPrepareDialog, which starts the lookup for that item.
				case 6:
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(position);
						if (audioItem != null) {
							boolean isStream = audioItem.type.isLiveStream();
							pendingItem = audioItem;
							showDialog(3);
						}
					}
					break;

				// Groups 14 and 15 both play the row, the same as tapping it.
				case 14:
				case 15:
					playTrack(position);
					buildEventName();
					getActivityTitleForAnalytics();
					break;

				default:
					return super.onContextItemSelected(item);
			}
		}
		else {
			return super.onContextItemSelected(item);
		}

		// Cases that break reach this line and report the event as consumed.
		return true;
	}

	/**
	 * Negative positions are ignored; any other position plays that row.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		buildEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Runs in the background over every row of the activity's playlist. It reconciles the cache
	 * service's records with files on disk and with the player's live state. The activity field
	 * must be set before execute. The task returns whether any record changed, and onPostExecute
	 * then rebinds the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio542403 activity;

		@Override
		protected final Object	doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean cacheStateChanged = false;

			// Nothing is checked until the cache service is bound, and the result stays false when
			// there is no playlist.
			if (playlist != null && activity.audioCacheService != null) {
				// Queued downloads are resumed only while NetworkUtils reports the device online.
				boolean queuingEnabled = NetworkUtils.isOnline();

				if (activity.audioService != null) {
					// When the service plays another playlist, the comparison is made against
					// AudioItem.empty(). The later play-state checks also require playingPlaylist,
					// so no row of this playlist is treated as current then.
					boolean playingPlaylist = playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentAudioServiceTrack = (playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int count = playlist.size();
					// Each pass checks isCancelled, so a cancel from onStop ends the loop early.
					for (int i = 0; i < count && !this.isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							boolean trackIsCurrentTrack = audioItem.isSameAs(currentAudioServiceTrack);

							String uri = audioItem.uri;

							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

								// A record marked saved whose file no longer exists is marked
								// unsaved.
								if (cacheItem.saved) {
									boolean exists = false;

									if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										String cacheFileName = activity.audioCacheService.getFilePath(cacheItem.fileName);
										File cacheFile = new File(cacheFileName);
										exists = cacheFile.exists();
									}

									if (!exists) {
										activity.audioCacheService.setSaved(uri, false);
										cacheStateChanged = true;
									}
								}
								else {
									// A finished download not yet marked saved becomes saved if
									// its file exists. Otherwise its state is reset to NONE.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean exists = false;

										if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											String cacheFileName = activity.audioCacheService.getFilePath(cacheItem.fileName);
											File cacheFile = new File(cacheFileName);
											exists = cacheFile.exists();
										}

										if (exists) {
											activity.audioCacheService.setSaved(uri, true);
										}
										else {
											activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
										}
										cacheStateChanged = true;
									}
								}

								CacheItem.CacheState state = cacheItem.state;

								// Rows that are cacheable, not live and still QUEUED are queued
								// again with the cache service.
								if (queuingEnabled && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.queueDownload(audioItem.uri);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!playingPlaylist || !trackIsCurrentTrack) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										cacheStateChanged = true;
									}
								}
							}

							// The service's current track gets STREAMING, PLAYING or PAUSED from
							// the live service state; a stopped current track keeps its stored
							// state.
							if (playingPlaylist && trackIsCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									cacheStateChanged = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									cacheStateChanged = true;
								}
							}
						}
					}
				}

				else {
					// Without a bound player, only the file checks run, and play states stay as
					// stored.
					int count = playlist.size();
					for (int i = 0; i < count && !this.isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;

							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

								if (cacheItem.saved) {
									boolean exists = false;

									if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										String cacheFileName = activity.audioCacheService.getFilePath(cacheItem.fileName);
										File cacheFile = new File(cacheFileName);
										exists = cacheFile.exists();
									}

									if (!exists) {
										activity.audioCacheService.setSaved(uri, false);
										cacheStateChanged = true;
									}
								}
								else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean exists = false;

										if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											String cacheFileName = activity.audioCacheService.getFilePath(cacheItem.fileName);
											File cacheFile = new File(cacheFileName);
											exists = cacheFile.exists();
										}

										if (exists) {
											activity.audioCacheService.setSaved(uri, true);
										}
										else {
											activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
										}
										cacheStateChanged = true;
									}
								}
							}
						}
					}
				}
			}

			else if (playlist != null) {

			}

			// The result is boxed so onPostExecute can cast the Object result back to Boolean.
			return new Boolean(cacheStateChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean cacheStateChanged = (Boolean)result;

			// A cancelled task does not redraw the list.
			if (!this.isCancelled()) {
				if (cacheStateChanged == true && this.activity.recyclerView != null) {
					final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();

			// Gives this playlist to the service and plays its current index, or index 0 when
			// there is no playlist.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE", 0);
					startService(intent);
					buildEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.prev) {
				// While the service plays this playlist, previous is sent to the service.
				// Otherwise only the highlighted row moves in the local playlist, and nothing
				// plays.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.next) {
				// Mirrors previous: the service advances when it is on this playlist, and
				// otherwise the local current index advances with reason MANUAL.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the stored mode rather
				// than on the playlist's field.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();

				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// naming the new mode.
				switch (repeatMode) {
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
	}

	/**
	 * Share is pinned to the toolbar when shareActionEnabled, and the refresh item exists only
	 * when needRefresh. If expandPlaylist asked for the spinner before the menu existed,
	 * progressRunning is set, and the spinner is attached here.
	 */
	@Override
	public	boolean	onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressRunning) {
				updateRefreshIcon();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemHandled = true;

		switch (item.getItemId()) {
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}

			// Only shows a toast saying there is no current track.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}

			case R.id.share: {
				// When the service has a prepared track, it shares the service's now-playing text
				// plus the track uri if that uri is shareable. Otherwise it shares the current
				// playlist row, and finally the app name from appNameResId.
				String nowPlaying = "";
				// Only a prepared service supplies the text. The no-track string is never shared
				// as a title, and a shareable uri is appended after a space.
				if (audioService != null && audioService.isPrepared()) {
					String trackTitle = audioService.getNowPlayingText();

					if (trackTitle != null && trackTitle.length() > 0) {
						if (!trackTitle.equals(getString(R.string.no_track))) {
							nowPlaying = getString(R.string.listening_to, trackTitle);
						}
					}
					AudioItem currentTrack = audioService.getCurrentItem();
					if (currentTrack != null) {
						if (currentTrack.hasShareableUri()) {
							if (nowPlaying.length() > 0) {
								nowPlaying += " ";
							}
							nowPlaying += currentTrack.uri;
						}
					}
				}
				else if (playlist != null) {
					// -1 means the playlist has no current row, so nothing is built from it.
					int currentTrack = playlist.getCurrentIndex();
					if (currentTrack != -1) {
						AudioItem selectedItem = playlist.getCurrentItem();
						nowPlaying = buildNowPlayingText(selectedItem);
					}
				}
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, AppNameProvider.getAppName(this, appNameResId));
				}
				Intent marketShareIntent = new Intent(android.content.Intent.ACTION_SEND);
				marketShareIntent.setType("text/plain");
				marketShareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(marketShareIntent);
				break;
			}

			// Without a playlist, the repeat entries are passed to the base class; with one, the
			// mode is applied without a toast.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else {
					itemHandled = false;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else {
					itemHandled = false;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else {
					itemHandled = false;
				}
				break;
			}

			// The shuffle entries apply the mode and are then still passed to the base class,
			// because itemHandled is set to false.
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				itemHandled = false;
				break;
			}

			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				itemHandled = false;
				break;
			}

			// The scroll position is saved first, because expanding replaces the list and
			// refreshPlaylistView scrolls back to the saved index.
			case R.id.refresh: {
				savePlaylistPosition();
				expandPlaylist();
				buildEventName();
				this.getActivityTitleForAnalytics();
				break;
			}

			default: {
				itemHandled = false;
				break;
			}
		}
		// Unhandled items go to the base class. Its false result is returned, and everything else
		// returns true.
		if (!itemHandled) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Each time the menu is prepared, the submenu entries that match the stored shuffle and repeat
	 * modes are checked.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				MenuItem selectedShuffleItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (selectedShuffleItem != null) {
					selectedShuffleItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatModetype = getRepeatMode();

				// repeat_mode_off is the default, so any mode that is neither ALL_TRACKS nor
				// ONE_TRACK checks the off entry.
				int selected = R.id.repeat_mode_off;
				switch (repeatModetype) {
					case ALL_TRACKS:
						selected = R.id.repeat_mode_all;
						break;

					case ONE_TRACK:
						selected = R.id.repeat_mode_single;
						break;
				}
				MenuItem selectedShuffleItem = repeatMenu.findItem(selected);
				if (selectedShuffleItem != null) {
					selectedShuffleItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected	String	getActivityTitleForAnalytics() {
		return getString(R.string.Audio542403_activity_title);
	}

	@Override
	protected	String	getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Called on return from the system write-settings screen. If access is now granted, the sound
	 * request stored by requestWriteSettingsPermission resumes; otherwise it is discarded.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case PERMISSION_REQUEST_FOR_WRITE_SETTINGS:
				// The result code is not used; the permission is checked directly.
				if (canWriteSettings()) {
					if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
						setSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
					}
				}
				else {
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * -1 means no palette color was given, and the text color of the toolbar theme attribute is
	 * used if that attribute resolves. The inactive color is derived from the theme and the active
	 * color, falling back to the active color. Shuffle and repeat start inactive; the other
	 * controls use the active color.
	 */
	private void applyToolbarColors(int toolbarThemeColor) {
		if (toolbarThemeColor == -1) {
			int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (id != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, id));
			}
		}
		else {
			activeColor = toolbarThemeColor;
		}
		inactiveColor = activeColor;

		int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (id != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, id), activeColor);
		}

		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(activeColor);
		}

		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeColor);
		}

		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}

	@Override
	protected	void	onToolbarSwatchReady(int toolbarBackgroundColor, int toolbarThemeColor) {
		// A background of -1 leaves the controls' background as it is; the text and icon colors
		// are applied either way.
		if (toolbarBackgroundColor != -1) {
			toolbarColor = toolbarBackgroundColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(toolbarThemeColor);
	}

	@Override
	public	void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio542403_activity_title);
		// With setInflatedId(View.NO_ID), the inflated root keeps the id from its own layout
		// instead of taking the stub's id.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			final View controlStubInflatedView = stub.inflate();
			if (controlStubInflatedView == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton)findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}

		// The recycler view must exist in audio_main. It is used without a null check here and in
		// several other methods.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means the app name resource is not yet resolved; it is resolved once and reused for
		// share text.
		if (this.appNameResId == -1) {
			this.appNameResId = AppNameProvider.getAppNameResId(this);
		}

		boolean needToShowTrackInfo = false;

		// Restores dialog, title and refresh state saved by onSaveInstanceState. A saved
		// pendingItem means a track-info lookup was in progress, and needToShowTrackInfo records
		// that.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			needToShowTrackInfo = (pendingItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = this.getIntent();
		if (intent != null) {
			// The AutoPlayTrack extra counts only on a fresh start, so recreating the activity
			// does not play it again.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// A fresh launch that did not come from the notification plays the first track once both
		// the service and the playlist are ready.
		autoPlayPending = (savedInstanceState == null && !fromNotification);

		// If the manager is already loading or expanding, its broadcast will deliver the playlist.
		// Otherwise the resource arrays decide how the playlist is built.
		if (!Audio542403_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio542403_track_types, R.array.Audio542403_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// Loads the saved playlist if it is at most 86400000 ms (24 hours) old. While a
				// track-info dialog is shown or pending, 0 is passed instead.
				loadPlaylist(!showingTrackInfo && !needToShowTrackInfo ? 86400000L : 0L);
			}
			else {
				// A playlist that is not expandable is built at once from the four arrays and
				// shown without the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = Audio542403_PlaylistId;
				Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Audio542403_track_files,
																						 R.array.Audio542403_track_titles,
																						 R.array.Audio542403_track_descriptions,
																						 R.array.Audio542403_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				refreshPlaylistView();
			}
		}
		else {
			// On a fresh start, the refresh action depends on the arrays. After recreation,
			// needRefresh was already restored from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio542403_track_types, R.array.Audio542403_track_files);
				needRefresh = playlistExpandable;
			}
			// The refresh spinner is shown, or deferred until the menu exists, while an expansion
			// runs.
			if (Audio542403_PlaylistManager.isExpanding(this)) {
				updateRefreshIcon();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.lastRotation = display.getRotation();
		}

		applyToolbarColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * True only when the service is bound and holds a playlist that isSameAs this one. This
	 * decides whether service broadcasts and transport controls apply to this screen.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Binds the player and cache services once per start/stop cycle. serviceStartRequested guards
	 * against a second bind while the first is still connecting. Each receiver is created only
	 * when null, because onStop nulls them.
	 */
	@Override
	protected	void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceStartRequested) {
			serviceStartRequested = true;
			Intent intent = new Intent("com.belrato.dangduttopreggaeskaoffline.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates each service if it is not already running; playerConnection
			// and cacheConnection receive the binders.
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter audioServiceIntentFilter = new IntentFilter("com.belrato.dangduttopreggaeskaoffline.broadcast.STATE_CHANGED");
			audioServiceIntentFilter.addAction("com.belrato.dangduttopreggaeskaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceIntentFilter.addAction("com.belrato.dangduttopreggaeskaoffline.broadcast.POSITION_CHANGED");
			audioServiceIntentFilter.addAction("com.belrato.dangduttopreggaeskaoffline.broadcast.TRACK_CHANGED");
			audioServiceIntentFilter.addAction("com.belrato.dangduttopreggaeskaoffline.broadcast.ERROR");
			audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneIntentFilter = new IntentFilter("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.RINGTONE_SET");
			setRingtoneIntentFilter.addAction("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.ERROR");
			setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerIntentFilter = new IntentFilter("com.belrato.dangduttopreggaeskaoffline.Audio542403.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerIntentFilter.addAction("com.belrato.dangduttopreggaeskaoffline.Audio542403.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerIntentFilter.addAction("com.belrato.dangduttopreggaeskaoffline.Audio542403.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerIntentFilter.addAction("com.belrato.dangduttopreggaeskaoffline.Audio542403.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerIntentFilter.addAction("com.belrato.dangduttopreggaeskaoffline.Audio542403.PlaylistManager.broadcast.ERROR");
			playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
			}
		}

		// Draws the bar now; playerConnection draws it again once the service arrives.
		refreshPlayerUi();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The scroll position and current track are stored on every pause, so they survive the
		// activity being killed.
		savePlaylistPosition();
		retainingConfig = false;
	}

	@Override
	protected void onRestart() {
		// When returning from stopped, an expandable playlist is rebuilt from the manager's last
		// status. It is expanded again if it was expanded, or reloaded if it was saved.
		super.onRestart();
		if (playlistExpandable) {
			AdManager.reset();

			PlaylistStatus playlistManagerStatus = Audio542403_PlaylistManager.getStatus(this);
			if (playlistManagerStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistManagerStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected	void	onDestroy() {
		// Cancels any running track-info lookup so its result does not reach a destroyed activity.
		if (this.infoTask != null) {
			this.infoTask.cancel(true);
			this.infoTask = null;
		}
		this.pendingItem = null;
		this.audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saves the expandable playlist unless a save or expansion is already in progress.
		if (playlistExpandable && !Audio542403_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// The bind was requested if either flag is set. Using the same condition for both unbinds
		// undoes a bind made in onStart even when its connection never arrived.
		boolean bindRequested = serviceBound || serviceStartRequested;
		if (bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}
		if (cacheServiceBound || bindRequested) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// View references are dropped, so they are looked up again after a restart.
		this.titleView = null;
		this.seekBar = null;

		hideRefreshIcon();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The keys written here must match those read in onCreate. The dialog scroll position is
		// captured only while the info dialog is showing.
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressRunning);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the mark.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();

			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the lookup and discards the item.
				// removeDialog makes the next showDialog(3) build a new dialog.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (this.showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or null title falls back to the track_has_no_title string.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				// Artist, album, year, shoutcast and description follow one pattern: the heading,
				// line and text are shown with the value when it is non-empty, and hidden
				// otherwise.
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Restore the scroll position once the dialog has been laid out.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						// Returns once the description and its scroll restore are set; that block
						// is the last step.
						return;
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			// Live streams query the stream's status page with MetadataTask, unless that uri
			// failed before. Other items read tags from an asset file descriptor when they are
			// assets, or from the uri via StreamInfoTask.
			final AudioItem item = this.pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (shouldFetchTrackInfo(item.uri)) {
						this.pendingItem = item;
						MetadataTask streamInfoTask = new MetadataTask(new MetadataTask.DownloadListener() {
							@Override
							public void onResult(TrackMetadata metadata) {
								onTrackInfoReady(item, metadata);
							}

							@Override
							public void onError(String url, int code) {
								// A stream that gave no status page, or a bad one, is not queried again.
								if (code == MetadataTask.ERROR_NOT_SHOUTCAST || code == MetadataTask.ERROR_BAD_DATA) {
									lastBadHtml = url;
								}
							}
						});
						infoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{ item.uri });
						return;
					}
					// A stream known to lack status data gets the dialog with only its title and
					// description.
					onTrackInfoReady(item, TrackMetadata.empty());
					return;
				}
				this.pendingItem = item;
				TrackInfoCallback listener = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(final TrackInfo info) {
						// The dialog swap is posted to handler, which runs on the activity's main
						// thread, because views and dialogs must be touched there.
						infoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									// The item's own title is used when the tags have none.
									// Shoutcast data does not apply to these items, so it is
									// cleared.
									trackInfoTitle = info.hasTitle() ? info.title : item.title;
									trackInfoAlbum = info.album;
									trackInfoArtist = info.artist;
									trackInfoYear = info.year;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
				};
				if (item.isAsset()) {
					AssetMetadataTask assetInfoTask = new AssetMetadataTask(listener);
					infoTask = assetInfoTask;
					try {
						String uri = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// The asset path is folder/uri when the playlist has a folder; for
						// example, folder "music" and uri "a.mp3" give "music/a.mp3".
						String assetPath = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;
						// openFd throws when the asset is missing or stored compressed. The catch
						// below then shows the dialog without tag data.
						assetInfoTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(assetPath) });
						return;
					}
					catch (IOException e) {
						e.printStackTrace();
						infoTask = null;
						this.pendingItem = null;
						if (handler != null) {
							handler.post(new TrackInfoWithoutMetadata(this, item));
						}
						return;
					}
				}
				StreamInfoTask urlInfoTask = new StreamInfoTask(listener);
				infoTask = urlInfoTask;
				urlInfoTask.execute(new String[]{ item.uri });
				return;
			}
			// With no parked item, the progress dialog is dismissed with an error toast.
			if (handler != null) {
				handler.post(new TrackInfoFailedRunnable(this));
			}
		}
	}

	/**
	 * Stores in this activity's own preferences the first fully visible row (0 when none), plus
	 * the playlist's player state and current index. refreshPlaylistView reads listIndex back.
	 */
	private void	savePlaylistPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == AdapterView.INVALID_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Rebuilds the player bar from the service. If the service is not playing this playlist, the
	 * bar is reset to a disabled zero state with the no-track title. Otherwise the seek bar max is
	 * the duration and its progress the position, and a one-second progressUpdater loop starts
	 * while playing.
	 */
	private void	refreshPlayerUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			seekBar.setEnabled(true);
			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());
				// The service's title replaces the shown one only when no title view is cached, no
				// title is set, or the title reads no-track. A blank or error title set by a
				// broadcast is therefore kept.
				if (titleView == null || statusText == null || statusText.equals(Audio542403.this.getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				final int currentPosition = audioService.getPosition();
				// getPosition returns -1 when the position is unknown, and that shows as 0:00.
				String currentPositionString = (currentPosition != -1) ? TimeFormatter.format(currentPosition) : "0:00";
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
				}
				else {
					seekBar.setProgress(0);
				}

				setCurrentTimeText(currentPositionString);

				int total = audioService.getDuration();
				String totalString = (total != -1) ? TimeFormatter.format(total) : "0:00";
				setTotalTimeText(totalString);

				if (audioService.isPlaying()) {
					// progressUpdater posts itself again every 1000 ms for as long as the service
					// reports playing.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				seekBar.setProgress(0);
			}

			// A new listener is installed on each refresh. User drags seek the service only while
			// it plays this playlist, but the time text follows the drag either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && Audio542403.this.audioService != null) {
						if (isPlayingPlaylist()) {
							Audio542403.this.audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Runs on the main thread via postDelayed. It stops rescheduling once the service no longer
	 * plays, and it does nothing after onStop has cleared seekBar.
	 */
	private	Runnable	progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				final int currentPosition = audioService.getPosition();
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);

					String currentPositionString = TimeFormatter.format(currentPosition);

					setCurrentTimeText(currentPositionString);
				}
				else {
					seekBar.setProgress(currentPosition);
					String currentPositionString = "0:00";

					setCurrentTimeText(currentPositionString);
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * The playlist reaches the manager through its static current playlist, not through the
	 * intent, so that field is set before the service starts.
	 */
	private void	savePlaylist() {
		Intent saveIntent = new Intent("com.belrato.dangduttopreggaeskaoffline.Audio542403.PlaylistManager.action.SAVE", null, this, Audio542403_PlaylistManager.class);
		saveIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME", Audio542403_playlistFilename);
		Audio542403_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * The age limit in milliseconds is passed to the manager, and PlaylistManagerReceiver handles
	 * the outcome.
	 */
	private void loadPlaylist(long cacheAllowedMilliseconds) {
		Intent loadIntent = new Intent("com.belrato.dangduttopreggaeskaoffline.Audio542403.PlaylistManager.action.LOAD", null, this, Audio542403_PlaylistManager.class);
		loadIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME", Audio542403_playlistFilename);
		loadIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheAllowedMilliseconds);
		startService(loadIntent);
	}

	/**
	 * Uses the shared file named by PREFERENCE_FILE, which is separate from getPreferences, the
	 * activity-private file used for list position.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences(PREFERENCE_FILE, MODE_PRIVATE);
	}

	/**
	 * The stored mode wins, and SEQUENTIAL is the default when no key is stored. The playlist and
	 * service fallback applies only if prefs is null. valueOf throws if the stored name is not a
	 * ShuffleMode constant.
	 */
	private	Playlist.ShuffleMode	getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode playerMode = (prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null);

		if (playerMode == null) {
			playerMode = (playlist != null ? playlist.shuffleMode :
										 (audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL));
		}

		return playerMode;
	}

	/**
	 * Works like getShuffleMode, with OFF as the default when PREF_REPEAT_MODE has not been
	 * stored.
	 */
	private	Playlist.RepeatMode	getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatModeType = (prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null);

		if (repeatModeType == null) {
			repeatModeType = (playlist != null ? playlist.repeatMode :
											 (audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF));
		}

		return repeatModeType;
	}

	/**
	 * Below API 23 (M), writing system settings needs no runtime grant, so the check passes.
	 */
	private	boolean	canWriteSettings() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			return android.provider.Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}

	/**
	 * Stores the request and row, asks the user, then opens the system write-settings page for
	 * this package; onActivityResult resumes the request. A negative answer, a cancel or any other
	 * button clears the stored request.
	 */
	private	void	requestWriteSettingsPermission(int request, int position) {
		pendingPermissionRequest = request;
		pendingTrackIndex = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			final public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.belrato.dangduttopreggaeskaoffline"));
						startActivityForResult(intent, PERMISSION_REQUEST_FOR_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			final public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports none.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Second gate: external storage write permission. When it is granted, the sound is set at once
	 * and the stored request is cleared. Otherwise permission is requested with the sound constant
	 * as the request code, after a rationale dialog when Android suggests one, and
	 * onRequestPermissionsResult finishes the job.
	 */
	private	void	setSoundWithPermission(int request, int position) {
		pendingPermissionRequest = request;
		pendingTrackIndex = position;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					final public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The stored request is used as the request code, so the result
								// maps back to the right sound type.
								ActivityCompat.requestPermissions(Audio542403.this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					final public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, request);
			}
		}
		else {
			switch (request) {
				case PERMISSION_REQUEST_FOR_RINGTONE:
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case PERMISSION_REQUEST_FOR_NOTIFICATION_SOUND:
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case PERMISSION_REQUEST_FOR_ALARM_SOUND:
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public	void	onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_FOR_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case PERMISSION_REQUEST_FOR_NOTIFICATION_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case PERMISSION_REQUEST_FOR_ALARM_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Turns a RingtoneManager type into its display name for toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String	getSoundTypeName(int soundType) {
		int resId = 0;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(resId);
	}

	/**
	 * Checks, in order: storage mounted, playlist present, valid index, not a live stream, and a
	 * phone radio for TYPE_RINGTONE. Each failure shows its own toast. SetRingtoneService does the
	 * work and receives the item, the playlist folder and the type.
	 */
	private void	setRingtone(int trackIndex, int type) {
		boolean externalStorageEnabled = android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState());
		if (externalStorageEnabled) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (!item.type.isLiveStream()) {
						boolean typeTelephony = hasTelephony();
						if (!(type == RingtoneManager.TYPE_RINGTONE && !typeTelephony)) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			String soundType = getSoundTypeName(type);

			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundType), Toast.LENGTH_LONG).show();
		}
	}

	private void	updateRefreshIcon() {
		if (refreshMenuItem != null) {
			// The spinner layout becomes the refresh item's action view; hideRefreshIcon restores
			// the plain item by setting a null view.
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_progress);
			progressRunning = false;
		}
		else {
			//we haven't created the menu item yet
			//we'll use this to flag that we should
			//call this method for real in
			//onCreateOptionsMenu
			progressRunning = true;
		}
	}

	private void	hideRefreshIcon() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressRunning = false;
	}

	/**
	 * statusText holds the title even when the view is missing. It is saved across recreation and
	 * compared against no-track in several places.
	 */
	private	void	setTrackTitle(String title) {
		this.statusText = title;
		if (titleView == null) {
			this.titleView = (TextView)this.findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private	void	setCurrentTimeText(String time) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private	void	setTotalTimeText(String time) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String buildEventName() {
		return ("Audio".toLowerCase() + "_event");
	}

	/**
	 * Stops blinking and leaves the time visible. It does nothing until setCurrentTimeText has
	 * looked up currentTimeView.
	 */
	private void	stopTitleBlink() {
		if (blinkTimer != null) {
			if (currentTimeView != null) {
				blinkTimer.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Only one of play and pause is visible at a time. Pause shows only when playing and the
	 * service is on this playlist.
	 */
	private	void	updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = (isPlaying && isPlayingPlaylist());

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE tints the button with the active color. Any other mode restores the shuffle icon and
	 * tints it with the inactive color.
	 */
	private	void	updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
				case SHUFFLE:
					shuffleButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;

				default:
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, and reshuffles each
	 * when shuffle is turned on. The service's list is reshuffled only when its order differs from
	 * the local one, so a shared object is not shuffled twice. The mode is stored under
	 * PREF_SHUFFLE_MODE for getShuffleMode.
	 */
	private	void	setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioServicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !audioServicePlaylist.hasSameOrder(playlist)) {
					audioServicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * ALL_TRACKS and ONE_TRACK use the active tint, with the repeat-one icon for ONE_TRACK. OFF
	 * uses the plain repeat icon and the inactive tint.
	 */
	private	void	updateRepeatIndicator(Playlist.RepeatMode repeatModeType) {
		ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			switch (repeatModeType) {
				case ALL_TRACKS:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatImage.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatImage.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;

				case OFF:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service is told first, then the local playlist, then the indicator; the mode is stored
	 * under PREF_REPEAT_MODE.
	 */
	private	void	setRepeatMode(Playlist.RepeatMode repeatModeType, String toastMessage) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatModeType);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatModeType;
		}
		updateRepeatIndicator(repeatModeType);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatModeType.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Reuses a single Toast, so quickly repeated mode changes update one toast rather than
	 * queueing several.
	 */
	private	void	showToast(String message) {
		if (message != null && message.length() > 0)
		{
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Both buttons call the same listener, which tells them apart by its which argument.
	 */
	private	void	showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener);
		builder = builder.setNegativeButton(android.R.string.cancel, listener);
		builder = builder.setOnCancelListener(cancelListener);
		android.support.v7.app.AlertDialog customDialog = builder.create();
		customDialog.show();

		return;
	}

	/**
	 * Sets the current index, then asks the service to play that index of this playlist. Nothing
	 * is sent unless the adapter has an item at the index and the service is set. titleView is
	 * cleared so that refreshPlayerUi takes the service's title.
	 */
	private void	playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		AudioItem item =  ((adapter != null) ? (AudioItem)adapter.getItem(index) : null);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoStart(false);
				Intent startPlayIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				startPlayIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.TRACK_INDEX", index);
				startService(startPlayIntent);
				titleView = null;
				// While the bind is incomplete, the service is bound again with the play intent,
				// and playerConnection redraws the bar once it connects.
				if (!serviceBound) {
					serviceStartRequested = true;
					bindService(startPlayIntent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					refreshPlayerUi();
				}
			}
		}
	}

	/**
	 * Stores in the manager a playlist built with this path, source, modes and owner. The manager
	 * is then asked to fill it from the four resource arrays and save it afterwards. The spinner
	 * runs until PLAYLIST_EXPANDED or an expansion error arrives.
	 */
	private	void	expandPlaylist() {
		Intent expandIntent = new Intent("com.belrato.dangduttopreggaeskaoffline.Audio542403.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio542403_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = Audio542403_PlaylistId;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio542403_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio542403_track_files);
		expandIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio542403_track_titles);
		expandIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio542403_track_descriptions);
		expandIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio542403_track_types);
		expandIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME", Audio542403_playlistFilename);
		expandIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		updateRefreshIcon();
	}

	/**
	 * Creates the adapter on the first call, and later only swaps its playlist, then scrolls to
	 * the saved listIndex. Once the service is bound, it also runs any pending auto-play.
	 */
	private void	refreshPlaylistView() {
		if (this.recyclerView == null) return;

		if (this.recyclerView.getAdapter() == null) {
			final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio542403);
			this.recyclerView.setAdapter(adapter);
		}
		else {
			final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			// An explicit track plays only when the service is stopped, or paused on another
			// playlist. The request is consumed even when it does not play.
			if (autoPlayTrack >= 0) {
				boolean playingAudioServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingAudioServicePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayPending) {
				boolean playingAudioServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingAudioServicePlaylist)) {
					playTrack(0);
				}
			}
			else return;

			autoPlayPending = false;
		}
	}
	/**
	 * True while the info dialog is showing. It is saved across recreation, and in onCreate it
	 * makes loadPlaylist ignore the age limit.
	 */
	boolean showingTrackInfo;

	/**
	 * Builds "title (artist, album, year)", leaving out empty parts and the brackets when all
	 * three are empty. For example, title "T", no artist, album "B" and year "Y" give "T (B, Y)".
	 * A shareable uri is appended after a space. With no title only the uri is used. A non-empty
	 * result is wrapped in the listening_to string.
	 */
	private	String	buildNowPlayingText(final AudioItem audioItem) {
		String nowPlaying = "";

		if (audioItem != null) {
			boolean preferShoutcast = false;

			if (audioItem != null) {
				preferShoutcast = audioItem.hasShareableUri();
			}

			String trackTitle = "";
			if (audioItem != null) {
				trackTitle = audioItem.title;
			}

			if (trackTitle != null && trackTitle.length() > 0)
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasArtist || hasAlbum || hasYear) {
					nowPlaying = trackTitle + " (";
					if (hasArtist) {
						nowPlaying += artist;
						if (hasAlbum) {
							nowPlaying += ", " + album;
						}
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					}
					else if (hasAlbum) {
						nowPlaying += album;
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					}
					else if (hasYear) {
						nowPlaying += year;
					}
					nowPlaying += ")";
				}
				else {
					nowPlaying = trackTitle;
				}
				if (preferShoutcast) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += audioItem.uri;
				}
			}
			else {
				String shoutcasMetadata = "";
				if (audioItem != null) {
					shoutcasMetadata = audioItem.uri;
				}

				if (shoutcasMetadata != null && shoutcasMetadata.length() > 0) {
					nowPlaying = audioItem.uri;
				}
			}
		}
		return nowPlaying.length() == 0 ? "" : getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Clears the lookup state at once. Then, on the handler, it closes the progress dialog, fills
	 * the fields and opens dialog 2 scrolled to the top.
	 */
	private void	onTrackInfoReady(final AudioItem item, final TrackMetadata metadata) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					shouldFetchTrackInfo(item.uri);
				}
			});
		}
	}

	/**
	 * TrackMetadata.empty() is compared by reference, and that instance counts as no data. Artist,
	 * album and year are always cleared, because stream data has none.
	 */
	private void	setTrackInfo(AudioItem item, TrackMetadata metadata) {
		String shoutcastInfo;
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// With a song title the dialog title spans lines. For example, item "Radio" and song
			// "S" give "Radio", two line separators, then "S".
			trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
			// The status, the current and unique listeners, the peak, the maximum and the bitrate
			// each take a line, separated by the platform line separator.
			shoutcastInfo = new StringBuilder()
					.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
		}
		else {
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Returns false for a null uri and for the one uri remembered in lastBadHtml; only the latest
	 * failing uri is remembered.
	 */
	private boolean	shouldFetchTrackInfo(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Aligns a newly loaded playlist with the service. If the service holds an unrelated playlist,
	 * the method returns and the service keeps it. Otherwise the new playlist's current index
	 * follows the service's current track, the player state is copied, and the service switches to
	 * the new playlist.
	 */
	private void	syncServicePlaylist(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.checkState();
				if (!audioServicePlaylist.isEqualTo(this.playlist)) {
					if (!audioServicePlaylist.isSameAs(playlist)) {
						return;
					}
					int index = audioServicePlaylist.getCurrentIndex();

					// The service's index is trusted only when its item matches the service's
					// current item. Otherwise the track is searched for in the new list, first by
					// item and then by uri.
					if (index == -1 || !AudioItem.isSameTrack(audioServicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();

						if (currentTrack != null) {
							index = playlist.indexOf(currentTrack);
							if (index == -1) {
								index = playlist.indexOfUri(currentTrack.uri);
							}
						}
						else {
							index = -1;
						}
					}

					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				playlist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * serviceBound is set in onServiceConnected. serviceStartRequested covers the gap between
	 * bindService and that callback.
	 */
	private boolean serviceBound = false;
	private boolean serviceStartRequested = false;
	/**
	 * Switches for the row context menu and the share action. No method here assigns them, so they
	 * keep these values.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	private boolean titleBlinkVisible = false;
	private boolean autoPlayPending;
	private boolean retainingConfig;
	/**
	 * True when the playlist is expandable; it decides whether the refresh menu item exists.
	 */
	private boolean needRefresh;
	private int lastRotation = -1;

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Name of the shared preferences file that holds the shuffle and repeat keys below.
	 */
	private static final String PREFERENCE_FILE = "com.belrato.dangduttopreggaeskaoffline.AudioActivity";
	private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * -1 until onCreate resolves it; used when falling back to the app name in share text.
	 */
	int appNameResId = -1;
	/**
	 * Contents of the track-info dialog, filled before showDialog(2) and saved across recreation.
	 */
	int trackInfoScrollY;
	private View trackInfoView = null;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is set from the menu choice until the result
	 * arrives or the lookup is cancelled.
	 */
	AudioItem pendingItem = null;
	private MenuItem refreshMenuItem = null;
	private boolean progressRunning = false;
	private int toolbarColor;
	/**
	 * The stored sound request (1 to 3) and its row while a permission is pending; -1 when nothing
	 * is pending.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;
	private String statusText;
	private boolean playlistExpandable;
	/**
	 * Path given to the playlist expander, and the file the manager saves to and loads from.
	 */
	private static final String Audio542403_PlaylistId = "Audio542403/playlist_972270_855081_542403";
	private static final String Audio542403_playlistFilename = "Audio542403_playlist.json";
	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;
	/**
	 * Default tints, replaced by applyToolbarColors in onCreate and again when the toolbar swatch
	 * is ready.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * Looked up lazily by the setters that use them; onStop clears seekBar and titleView.
	 */
	private SeekBar seekBar;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;

	//controls
	private ImageButton playButton;
	private ImageButton pauseButton;

	private AudioService audioService;
	private AudioCacheService audioCacheService;

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;

	private Playlist playlist;
	/**
	 * Created with the activity on the main thread, so runnables posted to it may touch views and
	 * dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * The running track-info lookup. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	InfoTask infoTask;
	private CacheSyncTask cacheTask;
	/**
	 * The last stream uri whose status page could not be used; saved across recreation.
	 */
	volatile String lastBadHtml;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * On connect, it keeps the service reference and redraws the bar. If the service holds a
	 * non-empty playlist that isSameAs this one, this screen adopts the service's object so both
	 * share the index and order. If the service holds none, or an empty one, it receives this one.
	 * A pending auto-play then runs.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;
			refreshPlayerUi();

			if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() != 0) {
					if (playlist.isSameAs(currentPlaylist)) {
						playlist = currentPlaylist;
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
				}
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					// Read as stopped, or paused on another playlist, because && binds tighter
					// than ||.
					if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))
						playTrack(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	// Track to auto-play; when -1, autoPlayPending decides whether the first track is played.
	private int autoPlayTrack = -1;

	private boolean cacheServiceBound;

	/**
	 * On connect, switches the cache service to audio_cache.dat, preloads this screen's own cache
	 * file, and starts a CacheSyncTask, which onStop cancels.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.preload("Audio542403_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio542403.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			cacheStatusHandle = null;
		}
	};

	private PendingTask cacheStatusHandle;

	/**
	 * Each tick toggles the current-time text between visible and invisible, so a paused player's
	 * time blinks. stopTitleBlink leaves it visible.
	 */
	private Blinker blinkTimer = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility (titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * Codes 1 to 3 serve as both runtime-permission request codes and sound selectors. 50 is the
	 * startActivityForResult code for the write-settings screen.
	 */
	private static final int PERMISSION_REQUEST_FOR_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_FOR_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_REQUEST_FOR_ALARM_SOUND = 3;
	private static final int PERMISSION_REQUEST_FOR_WRITE_SETTINGS = 50;

}
