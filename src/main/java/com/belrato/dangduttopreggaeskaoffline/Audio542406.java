/*
 * Runs the screen for one audio playlist. It lists tracks in a RecyclerView, drives playback by
 * sending action intents to a bound AudioService, and keeps the AudioCacheService's download and
 * play records in step with the list. The playlist is either built at once from resource arrays or
 * requested from Audio542406_PlaylistManager, whose load, expand and error broadcasts reach
 * PlaylistManagerReceiver and replace the playlist field. onStart binds both services and
 * registers three local receivers, and onStop saves the playlist, unbinds and unregisters, so the
 * receivers listen only between those two calls. Track details go through two managed dialogs: a
 * loading dialog that starts a background lookup, and an info dialog filled from fields that are
 * kept in the saved bundle.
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
 * Serves as the click listener for the control buttons and as the row click and context menu
 * listener handed to PlaylistAdapter in refreshPlaylistView.
 */
public class Audio542406 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Ids for showDialog and removeDialog. A track info request shows DIALOG_LOADING, whose
     * onPrepareDialog starts the lookup, and showTrackInfo later removes it and shows
     * DIALOG_TRACK_INFO.
     */
    static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_LOADING = 3;
    /**
     * Shared -1 sentinel: no pending permission request, no autoplay track, unknown display
     * rotation, and the unknown position or duration reported by the service. It also equals the
     * -1 that findFirstCompletelyVisibleItemPosition returns when no row is fully visible.
     */
    private static final int NONE = -1;
    /**
     * Set-as actions chosen from the context menu. They have the same values as the permission
     * request codes below, so a pending action code can be passed to requestPermissions and
     * matched again in onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_SET_ALARM_SOUND = 3;
    /**
     * Request codes for the WRITE_EXTERNAL_STORAGE request; onRequestPermissionsResult maps 1, 2
     * and 3 to the RingtoneManager ringtone, notification and alarm types.
     */
    private static final int REQUEST_CODE_PERMISSION_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_PERMISSION_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_PERMISSION_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult watches for it to resume
     * a pending set-as action.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Bundle keys written by onSaveInstanceState and read in onCreate. IS_GETTING_TRACK_INFO
     * stores the item whose lookup was still running, SHOWING_TRACK_INFO whether the info dialog
     * was open, and the TRACK_INFO keys hold the dialog texts and scroll offset.
     */
    private final static String IS_GETTING_TRACK_INFO = "GettingTrackInfo";
    private final static String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String LAST_BAD7_HTML = "LastBad7Html";
    private final static String TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * REFRESH_SPINNING stores a spin request that came in before the options menu existed, so a
     * recreated screen can still replay it.
     */
    private final static String REFRESH_SPINNING = "StartProgressWhenActionReady";
    private final static String NEED_REFRESH_ACTION = "NeedRefreshAction";
    /**
     * Saved so that a screen recreated while the manager is busy keeps the stored value instead of
     * recomputing it.
     */
    private final static String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    static final String DATA_PATH = "Audio542406";
    /**
     * Folder path given to every PlaylistExpander this screen builds, both for the resource
     * playlist and for expansion.
     */
    static final String PLAYLIST_PATH = DATA_PATH + "/playlist_972270_855081_542406";
    /**
     * File name the playlist manager loads from and saves to; CACHE_FILENAME is what the cache
     * service connection preloads.
     */
    static final String PLAYLIST_FILENAME = "Audio542406_playlist.json";
    static final String CACHE_FILENAME = "Audio542406_cache.dat";
    /**
     * Bundle key for statusText, so the title line comes back before the service reconnects.
     */
    private static final String STATUS_TEXT = "StatusText";
    /**
     * AUTOPLAY_TRACK names a track index to play once the service connects, and is read only on a
     * fresh start. When FROM_NOTIFICATION is true, the automatic start of track 0 is skipped.
     */
    private static final String AUTOPLAY_TRACK = "AutoPlayTrack";
    protected static final String FROM_NOTIFICATION = "fromNotification";
    /**
     * Preference key under which savePlaylistState stores the current track index.
     */
    static final String CURRENT_TRACK = "currentTrack";
    /**
     * Preference key for the first fully visible row; refreshPlaylistView scrolls back to it.
     */
    private static final String LIST_INDEX = "listIndex";
    private static boolean enabledByDefault = true;
    /**
     * App name resource id, resolved once in onCreate and used for the fallback share text.
     */
    int brandId = -1;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private MenuItem refreshItem;
    /**
     * Set-as request kept across the write-settings screen and the permission dialogs: the action
     * code and the track position. Every path that finishes, declines or cancels the request
     * resets both to NONE.
     */
    private int pendingRequestCode = NONE;
    private int pendingRequestExtra = NONE;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so rapid mode changes replace its text instead of queuing
     * several toasts.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Active and inactive control colors. applyThemeColors overwrites highlightColor when a swatch
     * or the toolbar theme supplies a color and derives tintColor from it; updateRepeatIcon and
     * updateShuffleIcon choose between the two.
     */
    private int highlightColor = -536870913;
    private int tintColor = -536870913;
    /**
     * Last text given to setTrackTitle, kept even when no title view exists. Other methods compare
     * it with the no_track string to tell a real title from the placeholder.
     */
    private String statusText;
    /**
     * serviceBinding is set when a bind is requested, and serviceBound is set once
     * onServiceConnected runs. onStop unbinds when either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * The running reconciliation pass; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * All three receivers use this in-process broadcast manager, so they see only broadcasts sent
     * inside this app process.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from background callbacks
     * run where views and dialogs may be changed.
     */
    private final Handler uiHandler = new Handler();
    /**
     * True when the playlist comes through the manager's load and expand path. It enables the
     * refresh menu item, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * autoPlayPending asks for track 0 to start once the playlist and the service are both
     * present; autoPlayTrack names an explicit track instead. Both are used up by whichever of
     * onServiceConnected and refreshPlaylistView first finds the playlist and the service
     * together.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = NONE;
    private boolean retainedInstance;
    private PendingTask cacheServiceBinding;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Track info dialog state. fillTrackInfo writes the texts, onPrepareDialog reads them, and
     * onSaveInstanceState stores them so a dialog shown again after recreation keeps its contents.
     * A non-null trackInfoItem means a lookup was requested and has not finished.
     */
    boolean showingTrackInfo;
    AudioItem trackInfoItem;
    InfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata request reported an error. While an item's uri
     * equals it, the loading dialog skips the network request and shows empty metadata; a
     * successful result clears it.
     */
    volatile String lastBadHtml;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * refreshSpinning records a spin request made while refreshItem was null; needRefreshAction
     * keeps the refresh item in the options menu.
     */
    private boolean refreshSpinning;
    private boolean needRefreshAction;
    /**
     * Inflated info dialog content, kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll offset.
     */
    private View trackInfoView;
    private int lastDisplayRotation = NONE;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio542406_activity_title);
    }

    /**
     * Lowercasing the literal gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Static, so one checker is shared by every instance of this screen.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    /**
     * Sets up views, restores dialog and title state, then chooses how the playlist is obtained.
     * Service binding waits for onStart, and the autoplay decided here runs later, when the
     * service connects or the playlist view refreshes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained here, before onStart registers any receiver with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio542406_activity_title);
        // Inflates the controls bar into the stub. With NO_ID the inflated root keeps the id from
        // its own layout instead of taking one from the stub.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflate = viewStub.inflate();
            if (inflate == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only if it is not cached yet, and gets a listener only when the
        // layout contains it.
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
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        // recyclerView is used without null checks here and in many methods, so audio_main must
        // contain R.id.recycler. setHasFixedSize tells RecyclerView that item changes do not alter
        // its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Becomes true when a dialog was open or a lookup was pending at save time; it then
        // selects the maximum age passed to loadPlaylist.
        boolean needProgressSpinner = false;
        if (brandId == -1) {
            brandId = AppNameProvider.getAppNameResId(this);
        }
        if (savedInstanceState != null) {
            // Restore the previously serialized current dialog and progress indicator
            needProgressSpinner = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = needProgressSpinner;
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            // Restoring the pending item lets the loading dialog, which the activity shows again
            // as a managed dialog, restart the lookup in onPrepareDialog.
            trackInfoItem = savedInstanceState.getParcelable(IS_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                needProgressSpinner = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // Puts the old title back at once instead of leaving the placeholder until the service
            // reports.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean(REFRESH_SPINNING);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        }
        // Check for extras that were passed into the intent
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // Only a fresh start reads the extra, so a rotation does not restart the requested
            // track.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra(AUTOPLAY_TRACK, NONE) : NONE;
            fromNotification = intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }
        // Recreations and launches from the notification do not auto-start, which leaves the
        // current playback alone.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // Handle playlist creation, expansion, loading or saving, as appropriate
        if (!Audio542406_PlaylistManager.isLoadingOrExpanding(this)) {
            // isExpandable chooses between two paths. When it returns true, the playlist is
            // loaded from PLAYLIST_FILENAME through the manager service and arrives later in
            // PlaylistManagerReceiver. When it returns false, the playlist is built at once from
            // the resource arrays and shown immediately.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio542406_track_types, R.array.Audio542406_track_files);
            if (playlistExpandable) {
                // The options menu is built later and reads this flag to keep the refresh item.
                needRefreshAction = true;
                // With no dialog open or pending, a saved playlist up to 86400000 ms (24 hours)
                // old is requested; otherwise a maximum age of 0 is sent. The result reaches
                // PlaylistManagerReceiver later.
                loadPlaylist(!showingTrackInfo && !needProgressSpinner ? 86400000L : 0L);
            } else {
                // Builds the playlist synchronously from the four resource arrays with modes taken
                // from preferences. refreshPlaylistView then attaches the adapter and may start
                // autoplay if the service is already bound.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = PLAYLIST_PATH;
                Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this, R.array.Audio542406_track_files, R.array.Audio542406_track_titles, R.array.Audio542406_track_descriptions, R.array.Audio542406_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // The playlist is already being loaded or expanded
            if (savedInstanceState == null) {
                // On a fresh start there is no bundle, so the flags are recomputed; after
                // recreation the restored values stay.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio542406_track_types, R.array.Audio542406_track_files);
            }
            // The options menu may not exist yet, in which case startRefreshAnimation only records
            // the request for onCreateOptionsMenu to replay.
            if (Audio542406_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastDisplayRotation = defaultDisplay.getRotation();
        }
        // -1 means no swatch yet; onToolbarSwatchReady calls it again with the real tint.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs are created once per id and cached until removeDialog. onPrepareDialog runs
     * before every show, so the content is filled there rather than here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
                // its scroll position; it is inflated without a parent as dialog content.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK and on cancel stops onPrepareDialog from
                                // filling a closed dialog and onSaveInstanceState from recording
                                // it as open.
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

            case DIALOG_LOADING:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the loading dialog stops the background lookup with
                        // interruption and drops the item so it is neither saved nor restarted.
                        // removeDialog discards the cached dialog so the next request builds a new
                        // one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_LOADING);
                        }
                    }
                });
                return dialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Fills the info dialog from the trackInfo fields, or, for the loading dialog, starts the
     * lookup that ends in showTrackInfo. Runs on every showDialog, including the automatic show
     * after recreation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        String title;
                        // A null or empty title shows the track_has_no_title string instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        tv.setText(title);
                    }
                    // Artist
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    // Each section's heading, divider and text are shown together when its value
                    // is non-empty and all hidden otherwise. fillTrackInfo sets artist, album and
                    // year to empty strings, so after it these three sections stay hidden.
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    // Album
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    // Year
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    // Shoutcast
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    // Holds the multi-line status text built by fillTrackInfo, which is empty when
                    // no metadata came back.
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    // Description
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // trackInfoScrollY is 0 for a dialog just opened by showTrackInfo
                                // and holds the saved offset after recreation; posting waits until
                                // the new text has been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Restore the scroll position once the text is in place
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
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Starts the lookup for trackInfoItem. Live streams ask MetadataTask for stream
            // metadata, and other items read tags from an asset descriptor or the stream. Each
            // task is kept in trackInfoTask so cancelling the dialog or onDestroy can stop it.
            case DIALOG_LOADING:
                // Get the track info in the background
                if (trackInfoItem != null) {
                    final AudioItem item = trackInfoItem;
                    if (item.type.isLiveStream()) {
                        // A stream whose last metadata request failed goes straight to showing
                        // empty metadata.
                        if (differsFromLastBadHtml(item.uri)) {
                            trackInfoItem = item;
                            final Handler handler = uiHandler;
                            MetadataTask.DownloadListener metadataListener = new MetadataTask.DownloadListener() {
                                @Override
                                public void onResult(final TrackMetadata trackMetadata) {
                                    // Results are passed to the main thread through the handler,
                                    // so the dialogs are changed only there, whichever thread
                                    // MetadataTask calls back on.
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (trackMetadata != TrackMetadata.empty()) {
                                                    // A success clears the failure marker. An empty result
                                                    // (onError has recorded this URI) falls back to reading the
                                                    // stream's own tags with StreamInfoTask. That result
                                                    // is shown either way, even when empty.
                                                    lastBadHtml = null;
                                                    showTrackInfo(item, trackMetadata);
                                                } else {
                                                    // Unable to get metadata, so try to retrieve the (possibly empty) mp3 tags
                                                    TrackInfoCallback trackInfoListener = new Audio542406TrackInfoCallback(Audio542406.this, item);
                                                    StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoListener);
                                                    trackInfoTask = streamInfoTask;
                                                    streamInfoTask.execute(new String[]{item.uri});
                                                }
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Only records the failing uri. The empty result that follows
                                    // selects the fallback, and the next request for this stream
                                    // skips the network.
                                    lastBadHtml = item.uri;
                                }
                            };
                            MetadataTask metadataTask = new MetadataTask(metadataListener);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        } else {
                            // The last metadata request for this stream failed
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        // Try to retrieve the mp3 tags
                        trackInfoItem = item;
                        final Handler handler = uiHandler;
                        TrackInfoCallback trackInfoListener = new Audio542406TrackInfoCallback(this, item);
                        // Assets are opened as file descriptors, and all other items are read by
                        // uri.
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(trackInfoListener);
                            trackInfoTask = assetTask;
                            try {
                                String path = item.uri;
                                // The playlist folder prefixes the asset name: folder "tracks" and
                                // uri "a.mp3" open "tracks/a.mp3", while a null or empty folder
                                // leaves the uri as it is.
                                if (playlist != null && playlist.folder != null && ! "".equals(playlist.folder)) {
                                    path = playlist.folder + "/" + path;
                                }
                                // openFd throws an IOException for a missing asset and for one
                                // stored compressed in the package; both are handled below.
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the dialog still appears with
                                // just the item's title and description.
                                e.printStackTrace();
                                // Both fields are cleared first, so the failed lookup is neither
                                // saved nor restarted after recreation.
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Audio542406ShowInfoRunnable(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoListener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to look up, the loading dialog is removed with an error toast.
                    if (uiHandler != null) {
                        uiHandler.post(new Audio542406ErrorToastRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Builds the action bar menu: the share action is pinned, and the refresh item is kept only
     * for playlists that load through the manager.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // Pinned to the action bar with its own icon instead of sitting in the overflow
                // menu.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            // startRefreshAnimation and stopRefreshAnimation swap an action view into refreshItem;
            // a spin requested before the menu existed is replayed now.
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            // Cleared so that later animation calls only record refreshSpinning.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entry that matches the stored mode, so changes made through the indicator
     * buttons appear the next time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleSubmenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleSubmenuItem != null) {
            SubMenu submenu = shuffleSubmenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" entry.
                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatSubmenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatSubmenuItem != null) {
            SubMenu submenu = repeatSubmenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId;
                // An unknown mode is shown as off, the same as OFF.
                switch (repeatMode) {
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        switch (id) {
            // Stores the scroll position and current track in the activity preferences before
            // expandPlaylist rebuilds the list from its source.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // Uses, in order, the service's now playing text plus a shareable uri, then the
                // local playlist's current item, then a line with the app name. For example, now
                // playing "Song" with a shareable track gives the listening_to text for "Song", a
                // space and the track uri.
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppNameProvider.getAppName(this, brandId));
                }
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sharingIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop goes out as a start intent carrying the service's stop action and
                    // class, the same way the other playback commands here reach the service.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // handled stays false for the shuffle entries, so after the mode changes the item is
            // also passed to the base class.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Without a playlist the repeat entries are not handled here and go to the base
                // class.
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
            case R.id.goto_current_track:
                Toast.makeText(Audio542406.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        // Unhandled items go to the base class, and its result is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Dispatches context menu actions. onCreateItemContextMenu encodes the action as the group id
     * and the track position as the item id, and an item id of -1 goes to the base class. Every
     * recognised group returns true, even when its action cannot run.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int trackNumber = item.getItemId(); // Track number is stored in itemId
        if (trackNumber == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // trackInfoItem must be set before showDialog, because the loading dialog's
            // onPrepareDialog reads it to start the lookup.
            case 6: // Info
                if (playlist != null) {
                    final AudioItem item1 = playlist.getItem(trackNumber);
                    if (item1 != null) {
                        item1.type.isLiveStream();
                        trackInfoItem = item1;
                        showDialog(DIALOG_LOADING);
                    }
                }
                return true;

            // Setting a sound needs two grants in sequence: write access to system settings, which
            // requestWriteSettingsPermission obtains through onActivityResult, and then external
            // storage through setAsWithStoragePermission.
            case 1: // Set Ringtone
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsWithStoragePermission(REQUEST_CODE_SET_RINGTONE, trackNumber);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, trackNumber);
                    }
                }
                return true;

            case 2: // Set Notification Sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsWithStoragePermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, trackNumber);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, trackNumber);
                    }
                }
                return true;

            case 3: // Set Alarm Sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsWithStoragePermission(REQUEST_CODE_SET_ALARM_SOUND, trackNumber);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM_SOUND, trackNumber);
                    }
                }
                return true;

            // Shares text for this row's item, whatever is playing; buildNowPlayingText returns
            // empty only for an item with neither title nor uri.
            case 4: // Share
                if (shareMenuEnabled) {
                    Intent sharingIntent = null;
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(trackNumber);
                        if (item1 != null) {
                            String text = buildNowPlayingText(item1);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppNameProvider.getAppName(this, brandId));
                            }
                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sharingIntent != null) {
                        startActivity(sharingIntent);
                    }
                }
                return true;

            // Downloads the track and gives the cache service a PendingIntent that plays it when
            // the download finishes. The play intent names the track, the player type, the
            // playlist id and the manager prefix, and nests a PendingIntent that loads
            // PLAYLIST_FILENAME.
            case 11: { // Start a download, set to play as soon as it finishes downloading
                if (playlist != null) {
                    final AudioItem item1 = playlist.getItem(trackNumber);
                    // Only cacheable items that are not live streams are downloaded; other items
                    // are ignored.
                    if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream()) {
                        // Fresh request codes keep each PendingIntent separate. With a shared
                        // code, intents that differ only in extras would resolve to the same
                        // PendingIntent and keep the first extras.
                        int requestCode = IdGenerator.next();
                        Playlist playlist1 = playlist;
                        String title = item1.title;
                        Intent autoPlayIntent = new Intent("com.belrato.dangduttopreggaeskaoffline.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.TRACK_INDEX", trackNumber);
                        autoPlayIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE", 0);
                        if (playlist1 != null) {
                            autoPlayIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYLIST_ID", playlist1.id);
                        }
                        autoPlayIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio542406_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoPlayIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.TITLE", title);
                        }
                        Intent loadPlaylistIntent = Audio542406_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        autoPlayIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                        PendingIntent startIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                        if (startIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD start intent with the uri, the autoplay flag
                            // and the play intent as extras.
                            if (cacheService != null) {
                                cacheService.startDownload(item1.uri, false, true, startIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.belrato.dangduttopreggaeskaoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.FROM_URI", item1.uri);
                                cacheIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.AUTOPLAY_INTENT", startIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                        return true;
                    }
                }
                return true;
            }

            // Queues a plain download with no autoplay, through the bound service or a DOWNLOAD
            // start intent.
            case 12: // Start a download
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(trackNumber);
                    if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(item1.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.belrato.dangduttopreggaeskaoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.FROM_URI", item1.uri);
                            cacheIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                        return true;
                    }
                }
                return true;

            // Needs a bound cache service; without one the request is dropped.
            case 13: // Cancel download
                if (playlist != null && cacheService != null) {
                    final AudioItem item1 = playlist.getItem(trackNumber);
                    if (item1 != null) {
                        cacheService.cancelDownload(item1.uri);
                        return true;
                    }
                }
                return true;

            // Both groups start playback of the row's track.
            case 14:
            case 15: // Play
                playTrackAt(trackNumber);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16: // Pause
                // Pause and Stop act only when the service is playing this playlist and this entry
                // is its current track; otherwise the event is consumed with no effect.
                // startPosition is cleared and auto-start turned off first, as on every path here
                // that drives the service.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNumber)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;

            case 17: // Stop
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNumber)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;

            // For the playing track the service seeks to 0 and the cached progress is cleared. For
            // any other track only the cached progress is cleared, which needs a bound cache
            // service. Rows are redrawn only when something changed.
            case 18: // Reset position
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean isCurrentTrack = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNumber));
                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(trackNumber), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(trackNumber), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Deletes through the bound cache service or, when it is not bound, through a DELETE
            // start intent that carries the uri.
            case 19: { // Delete the saved file
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(trackNumber);
                    if (item1 != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item1.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.belrato.dangduttopreggaeskaoffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.FROM_URI", item1.uri);
                            startService(cacheIntent);
                        }
                        return true;
                    }
                }
                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Handles the return from the system write-settings screen. The result code is not used;
     * canWriteSettings is checked again, and if access was granted the pending set-as action
     * continues with the storage step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Continues only while both parts of a set-as request are still pending.
                if (pendingRequestCode != NONE && pendingRequestExtra != NONE) {
                    setAsWithStoragePermission(pendingRequestCode, pendingRequestExtra);
                }
            } else {
                pendingRequestCode = NONE;
                pendingRequestExtra = NONE;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Storage permission result. The request code picks the sound type and pendingRequestExtra
     * supplies the track position; the pending values are cleared after every outcome, including
     * denial and unknown codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRequestExtra, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_CODE_PERMISSION_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRequestExtra, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_CODE_PERMISSION_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRequestExtra, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = NONE;
        pendingRequestExtra = NONE;
    }

    /**
     * Runs when the screen comes back after onStop. A manager status of EXPANDED starts a new
     * expansion, and SAVED reloads the file with the 86400000 ms maximum age; any other status
     * leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus state = Audio542406_PlaylistManager.getStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (state == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to the audio service
        if (!serviceBound && !serviceBinding) {
            // Both services are bound under one guard. serviceBinding blocks a second bind while
            // the first has not connected yet, and the START action with PLAYER_TYPE 0 travels
            // with the bind intent.
            serviceBinding = true;
            Intent startIntent = new Intent("com.belrato.dangduttopreggaeskaoffline.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Register for updates from the audio service
        if (serviceReceiver == null) {
            // Receivers are created and registered only when missing. onStop unregisters and nulls
            // them, so each start registers a new set.
            IntentFilter filter = new IntentFilter("com.belrato.dangduttopreggaeskaoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.belrato.dangduttopreggaeskaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belrato.dangduttopreggaeskaoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.belrato.dangduttopreggaeskaoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.belrato.dangduttopreggaeskaoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                localBroadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }

        // Register for updates from the SetRingtoneService
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register for updates from the PlaylistManager service
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belrato.dangduttopreggaeskaoffline.Audio542406.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belrato.dangduttopreggaeskaoffline.Audio542406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belrato.dangduttopreggaeskaoffline.Audio542406.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belrato.dangduttopreggaeskaoffline.Audio542406.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belrato.dangduttopreggaeskaoffline.Audio542406.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // onStop does not clear audioService, so after a restart this can show the service's state
        // before the new connection arrives; with no service it shows the idle controls.
        refreshPlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the scroll position and current track every time the screen is paused.
        savePlaylistState();
        retainedInstance = false;
    }

    /**
     * Runs during a configuration change after onPause, so retainedInstance stays true until the
     * next pause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Track info
        if (trackInfoItem != null) {
            outState.putParcelable(IS_GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The offset is read from the live scroll view, so a dialog shown again after recreation
        // returns to the same place.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(REFRESH_SPINNING, refreshSpinning);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save playlist to disk
        if (playlistExpandable && !Audio542406_PlaylistManager.isSavingOrExpanding(this)) {
            // Not reached while the manager is saving or expanding; expandPlaylist already asks
            // the manager to save after expanding.
            savePlaylist();
        }

        // Cancelling with interruption ends the loop in doInBackground at its next isCancelled
        // check, and AsyncTask then skips onPostExecute.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind that was requested but has not connected yet still needs unbindService. The cache
        // service was bound in the same onStart step, so it is unbound whenever the audio bind was
        // requested or the cache connection is up.
        boolean bindRequested = serviceBound || serviceBinding;
        if (bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound || bindRequested) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (serviceReceiver != null) {
            localBroadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached views are dropped here and looked up again on next use.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Tries the content ad again when a delayed ad load is signalled.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int tintColor) {
        // Set the music controls background using the color swatch
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout llayout = (LinearLayout) findViewById(R.id.music_controls);
            if (llayout != null) {
                llayout.setBackgroundColor(toolbarColor);
            }
        }

        // The tint is passed on even without a swatch; a value of -1 makes applyThemeColors fall
        // back to the toolbar theme's text color.
        applyThemeColors(tintColor);
    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Negative positions are ignored, and any other row click starts that track.
     */
    @Override
    public void onItemClick(int position) { // PlaylistAdapter ItemClickListener
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds entries only for a valid position. Group ids 1 to 4 and 6 match the cases in
     * onContextItemSelected; the info entry needs a non-null item, and the ringtone entry needs a
     * device with telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) { // PlaylistAdapter ContextMenuListener
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // itemId = position, groupId = menu action
                final int GROUP_INFO = 6;
                menu.add(GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Hands this playlist to the service, then sends the play action for its current index
            // (0 when there is no playlist), so play switches the service to this screen's list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    startService(new Intent(audioService.getPlayAction(), null, this, audioService.getClass()).putExtra("com.belrato.dangduttopreggaeskaoffline.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0)).putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE", 0));
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While our playlist is playing the service moves to the previous track, otherwise only the selection moves
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        // When the service is not playing this list, only the local selection
                        // moves, and the rows are redrawn to show it.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // While our playlist is playing the service moves to the next track, otherwise only the selection moves
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and confirms the new state in a toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Receives the ringtone result and error actions that onStart registers it for.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the manager's broadcasts. A loaded or expanded playlist replaces the field, takes
     * the stored modes and is offered to the service, and a failed load starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Decided against the previous playlist, before it is replaced. The service is
            // re-pointed only when it exists and either has no playlist or already holds this one,
            // so a service playing another list keeps it.
            boolean updateService = true;
            if ("com.belrato.dangduttopreggaeskaoffline.Audio542406.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                // The modes come from preferences, not from the file, so the user's latest choices
                // win.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio542406_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // Writes the playlist back through the manager with the modes just applied.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    // A paused track of this list starts blinking again after the swap.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.belrato.dangduttopreggaeskaoffline.Audio542406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that produced nothing falls back to expanding from the resource arrays.
                expandPlaylist();
                return;
            }
            if ("com.belrato.dangduttopreggaeskaoffline.Audio542406.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case but without a save, because expandPlaylist already asked
                // the manager to save after expanding; the refresh spinner stops afterwards.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio542406_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // Only ERROR is acted on here. Its STATUS extra must name a PlaylistStatus constant,
            // since valueOf throws IllegalArgumentException for any other name. ERROR_EXPANDING
            // stops the refresh spinner; save and load errors change nothing on screen.
            if (!"com.belrato.dangduttopreggaeskaoffline.Audio542406.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.belrato.dangduttopreggaeskaoffline.Audio542406.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus state = PlaylistStatus.valueOf(status);
                    switch (state) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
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
     * Updates the controls from AudioService broadcasts, but only while the service is playing
     * this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.belrato.dangduttopreggaeskaoffline.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name a PlaybackState constant; valueOf throws for a null or
                // unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.extra.STATE"));
                intent.getIntExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE", 0);
                switch (state) {
                    // A new track is starting: show its title and the pause button, and reset
                    // progress to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        String elapsed = "0:00";
                        setCurrentTimeText(elapsed);
                        break;

                    // The title is cleared unless it already shows the placeholder; for example
                    // "Song" becomes empty, while the no_track text stays.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // refreshPlaybackUi sets the seek bar range and restarts the one-second
                    // progress polling.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // Every state change redraws the rows, so per-row indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.belrato.dangduttopreggaeskaoffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek bar maximum is the duration in milliseconds, so the position goes
                    // straight into setProgress.
                    int position = intent.getIntExtra("com.belrato.dangduttopreggaeskaoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String elapsed = TimeFormatter.format(position);
                    setCurrentTimeText(elapsed);
                }
            } else if ("com.belrato.dangduttopreggaeskaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows the placeholder. While the service is stopped and a real
                // title is on screen, the new text blanks the title instead.
                String nowPlaying = intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.belrato.dangduttopreggaeskaoffline.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.belrato.dangduttopreggaeskaoffline.broadcast.ERROR".equals(action)) {
                // Errors take over the title line; a null message leaves it unchanged.
                String msg = intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Takes the AudioService instance from the binder's serviceReference; the null checks
            // that follow cover a null result.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // If the media service doesn't know about the playlist, then pass it our version of the playlist
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service already holds a non-empty playlist matching this one, the
                // service's instance is adopted so both sides share one current index and order. A
                // different playlist is left alone, and an empty or missing one is replaced by
                // ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                // An explicit track from the launch intent plays whatever the service state; the
                // pending flag is used up as well.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = NONE;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Track 0 starts only when the service is stopped, or paused on another
                    // playlist; a service paused on this list keeps its position.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))
                        playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Brings the cache service's record for each playlist uri in line with the files on disk and
     * with the audio service's playback state, off the main thread. owner must be set before
     * execute. doInBackground returns whether any record changed, and onPostExecute redraws the
     * rows only then and only if the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        Audio542406 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            // owner.playlist is read once, so a playlist swapped during the run is not seen.
            Playlist playlist = owner.playlist;
            boolean rowsChanged = false;
            if (playlist != null && owner.cacheService != null) {
                // Connectivity is checked once per run, not per item.
                boolean online = NetworkUtils.isOnline();

                boolean playlistIsCurrent;
                AudioItem currentItem;
                if (owner.audioService != null) {
                    playlistIsCurrent = playlist.isSameAs(owner.audioService.getPlaylist());
                    // When this playlist is not the service's, every item is compared against
                    // AudioItem.empty(), so no track counts as current.
                    currentItem = (playlistIsCurrent) ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    // The loop stops at the next item once onStop cancels the task.
                    for (int ix = 0; ix < trackCount && !isCancelled(); ix++) {
                        AudioItem item = playlist.getItem(ix);
                        if (item != null) {
                            String key = item.uri;
                            boolean trackIsCurrent = item.isSameAs(currentItem);
                            // Make sure the saved file exists
                            if (owner.cacheService.hasItem(key)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(key);
                                // A record marked saved whose file is gone is switched back to
                                // unsaved.
                                if (cacheItem.saved) {
                                    boolean fileExists = owner.savedFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        // Set the pinned file to unsaved
                                        owner.cacheService.setSaved(key, false);
                                        rowsChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download not yet marked saved becomes saved if
                                    // its file exists, or goes back to NONE if not; either way the
                                    // row changes.
                                    boolean fileExists = owner.savedFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        owner.cacheService.setSaved(key, true);
                                    } else {
                                        // Requeue the download
                                        owner.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    rowsChanged = true;
                                }
                                // Start queued downloads when online
                                CacheItem.CacheState cacheItemState = cacheItem.state;
                                // Queued downloads start only when online, and only
                                // for downloadable items that are not live streams.
                                if (online && cacheItemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream()) {
                                            owner.cacheService.queueDownload(item.uri);
                                        }
                                    }
                                } else if ((cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING) && (!playlistIsCurrent || !trackIsCurrent)) {
                                    // cacheItemState was read before any update above. PLAYING and
                                    // STREAMING records are reset to STOPPED when this list is not
                                    // the service's or the track is not the current one; the
                                    // current track's record is set again just below.
                                    owner.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    rowsChanged = true;
                                }
                            }
                            // Send current playing state to cache db
                            if (playlistIsCurrent && trackIsCurrent) {
                                // Streaming and local playback are recorded as different states; a
                                // stopped service leaves the record as it is.
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                    rowsChanged = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    rowsChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run, and no playback states
                    // are written.
                    int trackCount = playlist.size();
                    for (int ix = 0; ix < trackCount && !isCancelled(); ix++) {
                        AudioItem item = playlist.getItem(ix);
                        if (item != null) {
                            String key = item.uri;
                            // Make sure the saved file exists
                            if (owner.cacheService.hasItem(key)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(key);
                                if (cacheItem.saved) {
                                    boolean fileExists = owner.savedFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        // Set the pinned file to unsaved
                                        owner.cacheService.setSaved(key, false);
                                        rowsChanged = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = owner.savedFileExists(cacheItem.fileName);
                                        if (fileExists) {
                                            owner.cacheService.setSaved(key, true);
                                        } else {
                                            // Requeue the download
                                            owner.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                        }
                                        rowsChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = owner.cacheService;
            }
            return rowsChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a boxed Boolean, unboxed here.
            boolean rowsChanged = (Boolean) result;
            if (!isCancelled() && rowsChanged && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // The shared file is switched to before this screen's own CACHE_FILENAME is preloaded.
            // This order is repeated on every connection.
            cacheService.switchFile("audio_cache.dat");
            cacheService.preload(CACHE_FILENAME);
            // A new sync pass starts on every connection, after the cache file has been preloaded.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio542406.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheServiceBinding = null;
        }
    };

    // Toggles the current time display while playback is paused
    private Blinker blinkTask = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each run flips the current time view, and blinkVisible holds the state the next
                // run applies; Blinker decides when runs happen.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // refreshPlaybackUi() and associated members

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Polls the service position into the seek bar and time label, posting itself again
            // through the seek bar after 1000 ms while the service is playing; once playback stops
            // it is not posted again.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // An unknown position (NONE) shows 0:00.
                    if (position != NONE) {
                        seekBar.setProgress(position);
                        String elapsed = TimeFormatter.format(position);
                        setCurrentTimeText(elapsed);
                    } else {
                        seekBar.setProgress(position);
                        String elapsed = "0:00";
                        setCurrentTimeText(elapsed);
                    }
                    if (audioService.isPlaying()) {
                        // Set progress update interval (1 second)
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Swaps the refresh icon for a progress layout when the menu item exists, or otherwise sets
     * refreshSpinning so onCreateOptionsMenu replays the spin. refreshSpinning stays true only
     * while a spin waits for the menu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_action_progress);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Restores the plain refresh icon and drops any waiting spin request.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshSpinning = false;
    }

    /**
     * Syncs the controls with the service. When the service plays this playlist, the seek bar is
     * enabled and set from its duration and position; otherwise the controls go back to an idle
     * state with the no_track title.
     */
    private void refreshPlaybackUi() {
        // Looked up again on every call, since onStop clears the cached seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                String elapsed;
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // Initialize current time display
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        // Reached only when the title is missing or shows the placeholder, so an
                        // existing real title is kept.
                        String nowPlaying = audioService.getNowPlayingText();
                        setTrackTitle(nowPlaying);
                    }
                    int position = audioService.getPosition();
                    if (position != NONE) {
                        seekBar.setProgress(position);
                        elapsed = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        elapsed = "0:00";
                    }
                    setCurrentTimeText(elapsed);
                    // Initialize total time display
                    int durationMillisecs = audioService.getDuration();
                    String duration;
                    // An unknown duration (NONE) shows 0:00.
                    if (durationMillisecs != NONE) {
                        duration = TimeFormatter.format(durationMillisecs);
                    } else {
                        duration = "0:00";
                    }
                    setTotalTimeText(duration);

                    if (audioService.isPlaying()) {
                        // Set progress update interval (1 second)
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // The service has not prepared the track yet, so the bar is enabled but stays
                    // at 0.
                    seekBar.setProgress(0);
                }

                // Check for the user scrubbing the seek bar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags cause a seek, and only while the service still plays
                        // this list; the time label follows the thumb either way.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                String elapsed = TimeFormatter.format(progress);
                                setCurrentTimeText(elapsed);
                            }
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }
                });
                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                String elapsed = "0:00";
                setCurrentTimeText(elapsed);
                elapsed = "0:00";
                setTotalTimeText(elapsed);
                String nowPlaying = getString(R.string.no_track);
                setTrackTitle(nowPlaying);
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service holds this playlist; playback of another list still shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean pause = (playing && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (pause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (pause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String nowPlaying) {
        // statusText is updated even when the title view is missing, so the text can be saved and
        // restored later.
        statusText = nowPlaying;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(nowPlaying);
        }
    }

    private void setCurrentTimeText(String elapsedString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(elapsedString);
        }
    }

    private void setTotalTimeText(String duration) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(duration);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    private void stopBlinking() {
        // Stops only once the time view is known, and forces it visible so that stopping mid-blink
        // does not leave it hidden.
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Second step of a set-as action, after settings write access. The action and position are
     * stored first; with storage already granted the sound is set at once and the pending values
     * cleared. Otherwise the permission is requested, after a confirm dialog when the system asks
     * for a rationale, and onRequestPermissionsResult continues with the same code.
     */
    private void setAsWithStoragePermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRequestExtra = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why we need to write files
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // showConfirmDialog wires one listener to both buttons, so the button id
                        // decides between requesting and abandoning.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio542406.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = NONE;
                                pendingRequestExtra = NONE;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = NONE;
                        pendingRequestExtra = NONE;
                    }
                });
            } else {
                // Request the permission. The result will be received in onRequestPermissionResult
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_CODE_SET_RINGTONE:
                    startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_SET_NOTIFICATION_SOUND:
                    startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_SET_ALARM_SOUND:
                    startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = NONE;
            pendingRequestExtra = NONE;
        }
    }

    private void showToast(String msg) {
        // Null or empty messages show nothing.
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

    // Shows the track info dialog once the track info has been retrieved
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Cleared before posting, so the finished lookup is neither cancelled later nor saved as
        // pending.
        trackInfoTask = null;
        trackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Order matters: the texts are filled and showingTrackInfo set before
                    // showDialog, because onPrepareDialog fills the views only when the flag is
                    // set. The scroll offset is reset for the new dialog.
                    removeDialog(DIALOG_LOADING);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcastText;

        // Compared by identity with the shared empty instance.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            // Shoutcast stats: status, current and peak listeners, max listeners, bitrate
            String lineEnd = System.getProperty("line.separator");
            // Example: item title "Radio One" and song "Live Set" give "Radio One", two line
            // separators, then "Live Set"; an empty song title keeps only the item title.
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineEnd + lineEnd + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Five lines: online or offline for a non-zero or zero status, then current and unique
            // listeners, peak listeners, maximum listeners and bitrate.
            shoutcastText =
                    getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineEnd +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineEnd +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineEnd +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineEnd +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // This path has no tag data, so artist, album and year are emptied and their dialog
        // sections hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean savedFileExists(String fileName) {
        // False without a bound cache service or with a null or empty name; otherwise checks the
        // file at the path the cache service builds for the name.
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    private boolean differsFromLastBadHtml(String url) {
        // A null url counts as matching, so a stream without a uri skips the metadata request;
        // with lastBadHtml null, any non-null url gives true.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Builds the listening_to share text for one item, or returns "" when the item has neither
     * title nor uri.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                String title = item.title;
                // Details go in parentheses in the order album, artist, year, separated by commas:
                // title "T" with album "A" and year "Y" gives "T (A, Y)", and with only a year "T
                // (Y)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += ", " + year;
                            }
                        }
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                nowPlaying = title;
                // A shareable uri is appended after a space.
                if (item.hasShareableUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                // Without a title the uri alone is used, or nothing when it is also empty.
                nowPlaying = "";
                if (item.uri != null && item.uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        // Empty text stays empty, so callers can substitute the app name line.
        return nowPlaying.length() == 0 ? "" : getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Asks the manager to load PLAYLIST_FILENAME within the given maximum age;
     * PlaylistManagerReceiver listens for the LOADED and NOT_LOADED broadcasts.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent plIntent = new Intent("com.belrato.dangduttopreggaeskaoffline.Audio542406.PlaylistManager.action.LOAD", null, this, Audio542406_PlaylistManager.class);
        plIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        plIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(plIntent);
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The first call attaches a PlaylistAdapter with this activity as click and context menu
        // listener; later calls give the current playlist to the existing adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, Audio542406.this, this, playlist, R.layout.audio_list_row_audio542406));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences(0) is this activity's private preferences file, the same one
        // savePlaylistState writes LIST_INDEX to.
        SharedPreferences settings = getPreferences(0);
        if (settings != null) {
            int listIx = settings.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIx);
            }
        }
        // Pending autoplay runs here when the service connected before the playlist arrived. An
        // explicit track plays if the service is stopped or paused on another list; otherwise
        // track 0 plays under the same condition. The flags are cleared once handled.
        if (playlist != null && audioService != null) {
            boolean playingCurrentPlaylist;
            if (autoPlayTrack >= 0) {
                playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || ((audioService.isPaused() && (!playingCurrentPlaylist)))) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = NONE;
            } else {
                // Returns before touching autoPlayPending when nothing is pending.
                if (!autoPlayPending) {
                    return;
                }
                playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Colors the controls. The parameter shadows the field, so the field is reached as
     * this.tintColor. highlightColor goes to play, pause, prev, next and the texts, and the
     * inactive color derived from the toolbar theme goes to the shuffle and repeat indicators.
     */
    private void applyThemeColors(int tintColor) {
        if (tintColor == -1) {
            // No swatch color, so derive the highlight color from the toolbar theme
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarTheme));
                highlightColor = tintColor;
            }
        } else {
            highlightColor = tintColor;
        }
        this.tintColor = highlightColor;

        // Get the theme element color
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // Without a toolbar theme, tintColor stays equal to highlightColor.
            this.tintColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, toolbarTheme), highlightColor);
        }
        ImageView buttonView = (ImageView) findViewById(R.id.play);
        if (buttonView != null) {
            buttonView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.pause);
        if (buttonView != null) {
            buttonView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(highlightColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(highlightColor);
        }
        buttonView = (ImageView) findViewById(R.id.prev);
        if (buttonView != null) {
            buttonView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.next);
        if (buttonView != null) {
            buttonView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (buttonView != null) {
            buttonView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.indicator_repeat);
        if (buttonView != null) {
            buttonView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(highlightColor);
        }
    }


    /**
     * First step of a set-as action. It stores the pending action and position and, on
     * confirmation, opens the system screen for this app's settings write access; onActivityResult
     * continues from there. Declining or cancelling clears the pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int extra) {
        pendingRequestCode = requestCode;
        pendingRequestExtra = extra;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.belrato.dangduttopreggaeskaoffline"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = NONE;
                        pendingRequestExtra = NONE;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = NONE;
                pendingRequestExtra = NONE;
            }
        });
    }

    private boolean canWriteSettings() {
        // Before API 23, writing system settings needs no runtime grant.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * The same listener handles OK and Cancel, and callers switch on the button id; dismissing the
     * dialog by other means goes to the cancel listener.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Checks in order: external storage mounted ("mounted" is Environment.MEDIA_MOUNTED), a
     * playlist, a valid position, not a live stream, and telephony for ringtones. Each failure
     * shows a toast; otherwise SetRingtoneService receives the item, the playlist folder and the
     * sound type.
     */
    private void startSetRingtone(int position, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // Can't set from a live stream
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Devices without telephony can't set a ringtone
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // Start a service to do the work
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(ringtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                // The callers here pass only the three RingtoneManager types.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private boolean hasTelephony() {
        // Devices reporting PHONE_TYPE_NONE count as lacking telephony.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            return true; // Unknown, so assume telephony is available
        }
    }

    /**
     * The local playlist takes the mode and is reshuffled on SHUFFLE. The service's playlist also
     * takes it, and is reshuffled only when hasSameOrder reports an order different from the local
     * one, or when there is no local playlist. The mode is committed to getPrefs, where
     * getShuffleMode reads it.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        // Also save the playlist mode to preferences
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Applies the mode to the service and the local playlist, updates the icon, and commits the
     * mode under REPEAT_MODE, where getRepeatMode reads it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        // Also save the repeat mode to preferences
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * OFF and unknown modes use the inactive tint; ONE_TRACK uses the repeat-one icon and
     * ALL_TRACKS the plain repeat icon, both in highlightColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = highlightColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = highlightColor;
                    break;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            // SHUFFLE keeps the current drawable and changes only its color.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = highlightColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * False while either the service or the playlist is missing; otherwise the result of isSameAs
     * between the two.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService != null && playlist != null) {
            return playlist.isSameAs(audioService.getPlaylist());
        }
        return false;
    }

    // Brings the service's playlist in line with a newly loaded or expanded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // Callers assign the playlist field to newPlaylist first, so this compares the
                // service's copy with the new list. A service playing a different list returns
                // before setPlaylist.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Recovers the playing track's position. If the service copy has no current
                    // index, or its item is not the one playing, the playing item is looked up in
                    // the new list by item and then by uri; a track that moved from index 2 to 5
                    // is found again at 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A lookup that finds nothing (-1) leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state before it is handed over.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Builds the base playlist from PLAYLIST_PATH, gives it to the manager in memory, and sends
     * EXPAND with the four resource array ids and SAVE_AFTER_EXPANDING. The local variable shadows
     * the field, which changes only when PLAYLIST_EXPANDED arrives; the spinner runs until that
     * broadcast or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent plIntent = new Intent("com.belrato.dangduttopreggaeskaoffline.Audio542406.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio542406_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = Audio542406.PLAYLIST_PATH;
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Playlist playlist = playlistExpander.build();
        // Hand the playlist to the manager directly, which saves a read/write of the file
        Audio542406_PlaylistManager.setCurrentPlaylist(playlist);
        plIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio542406_track_files);
        plIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio542406_track_titles);
        plIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio542406_track_descriptions);
        plIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio542406_track_types);
        plIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        plIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(plIntent);
        startRefreshAnimation();
    }

    private void playTrackAt(int position) {
        if (playlist != null) {
            // The index is set before the item is fetched, and the item comes from the adapter;
            // without an adapter nothing is sent to the service.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            // Starting service with the selected track will cause it to start playing
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Forces setTrackTitle to look the title view up again.
            titleView = null;

            // If the service is not connected yet, the play intent is also used to bind, so
            // onServiceConnected refreshes the controls; otherwise they refresh now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void savePlaylist() {
        Intent plIntent = new Intent("com.belrato.dangduttopreggaeskaoffline.Audio542406.PlaylistManager.action.SAVE", null, this, Audio542406_PlaylistManager.class);
        // Pass the playlist in so the shuffle order and track position is not lost
        plIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Handed over in memory before the SAVE action starts the manager.
        Audio542406_PlaylistManager.setCurrentPlaylist(playlist);
        startService(plIntent);
    }

    /**
     * Writes LIST_INDEX, the player state name and the current track index to the activity's own
     * preferences; nothing is written without a layout manager.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NONE means no row is fully visible, so the top row is stored instead.
            if (firstVisiblePosition == NONE) {
                firstVisiblePosition = 0;
            }
            SharedPreferences settings = getPreferences(0);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, firstVisiblePosition);
                    if (playlist != null) {
                        // playerState must be non-null, because its name is stored.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * A named preferences file, separate from getPreferences(0); it holds PLAYLIST_MODE and
     * REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.belrato.dangduttopreggaeskaoffline.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            // The stored string must be a ShuffleMode constant name, or valueOf throws
            // IllegalArgumentException; with nothing stored, SEQUENTIAL is used.
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            // The stored string must be a RepeatMode constant name, or valueOf throws
            // IllegalArgumentException; with nothing stored, OFF is used.
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
}
