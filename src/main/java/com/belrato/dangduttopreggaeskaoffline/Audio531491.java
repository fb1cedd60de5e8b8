/*
 * Runs a music player screen. It shows a playlist in a RecyclerView, binds to a playback service
 * and a cache service, and mirrors their state through local broadcasts that arrive only between
 * onStart and onStop. When the playlist can be expanded, a separate playlist manager service
 * loads, expands or saves it and reports back by broadcast; each answer replaces the playlist
 * field, keeps the stored shuffle and repeat modes, and is handed on to the playback service.
 * Otherwise the playlist is built directly from resource arrays in onCreate. Row context menus can
 * set a track as a system sound through a chain of permission steps, share it, or show its
 * metadata through a progress dialog whose preparation starts a background lookup.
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
 * Serves as the click listener for the transport buttons and as both the row click callback and
 * the context menu callback of PlaylistAdapter. refreshList passes the activity three times when
 * it creates the adapter.
 */
public class Audio531491 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {

  /**
   * Static, so every instance of this activity shares one checker; isParentReachable asks it with
   * the "material" key.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  private static boolean featureEnabled = true;
  /**
   * Ids for the managed dialogs handled by onCreateDialog and onPrepareDialog. Showing
   * DIALOG_PROGRESS is what starts a metadata lookup for pendingItem.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_PROGRESS = 3;
  /**
   * Request code for the system write-settings screen, checked in onActivityResult. It differs
   * from the permission request codes 1 to 3, which name the sound type.
   */
  private static final int REQUEST_SYSTEM_SETS_PERMISSIONS = 50;

