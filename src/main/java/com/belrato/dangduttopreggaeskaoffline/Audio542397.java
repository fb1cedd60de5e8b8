/*
 * Shows a playlist of audio tracks with player controls, and drives a bound playback service and a
 * bound cache service through direct calls and intents. onCreate either builds the playlist at
 * once from resource arrays or asks the playlist manager service to load or expand it; that result
 * comes back as a local broadcast to PlaylistManagerReceiver, which adopts the list and hands it
 * to the player. onStart binds both services and registers three receivers, and onStop saves the
 * playlist, cancels the cache sync, unbinds and unregisters. When the cache service connects,
 * CacheSyncTask checks every cached entry against the files on disk. Context-menu actions set
 * tracks as system sounds behind two permission gates, manage downloads or send playback intents.
 * Shuffle and repeat choices are kept in shared preferences and read back whenever an icon or menu
 * check is drawn.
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
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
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
 * Activity for a single playlist screen; it is its own click listener for the control buttons and
 * receives row clicks and context-menu creation from PlaylistAdapter.
 */
public class Audio542397 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Context-menu group ids. onContextItemSelected switches on the group id and treats the item
     * id as the track index. The values 1 to 3 are also used as runtime-permission request codes,
     * so onRequestPermissionsResult can tell which sound type was asked for.
     */
    private static final int ITEM_CONTEXT_RINGTONE = 1;
    private static final int ITEM_CONTEXT_NOTIFICATION = 2;
    private static final int ITEM_CONTEXT_ALARM = 3;
    private static final int ITEM_CONTEXT_SHARE = 4;
    private static final int ITEM_CONTEXT_TRACK_INFO = 6;

    /**
     * Group ids for cache and stream actions; onContextItemSelected handles them in the same way,
     * with the menu item id as the playlist index.
     */
    private static final int ITEM_CONTEXT_PLAY_CACHED = 11;
    private static final int ITEM_CONTEXT_DOWNLOAD = 12;
    private static final int ITEM_CONTEXT_DOWNLOAD_CANCEL = 13;
    private static final int ITEM_CONTEXT_STREAM_PLAY = 14;
    private static final int ITEM_CONTEXT_STREAM_CLOUD = 15;
    private static final int ITEM_CONTEXT_STREAM_PAUSE = 16;
    private static final int ITEM_CONTEXT_STREAM_STOP = 17;
    private static final int ITEM_CONTEXT_STREAM_RESET = 18;
    private static final int ITEM_CONTEXT_DOWNLOAD_DELETE_SONG = 19;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult; it differs
     * from the sound codes 1 to 3, so the two permission flows are not confused.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;


    /**
     * Shared by all instances; isParentReachable asks it about the "material" style.
     */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

    private static boolean defaultFlag = true;

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Blink phase: each blinker tick shows the time view when this is true, hides it when false,
     * and then flips it.
     */
    private boolean blinkVisible = false;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Starting tint, kept until applyColors resolves a toolbar text color; if the toolbar theme
     * attribute cannot be resolved, applyColors(-1) leaves this value in place.
     */
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Last text given to setTrackTitle. It is saved across recreation, and the state handlers
     * compare it with the no_track string to decide whether a real title is showing.
     */
    private String statusText;

    /**
     * Menu switches: all start true and gate the matching context-menu entries and the share
     * action in the options menu.
     */
    private boolean ringtoneMenuEnabled = true;

    private boolean notificationMenuEnabled = true;

    private boolean alarmMenuEnabled = true;

    private boolean shareMenuEnabled = true;

    private boolean shareActionVisible = true;

    /**
     * Root of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * True from showTrackInfo until the info dialog is closed or cancelled; when it is restored as
     * true, onCreate forces a playlist reload with zero max age.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's scroll view, saved on rotation and reapplied in a
     * posted runnable when the dialog is prepared.
     */
    int trackInfoScrollY;

    /**
     * Texts shown by the info dialog. showTrackInfo fills them and onPrepareDialog shows a row
     * only when its text is non-empty; they also survive recreation through the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Track whose info is being fetched. A non-null value means the progress dialog was requested;
     * it is parcelled into the saved state and cleared once the lookup finishes or fails.
     */
    AudioItem pendingItem;
    /**
     * Running info lookup task; it is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    InfoTask trackInfoLoader;
    /**
     * Uri that isNewHtml compares stream addresses against; saved and restored with the instance
     * state.
     */
    volatile String lastHtml;

    /**
     * Resource id of the app name, resolved once in onCreate and used as the share-text fallback.
     */
    int appLabelRes = -1;
    /**
     * Refresh action from the options menu; null while no menu exists or when the menu drops the
     * action, which is why updateRefreshProgress may defer the spinner.
     */
    private MenuItem refreshItem;

    /**
     * The list shown here. It can be replaced by the service's own instance on connect, or by a
     * list loaded or expanded by the playlist manager.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private PendingTask pendingServiceCall;

    private SeekBar seekBar;
    private int toolbarColor;

    /**
     * Whether the options menu keeps the refresh action; set when the playlist is expandable and
     * carried through recreation.
     */
    private boolean needRefreshAction;

    /**
     * True when the playlist must be built by the manager service rather than directly from
     * resources.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch not opened from the notification; the first track is then played once
     * both the service and the playlist are ready, and the flag is cleared.
     */
    private boolean autoPlayPending;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configRetained;

    /**
     * Created with the activity on the main thread, so posted runnables run there and may touch
     * views and dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Bound player. serviceBound records whether the connection is live; the reference itself is
     * not dropped on disconnect.
     */
    private AudioService playerService;
    private boolean serviceBound = false;

    /**
     * Player binding. On connect it refreshes the controls, resumes blinking for a paused track of
     * this playlist, reconciles the two playlists and runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder only holds a reference that can yield null, which is why every use below
            // checks playerService.
            ServiceBinder binder = (ServiceBinder) service;
            playerService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updatePlayerUi();

            if (playerService != null)
            {
                // A paused track of this playlist after re-binding gets the blinking time display
                // back.
                if (isPlayingCurrent())
                {
                    AudioService.PlaybackState playbackState = playerService.getPlaybackState();

                    if (playbackState == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }

            if (playlist != null)
            {
                if (playerService != null)
                {
                    Playlist playerList = playerService.getPlaylist();

                    final boolean INITIALISE = true;

                    // When the service already holds a non-empty list that is the same playlist,
                    // its instance is adopted so the current index and state stay as they are.
                    // When it holds a different non-empty list, neither branch runs and the
                    // service keeps it.
                    if (playerList != null && playerList.size() != 0)
                    {
                        if (playlist.isSameAs(playerList) == INITIALISE)
                        {
                            playlist = playerList;
                            // The start position is reset to zero and auto start is turned off
                            // before the service is used for this list.
                            playerService.startPosition = 0;

                            final boolean AUTO_START = false;

                            playerService.setAutoStart(AUTO_START);

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.setPlaylist(playerList);
                            }
                        }
                    }
                    else
                    {
                        // The service has no list, or an empty one, so this activity's list is
                        // handed over and the play button has something to play.
                        playerService.setPlaylist(playlist);
                        playerService.startPosition = 0;

                        final boolean AUTO_START = false;

                        playerService.setAutoStart(AUTO_START);
                    }

                    // A track index from the launching intent takes priority over the
                    // play-first-track request. Both flags are cleared after one attempt, so
                    // playback happens at most once, even when playTrack finds no adapter item and
                    // plays nothing.
                    if (autoPlayTrack >= 0)
                    {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending)
                    {
                        final int FIRST_TRACK_INDEX = 0;

                        playTrack(FIRST_TRACK_INDEX);
                        autoPlayPending = false;
                    }
                }
            }

            // Icons are redrawn from the stored preferences now that the service can be asked as a
            // fallback.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag changes; playerService keeps its last value, so null checks elsewhere
            // do not detect a disconnection.
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Cache binding. On connect it selects the cache data file, preloads this screen's cache file
     * and starts a CacheSyncTask that checks this activity's playlist against the cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // The file switch comes before the preload, and both come before the sync task, which
            // reads the cache entries they load.
            cacheService.switchFile("audio_cache.dat");
            cacheService.preload("Audio542397_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reads fields through this reference from its background thread, so it needs
            // the activity set before execute.
            cacheSyncTask.activity = Audio542397.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // The pending call is dropped with the connection, so it cannot run against a missing
            // cache service.
            pendingServiceCall = null;
        }
    };

    /**
     * Receivers are created and registered in onStart and set back to null in onStop, so the null
     * checks in onStart register each at most once per start.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    private AudioServiceReceiver serviceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Display rotation taken in onCreate; -1 until a display is found.
     */
    private int displayRotation = -1;

    // Toggles the current time display while playback is paused.
    private Blinker blinkController = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            // Ticks before the time view has been looked up do nothing, and the phase does not
            // advance.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipping after applying makes consecutive ticks alternate; starting from false,
                // the first tick hides the time and the second shows it.
                blinkVisible = blinkVisible == false;
            }
        }
    });

    /**
     * Started on cache connect and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Second gate of the set-as-sound flow, checking storage write permission. It first stores the
     * request code and track index, because the permission answer arrives later in
     * onRequestPermissionsResult. Without permission it shows a rationale dialog or requests it
     * directly; with permission it calls setAsSound now and clears the pending values. Example:
     * ringtone for track 5 stores pendingRequestCode 1 and pendingTrackIndex 5, and a grant later
     * calls setAsSound(5, TYPE_RINGTONE).
     */
    private void setSoundWithPermission(int requestCode, int trackIndex)
    {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int currentPermission = ContextCompat.checkSelfPermission(Audio542397.this, permission);

        if (PackageManager.PERMISSION_GRANTED != currentPermission)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio542397.this, permission))
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The stored code is read when the button is pressed, and it
                                // doubles as the permission request code for
                                // onRequestPermissionsResult.
                                int requestCode = pendingRequestCode;
                                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                ActivityCompat.requestPermissions(Audio542397.this, permissions, requestCode);
                                break;
                            }

                            // Cancel, or any other button, clears the pending request so a later
                            // answer cannot apply to an old track.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };

                // Dismissing with back or a tap outside clears the request the same way as Cancel.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(message, listener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(Audio542397.this, new String[]{permission}, requestCode);
            }
        }
        else
        {
            // Codes other than the three sound types do nothing here but still clear the pending
            // values.
            switch (requestCode)
            {
                case ITEM_CONTEXT_RINGTONE:
                {
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case ITEM_CONTEXT_NOTIFICATION:
                {
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case ITEM_CONTEXT_ALARM:
                {
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Return from the system write-settings screen. If writing is now allowed and a request is
     * pending, the flow resumes at the storage-permission step with the stored sound type and
     * track; if it is still refused, the request is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_SETTINGS:
            {
                if (this.canWriteSettings())
                {
                    if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1)
                    {
                        this.setSoundWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                    }
                }
                else
                {
                    this.pendingRequestCode = -1;
                    this.pendingTrackIndex = -1;
                }

                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the maximum
     * acceptable age. The answer comes as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the
     * second one leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.belrato.dangduttopreggaeskaoffline.Audio542397.PlaylistManager.action.LOAD", null, Audio542397.this, Audio542397_PlaylistManager.class);
        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME", "Audio542397_playlist.json");
        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist is handed over through a static setter before the service starts, because the
     * intent carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.belrato.dangduttopreggaeskaoffline.Audio542397.PlaylistManager.action.SAVE", null, Audio542397.this, Audio542397_PlaylistManager.class);
        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME", "Audio542397_playlist.json");
        Audio542397_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * First gate of the set-as-sound flow, used when the app may not change system settings. It
     * stores the request, explains it in a dialog, and on OK opens the system screen for this
     * package; the reply comes to onActivityResult under REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.belrato.dangduttopreggaeskaoffline");
                        intent.setData(uri);
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Track index from the launching intent, or -1 for none; consumed once by onServiceConnected
     * or refreshList.
     */
    private int autoPlayTrack = -1;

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
    protected String getActivityTitleForAnalytics()
    {
        return getResources().getString(R.string.Audio542397_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Reports the parent as reachable only when themeChecker accepts the "material" style.
     */
    @Override
    protected boolean isParentReachable()
    {
        String style = "material";

        if (themeChecker.isReachable(this, style))
        {
            return true;
        }

        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // Lifecycle callbacks

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The parent class sets the content view through setContentView(), so the view lookups
        // below can find the layout's views.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio542397_activity_title);

        // The controls layout is inflated from a stub. NO_ID keeps the inflated root's own id, so
        // later lookups by R.id.music_controls reach the inflated layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();

            if (inflatedView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons live in the inflated controls, so they are looked up only after inflation; each
        // listener is set only if its view exists in this layout.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(Audio542397.this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(Audio542397.this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null)
        {
            prevButton.setOnClickListener(Audio542397.this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null)
        {
            nextButton.setOnClickListener(Audio542397.this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(Audio542397.this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(Audio542397.this);
        }

        // The recycler view is required: later code calls getAdapter on it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelRes == -1)
        {
            appLabelRes = AppNameProvider.getAppNameResId(this);
        }

        boolean showingDialog = false;

        // Restores what onSaveInstanceState wrote under the same keys.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A saved pending item means an info lookup was in progress, which below forces a
            // fresh playlist load.
            if (pendingItem != null)
            {
                showingDialog = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // A restored title is shown at once, before any playlist or service is ready.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean autoPlayMusic = false;
        Intent intent = getIntent();

        if (intent != null)
        {
            // The intent's track is used only on first creation, so a rotation does not start the
            // same track again.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            autoPlayMusic = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a launch from the notification sets fromNotification, so nothing auto-plays; a
        // plain first launch plays track 0 once ready.
        autoPlayPending = (savedInstanceState == null && autoPlayMusic == false);

        // If the manager is already loading or expanding, no second request is sent; this activity
        // waits for that request's broadcast.
        boolean loadingPlaylist = Audio542397_PlaylistManager.isLoadingOrExpanding(Audio542397.this);

        if (loadingPlaylist == false)
        {
            // Two paths: an expandable playlist goes through the manager service in the
            // background, and a fixed one is built here at once from the resource arrays.
            playlistExpandable = Playlist.isExpandable(Audio542397.this, R.array.Audio542397_track_types, R.array.Audio542397_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Normally a saved playlist up to one day old is accepted; while a track-info
                // dialog is involved, zero age forces a fresh load.
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;

                if (showingTrackInfo || showingDialog)
                {
                    maxAgeMillis = 0;
                }

                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // Built synchronously from the resource arrays with the stored shuffle and repeat
                // modes. refreshList can start auto-play only if the player service is already
                // connected; otherwise onServiceConnected does it.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Audio542397.this);
                builder.path = "Audio542397/playlist_972270_855081_542397";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio542397_track_files, R.array.Audio542397_track_titles, R.array.Audio542397_track_descriptions, R.array.Audio542397_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = Audio542397.this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        }
        else
        {
            // On a fresh start the flags are recomputed; after recreation the restored values are
            // kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio542397_track_types, R.array.Audio542397_track_files);
                needRefreshAction = playlistExpandable;
            }

            boolean expanding = Audio542397_PlaylistManager.isExpanding(Audio542397.this);

            // The menu usually does not exist yet, so this only records that the spinner should
            // start once onCreateOptionsMenu runs.
            if (expanding)
            {
                updateRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentView);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 tells applyColors to take the tint from the toolbar theme.
        applyColors(-1);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(Audio542397.this, container);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Keys here must match the ones onCreate reads back.
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view, so only a dialog that is showing
        // updates it; otherwise the last stored value is kept.
        if (showingTrackInfo && trackInfoView != null)
        {
            final int scrollViewResId = R.id.scrollview;
            View view = trackInfoView.findViewById(scrollViewResId);

            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart()
    {
        // Coming back to an expandable playlist: if the manager's last step was an expansion it
        // runs again, and if it was a save the playlist is reloaded with a one-day age limit;
        // other statuses do nothing.
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.reset();

            PlaylistStatus status = Audio542397_PlaylistManager.getStatus(Audio542397.this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause clears it
        // again.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The scroll position and playback index are stored every time the screen leaves the
        // foreground.
        savePlaybackState();
        configRetained = false;
    }

    @Override
    protected void onStart()
    {
        // The player type preference is refreshed on every start.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(Audio542397.this);

        // bindRequested stops a second bind between this start and the next onStop. Both services
        // are bound together with BIND_AUTO_CREATE, so they are created if not running.
        if (serviceBound == false && bindRequested == false)
        {
            bindRequested = true;
            Intent intent = new Intent("com.belrato.dangduttopreggaeskaoffline.audio.action.START", null, Audio542397.this, AudioService.class);
            // The player type extra is fixed at 0 here.
            intent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE", 0);

            int flags = Context.BIND_AUTO_CREATE;
            bindService(intent, playerConnection, flags);
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, flags);
        }

        if (serviceReceiver == null)
        {
            // Service broadcasts are received through LocalBroadcastManager, so only broadcasts
            // sent inside this app process arrive.
            String bufferingMessage = "com.belrato.dangduttopreggaeskaoffline.broadcast.STATE_CHANGED";
            IntentFilter filter = new IntentFilter(bufferingMessage);

            String streamTitleMessage = "com.belrato.dangduttopreggaeskaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED";
            filter.addAction(streamTitleMessage);

            String positionMessage = "com.belrato.dangduttopreggaeskaoffline.broadcast.POSITION_CHANGED";
            filter.addAction(positionMessage);

            String trackChangedMessage = "com.belrato.dangduttopreggaeskaoffline.broadcast.TRACK_CHANGED";
            filter.addAction(trackChangedMessage);

            String streamErrorMessage = "com.belrato.dangduttopreggaeskaoffline.broadcast.ERROR";
            filter.addAction(streamErrorMessage);

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();

            if (serviceReceiver != null)
            {
                broadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }

        // Ringtone-service results arrive here, but the receiver takes no action on them.
        if (ringtoneReceiver == null)
        {
            String ringdroidMessage = "com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.RINGTONE_SET";
            IntentFilter filter = new IntentFilter(ringdroidMessage);

            String errorMessage = "com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.ERROR";
            filter.addAction(errorMessage);

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Playlist manager results for this screen: loaded, not loaded, saved, expanded and error.
        if (playlistReceiver == null)
        {
            String playlistLoadedMessage = "com.belrato.dangduttopreggaeskaoffline.Audio542397.PlaylistManager.broadcast.PLAYLIST_LOADED";
            IntentFilter filter = new IntentFilter(playlistLoadedMessage);

            String playlistLoadFailedMessage = "com.belrato.dangduttopreggaeskaoffline.Audio542397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
            filter.addAction(playlistLoadFailedMessage);

            String playlistSavedMessage = "com.belrato.dangduttopreggaeskaoffline.Audio542397.PlaylistManager.broadcast.PLAYLIST_SAVED";
            filter.addAction(playlistSavedMessage);

            String playlistExpandedMessage = "com.belrato.dangduttopreggaeskaoffline.Audio542397.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
            filter.addAction(playlistExpandedMessage);

            String errorMessage = "com.belrato.dangduttopreggaeskaoffline.Audio542397.PlaylistManager.broadcast.ERROR";
            filter.addAction(errorMessage);

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before the player has connected, so it shows the idle state unless a service
        // reference is still held from an earlier binding.
        updatePlayerUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is saved on every stop unless the manager is already saving or expanding
        // it.
        if (playlistExpandable)
        {
            boolean playlistSaving = Audio542397_PlaylistManager.isSavingOrExpanding(Audio542397.this);

            if (playlistSaving == false)
            {
                savePlaylist();
            }
        }

        // The sync task holds a reference to this activity, so it is cancelled before the services
        // it reads are unbound.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Any requested binding is released, connected or not. bindRequested resets with it so
        // the next onStart binds again.
        boolean bindingsMade = bindRequested;
        if (serviceBound || bindingsMade)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound || bindingsMade)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (serviceReceiver != null)
        {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulling the cached views makes the next setTrackTitle and updatePlayerUi look them up
        // again. A null seekBar also stops the progress ticks at their next run.
        titleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onDestroy()
    {
        // The lookup is cancelled so its result is not shown after the activity is gone.
        if (trackInfoLoader != null)
        {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }

        pendingItem = null;
        playerService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    // Layout

    @Override
    protected void setContentView()
    {
        // Layout used by this screen; the parent class calls this during creation.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int lightGray)
    {
        // -1 means no swatch was found, and the controls keep their background; the tint is
        // updated either way.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControlsLayout != null)
            {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(lightGray);
    }

    /**
     * Sets the accent and inactive tints and applies them to the controls. With -1 the accent is
     * the toolbar theme's text color (the field is left as it is if the theme is missing);
     * otherwise the argument is used. The inactive tint is derived from the theme and the accent,
     * and equals the accent when no theme resolves. Shuffle and repeat get the inactive tint here;
     * updateShuffleIcon and updateRepeatIcon switch them to the accent when active.
     */
    private void applyColors(int accentColor)
    {
        if (accentColor == -1)
        {
            int toolbarThemeResId = ThemeUtils.resolveResourceId(Audio542397.this, R.attr.toolbar_theme);

            if (toolbarThemeResId != 0)
            {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(Audio542397.this, toolbarThemeResId));
                // The parameter hides the field, so the field is written through the outer
                // reference.
                Audio542397.this.accentColor = accentColor;
            }
        }
        else
        {
            Audio542397.this.accentColor = accentColor;
        }

        inactiveColor = Audio542397.this.accentColor;
        int toolbarThemeResId = ThemeUtils.resolveResourceId(Audio542397.this, R.attr.toolbar_theme);

        if (toolbarThemeResId != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(Audio542397.this, toolbarThemeResId), Audio542397.this.accentColor);
        }

        ImageView playImgView = (ImageView) findViewById(R.id.play);

        if (playImgView != null)
        {
            playImgView.setColorFilter(Audio542397.this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImgView = (ImageView) findViewById(R.id.pause);

        if (pauseImgView != null)
        {
            pauseImgView.setColorFilter(Audio542397.this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView) findViewById(R.id.track_title);

        if (titleTextView != null)
        {
            titleTextView.setTextColor(Audio542397.this.accentColor);
        }

        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);

        if (currentTimeTextView != null)
        {
            currentTimeTextView.setTextColor(Audio542397.this.accentColor);
        }

        ImageView prevImgView = (ImageView) findViewById(R.id.prev);

        if (prevImgView != null)
        {
            prevImgView.setColorFilter(Audio542397.this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImgView = (ImageView) findViewById(R.id.next);

        if (nextImgView != null)
        {
            nextImgView.setColorFilter(Audio542397.this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImgView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleImgView != null)
        {
            shuffleImgView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImgView = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatImgView != null)
        {
            repeatImgView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);

        if (totalTimeTextView != null)
        {
            totalTimeTextView.setTextColor(Audio542397.this.accentColor);
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if (playlist == null)
        {
            return;
        }

        // An out-of-range index gives an empty menu.
        if (playlist.isValidIndex(index) == false)
        {
            return;
        }

        AudioItem item = playlist.getItem(index);

        if (item != null)
        {
            menu.setHeaderTitle(item.title);

            MenuItem trackInfoItem = menu.add(ITEM_CONTEXT_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        final boolean SET_AS_SOUND = true;

        if (SET_AS_SOUND)
        {
            // The ringtone entry appears only on devices that report phone hardware; notification
            // and alarm entries do not depend on it.
            if (ringtoneMenuEnabled && hasTelephony())
            {
                menu.add(ITEM_CONTEXT_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled)
            {
                menu.add(ITEM_CONTEXT_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled)
            {
                menu.add(ITEM_CONTEXT_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
        }

        final boolean SHARE_ITEM = true;

        if (SHARE_ITEM)
        {
            if (shareMenuEnabled)
            {
                menu.add(ITEM_CONTEXT_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int itemId = menuItem.getItemId();

        // Item id -1 cannot be a row index, so such entries are left to the parent.
        if (itemId == -1)
        {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        Intent startIntent = null;

        switch (groupId)
        {
            // Only records the item and shows the progress dialog; onPrepareDialog then starts the
            // actual lookup for pendingItem.
            case ITEM_CONTEXT_TRACK_INFO:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();

                        pendingItem = audioItem;
                        Audio542397.this.showDialog(3);
                    }
                }

                break;
            }

            // Two gates in order: the system write-settings permission (Android 6.0 and later),
            // then storage permission. Example: without write access, OK opens system settings,
            // and onActivityResult then calls setSoundWithPermission with the same type and index.
            case ITEM_CONTEXT_RINGTONE:
            {
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(ITEM_CONTEXT_RINGTONE, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(ITEM_CONTEXT_RINGTONE, itemId);
                    }
                }

                break;
            }

            case ITEM_CONTEXT_NOTIFICATION:
            {
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(ITEM_CONTEXT_NOTIFICATION, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(ITEM_CONTEXT_NOTIFICATION, itemId);
                    }
                }

                break;
            }

            case ITEM_CONTEXT_ALARM:
            {
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(ITEM_CONTEXT_ALARM, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(ITEM_CONTEXT_ALARM, itemId);
                    }
                }

                break;
            }

            // Download-then-play for a cacheable, non-live track. A PLAY intent for the service,
            // carrying the index, playlist id, manager prefix and title, is wrapped in a
            // PendingIntent and given to the cache service to send once the download is done.
            case ITEM_CONTEXT_PLAY_CACHED:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemId);

                    if (item != null && item.isCacheable() && item.type.isLiveStream() == false)
                    {
                        int uniqueRequestCodeId = IdGenerator.next();
                        Playlist activePlaylist = playlist;

                        String streamTitle = item.title;

                        startIntent = new Intent("com.belrato.dangduttopreggaeskaoffline.audio.action.PLAY", null, Audio542397.this, AudioService.class);
                        startIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.TRACK_INDEX", itemId);
                        startIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE", 0);

                        if (activePlaylist != null)
                        {
                            startIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYLIST_ID", activePlaylist.id);
                        }

                        startIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio542397_PlaylistManager.getActionPrefix());

                        if (streamTitle != null && streamTitle.isEmpty() == false)
                        {
                            startIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.TITLE", streamTitle);
                        }

                        String filename = "Audio542397_playlist.json";
                        Intent loadIntent = Audio542397_PlaylistManager.createLoadIntent(Audio542397.this, filename);
                        int flags = 0;
                        // A second generated request code keeps the playlist-load PendingIntent
                        // distinct from the play one; PendingIntents that share a request code and
                        // an equal intent are matched to the same token.
                        int pendingIntentCode = IdGenerator.next();
                        PendingIntent action = PendingIntent.getService(this, pendingIntentCode, loadIntent, flags);
                        startIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYLIST_LOAD_INTENT", action);
                        action = PendingIntent.getService(this, uniqueRequestCodeId, startIntent, flags);

                        if (action != null)
                        {
                            // A bound cache service is called directly; otherwise the same request
                            // is sent as a start intent carrying the URI, the auto-play flag and
                            // the PendingIntent.
                            if (cacheService != null)
                            {
                                boolean streamingOnly = false;
                                boolean autoPlay = true;
                                cacheService.startDownload(item.uri, streamingOnly, autoPlay, action);
                            }
                            else
                            {
                                startIntent = new Intent("com.belrato.dangduttopreggaeskaoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.FROM_URI", item.uri);
                                startIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.AUTOPLAY", true);
                                startIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.AUTOPLAY_INTENT", action);
                                startService(startIntent);
                            }

                            startIntent = null;

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            // When no PendingIntent could be created the user is told and nothing
                            // is downloaded.
                            Toast.makeText(Audio542397.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }

                break;
            }

            // Queues a download without auto-play; live streams and non-cacheable items are
            // skipped silently.
            case ITEM_CONTEXT_DOWNLOAD:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null)
                    {
                        if (audioItem.isCacheable() && audioItem.type.isLiveStream() == false)
                        {
                            if (cacheService != null)
                            {
                                cacheService.queueDownload(audioItem.uri);
                            }
                            else
                            {
                                startIntent = new Intent("com.belrato.dangduttopreggaeskaoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.FROM_URI", audioItem.uri);
                                startIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.AUTOPLAY", false);
                                startService(startIntent);
                            }

                            startIntent = null;
                        }
                    }
                }

                break;
            }

            // Cancelling needs a bound cache service; without one this does nothing.
            case ITEM_CONTEXT_DOWNLOAD_CANCEL:
            {
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;
            }

            // Deletes the cached copy, directly or through a start intent to the cache service.
            case ITEM_CONTEXT_DOWNLOAD_DELETE_SONG:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                        else
                        {
                            startIntent = new Intent("com.belrato.dangduttopreggaeskaoffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.FROM_URI", audioItem.uri);
                            startService(startIntent);
                        }

                        startIntent = null;
                    }
                }

                break;
            }

            // Both stream entries simply start playback of the chosen row.
            case ITEM_CONTEXT_STREAM_PLAY:
            case ITEM_CONTEXT_STREAM_CLOUD:
            {
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pausing acts only when the service holds this playlist and the chosen row is its
            // current track; other rows are ignored.
            case ITEM_CONTEXT_STREAM_PAUSE:
            {
                if (playerService != null && playlist != null)
                {
                    Playlist activePlaylist = playlist;

                    boolean playing = isPlayingCurrent();

                    if (playing && activePlaylist.isCurrentIndex(itemId))
                    {
                        playerService.startPosition = 0;
                        final boolean AUTO_START = false;
                        playerService.setAutoStart(AUTO_START);
                        String pauseAction = playerService.getPauseAction();
                        startIntent = new Intent(pauseAction, null, this, playerService.getClass());
                        startService(startIntent);
                    }
                }

                break;
            }

            case ITEM_CONTEXT_STREAM_STOP:
            {
                if (playerService != null && playlist != null)
                {
                    Playlist activePlaylist = playlist;

                    boolean playing = isPlayingCurrent();

                    if (playing && activePlaylist.isCurrentIndex(itemId))
                    {
                        playerService.startPosition = 0;
                        final boolean AUTO_START = false;
                        playerService.setAutoStart(AUTO_START);
                        String stopAction = playerService.getStopAction();
                        startIntent = new Intent(stopAction, null, this, playerService.getClass());
                        startService(startIntent);
                    }
                }

                break;
            }

            // Resets a track to its start. For the current track of this playlist the player seeks
            // to 0 and the cached progress is reset as well; for any other track only the cached
            // progress is reset, which needs the cache service. The list is redrawn only when
            // something was reset.
            case ITEM_CONTEXT_STREAM_RESET:
            {
                if (playerService != null && playlist != null)
                {
                    Playlist activePlaylist = playlist;

                    boolean canSeekTo = false;
                    boolean playing = isPlayingCurrent();

                    if (playing && activePlaylist.isCurrentIndex(itemId))
                    {
                        playerService.startPosition = 0;
                        final boolean AUTO_START = false;
                        playerService.setAutoStart(AUTO_START);

                        final int SEEK_TO_START = 0;
                        playerService.seekTo(SEEK_TO_START);

                        if (cacheService != null)
                        {
                            cacheService.setProgress2(playlist.getUri(itemId), 0);
                        }

                        canSeekTo = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress2(playlist.getUri(itemId), 0);
                        canSeekTo = true;
                    }

                    if (canSeekTo)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            // Shares a text line for the chosen track; when describeTrack gives nothing, a generic
            // line with the app name is used.
            case ITEM_CONTEXT_SHARE:
            {
                if (shareMenuEnabled)
                {
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(itemId);

                        if (track != null)
                        {
                            String status = describeTrack(track);

                            if (status.length() == 0)
                            {
                                status = getString(R.string.listening_to, AppNameProvider.getAppName(Audio542397.this, appLabelRes));
                            }

                            startIntent = new Intent(android.content.Intent.ACTION_SEND);
                            startIntent.setType("text/plain");
                            startIntent.putExtra(android.content.Intent.EXTRA_TEXT, status);
                        }
                        else
                        {
                            int message = R.string.error_could_not_get_selected_item;
                            Toast.makeText(Audio542397.this, message, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        int message = R.string.error_no_playlist;
                        Toast.makeText(Audio542397.this, message, Toast.LENGTH_LONG).show();
                    }

                    if (startIntent != null)
                    {
                        startActivity(startIntent);
                        startIntent = null;
                    }
                }

                break;
            }

            default:
            {
                return super.onContextItemSelected(menuItem);
            }
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        final boolean HANDLE_SUPPORT_VERSION = false;
        // The share action is always pinned to the toolbar when enabled, and removed otherwise.
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                int actionVisibility = MenuItem.SHOW_AS_ACTION_ALWAYS;
                shareItem.setShowAsAction(actionVisibility);

                if (shareItem != null)
                {
                    actionVisibility = MenuItem.SHOW_AS_ACTION_ALWAYS;
                    shareItem.setShowAsAction(actionVisibility);

                    int resId = R.drawable.ic_share_black_24dp;
                    shareItem.setIcon(resId);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // When expansion started before the menu existed, startProgressWhenReady makes the spinner
        // start now.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                updateRefreshProgress();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean result = super.onCreateOptionsMenu(menuInflater, menu, HANDLE_SUPPORT_VERSION);

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        // Entries that leave consumed false go to the parent, and its result is returned; the
        // shuffle entries do this even though they are handled here.
        boolean consumed = false;

        int id = menuItem.getItemId();

        switch (id)
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(Audio542397.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            }

            // Share text prefers the service's now-playing text, skipping the no_track
            // placeholder, and adds the current item's URI when it can be shared. Without a
            // prepared player it describes the playlist's current item, and the app-name line is
            // the last fallback.
            case R.id.share:
            {
                AudioItem item = null;
                String status = "";

                if (playerService != null && playerService.isPrepared())
                {
                    String nowPlaying = playerService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        status = getString(R.string.listening_to, nowPlaying);
                    }

                    item = playerService.getCurrentItem();

                    if (item != null && item.hasShareableUri())
                    {
                        if (status.length() > 0)
                        {
                            status = status + " ";
                        }

                        status = status + item.uri;
                    }
                }
                else if (playlist != null)
                {
                    // -1 means the playlist has no current track, so nothing is described.
                    final int NONE = -1;

                    if (playlist.getCurrentIndex() != NONE)
                    {
                        item = playlist.getCurrentItem();
                        status = describeTrack(item);
                    }
                }

                if (status.length() == 0)
                {
                    status = getString(R.string.listening_to, AppNameProvider.getAppName(Audio542397.this, appLabelRes));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, status);
                startActivity(shareIntent);

                consumed = true;

                break;
            }

            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }

            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    consumed = true;
                }

                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    consumed = true;
                }

                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    consumed = true;
                }

                break;
            }

            case R.id.stop:
            {
                if (playerService != null)
                {
                    String stopAction = playerService.getStopAction();
                    Intent intent = new Intent(stopAction, null, this, playerService.getClass());
                    startService(intent);
                }

                consumed = true;

                break;
            }

            // Saves the list position before rebuilding, so the rebuilt list can return to it.
            case R.id.refresh:
            {
                savePlaybackState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            }
        }

        if (!consumed)
        {
            if (super.onOptionsItemSelected(menuItem))
            {
                return true;
            }
        }

        return consumed;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entry that matches the stored shuffle mode; any mode other than
        // SEQUENTIAL checks "on".
        MenuItem shuffleModeOption = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeOption != null)
        {
            SubMenu subMenu = shuffleModeOption.getSubMenu();

            if (subMenu != null)
            {
                Playlist.ShuffleMode currentMode = getShuffleMode();
                int id = R.id.shuffle_mode_off;

                if (currentMode != Playlist.ShuffleMode.SEQUENTIAL)
                {
                    id = R.id.shuffle_mode_on;
                }

                MenuItem item = subMenu.findItem(id);

                if (item != null)
                {
                    boolean checked = true;
                    item.setChecked(checked);
                }
            }
        }

        MenuItem repeatModeOption = menu.findItem(R.id.repeat_mode);

        if (repeatModeOption != null)
        {
            SubMenu subMenu = repeatModeOption.getSubMenu();

            if (subMenu != null)
            {
                // Repeat entries: OFF is the default, and ONE_TRACK and ALL_TRACKS select their
                // own entries.
                Playlist.RepeatMode currentMode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (currentMode)
                {
                    case ONE_TRACK:
                    {
                        id = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                }

                MenuItem item = subMenu.findItem(id);

                if (item != null)
                {
                    boolean checked = true;
                    item.setChecked(checked);
                }
            }
        }

        boolean menuCreated = super.onPrepareOptionsMenu(menu);

        return menuCreated;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(Audio542397.this);
                final int layoutResId = R.layout.audio_track_info;
                ViewGroup root = null;
                // No parent is passed, because the dialog supplies the window the view is placed
                // in.
                trackInfoView = inflater.inflate(layoutResId, root);

                AlertDialog.Builder builder = new AlertDialog.Builder(Audio542397.this);
                builder.setCancelable(true);
                builder.setView(trackInfoView);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                };

                // OK and cancel both clear showingTrackInfo, so a later save does not restore a
                // closed dialog.
                builder.setPositiveButton(android.R.string.ok, listener);

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                };

                builder.setOnCancelListener(cancelListener);
                return builder.create();
            }

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(Audio542397.this);
                int messageId = R.string.getting_track_info;
                progressDialog.setMessage(getString(messageId));
                progressDialog.setIndeterminate(true);

                DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the lookup, forgets the item and removes the dialog; if
                        // no task is running, the dialog is only cancelled.
                        if (trackInfoLoader != null)
                        {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingItem = null;
                            Audio542397.this.removeDialog(3);
                        }
                    }
                };

                progressDialog.setOnCancelListener(listener);
                return progressDialog;
            }
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
            {
                // Each section below follows one rule: non-empty text shows the heading, divider
                // and text, and null or empty text hides all three. showTrackInfo sets artist,
                // album and year to empty, so those sections are hidden after it.
                if (showingTrackInfo && trackInfoView != null)
                {
                    final int titleResId = R.id.title_text;
                    TextView textView = (TextView) trackInfoView.findViewById(titleResId);

                    if (textView != null)
                    {
                        // With no title text, a placeholder string is shown.
                        String title = getString(R.string.track_has_no_title);

                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            title = trackInfoTitle;
                        }

                        textView.setText(title);
                    }

                    final int artistHeadResId = R.id.artist_heading;
                    final int artistLineResId = R.id.artist_line;
                    final int artistTextResId = R.id.artist_text;
                    View artistHeadView = trackInfoView.findViewById(artistHeadResId);
                    View artistLineView = trackInfoView.findViewById(artistLineResId);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(artistTextResId);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeadView != null)
                        {
                            artistHeadView.setVisibility(View.VISIBLE);
                        }

                        if (artistLineView != null)
                        {
                            artistLineView.setVisibility(View.VISIBLE);
                        }

                        if (artistTextView != null)
                        {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeadView != null)
                        {
                            artistHeadView.setVisibility(View.GONE);
                        }

                        if (artistLineView != null)
                        {
                            artistLineView.setVisibility(View.GONE);
                        }

                        if (artistTextView != null)
                        {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    final int albumHeadResId = R.id.album_heading;
                    final int albumLineResId = R.id.album_line;
                    final int albumTextResId = R.id.album_text;
                    View albumHeadView = trackInfoView.findViewById(albumHeadResId);
                    View albumLineView = trackInfoView.findViewById(albumLineResId);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(albumTextResId);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeadView != null)
                        {
                            albumHeadView.setVisibility(View.VISIBLE);
                        }

                        if (albumLineView != null)
                        {
                            albumLineView.setVisibility(View.VISIBLE);
                        }

                        if (albumTextView != null)
                        {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeadView != null)
                        {
                            albumHeadView.setVisibility(View.GONE);
                        }

                        if (albumLineView != null)
                        {
                            albumLineView.setVisibility(View.GONE);
                        }

                        if (albumTextView != null)
                        {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    final int yearHeadResId = R.id.year_heading;
                    final int yearLineResId = R.id.year_line;
                    final int yearTextResId = R.id.year_text;
                    View yearHeadView = trackInfoView.findViewById(yearHeadResId);
                    View yearLineView = trackInfoView.findViewById(yearLineResId);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(yearTextResId);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeadView != null)
                        {
                            yearHeadView.setVisibility(View.VISIBLE);
                        }

                        if (yearLineView != null)
                        {
                            yearLineView.setVisibility(View.VISIBLE);
                        }

                        if (yearTextView != null)
                        {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeadView != null)
                        {
                            yearHeadView.setVisibility(View.GONE);
                        }

                        if (yearLineView != null)
                        {
                            yearLineView.setVisibility(View.GONE);
                        }

                        if (yearTextView != null)
                        {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    final int shoutcastHeadResId = R.id.shoutcast_heading;
                    final int shoutcastLineResId = R.id.shoutcast_line;
                    final int shoutcastTextResId = R.id.shoutcast_text;
                    View shoutcastHeadView = trackInfoView.findViewById(shoutcastHeadResId);
                    View shoutcastLineView = trackInfoView.findViewById(shoutcastLineResId);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(shoutcastTextResId);

                    // The stream section shows the status and listener lines built in
                    // showTrackInfo.
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeadView != null)
                        {
                            shoutcastHeadView.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLineView != null)
                        {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastTextView != null)
                        {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeadView != null)
                        {
                            shoutcastHeadView.setVisibility(View.GONE);
                        }

                        if (shoutcastLineView != null)
                        {
                            shoutcastLineView.setVisibility(View.GONE);
                        }

                        if (shoutcastTextView != null)
                        {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    final int descriptionHeadResId = R.id.description_heading;
                    final int descriptionLineResId = R.id.description_line;
                    final int descriptionTextResId = R.id.description_text;
                    View descriptionHeadView = trackInfoView.findViewById(descriptionHeadResId);
                    View descriptionLineView = trackInfoView.findViewById(descriptionLineResId);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(descriptionTextResId);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeadView != null)
                        {
                            descriptionHeadView.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLineView != null)
                        {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }

                        if (descriptionTextView != null)
                        {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            final int scrollViewResId = R.id.scrollview;
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(scrollViewResId);

                            // The scroll is posted so it runs after layout, when the content
                            // height is known. It is reapplied only when a description exists.
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeadView != null)
                        {
                            descriptionHeadView.setVisibility(View.GONE);
                        }

                        if (descriptionLineView != null)
                        {
                            descriptionLineView.setVisibility(View.GONE);
                        }

                        if (descriptionTextView != null)
                        {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }

            case 3:
            {
                // Starts the info lookup for pendingItem. Live streams are fetched only when
                // isNewHtml reports a new address; otherwise empty metadata is shown at once.
                // Other tracks are read from the app's assets or from their address, and each task
                // reports through a callback bound to this activity and item.
                if (pendingItem != null)
                {
                    String uri = pendingItem.uri;

                    if (pendingItem.type.isLiveStream())
                    {
                        if (isNewHtml(uri))
                        {
                            AudioItem trackItem = pendingItem;

                            pendingItem = trackItem;
                            MetadataTask.DownloadListener listener = new TrackInfoLoadListener(this, trackItem);
                            MetadataTask task = new MetadataTask(listener);
                            trackInfoLoader = task;
                            task.execute(new String[]{uri});
                        }
                        else
                        {
                            showTrackInfo(pendingItem, TrackMetadata.empty());
                        }
                    }
                    else
                    {
                        AudioItem trackItem = pendingItem;
                        pendingItem = trackItem;
                        TrackInfoCallback listener = new TrackInfoReadyCallback(this, trackItem);

                        if (pendingItem.isAsset())
                        {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            trackInfoLoader = task;

                            try
                            {
                                AssetManager assets = Audio542397.this.getAssets();
                                String filePath = uri;
                                // Assets live under the playlist folder when it is set; example:
                                // folder "music" and uri "a.mp3" open "music/a.mp3".
                                String collectionFolder = playlist != null ? playlist.folder : null;

                                if (collectionFolder != null && !"".equals(collectionFolder))
                                {
                                    filePath = collectionFolder + "/" + filePath;
                                }

                                AssetFileDescriptor fd = assets.openFd(filePath);
                                task.execute(new AssetFileDescriptor[]{fd});
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                trackInfoLoader = null;
                                pendingItem = null;

                                if (handler != null)
                                {
                                    handler.post(new TrackInfoFallbackTask(this, trackItem));
                                }
                            }
                        }
                        else
                        {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoLoader = task;
                            task.execute(new String[]{uri});
                        }
                    }
                }
                else
                {
                    // With no pending item there is nothing to look up. The progress dialog is
                    // removed in a posted runnable after this call returns, and the failure reported.
                    if (handler != null)
                    {
                        handler.post(new TrackInfoErrorTask(this));
                    }
                }

                break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case ITEM_CONTEXT_RINGTONE:
            {
                boolean permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

                if (permissionGranted)
                {
                    final boolean ASSIGN_RINGTONE = true;

                    if (ASSIGN_RINGTONE)
                    {
                        int requestedTrackIndex = pendingTrackIndex;
                        setAsSound(requestedTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
            }

            case ITEM_CONTEXT_NOTIFICATION:
            {
                boolean permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

                if (permissionGranted)
                {
                    final boolean ASSIGN_NOTIFICATION_SOUND = true;

                    if (ASSIGN_NOTIFICATION_SOUND)
                    {
                        int requestedTrackIndex = pendingTrackIndex;
                        setAsSound(requestedTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;
            }

            case ITEM_CONTEXT_ALARM:
            {
                boolean permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

                if (permissionGranted)
                {
                    final boolean ASSIGN_ALARM_SOUND = true;

                    if (ASSIGN_ALARM_SOUND)
                    {
                        int requestedTrackIndex = pendingTrackIndex;
                        setAsSound(requestedTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void setTrackTitle(String title)
    {
        // The text is stored before any view exists, so it is still saved and restored if the
        // title view is not found.
        statusText = title;

        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String currentTime)
    {
        // Looked up once and reused; onStop does not reset this reference.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Sets a playlist track as ringtone, notification or alarm sound. Checks run in order:
     * external storage mounted, playlist present, index valid, track not a live stream, and for
     * ringtones a phone radio. Only then does SetRingtoneService get the item, the playlist folder
     * and the type; each failed check shows its own toast.
     */
    private void setAsSound(int selectedIndex, int type)
    {
        String extstorage = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(extstorage))
        {
            if (playlist != null)
            {
                AudioItem selectedItem = null;

                if (playlist.isValidIndex(selectedIndex))
                {
                    selectedItem = playlist.getItem(selectedIndex);
                }

                if (selectedItem != null)
                {
                    if (selectedItem.type.isLiveStream() == false)
                    {
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else
                        {
                            final int toastMessage = R.string.unable_to_set_ringtone_on_wifi;
                            final int duration = Toast.LENGTH_LONG;
                            Toast.makeText(Audio542397.this, toastMessage, duration).show();
                        }
                    }
                    else
                    {
                        final int message = R.string.unable_to_set_live_stream;
                        String typeDescription = getSoundTypeName(type);
                        final int duration = Toast.LENGTH_LONG;
                        Toast.makeText(Audio542397.this, getString(message, typeDescription), duration).show();
                    }
                }
                else
                {
                    final int message = R.string.error_could_not_get_selected_item;
                    final int duration = Toast.LENGTH_LONG;
                    Toast.makeText(Audio542397.this, message, duration).show();
                }
            }
            else
            {
                final int message = R.string.error_no_playlist;
                final int duration = Toast.LENGTH_LONG;
                Toast.makeText(Audio542397.this, message, duration).show();
            }
        }
        else
        {
            final int message = R.string.unable_to_set_no_external_storage;
            String typeDescription = getSoundTypeName(type);
            final int duration = Toast.LENGTH_LONG;
            Toast.makeText(Audio542397.this, getString(message, typeDescription), duration).show();
        }
    }

    /**
     * Turns a RingtoneManager type into a display name. Only the three sound types are accepted,
     * and anything else throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        int message = R.string.ringtone;
        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
            {
                message = R.string.alarm_sound;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                message = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_RINGTONE:
            {
                message = R.string.ringtone;
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: "+type);
            }
        }
        
        return getString(message);
    }

    /**
     * Applies a shuffle mode to both the activity's list and the service's list, then stores the
     * mode name in the preferences. The service list is shuffled only if its order differs from
     * the just-shuffled activity list; when both are the same instance, as after
     * onServiceConnected adopted it, it is not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        Playlist activePlaylist = playlist;

        if (activePlaylist != null)
        {
            activePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                activePlaylist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (playerService != null)
        {
            servicePlaylist = playerService.getPlaylist();
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean alreadyShuffled = false;

                if (activePlaylist != null)
                {
                    alreadyShuffled = servicePlaylist.hasSameOrder(activePlaylist);
                }

                if (!alreadyShuffled)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor styleEditor = prefs.edit();

            if (styleEditor != null)
            {
                String shuffleModeName = shuffleMode.name();
                styleEditor.putString("PLAYLIST_MODE", shuffleModeName);
                // commit writes synchronously, so the next getShuffleMode reads the new value.
                boolean saved = styleEditor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode on the service and the playlist, updates the icon and stores the mode
     * name; the message, if any, is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (playerService != null)
        {
            playerService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor styleEditor = prefs.edit();

            if (styleEditor != null)
            {
                String repeatModeName = repeatMode.name();
                styleEditor.putString("REPEAT_MODE", repeatModeName);
                boolean saved = styleEditor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private static String getEventName()
    {
        // Always "audio_event".
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * True when a player service is held and its playlist isSameAs this one, whether that service
     * is playing, paused or stopped. Other code uses it to decide whether playback events and
     * controls concern this screen.
     */
    private boolean isPlayingCurrent()
    {
        boolean playing = false;

        if (playerService != null)
        {
            if (playlist != null)
            {
                Playlist servicePlaylist = playerService.getPlaylist();

                if (playlist.isSameAs(servicePlaylist))
                {
                    playing = true;
                }
            }
        }

        return playing;
    }

    private void startBlinking()
    {
        if (blinkController != null)
        {
            blinkController.start();
        }
    }

    private void stopBlinking()
    {
        // The blinker is stopped only once the time view has been looked up, and the view is then
        // left visible.
        if (blinkController != null && currentTimeView != null)
        {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayControls(boolean playing)
    {
        // The pause button replaces play only while playing and only when the service holds this
        // playlist.
        boolean showPause = playing;

        if (showPause)
        {
            showPause = isPlayingCurrent();
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onItemClick(int index)
    {
        // Negative indexes, for example from a row that is no longer bound, are ignored.
        if (index < 0)
        {
            return;
        }

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View caller)
    {
        if (caller == null)
        {
            return;
        }

        final int buttonPlay = R.id.play;
        final int buttonPause = R.id.pause;
        final int buttonStop = R.id.stop;
        final int buttonPrevious = R.id.prev;
        final int buttonNext = R.id.next;
        final int indicatorShuffle = R.id.indicator_shuffle;
        final int indicatorRepeat = R.id.indicator_repeat;
        int callerId = caller.getId();

        switch (callerId)
        {
            case buttonPlay:
            {
                if (playerService != null)
                {
                    playerService.setPlaylist(playlist);
                    playerService.startPosition = 0;
                    Intent intent = new Intent(playerService.getPlayAction(), null, Audio542397.this, playerService.getClass());
                    int currentIndex = 0;

                    if (playlist != null)
                    {
                        currentIndex = playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }

                break;
            }

            case buttonPause:
            {
                if (playerService != null)
                {
                    String pauseAction = playerService.getPauseAction();
                    Intent intent = new Intent(pauseAction, null, this, playerService.getClass());
                    startService(intent);
                }

                break;
            }

            case buttonStop:
            {
                if (playerService != null)
                {
                    String stopAction = playerService.getStopAction();
                    Intent intent = new Intent(stopAction, null, this, playerService.getClass());
                    startService(intent);
                }

                break;
            }

            case buttonPrevious:
            {
                if (isPlayingCurrent())
                {
                    String prevAction = playerService.getPrevAction();
                    Intent intent = new Intent(prevAction, null, this, playerService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Audio542397.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                break;
            }

            case buttonNext:
            {
                if (isPlayingCurrent())
                {
                    String nextAction = playerService.getNextAction();
                    Intent intent = new Intent(nextAction, null, this, playerService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    Playlist.AdvanceReason reason = Playlist.AdvanceReason.MANUAL;
                    playlist.advance(reason);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Audio542397.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                break;
            }

            case indicatorShuffle:
            {
                // Any mode that is not SEQUENTIAL is treated as shuffled and switched off.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                switch (shuffleMode)
                {
                    case SEQUENTIAL:
                    {
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        String message = getString(R.string.audio_shuffle_is_on);
                        setShuffleMode(shuffleMode, message);
                        break;
                    }

                    case SHUFFLE:
                    default:
                    {
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        String message = getString(R.string.audio_shuffle_is_off);
                        setShuffleMode(shuffleMode, message);
                        break;
                    }
                }

                break;
            }

            case indicatorRepeat:
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode)
                {
                    case OFF:
                    {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        final String message = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, message);
                        break;
                    }

                    case ONE_TRACK:
                    {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        final String message = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, message);
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        repeatMode = Playlist.RepeatMode.OFF;
                        String message = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, message);
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                break;
            }
        }
    }

    /**
     * Builds share text for an item. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)", then a space and the URI if shareable, all wrapped in the
     * listening_to format. Without a title, the URI alone is used. An empty result stays "" so
     * callers can fall back.
     */
    private String describeTrack(AudioItem item)
    {
        String description = "";

        if (item != null)
        {
            String title = item.title;

            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear)
                {
                    description = title + " (";

                    if (hasArtist)
                    {
                        description = description + artist;

                        if (hasAlbum)
                        {
                            description = description + ", " + album;
                        }

                        if (hasYear)
                        {
                            description = description + ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        description = description + album;

                        if (hasYear)
                        {
                            description = description + ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        description = description + year;
                    }

                    description = description + ")";
                }
                else
                {
                    description = title;
                }

                if (item.hasShareableUri())
                {
                    if (description.length() > 0)
                    {
                        description = description + " ";
                    }

                    description = description + item.uri;
                }
            }
            else
            {
                String url = item.uri;

                if (url != null && url.length() > 0)
                {
                    description = item.uri;
                }
            }
        }

        description = description.length() == 0 ? "" : getString(R.string.listening_to, description);

        return description;
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button constant; back
     * or outside taps go to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(Audio542397.this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Named preference file for shuffle and repeat modes. The list position and playback state go
     * to getPreferences(0) instead, which is a separate store.
     */
    private SharedPreferences getPrefs()
    {
        Context context = Audio542397.this;
        String prefsName = "com.belrato.dangduttopreggaeskaoffline.AudioActivity";
        int mode = Context.MODE_PRIVATE;
        SharedPreferences prefs = context.getSharedPreferences(prefsName, mode);

        return prefs;
    }

    /**
     * Reads the stored mode with SEQUENTIAL as the default; valueOf throws for a name that is not
     * a ShuffleMode. The playlist, service and SEQUENTIAL fallbacks are used only when no value
     * was read.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (playerService != null)
            {
                shuffleMode = playerService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * SEQUENTIAL sets the shuffle drawable with the inactive tint. SHUFFLE keeps the current
     * drawable and applies the accent tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            int colorToSet;

            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleButton.setImageDrawable(drawable);
                    colorToSet = inactiveColor;
                    break;
                }

                case SHUFFLE:
                {
                    colorToSet = accentColor;
                    break;
                }

                default:
                {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleButton.setImageDrawable(drawable);
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            shuffleButton.setColorFilter(colorToSet, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same lookup as getShuffleMode, for the repeat mode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (playerService != null)
            {
                repeatMode = playerService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain one, both with the accent
     * tint. OFF, or any other mode, shows the plain drawable with the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatImgView = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatImgView != null)
        {
            switch (repeatMode)
            {
                case ONE_TRACK:
                {
                    int resId = R.drawable.ic_repeat_one_black_24dp;
                    Drawable drawable = getResources().getDrawable(resId);
                    repeatImgView.setImageDrawable(drawable);
                    repeatImgView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS:
                {
                    int resId = R.drawable.ic_repeat_black_24dp;
                    Drawable drawable = getResources().getDrawable(resId);
                    repeatImgView.setImageDrawable(drawable);
                    int colorToSet = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatImgView.setColorFilter(colorToSet);
                    // setColorFilter replaces any earlier filter, so this accent tint is the one
                    // shown.
                    repeatImgView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case OFF:
                default:
                {
                    int resId = R.drawable.ic_repeat_black_24dp;
                    Drawable drawable = getResources().getDrawable(resId);
                    repeatImgView.setImageDrawable(drawable);
                    repeatImgView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Shows a lookup result. The lookup state is cleared at once, and the rest is posted to the
     * main thread. There the progress dialog is removed, the title and stream property lines are
     * built, the info fields are set, and the info dialog is shown. Example: with empty metadata,
     * only the item's title and description are filled, and the stream section stays hidden.
     */
    void showTrackInfo(AudioItem audioItem, TrackMetadata metadata)
    {
        trackInfoLoader = null;
        pendingItem = null;

        if (handler != null)
        {
            final AudioItem errorItem = audioItem;
            final TrackMetadata trackInfo = metadata;
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Audio542397.this.removeDialog(3);

                    String description = "";
                    String propertyList = "";
                    String separator = System.getProperty("line.separator");

                    // The check is by reference against the value TrackMetadata.empty() returns,
                    // as well as against null.
                    if (trackInfo != null && trackInfo != TrackMetadata.empty())
                    {
                        int trackDescriptionLength = trackInfo.getSongTitle().length();
                        boolean hasDescription = trackDescriptionLength > 0;

                        description = errorItem.title;

                        if (hasDescription)
                        {
                            // When the metadata has a song title, it follows the item title after
                            // a blank line.
                            description = description + separator + separator + trackInfo.getSongTitle();
                        }

                        boolean useSeparator = false;
                        String propertyFormat;

                        int status = R.string.metadata_status_offline;

                        // Any non-zero status counts as online.
                        if (trackInfo.status != 0)
                        {
                            status = R.string.metadata_status_online;
                        }

                        propertyFormat = getString(status);

                        // Property lines in order: status, current and unique listeners, peak,
                        // maximum, bitrate; each is joined with the platform line separator.
                        propertyList = propertyList + propertyFormat;
                        useSeparator = true;

                        propertyFormat = getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);

                        if (useSeparator)
                        {
                            propertyList = propertyList + separator;
                        }

                        propertyList = propertyList + propertyFormat;
                        useSeparator = true;

                        propertyFormat = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);

                        if (useSeparator)
                        {
                            propertyList = propertyList + separator;
                        }

                        propertyList = propertyList + propertyFormat;
                        useSeparator = true;

                        propertyFormat = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);

                        if (useSeparator)
                        {
                            propertyList = propertyList + separator;
                        }

                        propertyList = propertyList + propertyFormat;
                        useSeparator = true;

                        propertyFormat = getString(R.string.metadata_bitrate, trackInfo.bitrate);

                        if (useSeparator)
                        {
                            propertyList = propertyList + separator;
                        }

                        propertyList = propertyList + propertyFormat;
                        useSeparator = true;
                    }
                    else
                    {
                        description = errorItem.title;
                    }

                    trackInfoTitle = description;
                    trackInfoShoutcast = propertyList;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // Artist, album and year are emptied, so only the title, stream and
                    // description sections can show.
                    trackInfoDescription = errorItem.description;

                    final int TOP_OF_SCROLL_VIEW = 0;
                    // Each new result opens at the top, not at a previous track's scroll offset.
                    trackInfoScrollY = TOP_OF_SCROLL_VIEW;

                    showingTrackInfo = true;
                    Audio542397.this.showDialog(2);
                    isNewHtml(errorItem.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null uri that differs from lastHtml; a null uri gives false, so no
     * stream lookup starts.
     */
    private boolean isNewHtml(String lastUri)
    {
        boolean newHtml = false;

        if (lastUri != null)
        {
            if (!lastUri.equals(lastHtml))
            {
                newHtml = true;
            }
        }

        return newHtml;
    }

    /**
     * Progress tick. It reads the player position into the seek bar and time text, and reschedules
     * itself after 1000 ms while the player is playing. The chain ends once playback stops or
     * onStop clears seekBar. A -1 position shows "0:00", and the seek bar clamps the negative
     * progress to zero.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (playerService != null)
            {
                if (seekBar != null)
                {
                    int duration = playerService.getPosition();

                    if (duration != -1)
                    {
                        seekBar.setProgress(duration);
                        setCurrentTime(TimeFormatter.format(duration));
                    }
                    else
                    {
                        seekBar.setProgress(duration);
                        setCurrentTime("0:00");
                    }

                    if (playerService.isPlaying())
                    {
                        int delay = 1000;
                        seekBar.postDelayed(progressRunnable, delay);
                    }
                }
            }
        }
    };

    /**
     * Redraws the player area. When a service holding this playlist exists, the seek bar is
     * enabled, its maximum, position and times come from the prepared player, ticks start while
     * playing, and a seek listener is attached. Otherwise everything returns to the idle state.
     * The seek bar is looked up again on each call.
     */
    private void updatePlayerUi()
    {
        int titleResId = R.string.no_track;
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (playerService != null && isPlayingCurrent())
            {
                seekBar.setEnabled(true);

                String titleToShow = "";

                if (playerService.isPrepared())
                {
                    seekBar.setMax(playerService.getDuration());
                    titleToShow = "";

                    // The service's text replaces the title only when no title is held yet, or
                    // when it shows the no_track placeholder; playTrack clears titleView so a new
                    // track takes this path.
                    if (titleView == null || statusText == null || statusText.equals(getString(titleResId)))
                    {
                        titleToShow = playerService.getNowPlayingText();
                        setTrackTitle(titleToShow);
                    }

                    String currentPosition = "";
                    int position = playerService.getPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        currentPosition = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        currentPosition = "0:00";
                    }

                    setCurrentTime(currentPosition);

                    String totalTimeNow = "";
                    int duration = playerService.getDuration();

                    if (duration != -1)
                    {
                        totalTimeNow = TimeFormatter.format(duration);
                    }
                    else
                    {
                        totalTimeNow = "0:00";
                    }

                    setTotalTime(totalTimeNow);

                    // Keep the progress display updating while playing.
                    if (playerService.isPlaying())
                    {
                        int delay = 1000;
                        seekBar.postDelayed(progressRunnable, delay);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user-initiated changes seek the player.

                        if (fromUser)
                        {
                            // The player seeks only when it holds this playlist, but the time text
                            // follows the thumb in either case.
                            if (playerService != null)
                            {
                                if (isPlayingCurrent())
                                {
                                    playerService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayControls(playerService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayControls(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(titleResId));
                stopBlinking();

                // Idle state also redraws the rows so none keeps a playing marker.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Rebuilds the playlist through the manager service. A base playlist with the stored modes is
     * handed over through the static setter, the intent carries the resource array ids and the
     * file name, and the manager is told to save after expanding. The result arrives as
     * PLAYLIST_EXPANDED; the refresh spinner shows until then.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.belrato.dangduttopreggaeskaoffline.Audio542397.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio542397_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Audio542397.this);
        builder.path = "Audio542397/playlist_972270_855081_542397";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = Audio542397.this.getClass().getName();
        Playlist playlist = builder.build();
        Audio542397_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio542397_track_files);
        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio542397_track_titles);
        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio542397_track_descriptions);
        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio542397_track_types);
        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME", "Audio542397_playlist.json");
        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshProgress();
    }

    /**
     * Shows the current playlist, creating the adapter the first time and swapping its list later,
     * then scrolls to the row saved by savePlaybackState. Pending auto-play runs only if the
     * service is stopped, or paused on a different playlist; example: paused on this same
     * playlist, nothing starts, but the flags are still cleared.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            int itemLayoutId = R.layout.audio_list_row_audio542397;

            recyclerView.setAdapter(new PlaylistAdapter(Audio542397.this, Audio542397.this, Audio542397.this, playlist, itemLayoutId));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        final int PRIVATE = 0;

        SharedPreferences prefs = getPreferences(PRIVATE);

        if (prefs != null)
        {
            final String KEY = "listIndex";
            final int DEFAULT = 0;
            int restoredIndex = prefs.getInt(KEY, DEFAULT);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(restoredIndex);
            }
        }

        if (playlist != null && playerService != null)
        {
            if (autoPlayTrack >= 0)
            {
                Playlist servicePlaylist = playerService.getPlaylist();
                boolean isCurrentPlaylist = playlist.isSameAs(servicePlaylist);

                if (playerService.isStopped() || (playerService.isPaused() && isCurrentPlaylist == false))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                Playlist servicePlaylist = playerService.getPlaylist();
                boolean isCurrentPlaylist = playlist.isSameAs(servicePlaylist);

                if (playerService.isStopped() || (playerService.isPaused() && isCurrentPlaylist == false))
                {
                    final int FIRST_TRACK_INDEX = 0;
                    playTrack(FIRST_TRACK_INDEX);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Plays one row. The playlist index is set first; the item is read through the adapter, so
     * nothing plays before refreshList has created it, nor without a player service. If not bound
     * yet, the same play intent is used to bind, and onServiceConnected finishes the UI update.
     */
    private void playTrack(int selectedIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(selectedIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem currentItem = null;

        if (adapter != null)
        {
            currentItem = adapter.getItem(selectedIndex);
        }

        if (currentItem != null && playerService != null)
        {
            playerService.setPlaylist(playlist);
            playerService.startPosition = 0;

            final boolean AUTO_START = false;

            playerService.setAutoStart(AUTO_START);
            Intent intent = new Intent(playerService.getPlayAction(), null, Audio542397.this, playerService.getClass());
            intent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.TRACK_INDEX", selectedIndex);
            startService(intent);

            // Clearing the title view lets updatePlayerUi take the new now-playing text from the
            // service.
            titleView = null;

            if (!serviceBound)
            {
                bindRequested = true;
                final int FLAGS = Context.BIND_AUTO_CREATE;
                bindService(intent, playerConnection, FLAGS);
            }
            else
            {
                updatePlayerUi();
            }
        }
    }

    /**
     * Stores, in activity preferences, the first fully visible row (0 when none is fully visible),
     * the playlist's player state name and its current track index. refreshList reads the row back
     * to restore the scroll.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            final int NO_SELECTION = -1;
            int completelyVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (completelyVisible == NO_SELECTION)
            {
                completelyVisible = 0;
            }

            SharedPreferences prefs = getPreferences(0);

            if (prefs != null)
            {
                SharedPreferences.Editor styleEditor = prefs.edit();

                if (styleEditor != null)
                {
                    final String listIndexKey = "listIndex";
                    styleEditor.putInt(listIndexKey, completelyVisible);

                    final String ACTIVE_PLAYLIST_PREFERENCE = "playerState";
                    final String ACTIVE_TRACK_PREFERENCE = "currentTrack";

                    if (playlist != null)
                    {
                        final AudioService.PlaybackState PLAYBACK_STATE = playlist.playerState;

                        String playerStateName = PLAYBACK_STATE.name();
                        styleEditor.putString(ACTIVE_PLAYLIST_PREFERENCE, playerStateName);

                        int playerTrackIndex = playlist.getCurrentIndex();

                        styleEditor.putInt(ACTIVE_TRACK_PREFERENCE, playerTrackIndex);
                    }

                    boolean saved = styleEditor.commit();
                }
            }
        }
    }

    // Hands a freshly loaded playlist to the player service, keeping the current track when the service already plays it.
    private void mergeServicePlaylist(Playlist newPlaylist)
    {
        // Called after the playlist field has already been set to the new list, so isEqualTo below
        // compares the service's list with the new one.
        if (playerService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = playerService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.checkState();

                if (!servicePlaylist.isEqualTo(playlist))
                {
                    // A different playlist in the service is left untouched and not replaced.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // The service's index is kept only if it still points at the item the service
                    // is playing; otherwise the item is searched in the new list by identity and
                    // then by URI. Example: a track inserted before the current one moves it from
                    // 4 to 5, and indexOf finds 5.
                    int trackIndex = servicePlaylist.getCurrentIndex();

                    if (trackIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(trackIndex), playerService.getCurrentItem()))
                    {
                        AudioItem currentItem = playerService.getCurrentItem();

                        if (currentItem != null)
                        {
                            trackIndex = newPlaylist.indexOf(currentItem);

                            if (trackIndex == -1)
                            {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(trackIndex))
                    {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The player state is copied so savePlaybackState records the real state.
                newPlaylist.playerState = playerService.getPlaybackState();
            }

            // The new list is handed over in every case except a different playlist, including
            // when the service had none.
            playerService.setPlaylist(newPlaylist);
            playerService.startPosition = 0;
        }
    }

    /**
     * Before Android 6.0 system settings need no special grant, so this is always true there.
     */
    private boolean canWriteSettings()
    {
        boolean grantedPermission = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            grantedPermission = Settings.System.canWrite(Audio542397.this);
        }
        else
        {
            grantedPermission = true;
        }

        return grantedPermission;
    }

    /**
     * True when the telephony manager is missing or the device reports a phone type other than
     * NONE; devices without a phone radio report NONE and cannot take a ringtone here.
     */
    private boolean hasTelephony()
    {
        Context context = this;
        String telephonyService = Context.TELEPHONY_SERVICE;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(telephonyService);
        boolean hasService = false;

        if (telephonyManager == null)
        {
            hasService = true;
        }
        else
        {
            final int FLIP_TALK = TelephonyManager.PHONE_TYPE_NONE;

            if (telephonyManager.getPhoneType() != FLIP_TALK)
            {
                hasService = true;
            }
        }

        return hasService;
    }

    /**
     * Shows the spinner in the refresh action if the menu item exists; otherwise
     * startProgressWhenReady is set so onCreateOptionsMenu starts it later.
     */
    private void updateRefreshProgress()
    {
        boolean refreshOnPrepare = true;

        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_action_progress);
            refreshOnPrepare = false;
        }

        startProgressWhenReady = refreshOnPrepare;
    }

    /**
     * Clears both the spinner and the deferred request, so a later menu creation does not start it
     * again.
     */
    private void stopRefreshProgress()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Background pass over the playlist that brings cache entries in line with the files on disk
     * and, when a player is present, with the current playback state. It reads the activity's
     * fields from the worker thread and returns whether anything changed, and onPostExecute then
     * redraws the list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio542397 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object... params)
        {
            boolean changed = false;
            Playlist playlist = activity.playlist;

            if (playlist != null && activity.cacheService != null)
            {
                AudioCacheService cacheService = activity.cacheService;
                boolean onlineStatus = NetworkUtils.isOnline();
                AudioService playerService = activity.playerService;
                String trackUri;
                int count;
                int index;
                String cacheFileName;
                CacheItem cacheItem;
    
                // With a player, the current item is known only when the service holds this
                // playlist; otherwise a placeholder item is compared against each track.
                if (playerService != null)
                {
                    boolean playingCurrent = activity.isPlayingCurrent();
                    AudioItem casheItem = AudioItem.empty();
                    AudioItem currentItem = casheItem;
                
                    if (playingCurrent)
                    {
                        currentItem = playerService.getCurrentItem();
                    }
                
                    count = playlist.size();
                    index = 0;
    
                    while (index < count)
                    {
                        if (isCancelled())
                        {
                            break;
                        }
    
                        casheItem = playlist.getItem(index);
    
                        if (casheItem != null)
                        {
                            trackUri = casheItem.uri;
                            boolean currentTrack = casheItem.isSameAs(currentItem);
    
                            if (cacheService.hasItem(trackUri))
                            {
                                cacheItem = cacheService.getCacheItem(trackUri);
    
                                // A saved entry whose file cannot be confirmed is marked unsaved.
                                // The file is checked on disk whatever the network state.
                                if (cacheItem.saved)
                                {
                                    boolean alreadyDownloaded = false;
    
                                    {
                                        if (cacheService != null)
                                        {
                                            cacheFileName = cacheItem.fileName;
    
                                            if (cacheFileName != null && cacheFileName.length() > 0)
                                            {
                                                String cachedFilePath = cacheService.getFilePath(cacheFileName);
                                                File someFile = new File(cachedFilePath);
                                                alreadyDownloaded = someFile.exists();
                                            }
                                        }
                                    }
    
                                    if (alreadyDownloaded == false)
                                    {
                                        cacheService.setSaved(trackUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean alreadyDownloaded = false;
    
                                    {
                                        if (cacheService != null)
                                        {
                                            cacheFileName = cacheItem.fileName;
    
                                            if (cacheFileName != null && cacheFileName.length() > 0)
                                            {
                                                String cachedFilePath = cacheService.getFilePath(cacheFileName);
                                                File someFile = new File(cachedFilePath);
                                                alreadyDownloaded = someFile.exists();
                                            }
                                        }
                                    }
    
                                    if (alreadyDownloaded)
                                    {
                                        cacheService.setSaved(trackUri, true);
                                    }
                                    else
                                    {
                                        cacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
    
                                    changed = true;
                                }
    
                                CacheItem.CacheState trackState = cacheItem.state;
    
                                // Queued entries are requeued only while online, and only for
                                // cacheable, non-live tracks.
                                if (onlineStatus && trackState == CacheItem.CacheState.QUEUED)
                                {
                                    if (casheItem.isCacheable() && casheItem.type.isLiveStream() == false)
                                    {
                                        cacheService.queueDownload(casheItem.uri);
                                    }
                                }
                                else if (trackState == CacheItem.CacheState.PLAYING || trackState == CacheItem.CacheState.STREAMING)
                                {
                                    if (playingCurrent == false || currentTrack == false)
                                    {
                                        cacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
    
                            // The current track's state comes from the player: STREAMING or
                            // PLAYING while playing, or PAUSED. This runs even for a track the
                            // cache does not yet know.
                            if (playingCurrent)
                            {
                                if (currentTrack)
                                {
                                    if (playerService.isPlaying())
                                    {
                                        if (playerService.isStreaming())
                                        {
                                            cacheService.setStatus(trackUri, CacheItem.CacheState.STREAMING);
                                        }
                                        else
                                        {
                                            cacheService.setStatus(trackUri, CacheItem.CacheState.PLAYING);
                                        }
                    
                                        changed = true;
                                    }
                                    else if (playerService.isPaused())
                                    {
                                        cacheService.setStatus(trackUri, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
    
                        index++;
                    }
                } else {
                    count = playlist.size();
                    index = 0;
    
                    while (index < count)
                    {
                        if (isCancelled())
                        {
                            break;
                        }
    
                        AudioItem casheItem = playlist.getItem(index);
    
                        if (casheItem != null)
                        {
                            trackUri = casheItem.uri;
    
                            if (cacheService.hasItem(trackUri))
                            {
                                cacheItem = cacheService.getCacheItem(trackUri);
    
                                if (cacheItem.saved)
                                {
                                    boolean alreadyDownloaded = false;
    
                                    {
                                        if (cacheService != null)
                                        {
                                            cacheFileName = cacheItem.fileName;
    
                                            if (cacheFileName != null && cacheFileName.length() > 0)
                                            {
                                                String cachedFilePath = cacheService.getFilePath(cacheFileName);
                                                File someFile = new File(cachedFilePath);
                                                alreadyDownloaded = someFile.exists();
                                            }
                                        }
                                    }
    
                                    if (alreadyDownloaded == false)
                                    {
                                        cacheService.setSaved(trackUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean alreadyDownloaded = false;
    
                                    {
                                        if (cacheService != null)
                                        {
                                            cacheFileName = cacheItem.fileName;
    
                                            if (cacheFileName != null && cacheFileName.length() > 0)
                                            {
                                                String cachedFilePath = cacheService.getFilePath(cacheFileName);
                                                File someFile = new File(cachedFilePath);
                                                alreadyDownloaded = someFile.exists();
                                            }
                                        }
                                    }
    
                                    if (alreadyDownloaded)
                                    {
                                        cacheService.setSaved(trackUri, true);
                                    }
                                    else
                                    {
                                        cacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
    
                                    changed = true;
                                }
                            }
                        }
    
                        index++;
                    }
                }
            }

            // Boxed so the untyped AsyncTask can pass it to onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;

            if (isCancelled() == false)
            {
                if (changed)
                {
                    if (activity.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * -1 means no pending set-as-sound request; the permission flows set both values and clear
     * them when done.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Replaced in onStart by the stored preference.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True from binding in onStart or playTrack until onStop unbinds, so binding is not requested
     * twice.
     */
    private boolean bindRequested = false;
    private Toast toast = null;
    /**
     * Deferred spinner request, used while the refresh menu item does not exist yet.
     */
    private boolean startProgressWhenReady;


    /**
     * Playlist manager results. A loaded or expanded list is adopted with the stored modes, merged
     * into the player, shown and given updated icons. A failed load triggers an expansion, and an
     * expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean initialize = true;

            if ("com.belrato.dangduttopreggaeskaoffline.Audio542397.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // initialize stays true only when a service exists and holds no list or this same
                // playlist; example: a service playing another playlist keeps its own list.
                if (playerService == null || playerService.getPlaylist() != null && !playerService.getPlaylist().isSameAs(playlist))
                {
                    initialize = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio542397_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is saved straight back; the PLAYLIST_SAVED broadcast that
                    // follows is ignored.
                    savePlaylist();

                    if (initialize)
                    {
                        playerService.setPlaylist(playlist);
                        playerService.startPosition = 0;
                    }

                    updatePlayerUi();

                    // A paused track of this playlist resumes blinking after the reload.
                    if (playerService != null && isPlayingCurrent() && playerService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.belrato.dangduttopreggaeskaoffline.Audio542397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved list, so it is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.belrato.dangduttopreggaeskaoffline.Audio542397.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (playerService == null || playerService.getPlaylist() != null && !playerService.getPlaylist().isSameAs(playlist))
                {
                    initialize = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio542397_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (initialize)
                    {
                        playerService.setPlaylist(playlist);
                        playerService.startPosition = 0;
                    }
                }

                // The spinner stops even when no expanded list was available.
                stopRefreshProgress();
            }
            else if ("com.belrato.dangduttopreggaeskaoffline.Audio542397.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.belrato.dangduttopreggaeskaoffline.Audio542397.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.STATUS");

                if (statusName != null)
                {
                    // valueOf throws for a status name outside PlaylistStatus; only
                    // ERROR_EXPANDING has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        {
                            break;
                        }

                        case ERROR_EXPANDING:
                        {
                            stopRefreshProgress();
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for ringtone success and error broadcasts; both branches are empty, so
     * neither changes the screen.
     */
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

    /**
     * Player events. Every broadcast is ignored unless the service holds this playlist. State
     * changes update the controls, blinking, times and title, then redraw the rows. Position
     * changes move the seek bar, title changes replace the text, and errors show their message as
     * the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean playingCurrent = isPlayingCurrent();

            if (playingCurrent == false)
            {
                return;
            }

            if ("com.belrato.dangduttopreggaeskaoffline.broadcast.STATE_CHANGED".equals(action))
            {
                AudioService.PlaybackState playbackState = null;
                String value = intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.extra.STATE");
                int playerType = intent.getIntExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name; valueOf throws for any other
                // value.
                playbackState = AudioService.PlaybackState.valueOf(value);

                switch (playbackState)
                {
                    // Preparing shows the pause button and resets the position, so a stale time is
                    // not shown while buffering.
                    case Preparing:
                    {
                        if (playerService != null)
                        {
                            setTrackTitle(playerService.getNowPlayingText());
                        }

                        updatePlayControls(true);
                        stopBlinking();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    }

                    case Playing:
                    {
                        updatePlayerUi();
                        updatePlayControls(true);
                        stopBlinking();
                        break;
                    }

                    // Paused shows play and makes the time blink.
                    case Paused:
                    {
                        updatePlayControls(false);
                        startBlinking();
                        break;
                    }

                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayControls(false);
                        stopBlinking();
                        int noPositiveTitleResId = R.string.no_track;
                        final String TITLE_NEEDS_REVIEW = getString(noPositiveTitleResId);

                        // Example: stopping while "Song X" is shown blanks the title; when the
                        // no_track placeholder or nothing is shown, it is left as it is.
                        if (statusText == null || statusText.equals(TITLE_NEEDS_REVIEW))
                        {
                        }
                        else
                        {
                            final String NEW_TITLE = "";
                            setTrackTitle(NEW_TITLE);
                        }

                        break;
                    }
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.belrato.dangduttopreggaeskaoffline.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.belrato.dangduttopreggaeskaoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.belrato.dangduttopreggaeskaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                int noTitleResId = R.string.no_track;

                String nowPlayingText = intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.extra.NOW_PLAYING_TEXT");
                final boolean NO_POSITIVE_TITLE = (nowPlayingText == null || nowPlayingText.length() == 0);

                // An empty text shows the no_track placeholder. A real text arriving after
                // playback stopped blanks the title instead, unless the placeholder or nothing is
                // showing.
                if (NO_POSITIVE_TITLE)
                {
                    nowPlayingText = getString(noTitleResId);
                }
                else
                {
                    if (playerService != null)
                    {
                        boolean titleNeedsReview = false;
                        AudioService.PlaybackState playbackState = playerService.getPlaybackState();
                        final boolean PLAYBACK_STOPPED = (playbackState == AudioService.PlaybackState.Stopped);

                        if (PLAYBACK_STOPPED)
                        {
                            final String TITLE_NEEDS_REVIEW = getString(noTitleResId);

                            if (statusText == null || statusText.equals(TITLE_NEEDS_REVIEW))
                            {
                            }
                            else
                            {
                                titleNeedsReview = true;
                            }

                            if (titleNeedsReview)
                            {
                                final String NEW_TITLE_FOR_STOP = "";
                                nowPlayingText = NEW_TITLE_FOR_STOP;
                            }
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.belrato.dangduttopreggaeskaoffline.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.belrato.dangduttopreggaeskaoffline.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.extra.ERROR_MESSAGE");

                // A missing message leaves the title unchanged.
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives cache broadcasts without acting on them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
}
