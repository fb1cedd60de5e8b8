/*
 * Shows one audio playlist in a RecyclerView with play, pause, previous, next, seek, shuffle and
 * repeat controls. The controls drive a bound playback service and a bound cache service. The
 * playlist is either built directly from string-array resources or, when those resources call for
 * it, loaded, expanded and saved through a separate playlist manager service that answers with
 * local broadcasts. The `playlist`, `audioService` and `cacheService` fields are shared by the
 * lifecycle methods, both service connections, three broadcast receivers and a background
 * cache-sync task; each of them can be null or replaced at any time, so most code checks them
 * first. onCreate builds the views and starts obtaining the playlist, onStart binds the services
 * and registers the receivers, and onStop saves, unbinds and unregisters. Row context menus show
 * track info dialogs, share tracks, manage cached downloads, and set a track as a ringtone,
 * notification or alarm sound after the needed permissions are granted.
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
 * Row taps arrive through onItemClick and row long-presses through onCreateItemContextMenu, both
 * called by the adapter that refreshList installs with this activity as both listeners; the
 * transport buttons found in onCreate report to onClick.
 */
public class Audio531493 extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean readyToReplace = true;

    // Uses the app's R.array.activity_000_classes list to decide whether the
    // parent activity is reachable.
    private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();

    // *********************************************************************
    // Fields
    // *********************************************************************

    private int toolbarColor;
    /**
     * Text last passed to setTrackTitle, kept even when the title view is missing. It is saved
     * under "StatusText" and restored in onCreate. refreshPlaybackUi and the state receiver
     * compare it with the no_track string to decide whether the shown title may be replaced or
     * cleared.
     */
    private String statusText;
    /**
     * Set only in audioConnection.onServiceConnected and cleared in onDestroy, so it stays null
     * until the first bind completes; the playback code checks it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between cacheConnection connecting and either a disconnect or onStop; onStop uses it
     * with the audio bind flags to decide whether cacheConnection must be unbound.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * A new sync task is created on each cache service connection and cancelled in onStop, so it
     * doesn't outlive the visible activity.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated once when dialog 2 is first created; onPrepareDialog fills its fields and
     * onSaveInstanceState reads its scroll view, and both tolerate it being null before the dialog
     * exists.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the track info dialog's scroll view, saved only while the dialog is
     * showing, restored by a posted scrollTo in onPrepareDialog, and reset to 0 each time fresh
     * info is shown.
     */
    int trackInfoScrollY;
    /**
     * The track info text fields, filled by fillTrackInfo and written to the saved state one key
     * each, so a recreated activity can reopen dialog 2 with the same content without fetching
     * again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being looked up while progress dialog 3 is up. It is parcelled under
     * "GettingTrackInfo", and a non-null value after restore tells onCreate that a lookup was
     * under way. showTrackInfo, the dialog's cancel handler, onDestroy and a failed asset open
     * reset it to null.
     */
    AudioItem pendingInfoItem;
    /**
     * The running metadata lookup task, kept so the progress dialog's cancel handler and onDestroy
     * can cancel it; showTrackInfo clears it once a result is delivered.
     */
    InfoTask infoTask;
    /**
     * Address whose stream server query is not repeated: isNewHtml returns false for it, and
     * dialog 3 then shows empty metadata at once. Being volatile, a write from one thread is
     * visible to reads on another. It survives recreation under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that must go through the playlist manager.
     * It then enables loading and expanding in onCreate, reloading in onRestart and saving in
     * onStop; it is also saved so a restore made while the manager is busy keeps the earlier
     * answer.
     */
    private boolean playlistExpandable;
    /**
     * Requests playing the first track once both the playlist and the service are available. It is
     * set only on a fresh start that did not come from the notification, and is consumed by
     * whichever of the service connection or refreshList finds both present first.
     */
    private boolean autoPlayPending;
    /**
     * Set when the framework asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean retaining;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, or null before the menu is created or when the menu drops it.
     * refreshSpinning records a spinner request made while this is null so onCreateOptionsMenu can
     * apply it later.
     */
    private MenuItem refreshItem;
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
     * playlists and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible; its OK and cancel handlers clear
     * it, and onPrepareDialog fills the fields only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * The playlist this screen shows. It can be replaced by the service's instance of the same
     * list on connect, or by a loaded or expanded list from the manager. Each replacement must
     * also reach the adapter, through setPlaylist or refreshList, or the rows go on showing the
     * old object.
     */
    private Playlist playlist;
    private PendingTask pendingLoad;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Resource id of the app name used in share texts; -1 means not resolved yet, so onCreate
     * looks it up only once.
     */
    int appNameId = -1;

    /**
     * The sound-setting request waiting on a permission: the group code 1 to 3 and the playlist
     * position. Both are -1 when nothing is waiting. The deny and cancel paths, a failed
     * write-settings return and the end of each permission result reset them to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingIndex = -1;
    /**
     * Read from the podcast preferences at every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * Colors for active and inactive controls, replaced by applyColorTheme in onCreate and again
     * when the toolbar swatch arrives.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * serviceStarted marks that bindService was called for the audio service, and serviceBound
     * that the connection actually arrived. onStop unbinds when either is set, so a bind still in
     * flight is also released, and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;

    /**
     * Feature switches: each one decides whether its context menu entry is added and whether its
     * selection is acted on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Phase of the paused-time blink; it is flipped on every blink tick.
     */
    private boolean blinkOn = false;

    /**
     * Created along with the activity on the main thread, so runnables posted to it run on the UI
     * thread; used to hand task results and error toasts back to the UI.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate; -1 means no display was available.
     */
    private int displayRotation = -1;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra on a fresh start only;
     * -1 means none. It takes precedence over autoPlayPending and is reset to -1 once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection for the playback service. On connect it reconciles this screen's playlist with
     * the service's and runs any pending auto-play; on disconnect it only clears serviceBound,
     * leaving audioService in place.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName comp, IBinder serv) {
            // The binder is expected to be the shared ServiceBinder type; the reference it holds
            // may yield null, and the checks below allow for that.
            audioService = (AudioService) ((ServiceBinder) serv).serviceReference.get();

            serviceBound = true;

            // Runs first so the seek bar, time texts and buttons reflect the service's current
            // state before any play request changes it.
            refreshPlaybackUi();

            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // When the service already holds a non-empty list, this screen adopts it only if
                // it is the same playlist and otherwise leaves the service's list alone. Only a
                // null or empty service list receives this screen's list. Example: if the service
                // is playing another screen's list, neither side is changed here.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Adopt the service's instance of the same playlist.

                        playlist = servicePlaylist;

                        // Every hand-over or play request in this class first sets startPosition to 0
                        // and turns auto-resume off.
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }

                // autoPlayTrack wins over autoPlayPending, and both are cleared so that
                // refreshList won't start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    // Because && binds tighter than ||, this reads as isStopped() || (isPaused()
                    // && not the same list). A service paused on this very playlist is therefore
                    // left paused rather than restarted from track 0.
                    if (audioService.isStopped() || audioService.isPaused()
                            && !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrackAt(0);
                    }

                    autoPlayPending = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName comp) {
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service. Each connect points the service at its cache files and
     * launches a CacheSyncTask that brings the cached item states in line with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName comp, IBinder serv) {
            cacheService = (AudioCacheService) ((ServiceBinder) serv).serviceReference.get();

            cacheBound = true;

            cacheService.switchFile("audio_cache.dat");
            cacheService.preload("Audio531493_cache.dat");
            // The activity reference is assigned before execute, because doInBackground reads the
            // playlist and both services through it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio531493.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName comp) {
            cacheBound = false;
            pendingLoad = null;
        }
    };

    // Toggles the current time view to indicate the paused state.
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the current-time view between visible and hidden. Starting with
            // blinkOn false, the first tick hides the view and the second shows it again.
            // stopBlinking forces it back to visible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                    blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Update the progress bar and change the position text.

            if (audioService != null) {
                // Reschedules itself every 1000 ms only while the service is playing, so the
                // updates stop by themselves after a pause or stop; refreshPlaybackUi restarts
                // them. A position of -1 means no position is known and shows "0:00".
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds "audio_event" on each call from the lower-cased "Audio" prefix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    // *********************************************************************
    // Lifecycle Events
    // *********************************************************************

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The local broadcast manager is needed in onStart and onStop to register and unregister
        // all three receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio531493_activity_title);

        // The controls stub exists only until it is first inflated. Setting the inflated id to
        // NO_ID leaves the inflated root with the id from its own layout, which
        // onToolbarSwatchReady later looks up as music_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Playback button click events.

        if (playButton == null) {
            // Lookups happen only when the field is still null, the same lazy pattern
            // updatePlayButtons uses, so either place can be the first to find the buttons.
            playButton = (ImageButton) (findViewById(R.id.play));
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) (findViewById(R.id.pause));
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) (findViewById(R.id.prev));

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) (findViewById(R.id.next));

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) (findViewById(R.id.indicator_shuffle));

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) (findViewById(R.id.indicator_repeat));

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // List view setup.

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when the adapter content
        // changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppNameProvider.getAppNameResId(this);
        }

        boolean getTrackInfo = false;

        // Restores the dialog, track info and menu spinner state written by onSaveInstanceState.
        // Restoring statusText also puts the title back into the title view at once.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingInfoItem != null) {
                getTrackInfo = true;
            }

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

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();

        if (intent != null) {
            // Read only on a fresh start, so a rotation or other recreation does not play the
            // requested track again.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a first launch from the launcher sets this to true, while a launch with
        // "fromNotification" or a recreation sets it to false, leaving whatever is playing
        // untouched.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // Work starts only when the playlist manager is idle; otherwise its pending broadcast will
        // deliver the playlist. Non-expandable playlists are built synchronously right here, while
        // expandable ones are requested from the manager by loadPlaylist.
        if ( !Audio531493_PlaylistManager.isLoadingOrExpanding( this ) ) {
            playlistExpandable = Playlist.isExpandable( this,
                R.array.Audio531493_track_types,
                R.array.Audio531493_track_files );

            if ( playlistExpandable ) {
                needRefreshAction = true;

                // Load the saved playlist, accepting one up to a day old unless
                // track info is being shown or fetched.

                long minAge = showingTrackInfo || getTrackInfo ?
                    0L : 86400000L;

                // The result comes back asynchronously as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
                // broadcast, and the receiver answers the latter with expandPlaylist.
                loadPlaylist( minAge );
            }
            else {
                // Builds the full playlist from the track file, title, description and type
                // arrays, applying the stored shuffle and repeat modes before the list first
                // reaches the service.
                Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander( this );
                expander.path = "Audio531493/playlist_972270_855081_531493";

                Playlist.PlaylistExpander resourceExpander = expander.withResources( this,
                    R.array.Audio531493_track_files,
                    R.array.Audio531493_track_titles,
                    R.array.Audio531493_track_descriptions,
                    R.array.Audio531493_track_types
                );
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = getRepeatMode();
                // The class name names the owner of the list, the same one expandPlaylist sets.
                resourceExpander.ownerClassName = this.getClass().getName();

                // The list is ready synchronously in this branch, so refreshList can install the
                // adapter and handle auto-play straight away.
                playlist = resourceExpander.build();

                refreshList();
            }
        }
        else {
            // While loading or expanding, the expandable flag is recomputed only on a fresh
            // start. After a restore it comes from the bundle.
            if ( savedInstanceState == null ) {
                playlistExpandable = Playlist.isExpandable( this,
                    R.array.Audio531493_track_types,
                    R.array.Audio531493_track_files );
                needRefreshAction = playlistExpandable;
            }

            // To make sure the indicator always reappears.

            if ( Audio531493_PlaylistManager.isExpanding( this ) ) {
                // Before the menu exists this only sets refreshSpinning, which onCreateOptionsMenu
                // then applies to the refresh item.
                startRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyColorTheme to take the active color from the toolbar theme, since no
        // swatch color has arrived yet.
        applyColorTheme(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType( this );

        // Both services are bound together, only once per start cycle; serviceStarted keeps a
        // second onStart from binding again before the first connection arrives. BIND_AUTO_CREATE
        // creates the services if they are not running.
        if ( !serviceBound && !serviceStarted ) {
            serviceStarted = true;

            final Intent serviceIntent = new Intent(
                "com.belrato.dangduttopreggaeskaoffline.audio.action.START", null, this,
                AudioService.class );
            serviceIntent.putExtra( "com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE", 0 );
            bindService( serviceIntent, audioConnection, Context.BIND_AUTO_CREATE );
            bindService( new Intent( AudioCacheService.ACTION_START, null, this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );
        }

        // Register for local broadcasts from the AudioService.

        if ( audioServiceReceiver == null ) {
            IntentFilter filter = new IntentFilter(
                "com.belrato.dangduttopreggaeskaoffline.broadcast.STATE_CHANGED" );
            filter.addAction( "com.belrato.dangduttopreggaeskaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.belrato.dangduttopreggaeskaoffline.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.belrato.dangduttopreggaeskaoffline.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.belrato.dangduttopreggaeskaoffline.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver( audioServiceReceiver, filter );
            }
        }

        // Register for local broadcasts from the SetRingtoneService.

        if ( ringtoneReceiver == null ) {
            IntentFilter filter = new IntentFilter(
                "com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver( ringtoneReceiver,
                    filter );
            }
        }

        // Register for local broadcasts from the playlist manager.

        if ( playlistReceiver == null ) {
            IntentFilter filter = new IntentFilter(
                "com.belrato.dangduttopreggaeskaoffline.Audio531493.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.belrato.dangduttopreggaeskaoffline.Audio531493.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.belrato.dangduttopreggaeskaoffline.Audio531493.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.belrato.dangduttopreggaeskaoffline.Audio531493.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.belrato.dangduttopreggaeskaoffline.Audio531493.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver( playlistReceiver,
                    filter );
            }
        }

        // Brings the controls up to date with whatever audioService currently holds, which is
        // still the old reference after a restart until the new connection arrives.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed here. A manager status of EXPANDED starts a new
        // expansion, SAVED reloads the saved file with the one-day age limit, and any other status
        // keeps the current list.
        if ( playlistExpandable ) {
            AdManager.reset();

            PlaylistStatus status = Audio531493_PlaylistManager.getStatus( this );

            if ( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
                return;
            }

            if ( status == PlaylistStatus.SAVED ) {
                loadPlaylist( 86400000L );
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState( savedInstanceState );
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor,
                                        int buttonColor) {
        // A primaryColor of -1 means the swatch had no color, so the controls keep their
        // background. buttonColor is passed on even then, and applyColorTheme treats -1 as "take
        // it from the theme".
        if ( primaryColor != -1 ) {
            toolbarColor = primaryColor;
            LinearLayout audioControls = (LinearLayout)findViewById(
                    R.id.music_controls);

            if ( audioControls != null ) {
                audioControls.setBackgroundColor( toolbarColor );
            }
        }

        applyColorTheme( buttonColor );
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState( outState );

        // The item is written only while a lookup is pending; its absence after restore tells
        // onCreate that no lookup has to resume.
        if ( pendingInfoItem != null ) {
            outState.putParcelable( "GettingTrackInfo", pendingInfoItem );
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        View scrollView;

        // The scroll position is saved only while the dialog is showing and its scroll view
        // exists; otherwise the key is absent and onCreate falls back to 0.
        if ( showingTrackInfo && trackInfoView != null &&
            (scrollView = trackInfoView.findViewById( R.id.scrollview )) != null ) {

            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // The spinner request survives recreation, so a restored activity shows the refresh
        // progress again once its menu exists.
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the list scroll position and the current track each time the screen leaves the
        // foreground.
        savePreferences();

        retaining = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is already saving or expanding, so this save does not overlap
        // a job that will itself store the list.
        if (playlistExpandable && !Audio531493_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling here matters because the task reads this activity's services, which are
        // unbound just below.
        if ( cacheTask != null ) {
            cacheTask.cancel( true );
            cacheTask = null;
        }

        // The audio bind is released whenever one was requested, even if it never connected. The
        // cache connection is released when it is bound or when the audio bind was requested,
        // because onStart issues both binds at the same time.
        boolean bindRequested = serviceBound || serviceStarted;
        if ( bindRequested ) {
            unbindService( audioConnection );
            serviceBound = false;
            serviceStarted = false;
        }
        if ( cacheBound || bindRequested ) {
            unbindService( cacheConnection );
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so the next refreshPlaybackUi and setTrackTitle look them
        // up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the task stops work whose result
        // could no longer be shown.
        if ( infoTask != null ) {
            // Cancelling the task stops its callbacks from touching a destroyed activity.
            infoTask.cancel( true );
            infoTask = null;
        }

        pendingInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog( int id ) {
        // Dialog 2 shows track info and dialog 3 is the progress shown while the info is fetched;
        // onPrepareDialog fills the first and starts the lookup for the second.
        switch ( id ) {
            case 2:
                // Track info dialog.

                trackInfoView = LayoutInflater.from( this ).inflate(
                    R.layout.audio_track_info, null );

                return new android.support.v7.app.AlertDialog.Builder( this )
                    .setCancelable( true )
                    .setView( trackInfoView )
                    .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(
                                DialogInterface dialog, int which ) {
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .setOnCancelListener( new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel( DialogInterface dialog ) {
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .create();
            case 3: {
                // Progress dialog shown while track info is retrieved.

                ProgressDialog dialog = new ProgressDialog( this );
                dialog.setMessage(
                    getString( R.string.getting_track_info ) );
                dialog.setIndeterminate( true );

                dialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel( DialogInterface dialog ) {
                            if ( infoTask != null ) {
                                infoTask.cancel( true );
                                infoTask = null;
                                pendingInfoItem = null;
                                removeDialog( 3 );
                            }
                        }
                    }
                );

                return dialog;
            }
            default:
                return super.onCreateDialog( id );
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Parent reachability is checked against the activity_000_classes list with the "material"
        // argument.
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd( this,
            (LinearLayout)findViewById( R.id.contentAdLayout ) );
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate( R.menu.audio_list_options_menu, menu );

        // When sharing is enabled the share item is pinned to the action bar with the share icon;
        // otherwise it is removed from the menu.
        if ( shareMenuEnabled ) {
            MenuItem item = menu.findItem( R.id.share );

            if ( item != null ) {
                item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

                if ( item != null ) {
                    item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    item.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else {
            menu.removeItem( R.id.share );
        }

        // Keeping a reference to the refresh item lets startRefreshProgress and
        // stopRefreshProgress swap its action view. A spinner requested before the menu existed is
        // applied now that the item exists.
        if ( needRefreshAction ) {
            refreshItem = menu.findItem( R.id.refresh );

            if ( refreshSpinning ) {
                startRefreshProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem parentItem;
        SubMenu parentMenu;

        // The shuffle and repeat submenus are checked from the stored modes each time the menu
        // opens, so they follow changes made with the indicator buttons.
        if ( (parentItem = menu.findItem( R.id.shuffle_mode )) != null &&
            (parentMenu = parentItem.getSubMenu()) != null ) {

            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                R.id.shuffle_mode_off : R.id.shuffle_mode_on;
            MenuItem item = parentMenu.findItem( itemId );

            if ( item != null ) {
                item.setChecked( true );
            }
        }

        if ( (parentItem = menu.findItem( R.id.repeat_mode )) != null &&
            (parentMenu = parentItem.getSubMenu()) != null ) {

            Playlist.RepeatMode repeatMode = getRepeatMode();
            int itemId = R.id.repeat_mode_off;

            // Any repeat mode other than ALL_TRACKS and ONE_TRACK checks the "off" entry.
            switch ( repeatMode ) {
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;

                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;

                default:
                    break;
            }

            MenuItem item = parentMenu.findItem( itemId );

            if ( item != null ) {
                item.setChecked( true );
            }
        }

        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    protected void onPrepareDialog( int id, Dialog dialog ) {
        super.onPrepareDialog( id, dialog );

        // Dialog 2: each optional field is shown together with its heading and rule only when its
        // text is non-empty, so a missing field leaves no empty section behind.
        if ( id == 2 ) {
            if ( showingTrackInfo && trackInfoView != null ) {

                // TITLE FIELD

                TextView textView;

                if ( (textView = (TextView)( trackInfoView.findViewById(
                        R.id.title_text ) ) ) != null
                    ) {
                    // An empty or null title falls back to the track_has_no_title string, so the
                    // title line is never blank.
                    String title = trackInfoTitle;

                    if ( title == null || title.length() == 0 ) {
                        title = getString( R.string.track_has_no_title );
                    }

                    textView.setText( title );
                }

                // ARTIST FIELD
                //
                // Hide the heading view in addition to the content view if
                // empty or missing.

                View heading = trackInfoView.findViewById(
                    R.id.artist_heading );
                View rule = trackInfoView.findViewById( R.id.artist_line );
                textView = (TextView)( trackInfoView.findViewById(
                    R.id.artist_text ) );

                if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                    if ( heading != null ) {
                        heading.setVisibility( View.VISIBLE );
                    }

                    if ( rule != null ) {
                        rule.setVisibility( View.VISIBLE );
                    }

                    if ( textView != null ) {
                        textView.setText( trackInfoArtist );
                        textView.setVisibility( View.VISIBLE );
                    }
                }
                else {
                    if ( heading != null ) {
                        heading.setVisibility( View.GONE );
                    }

                    if ( rule != null ) {
                        rule.setVisibility( View.GONE );
                    }

                    if ( textView != null ) {
                        textView.setVisibility( View.GONE );
                    }
                }

                // ALBUM FIELD

                heading = trackInfoView.findViewById( R.id.album_heading );
                rule = trackInfoView.findViewById( R.id.album_line );
                textView = (TextView)( trackInfoView.findViewById(
                    R.id.album_text ) );

                if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                    if ( heading != null ) {
                        heading.setVisibility( View.VISIBLE );
                    }

                    if ( rule != null ) {
                        rule.setVisibility( View.VISIBLE );
                    }

                    if ( textView != null ) {
                        textView.setText( trackInfoAlbum );
                        textView.setVisibility( View.VISIBLE );
                    }
                }
                else {
                    if ( heading != null ) {
                        heading.setVisibility( View.GONE );
                    }

                    if ( rule != null ) {
                        rule.setVisibility( View.GONE );
                    }

                    if ( textView != null ) {
                        textView.setVisibility( View.GONE );
                    }
                }

                // YEAR FIELD

                heading = trackInfoView.findViewById( R.id.year_heading );
                rule = trackInfoView.findViewById( R.id.year_line );
                textView = (TextView)( trackInfoView.findViewById(
                    R.id.year_text ) );

                if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                    if ( heading != null ) {
                        heading.setVisibility( View.VISIBLE );
                    }

                    if ( rule != null ) {
                        rule.setVisibility( View.VISIBLE );
                    }

                    if ( textView != null ) {
                        textView.setText( trackInfoYear );
                        textView.setVisibility( View.VISIBLE );
                    }
                }
                else {
                    if ( heading != null ) {
                        heading.setVisibility( View.GONE );
                    }

                    if ( rule != null ) {
                        rule.setVisibility( View.GONE );
                    }

                    if ( textView != null ) {
                        textView.setVisibility( View.GONE );
                    }
                }

                // SHOUTCAST FIELD

                heading = trackInfoView.findViewById(
                    R.id.shoutcast_heading );
                rule = trackInfoView.findViewById( R.id.shoutcast_line );
                textView = (TextView)( trackInfoView.findViewById(
                    R.id.shoutcast_text ) );

                if ( trackInfoShoutcast != null &&
                    trackInfoShoutcast.length() > 0 ) {

                    if ( heading != null ) {
                        heading.setVisibility( View.VISIBLE );
                    }

                    if ( rule != null ) {
                        rule.setVisibility( View.VISIBLE );
                    }

                    if ( textView != null ) {
                        textView.setText( trackInfoShoutcast );
                        textView.setVisibility( View.VISIBLE );
                    }
                }
                else {
                    if ( heading != null ) {
                        heading.setVisibility( View.GONE );
                    }

                    if ( rule != null ) {
                        rule.setVisibility( View.GONE );
                    }

                    if ( textView != null ) {
                        textView.setVisibility( View.GONE );
                    }
                }

                // DESCRIPTION FIELD

                heading = trackInfoView.findViewById(
                    R.id.description_heading );
                rule = trackInfoView.findViewById( R.id.description_line );
                textView = (TextView)( trackInfoView.findViewById(
                    R.id.description_text ) );

                if ( trackInfoDescription != null &&
                    trackInfoDescription.length() > 0 ) {

                    if ( heading != null ) {
                        heading.setVisibility( View.VISIBLE );
                    }

                    if ( rule != null ) {
                        rule.setVisibility( View.VISIBLE );
                    }

                    if ( textView != null ) {
                        textView.setText( trackInfoDescription );
                        textView.setVisibility( View.VISIBLE );

                        // Restore the saved scroll position.

                        final ScrollView scrollView = (ScrollView)( trackInfoView.findViewById(
                            R.id.scrollview ) );

                        // The scroll is posted because the text has only just been set and the
                        // view has not been laid out yet, so an immediate scrollTo could be
                        // clamped to the old height.
                        if ( scrollView != null ) {
                            scrollView.post( new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo( 0, trackInfoScrollY );
                                }
                            } );
                        }
                    }
                }
                else {
                    if ( heading != null ) {
                        heading.setVisibility( View.GONE );
                    }

                    if ( rule != null ) {
                        rule.setVisibility( View.GONE );
                    }

                    if ( textView != null ) {
                        textView.setVisibility( View.GONE );
                    }
                }
            }
        }
        else if ( id == 3 ) {
            // Dialog 3 starts the lookup for pendingInfoItem. Live streams query the stream server
            // unless isNewHtml rejects the address, bundled assets read tags from an asset file
            // descriptor, and anything else runs a stream info task on its URI. Every branch ends
            // in showTrackInfo through the callbacks or in a posted runnable.
            AudioItem item = pendingInfoItem;

            if ( item != null ) {
                if ( item.type.isLiveStream() ) {
                    // Live streams: query the stream server, unless the last
                    // query for this address failed.

                    if ( isNewHtml( item.uri ) ) {
                        pendingInfoItem = item;

                        Audio531493DownloadListener callbacks =
                            new Audio531493DownloadListener( this, item );
                        MetadataTask task =
                            new MetadataTask( callbacks );

                        infoTask = task;
                        task.execute( new String[] { item.uri } );
                        return;
                    }

                    // For a rejected address the dialog is skipped straight to empty metadata, so
                    // fillTrackInfo shows only the item's own title and description.
                    showTrackInfo( item, TrackMetadata.empty() );
                    return;
                }

                pendingInfoItem = item;

                Audio531493TrackInfoCallback assetCallbacks =
                    new Audio531493TrackInfoCallback( this, item );

                if ( item.isAsset() ) {
                    AssetMetadataTask task =
                        new AssetMetadataTask( assetCallbacks );
                    infoTask = task;

                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: a folder of "music" and a uri of "a.mp3" give "music/a.mp3"; a
                        // null or empty folder uses the uri alone.
                        String path = folder != null && !"".equals( folder ) ?
                            folder + "/" + uri : uri;

                        task.execute( new AssetFileDescriptor[] {
                            getAssets().openFd( path ) } );
                    }
                    catch ( IOException e ) {
                        // When the asset can't be opened, the pending state is cleared first and
                        // then a runnable is posted to show the info without tag data.
                        e.printStackTrace();

                        infoTask = null;
                        pendingInfoItem = null;

                        if ( handler != null ) {
                            handler.post( new Audio531493ShowInfoRunnable( this, item ) );
                        }
                    }

                    return;
                }

                StreamInfoTask task =
                    new StreamInfoTask( assetCallbacks );
                infoTask = task;
                task.execute( new String[] { item.uri } );
                return;
            }

            // Dialog 3 was shown with no item to look up. Removing it, with a message, is posted so
            // that it happens after this prepare call returns.
            if ( handler != null ) {
                handler.post( new Audio531493ErrorToastRunnable( this ) );
            }
        }
    }

    // Fills the track info fields from the item and the stream server result.
    private void fillTrackInfo( AudioItem item, TrackMetadata result ) {
        // Combines the item with a stream server result. Any result other than the empty one adds
        // the song title below the item title, separated by two line breaks, and builds the
        // listener summary; a non-zero status reads as online. Example: item "Radio" with song
        // "Hits" gives "Radio", a blank line, then "Hits". Artist, album and year are always
        // cleared.
        String shoutcast;

        if ( result != null && result != TrackMetadata.empty() ) {
            String eol = System.getProperty( "line.separator" );

            String titleInfo = result.getSongTitle();
            trackInfoTitle = titleInfo.length() > 0 ?
                item.title + eol + eol + titleInfo :
                item.title;

            shoutcast =
                getString( result.status != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline ) + eol +
                getString( R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners ) + eol +
                getString( R.string.metadata_peak_listeners,
                    result.peakListeners ) + eol +
                getString( R.string.metadata_max_listeners,
                    result.maxListeners ) + eol +
                getString( R.string.metadata_bitrate, result.bitrate );
        }
        else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called when a lookup finishes. The pending state is cleared immediately, and the dialog swap
     * is posted to the handler so it runs on the UI thread. Scroll resets to 0 because the content
     * is new.
     */
    void showTrackInfo( final AudioItem item, final TrackMetadata result ) {
        infoTask = null;

        pendingInfoItem = null;

        if ( handler != null ) {

            // Swap the progress dialog for the info dialog on the UI thread.

            handler.post( new Runnable() {
                @Override
                public final void run() {
                    removeDialog( 3 );

                    fillTrackInfo( item, result );

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog( 2 );
                    isNewHtml( item.uri );
                }
            } );
        }
    }

    private boolean isNewHtml( String content ) {
        return content != null && !content.equals( lastBadHtml );
    }

    /**
     * False when the cache service isn't bound or the key is null or empty; otherwise it checks
     * whether the file at the service's path for that key exists.
     */
    private boolean isCachedFilePresent( String key ) {
        return cacheService != null && key != null && key.length() > 0 &&
            new File( cacheService.getFilePath( key ) ).exists();
    }

    /**
     * A single Toast is reused, so quick toggles of shuffle or repeat replace the shown text
     * instead of queueing several toasts.
     */
    private void showToast( String s ) {
        if ( s != null && s.length() > 0 ) {
            if ( toast == null ) {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }

            if ( toast != null ) {
                toast.setText( s );
                toast.show();
            }
        }
    }

    /**
     * Accepts the ringtone types 1, 2 and 4; any other value, including the menu code 3, throws,
     * which is why setSoundWithPermission maps code 3 to type 4 first.
     */
    private String getRingtoneTypeName( int ringtoneType ) {
        int resId;

        if ( ringtoneType != 4 ) {
            switch ( ringtoneType ) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
            }
        }
        else {
            resId = R.string.alarm_sound;
        }

        return getString( resId );
    }

    // *************************************************************************
    // Internal Classes
    // *************************************************************************

    // Brings the cache service's item states in line with the playlist and the
    // current playback state.
    final class CacheSyncTask extends AsyncTask {

        /**
         * Assigned before execute; every read of the playlist and both services in the task goes
         * through this reference.
         */
        Audio531493 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // When the audio service is bound the pass also fixes play states; otherwise it only
            // checks saved and downloaded flags against storage. didChange decides whether
            // onPostExecute redraws the list. The loop checks isCancelled on each item so onStop
            // can end it early.
            Playlist currentPlaylist = activity.playlist;
            boolean didChange = false;

            if ( currentPlaylist != null && activity.cacheService != null ) {
                // A cached copy counts as saved only while storage is ready and its file still
                // exists on disk.
                boolean storageReady = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
                boolean online = NetworkUtils.isOnline();

                if ( activity.audioService != null ) {
                    boolean isActivePlaylist = currentPlaylist.isSameAs(
                        activity.audioService.getPlaylist() );

                    // Off the active playlist the empty item is used, so isMatchingItem is never
                    // true for this playlist's rows.
                    AudioItem activeItem = isActivePlaylist ?
                        activity.audioService.getCurrentItem() :
                        AudioItem.empty();

                    int size = currentPlaylist.size();

                    for ( int index = 0; index < size && !isCancelled();
                          index++ ) {
                        AudioItem item = currentPlaylist.getItem( index );

                        if ( item != null ) {
                            String uri = item.uri;

                            boolean isMatchingItem = item.isSameAs( activeItem );

                            if ( activity.cacheService.hasItem( uri ) ) {
                                CacheItem preCacheItem = activity.cacheService.getCacheItem( uri );

                                // A saved item loses its saved flag unless both the storage and file
                                // checks pass. A DOWNLOADED item becomes saved when both pass, and
                                // is otherwise reset to NONE.
                                if ( preCacheItem.saved ) {
                                    if ( !( storageReady &&
                                        activity.isCachedFilePresent( preCacheItem.fileName ) ) ) {

                                        activity.cacheService.setSaved( uri, false );

                                        didChange = true;
                                    }
                                }
                                else if ( preCacheItem.state ==
                                    CacheItem.CacheState.DOWNLOADED ) {

                                    if ( storageReady &&
                                        activity.isCachedFilePresent( preCacheItem.fileName ) ) {

                                        activity.cacheService.setSaved( uri, true );
                                    }
                                    else {
                                        activity.cacheService.setStatus( uri,
                                                CacheItem.CacheState.NONE );
                                    }

                                    didChange = true;
                                }

                                // The state is read from preCacheItem, the object fetched before
                                // the updates above.
                                CacheItem.CacheState cacheState = preCacheItem.state;

                                // When online a QUEUED item is queued again, but only if
                                // it is cacheable and not a live stream. This does not set
                                // didChange, so the list is not redrawn for it.
                                if ( online &&
                                    cacheState == CacheItem.CacheState.QUEUED ) {

                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ( (cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!isActivePlaylist || !isMatchingItem) ) {

                                    activity.cacheService.setStatus( uri,
                                            CacheItem.CacheState.STOPPED );

                                    didChange = true;
                                }
                            }

                            // The service's current item is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused. In any other state the continue
                            // skips the didChange flag for that row.
                            if ( isActivePlaylist && isMatchingItem ) {
                                if ( activity.audioService.isPlaying() ) {
                                    if ( activity.audioService.isStreaming() ) {
                                        activity.cacheService.setStatus(
                                            uri, CacheItem.CacheState.STREAMING );
                                    }
                                    else {
                                        activity.cacheService.setStatus(
                                            uri, CacheItem.CacheState.PLAYING );
                                    }
                                }
                                else {
                                    if ( !activity.audioService.isPaused() ) {
                                        continue;
                                    }

                                    activity.cacheService.setStatus(
                                        uri, CacheItem.CacheState.PAUSED );
                                }

                                didChange = true;
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only saved and downloaded flags can be reconciled;
                    // rows whose state needs no change are skipped with continue, so didChange is
                    // set only when a flag really changes.
                    int size = currentPlaylist.size();

                    for ( int index = 0; index < size && !isCancelled();
                          index++ ) {
                        AudioItem item = currentPlaylist.getItem( index );

                        if ( item != null ) {
                            String uri = item.uri;

                            if ( activity.cacheService.hasItem( uri ) ) {
                                CacheItem preCacheItem = activity.cacheService.getCacheItem( uri );

                                if ( preCacheItem.saved ) {
                                    if ( storageReady &&
                                        activity.isCachedFilePresent( preCacheItem.fileName ) ) {
                                        continue;
                                    }

                                    activity.cacheService.setSaved( uri, false );
                                }
                                else {
                                    if ( preCacheItem.state !=
                                        CacheItem.CacheState.DOWNLOADED ) {
                                        continue;
                                    }

                                    if ( storageReady &&
                                        activity.isCachedFilePresent( preCacheItem.fileName ) ) {

                                        activity.cacheService.setSaved( uri, true );
                                    }
                                    else {
                                        activity.cacheService.setStatus( uri,
                                                CacheItem.CacheState.NONE );
                                    }
                                }

                                didChange = true;
                            }
                        }
                    }
                }
            }

            return new Boolean( didChange );
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute( Object result ) {
            Boolean didChange = (Boolean) result;

            // The list is redrawn only for a sync that completed and changed at least one cache
            // state.
            if ( !isCancelled() && didChange && activity.recyclerView != null ) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Handles the playlist manager's results. A loaded or expanded list replaces this screen's
     * playlist while keeping the current modes, a "not loaded" answer starts an expansion, and an
     * expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();

            boolean isActivePlaylist;

            if ( "com.belrato.dangduttopreggaeskaoffline.Audio531493.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals( action ) ) {

                // Computed against the old playlist before it is replaced; a service with no
                // playlist also counts as active, so it receives the new list.
                isActivePlaylist = audioService != null &&
                               ( audioService.getPlaylist() == null ||
                               audioService.getPlaylist().isSameAs( playlist ) );

                // The modes are captured before the swap because getRepeatMode and getPlaylistMode
                // can fall back to the playlist's own values.
                final Playlist.RepeatMode oldRepeat = getRepeatMode();
                final Playlist.ShuffleMode oldShuffle = getPlaylistMode();
                final Playlist newPlaylist =
                    Audio531493_PlaylistManager.getCurrentPlaylist();

                if ( newPlaylist != null ) {
                    playlist = newPlaylist;

                    // Keep the repeat and shuffle settings from the previous
                    // playlist (if any).

                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;

                    syncPlaylist( playlist );

                    refreshList();

                    updateModeIcons();

                    // A loaded list is saved again, while the expanded branch below does not save
                    // it itself: expandPlaylist already asks the manager to save after expanding.
                    savePlaylist();

                    if ( isActivePlaylist ) {
                        audioService.setPlaylist( playlist );
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    if ( audioService != null && isPlayingThisPlaylist() &&
                        audioService.getPlaybackState() ==
                            AudioService.PlaybackState.Paused ) {
                        startBlinking();
                    }
                }

                return;
            }

            if ( "com.belrato.dangduttopreggaeskaoffline.Audio531493.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals( action ) ) {
                // A missing or too-old saved playlist is rebuilt from the resource arrays; the
                // result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
                return;
            }

            if ( "com.belrato.dangduttopreggaeskaoffline.Audio531493.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals( action ) ) {

                isActivePlaylist = audioService != null &&
                                   ( audioService.getPlaylist() == null ||
                                   audioService.getPlaylist().isSameAs( playlist ) );

                final Playlist.RepeatMode oldRepeat = getRepeatMode();
                final Playlist.ShuffleMode oldShuffle = getPlaylistMode();
                final Playlist newPlaylist =
                    Audio531493_PlaylistManager.getCurrentPlaylist();

                if ( newPlaylist != null ) {
                    playlist = newPlaylist;

                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;

                    syncPlaylist( playlist );

                    refreshList();

                    updateModeIcons();

                    if ( isActivePlaylist ) {
                        audioService.setPlaylist( playlist );
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when no playlist came back, so a failed expansion doesn't
                // leave it running.
                stopRefreshProgress();
                return;
            }

            // Only the ERROR action reaches the body. The status extra is parsed with
            // PlaylistStatus.valueOf, and only ERROR_EXPANDING changes the UI, by stopping the
            // spinner.
            if ( !"com.belrato.dangduttopreggaeskaoffline.Audio531493.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals( action ) &&
                "com.belrato.dangduttopreggaeskaoffline.Audio531493.PlaylistManager.broadcast.ERROR"
                    .equals( action ) ) {

                String statusString = intent.getStringExtra(
                    "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.STATUS" );

                if ( statusString != null ) {
                    switch ( PlaylistStatus.valueOf( statusString ) ) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        // Carries the current index and playback state of the service's
        // playlist over to the newly loaded one, then hands it to the service.

        private void syncPlaylist( final Playlist newPlaylist ) {
            // Moves the service's position over to the new list. Example: the service is on the
            // item at index 3 of its list, and that item sits at index 5 in the new list, so the
            // new list's current index becomes 5. The service's playback state is copied too, and
            // the list is then handed to the service with a start position of 0.
            if ( audioService != null && newPlaylist != null ) {
                final Playlist servicePlaylist = audioService.getPlaylist();

                if ( servicePlaylist != null ) {
                    // Playlist.checkState runs before the old and new lists are compared.
                    Playlist.checkState();

                    // isEqualTo is checked against the activity's playlist, which is
                    // newPlaylist at this point. When the service already holds that very object,
                    // the index is kept as it is and only the playback state is copied.
                    if ( !servicePlaylist.isEqualTo( Audio531493.this.playlist ) ) {
                        // A service list that is a different playlist altogether is left
                        // untouched; the method returns before setPlaylist.
                        if ( !servicePlaylist.isSameAs( newPlaylist ) ) {
                            return;
                        }

                        int index = servicePlaylist.getCurrentIndex();

                        // If the service's index is -1 or no longer points at the item being
                        // played, the item is searched for in the new list, first by item and then
                        // by URI.
                        if ( index == -1 || !AudioItem.isSameTrack(
                            servicePlaylist.getItem( index ),
                            audioService.getCurrentItem() ) ) {

                            AudioItem item = audioService.getCurrentItem();

                            if ( item != null ) {
                                index = newPlaylist.indexOf( item );

                                if ( index == -1 ) {
                                    index = newPlaylist.indexOfUri( item.uri );
                                }
                            }
                            else {
                                index = -1;
                            }
                        }

                        // An index not found in the new list, such as -1, leaves the new list's
                        // current index as built.
                        if ( newPlaylist.isValidIndex( index ) ) {
                            newPlaylist.setCurrentIndex( index );
                        }
                    }

                    newPlaylist.playerState = audioService.getPlaybackState();
                }

                // startPosition is reset to 0 and auto-resume is turned off before every hand-over
                // and play request in this class.
                audioService.setPlaylist( newPlaylist );
                audioService.startPosition = 0;
            }
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        // 50: returning from the write settings screen.

        if ( requestCode == 50 ) {
            if ( canWriteSettings() ) {
                if ( pendingRequestCode != -1 && pendingIndex != -1 ) {
                    setSoundWithPermission( pendingRequestCode, pendingIndex );
                }
            }
            else {
                pendingRequestCode = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
        // Request codes match the context menu groups, and code 3 maps to ringtone type 4. The
        // pending values are cleared after every result, including codes handled by the
        // superclass.
        switch ( requestCode ) {
            case 1:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    startSetRingtoneService( this.pendingIndex, 1 );
                }
                break;
            case 2:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    startSetRingtoneService( this.pendingIndex, 2 );
                }
                break;
            case 3:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    startSetRingtoneService( this.pendingIndex, 4 );
                }
                break;
            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }

        pendingRequestCode = -1;
        this.pendingIndex = -1;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        // handled stays true for the actions finished here. Shuffle entries set it to false after
        // storing the mode, so the superclass also receives that item.
        boolean handled = true;

        Playlist.RepeatMode repeatMode = null;
        Playlist.ShuffleMode shuffleMode = null;

        switch ( item.getItemId() ) {
            case R.id.refresh: {
                savePreferences();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                break;
            }

            case R.id.share: {
                String shareText = "";

                if ( audioService != null && audioService.isPrepared() ) {
                    String titleText = audioService.getNowPlayingText();

                    if ( titleText != null && titleText.length() > 0 &&
                        !titleText.equals( getString(R.string.no_track ) ) ) {
                        shareText = getString(R.string.listening_to,
                            titleText);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if ( audioItem != null && audioItem.hasShareableUri() ) {
                        if ( shareText.length() > 0 ) {
                            shareText += " ";
                        }

                        shareText += audioItem.uri;
                    }
                }
                else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = describeTrack( audioItem );
                }

                // When neither source produced text, the app name fills the listening_to template,
                // so the share always has some content.
                if ( shareText.length() == 0 ) {
                    shareText = getString( R.string.listening_to,
                        AppNameProvider.getAppName( this, appNameId ) );
                }

                Intent sendIntent = new Intent( Intent.ACTION_SEND );
                sendIntent.setType( "text/plain" );
                sendIntent.putExtra( Intent.EXTRA_TEXT, shareText);
                startActivity( sendIntent );

                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText( this, R.string.no_current_track,
                    Toast.LENGTH_LONG ).show();
                break;
            }

            case R.id.stop: {
                if ( audioService != null ) {
                    startService( new Intent( audioService.getStopAction(),
                        null, this, audioService.getClass() ) );
                }

                break;
            }

            case R.id.repeat_mode_off: {
                if ( playlist != null ) {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
                else {
                    handled = false;
                }

                break;
            }

            case R.id.repeat_mode_all: {
                if ( playlist != null ) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                }
                else {
                    handled = false;
                }

                break;
            }

            case R.id.repeat_mode_single: {
                if ( playlist != null ) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                }
                else {
                    handled = false;
                }

                break;
            }

            case R.id.shuffle_mode_off: {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;

                break;
            }

            case R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;

                break;
            }

            default: {
                handled = false;
                break;
            }
        }

        // Modes chosen from the menu are applied without a toast; the indicator buttons in onClick
        // pass toast texts instead.
        if ( shuffleMode != null ) {
            setPlaylistMode( shuffleMode, null );
        }

        if ( repeatMode != null ) {
            setRepeatMode( repeatMode, null  );
        }

        if ( !handled ) {
            if ( !super.onOptionsItemSelected( item ) ) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void onClick( View view ) {
        if ( view != null ) {
            int itemId = view.getId();

            if ( itemId == R.id.play ) {
                if ( audioService != null ) {
                    // The playlist is handed over before the play intent so the service plays this
                    // list at its current index; a null playlist sends index 0.
                    audioService.setPlaylist( playlist );
                    audioService.startPosition = 0;

                    Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null, this, audioService.getClass() );
                    intent.putExtra( "com.belrato.dangduttopreggaeskaoffline.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0 );
                    intent.putExtra( "com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE", 0 );

                    startService( intent );

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if ( itemId == R.id.pause ) {
                if ( audioService != null ) {
                    startService( new Intent(
                        audioService.getPauseAction(),
                        null, this, audioService.getClass() ) );
                }
            }
            else if ( itemId == R.id.stop ) {
                if ( audioService != null ) {
                    startService( new Intent(
                        audioService.getStopAction(),
                        null, this, audioService.getClass() ) );
                }
            }
            else if ( itemId == R.id.prev ) {
                // While this list is playing, previous and next go to the service. Otherwise only
                // the selection moves and the rows are redrawn, with no playback.
                if ( isPlayingThisPlaylist() ) {
                    startService( new Intent(
                            audioService.getPrevAction(),
                            null, this, audioService.getClass() ) );
                }
                else if ( playlist != null ) {
                    // Not playing this playlist: only move the selection.

                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText( this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG ).show();
                }
            }
            else if ( itemId == R.id.next ) {
                if ( isPlayingThisPlaylist() ) {
                    startService( new Intent(
                            audioService.getNextAction(),
                            null, this, audioService.getClass() ) );
                }
                else if ( playlist != null ) {
                    // Not playing this playlist: only move the selection.

                    playlist.advance( Playlist.AdvanceReason.MANUAL );

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText( this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG ).show();
                }
            }

            // Shuffle and repeat

            else if ( itemId == R.id.indicator_shuffle ) {
                // The stored mode is toggled, and the toast text confirms the new state.
                if ( getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
                    setPlaylistMode( Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on) );
                }
                else {
                    setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off) );
                }
            }
            else if ( itemId == R.id.indicator_repeat ) {
                Playlist.RepeatMode mode = getRepeatMode();

                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap.
                switch ( mode ) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public final void onItemClick( int position ) {
        // Negative positions, which the adapter may report for a row no longer bound, are ignored.
        if ( position < 0 ) {
            return;
        }

        playTrackAt( position );

        getEventName();
        getActivityTitleForAnalytics();
    }

    // Context menu groups: 1 ringtone, 2 notification sound, 3 alarm sound,
    // 4 share, 6 track info.

    @Override
    public final void onCreateItemContextMenu( ContextMenu menu, int position ) {
        // Each entry uses the row position as its item id and the action as its group id, so
        // onContextItemSelected recovers both from the MenuItem.
        if ( playlist != null && playlist.isValidIndex( position ) ) {
            final AudioItem item = playlist.getItem( position );

            if ( item != null ) {
                menu.setHeaderTitle( item.title );
                menu.add( 6, position, 0,
                        R.string.audio_context_menu_track_info );
            }
            else {
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }

            // The ringtone entry appears only on devices with phone service, and
            // startSetRingtoneService also refuses type 1 without it.
            if ( ringtoneEnabled && hasPhoneService() ) {
                menu.add( 1,
                        position, 0, R.string.audio_context_menu_ringtone );
            }

            if ( notificationEnabled ) {
                menu.add( 2,
                        position, 0,
                        R.string.audio_context_menu_notification_sound );
            }

            if ( alarmEnabled ) {
                menu.add( 3,
                        position, 0, R.string.audio_context_menu_alarm_sound );
            }

            if ( shareEnabled ) {
                menu.add( 4, position, 0,
                    R.string.audio_context_menu_share );
            }
        }
    }

    @Override
    public boolean onContextItemSelected( MenuItem item ) {
        // The item id holds the row position added by onCreateItemContextMenu; -1 marks items that
        // don't belong to a row.
        int position = item.getItemId();

        if ( position == -1 ) {
            return super.onContextItemSelected( item );
        }

        switch ( item.getGroupId() ) {
            case 6: {
                if ( playlist != null ) {
                    final AudioItem audioItem =
                        playlist.getItem( position );

                    if ( audioItem != null ) {
                        audioItem.type.isLiveStream();
                        // Setting the pending item and showing dialog 3 is enough: onPrepareDialog
                        // starts the lookup for it.
                        pendingInfoItem = audioItem;
                        showDialog( 3 );
                    }
                }

                return true;
            }

            // Groups 1 to 3 follow the same path: with write-settings access they go on to the
            // storage check, otherwise they store the request and ask for that access first.
            case 1:
                if ( ringtoneEnabled ) {
                    if ( canWriteSettings() ) {
                        setSoundWithPermission( 1, position );
                    }
                    else {
                        requestWriteSettingsPermission( 1, position );
                    }
                }

                return true;

            case 2:
                if ( notificationEnabled ) {
                    if ( canWriteSettings() ) {
                        setSoundWithPermission( 2, position );
                    }
                    else {
                        requestWriteSettingsPermission( 2, position );
                    }
                }

                return true;

            case 3:
                if ( alarmEnabled ) {
                    if ( canWriteSettings() ) {
                        setSoundWithPermission( 3, position );
                    }
                    else {
                        requestWriteSettingsPermission( 3, position );
                    }
                }

                return true;

            case 4:
                if ( shareEnabled ) {
                    Intent sendIntent = null;

                    if ( playlist != null ) {
                        final AudioItem audioItem =
                            playlist.getItem( position );

                        if ( audioItem != null ) {
                            String shareText = describeTrack( audioItem );

                            if ( shareText.length() == 0 ) {
                                shareText = getString(
                                    R.string.listening_to, AppNameProvider.getAppName(
                                    this, appNameId ) );
                            }

                            sendIntent = new Intent( Intent.ACTION_SEND );
                            sendIntent.setType( "text/plain" );
                            sendIntent.putExtra( Intent.EXTRA_TEXT, shareText );
                        }
                        else {
                            Toast.makeText( this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG ).show();
                        }
                    }
                    else {
                        Toast.makeText( this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG ).show();
                    }

                    if ( sendIntent != null ) {
                        startActivity( sendIntent );
                    }
                }

                return true;

            // Group 11 builds a play intent for this position and list, plus a pending load intent
            // for the saved playlist file, and hands both to a download that auto-plays when done.
            case 11: {
                // Download the track and play it when the download is ready.

                if ( playlist == null ) {
                    return true;
                }

                final AudioItem audioItem = playlist.getItem( position );

                if ( audioItem == null || !audioItem.isCacheable() ||
                    audioItem.type.isLiveStream() ) {
                    return true;
                }

                // The play PendingIntent and the load PendingIntent each get their own request
                // code, so neither replaces the other.
                int requestCode = IdGenerator.next();
                Playlist currentPlaylist = playlist;
                String title = audioItem.title;

                Intent playIntent = new Intent(
                    "com.belrato.dangduttopreggaeskaoffline.audio.action.PLAY",
                    null, this, AudioService.class );
                playIntent.putExtra( "com.belrato.dangduttopreggaeskaoffline.extra.TRACK_INDEX",
                    position );
                playIntent.putExtra( "com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE",
                    0 );

                if ( currentPlaylist != null ) {
                    playIntent.putExtra( "com.belrato.dangduttopreggaeskaoffline.extra.PLAYLIST_ID",
                        currentPlaylist.id );
                }

                playIntent.putExtra( "com.belrato.dangduttopreggaeskaoffline.extra.PLAYLIST_MANAGER_PREFIX",
                    Audio531493_PlaylistManager.getActionPrefix() );

                if ( title != null && !title.isEmpty() ) {
                    playIntent.putExtra( "com.belrato.dangduttopreggaeskaoffline.extra.TITLE",
                        title );
                }

                Intent loadIntent = Audio531493_PlaylistManager.createLoadIntent( this,
                    "Audio531493_playlist.json" );
                // Each PendingIntent gets a fresh request code from IdGenerator.next. With flags
                // 0, a matching existing PendingIntent would otherwise be returned still carrying
                // its old extras.
                playIntent.putExtra( "com.belrato.dangduttopreggaeskaoffline.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService( this, IdGenerator.next(), loadIntent, 0 ) );

                PendingIntent playPendingIntent =
                    PendingIntent.getService( this, requestCode, playIntent, 0 );

                // If no PendingIntent could be created the download is not started and a toast
                // reports the failure.
                if ( playPendingIntent == null ) {
                    Toast.makeText( this,
                        R.string.error_unable_to_start_audio_service,
                        Toast.LENGTH_LONG ).show();
                    return true;
                }

                // A bound cache service starts the download directly; otherwise the same request
                // is sent as a DOWNLOAD intent carrying the auto-play flag and the pending play
                // intent.
                if ( cacheService != null ) {
                    cacheService.startDownload( audioItem.uri, false, true,
                        playPendingIntent );
                }
                else {
                    Intent intent = new Intent(
                        "com.belrato.dangduttopreggaeskaoffline.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class );
                    intent.putExtra( "com.belrato.dangduttopreggaeskaoffline.extra.FROM_URI",
                            audioItem.uri );
                    intent.putExtra(
                            "com.belrato.dangduttopreggaeskaoffline.extra.AUTOPLAY", true );
                    intent.putExtra(
                            "com.belrato.dangduttopreggaeskaoffline.extra.AUTOPLAY_INTENT",
                            playPendingIntent );
                    startService( intent );
                }

                // Group 11 and groups 14 and 15 break out of the switch and reach the analytics
                // calls after it, then return true.
                break;
            }

            case 12: {
                // Download the track without playing it.

                if ( playlist != null ) {
                    final AudioItem audioItem = playlist.getItem( position );

                    if ( audioItem != null && audioItem.isCacheable() &&
                        !audioItem.type.isLiveStream() ) {

                        if ( cacheService != null ) {
                            cacheService.queueDownload( audioItem.uri );
                            return true;
                        }

                        Intent intent = new Intent(
                            "com.belrato.dangduttopreggaeskaoffline.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class );
                        intent.putExtra( "com.belrato.dangduttopreggaeskaoffline.extra.FROM_URI",
                                audioItem.uri );
                        intent.putExtra(
                                "com.belrato.dangduttopreggaeskaoffline.extra.AUTOPLAY", false );
                        startService( intent );
                        return true;
                    }
                }

                return true;
            }

            case 13: {
                if ( playlist != null && cacheService != null ) {
                    final AudioItem audioItem =
                        playlist.getItem( position );

                    if ( audioItem != null ) {
                        cacheService.cancelDownload( audioItem.uri );
                        return true;
                    }
                }

                return true;
            }

            case 14:
            case 15:
                playTrackAt( position );
                break;

            case 16: {
                // Pause and stop act only when this row is the current track of the list the
                // service is playing; any other row does nothing and still returns true.
                if ( audioService != null && playlist != null &&
                    playlist.isSameAs( audioService.getPlaylist() ) &&
                    playlist.isCurrentIndex( position ) ) {

                    audioService.startPosition = 0;
                    audioService.setAutoStart( false );

                    startService( new Intent(
                        audioService.getPauseAction(),
                        null, this, audioService.getClass() ) );
                    return true;
                }

                return true;
            }

            case 17: {
                if ( audioService != null && playlist != null &&
                    playlist.isSameAs( audioService.getPlaylist() ) &&
                    playlist.isCurrentIndex( position ) ) {

                    audioService.startPosition = 0;
                    audioService.setAutoStart( false );

                    startService( new Intent(
                        audioService.getStopAction(),
                        null, this, audioService.getClass() ) );
                    return true;
                }

                return true;
            }

            case 18: {
                // Reset the saved playback position of the track.

                if ( audioService != null && playlist != null ) {
                    boolean changed = false;

                    // For the row being played the service also seeks to 0; any other row only has
                    // its stored progress reset in the cache service. The list is redrawn only if
                    // one of these happened.
                    if ( playlist.isSameAs( audioService.getPlaylist() ) &&
                        playlist.isCurrentIndex( position ) ) {

                        audioService.startPosition = 0;
                        audioService.setAutoStart( false );
                        audioService.seekTo( 0 );

                        if ( cacheService != null ) {
                            cacheService.setProgress2( playlist.getUri( position ), 0 );
                        }

                        changed = true;
                    }
                    else if ( cacheService != null ) {
                        cacheService.setProgress2( playlist.getUri( position ), 0 );

                        changed = true;
                    }

                    if ( changed ) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if ( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                return true;
            }

            case 19: {
                // Delete the cached copy of the track.

                if ( playlist != null ) {
                    final AudioItem audioItem =
                        playlist.getItem( position );

                    // A bound cache service deletes the file directly; otherwise a DELETE intent
                    // with the URI is sent to start the cache service.
                    if ( audioItem != null ) {
                        if ( cacheService != null ) {
                            cacheService.deleteCachedFile( audioItem.uri );
                            return true;
                        }

                        Intent intent = new Intent(
                            "com.belrato.dangduttopreggaeskaoffline.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class );
                        intent.putExtra( "com.belrato.dangduttopreggaeskaoffline.extra.FROM_URI",
                                audioItem.uri );
                        startService( intent );
                        return true;
                    }
                }

                return true;
            }

            default:
                return super.onContextItemSelected( item );
        }

        getEventName();
        getActivityTitleForAnalytics();

        return true;
    }

    // *************************************************************************
    // Internal Methods
    // *************************************************************************

    private String describeTrack( AudioItem item ) {
        // Example: title "Song", artist "A", album "B" gives "Song (A, B)", with the URI appended
        // after a space when it is shareable. An item without a title falls back to its URI. An
        // empty result stays "" and is not put into the listening_to template.
        String trackText = "";

        if ( item != null ) {
            String title = item.title;

            if ( title != null && title.length() > 0 ) {
                String artistText = item.artist;
                String albumText = item.album;
                String yearText = item.year;

                boolean haveArtist = artistText != null &&
                    artistText.length() > 0;
                boolean haveAlbum = albumText != null &&
                    albumText.length() > 0;
                boolean haveYear = yearText != null &&
                    yearText.length() > 0;

                if ( haveArtist || haveAlbum || haveYear ) {
                    title += " (";

                    if ( haveArtist ) {
                        title += artistText;

                        if ( haveAlbum ) {
                            title += ", " + albumText;
                        }

                        if ( haveYear ) {
                            title += ", " + yearText;
                        }
                    }
                    else if ( haveAlbum ) {
                        title += albumText;

                        if ( haveYear ) {
                            title += ", " + yearText;
                        }
                    }
                    else if ( haveYear ) {
                        title += yearText;
                    }

                    title += ")";
                }

                if ( item.hasShareableUri() ) {
                    // The title is non-empty on this path, so a space always separates it from the
                    // URI.
                    trackText = title.length() > 0 ? title + " " : title;
                    trackText += item.uri;
                }
                else {
                    trackText = title;
                }
            }
            else {
                String uri = item.uri;

                if ( uri != null && uri.length() > 0 ) {
                    trackText = item.uri;
                }
            }
        }

        return trackText.length() == 0 ? "" : getString( R.string.listening_to, trackText );
    }

    /**
     * Two states: while this list is the service's list, the seek bar is enabled and mirrors the
     * service's position and duration; otherwise every control is reset to idle. The seek bar is
     * looked up again on each call because onStop drops the cached reference.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if ( seekBar != null ) {
            if ( audioService != null && isPlayingThisPlaylist() ) {
                seekBar.setEnabled( true );

                if ( !audioService.isPrepared() ) {
                    seekBar.setProgress( 0 );
                }
                else {
                    seekBar.setMax( audioService.getDuration() );

                    // The now-playing text replaces the title only when the title view isn't
                    // cached yet, no title is set, or the no_track text is showing, so an error
                    // message set by the receiver is kept.
                    if ( trackTitleView == null ||
                        statusText == null ||
                        statusText.equals( getString(R.string
                                .no_track) ) ) {
                        setTrackTitle( audioService.getNowPlayingText() );
                    }

                    String timeString;
                    int position = audioService.getPosition();

                    if ( position != -1 ) {
                        seekBar.setProgress( position );
                        timeString = TimeFormatter.format( position );
                    }
                    else {
                        seekBar.setProgress( 0 );
                        timeString = "0:00";
                    }

                    setCurrentTimeText( timeString );

                    int duration = audioService.getDuration();
                    timeString = duration != -1 ?
                        TimeFormatter.format( duration ) :
                        "0:00";
                    setTotalTimeText( timeString );

                    // Starts the one-second update loop of progressUpdater, which ends by itself
                    // once playback stops.
                    if ( audioService.isPlaying() ) {
                        seekBar.postDelayed(
                            progressUpdater, 1000L );
                    }
                }

                // User drags seek the service only while this list is playing, but the time text
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public final void onProgressChanged(
                                SeekBar seekBar,
                                int progress, boolean fromUser) {

                            if ( fromUser && audioService != null ) {
                                if ( isPlayingThisPlaylist() ) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(
                                        TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public final void onStartTrackingTouch(
                                SeekBar seekBar) {
                        }

                        @Override
                        public final void onStopTrackingTouch(
                                SeekBar seekBar) {
                        }
                    }
                );

                updatePlayButtons( audioService.isPlaying() );
                return;
            }

            // Idle state: the title becomes no_track, blinking stops, and the rows are redrawn so
            // no row stays highlighted as playing.
            seekBar.setEnabled( false );
            seekBar.setProgress( 0 );
            updatePlayButtons(false);
            setCurrentTimeText( "0:00" );
            setTotalTimeText( "0:00" );
            setTrackTitle( getString( R.string.no_track ) );
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if ( adapter != null ) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The seek bar is looked up again if onStop cleared it.
     */
    private void resetProgress() {
        if ( seekBar == null ) {
            seekBar = (SeekBar) findViewById( R.id.seekbar );
        }

        if ( seekBar != null ) {
            seekBar.setProgress( 0 );
        }

        setCurrentTimeText( "0:00" );
    }

    private void startBlinking() {
        if ( blinkTimer != null ) {
            blinkTimer.start();
        }
    }

    /**
     * Forcing the view visible matters because the blink may have stopped on its hidden phase.
     */
    private void stopBlinking() {
        if ( blinkTimer != null && currentTimeView != null ) {
            blinkTimer.stop();
            currentTimeView.setVisibility( View.VISIBLE );
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon( getPlaylistMode() );
        updateRepeatIcon( getRepeatMode() );
    }

    /**
     * The playlist is put in the manager's static slot before the SAVE intent is sent, so the
     * service has the list to write when it handles the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
            "com.belrato.dangduttopreggaeskaoffline.Audio531493.PlaylistManager.action.SAVE", null, this,
            Audio531493_PlaylistManager.class );
        intent.putExtra(
            "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME", "Audio531493_playlist.json" );
        Audio531493_PlaylistManager.setCurrentPlaylist(playlist);
        startService( intent );
    }

    /**
     * Saves to the activity's own preferences, separate from the mode file used by getPrefs. A
     * first visible position of -1, meaning no row is fully visible, is stored as 0; refreshList
     * reads "listIndex" back to restore the scroll.
     */
    private void savePreferences() {
        if ( layoutManager != null ) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if ( listIndex == -1 ) {
                listIndex = 0;
            }

            final SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );

            if ( prefs != null ) {
                SharedPreferences.Editor editor = prefs.edit();

                if ( editor != null ) {
                    editor.putInt( "listIndex", listIndex );

                    if ( playlist != null ) {
                        editor.putString( "playerState",
                                playlist.playerState.name() );
                        editor.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and takes the active color; SEQUENTIAL and any other mode
     * set the shuffle drawable with the inactive color.
     */
    private void updateShuffleIcon( Playlist.ShuffleMode playlistMode ) {
        ImageButton shuffleButton = (ImageButton)(
            findViewById( R.id.indicator_shuffle ) );

        if ( shuffleButton != null ) {
            int color;

            switch ( playlistMode ) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp ) );
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp ) );
                    shuffleButton.setColorFilter( inactiveColor,
                        PorterDuff.Mode.SRC_IN );
                    return;
            }

            shuffleButton.setColorFilter( color,
                PorterDuff.Mode.SRC_IN );
        }
    }

    /**
     * The default label falls through to OFF, so an unknown mode shows the inactive repeat icon.
     * ONE_TRACK uses the repeat-one drawable.
     */
    private void updateRepeatIcon( Playlist.RepeatMode repeatMode ) {
        ImageView repeatButton = (ImageView)(
            findViewById( R.id.indicator_repeat ) );

        if ( repeatButton != null ) {
            switch ( repeatMode ) {
                default:
                case OFF:
                    repeatButton.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp ) );

                    repeatButton.setColorFilter( inactiveColor,
                        PorterDuff.Mode.SRC_IN );
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp ) );

                    repeatButton.setColorFilter( activeColor,
                        PorterDuff.Mode.SRC_IN );
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp ) );

                    repeatButton.setColorFilter( ThemeUtils.resolveColor(
                        this, R.attr.colorPrimary ) );
                    repeatButton.setColorFilter( activeColor,
                        PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    /**
     * A newColor of -1 takes the active color from the toolbar theme's text color; if the theme
     * can't be resolved, activeColor keeps its earlier value. The inactive color is then derived
     * from the active one, and each control is tinted with one of the two.
     */
    private void applyColorTheme( int newColor ) {
        if ( newColor == -1 ) {
            int themeResId = ThemeUtils.resolveResourceId(
                    this, R.attr.toolbar_theme );

            if ( themeResId != 0 ) {
                newColor = ThemeUtils.getTextColor(
                        ThemeUtils.resolveTheme( this, themeResId ) );
                activeColor = newColor;
            }
        }
        else {
            activeColor = newColor;
        }

        // Inactive controls use a contrast color derived from the toolbar theme.

        inactiveColor = activeColor;

        int themeId = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );

        if ( themeId != 0 ) {
            inactiveColor = ThemeUtils.getInactiveColor( ThemeUtils.resolveTheme( this, themeId ), activeColor );
        }

        final ImageView playView = (ImageView)(
            findViewById( R.id.play ) );

        if ( playView != null ) {
            playView.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }

        final ImageView pauseView = (ImageView)(
            findViewById( R.id.pause ) );

        if ( pauseView != null ) {
            pauseView.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }

        final TextView titleView = (TextView)(
            findViewById( R.id.track_title ) );

        if ( titleView != null ) {
            titleView.setTextColor( activeColor );
        }

        final TextView currentTimeView = (TextView)(
            findViewById( R.id.time_current ) );

        if ( currentTimeView != null ) {
            currentTimeView.setTextColor( activeColor );
        }

        final ImageView prevView = (ImageView)(
            findViewById(R.id.prev) );

        if ( prevView != null ) {
            prevView.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }

        final ImageView nextView = (ImageView)(
            findViewById(R.id.next) );

        if ( nextView != null ) {
            nextView.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }

        final ImageView shuffleModeView = (ImageView)(
            findViewById( R.id.indicator_shuffle ) );

        if ( shuffleModeView != null ) {
            shuffleModeView.setColorFilter( inactiveColor,
                PorterDuff.Mode.SRC_IN );
        }

        final ImageView repeatModeView = (ImageView)(
            findViewById( R.id.indicator_repeat ) );

        if ( repeatModeView != null ) {
            repeatModeView.setColorFilter( inactiveColor,
                PorterDuff.Mode.SRC_IN );
        }

        final TextView totalTimeView = (TextView) (
            findViewById( R.id.time_total ) );

        if ( totalTimeView != null ) {
            totalTimeView.setTextColor( activeColor );
        }
    }

    /**
     * The two lists are compared with isSameAs, so the check holds even when the service holds a
     * different instance of the same playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
            playlist.isSameAs( audioService.getPlaylist() );
    }

    /**
     * Example: updatePlayButtons(true) while another list is playing still shows the play button,
     * because playingNow also needs this list to be the service's list.
     */
    private void updatePlayButtons( boolean pausePlaying ) {
        // Show the pause button while playing this playlist, otherwise play.

        boolean playingNow = pausePlaying && isPlayingThisPlaylist();

        if ( playButton == null ) {
            playButton = (ImageButton)(findViewById(R.id.play ) );
        }

        if ( playButton != null ) {
            if ( playingNow ) {
                playButton.setVisibility( View.GONE );
            }
            else {
                playButton.setVisibility( View.VISIBLE );
            }
        }

        if ( pauseButton == null ) {
            pauseButton = (ImageButton)(findViewById(R.id.pause ) );
        }

        if ( pauseButton != null ) {
            if ( playingNow ) {
                pauseButton.setVisibility( View.VISIBLE );
            }
            else {
                pauseButton.setVisibility( View.GONE );
            }
        }
    }

    /**
     * statusText is updated even when the title view can't be found, so the text is saved and can
     * be restored later.
     */
    private void setTrackTitle( String titleText ) {
        statusText = titleText;

        if ( trackTitleView == null ) {
            trackTitleView = (TextView)(findViewById( R.id.track_title ));
        }

        if ( trackTitleView != null ) {
            trackTitleView.setText( titleText );
        }
    }

    private void setCurrentTimeText( String positionText ) {
        if ( currentTimeView == null ) {
            currentTimeView = (TextView)(
                findViewById( R.id.time_current ) );
        }

        if ( currentTimeView != null ) {
            currentTimeView.setText( positionText );
        }
    }

    private void setTotalTimeText( String durationText ) {
        if ( totalTimeView == null ) {
            totalTimeView = (TextView)(
                    findViewById( R.id.time_total ) );
        }

        if ( totalTimeView != null ) {
            totalTimeView.setText( durationText );
        }
    }

    /**
     * The age limit travels as the MAX_AGE_MILLISECS extra, and the saved playlist file name is
     * fixed.
     */
    private void loadPlaylist( long maxAge ) {
        Intent intent = new Intent(
            "com.belrato.dangduttopreggaeskaoffline.Audio531493.PlaylistManager.action.LOAD", null, this,
            Audio531493_PlaylistManager.class );

        intent.putExtra( "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME",
            "Audio531493_playlist.json" );
        intent.putExtra( "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );
        startService( intent );
    }

    /**
     * A skeleton playlist carrying the path, source, modes and owner class is put in the manager's
     * static slot. The service then expands it from the four resource arrays and saves it to the
     * playlist file. The result arrives as PLAYLIST_EXPANDED, which stops the spinner started
     * below.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.belrato.dangduttopreggaeskaoffline.Audio531493.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio531493_PlaylistManager.class );

        final Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander( this );
        expander.path = "Audio531493/playlist_972270_855081_531493";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        Audio531493_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra( "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio531493_track_files );
        intent.putExtra( "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio531493_track_titles );
        intent.putExtra( "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio531493_track_descriptions );
        intent.putExtra( "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio531493_track_types );
        intent.putExtra( "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME",
            "Audio531493_playlist.json" );
        intent.putExtra( "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true );

        startService( intent );

        startRefreshProgress();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString( R.string.Audio531493_activity_title );
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    // Selects the track and asks the audio service to play it.

    private void playTrackAt( int index ) {
        // The track is looked up through the adapter at the same index as the playlist, so adapter
        // positions must match playlist indexes. Without an adapter, an item or the service, only
        // the selection changes.
        if ( playlist != null ) {
            playlist.setCurrentIndex( index );
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        final AudioItem audioItem = adapter != null ?
            (AudioItem)(adapter.getItem( index )) : null;

        if ( audioItem != null && audioService != null ) {
            audioService.setPlaylist( playlist );

            audioService.startPosition = 0;
            audioService.setAutoStart( false );

            Intent intent = new Intent( audioService.getPlayAction(),
                null, this, audioService.getClass() );

            intent.putExtra( "com.belrato.dangduttopreggaeskaoffline.extra.TRACK_INDEX", index );
            startService( intent );

            // Dropping the cached title view makes refreshPlaybackUi replace the title with the
            // new now-playing text.
            trackTitleView = null;

            // If the service isn't bound yet, the same play intent is also used to bind; the UI is
            // then refreshed by onServiceConnected instead of here.
            if ( !serviceBound ) {
                serviceStarted = true;
                bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
                return;
            }

            refreshPlaybackUi();
        }
    }

    /**
     * The screen's list is reshuffled when shuffling is turned on. The service's list gets the
     * same mode, but it is shuffled separately only when it is not in the same order as this list,
     * so a shared list is not shuffled twice. The mode is stored under "PLAYLIST_MODE".
     */
    private void setPlaylistMode( Playlist.ShuffleMode shuffleMode, String text ) {
        if ( playlist != null ) {
            playlist.shuffleMode = shuffleMode;

            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE ) {
                playlist.shuffle();
            }
        }

        final Playlist servicePlaylist = audioService != null ?
            audioService.getPlaylist() :
            null;

        if ( servicePlaylist != null ) {
            servicePlaylist.shuffleMode = shuffleMode;

            // Shuffle the service's playlist only if it holds other tracks.

            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                ( playlist == null ||
                    !servicePlaylist.hasSameOrder( playlist ) ) ) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon( shuffleMode );

        SharedPreferences prefs = getPrefs();

        if ( prefs != null ) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if ( prefsEditor != null ) {
                prefsEditor.putString( "PLAYLIST_MODE",
                    shuffleMode.name() );
                prefsEditor.commit();
            }
        }

        if ( text != null && text.length() > 0 ) {
            showToast( text );
        }
    }

    /**
     * The mode goes to the service, the screen's playlist, the icon, and the "REPEAT_MODE"
     * preference, so getRepeatMode returns it later.
     */
    private void setRepeatMode( Playlist.RepeatMode repeatMode, String text ) {
        if ( audioService != null ) {
            audioService.setRepeatMode( repeatMode );
        }

        if ( playlist != null ) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon( repeatMode );

        SharedPreferences prefs = getPrefs();

        if ( prefs != null ) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if ( prefsEditor != null ) {
                prefsEditor.putString( "REPEAT_MODE",
                    repeatMode.name() );
                prefsEditor.commit();
            }
        }

        if ( text != null && text.length() > 0 ) {
            showToast( text );
        }
    }

    /**
     * Installs the adapter the first time and afterwards swaps in the current playlist, restores
     * the saved scroll position, and then consumes any pending auto-play if both the playlist and
     * the service are present.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if ( recyclerView.getAdapter() == null ) {
            recyclerView.setAdapter( new PlaylistAdapter(
                Audio531493.this, this, this,
                playlist, R.layout.audio_list_row_audio531493 ) );
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if ( adapter != null ) {
                adapter.setPlaylist( playlist );
            }
        }

        SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );

        if ( prefs != null ) {
            int listIndex = prefs.getInt( "listIndex", 0 );

            if ( layoutManager != null ) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ( playlist != null && audioService != null ) {
            if ( autoPlayTrack >= 0 ) {
                boolean isSamePlaylist = playlist.isSameAs( audioService.getPlaylist() );

                // Precedence groups this as isStopped() || (isPaused() && !isSamePlaylist). A
                // service that is paused on this same playlist is therefore not restarted.
                if ( audioService.isStopped() || audioService.isPaused() && !isSamePlaylist ) {
                    playTrackAt( autoPlayTrack );
                }

                autoPlayTrack = -1;
            }
            else if ( autoPlayPending ) {
                boolean isSamePlaylist = playlist.isSameAs(
                    audioService.getPlaylist() );

                if ( audioService.isStopped() || audioService.isPaused() && !isSamePlaylist ) {
                    playTrackAt( 0 );
                }
            }
            else {
                // With no auto-play requested, the return leaves autoPlayPending untouched.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Before API 23 the method reports access as granted, so the sound request goes on to the
     * storage permission check directly.
     */
    private boolean canWriteSettings() {
        // The write settings permission exists only on Marshmallow+.

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            return Settings.System.canWrite( this );
        }

        return true;
    }

    /**
     * A missing telephony manager is treated as having phone service; only PHONE_TYPE_NONE reports
     * no phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null ||
               telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the request, then asks for confirmation. OK opens the system write-settings screen
     * for this package with request code 50, and onActivityResult resumes from there; cancel or
     * dismissal clears the request.
     */
    private void requestWriteSettingsPermission( int requestCode, final int index ) {
        pendingRequestCode = requestCode;
        pendingIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick( DialogInterface dialog, int which ) {
                        switch ( which ) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS );
                                intent.setData(Uri.parse(
                                    "package:com.belrato.dangduttopreggaeskaoffline" ) );
                                startActivityForResult( intent, 50 );
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel( DialogInterface dialog ) {
                        pendingRequestCode = -1;
                        pendingIndex = -1;
                    }
                }
            );
    }

    // requestCode: 1 ringtone, 2 notification sound, 3 alarm sound.

    private void setSoundWithPermission( int requestCode, int index ) {
        pendingRequestCode = requestCode;
        pendingIndex = index;

        if ( ContextCompat.checkSelfPermission(
            this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) !=
            PackageManager.PERMISSION_GRANTED ) {

            if ( ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(
                            DialogInterface dialog, int which ) {
                            switch ( which ) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingIndex = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The dialog callback reads pendingRequestCode, which was set
                                    // at the top of this method.
                                    ActivityCompat.requestPermissions(Audio531493.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel( DialogInterface dialog ) {
                            pendingRequestCode = -1;
                            pendingIndex = -1;
                        }
                    }
                );
                return;
            }

            ActivityCompat.requestPermissions( this,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                requestCode );
            return;
        }

        switch ( requestCode ) {
            case 1:
                startSetRingtoneService( pendingIndex, 1 );
                break;
            case 2:
                startSetRingtoneService( pendingIndex, 2 );
                break;
            case 3:
                startSetRingtoneService( pendingIndex, 4 );
                break;
            default:
                break;
        }

        pendingRequestCode = -1;
        pendingIndex = -1;
    }

    // ringtoneType: 1 ringtone, 2 notification sound, 4 alarm sound.

    private void startSetRingtoneService( int index, int ringtoneType ) {
        // Checks run in this order: storage mounted, playlist present, item found, not a live
        // stream, and phone service present for a ringtone. Each failure ends with its own toast,
        // and only an item that passes all of them is sent to SetRingtoneService with its folder
        // and type.
        if ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) ) {
            if ( playlist != null ) {
                AudioItem item = playlist.isValidIndex( index ) ?
                    playlist.getItem( index ) : null;

                if ( item != null ) {
                    if ( item.type.isLiveStream() ) {
                        Toast.makeText( this,
                            getString( R.string.unable_to_set_live_stream,
                                getRingtoneTypeName( ringtoneType ) ),
                            Toast.LENGTH_LONG ).show();
                        return;
                    }

                    if ( !hasPhoneService() && ringtoneType == 1 ) {
                        Toast.makeText( this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG ).show();
                        return;
                    }

                    Intent intent = new Intent( this, SetRingtoneService.class );
                    intent.putExtra( "com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.AUDIO_ITEM",
                        item );
                    intent.putExtra( "com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder );
                    intent.putExtra( "com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.RINGTONE_TYPE",
                        ringtoneType );
                    startService( intent );
                    return;
                }

                Toast.makeText( this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG ).show();
                return;
            }

            Toast.makeText( this, R.string.error_no_playlist,
                Toast.LENGTH_LONG ).show();
            return;
        }

        Toast.makeText( this,
            getString( R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName( ringtoneType ) ),
            Toast.LENGTH_LONG ).show();
    }

    /**
     * The one click listener serves both buttons and tells them apart by the which argument;
     * dismissing the dialog goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener confirmClickListener,
        DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder( this )
            .setMessage( message )
            .setPositiveButton( android.R.string.ok, confirmClickListener )
            .setNegativeButton( android.R.string.cancel, confirmClickListener )
            .setOnCancelListener( cancelListener )
            .create()
            .show();
    }

    /**
     * With the item present, the progress view is applied now and no later request is needed;
     * without it, refreshSpinning stays true until onCreateOptionsMenu applies it.
     */
    private void startRefreshProgress() {
        // Without the refresh menu item yet, remember to start the progress
        // once the options menu is created.

        boolean startSpinning = true;

        if ( refreshItem != null ) {
            startSpinning = false;
            android.support.v4.view.MenuItemCompat.setActionView( refreshItem, R.layout.refresh_action_progress );
        }

        refreshSpinning = startSpinning;
    }

    private void stopRefreshProgress() {
        if ( refreshItem != null ) {
            android.support.v4.view.MenuItemCompat.setActionView( refreshItem, (View) null );
        }

        refreshSpinning = false;
    }

    /**
     * A named preferences file holding the shuffle and repeat modes, separate from the
     * activity-only file used by savePreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
            "com.belrato.dangduttopreggaeskaoffline.AudioActivity",
            Context.MODE_PRIVATE );
    }

    /**
     * The stored name defaults to SEQUENTIAL and is parsed with valueOf, which throws for a name
     * that is not a mode. The playlist, service and SEQUENTIAL fallbacks apply only when no
     * preferences object is returned.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;

        SharedPreferences prefs = getPrefs();

        if ( prefs != null ) {
            playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if ( playlistMode == null ) {
            if ( playlist != null ) {
                playlistMode = playlist.shuffleMode;
            }
            else if ( audioService != null ) {
                playlistMode = audioService.getShuffleMode();
            }
            else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();

        if ( prefs != null ) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()));
        }

        if ( repeatMode == null ) {
            if ( playlist != null ) {
                repeatMode = playlist.repeatMode;
            }
            else if ( audioService != null ) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    // *********************************************************************
    // BroadcastReceiver to receive messages from the AudioService service
    // *********************************************************************

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            // Every service broadcast is ignored unless this screen's list is the service's list,
            // so another screen's playback doesn't change these controls.
            String action = intent.getAction();

            // No UI changes to do if this isn't the playlist being played.

            if ( !isPlayingThisPlaylist() ) {
                return;
            }

            if ( "com.belrato.dangduttopreggaeskaoffline.broadcast.STATE_CHANGED".equals( action ) ) {
                String stateString = intent.getStringExtra(
                    "com.belrato.dangduttopreggaeskaoffline.extra.STATE" );

                intent.getIntExtra(
                    "com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE", 0 );

                // Preparing and Playing show the pause button, Stopped and Paused show play, and
                // only Paused blinks the time. The rows are redrawn after each state change.
                switch ( AudioService.PlaybackState.valueOf( stateString ) ) {
                    case Preparing:
                        if ( audioService != null ) {
                            setTrackTitle( audioService.getNowPlayingText() );
                        }

                        updatePlayButtons( true );
                        stopBlinking();

                        if ( seekBar != null ) {
                            seekBar.setProgress( 0 );
                        }

                        setCurrentTimeText( "0:00" );

                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayButtons( false );
                        stopBlinking();

                        if ( statusText != null &&
                            !statusText.equals(
                                getString( R.string.no_track ) ) ) {

                            setTrackTitle( "" );
                        }

                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayButtons( true );
                        stopBlinking();

                        break;

                    case Paused:
                        updatePlayButtons( false );
                        startBlinking();

                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            // The seek bar and time text follow positions pushed by the service, which update them
            // between the one-second ticks.
            if ( "com.belrato.dangduttopreggaeskaoffline.broadcast.POSITION_CHANGED".equals( action ) ) {
                if ( seekBar != null ) {
                    int position = intent.getIntExtra(
                        "com.belrato.dangduttopreggaeskaoffline.extra.SEEK_POSITION", 0 );

                    seekBar.setProgress( position );
                    setCurrentTimeText( TimeFormatter.format( position ) );
                }

                return;
            }

            if ( "com.belrato.dangduttopreggaeskaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
                String title = intent.getStringExtra(
                    "com.belrato.dangduttopreggaeskaoffline.extra.NOW_PLAYING_TEXT" );

                // A non-empty title is replaced by "" when the service is stopped and a real title
                // is showing; an empty or missing title shows no_track.
                if ( title != null && title.length() != 0 ) {
                    // Keep the title cleared while the service is stopped.

                    if ( audioService != null &&
                        audioService.getPlaybackState() ==
                            AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(
                            getString( R.string.no_track ) ) ) {

                        title = "";
                    }
                }
                else {
                    title = getString( R.string.no_track );
                }

                setTrackTitle( title );
                return;
            }

            // Only the ERROR action reaches the body, and its message, if any, replaces the track
            // title.
            if ( !"com.belrato.dangduttopreggaeskaoffline.broadcast.TRACK_CHANGED".equals( action ) &&
                "com.belrato.dangduttopreggaeskaoffline.broadcast.ERROR".equals( action ) ) {
                String msg = intent.getStringExtra(
                    "com.belrato.dangduttopreggaeskaoffline.extra.ERROR_MESSAGE" );

                if ( msg != null ) {
                    setTrackTitle( msg );
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
        }
    }

    /**
     * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts, registered in onStart and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();

            if ( !"com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
                "com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.ERROR".equals( action );
            }
        }

    }

}