  /**
   * A receiver to handle audio service status notifications
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    /**
     * Registered in onStart for five actions. STATE_CHANGED, POSITION_CHANGED,
     * NOW_PLAYING_TEXT_CHANGED and ERROR update the controls, while TRACK_CHANGED matches no
     * branch. Every event is dropped unless the bound service holds a playlist that isSameAs ours,
     * so playback of some other playlist never touches this screen.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if (!isPlayingPlaylist()) {
        // Ignore non-playlist audio events.
        return;
      }
      if ("com.belrato.dangduttopreggaeskaoffline.broadcast.STATE_CHANGED".equals(action)) {
        // The state transition (connecting, playing, stopped) of the audio service changed
        String stateExtra = intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.extra.STATE");
        intent.getIntExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE", 0);
        // Enum.valueOf throws NullPointerException if the STATE extra is missing and
        // IllegalArgumentException if it is not a constant name, so the sender must always include
        // a valid state.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateExtra);
        switch (state) {
          case Playing:
            updatePlayerUi();
            updatePlayButtons(true);
            resetBlink();
            break;
          // A new track is being prepared: the title comes from the service, and the bar and time
          // are reset to zero until position broadcasts arrive.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayButtons(true);
            resetBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          // While paused, the current-time label blinks through flashTask until resetBlink runs on
          // the next state change.
          case Paused:
            updatePlayButtons(false);
            startBlink();
            break;
          case Stopped:
            resetProgress();
            updatePlayButtons(false);
            resetBlink();
            // The title is blanked only when it shows real text. If it already holds the no-track
            // placeholder, it is left as is, so a stop does not erase the placeholder.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          default:
            break;
        }
        // Every row is redrawn after any state change so each row reflects the new playback state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.belrato.dangduttopreggaeskaoffline.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The extra defaults to 0 when absent. The same value drives both the bar and the
          // formatted label, so the two stay in step.
          int position = intent.getIntExtra("com.belrato.dangduttopreggaeskaoffline.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
      }
      else if ("com.belrato.dangduttopreggaeskaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlaying = intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.extra.NOW_PLAYING_TEXT");
        // A missing or empty text becomes the no-track placeholder rather than a blank title.
        if (nowPlaying == null || nowPlaying.length() == 0) {
          nowPlaying = getString(R.string.no_track);
        }
        else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
            statusText != null && !statusText.equals(getString(R.string.no_track))) {
          // With the service stopped and a real title on screen, the new text is replaced by an
          // empty title. This matches the Stopped branch, which also blanks a non-placeholder
          // title.
          nowPlaying = "";
        }
        setTrackTitle(nowPlaying);
      }
      else if (!"com.belrato.dangduttopreggaeskaoffline.broadcast.TRACK_CHANGED".equals(action)
          && "com.belrato.dangduttopreggaeskaoffline.broadcast.ERROR".equals(action)) {
        // An error broadcast without a message leaves the current title unchanged.
        String errorMsg = intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.extra.ERROR_MESSAGE");
        if (errorMsg != null) {
          setTrackTitle(errorMsg);
        }
      }
    }
  }

  /**
   * A receiver for audio cache service notifications.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
    }
  }

  /**
   * A receiver to handle results from set ringtone service.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService and
     * unregistered in onStop.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if (!"com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * A receiver to handle results from the playlist manager service.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    /**
     * Handles the outcomes of the playlist manager. LOADED and EXPANDED both adopt
     * Audio531491_PlaylistManager.getCurrentPlaylist() as the new playlist. NOT_LOADED starts an
     * expansion, so a load that finds nothing falls back to rebuilding from resources. An ERROR
     * whose status is ERROR_EXPANDING only stops the refresh spinner.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if ("com.belrato.dangduttopreggaeskaoffline.Audio531491.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Only hand the loaded playlist to the service if it is not playing another playlist.
        boolean fromService = false;
        // This test runs before the playlist field is replaced, so it compares against the list
        // shown until now. It is true when the service has no playlist or holds that same list.
        if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
          fromService = true;
        }
        // The modes are read before adopting the new list, and they come from preferences first.
        // The user's current choice therefore overrides whatever modes the loaded list carried.
        Playlist.RepeatMode currentRepeatMode = getRepeatMode();
        Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
        Playlist loaded = Audio531491_PlaylistManager.getCurrentPlaylist();
        if (loaded != null) {
          playlist = loaded;
          playlist.repeatMode = currentRepeatMode;
          playlist.shuffleMode = currentShuffleMode;
          // Carries the service's current track and player state into the new list when the
          // service is playing the same list, then gives the list to the service.
          syncServicePlaylist(playlist);
          refreshList();
          updateModeIcons();
          // Sends a SAVE request; savePlaylist also makes this list the manager's current playlist
          // before the service starts.
          savePlaylist();
          if (fromService) {
            // Only done when the service had no playlist or held the one shown before, so a
            // different playlist being played is not replaced.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          updatePlayerUi();
          // After a reload, blinking resumes if the service is paused on this playlist, because
          // updatePlayerUi does not start the blink itself.
          if (audioService != null && isPlayingPlaylist()
              && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startBlink();
          }
        }
      }
      else if ("com.belrato.dangduttopreggaeskaoffline.Audio531491.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved playlist, so it is rebuilt from the resource arrays; the answer arrives
        // later as PLAYLIST_EXPANDED or ERROR.
        expandPlaylist();
      }
      else if ("com.belrato.dangduttopreggaeskaoffline.Audio531491.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same adoption steps as the LOADED branch, but with no SAVE request: expandPlaylist
        // already asks the manager to save after expanding.
        boolean fromService = false;
        if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
          fromService = true;
        }
        Playlist.RepeatMode currentRepeatMode = getRepeatMode();
        Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
        Playlist expanded = Audio531491_PlaylistManager.getCurrentPlaylist();
        if (expanded != null) {
          playlist = expanded;
          playlist.repeatMode = currentRepeatMode;
          playlist.shuffleMode = currentShuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          updateModeIcons();
          if (fromService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        // The spinner stops even when the manager returns no playlist, so a null result does not
        // leave it spinning.
        stopRefreshAnimation();
      }
      else if ("com.belrato.dangduttopreggaeskaoffline.Audio531491.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.belrato.dangduttopreggaeskaoffline.Audio531491.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusStr = intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.STATUS");
        if (statusStr != null) {
          // valueOf throws IllegalArgumentException for a status string that is not a
          // PlaylistStatus constant.
          PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            case ERROR_LOADING:
            case ERROR_SAVING:
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Bound in onStart together with the playback service. On connection it points the cache service
   * at its record file, preloads records, and starts a CacheSyncTask that checks those records
   * against the files on disk and the playback state.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // The service runs in our own process, so the binder gives direct access to it.
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      cacheBound = true;
      audioCacheService.switchFile("audio_cache.dat");
      audioCacheService.preload("Audio531491_cache.dat");
      // A new sync task starts on every connection; onStop cancels it and clears the field so a
      // later connection starts a fresh one.
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.owner = Audio531491.this;
      cacheSyncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flags are reset here; audioCacheService keeps its last reference.
      cacheBound = false;
      pendingBinder = null;
    }
  };

  /**
   * -1 means not yet resolved; onCreate fills it once through AppNameProvider. The share actions
   * use it for the fallback text.
   */
  int appNameIndex = -1;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private PlaylistManagerReceiver playlistReceiver;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private LocalBroadcastManager broadcastManager;
  private Audio531491.CacheSyncTask cacheSyncTask;
  private MenuItem refreshItem;
  /**
   * True when the refresh spinner was requested while no refresh menu item existed.
   * onCreateOptionsMenu then starts the spinner once the item is created. The value is also saved
   * across recreation.
   */
  private boolean refreshProgress;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
   */
  private boolean retainingConfig;
  /**
   * Controls whether onCreateOptionsMenu keeps the refresh item; it is saved and restored with the
   * instance state.
   */
  private boolean needRefresh;
  private boolean playlistExpandable;
  /**
   * Together with pendingTrackIndex, this carries the chosen sound type (1 ringtone, 2
   * notification, 3 alarm) and the row across the permission dialogs and results. A value of -1
   * means nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  private PlayerType streamType = PlayerType.STREAM;
  private Toast toast = null;
  private int activeColor = 0xDFFFFFFF;
  private int inactiveColor = 0xDFFFFFFF;
  private int toolbarColor;
  /**
   * The last text given to setTrackTitle. It is kept even when no title view exists, saved in
   * onSaveInstanceState, and compared against the no-track placeholder to decide whether a real
   * title is showing.
   */
  private String statusText;
  /**
   * Scroll offset and text fields of the track info dialog. They are written by showTrackInfo,
   * read by onPrepareDialog, and kept across recreation under the TrackInfo* bundle keys.
   */
  int trackInfoScrollY;
  String infoTitle;
  String infoAlbum;
  String infoArtist;
  String infoYear;
  String infoShoutcast;
  String infoDescription;
  private View trackInfoView;
  boolean showingTrackInfo;
  /**
   * The item whose metadata is wanted. It must be set before showDialog(DIALOG_PROGRESS) because
   * onPrepareDialog reads it to choose and start the lookup task.
   */
  AudioItem pendingItem;
  InfoTask pendingTask;
  /**
   * Declared volatile, so a write from one thread is seen by reads on another; hasNewBadHtml
   * compares item uris against it.
   */
  volatile String lastBadHtml;
  private PendingTask pendingBinder;
  private Playlist playlist;
  /**
   * True only on a fresh launch that did not come from a notification; it is consumed by the first
   * autoplay check in refreshList or onServiceConnected.
   */
  private boolean autoPlayOnStart;
  /**
   * Row index taken from the AutoPlayTrack intent extra on a fresh launch; -1 means no specific
   * track was requested.
   */
  private int autoPlayTrack = -1;
  /**
   * serviceStarting is set when a bind is requested and serviceBound when it connects. Checking
   * both stops onStart and playTrack from binding twice, and onStop unbinds if either is set.
   */
  private boolean serviceBound = false;
  private boolean serviceStarting = false;
  private boolean cacheBound;
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  private SeekBar seekBar;
  private TextView titleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Current phase of the blinking time label, toggled on each flashTask run.
   */
  private boolean blinkOn = false;
  /**
   * Created while the activity is constructed on the UI thread, so runnables posted to it run on
   * the UI thread.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;

  /**
   * Builds the controls, restores saved state, and then picks one of three playlist paths. If the
   * list is expandable, a load is requested from the manager; if not, the list is built from
   * resources at once; if the manager is already busy, nothing is sent and the playlist stays null
   * until its broadcast arrives.
   */
  @Override
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio531491_activity_title);

    // The stub is inflated with the music_controls layout. Passing View.NO_ID to setInflatedId
    // lets the inflated root keep the id declared in its own layout, which onToolbarSwatchReady
    // looks up.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }
    // The buttons are looked up only if they are not cached; updatePlayButtons uses the same lazy
    // lookup.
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
    ImageButton button = (ImageButton) findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }

    //Show list items
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // The list's size does not change with its content, so RecyclerView can skip relayout when
    // items change.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appNameIndex == -1) {
      appNameIndex = AppNameProvider.getAppNameResId(this);
    }
    boolean needGetTrackItem = false;
    // Restore the saved activity state.
    if (icicle != null) {
      // These keys must match the ones written in onSaveInstanceState, including "LastBad7Html".
      showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
      lastBadHtml = icicle.getString("LastBad7Html");
      pendingItem = icicle.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        // A metadata lookup was in progress before recreation; below, this makes the
        // saved-playlist load use a zero maximum age.
        needGetTrackItem = true;
      }
      infoTitle = icicle.getString("TrackInfoTitle");
      infoAlbum = icicle.getString("TrackInfoAlbum");
      infoArtist = icicle.getString("TrackInfoArtist");
      infoYear = icicle.getString("TrackInfoYear");
      infoShoutcast = icicle.getString("TrackInfoShoutcast");
      infoDescription = icicle.getString("TrackInfoDescription");
      trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
      statusText = icicle.getString("StatusText");
      if (statusText != null) {
        // Puts the restored title back on screen before the service connects.
        setTrackTitle(statusText);
      }

      refreshProgress = icicle.getBoolean("StartProgressWhenActionReady");
      needRefresh = icicle.getBoolean("NeedRefreshAction");
      playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
    }

    // Get intent to initialize the activity
    Intent intent = getIntent();
    boolean fromNotification = false;
    if (intent != null) {
      // Read only on a fresh launch. After recreation the value is -1, so a rotation does not
      // replay the requested track.
      autoPlayTrack = (icicle == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    // For example, a fresh launch from a notification gives false, a recreated activity gives
    // false, and a plain fresh launch gives true.
    autoPlayOnStart = (icicle == null && !fromNotification);

    // While the manager is loading or expanding, no new request is sent. On a fresh launch only
    // the refresh action is re-evaluated.
    if (!Audio531491_PlaylistManager.isLoadingOrExpanding(this)) {
      // Expandability is decided from the track type and file resource arrays.
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio531491_track_types, R.array.Audio531491_track_files);
      if (playlistExpandable) {
        // Forcing refresh action to appear
        needRefresh = true;
        // Load the saved playlist
        long maxAgeMillis = 24 * 60 * 60 * 1000;
        if (showingTrackInfo || needGetTrackItem) {
          maxAgeMillis = 0;
        }
        loadPlaylist(maxAgeMillis);
      }
      else {
        // Playlist is not expandable.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        // Non-expandable path: the playlist is built here from the four resource arrays with the
        // stored modes, and shown at once without the manager.
        playlistExpander.path = "Audio531491/playlist_972270_855081_531491";
        playlistExpander = playlistExpander.withResources(this, R.array.Audio531491_track_files, R.array.Audio531491_track_titles,
            R.array.Audio531491_track_descriptions, R.array.Audio531491_track_types);
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        playlist = playlistExpander.build();
        refreshList();
      }
    }
    else {
      // The manager is busy: nothing is requested, and the pending LOADED or EXPANDED broadcast
      // will supply the playlist.
      if (icicle == null) {
        // Check for new track info
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio531491_track_types, R.array.Audio531491_track_files);
        needRefresh = playlistExpandable;
      }
      if (Audio531491_PlaylistManager.isExpanding(this)) {
        // If no menu item exists yet, this only records refreshProgress so the spinner starts when
        // the menu is created.
        startRefreshAnimation();
      }
    }
    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadContentAd(Audio531491.this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      // Stored once at creation; later rotations recreate the activity and read it again.
      displayRotation = display.getRotation();
    }
    // -1 makes applyTheme derive the active color from the toolbar theme; onToolbarSwatchReady may
    // call it again with a swatch color.
    applyTheme(-1);
  }

  /**
   * Returns "audio_event": "Audio".toLowerCase() gives "audio", and "_event" is appended.
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio531491_activity_title);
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
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Sends LOAD with the playlist file name and maximum age. The answer comes back as
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
   */
  private void loadPlaylist(final long maxAgeMillis) {
    // Launch the playlist manager service to load the playlist.
    Intent loadIntent = new Intent("com.belrato.dangduttopreggaeskaoffline.Audio531491.PlaylistManager.action.LOAD", null,
        this, Audio531491_PlaylistManager.class);
    loadIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME", "Audio531491_playlist.json");
    loadIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(loadIntent);
  }

  /**
   * First gives the manager, through its static setCurrentPlaylist, an unexpanded playlist built
   * with the current modes and this class name. It then sends EXPAND with the resource array ids
   * and SAVE_AFTER_EXPANDING set, and starts the spinner. The answer is PLAYLIST_EXPANDED or
   * ERROR.
   */
  private void expandPlaylist() {
    // Launch the playlist manager service to get the playlist.
    Intent intent = new Intent("com.belrato.dangduttopreggaeskaoffline.Audio531491.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio531491_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Audio531491/playlist_972270_855081_531491";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio531491_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio531491_track_files);
    intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio531491_track_titles);
    intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio531491_track_descriptions);
    intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio531491_track_types);
    intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME", "Audio531491_playlist.json");
    intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * The intent carries only the file name; the list itself reaches the manager through
   * setCurrentPlaylist, which must run before startService.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.belrato.dangduttopreggaeskaoffline.Audio531491.PlaylistManager.action.SAVE", null,
        this, Audio531491_PlaylistManager.class);
    intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME", "Audio531491_playlist.json");
    Audio531491_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Shows the current playlist, scrolls back to the saved position, and if the service is bound it
   * may start autoplay. Without a bound service the autoplay decision is left to
   * onServiceConnected.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }
    // Show the playlist
    if (recyclerView.getAdapter() == null) {
      // The first call creates the adapter with this activity as its click and context-menu
      // callbacks; later calls only swap the playlist.
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio531491));
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // Scroll list to previous position to show the selected item.
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int index = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }

    // Start the requested track if the service is not busy with another playlist.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean serviceHasPlaylist = playlist.isSameAs(audioService.getPlaylist());
        // && binds tighter than ||, so this plays when the service is stopped, or when it is
        // paused on some other playlist. For example, paused on this same playlist gives false, so
        // playback is not restarted.
        if (audioService.isStopped() || audioService.isPaused() && !serviceHasPlaylist) {
          playTrack(autoPlayTrack);
        }
        // Consumed even when nothing was played, so the requested track is tried only once.
        autoPlayTrack = -1;
      }
      else {
        // Without autoplay pending the method returns here, and the flag is left as it is.
        if (!autoPlayOnStart) {
          return;
        }
        boolean serviceHasPlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !serviceHasPlaylist) {
          playTrack(0);
        }
      }
      // Cleared after either path, so later refreshes never autoplay.
      autoPlayOnStart = false;
    }
  }

  /**
   * Named preferences file that holds the shuffle and repeat modes across launches.
   */
  private SharedPreferences getAudioPrefs() {
    return getSharedPreferences("com.belrato.dangduttopreggaeskaoffline.AudioActivity", MODE_PRIVATE);
  }

  /**
   * The stored name defaults to OFF, and Enum.valueOf throws if the stored text is not a constant.
   * The fallback to the playlist, the service and then OFF runs only when prefs is null.
   * getShuffleMode follows the same pattern with SEQUENTIAL.
   */
  private Playlist.RepeatMode getRepeatMode() {
    SharedPreferences prefs = getAudioPrefs();
    Playlist.RepeatMode repeatMode = null;
    if (prefs != null) {
      String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(mode);
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      }
      else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      }
      else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  private Playlist.ShuffleMode getShuffleMode() {
    SharedPreferences prefs = getAudioPrefs();
    Playlist.ShuffleMode shuffleMode = null;
    if (prefs != null) {
      String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      shuffleMode = Playlist.ShuffleMode.valueOf(mode);
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      }
      else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Moves the playlist cursor, then asks the service to play that row with TRACK_INDEX. The item
   * is looked up through the adapter, so with no adapter or no bound service nothing plays. If the
   * service is not bound yet, it binds with the same intent; otherwise the controls are refreshed.
   */
  private void playTrack(final int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem audioItem = null;
    if (adapter != null) {
      audioItem = adapter.getItem(trackIndex);
    }
    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      // Autostart is turned off because the play intent itself names the track to start.
      audioService.setAutoStart(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.TRACK_INDEX", trackIndex);
      startService(intent);
      // Clearing the cached view makes the next setTrackTitle look it up again.
      titleView = null;
      // Bind after startService() so the service keeps running when the activity goes away.
      if (!serviceBound) {
        serviceStarting = true;
        // Binding after startService keeps the service running when the activity unbinds.
        bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        updatePlayerUi();
      }
    }
  }

  /**
   * Maps the three RingtoneManager types to labels and throws for any other value. setAsSound only
   * passes these three.
   */
  private String getTypeLabel(int ringtoneType) {
    String type = "";
    switch (ringtoneType) {
      case RingtoneManager.TYPE_ALARM:
        type = getString(R.string.alarm_sound);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        type = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_RINGTONE:
        type = getString(R.string.ringtone);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return type;
  }

  /**
   * Before Android M, apps need no runtime grant to change system settings, so this is true.
   */
  private boolean canWriteSettings() {
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }

  private boolean hasTelephony() {
    TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports none.
    return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Checks run in order: external storage mounted, playlist present, valid row, not a live stream,
   * and telephony when a ringtone is wanted. Each failure shows its own toast. On success
   * SetRingtoneService receives the item, the playlist folder and the type, and its result is
   * broadcast to SetRingtoneReceiver.
   */
  private void setAsSound(final int trackIndex, int ringtoneType) {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        AudioItem audioItem = null;
        if (playlist.isValidIndex(trackIndex)) {
          audioItem = playlist.getItem(trackIndex);
        }
        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
          }
          else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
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
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Builds share text from title, then artist, album and year in brackets joined by commas, then
   * the uri if shareable. For example, title "Song", artist empty, album "Live", year "2001" gives
   * "Song (Live, 2001)". With no title, only the uri is used. An empty result stays empty so
   * callers can substitute the app name.
   */
  private String buildTrackText(final AudioItem track) {
    String trackText = "";
    if (track != null && track.title != null && track.title.length() > 0) {
      trackText = track.title;
      String composer = track.artist;
      String conductor = track.album;
      String orchestra = track.year;
      boolean hasComposer = composer != null && composer.length() > 0;
      boolean hasConductor = conductor != null && conductor.length() > 0;
      boolean hasOrchestra = orchestra != null && orchestra.length() > 0;
      if (hasComposer || hasConductor || hasOrchestra) {
        trackText += " (";
        if (hasComposer) {
          trackText += composer;
          if (hasConductor) {
            trackText += ", " + conductor;
          }
          if (hasOrchestra) {
            trackText += ", " + orchestra;
          }
        }
        else if (hasConductor) {
          trackText += conductor;
          if (hasOrchestra) {
            trackText += ", " + orchestra;
          }
        }
        else if (hasOrchestra) {
          trackText += orchestra;
        }
        trackText += ")";
      }
      boolean shareUri = track.hasShareableUri();
      if (shareUri) {
        if (trackText.length() > 0) {
          trackText += " ";
        }
        trackText += track.uri;
      }
    }
    else if (track != null && track.uri != null && track.uri.length() > 0) {
      // Titles will be blank for unsaved live streams.
      trackText = track.uri;
    }
    // Only non-empty text is wrapped in the listening_to format string; an empty result is
    // returned as "".
    trackText = trackText.length() == 0 ? "" : getString(R.string.listening_to, trackText);
    return trackText;
  }

  /**
   * The pending code and row are stored first because the dialog callbacks and
   * onRequestPermissionsResult read them later. There are three outcomes: show an explanation
   * dialog before requesting, request at once, or act directly when storage permission is already
   * granted.
   */
  private void startSetAsSound(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(Audio531491.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(Audio531491.this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Show an explanation to the user; request the permission after the user accepts it.
        DialogInterface.OnClickListener onClickListener =
            new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case Dialog.BUTTON_POSITIVE:
                    // The pending code becomes the permission request code, so
                    // onRequestPermissionsResult can map 1, 2 or 3 back to a sound type.
                    ActivityCompat.requestPermissions(Audio531491.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);
                    break;
                  case Dialog.BUTTON_NEGATIVE:
                  default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            };
        DialogInterface.OnCancelListener onCancelListener =
            new DialogInterface.OnCancelListener() {

              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
              }
            };
        showChoiceDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
      }
      else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(Audio531491.this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
      }
    }
    else {
      // Permission has already been granted
      switch (requestCode) {
        // Codes 1, 2 and 3 are the context menu group ids for ringtone, notification and alarm.
        case 1:
          setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      // Cleared after acting so a later permission result cannot repeat the action.
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Asks the user, then opens the system write-settings screen for this package. On return,
   * onActivityResult with REQUEST_SYSTEM_SETS_PERMISSIONS re-enters startSetAsSound with the
   * pending values.
   */
  private void startWriteSettingsRequest(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    DialogInterface.OnClickListener onClickListener =
        new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case Dialog.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.belrato.dangduttopreggaeskaoffline"));
                startActivityForResult(intent, REQUEST_SYSTEM_SETS_PERMISSIONS);
                break;
              case Dialog.BUTTON_NEGATIVE:
              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        };
    DialogInterface.OnCancelListener onCancelListener =
        new DialogInterface.OnCancelListener() {

          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        };
    showChoiceDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * The play button hands our playlist to the service and plays its current index. Pause and stop
   * forward to the service. Previous and next go to the service only when it holds our playlist;
   * otherwise only the local cursor moves and the rows are redrawn.
   */
  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }
    int id = view.getId();
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.TRACK_INDEX",
            playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE", 0);
        startService(intent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause) {
      if (audioService != null) {
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
    }
    else if (id == R.id.stop) {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    }
    else if (id == R.id.prev) {
      // isPlayingPlaylist also implies audioService is non-null, so the dereference below is
      // guarded.
      if (isPlayingPlaylist()) {
        startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
      }
      else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.next) {
      if (isPlayingPlaylist()) {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
      }
      else if (playlist != null) {
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.indicator_shuffle) {
      // The button toggles between the two modes and shows a toast naming the new one.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      }
      else {
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id == R.id.indicator_repeat) {
      // The button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
      switch (getRepeatMode()) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    // The share action is forced onto the toolbar with its own icon; when sharing is disabled the
    // item is removed from the menu.
    if (shareMenuEnabled) {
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

    // The refresh item is kept only when the playlist can be expanded. Keeping a reference here
    // lets startRefreshAnimation attach the progress view, and a spinner requested earlier starts
    // now.
    if (needRefresh) {
      refreshItem = menu.findItem(R.id.refresh);
      if (refreshProgress) {
        startRefreshAnimation();
      }
    }
    else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  /**
   * refreshProgress is true only when no item was available. For example, a call from onCreate
   * before the menu exists leaves refreshItem null, sets refreshProgress to true, and
   * onCreateOptionsMenu later starts the spinner.
   */
  private void startRefreshAnimation() {
    // Remember to start the animation once the refresh action exists.
    boolean noItem = true;
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_action_progress);
      noItem = false;
    }
    refreshProgress = noItem;
  }

  /**
   * Clears the deferred flag too, so a menu recreated later does not restart the spinner.
   */
  private void stopRefreshAnimation() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
    }
    refreshProgress = false;
  }

  /**
   * Items that set handled return true directly. The shuffle items and unknown ids fall through to
   * the superclass, so the method returns true if either side handles the item.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      case R.id.share:
        // Text sources in order: the service's now-playing text plus shareable uri when a track is
        // prepared, then the playlist's current item, then a line naming the app.
        String shareText = "";
        if (audioService != null && audioService.isPrepared()) {
          String nowPlaying = audioService.getNowPlayingText();
          if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          boolean shareUri = audioItem != null && audioItem.hasShareableUri();
          if (shareUri) {
            if (shareText.length() > 0) {
              shareText += " ";
            }
            shareText += audioItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          shareText = buildTrackText(playlist.getCurrentItem());
        }
        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to, AppNameProvider.getAppName(this, appNameIndex));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(shareIntent);
        handled = true;
        break;
      case R.id.refresh:
        // Saves the scroll position and player state before expansion replaces the list.
        savePlaylistState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      // handled stays false, so the superclass also sees these items after the mode is set.
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.repeat_mode_all:
        // Repeat items count as handled only when a playlist exists; otherwise they reach the
        // superclass.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      default:
        break;
    }
    if (!handled) {
      handled = super.onOptionsItemSelected(item);
      if (handled) {
        return true;
      }
    }
    else {
      return true;
    }
    return false;
  }

  // Checks the menu items that match the current shuffle and repeat modes.
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Check the shuffle mode item.
    MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
    // Marks the submenu entry that matches the stored shuffle mode; SEQUENTIAL maps to off and any
    // other mode to on.
    if (shuffleMenuItem != null) {
      SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
      if (shuffleMenu != null) {
        int menuItemId;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          menuItemId = R.id.shuffle_mode_off;
        }
        else {
          menuItemId = R.id.shuffle_mode_on;
        }
        MenuItem menuItem = shuffleMenu.findItem(menuItemId);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }

    // Check the repeat mode item.
    MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatMenuItem != null) {
      SubMenu repeatMenu = repeatMenuItem.getSubMenu();
      if (repeatMenu != null) {
        // Starts at off, so any mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
        int menuItemId = R.id.repeat_mode_off;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case ONE_TRACK:
            menuItemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            menuItemId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem menuItem = repeatMenu.findItem(menuItemId);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }
    boolean result = super.onPrepareOptionsMenu(menu);
    return result;
  }

  /**
   * Records the first fully visible row, or 0 when none is fully visible (-1), plus the playlist's
   * player state and current index. commit writes synchronously, so the values are on disk before
   * the method returns.
   */
  private void savePlaylistState() {
    if (layoutManager != null) {
      // Gets the list position of the first visible element
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1) {
        index = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Kept so onCreate can tell that a metadata lookup was in progress and load the saved playlist
    // with a zero maximum age.
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog only while it is showing; otherwise the key
    // is not written and onCreate defaults it to 0.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", infoTitle);
    outState.putString("TrackInfoAlbum", infoAlbum);
    outState.putString("TrackInfoArtist", infoArtist);
    outState.putString("TrackInfoYear", infoYear);
    outState.putString("TrackInfoShoutcast", infoShoutcast);
    outState.putString("TrackInfoDescription", infoDescription);

    // These three flags let a recreated activity restore the refresh action and a pending spinner
    // without asking the manager again.
    outState.putBoolean("StartProgressWhenActionReady", refreshProgress);
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(Audio531491.this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding it. It then
   * cancels the cache sync, unbinds both services, unregisters all three receivers and drops
   * cached views. Everything undone here is set up again in onStart.
   */
  @Override
  protected void onStop() {
    super.onStop();

    // An expandable playlist is written out before the activity stops, unless the manager is
    // already saving or expanding it.
    if (playlistExpandable && !Audio531491_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // serviceStarting covers a bind whose connection has not arrived yet; bindService was still
    // called, so it must be unbound.
    boolean bindRequested = serviceBound || serviceStarting;
    if (bindRequested) {
      unbindService(playbackConnection);
      serviceBound = false;
      serviceStarting = false;
    }
    // onStart binds the cache service in the same step as the playback service, so it is unbound
    // whenever that bind was requested.
    if (cacheBound || bindRequested) {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // Cleared so the next lookup after a restart finds the current views.
    titleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  /**
   * DIALOG_TRACK_INFO keeps its inflated view in trackInfoView so onPrepareDialog can fill it and
   * onSaveInstanceState can read its scroll offset. Both buttons of the info dialog clear
   * showingTrackInfo.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case DIALOG_TRACK_INFO: {
        trackInfoView = LayoutInflater.from(this)
            .inflate(R.layout.audio_track_info, null);

        return new android.support.v7.app.AlertDialog.Builder(this)
            .setCancelable(true)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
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
      }
      case DIALOG_PROGRESS: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling stops a running lookup and forgets the item. removeDialog discards the
        // managed dialog, so the next showDialog builds a new one.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

          @Override
          public void onCancel(final DialogInterface dialog) {
            // Cancel the pending task if it is running.
            if (Audio531491.this.pendingTask != null) {
              Audio531491.this.pendingTask.cancel(true);
              Audio531491.this.pendingTask = null;
              Audio531491.this.pendingItem = null;
              removeDialog(DIALOG_PROGRESS);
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
  protected void onPrepareDialog(final int id, final Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_TRACK_INFO: {
        // Fields are filled only while showingTrackInfo is set; showTrackInfo sets it just before
        // showDialog.
        if (showingTrackInfo && trackInfoView != null) {
          TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (textView != null) {
            // A missing or empty title shows the track_has_no_title text instead.
            textView.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle :
                getString(R.string.track_has_no_title));
          }
          final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          final View artistLine = trackInfoView.findViewById(R.id.artist_line);
          final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
          // The heading, divider and text of each optional section are shown or hidden together.
          // The same pattern repeats for album, year, stream status and description.
          if (infoArtist != null && infoArtist.length() > 0) {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
              artistText.setText(infoArtist);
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
          final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          final View albumLine = trackInfoView.findViewById(R.id.album_line);
          final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (infoAlbum != null && infoAlbum.length() > 0) {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (albumText != null) {
              albumText.setText(infoAlbum);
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
          final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          final View yearLine = trackInfoView.findViewById(R.id.year_line);
          final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (infoYear != null && infoYear.length() > 0) {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (yearText != null) {
              yearText.setText(infoYear);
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
          final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (infoShoutcast != null && infoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null) {
              shoutcastText.setText(infoShoutcast);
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
          final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (infoDescription != null && infoDescription.length() > 0) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
              descriptionText.setText(infoDescription);
              descriptionText.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Posted to the scroll view's queue, so the saved offset is applied after this
                // preparation pass rather than during it.
                scrollView.post(new Runnable() {

                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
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
            if (descriptionText != null) {
              descriptionText.setVisibility(View.GONE);
            }
          }
        }
        break;
      }
      // Preparing the progress dialog is what starts the metadata load. The matching task is
      // picked by item type: stream, asset file or other uri. Each task reports through
      // its listener.
      case DIALOG_PROGRESS: {
        // Start loading the metadata now that the progress dialog is showing.
        final AudioItem item = pendingItem;
        if (item != null) {
          if (item.type.isLiveStream()) {
            // A live stream whose uri equals lastBadHtml skips the network lookup and shows the
            // info dialog at once with empty metadata.
            if (hasNewBadHtml(item.uri)) {
              pendingItem = item;
              MetadataListener callback = new MetadataListener(this, item);
              MetadataTask task = new MetadataTask(callback);
              pendingTask = task;
              task.execute(new String[]{item.uri});
            }
            else {
              showTrackInfo(item, TrackMetadata.empty());
            }
          }
          else {
            pendingItem = item;
            TrackInfoListener callback = new TrackInfoListener(this, item);
            if (item.isAsset()) {
              AssetMetadataTask task = new AssetMetadataTask(callback);
              pendingTask = task;
              try {
                String audioUri = item.uri;
                // Assets are opened relative to the playlist folder. For example, folder "music"
                // and uri "a.mp3" give "music/a.mp3", and an empty folder leaves the uri
                // unchanged.
                final String folder = playlist != null ? playlist.folder : null;
                if (folder != null && !"".equals(folder)) {
                  audioUri = folder + "/" + audioUri;
                }
                // AssetManager.openFd throws IOException when the asset cannot be opened as a file
                // descriptor; that case is handled below.
                task.execute(new AssetFileDescriptor[]{getAssets().openFd(audioUri)});
              }
              catch (IOException e) {
                // If the asset cannot be opened, the lookup is dropped and the progress dialog
                // replaced by the track info dialog with the title and description only.
                e.printStackTrace();
                pendingTask = null;
                pendingItem = null;
                if (handler != null) {
                  handler.post(new ShowTrackInfoTask(this, item));
                }
              }
            }
            else {
              StreamInfoTask task = new StreamInfoTask(callback);
              pendingTask = task;
              task.execute(new String[]{item.uri});
            }
          }
        }
        else {
          // With no pending item, TrackInfoErrorTask is posted to the handler instead.
          if (handler != null) {
            handler.post(new TrackInfoErrorTask(this));
          }
        }
        break;
      }
      default:
        break;
    }
  }

  /**
   * Called with a lookup result. It clears the pending task and item at once, then does all dialog
   * work in a runnable on the UI handler: removing the progress dialog, filling the info fields
   * and showing DIALOG_TRACK_INFO.
   */
  void showTrackInfo(final AudioItem item, final TrackMetadata result) {
    pendingTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {

        @Override
        public void run() {
          removeDialog(DIALOG_PROGRESS);
          String shoutcast;
          // TrackMetadata.empty() is compared by reference, so only that exact instance counts as
          // having no stream statistics.
          if (result != null && result != TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
              // A song title from the stream goes under the item title after a blank line. For
              // example, item title "Station" and song "Tune" give "Station", newline, newline,
              // "Tune".
              infoTitle = item.title + newline + newline + result.getSongTitle();
            }
            else {
              infoTitle = item.title;
            }
            // A nonzero status selects the online text; listener counts and bitrate follow, one
            // per line.
            shoutcast = getString(result.status != 0 ? R.string.metadata_status_online :
                R.string.metadata_status_offline) + newline +
                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline +
                getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
                getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
                getString(R.string.metadata_bitrate, result.bitrate);
          }
          else {
            infoTitle = item.title;
            shoutcast = "";
          }
          infoShoutcast = shoutcast;
          infoArtist = "";
          infoAlbum = "";
          infoYear = "";
          infoDescription = item.description;
          // Scroll resets to the top for newly fetched info; only a recreated dialog restores a
          // saved offset.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          hasNewBadHtml(item.uri);
        }
      });
    }
  }

  /**
   * Saves the list position and player state whenever the screen leaves the foreground, so
   * refreshList can scroll back to it.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePlaylistState();
    retainingConfig = false;
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Only for an expandable playlist: an EXPANDED status expands again, and a SAVED status loads a
   * saved copy up to one day old. Other statuses request nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.reset();
      PlaylistStatus status = Audio531491_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        // 1000 * 60 * 60 * 24 = 86,400,000 ms.
        long maxSavedAgeMillis = 1000 * 60 * 60 * 24; // One day.
        loadPlaylist(maxSavedAgeMillis);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Cancels any running metadata lookup so its result is not delivered to a destroyed activity.
   */
  @Override
  protected void onDestroy() {
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Reads the player type, binds both services once, and registers the three broadcast receivers.
   * It then calls updatePlayerUi, which shows the no-track state until the playback connection
   * arrives.
   */
  @Override
  protected void onStart() {
    super.onStart();

    streamType = PodcastPreferences.getPlayerType(this);

    // Connect to the playback service so we can communicate with it.
    if (!serviceBound && !serviceStarting) {
      serviceStarting = true;
      Intent bindIntent = new Intent("com.belrato.dangduttopreggaeskaoffline.audio.action.START", null, this, AudioService.class);
      bindIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE", 0);
      bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
      // The cache service is bound in the same guarded step, and onStop relies on that pairing
      // when it unbinds both.
      bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Register audio service broadcast receiver.
    if (audioReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.belrato.dangduttopreggaeskaoffline.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.belrato.dangduttopreggaeskaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.belrato.dangduttopreggaeskaoffline.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.belrato.dangduttopreggaeskaoffline.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.belrato.dangduttopreggaeskaoffline.broadcast.ERROR");
      // Each receiver is stored in a field so onStop can unregister exactly the one registered
      // here.
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, intentFilter);
      }
    }

    // Register ringtone service broadcast receiver.
    if (ringtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
      }
    }

    // Register playlist service receiver.
    if (playlistReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
          "com.belrato.dangduttopreggaeskaoffline.Audio531491.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.belrato.dangduttopreggaeskaoffline.Audio531491.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.belrato.dangduttopreggaeskaoffline.Audio531491.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.belrato.dangduttopreggaeskaoffline.Audio531491.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.belrato.dangduttopreggaeskaoffline.Audio531491.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, intentFilter);
      }
    }
    // With audioService still null, this disables the seek bar and shows the no-track placeholder.
    updatePlayerUi();
  }

  @Override
  protected void onToolbarSwatchReady(final int primaryColor, final int accentColor) {
    // Do not override the controls color if no swatch color was found.
    if (primaryColor != -1) {
      toolbarColor = primaryColor;
      LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (linearLayout != null) {
        linearLayout.setBackgroundColor(toolbarColor);
      }
    }

    applyTheme(accentColor);
  }

  /**
   * The same click listener serves OK and Cancel; each caller tells them apart by the which
   * argument.
   */
  private void showChoiceDialog(final String msg, final DialogInterface.OnClickListener onClickListener,
      final DialogInterface.OnCancelListener onCancelListener) {
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
    builder.setMessage(msg)
        .setPositiveButton(android.R.string.ok, onClickListener)
        .setNegativeButton(android.R.string.cancel, onClickListener)
        .setOnCancelListener(onCancelListener)
        .create().show();
  }

  /**
   * statusText is updated even when the view is missing, so the text survives into the saved
   * state.
   */
  private void setTrackTitle(String titleText) {
    statusText = titleText;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(titleText);
    }
  }

  /**
   * Codes 1 to 3 come from startSetAsSound and map to ringtone, notification and alarm; only the
   * first grant result is checked. The pending values are cleared in every case, including codes
   * passed to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case 1: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * After the write-settings screen, the storage permission step continues only if writing is now
   * allowed and both pending values are set; otherwise the request is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_SYSTEM_SETS_PERMISSIONS) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          startSetAsSound(pendingRequestCode, pendingTrackIndex);
        }
      }
      else {
        // Write settings permission not granted.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * A background task that syncs the audio cache records with the file system and the playback state.
   */
  final class CacheSyncTask extends AsyncTask {
    /**
     * Set by cacheConnection before execute; all activity state is reached through it.
     */
    Audio531491 owner;

    /**
     * Runs on a background thread and compares each playlist item's cache record with the file
     * system. If the service is bound, it also copies the current item's play state into the
     * cache. The loops stop early once the task is cancelled. The result says whether any record
     * changed.
     */
    @Override
    protected Object doInBackground(final Object[] params) {
      Playlist playlist = owner.playlist;
      boolean listChanged = false;
      if (playlist != null && owner.audioCacheService != null) {
        boolean connected = NetworkUtils.isOnline();
        if (owner.audioService != null) {
          boolean playingThisPlaylist = playlist.isSameAs(owner.audioService.getPlaylist());
          // When another playlist is playing, items are compared with AudioItem.empty() instead of
          // the service's current item.
          AudioItem currentItem = playingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
          int trackCount = playlist.size();
          for (int i = 0; i < trackCount && !isCancelled(); ++i) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              final String uri = item.uri;
              final boolean isCurrentItem = item.isSameAs(currentItem);
              if (owner.audioCacheService.hasItem(uri)) {
                CacheItem file = owner.audioCacheService.getCacheItem(uri);
                // A record marked saved whose file is gone loses the saved flag.
                if (file.saved) {
                  // Drop the downloaded flag if the file cannot be found.
                  if (!owner.cacheFileExists(file.fileName)) {
                    owner.audioCacheService.setSaved(uri, false);
                    listChanged = true;
                  }
                }
                else if (file.state == CacheItem.CacheState.DOWNLOADED) {
                  // Downloaded but not yet marked saved: it is marked saved if the file exists,
                  // and reset to NONE otherwise; the list counts as changed either way.
                  if (owner.cacheFileExists(file.fileName)) {
                    owner.audioCacheService.setSaved(uri, true);
                  }
                  else {
                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  listChanged = true;
                }
                CacheItem.CacheState cacheState = file.state;
                // Queued items are queued again only while online, and only if they are cacheable
                // and not live streams.
                if (connected && cacheState == CacheItem.CacheState.QUEUED) {
                  if (item.isCacheable() && !item.type.isLiveStream()) {
                    owner.audioCacheService.queueDownload(item.uri);
                  }
                }
                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                    && (!playingThisPlaylist || !isCurrentItem)) {
                  // A playing or streaming marker left on an item that is not the service's
                  // current track is set to STOPPED.
                  owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  listChanged = true;
                }
              }
              // Mirror the service's playback state on the current item.
              if (playingThisPlaylist && isCurrentItem) {
                CacheItem.CacheState cacheState;
                if (owner.audioService.isPlaying()) {
                  if (owner.audioService.isStreaming()) {
                    cacheState = CacheItem.CacheState.STREAMING;
                  }
                  else {
                    cacheState = CacheItem.CacheState.PLAYING;
                  }
                }
                else if (owner.audioService.isPaused()) {
                  cacheState = CacheItem.CacheState.PAUSED;
                }
                else {
                  // When the service is neither playing nor paused, the current item's record is
                  // left as it is.
                  continue;
                }
                owner.audioCacheService.setStatus(uri, cacheState);
                listChanged = true;
              }
            }
          }
        }
        else {
          // Audio service is not running.
          int trackCount = playlist.size();
          // Without a playback service only file existence is checked; records that are not saved
          // and not DOWNLOADED are skipped.
          for (int i = 0; i < trackCount && !isCancelled(); ++i) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              final String uri = item.uri;
              if (owner.audioCacheService.hasItem(uri)) {
                CacheItem file = owner.audioCacheService.getCacheItem(uri);
                if (file.saved) {
                  if (owner.cacheFileExists(file.fileName)) {
                    continue;
                  }
                  owner.audioCacheService.setSaved(uri, false);
                }
                else {
                  if (file.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (owner.cacheFileExists(file.fileName)) {
                    owner.audioCacheService.setSaved(uri, true);
                  }
                  else {
                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                listChanged = true;
              }
            }
          }
        }
      }
      // Boxed because the raw AsyncTask passes its result to onPostExecute as an Object.
      return new Boolean(listChanged);
    }

    @Override
    protected void onCancelled() {
    }

    /**
     * Runs on the UI thread; the rows are redrawn only when the sync changed something and the
     * task was not cancelled.
     */
    @Override
    protected void onPostExecute(final Object o) {
      final Boolean syncResult = (Boolean) o;
      // Update the list if something changed and we were not cancelled.
      if (!isCancelled() && syncResult && owner.recyclerView != null) {
        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * The cache service resolves the stored file name to a path; a null or empty name, or no bound
   * cache service, counts as missing.
   */
  private boolean cacheFileExists(final String path) {
    return audioCacheService != null && path != null && path.length() > 0
        && new File(audioCacheService.getFilePath(path)).exists();
  }

  /**
   * Gives the service the new playlist. If the service holds some other playlist, it returns and
   * leaves the service alone. When the service is on the same list, its current track is found in
   * the new list, first by item and then by uri, and becomes the new list's current index. The
   * service's playback state is copied too. For example, a current track at index 3 of the old
   * list that sits at index 5 after expansion ends up as index 5.
   */
  private void syncServicePlaylist(final Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.checkState();
        // This compares with the playlist field; both callers assign newPlaylist to that field
        // before calling.
        if (!servicePlaylist.isEqualTo(playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // Carry the service's current track over to the new playlist.
          int index = servicePlaylist.getCurrentIndex();
          // The service's own index is trusted only if its item is the track the service reports
          // as current.
          if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem current = audioService.getCurrentItem();
            if (current != null) {
              index = newPlaylist.indexOf(current);
              if (index == -1) {
                index = newPlaylist.indexOfUri(current.uri);
              }
            }
            else {
              index = -1;
            }
          }
          // An index of -1 or out of range leaves the new list's cursor where it was.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        newPlaylist.playerState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  private void setTotalTime(String timeText) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(timeText);
    }
  }

  /**
   * Pause is visible only while audio plays from our playlist; in every other case play is
   * visible.
   */
  private void updatePlayButtons(boolean isPlaying) {
    final boolean isPlayingPlaylist = (isPlaying && isPlayingPlaylist());
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlayingPlaylist) {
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
      if (isPlayingPlaylist) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private void setCurrentTime(String timeText) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeText);
    }
  }

  private void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * True whenever the bound service holds a playlist that isSameAs ours, whether or not audio is
   * playing. Callers use it to decide whether service events and commands belong to this screen.
   */
  private boolean isPlayingPlaylist() {
    boolean isPlaying = false;
    if (this.audioService != null) {
      if (this.playlist != null) {
        isPlaying = this.playlist.isSameAs(this.audioService.getPlaylist());
      }
    }
    return isPlaying;
  }

  /**
   * Looks up the seek bar again on every call, since onStop clears it. If the service is not on
   * our playlist, the controls are reset and the method returns. Otherwise it shows duration,
   * position and title from a prepared service, schedules progressUpdater while playing, and
   * installs the seek listener.
   */
  private void updatePlayerUi() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (seekBar != null) {

      if (audioService == null || !isPlayingPlaylist()) {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        resetBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }

        return;
      }

      seekBar.setEnabled(true);

      if (this.audioService.isPrepared()) {
        seekBar.setMax(this.audioService.getDuration());
        // The service's text replaces the title only when no title view is cached or the title
        // shows nothing real.
        if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
          setTrackTitle(this.audioService.getNowPlayingText());
        }
        int pos = this.audioService.getPosition();
        String text = "0:00";
        // -1 from the service means no position; the bar and label then show zero.
        if (pos != -1) {
          seekBar.setProgress(pos);
          text = TimeFormatter.format(pos);
        }
        else {
          seekBar.setProgress(0);
        }
        setCurrentTime(text);
        pos = this.audioService.getDuration();
        text = "0:00";
        if (pos != -1) {
          text = TimeFormatter.format(pos);
        }
        setTotalTime(text);
        // Update the progress bar every second while playing.
        if (this.audioService.isPlaying()) {
          // progressUpdater reposts itself each second for as long as the service keeps playing.
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
      else {
        seekBar.setProgress(0);
      }

      // Allow the user to seek by dragging the bar.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
          // fromUser filters out the bar's own setProgress calls, so only user drags seek; the
          // service is told only when it holds our playlist.
          if (fromUser && audioService != null) {
            if (isPlayingPlaylist()) {
              audioService.seekTo(progress);
            }
            setCurrentTime(TimeFormatter.format(progress));
          }
        }

        @Override
        public void onStartTrackingTouch(final SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(final SeekBar seekBar) {
        }
      });

      updatePlayButtons(this.audioService.isPlaying());
    }
  }

  /**
   * Stops the blink and forces the time label visible, since blinking may have left it invisible.
   */
  private void resetBlink() {
    if (flashTask != null && currentTimeView != null) {
      flashTask.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void startBlink() {
    if (flashTask != null) {
      flashTask.start();
    }
  }

  private void updateModeIcons() {
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
  }

  /**
   * Shuffles our playlist when shuffle turns on. The service's playlist is shuffled only if its
   * order differs from ours, so one shared object is not shuffled twice. The mode is then stored
   * in preferences and an optional toast is shown.
   */
  private void setPlaylistMode(Playlist.ShuffleMode newMode, final String modeTip) {
    if (playlist != null) {
      playlist.shuffleMode = newMode;
      if (newMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist currentPlaylist = null;
    if (audioService != null) {
      currentPlaylist = audioService.getPlaylist();
    }
    if (currentPlaylist != null) {
      currentPlaylist.shuffleMode = newMode;
      if (newMode == Playlist.ShuffleMode.SHUFFLE) {
        boolean notSameList = true;
        if (playlist != null) {
          notSameList = !currentPlaylist.hasSameOrder(playlist);
        }
        if (notSameList) {
          currentPlaylist.shuffle();
        }
      }
    }
    updateShuffleIcon(newMode);
    SharedPreferences prefs = getAudioPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", newMode.name());
        editor.commit();
      }
    }
    if (modeTip != null && modeTip.length() > 0) {
      showToast(modeTip);
    }
  }

  /**
   * Applies the mode to the service and our playlist, updates the icon, and stores it as
   * REPEAT_MODE for getRepeatMode.
   */
  private void setRepeatMode(Playlist.RepeatMode newMode, final String modeTip) {
    if (audioService != null) {
      audioService.setRepeatMode(newMode);
    }
    if (playlist != null) {
      playlist.repeatMode = newMode;
    }
    updateRepeatIcon(newMode);
    SharedPreferences prefs = getAudioPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", newMode.name());
        editor.commit();
      }
    }
    if (modeTip != null && modeTip.length() > 0) {
      showToast(modeTip);
    }
  }

  /**
   * A single Toast is reused, so quick taps replace its text instead of queuing several toasts.
   */
  private void showToast(final String msg) {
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
   * SHUFFLE only recolors the current drawable; the other modes also reset it to the shuffle icon.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode newMode) {
    ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {

      switch (newMode) {
        case SHUFFLE:
          shuffleView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        case SEQUENTIAL:
          shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * OFF and unknown modes show the plain icon in the inactive color, and ONE_TRACK shows the
   * repeat-one icon. For ALL_TRACKS, the later activeColor filter is the one that takes effect.
   */
  private void updateRepeatIcon(Playlist.RepeatMode newMode) {
    ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatView != null) {

      switch (newMode) {
        case OFF:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * The group id encodes the action and the item id carries the row, and onContextItemSelected
   * reads both. Groups 1 to 4 are ringtone, notification, alarm and share, and 6 is track info.
   * The ringtone entry also requires telephony.
   */
  @Override
  public void onCreateItemContextMenu(final ContextMenu menu, final int rowIndex) {
    if (playlist != null && playlist.isValidIndex(rowIndex)) {
      final AudioItem audioItem = playlist.getItem(rowIndex);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        // Display track info menu
        menu.add(6, rowIndex, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled && hasTelephony()) {
        menu.add(1, rowIndex, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, rowIndex, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, rowIndex, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, rowIndex, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public void onItemClick(final int rowIndex) {
    // Negative row indexes are ignored.
    if (rowIndex < 0) {
      return;
    }
    // Play the selected item.
    playTrack(rowIndex);
    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public boolean onContextItemSelected(final MenuItem item) {
    // The item id is the row index set in onCreateItemContextMenu; -1 goes to the superclass.
    int contextMenuItemIndex = item.getItemId();
    if (contextMenuItemIndex == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    switch (groupId) {
      // pendingItem must be set before showDialog, because onPrepareDialog for DIALOG_PROGRESS
      // reads it to start the metadata load. If it is null there, the progress dialog is removed
      // with an "unable to get track info" toast.
      case 6: {
        // Show track metadata
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(contextMenuItemIndex);
          if (selectedItem != null) {
            selectedItem.type.isLiveStream();
            // Set before showDialog because onPrepareDialog reads it to start the lookup.
            pendingItem = selectedItem;
            showDialog(DIALOG_PROGRESS);
          }
        }
        return true;
      }
      case 1:
        if (ringtoneEnabled) {
          // Each sound option first needs system write access. Without it, the write-settings
          // request runs first and then continues into startSetAsSound from onActivityResult.
          if (canWriteSettings()) {
            startSetAsSound(1, contextMenuItemIndex);
          }
          else {
            startWriteSettingsRequest(1, contextMenuItemIndex);
          }
        }
        return true;
      case 2:
        if (notificationEnabled) {
          if (canWriteSettings()) {
            startSetAsSound(2, contextMenuItemIndex);
          }
          else {
            startWriteSettingsRequest(2, contextMenuItemIndex);
          }
        }
        return true;
      case 3:
        if (alarmEnabled) {
          if (canWriteSettings()) {
            startSetAsSound(3, contextMenuItemIndex);
          }
          else {
            startWriteSettingsRequest(3, contextMenuItemIndex);
          }
        }
        return true;
      case 4: {
        // Sends the track's share text, or the app-name line when it is empty, through
        // ACTION_SEND.
        if (shareEnabled) {
          Intent intent = null;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(contextMenuItemIndex);
            if (audioItem != null) {
              String shareText = buildTrackText(audioItem);
              if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppNameProvider.getAppName(this, appNameIndex));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
        return true;
      }
      case 11: {
        // Download the file and play it when the download is done.
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(contextMenuItemIndex);
          if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
            // Two separate ids come from IdGenerator, one for the play intent and one for
            // the load intent. PendingIntents with the same request code and equal intents resolve
            // to the same token, so sharing an id could make one replace the other.
            int requestCode = IdGenerator.next();
            Playlist currentPlaylist = this.playlist;
            final String title = audioItem.title;
            Intent playIntent = new Intent("com.belrato.dangduttopreggaeskaoffline.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.TRACK_INDEX", contextMenuItemIndex);
            playIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYLIST_MANAGER_PREFIX",
                Audio531491_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.TITLE", title);
            }
            Intent loadIntent = Audio531491_PlaylistManager.createLoadIntent(this, "Audio531491_playlist.json");
            playIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent playPending = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (playPending == null) {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
            // A bound cache service is called directly; otherwise a DOWNLOAD start request carries
            // the uri and the pending play intent.
            if (audioCacheService != null) {
              audioCacheService.startDownload(audioItem.uri, false, true, playPending);
            }
            else {
              // Schedule a service to download the file and play automatically
              Intent intent = new Intent("com.belrato.dangduttopreggaeskaoffline.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.AUTOPLAY", true);
              intent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.AUTOPLAY_INTENT", playPending);
              startService(intent);
            }
            getEventName();
            getActivityTitleForAnalytics();
          }
        }
        return true;
      }
      case 12: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(contextMenuItemIndex);
          if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
            // Queues the download without autoplay, either directly or through a DOWNLOAD start
            // request with AUTOPLAY set to false.
            if (audioCacheService != null) {
              audioCacheService.queueDownload(audioItem.uri);
            }
            else {
              // Schedule a service to download the file.
              Intent intent = new Intent("com.belrato.dangduttopreggaeskaoffline.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        return true;
      }
      case 13: {
        // Cancelling is possible only through a bound cache service; without one nothing happens.
        if (playlist != null && audioCacheService != null) {
          AudioItem audioItem = playlist.getItem(contextMenuItemIndex);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        return true;
      }
      case 14:
      case 15: {
        // Both groups play the selected row through playTrack.
        playTrack(contextMenuItemIndex);
        getEventName();
        getActivityTitleForAnalytics();
        return true;
      }
      case 16: {
        // Pause the selected item if it is the current track.
        if (audioService != null && playlist != null) {
          // Pausing applies only when the service holds our playlist and this row is its current
          // index.
          boolean isCurrentItem = playlist.isSameAs(audioService.getPlaylist());
          isCurrentItem = isCurrentItem && playlist.isCurrentIndex(contextMenuItemIndex);
          if (isCurrentItem) {
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }
        return true;
      }
      case 17: {
        // Stop the selected item if it is the current track.
        if (audioService != null && playlist != null) {
          // Same current-track check as pause, followed by a stop request.
          boolean isCurrentItem = playlist.isSameAs(audioService.getPlaylist());
          isCurrentItem = isCurrentItem && playlist.isCurrentIndex(contextMenuItemIndex);
          if (isCurrentItem) {
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }
        return true;
      }
      case 18: {
        // Reset the playback position for the selected item.
        if (audioService != null && playlist != null) {
          boolean updated = false;
          boolean isCurrentItem = playlist.isSameAs(audioService.getPlaylist());
          isCurrentItem = isCurrentItem && playlist.isCurrentIndex(contextMenuItemIndex);
          // For the current track the service seeks to 0 and the stored progress is reset; for any
          // other row only the stored progress is reset. The rows are redrawn when either happens.
          if (isCurrentItem) {
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setProgress2(playlist.getUri(contextMenuItemIndex), 0);
            }
            updated = true;
          }
          else if (audioCacheService != null) {
            audioCacheService.setProgress2(playlist.getUri(contextMenuItemIndex), 0);
            updated = true;
          }
          if (updated) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        return true;
      }
      case 19: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(contextMenuItemIndex);
          if (audioItem != null) {
            // Deletes through the bound cache service, or through a DELETE start request when none
            // is bound.
            if (audioCacheService != null) {
              audioCacheService.deleteCachedFile(audioItem.uri);
            }
            else {
              // Schedule a service to delete the cached file.
              Intent intent = new Intent("com.belrato.dangduttopreggaeskaoffline.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.FROM_URI", audioItem.uri);
              startService(intent);
            }
          }
        }
        return true;
      }
      default:
        return super.onContextItemSelected(item);
    }
  }

  /**
   * Returns true if the URI is different from the last bad HTML URI.
   */
  private boolean hasNewBadHtml(final String uri) {
    // A null uri gives false. With lastBadHtml null, any non-null uri gives true.
    return uri != null && !uri.equals(lastBadHtml);
  }

  /**
   * Each run toggles the time label between visible and invisible; startBlink and resetBlink start
   * and stop the runs.
   */
  private Blinker flashTask = new Blinker(
      new Runnable() {
        @Override
        public void run() {
          final boolean hasCurrentTimeView = currentTimeView != null;
          if (hasCurrentTimeView) {
            if (blinkOn) {
              currentTimeView.setVisibility(View.VISIBLE);
            }
            else {
              currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkOn = !blinkOn;
          }
        }
      }
  );

  /**
   * Updates bar and label from the service position, then reposts itself after 1000 ms while the
   * service is playing. The loop ends once playback stops, the service reference is null, or
   * onStop has cleared seekBar.
   */
  private Runnable progressUpdater = new Runnable() {

    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int pos = audioService.getPosition();
          if (pos != -1) {
            seekBar.setProgress(pos);
            setCurrentTime(TimeFormatter.format(pos));
          }
          else {
            // A -1 position shows "0:00"; ProgressBar clamps the progress to its minimum.
            seekBar.setProgress(pos);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * A color of -1 means the active color comes from the toolbar theme's text color; otherwise the
   * given color is used. The inactive color comes from the theme and the active color, and equals
   * the active color if no theme resolves. Transport buttons and times get the active color;
   * shuffle and repeat get the inactive one until updateModeIcons sets them.
   */
  private void applyTheme(final int color) {
    // Use the given color for active controls, or derive it from the toolbar theme.
    int bg = color;
    if (bg == -1) {
      int colorTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      // If no toolbar theme resolves, activeColor keeps its previous value.
      if (colorTheme != 0) {
        bg = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, colorTheme));
        activeColor = bg;
      }
    }
    else {
      activeColor = bg;
    }
    inactiveColor = activeColor;
    int colorTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (colorTheme != 0) {
      inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, colorTheme), activeColor);
    }
    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
    imageView = (ImageView) findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    // Colorize the total time view.
    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
  }

  /**
   * A connection to the audio player service so the activity can make service calls for shared values.
   */
  private ServiceConnection playbackConnection = new ServiceConnection() {

    // Stores the service, refreshes the controls and resumes blinking if paused. It adopts the
    // service's playlist when it isSameAs ours, or hands ours over when the service has none. It
    // then runs any pending autoplay and updates the mode icons.
    @Override
    public void onServiceConnected(ComponentName className,
        IBinder service) {
      // The service runs in our own process, so the binder gives direct access to it.
      audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      serviceBound = true;
      updatePlayerUi();

      if (audioService != null && isPlayingPlaylist()
          && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        startBlink();
      }

      if (playlist != null && audioService != null) {
        Playlist audioServicePlaylist = audioService.getPlaylist();
        // A non-empty service playlist that is not the same as ours is left alone, and our list
        // stays separate from it.
        if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
          // Adopt the service's playlist if it is the same as ours.
          if (playlist.isSameAs(audioServicePlaylist)) {
            // After adopting, the activity and the service refer to one Playlist object, so cursor
            // changes made by either are seen by the adapter.
            playlist = audioServicePlaylist;
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(audioServicePlaylist);
            }
          }
        }
        else {
          // Give the service our playlist.
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoStart(false);
        }
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayOnStart = false;
        }
        else if (autoPlayOnStart) {
          // Same precedence as in refreshList: plays when the service is stopped, or when it is
          // paused on some other playlist.
          if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))
            playTrack(0);
          autoPlayOnStart = false;
        }
      }
      updateModeIcons();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Only the flag is reset; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };
}
