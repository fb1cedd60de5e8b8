/*
 * Drives a playlist screen: it builds or loads a Playlist, shows it through PlaylistAdapter in a
 * RecyclerView, and controls playback by binding to AudioService and file caching by binding to
 * AudioCacheService. onCreate either builds the list straight from resource arrays or starts
 * Audio531492_PlaylistManager to load or expand it. The manager's PLAYLIST_LOADED and
 * PLAYLIST_EXPANDED broadcasts then swap in its playlist, sync it into the audio service and
 * rebind the adapter. onStart binds both services and registers three local broadcast receivers,
 * and onStop saves the playlist and undoes that work. Playback state reaches the screen through
 * the service connection, AudioServiceReceiver broadcasts and a once-a-second progress loop, while
 * shuffle and repeat modes are kept in SharedPreferences. Long-press actions set ringtones through
 * a write-settings then storage permission chain, share text, fetch track info through managed
 * dialogs and manage downloads.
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the list; refreshAdapter passes this three times when it creates the
 * PlaylistAdapter, so those callbacks land in onClick, onItemClick and onCreateItemContextMenu
 * below.
 */
public class Audio531492 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Background pass that reconciles every playlist item with the cache service's records. Saved
	 * items whose file is gone lose the saved flag, DOWNLOADED items become saved or fall back to
	 * NONE, QUEUED items are re-queued when online, stale PLAYING or STREAMING marks become
	 * STOPPED, and the current track takes its state from the audio service. It returns whether
	 * any row's look changed so onPostExecute can redraw. cacheConnection starts it once the cache
	 * service is bound and onStop cancels it.
	 */
	final class CacheSyncTask extends AsyncTask<Integer, Void, Boolean> {
		@Override
		protected void onCancelled() {
		}

		@Override
		protected Boolean doInBackground(Integer... arg0) {
			// Reads the field into a local once, so if the main thread swaps in a new playlist
			// (for example in PlaylistManagerReceiver) the whole pass still walks one list.
			Playlist playlist = Audio531492.this.playlist;
			boolean needRefresh = false;
			
			// With no playlist or no bound cache service there is nothing to reconcile and the
			// task returns false, so no redraw happens.
			if (playlist != null && cacheService != null) {
				// Storage and network state are sampled once per pass, not per item, so every item
				// in one pass is judged against the same conditions.
				boolean storageReady = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
				boolean onLine = NetworkUtils.isOnline();
				
				// With the audio service bound, playback states are reconciled too; the else
				// branch further down handles only the saved and downloaded flags.
				if (audioService != null) {
					// isPlayingList is true when the service holds this same list. When it holds
					// another list, the placeholder from AudioItem.empty() stands in for the
					// current item; the playback-state block at the end also requires
					// isPlayingList, so that placeholder can never mark a row as playing.
					boolean isPlayingList = playlist.isSameAs(audioService.getPlaylist());
					// Sync playlist with cache items to figure out which items are good.
					AudioItem current = isPlayingList ? audioService.getCurrentItem() : AudioItem.empty();
					
					for (int i = 0, size = playlist.size(); i < size; i++) {
						// Checking once per item lets the cancel(true) from onStop end the pass
						// quickly on a long list; items before the break keep any changes already
						// written.
						if (isCancelled()) {
							break;
						}
						
						AudioItem item = playlist.getItem(i);
						// A null entry in the playlist is skipped rather than ending the pass.
						if (item == null) {
							continue;
						}
						
						String itemUri = item.uri;
						boolean isCurrent = item.isSameAs(current);

						// Reset saved status so we can check for updates
						if (cacheService.hasItem(itemUri)) {
							// Everything inside this block works on the cache record for the
							// item's URI; items the cache service has never seen only reach the
							// current-track check below.
							CacheItem ci = cacheService.getCacheItem(itemUri);
							// A saved item stays saved only while storage is ready and its file
							// still exists. Otherwise it is unsaved and the row redrawn.
							if (ci.saved) {
								// A saved item stays saved only when external storage is mounted
								// and isCachedFileAvailable finds its file, so unmounting storage
								// unsaves every saved item in this pass.
								if (storageReady && isCachedFileAvailable(ci.fileName)) {
									// This item is still saved
								}
								else {
									// Unsaving changes how the row is drawn, so needRefresh is
									// raised.
									cacheService.setSaved(itemUri, false);
									needRefresh = true;
								}
							}
							else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
								// Double-check that this item is supposed to be downloaded
								if (storageReady && isCachedFileAvailable(ci.fileName)) {
									// Yes, it's a saved item
									cacheService.setSaved(itemUri, true);
								}
								else {
									// No, it shouldn't be saved anymore. Just change its status.
									cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
								}
								// Both outcomes above change the item's displayed state, so a
								// redraw is needed whichever way it went.
								needRefresh = true;
							}

							CacheItem.CacheState state;
							state = ci.state;
							// A QUEUED download is handed to queueDownload again only when the
							// device is online and the item is cacheable and not a live stream;
							// offline it stays QUEUED and a later pass retries it.
							if (onLine && state == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable() && ! item.type.isLiveStream()) {
									cacheService.queueDownload(item.uri);
								}
							}
							else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								// If we're not playing the list anymore, or this isn't the current item, make sure we don't show it as playing
								if ( ! isPlayingList || ! isCurrent) {
									// For example, a row left as PLAYING from an earlier session,
									// while the service now plays a different list, is set to
									// STOPPED so its playing icon disappears.
									cacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
									needRefresh = true;
								}
							}
						}
						
						// This check sits outside the hasItem block, so the current track's state
						// is set even when the cache service had no record for its URI. Playing
						// maps to STREAMING or PLAYING depending on isStreaming, paused maps to
						// PAUSED, and a stopped service leaves whatever the earlier steps set.
						if (isPlayingList && isCurrent) {
							if (audioService.isPlaying()) {
								cacheService.setStatus(itemUri, audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								needRefresh = true;
							}
							else if (audioService.isPaused()) {
								cacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
								needRefresh = true;
							}
						}
					}
				}
				else {
					// Sync playlist with cache items to figure out which items match (need a refresh)
					for (int i = 0, size = playlist.size(); i < size; i++) {
						if (isCancelled()) {
							break;
						}
						
						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}
						
						String itemUri = item.uri;
						if (cacheService.hasItem(itemUri)) {
							CacheItem ci = cacheService.getCacheItem(itemUri);
							if (ci.saved) {
								// Same rule as the bound branch: unmounted storage or a missing
								// file clears the saved flag.
								if ( ! storageReady || ! isCachedFileAvailable(ci.fileName)) {
									cacheService.setSaved(itemUri, false);
									needRefresh = true;
								}
							}
							else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
								// If it's in our cache dir, consider it saved; if not, consider it not downloaded.
								if (storageReady && isCachedFileAvailable(ci.fileName)) {
									// A DOWNLOADED item whose file is present is promoted to
									// saved; otherwise its state falls back to NONE. Either way
									// the row changes, hence the refresh below.
									cacheService.setSaved(itemUri, true);
								}
								else {
									cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
								}
								needRefresh = true;
							}
						}
					}
				}
			}
			
			// The flag travels to onPostExecute, which runs on the main thread where touching the
			// adapter is allowed.
			return new Boolean(needRefresh);
		}

		@Override
		protected void onPostExecute(Boolean needRefresh) {
			// The redraw is skipped when the task was cancelled (the activity is stopping), when
			// no record changed, or when there is no list view to redraw.
			if ( ! isCancelled() && needRefresh && recyclerView != null) {
				RecyclerView.Adapter rva = recyclerView.getAdapter();
				if (rva != null) {
					rva.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Activity type reported through getActivityTypeForAnalytics and the base for getEventName.
	 */
	static final private String AUDIO_EVENT = "Audio";

	/**
	 * Lowercases the event type and appends a suffix: "Audio" becomes "audio_event".
	 */
	static private String getEventName() {
		return (AUDIO_EVENT.toLowerCase() + "_event");
	}

	static private boolean startupFlag = true;

	/**
	 * Keys in the activity's own getPreferences file. LIST_INDEX holds the first fully visible
	 * row, which refreshAdapter scrolls back to; SAVED_STATE holds the playlist's player state
	 * name; both are written by savePlaybackState.
	 */
	static final private String LIST_INDEX = "listIndex";
	static final private String SAVED_STATE = "playerState";
	
	/**
	 * Name of the shared preferences file that getPrefs opens; shuffle and repeat modes are stored
	 * there as enum names under the two keys below, so getSavedShuffleMode and getSavedRepeatMode
	 * can rebuild them with valueOf.
	 */
	static final private String MANAPREFS_NAME = "com.belrato.dangduttopreggaeskaoffline.AudioActivity";
	static final private String PLAYLIST_MODE = "PLAYLIST_MODE";
	static final private String REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Managed dialog ids passed to showDialog and removeDialog and matched in onCreateDialog and
	 * onPrepareDialog.
	 */
	static final private int DIALOG_TRACK_INFO = 2;
	static final private int DIALOG_WAITING_FOR_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume the
	 * pending ringtone action.
	 */
	static final private int ACTIVITY_CONFIGURE_WRITE_SETTINGS = 50;

	/**
	 * Request codes for the storage permission request. Each also names the sound type to set:
	 * saveWithPermission and onRequestPermissionsResult map them to the RingtoneManager types, and
	 * pendingRequestCode holds one of them between steps.
	 */
	static final private int PERMISSION_REQUEST_AUDIO_RINGTONE = 1;
	static final private int PERMISSION_REQUEST_AUDIO_NOTIFICATION = 2;
	static final private int PERMISSION_REQUEST_AUDIO_ALARM = 3;

	/**
	 * Context menu group ids. Each menu item's group picks the action in onContextItemSelected
	 * while its item id carries the track index; onCreateItemContextMenu adds only the ringtone,
	 * notification, alarm, share and track-info groups.
	 */
	static final private int CONTEXT_MENU_GROUP_RINGTONE = 1;
	static final private int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
	static final private int CONTEXT_MENU_GROUP_ALARM = 3;
	static final private int CONTEXT_MENU_GROUP_SHARE = 4;
	static final private int CONTEXT_MENU_GROUP_SHOW_TRACK_INFO = 6;
	static final private int CONTEXT_MENU_GROUP_CACHE_AND_PLAY_FILE = 11;
	static final private int CONTEXT_MENU_GROUP_DOWNLOAD_FILE = 12;
	static final private int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD_FILE = 13;
	static final private int CONTEXT_MENU_GROUP_LOAD_AND_PLAY_AUDIO = 14;
	static final private int CONTEXT_MENU_GROUP_PLAY_AUDIO = 15;
	static final private int CONTEXT_MENU_GROUP_PAUSE_AUDIO_PLAYER = 16;
	static final private int CONTEXT_MENU_GROUP_STOP_AUDIO_PLAYER = 17;
	static final private int CONTEXT_MENU_GROUP_REMOVE_PROGRESS = 18;
	static final private int CONTEXT_MENU_GROUP_DELETE_FILE = 19;

	// Runtime state
	static private AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	/**
	 * A single Toast is created lazily and reused by showToast, so a new message replaces the text
	 * of the one on screen instead of queuing behind it.
	 */
	private Toast toast = null;
    private int toolbarSwatch;
    
    /**
     * Tints for the control icons and text; applyToolbarColors replaces both starting values from
     * the toolbar theme or the palette swatch before the controls are tinted.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

	/**
	 * -1 means not looked up yet; onCreate resolves it through AppNameProvider, and the share
	 * actions use it for their generic text.
	 */
	int appNameResId = -1;

	// Recycler view
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	
	/**
	 * True while the track-info dialog is up; the OK button and cancel listener clear it, and it
	 * is saved and restored across recreation so the dialog text can be rebuilt.
	 */
	boolean showingTrackInfo;
    /**
     * Vertical scroll of the track-info description, read from the view in onSaveInstanceState and
     * re-applied in onPrepareDialog after recreation.
     */
    int trackInfoScrollY;
	// A dialog and an alert view for getting and constructing the track info
	String trackInfoTitle;
	/**
	 * Text for the track-info sections, filled by showTrackInfo and rendered by onPrepareDialog,
	 * where a null or empty value hides its whole section.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * View inflated by onCreateDialog for the track-info dialog and filled in each time
	 * onPrepareDialog runs for it.
	 */
	private View trackInfoView;
	/**
	 * The item whose info is being fetched. A non-null value is what makes onPrepareDialog start a
	 * lookup, and it is saved as a Parcelable so onCreate can tell a lookup was in flight.
	 */
	AudioItem pendingTrackInfo;
	/**
	 * The running lookup, kept so the waiting dialog's cancel listener and onDestroy can cancel
	 * it; showTrackInfo clears it when results arrive.
	 */
	InfoTask trackInfoTask;
	/**
	 * Last remembered stream URI for isDifferentFromLastHtml; it is saved and restored under the
	 * "LastBad7Html" key, and volatile makes a write from another thread visible to the main
	 * thread.
	 */
	volatile String lastHtml;

	
	@SuppressWarnings("unused")
	private PendingTask metadataTask;

	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Visibility the next blink will apply; each run of the blinker flips it, so successive runs
	 * alternate the time label between shown and hidden.
	 */
	private boolean blinkVisible = false;
	/**
	 * Makes the current-time label blink while playback is paused: started when a paused state is
	 * seen and stopped by stopBlinking, which also forces the label visible again.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			// Does nothing until setCurrentTime or another lookup has found the time label.
			if (currentTimeView == null) {
				return;
			}

			if (blinkVisible) {
				currentTimeView.setVisibility(View.VISIBLE);
			} else {
				currentTimeView.setVisibility(View.INVISIBLE);
			}
			blinkVisible = !blinkVisible;
		}
	});

	/**
	 * Mirror of the text last put in the track title view, kept even when the view is missing;
	 * other code compares it with the no_track string to tell a real status from the placeholder.
	 */
	private String statusText;
	/**
	 * True when the playlist comes through the manager's load and expand pipeline rather than
	 * straight from resources; it gates saving in onStop, reloading in onRestart and the refresh
	 * menu item.
	 */
	private boolean playlistExpandable;

	/**
	 * autoPlayPending asks for playback from track 0 once both the playlist and the service are
	 * ready; autoPlayTrack, -1 for none, names an explicit track from the launching intent and
	 * takes precedence. Whichever of onServiceConnected and refreshAdapter first sees both ready
	 * consumes them.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;

	// True if retaining instance for rotation
	private boolean retainingInstance;
	// Display rotation at creation time
	private int rotation = -1;
	/**
	 * needRefreshAction keeps the refresh entry in the options menu; refreshItem is that entry
	 * once the menu exists; refreshAnimating records a spinner request made before the menu
	 * existed, which onCreateOptionsMenu then honours.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshItem;
	private boolean refreshAnimating;

	// Music controls
	private SeekBar seekBar;
	/**
	 * These views are looked up lazily and cached; onStop drops trackTitleView and seekBar so they
	 * are found again after a restart.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Created with the activity on the main thread, so runnables posted to it from lookup
	 * callbacks run on the main thread where dialogs and views may be touched.
	 */
	private final Handler handler = new Handler();

	/**
	 * Progress loop: shows the service position on the seek bar and time label, then reposts
	 * itself one second later for as long as the service reports it is playing. The first post
	 * comes from updatePlaybackUi; once playback stops the chain simply ends.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null || seekBar == null) {
				return;
			}

			int msec = audioService.getPosition();
			// A position of -1 means the service has none yet; the time label then shows 0:00.
			if (msec != -1) {
				seekBar.setProgress(msec);
				setCurrentTime(TimeFormatter.format(msec));
			}
			else {
				seekBar.setProgress(msec);
				setCurrentTime("0:00");
			}

			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Runs when AudioService is bound: stores the service, redraws the controls, starts blinking
	 * when this list is paused, reconciles the activity's playlist with the service's and performs
	 * any pending auto-play.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder iBinder) {
			ServiceBinder sb = (ServiceBinder) iBinder;
			// The binder hands out the service through a reference, so the later steps check
			// audioService for null before using it.
			audioService = (AudioService) sb.serviceReference.get();

			serviceBound = true;

			updatePlaybackUi();

			if (audioService != null && isPlayingCurrentPlaylist()) {
				AudioService.PlaybackState state = audioService.getPlaybackState();
				if (state == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}
			
			// Check if the playlist is identical to the loaded list
			if (playlist != null && audioService != null) {
				Playlist playlist2 = audioService.getPlaylist();

				// A service with no list or an empty one is given this activity's list, positioned
				// at the start and told not to start on its own.
				if (playlist2 == null || playlist2.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
				}
				else if (playlist.isSameAs(playlist2)) {
					// When the service already holds an equivalent list, the activity adopts the
					// service's instance so both share one object (current index, player state)
					// and the adapter is pointed at it too.
					playlist = playlist2;
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
					PlaylistAdapter rva = (PlaylistAdapter) recyclerView.getAdapter();
					if (rva != null) {
						rva.setPlaylist(playlist2);
					}
				}

				// Now that we're connected, start playing if we have to, but never over
				// playback of this same list.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					if (audioService.isStopped() || (audioService.isPaused() && ! playlist.isSameAs(audioService.getPlaylist()))) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
			
			// Indicators come from the saved preferences so they match what the menus and buttons
			// toggle.
			updateShuffleIndicator(getSavedShuffleMode());
			updateRepeatIndicator(getSavedRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference.
			serviceBound = false;
		}
	};

	/**
	 * serviceBound is set on connect. serviceBindRequested is set as soon as bindService is
	 * called, so a second onStart before the connection arrives does not bind again; onStop clears
	 * both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private AudioService audioService;
	private AudioServiceReceiver serviceReceiver;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Feature switches; the three sound switches and share gate both the context menu entries and
	 * their handlers, and shareMenuEnabled gates the share action in the options menu.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;
	private CacheSyncTask cacheTask;
	/**
	 * Runs when the cache service is bound: selects and preloads the cache files before starting a
	 * CacheSyncTask, so the sync pass reads records that are already loaded.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder iBinder) {
			ServiceBinder sb = (ServiceBinder) iBinder;
			cacheService = (AudioCacheService) sb.serviceReference.get();

			// Set before the task starts; onStop reads it to decide whether the cache connection
			// still needs unbinding.
			cacheBound = true;
			cacheService.switchFile("audio_cache.dat");
			cacheService.preload("Audio531492_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			metadataTask = null;
		}
	};

	private LocalBroadcastManager broadcastManager;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * The ringtone action awaiting a permission, as a request code and track index, with -1
	 * meaning none. They carry the action across the settings screen and the permission dialog and
	 * are not written to the saved instance state.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * First step of setting a sound once write-settings access is in place: records the pending
	 * action, then, if storage permission is already granted, starts it at once and clears the
	 * pending values. Otherwise it shows a rationale dialog whose OK button requests the
	 * permission, or requests it directly; the answer arrives in onRequestPermissionsResult.
	 */
	private void saveWithPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		
		// android.permission.WRITE_EXTERNAL_STORAGE is required to download and save files
    	final int grantState = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    	if (grantState == PackageManager.PERMISSION_GRANTED) {
    		// For example, PERMISSION_REQUEST_AUDIO_NOTIFICATION (2) starts setting the track as
    		// the notification sound.
    		switch (requestCode) {
    			case PERMISSION_REQUEST_AUDIO_RINGTONE:
    				startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
    				break;
    			case PERMISSION_REQUEST_AUDIO_NOTIFICATION:
    				startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
    				break;
    			case PERMISSION_REQUEST_AUDIO_ALARM:
    				startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
    				break;
    			default:
    				break;
    			}
    		
   			// The action has been handed off, so nothing is left pending.
   			pendingRequestCode = -1;
   			pendingTrackIndex = -1;
        }
        else if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        	// Show an explanation to the user first, then request the permission if they agree.
        	String msg = getString(R.string.file_save_permission_request);
        	
        	 DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
     	        @Override
     	        public void onClick(DialogInterface dialog, int which) {
     	            switch (which){
     	            case DialogInterface.BUTTON_POSITIVE:
     	            	// Asks with the code held in pendingRequestCode, the same value stored
     	            	// above, so onRequestPermissionsResult can pick the sound type from it.
     	            	ActivityCompat.requestPermissions(Audio531492.this,
     	                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
     	                            pendingRequestCode);
     	                break;
     	            case DialogInterface.BUTTON_NEGATIVE:
     	            	// showConfirmDialog gives both buttons this same listener, so which tells
     	            	// them apart; anything but OK drops the pending action.
     	            	pendingRequestCode = -1;
     	            	pendingTrackIndex = -1;
     	            	break;
     	            default:
     	            	pendingRequestCode = -1;
     	            	pendingTrackIndex = -1;
     	            	break;
     	            }
     	        }
     	    };

     	    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
     	    	@Override
     	    	public void onCancel(DialogInterface dialog) {
     	    		// Dismissing with back or outside the dialog also drops the pending action.
     	    		pendingRequestCode = -1;
     	        	pendingTrackIndex = -1;
     	    	}
     	    };
     	    
            showConfirmDialog(msg, clickListener, cancelListener);        
         }
        else {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
        }
	}

	/**
	 * Before API 23 write-settings access is granted at install time, so true is returned; from 23
	 * on the system check decides.
	 */
	private boolean canWriteSettings() {
    	boolean result = true;
    	
		if (Build.VERSION.SDK_INT >= 23) {
			if ( ! Settings.System.canWrite(this)) {
				result = false;
			}
		}

		return result;
	}

	/**
	 * Builds the share text for one item. With a title, album, artist and year follow in
	 * parentheses, comma-separated, and a shareable URI is appended after a space. Without a title
	 * the URI alone is used. For title "Song", artist "Band" and year "1999" with no album or
	 * shareable URI, the text before wrapping is "Song (Band, 1999)".
	 */
	private String buildTrackLabel(AudioItem item) {
		String msg = "";
		
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				msg = item.title;
				
				// The parenthesis is added only when at least one of album, artist and year is
				// non-empty, so a bare title stays "Song".
				if (hasAlbum || hasArtist || hasYear) {
					msg += " (";
					
					if (hasAlbum) {
						msg += album;
						
						if (hasArtist) {
							msg += ", " + artist;
						}
						
						if (hasYear) {
							msg += ", " + year;
						}
					}
					else if (hasArtist) {
						msg += artist;
						
						if (hasYear) {
							msg += ", " + year;
						}
					}
					else if (hasYear) {
						msg += year;
					}

					msg += ")";
				}
				
				if (item.hasShareableUri()) {
					// Keeps a single space between the title part and the URI.
					if (msg.length() > 0) {
						msg += " ";
					}
					
					msg += item.uri;
				}
			}
			else {
				// With no title, a non-empty URI is the whole label; a null item or one with
				// neither title nor URI yields an empty label.
				if (item.uri != null && item.uri.length() > 0) {
					msg += item.uri;
				}
			}
		}
		
		// A non-empty text is wrapped in the listening_to format.
		msg = msg.length() == 0 ? "" : getString(R.string.listening_to, msg);
		
		return msg;
	}

	/**
	 * Asks the user to allow write-settings access before a sound is set. The pending action is
	 * recorded first; OK opens the system write-settings screen for this app, and onActivityResult
	 * then resumes the action through saveWithPermission. Cancel, other buttons and dismissal drop
	 * it.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		
		String msg = getString(R.string.write_settings_permission_request);
		
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		            switch (which){
		            case DialogInterface.BUTTON_POSITIVE:
		                //Yes button clicked
		            	Intent myIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
		            	// The package URI selects which app's write-settings switch the system
		            	// screen shows.
		            	myIntent.setData(Uri.parse("package:com.belrato.dangduttopreggaeskaoffline"));
		            	// Start activity and then handle callback with onActivityResult().
		            	startActivityForResult(myIntent, ACTIVITY_CONFIGURE_WRITE_SETTINGS);
		                break;
		            case DialogInterface.BUTTON_NEGATIVE:
		            	pendingRequestCode = -1;
		            	pendingTrackIndex = -1;
		                break;
		            default:
		            	pendingRequestCode = -1;
		            	pendingTrackIndex = -1;
		            	break;
		            }
		        }
		    };

		    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		    	@Override
		    	public void onCancel(DialogInterface dialog) {
		    		pendingRequestCode = -1;
		        	pendingTrackIndex = -1;
		    	}
		    };
		    showConfirmDialog(msg, clickListener, cancelListener);        
	}

	/**
	 * Asks the playlist manager service to load the saved playlist JSON, passing a maximum cache
	 * age in milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast to PlaylistManagerReceiver. Callers pass 86,400,000 ms (24 hours) or, in onCreate
	 * when a track-info lookup is being resumed, 0.
	 */
	private void loadPlaylist(long kMaxCacheAgeMillis) {
		Intent intent = new Intent("com.belrato.dangduttopreggaeskaoffline.Audio531492.PlaylistManager.action.LOAD", null, this, Audio531492_PlaylistManager.class);

		intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME", "Audio531492_playlist.json");
		intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", kMaxCacheAgeMillis);

		startService(intent);
	}
	
	/**
	 * Receives lookup results, possibly from a background task's callback. It clears the pending
	 * lookup at once, then posts the dialog work to the main-thread handler: the waiting dialog is
	 * removed, the title and station statistics are built, and the info dialog is shown.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata result) {
		pendingTrackInfo = null;
		trackInfoTask = null;
		
		if (handler == null) {
			return;
		}
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);

				String shoutcastText = null;
				// Results are compared by reference with TrackMetadata.empty(); a non-zero status
				// selects the online wording. With item title "Radio" and song title "Hit", the
				// dialog title becomes "Radio", two line breaks, then "Hit".
				if (result != null && result != TrackMetadata.empty()) {
					String separator = System.getProperty("line.separator");
					
					trackInfoTitle = (result.getSongTitle().length() > 0 ? (item.title + separator + separator + result.getSongTitle()) : item.title); 
					shoutcastText = (
						getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator + 
						getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + separator + 
						getString(R.string.metadata_peak_listeners, result.peakListeners) + separator + 
						getString(R.string.metadata_max_listeners, result.maxListeners) + separator +
						getString(R.string.metadata_bitrate, result.bitrate)
					);

				}
				else {
					trackInfoTitle = item.title; 
				}
				
				trackInfoShoutcast = shoutcastText != null ? shoutcastText : "";
				// This path never has artist, album or year, so they are set empty and
				// onPrepareDialog hides those sections.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				// A new result starts the description at the top rather than at a scroll position
				// saved for an earlier track.
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
			
				isDifferentFromLastHtml(item.uri);
			}
		});
	}

	/**
	 * Returns true when html differs from lastHtml; a null html gives false, and while lastHtml is
	 * null any non-null html gives true.
	 */
	private boolean isDifferentFromLastHtml(String html) {
		if (html == null) {
			return false;
		}
		return !html.equals(lastHtml);
	}

	/**
	 * False without a bound cache service or with a null or empty name; otherwise the cache
	 * service maps the name to a path and the file's existence on disk decides. The CacheSyncTask
	 * calls it from its background thread.
	 */
	private boolean isCachedFileAvailable(String file) {
		return cacheService != null && file != null && file.length() > 0 && new File(cacheService.getFilePath(file)).exists();
	}

	/**
	 * SEQUENTIAL shows the plain shuffle icon in the inactive tint; SHUFFLE keeps the current icon
	 * and uses the active tint; any other mode sets the icon and inactive tint and returns early.
	 * A missing indicator view makes this a no-op.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode sm) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int shuffleTint;
			switch (sm) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleTint = this.inactiveColor;
					break;
				case SHUFFLE:
					shuffleTint = this.activeColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			// Tint the icon
			button.setColorFilter(shuffleTint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to the activity's playlist, reshuffling it when the mode is SHUFFLE,
	 * then to the list the service holds. The service's list is reshuffled only when its order
	 * differs from the activity's, so when both are the same object the shuffle already applied is
	 * not repeated. The indicator, the saved preference and an optional toast follow.
	 */
	private void setShuffleMode(Playlist.ShuffleMode sm, String msg) {
		// Keep the current playlist shuffled
		Playlist localPlaylist = playlist;
		if (localPlaylist != null) {
			localPlaylist.shuffleMode = sm;
			
			if (sm == Playlist.ShuffleMode.SHUFFLE) {
				localPlaylist.shuffle();
			}
		}

		// Keep current playlist playing shuffled
		AudioService service = audioService;
		Playlist playlist2 = null;
		if (service != null) {
			playlist2 = service.getPlaylist();
		}
		if (playlist2 != null) {
			playlist2.shuffleMode = sm;
			
			if (sm == Playlist.ShuffleMode.SHUFFLE) {
				// With no activity playlist there is nothing to compare orders with, so the
				// service's list is reshuffled.
				boolean reshuffle = playlist != null ? ! playlist2.hasSameOrder(playlist) : true;
				if (reshuffle) {
					playlist2.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(sm);
		
		SharedPreferences manaPrefs = getPrefs();
		if (manaPrefs != null) {
			SharedPreferences.Editor editor = manaPrefs.edit();
			if (editor != null) {
				// The enum name is stored so getSavedShuffleMode can rebuild the mode with
				// valueOf; commit writes synchronously before returning.
				editor.putString(PLAYLIST_MODE, sm.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * OFF shows the repeat icon in the inactive tint, ALL_TRACKS the repeat icon and ONE_TRACK the
	 * repeat-one icon, both ending in the active tint from the final setColorFilter; an unknown
	 * mode sets the repeat icon with the inactive tint and returns early.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode rm) {
		int repeatTint = this.inactiveColor;
		
		ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null) {
			switch (rm) {
				case OFF:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// current theme
					repeatTint = this.inactiveColor;
					break;
				case ALL_TRACKS:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// Use the primary color
					repeatTint = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					image.setColorFilter(repeatTint);
					// active
					repeatTint = this.activeColor;
					break;
				case ONE_TRACK:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					// active
					repeatTint = this.activeColor;
					break;
				default:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// Use the inactive color
					image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			// Tint the icon
			image.setColorFilter(repeatTint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a repeat mode to the service and to the activity's playlist, then updates the
	 * indicator and saves the mode name. Callers from the options menu pass a null message, so
	 * only the indicator button produces a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode rm, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(rm);
		}

		if (playlist != null) {
			playlist.repeatMode = rm;
		}
		
		updateRepeatIndicator(rm);
		
		SharedPreferences manaPrefs = getPrefs();
		if (manaPrefs != null) {
			SharedPreferences.Editor editor = manaPrefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, rm.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Shared yes/no dialog for the permission steps. Both buttons use the same click listener,
	 * which tells them apart by the which argument, and the cancel listener covers back or an
	 * outside touch.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(this);
    	
 	    b.setMessage(msg)
 	     .setPositiveButton(android.R.string.ok, clickListener)
 	     .setNegativeButton(android.R.string.cancel, clickListener)
 	     .setOnCancelListener(cancelListener);
 	    
 	    b.create().show();
	}

	/**
	 * The pause button shows only when playing is true and the service is playing this activity's
	 * list; in every other case the play button shows, so playback of another list never shows a
	 * pause button here.
	 */
	private void updatePlayButtons(boolean playing) {
		boolean forPlaylist = false;
		
		if (playing) {
			forPlaylist = isPlayingCurrentPlaylist();
		}
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (forPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (forPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Empty or null messages are ignored; the shared Toast is created on first use.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Sets the control colours. A swatch of -1 means the toolbar theme's text colour is used, when
	 * that theme attribute resolves; otherwise the swatch is used. The inactive colour is derived
	 * from the theme and the active colour, falling back to the active one. Buttons, title and
	 * times take the active colour and the shuffle and repeat indicators the inactive one until
	 * their update methods retint them by mode.
	 */
	private void applyToolbarColors(int swatchColor) {
		if (swatchColor == -1) {
			// Use the theme toolbar color instead
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				this.activeColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarTheme));
			}
		}
		else {
			this.activeColor = swatchColor;
		}
		// Remember the currently active color
		this.inactiveColor = this.activeColor;
		// Now look up the current theme to figure out
		// what the inactive color is
		final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, toolbarTheme), this.activeColor);
		}

		ImageView image = (ImageView) findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.activeColor);
		}
		
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.activeColor);
		}
		
		image = (ImageView) findViewById(R.id.prev);
		if (image != null) {
			image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.next);
		if (image != null) {
			image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.indicator_shuffle);
		if (image != null) {
			image.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null) {
			image.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.activeColor);
		}
	}

	/**
	 * Checks in turn that external storage is mounted, that a playlist exists, that the index is
	 * valid, that the item is not a live stream and, for a ringtone only, that the device has a
	 * phone radio. Each failure shows a long toast and returns. On success SetRingtoneService
	 * receives the item, the playlist folder and the sound type, and reports back through
	 * broadcasts.
	 */
	private void startSetRingtone(int trackIndex, int ringtoneType) {
		final String state = Environment.getExternalStorageState();
		if ( ! Environment.MEDIA_MOUNTED.equals(state)) {
			// This device has no mounted external storage. Just exit.
			Toast.makeText(
					this, 
					getString(R.string.unable_to_set_no_external_storage, 
							getTypeName(ringtoneType)
					),
					Toast.LENGTH_LONG
			).show();
			return;
		}
			
		if (playlist != null) {
			AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// Can't set a ringtone on a live stream. Just exit.
					Toast.makeText(
							this, 
							getString(R.string.unable_to_set_live_stream, 
									getTypeName(ringtoneType)
							),
							Toast.LENGTH_LONG
					).show();
					return;
				}
				
				// Notification and alarm sounds skip this check; only the ringtone type needs a
				// phone radio.
				if ( ! hasPhoneRadio() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
					// Device is probably a Wifi tablet. Toss up a message and exit.
					Toast.makeText(
							this, 
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG
					).show();
					return;
				}

				final Intent serviceIntent = new Intent(this, SetRingtoneService.class);
				serviceIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.AUDIO_ITEM", item);
				serviceIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				serviceIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(serviceIntent);
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTime(String s) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(s);
		}
	}

	/**
	 * Plays one track: moves the playlist's current index, then, if the adapter has that item and
	 * the service is bound, hands the playlist to the service and sends a play intent carrying the
	 * index. Even when that block is skipped the current index has already moved. If the service
	 * is not bound yet, binding is started and the UI update waits for onServiceConnected.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The adapter item is used only to confirm the index exists in what the list shows.
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			// Make sure the playlist is correct and then place the track at the correct index.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoStart(false);
			
			// The action string comes from the service instance, and startService delivers the
			// intent to the running service.
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.TRACK_INDEX", trackIndex);
			startService(serviceIntent);

			// Dropping the cached title view makes the next setTrackTitle look it up again.
			trackTitleView = null;
			
			if ( ! serviceBound) {
				serviceBindRequested = true;
				bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			
			updatePlaybackUi();
		}
	}

	private void setCurrentTime(String s) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display label; anything other than ringtone, notification
	 * or alarm throws IllegalArgumentException. The callers in this activity pass only those three
	 * types.
	 */
	private String getTypeName(int ringtoneType) {
		int textResId = 0;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				textResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				textResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				textResId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return getString(textResId);
	}

	private void setTrackTitle(String s) {
		// Recorded even when the view can't be found, so the text survives into
		// onSaveInstanceState.
		statusText = s;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(s);
		}
	}
	
	/**
	 * Rebuilds the playlist from scratch. A Playlist carrying the id, saved modes and owner class
	 * is stored in the manager through setCurrentPlaylist before the EXPAND intent is sent with
	 * the resource array ids and the JSON file name, asking for a save after expanding. The
	 * refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void loadExpandedPlaylist() {
		// Start the service
		Intent intent = new Intent("com.belrato.dangduttopreggaeskaoffline.Audio531492.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio531492_PlaylistManager.class);
		
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		
		String playlistId = "Audio531492/playlist_972270_855081_531492";

		builder.path = playlistId;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.ownerClassName = getClass().getName();
		
		Playlist p = builder.build();
		Audio531492_PlaylistManager.setCurrentPlaylist(p);
		
		intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio531492_track_files);
		intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio531492_track_titles);
		intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio531492_track_descriptions);
		intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio531492_track_types);
		
		intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME", "Audio531492_playlist.json");
		intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		
		startRefreshAnimation();
		
	}

	/**
	 * Called whenever the activity gets a playlist: creates the adapter the first time or points
	 * the existing one at the new list, restores the saved scroll row, then runs any pending
	 * auto-play if the service is bound.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio531492));
		}
		else {
			PlaylistAdapter rva = (PlaylistAdapter) recyclerView.getAdapter();
			if (rva != null) {
				rva.setPlaylist(playlist);
			}
		}

		// Restore saved state
		SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			// Defaults to row 0, so a first run starts at the top.
			int listIndex = sharedPreferences.getInt(LIST_INDEX, 0);
			
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		
		// Now handle auto-play
		if (playlist != null && audioService != null) {
			// Unlike onServiceConnected, an explicit track here plays only when the service is
			// stopped, or paused on a different list, so an ongoing session is not interrupted;
			// the request is consumed either way.
			if (autoPlayTrack >= 0) {
				boolean isSame = playlist.isSameAs(audioService.getPlaylist());
				
				if (audioService.isStopped() || (audioService.isPaused() && ! isSame)) {
					playTrack(autoPlayTrack);
				}

				// Either way, it's done
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending) {
				boolean isSame = playlist.isSameAs(audioService.getPlaylist());
				
				if (audioService.isStopped() || (audioService.isPaused() && ! isSame)) {
					playTrack(0);
				}
				
				// yes, it's done
				autoPlayPending = false;
			}
		}
	}

	private SharedPreferences getPrefs(){
		// Opens the named preferences file that holds shuffle and repeat modes, separate from the
		// per-activity file used for scroll and player state.
		return getSharedPreferences(MANAPREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Reads the saved repeat mode, defaulting to OFF when nothing is stored. The stored text must
	 * be a RepeatMode name for valueOf. The fallback chain of playlist, service and OFF is used
	 * only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode rm = null;
		
		String playlistModeString = null;
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			playlistModeString = settings.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			rm = Playlist.RepeatMode.valueOf(playlistModeString);
		}
		if (rm == null) {
			if (playlist != null) {
				rm = playlist.repeatMode;
			} else if (audioService != null) {
				rm = audioService.getRepeatMode();
			} else {
				rm = Playlist.RepeatMode.OFF;
			}
		}
		
		return rm;
	}
	
	/**
	 * Same scheme as getSavedRepeatMode for shuffle, defaulting to SEQUENTIAL when nothing is
	 * stored.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode sm = null;
		
		String playlistModeString = null;
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			playlistModeString = settings.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			sm = Playlist.ShuffleMode.valueOf(playlistModeString);
		}
		
		if (sm == null) {
			if (playlist != null) {
				sm = playlist.shuffleMode;
			} else if (audioService != null) {
				sm = audioService.getShuffleMode();
			} else {
				sm = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return sm;
	}

	/**
	 * Saves the first completely visible row, using 0 when no row is fully visible (NO_POSITION),
	 * plus the playlist's player state name and current index under "currentTrack". It runs in
	 * onPause and before a manual refresh, and does nothing before the layout manager exists.
	 */
	private void savePlaybackState() {
		if (layoutManager == null) {
			return;
		}

		// Save the first fully visible view's position
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == RecyclerView.NO_POSITION) {
			listIndex = 0;
		}

		SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putInt(LIST_INDEX, listIndex);
				if (playlist != null) {
					editor.putString(SAVED_STATE, playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * True only with a bound service whose list isSameAs this activity's; the seek bar, the
	 * broadcast receiver and the prev and next buttons all use it to avoid acting on another
	 * list's playback.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean hasPhoneRadio() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE reports false.
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Replaces the refresh item's icon with the progress layout. If the menu hasn't been created
	 * yet, refreshAnimating records the request so onCreateOptionsMenu can start the spinner
	 * later.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_action_progress);
			refreshAnimating = false;
		}
		else {
			refreshAnimating = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			// Clearing the action view brings back the item's normal icon.
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		refreshAnimating = false;
	}

	/**
	 * Sets the seek bar and time label back to zero, looking up the seek bar if onStop dropped it.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	// Hands a newly loaded playlist to the service, keeping the current track where possible.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing is synced without a bound service or a new list.
		if (audioService == null || newPlaylist == null) {
			return;
		}

		Playlist ap = audioService.getPlaylist();
		if (ap != null) {
			Playlist.checkState();
			
			// Callers assign the field before calling, so this compares the service's list with
			// the new one. A service list that isn't the same list at all is left alone. Otherwise
			// the current track is carried over: the service list's index is kept if it still
			// points at the service's current item; else the new list is searched by item and then
			// by URI. For example, if the playing track sits at index 3 in the old list and 5 in
			// the new one, the new list's index becomes 5.
			if ( ! ap.isEqualTo(playlist)) {
				if ( ! ap.isSameAs(newPlaylist)) {
					return;
				}

				int currentTrackIndex = ap.getCurrentIndex();
				if (currentTrackIndex == -1 || ! AudioItem.isSameTrack(ap.getItem(currentTrackIndex), audioService.getCurrentItem())) {
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						currentTrackIndex = newPlaylist.indexOf(currentItem);
						if (currentTrackIndex == -1) {
							currentTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
						}
					}
					else {
						currentTrackIndex = -1;
					}
				}
				
				// Make sure the track is a valid index
				if (newPlaylist.isValidIndex(currentTrackIndex)) {
					// An index of -1 or past the end leaves the new list's own current index
					// unchanged.
					newPlaylist.setCurrentIndex(currentTrackIndex);
				}
			}
			
			// The new list takes the service's playback state so rows and buttons show what the
			// service is doing.
			newPlaylist.playerState = audioService.getPlaybackState();
		}
		
		audioService.setPlaylist(newPlaylist);
		audioService.startPosition = 0;
	}
	
	/**
	 * Redraws the controls from the service. When the service is playing this list the seek bar is
	 * enabled; if the player is prepared, its range, position, total time and title are filled in
	 * and the progress loop starts while playing; a seek listener is attached and the buttons set.
	 * Otherwise everything resets to zero and the "no track" title, blinking stops and the rows
	 * redraw to clear play icons.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The service's now-playing text replaces the title only when no title view is
					// cached yet, no status exists, or the status is the "no track" placeholder,
					// so an error message already shown is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						// If preparing or playing, display status
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					int msec = audioService.getPosition();
					if (msec != -1) {
						seekBar.setProgress(msec);
						setCurrentTime(TimeFormatter.format(msec));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					
					msec = audioService.getDuration();
					String timeString = msec != -1 ? TimeFormatter.format(msec) : "0:00";
					setTotalTime(timeString);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// Replaced on each redraw. Only user drags act: the service seeks only if it is
				// still playing this list at that moment, while the time label follows the thumb
				// even when paused.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							// Seek only if we're playing the loaded playlist
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}

							// Update current time in case we're paused
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar arg0) {
						// Nothing to do here
					}

					@Override
					public void onStopTrackingTouch(SeekBar arg0) {
						// Nothing to do here
					}
				});

				updatePlayButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				
				// Turn off all the current icons
				RecyclerView.Adapter rva = recyclerView.getAdapter();
				if (rva != null) {
					rva.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Hands the activity's playlist to the manager through setCurrentPlaylist, then sends SAVE
	 * with the JSON file name; completion comes back as PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.belrato.dangduttopreggaeskaoffline.Audio531492.PlaylistManager.action.SAVE", null, this, Audio531492_PlaylistManager.class);
		intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME", "Audio531492_playlist.json");
		Audio531492_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void stopBlinking() {
		// Needs the time view; stopping the blinker alone could leave the label hidden mid-blink,
		// so it is forced visible.
		if (blinker == null || currentTimeView == null) {
			return;
		}
		
		blinker.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio531492_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return AUDIO_EVENT;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}
		
		// Play the track. This should start the playback service.
		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_GROUP_SHOW_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneAllowed && hasPhoneRadio()) {
				menu.add(CONTEXT_MENU_GROUP_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(CONTEXT_MENU_GROUP_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(CONTEXT_MENU_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	

	/**
	 * Dispatches control clicks by view id. Play hands the activity's list to the service and
	 * plays its current index; pause and stop send service actions. Prev and next go to the
	 * service when it plays this list, otherwise they move the list's own index and redraw.
	 * Shuffle toggles and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Save the current playlist in the service
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Without a playlist the service is asked for track 0.
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					serviceIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.TRACK_INDEX", trackIndex);
					serviceIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService  != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
					}
				}
			else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				else if (playlist != null) {
					playlist.previous();
					
					RecyclerView.Adapter rva = recyclerView.getAdapter();
					if (rva != null) {
						rva.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					
					RecyclerView.Adapter rva = recyclerView.getAdapter();
					if (rva != null) {
						rva.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// The toggle starts from the saved mode rather than the playlist's, so it always
				// follows what the indicator shows.
				Playlist.ShuffleMode sm = getSavedShuffleMode();
				String msg;
				
				if (sm == Playlist.ShuffleMode.SEQUENTIAL) {
					sm = Playlist.ShuffleMode.SHUFFLE;
					msg = getString(R.string.audio_shuffle_is_on);
				}
				else {
					sm = Playlist.ShuffleMode.SEQUENTIAL;
					msg = getString(R.string.audio_shuffle_is_off);
				}
				
				setShuffleMode(sm, msg);
			}
			else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode rm = getSavedRepeatMode();
				String msg;
				
				// For example, a saved mode of ONE_TRACK becomes ALL_TRACKS with the "repeating
				// all songs" toast.
				switch (rm) {
					case OFF: 
						// Symbol is "repeat". Click once for "repeating song".
						rm = Playlist.RepeatMode.ONE_TRACK;
						msg = getString(R.string.repeating_current_song);
						
						setRepeatMode(rm, msg);
						break;
					case ONE_TRACK:
						// Symbol is "repeating song". Click once for "repeating all songs".
						rm = Playlist.RepeatMode.ALL_TRACKS;
						msg = getString(R.string.repeating_all_songs);
						
						setRepeatMode(rm, msg);
						break;
					case ALL_TRACKS:
						// Symbol is "repeating all songs". Click once for "repeat is off".
						rm = Playlist.RepeatMode.OFF;
						msg = getString(R.string.repeat_is_off);
						
						setRepeatMode(rm, msg);
						break;
					default: 
						break;
					}
			}
		}
	}
	
	/**
	 * Handles a long-press choice: the item id is the track index, -1 meaning not one of this
	 * activity's entries, and the group picks the action. Sound actions first need write-settings
	 * access, then storage permission: requestWriteSettingsPermission, onActivityResult,
	 * saveWithPermission, onRequestPermissionsResult and finally startSetRingtone. Handled groups
	 * return true; unknown groups go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Get long-pressed track index
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		boolean countEvent = false;
		
		Intent intent = null;
		AudioItem audioItem = null;
		
		switch(groupId) {
			case CONTEXT_MENU_GROUP_RINGTONE:
				if (ringtoneAllowed) {
					// With write-settings access already granted, the flow skips straight to the
					// storage permission step.
					if (canWriteSettings()) {
						saveWithPermission(PERMISSION_REQUEST_AUDIO_RINGTONE, trackIndex);
					}
					else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_AUDIO_RINGTONE, trackIndex);
					}
				}
				
				break;
			case CONTEXT_MENU_GROUP_NOTIFICATION:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						saveWithPermission(PERMISSION_REQUEST_AUDIO_NOTIFICATION, trackIndex);
					}
					else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_AUDIO_NOTIFICATION, trackIndex);
					}
				}
				
				break;
			case CONTEXT_MENU_GROUP_ALARM:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						saveWithPermission(PERMISSION_REQUEST_AUDIO_ALARM, trackIndex);
					}
					else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_AUDIO_ALARM, trackIndex);
					}
				}
				
				break;
			case CONTEXT_MENU_GROUP_SHARE:
				if (shareAllowed) {
					if (playlist != null) {
						audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							// If the label is empty, a generic text with the app name is shared
							// instead; the share sheet gets plain text through ACTION_SEND.
							String msg = buildTrackLabel(audioItem);
							// There might not be any data. If there isn't, just provide a basic text.
							if (msg.length() == 0) {
								msg = getString(R.string.listening_to, AppNameProvider.getAppName(this, appNameResId));
							}
							
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, msg);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					if (intent != null) {
						startActivity(intent);
					}
				}
				
				break;
			// Only remembers the item and opens the waiting dialog; onPrepareDialog for that
			// dialog is what starts the lookup.
			case CONTEXT_MENU_GROUP_SHOW_TRACK_INFO:
				if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// Remember which track we're getting info for so we can tell when it's done
						pendingTrackInfo = audioItem;

						showDialog(DIALOG_WAITING_FOR_TRACK_INFO);
					}
				}
				break;
			
			case CONTEXT_MENU_GROUP_DELETE_FILE:
				if (playlist != null) {
					AudioItem deleteItem = playlist.getItem(trackIndex);
					
					if (deleteItem != null) {
						// Deletes through the bound service directly; when unbound, a DELETE
						// intent with the URI starts the cache service to do it.
						if (cacheService != null) {
							cacheService.deleteCachedFile(deleteItem.uri);
						} else {
							Intent cacheIntent = new Intent("com.belrato.dangduttopreggaeskaoffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.FROM_URI", deleteItem.uri);
							startService(cacheIntent);
						}
					}
				}
				break;
				
			case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD_FILE:
				if (playlist != null && cacheService != null) {
					AudioItem cancelItem = playlist.getItem(trackIndex);
					if (cancelItem != null) {
						cacheService.cancelDownload(cancelItem.uri);
					}
				}
				
				break;
			case CONTEXT_MENU_GROUP_DOWNLOAD_FILE:
				if (playlist != null) {
					AudioItem downloadItem = playlist.getItem(trackIndex);
					// Only cacheable items that are not live streams can be downloaded; others are
					// silently ignored.
					if (downloadItem != null && downloadItem.isCacheable() && ! downloadItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.queueDownload(downloadItem.uri);
						} else {
							Intent cacheIntent = new Intent("com.belrato.dangduttopreggaeskaoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.FROM_URI", downloadItem.uri);
							cacheIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;
				
			// Download-then-play: builds a play intent for AudioService with the track index,
			// player type 0, playlist id, the manager's action prefix, the title when present and
			// a pending load of the playlist JSON. It is wrapped in a PendingIntent and handed to
			// the cache service, directly when bound or in a DOWNLOAD intent with AUTOPLAY set
			// true otherwise.
			case CONTEXT_MENU_GROUP_CACHE_AND_PLAY_FILE:
				if (playlist != null) {
					AudioItem cacheItem = playlist.getItem(trackIndex);
					if (cacheItem != null && cacheItem.isCacheable() && ! cacheItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from IdGenerator.
						// With flags 0, two PendingIntents with equal intents and equal codes
						// would be the same one.
						int requestCode = IdGenerator.next();
						
						Playlist ownerPlaylist = playlist;
						String track_title = cacheItem.title;
						
						Intent playIntent = new Intent("com.belrato.dangduttopreggaeskaoffline.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE", 0);
						
						if (ownerPlaylist != null) {
							playIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYLIST_ID", ownerPlaylist.id);
						}

						playIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio531492_PlaylistManager.getActionPrefix());
						if (track_title != null && ! track_title.isEmpty()) {
							playIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.TITLE", track_title);
						}
						Intent loadIntent = Audio531492_PlaylistManager.createLoadIntent(this, "Audio531492_playlist.json");
						// The load intent gets its own code from IdGenerator, so it stays distinct
						// from the play PendingIntent created below.
						PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
						playIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
						
						PendingIntent pendingAction = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingAction != null) {
							if (cacheService != null) {
								// Passes the same PendingIntent that the unbound path sends as
								// AUTOPLAY_INTENT.
								cacheService.startDownload(cacheItem.uri, false, true, pendingAction);
							}
							else {
								Intent cacheIntent = new Intent("com.belrato.dangduttopreggaeskaoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.FROM_URI", cacheItem.uri);
								cacheIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.AUTOPLAY_INTENT", pendingAction);
								startService(cacheIntent);
							}

							countEvent = true;
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				
				break;
			// Clears the saved listening position of one track. If it is the service's current
			// track on this list, the service is rewound to 0 and told not to autostart; in both
			// paths the bound cache service stores progress 0 for its URI, and the rows redraw.
			case CONTEXT_MENU_GROUP_REMOVE_PROGRESS:
				if (playlist != null && audioService != null) {
					boolean updateListAfter = false;
					boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
					
					if (isCurrent) {
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress2(playlist.getUri(trackIndex), 0);
						}
						updateListAfter = true;
					}
					else if (cacheService != null) {
						cacheService.setProgress2(playlist.getUri(trackIndex), 0);
						updateListAfter = true;
					}
					
					if (updateListAfter) {
						RecyclerView.Adapter rva = recyclerView.getAdapter();
						if (rva != null) {
							rva.notifyDataSetChanged();
						}
					}
				}
				break;
			// Both play entries go through playTrack and count as a play event.
			case CONTEXT_MENU_GROUP_LOAD_AND_PLAY_AUDIO:
			case CONTEXT_MENU_GROUP_PLAY_AUDIO:
				playTrack(trackIndex);
				countEvent = true;
				break;
			case CONTEXT_MENU_GROUP_PAUSE_AUDIO_PLAYER:
				if (audioService != null && playlist != null) {
					// Pause and stop act only on the track the service currently has in this list;
					// choosing them on any other row does nothing.
					boolean usePlayer = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);

					if (usePlayer) {
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						
						Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				
				break;
				
			case CONTEXT_MENU_GROUP_STOP_AUDIO_PLAYER:
				if (audioService != null && playlist != null) {
					boolean usePlayer = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
					
					if (usePlayer) {
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						
						Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				
				break;

			default:
				return super.onContextItemSelected(item);
			}
			 
		if (countEvent) {
			getEventName();
			getActivityTitleForAnalytics();
		}

		return true;
	}

	/**
	 * After the system write-settings screen the permission is re-checked directly rather than
	 * read from resultCode. If now allowed and an action is pending, it continues to the storage
	 * permission step; if not, the pending action is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ACTIVITY_CONFIGURE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					saveWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Sets up the screen in order: toolbar title, controls inflated from the stub, button
	 * listeners, list view, state restored after recreation, auto-play choice, playlist source,
	 * volume stream, content ad, display rotation and colours.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio531492_activity_title);

		// The controls live in a ViewStub that is inflated here with the music_controls layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			
			// Keep the inflated layout's own ID.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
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

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// The list view is used without null checks throughout this activity, so the layout must
		// contain R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppNameProvider.getAppNameResId(this);
		}
		
		boolean triggeredDownload = false;
		// Only present after recreation; a non-null pendingTrackInfo means a track-info lookup was
		// running, so triggeredDownload records that.
		if (savedInstanceState != null) {
			// Restore the track info state
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			
			lastHtml = savedInstanceState.getString("LastBad7Html");
			
			pendingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			triggeredDownload = pendingTrackInfo != null;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Puts back the title shown before recreation.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
		boolean okAutoplay = true;
		boolean fromNotification = false;

		if (intent != null) {
			// The AutoPlayTrack extra is honoured only on a fresh creation, so a rotation does not
			// replay the track.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play only on a fresh start that didn't come from the notification.
		okAutoplay = savedInstanceState == null && ! fromNotification;
		autoPlayPending = okAutoplay;

		// If the playlist is loading, it's better for us to just wait. If it isn't, we'll load and expand.
		if ( ! Audio531492_PlaylistManager.isLoadingOrExpanding(this)) {
			// Whether the list needs expanding is decided from the track types and files resource
			// arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio531492_track_types, R.array.Audio531492_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				
				boolean skipCheckingCacheAge = showingTrackInfo || triggeredDownload;
				// While a track-info lookup is being resumed the cache age is passed as 0;
				// otherwise a saved list up to 24 hours (86,400,000 ms) old is requested.
				loadPlaylist(skipCheckingCacheAge ? 0L : 86400000L);
			}
			else {
				// Build the playlist directly from the resource arrays.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				
				String playlistId = "Audio531492/playlist_972270_855081_531492";
				builder.path = playlistId;

				Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio531492_track_files, R.array.Audio531492_track_titles, R.array.Audio531492_track_descriptions, R.array.Audio531492_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getSavedShuffleMode();
				resourceBuilder.repeatMode = getSavedRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				// Built synchronously from the resource arrays, so the adapter can be filled at
				// once without any manager broadcast.
				playlist = resourceBuilder.build();
				
				refreshAdapter();
			}
		}
		else {
			// The playlist is already loading; only work out whether the refresh action is needed.
			if (savedInstanceState == null) {
				// Recomputed only on a fresh start; after recreation the values restored from the
				// saved state are kept.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio531492_track_types, R.array.Audio531492_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			// If the manager is expanding, the spinner is shown now or, if the menu does not exist
			// yet, once it is created.
			if (Audio531492_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		
		// Makes the volume keys adjust the music stream while this screen is up.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Remember the current screen rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// Rotation at creation time; used by nothing else in this activity.
			rotation = display.getRotation();
		}
		
		// -1 selects theme colours until onToolbarSwatchReady delivers a palette colour.
		applyToolbarColors(-1);
	}

	/**
	 * Builds the two managed dialogs. The activity creates each once and calls onPrepareDialog
	 * before every show, until removeDialog discards it. The track-info dialog wraps the inflated
	 * info view and clears showingTrackInfo on OK or cancel; the waiting dialog is an
	 * indeterminate progress dialog whose cancel stops the lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog = null;
		
		switch (dialogId) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				
			    android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(this);
				
	    	    b.setCancelable(true)
	    	     .setView(trackInfoView)
	    	     .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
	    	    
				dialog = b.create();
				break;

			case DIALOG_WAITING_FOR_TRACK_INFO:
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					// Called when the dialog is cancelled. Cancel the metadata task.
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cleanup happens only while a lookup task is running; it is cancelled
						// with interruption and the waiting dialog discarded.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							// Get rid of the task
							trackInfoTask = null;
							pendingTrackInfo = null;

							removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
						}
					}
				});
				
				dialog = pd;
				break;

			default:
				dialog = super.onCreateDialog(dialogId);
				break;
		}
		
		return dialog;
	}
	
	/**
	 * Inflates the options menu. When sharing is enabled its action is forced onto the bar with a
	 * share icon, otherwise removed. The refresh entry stays only when needRefreshAction is set,
	 * and a spinner requested before the menu existed is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
	        MenuItem item = menu.findItem(R.id.share);
	        if (item != null) {
	        	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        	if (item != null) {
	        		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        		item.setIcon(R.drawable.ic_share_black_24dp);
	        	}
	        }
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			// Kept so startRefreshAnimation and stopRefreshAnimation can swap its action view
			// later.
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
        // Enable the base class to do its thing
        return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		// Reloads the content ad into the same container used in onCreate.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	@Override 
	protected void onDestroy() {
		// Cancels a running lookup and drops references; the services and receivers were already
		// released in onStop.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		pendingTrackInfo = null;
		audioService = null;
		
		super.onDestroy();
	}
	/**
	 * Handles options menu choices. The repeat entries need a playlist and otherwise fall through
	 * to the base class. The shuffle entries apply their mode and then set handled to false, so
	 * the base class also receives the item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				// Whatever the state, save it
				savePlaybackState();
				loadExpandedPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					Playlist.RepeatMode rm = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(rm, null);
				}
				else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					Playlist.RepeatMode rm = Playlist.RepeatMode.OFF;
					setRepeatMode(rm, null);
				}
				else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode rm = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(rm, null);
				}
				else {
					handled = false;
				}
				break;
			case R.id.shuffle_mode_off:
				{
					Playlist.ShuffleMode sm = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(sm, null);
				}
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				{
					Playlist.ShuffleMode sm = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(sm, null);
				}
				handled = false;
				break;
			case R.id.share:
				{
					String msg = "";
					// Prefers the service's now-playing text, skipped when it is the "no track"
					// placeholder, followed by its current item's shareable URI. Without a
					// prepared service the label of the playlist's current item is used, and with
					// neither a generic text naming the app. For title "Song" and a shareable URI,
					// the text is the listening_to wording for "Song", a space, then the URI.
					if (audioService != null && audioService.isPrepared()) {
						String title = audioService.getNowPlayingText();
						if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
							msg = getString(R.string.listening_to, title); 
						}
						
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null && audioItem.hasShareableUri()) {
							if (msg.length() > 0) {
								msg += " ";
							}
							
							msg += audioItem.uri;				
						}
					}
					else if (playlist != null && playlist.getCurrentIndex() != -1) {
						msg = buildTrackLabel(playlist.getCurrentItem());
					}
					
					if (msg.length() == 0) {
						// If we couldn't find a track, share a generic text.
						msg = getString(R.string.listening_to, AppNameProvider.getAppName(this, appNameResId));
					}
					
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, msg);
					startActivity(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				break;
			default:
				handled = false;
				break;
		}
		
		// Unhandled items are passed to the base class and its answer returned.
		if ( ! handled) {
		    if (super.onOptionsItemSelected(item)) {
		    	return true;
		    }
		    else {
		    	return false;
		    }
		}
		
		return handled;
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		// Saves scroll and player state each time the activity leaves the foreground.
		savePlaybackState();

		retainingInstance = false;
	}
	
	/**
	 * Fills a managed dialog before it shows. For track info, each of the title, artist, album,
	 * year, stations and description sections is shown with its text or hidden entirely when
	 * empty. For the waiting dialog it starts the lookup that fits the item's kind.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);

		if (dialogId == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// If there isn't one, just insert a generic title
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					}
					else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				// Each section's heading, divider line and text are made visible together with the
				// text, or all set GONE when the value is null or empty; the four sections below
				// follow the same pattern.
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						
						final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							// Posted so the scroll runs after the view has been laid out with the
							// description text, restoring the position saved before recreation.
							scroll.post(new Runnable() {
								@Override 
								public void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

			}
		}
		else if (dialogId == DIALOG_WAITING_FOR_TRACK_INFO) {
			// Remember what track we're getting info for
			final AudioItem item = pendingTrackInfo;
			
			// The task is chosen by kind: live streams, local assets, then everything else. A live
			// stream reports back through showTrackInfo, a file's tags through Audio531492TrackInfoCallback.
			if (item != null) { 
				// A live stream is queried only when its URI differs from lastHtml; otherwise the
				// dialog is shown straight away with empty metadata.
				if (item.type.isLiveStream()) {
					if (isDifferentFromLastHtml(item.uri)) {
						pendingTrackInfo = item;
						
						// The listener reports back through showTrackInfo, which dismisses the
						// waiting dialog.
						MetadataTask shoutcastTask = new MetadataTask(new Audio531492DownloadListener(this, item));
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(item.uri);
						return;
					}

					showTrackInfo(item, TrackMetadata.empty());
					return;
				}

				pendingTrackInfo = item;
				
				// A bundled asset is opened from the playlist folder when it is set: folder
				// "audio" and URI "a.mp3" open "audio/a.mp3". openFd throws IOException when the
				// asset cannot be opened as a file descriptor.
				if (item.isAsset()) {
					// Load the metadata asynchronously from the assets directory.
					AssetMetadataTask assetTask = new AssetMetadataTask(new Audio531492TrackInfoCallback(this, item));
					trackInfoTask = assetTask;

					try {
						String fullName = item.uri;
						if (playlist != null && playlist.folder != null && ! "".equals(playlist.folder)) {
							fullName = playlist.folder + "/" + fullName;
						}
						AssetFileDescriptor afd = getAssets().openFd(fullName);
						
						assetTask.execute(afd);
						return;
					}
					catch (IOException ioe) {
						ioe.printStackTrace();

						// On failure the lookup state is cleared and a runnable posted to show
						// info for the item without metadata.
						trackInfoTask = null;
						pendingTrackInfo = null;

						final AudioItem errorItem = item;
						
						if (handler != null) {
							handler.post(new Audio531492ShowInfoRunnable(this, errorItem));
						}
						return;
					}
				}

				// Any other item is read through StreamInfoTask from its URI, with the same
				// callback as assets.
				StreamInfoTask ringtoneTask = new StreamInfoTask(new Audio531492TrackInfoCallback(this, item));
				trackInfoTask = ringtoneTask;
				ringtoneTask.execute(item.uri);
				return;
			}

			// Somehow we lost track of the track. Just dismiss.
			if (handler != null) {
				// With nothing to look up, the waiting dialog is removed and a message shown.
				handler.post(new Audio531492ErrorToastRunnable(this));
			}
		}
	}
	
	/**
	 * Checks the shuffle and repeat submenu entries that match the saved modes; any repeat mode
	 * other than ALL_TRACKS or ONE_TRACK checks the "off" entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu submenu = shuffleItem.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode sm = getSavedShuffleMode();
				MenuItem modeItem = submenu.findItem(sm == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		
		 MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		 if (repeatItem != null) {
			SubMenu submenu = repeatItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode rm = getSavedRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (rm) {
					case ALL_TRACKS: id = R.id.repeat_mode_all; break;
					case ONE_TRACK: id = R.id.repeat_mode_single; break;
					default: break;
				}
				MenuItem modeItem = submenu.findItem(id);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Final step of the sound permission chain. For the three sound codes, a granted result maps
	 * the code to its type and sets the sound for pendingTrackIndex; a denied or empty result does
	 * nothing. The pending action is cleared afterwards for every request code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_AUDIO_RINGTONE:
			case PERMISSION_REQUEST_AUDIO_NOTIFICATION:
			case PERMISSION_REQUEST_AUDIO_ALARM:
	    		
				// If the request is cancelled, grantResults is empty.
			    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { 
			    	int ringtoneType;
			        switch (requestCode) {
		    			case PERMISSION_REQUEST_AUDIO_NOTIFICATION:
		    				ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
		    				break;
		    			case PERMISSION_REQUEST_AUDIO_ALARM:
		    				ringtoneType = RingtoneManager.TYPE_ALARM;
		    				break;
		    			case PERMISSION_REQUEST_AUDIO_RINGTONE:
		    			default:
		    				ringtoneType = RingtoneManager.TYPE_RINGTONE;
		    				break;
		    			}
			        
			        startSetRingtone(pendingTrackIndex, ringtoneType);
				}
	    		
	    		break;
	        default:
	        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	            break;
			}
			
			// Clear the pending request either way.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
	}

	/**
	 * When coming back to a stopped activity with an expandable list, ads are reset and the list
	 * reloaded: an EXPANDED status triggers a full expand, SAVED a load of a list up to 24 hours
	 * old, and any other status nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdManager.reset();
			
			PlaylistStatus status2 = Audio531492_PlaylistManager.getStatus(this);
			if (status2 == PlaylistStatus.EXPANDED) {
				loadExpandedPlaylist();
			}
			else if (status2 == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is retaining this instance; onPause clears it again.
		retainingInstance = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves what onCreate restores under the same keys. The description's scroll position is read
	 * from the live view only while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfo);
		}
		
		outState.putString("LastBad7Html", lastHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null) {
				trackInfoScrollY = scroll.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}

	/**
	 * Reads the player type, then binds both services once, guarded by serviceBindRequested, with
	 * BIND_AUTO_CREATE so they are created if needed. It registers the playback, ringtone and
	 * playlist manager receivers on the local broadcast manager, each only if not already
	 * registered, and redraws the controls.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		
		if ( ! serviceBound) {
			if ( ! serviceBindRequested) {
				serviceBindRequested = true;
				
	            Intent serviceIntent = new Intent("com.belrato.dangduttopreggaeskaoffline.audio.action.START", null, this, AudioService.class);
	            serviceIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE", 0);
	            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
	            // The cache service is bound in the same guarded step, so its binding follows the
	            // playback binding's flag.
	            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
			}
		}

		if (serviceReceiver == null) {
			IntentFilter serviceFilter = new IntentFilter("com.belrato.dangduttopreggaeskaoffline.broadcast.STATE_CHANGED");
			serviceFilter.addAction("com.belrato.dangduttopreggaeskaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceFilter.addAction("com.belrato.dangduttopreggaeskaoffline.broadcast.POSITION_CHANGED");
			serviceFilter.addAction("com.belrato.dangduttopreggaeskaoffline.broadcast.TRACK_CHANGED");
			serviceFilter.addAction("com.belrato.dangduttopreggaeskaoffline.broadcast.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null) {
				broadcastManager.registerReceiver(serviceReceiver, serviceFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		
		if (playlistReceiver == null) {
			IntentFilter playlistReceiverFilter = new IntentFilter("com.belrato.dangduttopreggaeskaoffline.Audio531492.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistReceiverFilter.addAction("com.belrato.dangduttopreggaeskaoffline.Audio531492.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistReceiverFilter.addAction("com.belrato.dangduttopreggaeskaoffline.Audio531492.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistReceiverFilter.addAction("com.belrato.dangduttopreggaeskaoffline.Audio531492.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistReceiverFilter.addAction("com.belrato.dangduttopreggaeskaoffline.Audio531492.PlaylistManager.broadcast.ERROR");
			playlistReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistReceiverFilter);
			}
		}
		
		updatePlaybackUi();
	}

	/**
	 * Undoes onStart. An expandable list is saved unless the manager is already saving or
	 * expanding, the sync pass is cancelled, both services are unbound when a bind was requested
	 * and their flags cleared, the receivers unregistered, cached views dropped and the spinner
	 * stopped.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Save the current list, if it's expandable
		if (playlistExpandable && ! Audio531492_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// Both connections are unbound here and cacheBound cleared, so the next block unbinds the
		// cache connection only when it was bound without a bind request.
		if (serviceBindRequested) {
			unbindService(playbackConnection);
			unbindService(cacheConnection);
			serviceBound = false;
			serviceBindRequested = false;
			cacheBound = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		
		if (serviceReceiver != null) {
			broadcastManager.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Cached views are dropped so the next start looks them up afresh.
		trackTitleView = null;
		seekBar = null;
		
		stopRefreshAnimation();
	}
	
	/**
	 * Paints the controls bar with a valid palette swatch and recolours the controls from the body
	 * text colour, where -1 falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
		if (swatchColor != -1) {
			toolbarSwatch = swatchColor;
			
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarSwatch);
			}
		}
		
		applyToolbarColors(bodyTextColor);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// Layout used for this screen, which holds the list, the controls stub and the ad
		// container.
		setContentView(R.layout.audio_main);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles playlist manager broadcasts. LOADED adopts the manager's playlist with the saved
	 * modes, syncs it into the service, rebinds the adapter, saves it and redraws; NOT_LOADED
	 * triggers an expand; EXPANDED adopts the list like LOADED without saving, then stops the
	 * spinner. An ERROR with ERROR_EXPANDING status also stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.belrato.dangduttopreggaeskaoffline.Audio531492.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Hand the list to the service only if it has no list or is already playing this one
				boolean serviceShouldPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				
				Playlist.RepeatMode rm = getSavedRepeatMode();
				Playlist.ShuffleMode sm = getSavedShuffleMode();
				
				Playlist lmPlaylist = Audio531492_PlaylistManager.getCurrentPlaylist();
				if (lmPlaylist != null) {
					// Saved shuffle and repeat modes replace whatever the loaded list carried.
					playlist = lmPlaylist;
					playlist.repeatMode = rm;
					playlist.shuffleMode = sm;
					
					syncServicePlaylist(playlist);
				
					refreshAdapter();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					savePlaylist();
					
					if (serviceShouldPlay) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					
					updatePlaybackUi();
					
					// A paused session of this list resumes blinking after the reload.
					if (audioService != null && isPlayingCurrentPlaylist()) {
						AudioService.PlaybackState state = audioService.getPlaybackState();
						if (state == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
				return;
			}

			if ("com.belrato.dangduttopreggaeskaoffline.Audio531492.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// If the list can't be loaded, expand it
				loadExpandedPlaylist();
				
				return;
			}

			if ("com.belrato.dangduttopreggaeskaoffline.Audio531492.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean serviceShouldPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				
				Playlist.RepeatMode rm = getSavedRepeatMode();
				Playlist.ShuffleMode sm = getSavedShuffleMode();
				
				Playlist lmPlaylist = Audio531492_PlaylistManager.getCurrentPlaylist();
				if (lmPlaylist != null) {
					playlist = lmPlaylist;
					playlist.repeatMode = rm;
					playlist.shuffleMode = sm;
					
					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					
					if (serviceShouldPlay) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				
				// Turn off the refresh spinner
				stopRefreshAnimation();
				return;
			}

			if ( ! "com.belrato.dangduttopreggaeskaoffline.Audio531492.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.belrato.dangduttopreggaeskaoffline.Audio531492.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The status extra must be a PlaylistStatus name for valueOf.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							// Make sure the animation isn't running
							stopRefreshAnimation();
							return;
						default:
							return;
					}
				}
			}
		}
	}
	/**
	 * Applies playback broadcasts to the controls, ignoring all of them unless the service is
	 * playing this activity's list. STATE_CHANGED updates title, buttons, blinking and progress by
	 * state and redraws the rows; POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED
	 * sets the title; ERROR shows the service's message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Don't respond to broadcasts for other playlists.
			if ( ! isPlayingCurrentPlaylist()) {
				return;
			}
			
			if ("com.belrato.dangduttopreggaeskaoffline.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.extra.STATE");
				intent.getIntExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE", 0);
				// The state extra must be a PlaybackState name for valueOf.
				switch (AudioService.PlaybackState.valueOf(stateString)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						// The pause button shows while preparing, so a second tap pauses rather
						// than starting again.
						updatePlayButtons(true);
						stopBlinking();
						
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					case Stopped:
						resetProgress();
						updatePlayButtons(false);
						stopBlinking();
						
						// Only a real status is blanked; the "no track" placeholder stays.
						if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						
						break;

					case Playing:
						updatePlaybackUi();
						updatePlayButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;

					default:
						break;
				}

				// Rows redraw after every state change so their play, pause and stop icons follow
				// the service.
				RecyclerView.Adapter rva = recyclerView.getAdapter();
				if (rva != null) {
					rva.notifyDataSetChanged();
				}
			}
			else if ("com.belrato.dangduttopreggaeskaoffline.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Missing position extras count as 0.
					int seekPosition = intent.getIntExtra("com.belrato.dangduttopreggaeskaoffline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.belrato.dangduttopreggaeskaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.extra.NOW_PLAYING_TEXT");
				// An empty text shows the "no track" placeholder. A non-empty text that arrives
				// while the service is stopped is blanked, unless the title is still the
				// placeholder.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
					
				}
				else {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
							// While we're stopped, clear the status text
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ( ! "com.belrato.dangduttopreggaeskaoffline.broadcast.TRACK_CHANGED".equals(action)
					&& "com.belrato.dangduttopreggaeskaoffline.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ( ! "com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
}
