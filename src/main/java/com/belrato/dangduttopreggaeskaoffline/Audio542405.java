/*
 * Runs an audio playlist screen that lists tracks, binds AudioService for playback and
 * AudioCacheService for downloaded copies, and turns taps and menu choices into service intents or
 * direct service calls. The playlist is built straight from resource arrays, or, when it is
 * expandable, is loaded, expanded and saved by Audio542405_PlaylistManager, whose local broadcasts
 * PlaylistManagerReceiver applies. AudioServiceReceiver and a one-second poller keep the seek bar,
 * clock, title and play/pause buttons in step with playback. Binding and receivers live from
 * onStart to onStop, and shuffle and repeat modes persist in shared preferences. Per-track actions
 * set system sounds once permissions allow, share text, or show fetched track metadata.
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
 * Besides being the screen, the activity is the click listener for the music control buttons and
 * the adapter's item-click and context-menu listener, so the PlaylistAdapter built in
 * refreshPlaylistView reports taps and long presses straight back to onItemClick and
 * onCreateItemContextMenu.
 */
public class Audio542405 extends AndromoActivity implements 
		View.OnClickListener, 
		PlaylistAdapter.ItemClickListener, 
		PlaylistAdapter.ContextMenuListener {
	
	
	// Variables

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	/**
	 * -1 means not yet resolved. onCreate fills it once from AppNameProvider, and both share paths
	 * pass it back to AppNameProvider.getAppName to build the fallback text when a track gives
	 * nothing to share.
	 */
	private int appNameResId = -1;

 /**
  * Vertical scroll offset of the track info dialog. onSaveInstanceState captures it only while the
  * dialog shows, onPrepareDialog reapplies it with a posted scrollTo, and showTrackInfo resets it
  * to 0 for each new track.
  */
 int trackInfoScrollY;
    /**
     * The track fields below hold the text of the info dialog. showTrackInfo fills them,
     * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog hides the
     * heading, divider and text of each one that is null or empty.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    /**
     * Holds the multi-line station status that showTrackInfo builds from stream metadata, or an
     * empty string when no metadata came back.
     */
    String
            trackShoutcast;
    String trackDescription;
    /**
     * Track whose info is being fetched. It is set before the progress dialog opens, read in
     * onPrepareDialog to pick a fetch task, parceled under GettingTrackInfo so a recreated
     * activity resumes the fetch, and cleared when the info arrives or the fetch is cancelled.
     */
    AudioItem
            pendingTrack;
    /**
     * Running metadata fetch, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it; showTrackInfo clears it when the result arrives.
     */
    InfoTask trackInfoTask;
            /**
             * Compared with a stream uri in isNewTrackInfo: when they match, onPrepareDialog skips
             * the network fetch and shows the dialog with empty metadata. It is saved and restored
             * under the key LastBad7Html.
             */
            volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable says the resource arrays describe a playlist that must be
     * expanded. It decides whether onCreate, onRestart and onStop go through the playlist manager
     * at all.
     */
    private  boolean playlistExpandable;

    /**
     * Set in onCreate only for a fresh launch that did not come from the notification. Whichever
     * of playerConnection and refreshPlaylistView first sees both a playlist and a bound service
     * may start track 0, then clears it.
     */
    private  boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and put back to false in onPause.
     */
    private  boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action item, kept only while the options menu holds it. startRefreshAnimation
     * puts a progress view on it, or, when it is still null, records the request in
     * refreshInProgress for onCreateOptionsMenu to act on.
     */
    private MenuItem refreshItem;
    /**
     * refreshInProgress means a spinner was asked for before the menu item existed; needRefresh
     * means the refresh action belongs in the menu. Both are saved across recreation.
     */
    private  boolean refreshInProgress;
    private  boolean needRefresh;
    /**
     * True while the track info dialog is up. Its OK button and cancel listener clear it,
     * onSaveInstanceState saves it, and onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. playerConnection may swap it for the service's own instance
     * when the two are the same playlist, so index changes made by the service show here directly.
     */
    private 
            Playlist playlist;

    /**
     * Taken from the binder in playerConnection. It stays null until binding completes and is set
     * back to null in onDestroy, and most controls return early or do nothing while it is null.
     */
    private AudioService audioService;
    /**
     * cacheBound and audioCacheService are set when cacheConnection connects; cacheListener is
     * only ever cleared, on disconnect.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private PendingTask cacheListener;


    private LocalBroadcastManager localBroadcastManager;


    /**
     * Last text given to setTrackTitle. It is saved across recreation and compared with the
     * no-track string to decide whether a title may be overwritten or blanked.
     */
    private String statusText;

    /**
     * A sound request waiting for a permission. The code is 1 for ringtone, 2 for notification and
     * 3 for alarm, as setSoundWithPermission maps them, and the index is the playlist position.
     * Both are -1 when nothing waits, and every path resets them together.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Read from PodcastPreferences at each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so quick shuffle and repeat changes replace the shown message
     * instead of queueing new toasts.
     */
    private Toast toast = null;
    /**
     * colorLight tints the play and pause buttons, the texts and active mode indicators;
     * colorAccent tints inactive indicators. applyThemeColors recomputes both from the toolbar
     * theme or a swatch.
     */
    private int toolbarColor;
    private int colorLight = 0xdfffffff; // translucent white
    private int colorAccent = 0xdfffffff; // translucent white

    /**
     * serviceStarting is set whenever bindService is called and reset only in onStop. With
     * serviceBound it keeps onStart from binding twice and tells onStop whether to unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Switches for the context menu entries and the share action; all start true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationSoundMenuEnabled = true;
    private boolean alarmSoundMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Tells the blinker's next tick whether to show or hide the current time.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the looper of the thread that constructs the activity; onPrepareDialog and
     * showTrackInfo post dialog work through it.
     */
    private final Handler handler = new Handler();
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background reconciliation of cache states, started by cacheConnection and cancelled in
     * onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the inflated track info layout, kept so onPrepareDialog and onSaveInstanceState can
     * reach its fields and scroll view.
     */
    private View trackInfoView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Rotation of the default display read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, read only on a fresh launch; -1 means none.
     * It is consumed once, in playerConnection or refreshPlaylistView, whichever first has both a
     * playlist and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * Once AudioService is bound, adopts or hands over the playlist, applies any pending
     * auto-play, redraws the controls and redraws the shuffle and repeat indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service instance; the later steps still test
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            // If the service is paused on this same playlist, the current time starts flashing
            // just as a Paused broadcast would make it.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // A non-empty service playlist that is the same playlist replaces the activity's
            // instance, so both share one current index. An empty or missing service playlist is
            // replaced by the activity's. A non-empty service playlist that is a different one is
            // left playing as it is.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Each handover here also resets startPosition to 0 and turns autoStart
                        // off.
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                // An explicit track from the launch intent wins over the generic auto-play. Both
                // flags are cleared so refreshPlaylistView does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Java's && binds tighter than ||, so this reads: stopped, or paused on a
                    // different playlist. Stopped on any playlist starts track 0; paused on this
                    // same playlist leaves playback alone.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))
                        playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are redrawn from the modes stored in preferences once the service is
            // known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference until a new
            // connection or onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On binding the cache service, calls switchFile and preload with the two data file names,
     * then starts a CacheSyncTask to reconcile the list's cache states with the files on storage.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preload("Audio542405_cache.dat");
            // An AsyncTask instance can execute only once, so each connection makes a new task;
            // its activity field must be set before execute because doInBackground reads
            // everything through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio542405.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag and cacheListener are cleared; audioCacheService keeps its reference.
            cacheBound = false;
            cacheListener = null;
        }
    };

    // Toggles the current time display while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each tick applies blinkVisible and then flips it, so the time alternates between
            // shown and hidden on successive ticks. stopBlinking stops the ticks and leaves the
            // time shown.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position and reposts itself after 1000 ms only while the service is
     * playing, so the loop ends by itself after a pause or stop. refreshPlaybackUi schedules the
     * first run.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 from getPosition means there is no position yet; the clock then shows
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posting on the seek bar ties the callback to that view; once onStop sets
                        // seekBar to null, a pending run finds it null and does not repost.
                        seekBar.postDelayed(Audio542405.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };
	
	// Constants

	private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids of the two managed dialogs, built in onCreateDialog and filled each time in
     * onPrepareDialog: the info view and the indeterminate progress shown while the info is
     * fetched.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	

	// Events

	// Track selected

	@Override
	public void onItemClick(int index) {
		// Negative indices are ignored; playTrackAt would otherwise make them current.
		if (index < 0) {
			return;
		}
		playTrackAt(index);
		String eventName = getEventName();
		String eventTitle = getActivityTitleForAnalytics();
		
	}
	
	
	
	/**
	 * Builds the long-press menu for one track. Each item's id is the track index and its group is
	 * the action, so onContextItemSelected reads both back. The track info entry (group 6) appears
	 * only when the item exists, the sound and share entries depend on the feature flags, and the
	 * ringtone entry also needs a phone radio.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist == null || !playlist.isValidIndex(index)) return;
		AudioItem track = playlist.getItem(index);
		if (track != null) {
			menu.setHeaderTitle(track.title);
			// Menu.NONE is 0, so this group id is 6; the same arithmetic gives groups 1 to 4
			// below.
			menu.add(Menu.NONE | 6, index, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneMenuEnabled && hasTelephony()) {
			menu.add(Menu.NONE | 1, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationSoundMenuEnabled) {
			menu.add(Menu.NONE | 2, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmSoundMenuEnabled) {
			menu.add(Menu.NONE | 3, index, 0, R.string.audio_context_menu_alarm_sound);
		}
        if (shareMenuEnabled) {
            menu.add(Menu.NONE | 4, index, 0, R.string.audio_context_menu_share);
        }
	}

	// Helpers

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio542405_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the one ParentChecker shared by all instances, with the key material.
		return parentChecker.isReachable(this, "material");
	}

	
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
	 * the access was granted there, the parked sound request resumes through
	 * setSoundWithPermission, which may still ask for storage permission; if not, the parked
	 * request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Both parked values must be set; a request cancelled in the rationale dialog has
				// already reset them to -1.
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					setSoundWithPermission(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Routes the music control buttons. Play, pause and stop send the matching action to
	 * AudioService as a started-service intent. Previous and next go to the service only while it
	 * plays this playlist, otherwise they move the list's current index. Shuffle toggles and
	 * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService == null) return;
				// Play hands this playlist to the service before starting, so tapping play after
				// browsing switches playback to it, at the list's current index or 0 when there is
				// no playlist.
				audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
				// The action and target class come from the bound service instance rather than
				// from constants.
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				String eventName = getEventName();
				String eventTitle = getActivityTitleForAnalytics();
			} else if (viewId == R.id.pause) {
				if (audioService == null) return;
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			} else if (viewId == R.id.stop) {
				if (audioService == null) return;
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			} else if (viewId == R.id.prev) {
				// Without a session on this playlist, previous only moves the current index and
				// redraws the list so the highlight moves; no audio starts.
				if (isPlayingCurrentPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					// Same local fallback as previous: the index advances and the list redraws
					// without starting playback.
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Only SEQUENTIAL switches to SHUFFLE; any other mode goes back to SEQUENTIAL.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(
							Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(
							Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// For example, a stored OFF becomes ONE_TRACK with the repeating_current_song
				// toast, and a second tap gives ALL_TRACKS.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						setRepeatMode(
								Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(
								Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(
								Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Dispatches a context-menu choice: the item id is the track index and the group id the
	 * action. Groups 1 to 3 set a sound, 4 shares, 6 opens track info, and 11 to 19 act on
	 * playback or on the track's cached copy. Every group handled here ends by returning true; any
	 * other group goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		final int groupId = item.getGroupId();
		// Menu.NONE is 0, so each "Menu.NONE | n" group equals n. Groups 1 to 4 and 6 match those
		// added in onCreateItemContextMenu.
		switch (groupId) {
			case Menu.NONE | 1:
				// Without write-settings access the request is parked and the user is sent to the
				// settings screen first; onActivityResult picks it up again when they return.
				// Groups 2 and 3 follow the same path.
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
					return true;
				}
				// A disabled entry still consumes the click: break leads to the shared return
				// true.
				break;
			case Menu.NONE | 2:
				if (notificationSoundMenuEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
					return true;
				}
				break;
			case Menu.NONE | 3:
				if (alarmSoundMenuEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
					return true;
				}
				break;
            case Menu.NONE | 4:
                if (shareMenuEnabled) {
                    Intent shareIntent;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            // describeTrack is empty only for an item with neither title nor uri;
                            // the app name is then shared instead.
                            String subject = describeTrack(track);
                            if (subject.length() == 0) {
                                subject = getString(R.string.listening_to, AppNameProvider.getAppName(this, appNameResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
                        } else {
                            shareIntent = null;
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        shareIntent = null;
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                    return true;
                }
                break;
			// Stores the track and shows the progress dialog; onPrepareDialog, which runs before
			// the dialog appears, starts the fetch that suits the track type.
			case Menu.NONE | 6:


				if (playlist != null) {
					AudioItem track = playlist.getItem(index);

					if (track != null) {
                        pendingTrack = track;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}


				break;
			// Downloads a cacheable, non-live track and attaches a play request to it. That
			// request is a PendingIntent for AudioService carrying the track index, playlist id,
			// manager action prefix, title and a second PendingIntent that asks the manager to
			// load the saved JSON playlist.
			case Menu.NONE | 11: {
				if (playlist != null) {
					AudioItem track = playlist.getItem(index);
					if (track != null) {
						if (track.isCacheable() && !track.type.isLiveStream()) {
							// Fresh request codes matter because PendingIntent.getService with the
							// same code and an equal intent returns the existing PendingIntent,
							// and extras do not count towards that equality.
							int requestCode = IdGenerator.next();
							String label = track.title;
							Intent loadPlaylistIntent;
							Intent audioServiceIntent = new Intent("com.belrato.dangduttopreggaeskaoffline.audio.action.PLAY", null, this, AudioService.class);
							audioServiceIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.TRACK_INDEX", index);
							audioServiceIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE", 0);
							if (playlist != null) {
								audioServiceIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYLIST_ID", playlist.id);
							}
							audioServiceIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio542405_PlaylistManager.getActionPrefix());
							if (label != null && !label.isEmpty()) {
								audioServiceIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.TITLE", label);
							}
							// The load intent gets its own fresh request code from IdGenerator for
							// the same reason.
							loadPlaylistIntent = Audio542405_PlaylistManager.createLoadIntent(this, "Audio542405_playlist.json");
							PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0);
							audioServiceIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);
							PendingIntent audioServicePendingIntent = PendingIntent.getService(this, requestCode, audioServiceIntent, 0);
							// With the cache service bound the download starts directly; otherwise
							// the same uri and PendingIntent go out in a DOWNLOAD intent with
							// AUTOPLAY set to true.
							if (audioServicePendingIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(track.uri, false, true, audioServicePendingIntent);
								} else {
									Intent audioCacheIntent = new Intent("com.belrato.dangduttopreggaeskaoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									audioCacheIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.FROM_URI", track.uri);
									audioCacheIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.AUTOPLAY", true);
									audioCacheIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.AUTOPLAY_INTENT", audioServicePendingIntent);
									startService(audioCacheIntent);
								}
							} else {
								// If no PendingIntent could be made, a toast explains it and the
								// method returns at once.
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}
					}
				}
				break;
			}
			// Queues the download without autoplay; live streams and non-cacheable items are
			// skipped, as in group 11.
			case Menu.NONE | 12: {
				if (playlist != null) {
					AudioItem track = playlist.getItem(index);
					if (track != null) {
						if (track.isCacheable() && !track.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.queueDownload(track.uri);
							} else {
								Intent audioCacheIntent = new Intent("com.belrato.dangduttopreggaeskaoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								audioCacheIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.FROM_URI", track.uri);
								audioCacheIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.AUTOPLAY", false);
								startService(audioCacheIntent);
							}
						}
					}
				}
				break;
			}
			// Cancelling goes only through the bound cache service; without it nothing happens.
			case Menu.NONE | 13: {
				if (playlist != null && audioCacheService != null) {
					AudioItem track = playlist.getItem(index);
					if (track != null) {
						audioCacheService.cancelDownload(track.uri);
					}
				}
				break;
			}
			// Groups 14 and 15 both play the chosen track.
			case Menu.NONE | 14:
			case Menu.NONE | 15:
				playTrackAt(index);
				break;
			// Pauses only when the service is on this playlist and the chosen track is its current
			// one; a long press on any other track does nothing.
			case Menu.NONE | 16: {
				if (audioService != null && playlist != null) {
					boolean doPause = false;
                    Playlist current = audioService.getPlaylist();
					if (playlist.isSameAs(current)) {
						if (playlist.isCurrentIndex(index)) {
							doPause = true;
						}
					}
					if (doPause) {
						audioService.startPosition = 0;
                        audioService.setAutoStart(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			}
			// Stops under the same rule as group 16: the service must be on this playlist and the
			// chosen track must be current.
			case Menu.NONE | 17: {
				if (audioService != null && playlist != null) {
					Intent stopIntent;
					boolean doStop = false;
					Playlist current = audioService.getPlaylist();
					if (playlist.isSameAs(current)) {
						if (playlist.isCurrentIndex(index)) {
							doStop = true;
						}
					}
					if (doStop) {
						audioService.startPosition = 0;
                        audioService.setAutoStart(false);
						stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			}
			// Resets a track's stored progress to 0. For the track now current in the service's
			// session the player also seeks to 0; for any other track only the cache service's
			// stored progress is reset, which needs that service bound. The list redraws when
			// something was reset.
			case Menu.NONE | 18: {
				boolean updateProgress = false;
				if (audioService != null && playlist != null) {
					Playlist current = audioService.getPlaylist();
					boolean current2 = playlist.isSameAs(current);
					boolean doPlay = current2 && playlist.isCurrentIndex(index);
					if (doPlay) {
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(index), 0);
						}
						updateProgress = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUri(index), 0);
						updateProgress = true;
					}
					if (updateProgress) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletes the cached file directly through the bound service, or through a DELETE
			// intent when it is not bound.
			case Menu.NONE | 19: {
				if (playlist != null) {
					AudioItem track = playlist.getItem(index);
					if (track != null) {
						if (audioCacheService == null) {
							Intent audioCacheIntent = new Intent("com.belrato.dangduttopreggaeskaoffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							audioCacheIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.FROM_URI", track.uri);
							startService(audioCacheIntent);
						} else {
							audioCacheService.deleteCachedFile(track.uri);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);

		}
		String eventName = getEventName();
		String eventTitle = getActivityTitleForAnalytics();
		return true;
	}

	/**
	 * Sets up the controls and list, restores dialog and refresh state from the saved bundle,
	 * reads the auto-play hints from the intent, then gets the playlist: built at once from
	 * resource arrays when it needs no expanding, otherwise requested from the playlist manager
	 * unless a load or expansion is already running. The services are bound later, in onStart, and
	 * the auto-play hints wait for them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Get API objects
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio542405_activity_title);

		// Inflate controls
		final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id declared in the inflated layout instead of replacing it with
			// another.
			musicControlsStub.setInflatedId(View.NO_ID);
			final View musicControls = musicControlsStub.inflate();
			if (musicControls == null) { musicControlsStub.setVisibility(View.GONE); };
		}

		// The button fields may already be set, since updatePlayPauseButtons also looks them up
		// lazily.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }

        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // Specify that changes in the content of the list
        // won't change the layout size of the RecyclerView.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppNameProvider.getAppNameResId(this);
		}

        // These locals shadow the fields of the same names; only showingTrackInfo is copied to its
        // field, and both locals choose the playlist's maximum age below.
        boolean showingTrackInfo = false;
        boolean gettingTrackInfo = false;


        // Initialize from saved instance state.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // The same key strings are used in onSaveInstanceState; a key changed on one side only
            // would silently restore null.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingTrack != null;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restoring through setTrackTitle rewrites statusText with the same value and
                // shows it in the title view.
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(
                    "PlaylistIsExpandable");
        };

        // Get data from intent.
        boolean setPending = false;
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is honoured only on a fresh start, so a rotation does not replay the
            // chosen track.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            setPending = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play is pending only for a fresh start not opened from the notification. For
        // example, fromNotification true gives false, and a recreation after rotation gives false
        // too.
        setPending = savedInstanceState == null && !setPending;
        autoPlayPending = setPending;

        // Get the playlist.

        if (!Audio542405_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio542405_track_types,
                    R.array.Audio542405_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A saved playlist up to 86400000 ms old is accepted normally; 0 is passed while
                // the info dialog is showing or its info is being fetched.
                long maxAge = 86400000; // 24 hours
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // A playlist that needs no expanding is built at once from the four resource
                // arrays and shown.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.path = "Audio542405/playlist_972270_855081_542405";
                Playlist.PlaylistExpander expander = pe.withResources(
                        this,
                        R.array.Audio542405_track_files,
                        R.array.Audio542405_track_titles,
                        R.array.Audio542405_track_descriptions,
                        R.array.Audio542405_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                // Must match the owner set in expandPlaylist; service and activity playlists are
                // matched by the path above.
                expander.ownerClassName = getClass().getName();
                // The list appears straight away; the auto-play hints are applied in
                // refreshPlaylistView only if the service is already bound.
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // The playlist is already being loaded or expanded.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio542405_track_types,
                        R.array.Audio542405_track_files);
                // On a fresh start while the manager is busy only needRefresh is rebuilt; after
                // recreation the restored values already hold it.
                needRefresh = playlistExpandable;
            }
            if (Audio542405_PlaylistManager.isExpanding(this)) {
                // On a new activity refreshItem is still null here, so this records
                // refreshInProgress and onCreateOptionsMenu starts the spinner once the menu
                // exists.
                startRefreshAnimation();
            }
        }


		// Volume keys control music playback.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Configure content ad.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Remember the display rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		};

		// As an int, 0xffffffff equals -1, so applyThemeColors takes its theme branch and uses the
		// toolbar theme's text color.
		applyThemeColors(0xffffffff);
	}

	/**
	 * Builds each managed dialog once; its contents are filled in every time it is shown, in
	 * onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
				// The inflated view is kept in trackInfoView for onPrepareDialog and
				// onSaveInstanceState.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
            case DIALOG_GETTING_TRACK_INFO: {
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Cancelling stops the fetch, clears the pending track and removes
                                // the dialog so the next request builds it anew; with no fetch
                                // running nothing is cleared.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrack = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });
                return dialog;
            }
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Keeps or removes the share and refresh actions. The refresh item stays only when needRefresh
	 * is set, and a refresh that was asked for before the menu existed starts its spinner here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            // Set up share menu item.
            MenuItem advMenuItem = menu.findItem(R.id.share);
            if (advMenuItem != null) {
                advMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (advMenuItem != null) {
                    advMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    advMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove share menu item.
            menu.removeItem(R.id.share);
        }

        // refreshItem is set to null when the item is removed, so startRefreshAnimation then
        // records the request in refreshInProgress.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Load the content ad.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running metadata fetch, clears the pending track and drops the service
	 * reference; unbinding itself happens in onStop.
	 */
	@Override
	protected void onDestroy() {
        if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;

		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles the options menu. The shuffle items change the mode but leave handled false, so they
	 * also reach the superclass; the repeat items count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(
						Playlist.ShuffleMode.SEQUENTIAL,
						null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(
						Playlist.ShuffleMode.SHUFFLE,
						null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
            // This entry shows the no_current_track toast whatever is playing.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Prefers what the service plays: listening_to with its now-playing text unless that
            // is empty or the no-track string, then the track uri when it is shareable. Without a
            // prepared service it describes the list's current track, and if nothing results the
            // app name is shared. For example, now-playing Song with shareable uri U gives the
            // listening_to text for Song, a space, then U.
            case R.id.share: {
                String subject = "";
                String trackTitle;
                AudioItem track;
                if (audioService != null && audioService.isPrepared()) {
                    trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        subject = getString(R.string.listening_to, trackTitle);
                    }
                    track = audioService.getCurrentItem();
                    // A space is added only when some text precedes the uri.
                    if (track != null && track.hasShareableUri()) {
                        if (subject.length() > 0) {
                            subject = subject + " ";
                        }
                        subject = subject + track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    track = playlist.getCurrentItem();
                    subject = describeTrack(track);
                }
                if (subject.length() == 0) {
                    subject = getString(R.string.listening_to, AppNameProvider.getAppName(this, appNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // The list position and playlist state are stored before the expansion may replace the
            // playlist.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                String eventName = getEventName();
                String eventTitle = getActivityTitleForAnalytics();
                handled = true;
                break;
		}
		if (!handled) {
			return super.onOptionsItemSelected(item) ? true : false;
		}
		return true;
	}

	/**
	 * The list position saved here lets refreshPlaylistView scroll back when the activity returns.
	 */
	@Override
	protected void onPause() {
		super.onPause();
        savePlaybackState();
        retainingConfig = false;
	}

	/**
	 * Fills a managed dialog each time it is shown. The info dialog shows each optional row only
	 * when its value is non-empty. For the progress dialog it starts the fetch that suits the
	 * pending track: a MetadataTask for live streams, an AssetMetadataTask on the file descriptor
	 * of a bundled asset, and a StreamInfoTask for any other item.
	 */
	@Override
	protected void onPrepareDialog(final int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						String title = this.trackTitle;
						String empty = "";
						if (title == null || title.length() <= 0) {
							empty = getString(R.string.track_has_no_title);
						} else {
							empty = title;
						}
						titleText.setText(empty);
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackArtist != null && trackArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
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
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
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
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackYear != null && trackYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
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
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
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
					final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// scrollTo is posted so it runs after the new description has been
								// laid out; before that the scroll view has no content height to
								// scroll into.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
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
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// With no pending track there is nothing to fetch. The dialog is removed, with an error
			// toast, in a posted runnable so that happens after this prepare call returns.
			final AudioItem item = pendingTrack;
			if (item == null) {
				if (handler != null) {
					handler.post(new Audio542405ErrorToastRunnable(this));
				}
			} else {
				if (item.type.isLiveStream()) {
					// Item is a web stream.
                    if (isNewTrackInfo(item.uri)) {
                        pendingTrack = item;
						MetadataTask.DownloadListener callbacks = new Audio542405DownloadListener(this, item);
						MetadataTask task = new MetadataTask(callbacks);
						trackInfoTask = task;
						task.execute(item.uri);
					} else {
						showTrackInfo(item, TrackMetadata.empty());
					}
				} else if (item.isAsset()) {
					// Item is an asset.
					pendingTrack = item;
					TrackInfoCallback callbacks = new Audio542405TrackInfoCallback(this, item);
					final AssetMetadataTask task = new AssetMetadataTask(callbacks);
					trackInfoTask = task;
					try {
						String fileName = item.uri;
                        // Asset paths are relative to the playlist folder when one is set; for
                        // example folder a and uri b.mp3 open a/b.mp3.
                        String audioFolder = playlist != null ? playlist.folder : null;
						if (audioFolder != null && !"".equals(audioFolder)) {
							fileName = audioFolder + "/" + fileName;
						}
						// openFd throws IOException when the asset cannot be opened, which the
						// catch below handles.
						AssetFileDescriptor afd = getAssets().openFd(fileName);
						task.execute(afd);
					} catch (IOException e) {
						// The asset could not be opened.
						e.printStackTrace();
						// On failure the task and the pending track are dropped, and a posted
						// Audio542405ShowInfoRunnable takes over for the item.
						trackInfoTask = null;
						pendingTrack = null;
						if (handler != null) {
							handler.post(new Audio542405ShowInfoRunnable(this, item));
						}
					}
				} else {
					// Item is a podcast.
					pendingTrack = item;
					TrackInfoCallback callbacks = new Audio542405TrackInfoCallback(this, item);
					StreamInfoTask task = new StreamInfoTask(callbacks);
					trackInfoTask = task;
					task.execute(item.uri);
				}
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * is prepared.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // SEQUENTIAL checks the off entry; any other mode checks the on entry.
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF is also the default if the switch matches no case.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the sound requests from setSoundWithPermission: a grant runs
	 * setSound for the parked index, a denial does nothing. Other codes go to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The parked request is cleared whatever the outcome, including for codes handled by the
		// superclass.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Returning from the background, an expandable playlist is refreshed according to the
	 * manager's status: expanded again when it reports EXPANDED, reloaded with a 24 hour limit
	 * when it reports SAVED, and left alone otherwise.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio542405_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000; // 24 hours
                loadPlaylist(maxAge);
            }
        }
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that a configuration change is retaining state; onPause clears the mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads back; each key string must match on both sides.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);



		// A fetch in progress is saved so the new activity sets gettingTrackInfo, which makes
		// onCreate request the playlist with a maximum age of 0.
		if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the info dialog shows; otherwise the key is
		// absent and onCreate reads the default 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady",
                refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);


	}

	/**
	 * Binds both services once per start and registers the three local receivers, then redraws the
	 * controls. serviceStarting blocks a second bind while the first is pending; onStop clears it.
	 */
	@Override
	protected void onStart() {
		super.onStart();


		playbackMode = PodcastPreferences.getPlayerType(this);
		// The two binds are issued together, which onStop relies on when it decides to unbind the
		// cache service.
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent playIntent = new Intent("com.belrato.dangduttopreggaeskaoffline.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE", 0);
			bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
			bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

        // The receivers are registered with LocalBroadcastManager, so only broadcasts sent through
        // it within this process arrive; each is registered once and nulled again in onStop.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belrato.dangduttopreggaeskaoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.belrato.dangduttopreggaeskaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belrato.dangduttopreggaeskaoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.belrato.dangduttopreggaeskaoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.belrato.dangduttopreggaeskaoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belrato.dangduttopreggaeskaoffline.Audio542405.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belrato.dangduttopreggaeskaoffline.Audio542405.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belrato.dangduttopreggaeskaoffline.Audio542405.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belrato.dangduttopreggaeskaoffline.Audio542405.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belrato.dangduttopreggaeskaoffline.Audio542405.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Until the player connection arrives this shows the no-track state, because audioService
        // is still null or from an earlier connection.
        refreshPlaybackUi();


	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds both services, unregisters the receivers and drops view references.
	 */
	@Override
	protected void onStop() {
		super.onStop();
        if (playlistExpandable && !Audio542405_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }


        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds if bound or a bind is pending. serviceStarting is reset so the next onStart binds again.
        boolean bindRequested = serviceBound || serviceStarting;
        if (bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        // cacheBound is true only once connected; also testing bindRequested unbinds a cache bind
        // that was requested but not yet connected, since onStart issues both binds together.
        if (cacheBound || bindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing the views makes the next refreshPlaybackUi look them up and rewrite the title,
        // and a pending progressUpdater run sees seekBar null and stops.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
	}

	/**
	 * A color of -1 means no toolbar color, so the controls keep their background; the swatch goes
	 * to applyThemeColors, where -1 selects the theme text color.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int swatch) {
		if (color != -1) {
			this.toolbarColor = color;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(swatch);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// Private methods
	
	
    private String describeTrack(AudioItem item) {
        // Without a title the uri is used alone. With one, the format is title, then any of
        // artist, album and year in brackets separated by commas, then the uri after a space
        // when it is a web url. For example "Song" with year "1999" gives "Song (1999)".
        String subject = "";
        if (item != null) {
            String itemTitle = item.title;
            String context = "";
            if (itemTitle == null || itemTitle.length() == 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    subject = item.uri;
                }
            } else {
                context = item.artist;
                String category = item.album;
                String genre = item.year;
                boolean isContext = context != null && context.length() > 0;
                boolean isCategory = category != null && category.length() > 0;
                boolean isGenre = genre != null && genre.length() > 0;
                subject = itemTitle;
                // With title Song, artist A and album B but no year, the subject becomes Song (A,
                // B).
                if (isContext || isCategory || isGenre) {
                    subject = itemTitle + " (";
                    if (isContext) {
                        subject += context;
                        if (isCategory) {
                            subject += ", " + category;
                        }
                        if (isGenre) {
                            subject += ", " + genre;
                        }
                    } else if (isCategory) {
                        subject += category;
                        if (isGenre) {
                            subject += ", " + genre;
                        }
                    } else if (isGenre) {
                        subject += genre;
                    }
                    subject += ")";
                }
                // The uri is appended only when the item reports a shareable uri.
                if (item.hasShareableUri()) {
                    if (subject.length() > 0) {
                        subject += " ";
                    }
                    subject += item.uri;
                }
            }
        }
        // Non-empty text is wrapped in the listening_to string; empty text stays empty so callers
        // can fall back to the app name.
        return subject.length() == 0 ? "" : getString(R.string.listening_to, subject);
    }

    /**
     * Audio lowercased is audio, so this returns audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException, so callers may pass only the alarm, notification and ringtone
	 * types.
	 */
	private String getSoundTypeName(int type) {
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: "
						+ Integer.toString(type));
		}
		return getString(resId);
	}

	/**
	 * Works out two colors and tints the controls. colorLight is the swatch, or for -1 the toolbar
	 * theme's text color, kept unchanged when no toolbar theme resolves. colorAccent is the
	 * theme's inactive variant of colorLight, or colorLight itself without a theme.
	 */
	private void applyThemeColors(int swatch) {
		if (swatch == -1) {
			int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				int color = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarThemeResId));
				colorLight = color;
			}
		} else {
			colorLight = swatch;
		}
		// colorAccent starts equal to colorLight so it has a value even when no toolbar theme
		// resolves below.
		colorAccent = colorLight;
		int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			int color = ThemeUtils.getInactiveColor(
					ThemeUtils.resolveTheme(this, toolbarThemeResId), colorLight);
			colorAccent = color;
		}

		// Apply colors.

		ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(colorLight, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(colorLight, PorterDuff.Mode.SRC_IN);
        }

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(colorLight);
		}

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(colorLight);
		}

		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(colorLight, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(colorLight, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(colorAccent, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(colorAccent, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(colorLight);
		}

	}

    /**
     * Attaches or updates the adapter, scrolls to the position savePlaybackState stored, then, if
     * the service is bound, consumes the launch auto-play hints. Without a bound service the hints
     * are left for playerConnection.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio542405));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences is this activity's own preferences file, separate from the one used for
        // the modes.
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            int listIndex = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Same precedence as in playerConnection: stopped, or paused on a different
                // playlist, starts the chosen track; a pause on this same playlist is kept.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With nothing pending the method returns before touching the flag.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * One named preferences file holds the shuffle and repeat modes, so they persist across
     * launches of this screen.
     */
    private SharedPreferences getPreferences3() {
        return getSharedPreferences("com.belrato.dangduttopreggaeskaoffline.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF when the key is absent.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences sp = getPreferences3();
        if (sp != null) {
            String modeString = sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // Enum.valueOf throws IllegalArgumentException for a stored name that is not a
            // RepeatMode constant; the fallbacks below apply only when no preferences object is
            // returned.
            mode = Playlist.RepeatMode.valueOf(modeString);
        }

        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Reads PLAYLIST_MODE the same way, defaulting to SEQUENTIAL when the key is absent.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences sp = getPreferences3();
        if (sp != null) {
            String modeString = sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }

        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the accepted
     * maximum age in milliseconds. PlaylistManagerReceiver adopts the playlist on PLAYLIST_LOADED
     * and starts an expansion on PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.belrato.dangduttopreggaeskaoffline.Audio542405.PlaylistManager.action.LOAD", null,
                this, Audio542405_PlaylistManager.class);
        intent.putExtra(
                "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME",
                "Audio542405_playlist.json");
        // maxAge is a long, so the extra is stored as a long.
        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Builds a playlist with the same path, source, modes and owner as onCreate, hands it to the
     * manager as its current playlist, then starts the EXPAND action with the four resource array
     * ids, the JSON file name and SAVE_AFTER_EXPANDING. The spinner runs until PLAYLIST_EXPANDED
     * or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.belrato.dangduttopreggaeskaoffline.Audio542405.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio542405_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio542405/playlist_972270_855081_542405";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        // The owner is the class name. isSameAs comparisons with the service rely on the path
        // above matching the one set in onCreate.
        playlistExpander.ownerClassName = this.getClass().getName();
        Playlist playlist = playlistExpander.build();
        // The current playlist is set on the manager before the EXPAND intent is started.
        Audio542405_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio542405_track_files);
        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio542405_track_titles);
        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio542405_track_descriptions);
        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio542405_track_types);
        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME", "Audio542405_playlist.json");
        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Update the playlist icon so it
        // shows a Refreshing in progress state.
        startRefreshAnimation();
    }

    /**
     * Puts the activity's playlist into the manager's current slot, then sends the SAVE action
     * with the same JSON file name used for loading.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.belrato.dangduttopreggaeskaoffline.Audio542405.PlaylistManager.action.SAVE", null,
                this, Audio542405_PlaylistManager.class);
        intent.putExtra(
                "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME",
                "Audio542405_playlist.json");
        Audio542405_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible list row, or 0 when none is, and, with a playlist, its player
     * state name and current index in the activity's own preferences; refreshPlaylistView reads
     * listIndex back.
     */
    private void savePlaybackState() {
        int listIndex = 0;
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list.
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the activity
                    // goes on pausing.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and on this same playlist; play, pause, seek and the
     * broadcasts all depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Stops the ticks and forces the time visible; it does nothing until the time view has been
     * looked up.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (timeCurrentView != null) {
                blinker.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * From API 23 changing system sounds needs the write-settings special access, checked with
     * Settings.System.canWrite; earlier versions have no such check here.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Reports no telephony only when a TelephonyManager exists and its phone type is NONE; a
     * missing manager counts as telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file it maps to
     * exists.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    // Hands a newly loaded playlist to the audio service, keeping the playing track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Needs both a bound service and a new playlist; a service without a playlist simply
        // receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.checkState();
                // When the service playlist already equals this one, the index is not remapped. A
                // service playlist that is a different playlist is left playing (return). A
                // same-playlist one has its playing track found in the new list.
                if (!activePlaylist.isEqualTo(playlist)) {
                    if (!activePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is reused when it still names the playing item;
                    // otherwise the playing item is looked up in the new list by item, then by
                    // uri. For example, if the item at index 3 is no longer the playing one and
                    // the playing uri sits at 5 in the new list, index 5 becomes current.
                    int playingTrackIndex = activePlaylist.getCurrentIndex();
                    if (playingTrackIndex == -1 || !AudioItem.isSameTrack(activePlaylist.getItem(playingTrackIndex), audioService.getCurrentItem())) {
                        AudioItem playingTrackItem = audioService.getCurrentItem();
                        if (playingTrackItem != null) {
                            playingTrackIndex = newPlaylist.indexOf(playingTrackItem);
                            if (playingTrackIndex == -1) {
                                playingTrackIndex = newPlaylist.indexOfUri(playingTrackItem.uri);
                            }
                        } else {
                            playingTrackIndex = -1;
                        }
                    }
                    // An index of -1 or one beyond the new list leaves the new playlist's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(playingTrackIndex)) {
                        newPlaylist.setCurrentIndex(playingTrackIndex);
                    }
                }
                // The new playlist takes over the service's playback state before it is handed
                // over.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Called when fetched info is ready. It clears the fetch state at once, then on the handler's
     * thread removes the progress dialog, fills the dialog fields and shows the info dialog.
     * Artist, album and year are set to empty here, so only title, status and description appear.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String trackTitle;
                    String trackShoutcast;

                    // Metadata counts as absent when null or the very instance returned by
                    // TrackMetadata.empty(), since the comparison is by reference.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            // With song text the title becomes the track title, two line
                            // separators, then the song; for example Radio and Tune show Radio, a
                            // blank line, then Tune.
                            trackTitle = item.title + newline + newline + metadata.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        // A nonzero status is shown as online, zero as offline.
                        String status = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                        trackShoutcast = status;
                    }
                    // The outer fields are named explicitly because the locals of the same names
                    // shadow them.
                    Audio542405.this.trackTitle = trackTitle;
                    Audio542405.this.trackShoutcast = trackShoutcast;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackInfo(item.uri);

                }
            });
        }
    }

    /**
     * True for any non-null url other than the one in lastBadHtml; a null url counts as not new.
     */
    private boolean isNewTrackInfo(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * SEQUENTIAL shows the shuffle icon in colorAccent; SHUFFLE keeps the icon and uses
     * colorLight, so the active mode is drawn in the lighter color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int colorFilter = colorLight;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilter = colorAccent;
                    break;
                case SHUFFLE:
                    colorFilter = colorLight;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilter = colorAccent;
                    shuffleIndicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both the activity playlist and the service playlist, reshuffling when
     * switching to SHUFFLE, then redraws the indicator, stores the mode and shows the message if
     * one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist activePlaylist = null;
        if (audioService != null) {
            activePlaylist = audioService.getPlaylist();
        }
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service playlist is reshuffled only when there is no activity playlist or
                // their orders differ, so a service playlist already in the activity's new order
                // keeps it.
                if (playlist == null || !activePlaylist.hasSameOrder(playlist)) {
                    activePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences sp = getPreferences3();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon in colorAccent, ONE_TRACK the repeat-one icon in colorLight, and
     * ALL_TRACKS the repeat icon in colorLight.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int colorFilter = colorLight;
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorFilter = colorAccent;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorFilter = colorLight;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorFilter = colorLight;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorFilter = colorAccent;
                    repeatIndicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and the activity playlist, redraws the indicator, stores the
     * mode and shows the message if one is given; the menu paths pass null and show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences sp = getPreferences3();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // Made once with empty text; later calls only change the text and show it again,
                // replacing the previous message.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * With the menu item present the spinner appears now and the flag is cleared; otherwise the
     * flag records the request and onCreateOptionsMenu calls back here once the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_action_progress);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Clears the flag whether or not the item exists, so a recorded request is dropped too.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshInProgress = false;
    }

    /**
     * Parks the request, shows the rationale, and on OK opens the system screen for this package's
     * write-settings access with request code 50, which onActivityResult handles. Cancel, back or
     * any other button clears the parked request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;
        String rationale = getString(R.string.write_settings_permission_request);
        showConfirmDialog(rationale,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: scheme makes the settings screen open for this one
                                // app.
                                intent.setData(Uri.parse("package:com.belrato.dangduttopreggaeskaoffline"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Hands one track to SetRingtoneService as the given RingtoneManager type after checks:
     * external storage mounted, a playlist and an item at the index, no live stream, and for a
     * ringtone a phone radio. Each failed check shows a toast instead. SetRingtoneReceiver listens
     * for its RINGTONE_SET and ERROR broadcasts.
     */
    private void setSound(int itemIndex, int type) {
        String state = Environment.getExternalStorageState();
        boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(state);

        if (externalStorageAvailable) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Live stream - can't set as sound.
                        String typeName = getSoundTypeName(type);
                        int duration = Toast.LENGTH_LONG;
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream, typeName),
                                duration).show();
                    } else {
                        // Notification and alarm sounds are still allowed without telephony; only
                        // the ringtone is refused.
                        if (!hasTelephony()) {
                            if (type == RingtoneManager.TYPE_RINGTONE) {
                                int duration = Toast.LENGTH_LONG;
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                        duration).show();
                                return;
                            }
                        }
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getSoundTypeName(type);
            int duration = Toast.LENGTH_LONG;
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage, typeName),
                    duration).show();
        }
    }

    /**
     * Runs a sound request once WRITE_EXTERNAL_STORAGE is granted. Without it, the system prompt
     * is requested with the sound code as request code, after a rationale dialog when the platform
     * says one is due, and onRequestPermissionsResult finishes the job. With the permission the
     * request runs now and the parked values are cleared.
     */
    private void setSoundWithPermission(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale path parks the request until the user answers; back or cancel clears
            // it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Show Android permission prompt
                                        ActivityCompat.requestPermissions(
                                                Audio542405.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
                return;
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
                return;
            }
        };

        // 1 is ringtone, 2 notification and 3 alarm; any other code does nothing.
        switch (requestCode) {
            case 1:
                setSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSound(index, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by the which value, BUTTON_POSITIVE or
     * BUTTON_NEGATIVE.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        android.support.v7.app.AlertDialog alertDialog = builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        alertDialog.show();
    }



    /**
     * Makes index current in the activity playlist and, if the adapter has an item there and the
     * service is bound, hands the playlist to the service and sends a play intent for that index.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // recyclerView is assigned in onCreate, so this must not run before it.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
        AudioItem item = null;
        if (playlistAdapter != null) {
            item = playlistAdapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoStart(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.TRACK_INDEX", index);
                startService(playIntent);

                // Dropping the title view makes the next refreshPlaybackUi look it up again and
                // rewrite the title with the new track's text.
                trackTitleView = null;

                // If the binding was lost, the play intent is reused to bind again; otherwise the
                // controls are redrawn at once.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }


    /**
     * Redraws seek bar, times, title and buttons. With no service or another playlist playing, the
     * controls reset to the no-track state and the list redraws. Otherwise, with a prepared
     * player, the bar's maximum is the duration, times are formatted from position and duration, a
     * -1 shows 0:00, and progressUpdater starts while playing. The seek listener is installed on
     * every call past the reset.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                int maxProgress = audioService.getDuration();
                seekBar.setMax(maxProgress);
                // The title is replaced only when its view must be looked up again, no text was
                // set, or the no-track text shows; other text set since, such as an error, is
                // kept.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                String currentTimeString;
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    currentTimeString = TimeFormatter.format(seekPosition);
                } else {
                    seekBar.setProgress(0);
                    currentTimeString = "0:00";
                }
                setCurrentTime(currentTimeString);
                int duration = audioService.getDuration();
                String totalTimeString = "0:00";
                if (duration != -1) {
                    totalTimeString = TimeFormatter.format(duration);
                }
                setTotalTime(totalTimeString);
                if (audioService.isPlaying()) {
                    // The updater's first run comes one second later and keeps reposting while
                    // playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                    // Only user drags seek; progress set by code also calls this listener with
                    // fromUser false and is ignored. The clock follows the drag even when the
                    // service plays another playlist.
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar sb) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar sb) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * statusText is updated even when no title view exists, so the text still reaches
     * onSaveInstanceState.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The view is looked up once and cached; the blinker and stopBlinking use the cached field.
     */
    private void setCurrentTime(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * Exactly one of play and pause is visible: pause while playing this playlist, play otherwise;
     * playing another playlist counts as not playing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingCurrent = (playing && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    // Receivers

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Applies broadcasts from AudioService. STATE_CHANGED updates the controls for the new
         * state, POSITION_CHANGED moves the bar and clock, NOW_PLAYING_TEXT_CHANGED sets the
         * title, and ERROR shows its message in the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every action is ignored unless the service is on this playlist, so another screen's
            // session never touches these controls.
            if (!isPlayingCurrentPlaylist()) return;
            if ("com.belrato.dangduttopreggaeskaoffline.broadcast.STATE_CHANGED".equals(action)) {
                String playStateString = intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.extra.STATE");
                intent.getIntExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE", 0);
                String title;
                // The STATE extra must carry the name of a PlaybackState constant; Enum.valueOf
                // throws for an unknown name and for null.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playStateString);

                switch (playbackState) {
                    // Preparing already shows the pause button and resets the clock to 0:00 before
                    // audio starts.
                    case Preparing:
                        if (audioService != null) {
                            title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // A pause leaves the position showing and starts the time flashing.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }

                        break;

                    // A stop resets bar and clock and blanks the title unless it already shows the
                    // no-track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                title = "";
                                setTrackTitle(title);
                            }
                        }
                        break;
                }
                // The list redraws after every state change so row states follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.belrato.dangduttopreggaeskaoffline.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates land only while the seek bar reference is set, that is between
                // refreshPlaybackUi and onStop.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.belrato.dangduttopreggaeskaoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.belrato.dangduttopreggaeskaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track string. With the player stopped, other text blanks
                // the title unless the title shows the no-track text, in which case the new text
                // is shown.
                if (title == null || title.length() == 0) {
                    // Display No Track message.
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                title = "";
                            }
                        }
                    }
                }
                setTrackTitle(title);
            } else if ("com.belrato.dangduttopreggaeskaoffline.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.belrato.dangduttopreggaeskaoffline.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }


    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies playlist manager results. LOADED and EXPANDED adopt the manager's current
         * playlist with the stored modes, sync it into the service and redraw; LOADED also saves
         * it and refreshes the controls. NOT_LOADED falls back to expanding, and an ERROR with
         * status ERROR_EXPANDING stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belrato.dangduttopreggaeskaoffline.Audio542405.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before playlist is replaced: the service counts as on this playlist when
                // it has none or the same one, and then receives the new instance. For example, a
                // service with no playlist gives true.
                boolean playingCurrentBeforeNewPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio542405_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // audioService is non-null here because the flag above requires it.
                    if (playingCurrentBeforeNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.belrato.dangduttopreggaeskaoffline.Audio542405.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.belrato.dangduttopreggaeskaoffline.Audio542405.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingCurrentBeforeNewPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio542405_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playingCurrentBeforeNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the manager had no playlist to hand over.
                stopRefreshAnimation();
            } else if ("com.belrato.dangduttopreggaeskaoffline.Audio542405.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.belrato.dangduttopreggaeskaoffline.Audio542405.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; every playlist and service access in the task
         * goes through it.
         */
        Audio542405 activity;

        /**
         * Runs off the main thread over every playlist item, stopping early when cancelled. A
         * saved entry loses its flag when storage is unmounted or its file is gone; a DOWNLOADED
         * entry becomes saved when its file exists and NONE otherwise. The result tells
         * onPostExecute whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
                boolean canDownload = NetworkUtils.isOnline();
                if (activity.audioService != null) {
                    boolean playingCurrent = playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another playlist, currentItem is AudioItem.empty(),
                    // and isCurrent only matters together with playingCurrent.
                    AudioItem currentItem = playingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are queued again only when the network is up
                                // and the item is cacheable and not a live stream.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingCurrent || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing, PAUSED
                            // while paused, and is skipped otherwise; this runs whether or not it
                            // already has a cache entry.
                            if (playingCurrent && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player only saved flags and DOWNLOADED states are reconciled;
                    // entries that need no change continue before changed is set.
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setSaved(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws the list only when something changed and the task
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


}
