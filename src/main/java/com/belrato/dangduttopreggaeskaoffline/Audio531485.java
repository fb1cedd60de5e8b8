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
 * The activity is its own click listener for the control buttons and, through PlaylistAdapter's
 * two interfaces, its own row-tap and row-context-menu listener; refreshPlaylistAdapter passes
 * this three times for those roles.
 */
public class Audio531485 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Mirrors the text last given to setTrackTitle, even when the title view is not found. Several
     * branches compare it with the no_track string to tell a real title from the placeholder, and
     * it is saved under STATUS_TEXT so a recreated activity shows the same title.
     */
    private String statusText;
    /**
     * These four flags gate both the entries added in onCreateItemContextMenu and the matching
     * branches in onContextItemSelected. In this class they are only set here, so all four menu
     * entries are offered; the ringtone one still depends on hasTelephony.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Read by onCreateOptionsMenu: true pins the share item to the toolbar with its icon, false
     * removes the item from the menu.
     */
    private boolean showShareAction = true;
    /**
     * The trackInfo strings are filled by fillTrackInfo, read by onPrepareDialog to build the info
     * dialog, and carried through onSaveInstanceState so the dialog can be rebuilt after
     * recreation. fillTrackInfo sets artist, album and year to empty strings, so those sections
     * show only when restored with text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True when Playlist.isExpandable reports that the track resources must go through the
     * playlist manager. It picks between loading through the manager and building the playlist in
     * place in onCreate, and it gates the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Kept so savePlaylistPosition can read the first fully visible row and refreshPlaylistAdapter
     * can scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private static boolean firstRun = true;
    /**
     * Set in onCreate only for a fresh launch that did not come from a notification. It makes
     * track 0 play once the service and playlist are both ready, and is cleared after that first
     * attempt so later reconnections do not restart playback.
     */
    private boolean autoPlayOnStart;
    /**
     * Row index to play at startup, taken from the starting intent's "AutoPlayTrack" extra on a
     * fresh launch; -1 means no explicit track. It takes priority over autoPlayOnStart and is
     * reset to -1 once used.
     */
    private int autoPlayTrack = -1;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays; it is set whenever the
     * playlist is expandable, since only then can a refresh re-expand it.
     */
    private boolean needRefreshAction;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
     * removed; updateRefreshMenu and hideRefreshAnimation check it before swapping the action
     * view.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while a refresh spinner is wanted but not yet attached, because the menu item did not
     * exist when the refresh began. It is saved under StartProgressWhenActionReady so
     * onCreateOptionsMenu can attach the spinner after recreation.
     */
    private boolean progressRunning;

    /**
     * Bundle and preference keys. LIST_INDEX, PLAYER_STATE_KEY and CURRENT_TRACK_KEY go into the
     * activity's private preferences; the rest go into the saved instance state.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String STATUS_TEXT = "StatusText";
    private static final String StartProgressWhenActionReady = "StartProgressWhenActionReady";
    private static final String NeedRefreshAction = "NeedRefreshAction";
    private static final String PlaylistIsExpandable = "PlaylistIsExpandable";
    private static final String GETTING_TRACK_KEY = "GettingTrackInfo";
    private static final String ShowingTrackInfo = "ShowingTrackInfo";
    /**
     * Key under which lastMetadataHtml is saved and restored.
     */
    private static final String LastBad7Html = "LastBad7Html";
    private static final String TrackInfoTitle = "TrackInfoTitle";
    private static final String TrackInfoAlbum = "TrackInfoAlbum";
    private static final String TrackInfoArtist = "TrackInfoArtist";
    private static final String TrackInfoYear = "TrackInfoYear";
    private static final String TrackInfoShoutcast = "TrackInfoShoutcast";
    private static final String TrackInfoDescription = "TrackInfoDescription";
    private static final String TrackInfoScrollY = "TrackInfoScrollY";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; passed as the maximum playlist age to
     * loadPlaylistIfStale from onCreate and onRestart.
     */
    private static final long DYNAMIC_LIST_REFRESH_AGE = 24 * 60 * 60 * 1000L;
    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Name of the shared preferences file holding the shuffle and repeat modes; it is separate
     * from getPreferences, which holds the scroll position.
     */
    private static final String PREF_NAME = "com.belrato.dangduttopreggaeskaoffline.AudioActivity";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

    /**
     * Request codes 1 to 3 double as runtime permission request codes and as the pending action
     * kept in requestCode; REQUEST_WRITE_SETTINGS is the startActivityForResult code for the
     * system write-settings screen.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Context menu items use the group id to name the action and the item id to carry the row
     * position, and onContextItemSelected dispatches on the group.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_ALTERNATE = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET_PROGRESS = 18;
    private static final int MENU_GROUP_DELETE_DOWNLOAD = 19;

    private int toolbarColor;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    /**
     * Builds the analytics event name: "Audio".toLowerCase() gives "audio", so the result is
     * "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio531485_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Maps a RingtoneManager type to its user-visible label for error toasts. Any value other than
     * the three sound types throws IllegalArgumentException, so callers pass only those constants.
     */
    private String getSoundTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: typeName = getString(R.string.ringtone); break;
            case RingtoneManager.TYPE_NOTIFICATION: typeName = getString(R.string.notification_sound); break;
            case RingtoneManager.TYPE_ALARM: typeName = getString(R.string.alarm_sound); break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Created each time the cache service connects and cancelled in onStop, so a sync does not
     * outlive the bound cache service.
     */
    private PlaylistCacheSyncTask cacheSyncTask;

    /**
     * Current display rotation, recorded in onCreate; -1 until then.
     */
    private int displayRotationValue = -1;
    /**
     * Inflated once in onCreateDialog for the info dialog; onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog. It is reset to 0 for each new dialog, captured on save,
     * and reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Item whose info is being fetched. It is set before showDialog(DIALOG_GETTING_TRACK_INFO) so
     * onPrepareDialog knows what to fetch, and cleared once the info is shown or the fetch is
     * cancelled. A non-null value is parcelled on save.
     */
    AudioItem pendingTrackItem;
    /**
     * The fetch currently running for the progress dialog. Cancelling that dialog or destroying
     * the activity cancels it with interruption.
     */
    InfoTask metadataTask;
    /**
     * True while the info dialog is meant to be visible. Its buttons clear it, and onPrepareDialog
     * fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Package-private and volatile. isNewMetadata compares it with an item's uri to decide whether
     * a live stream needs a new fetch, and it travels through saved state under LastBad7Html.
     */
    volatile String lastMetadataHtml;

    /**
     * Set when the activity is retained for a configuration change and cleared in onPause.
     */
    private boolean returningFromConfigChange;
    private Playlist playlist;

    /**
     * Created with the activity, so it posts to the main thread; dialog work requested from
     * metadata callbacks is posted through it.
     */
    private final Handler handler = new Handler();

    /**
     * Worked example: title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)". A
     * stream item then has a space and its source appended. Without a title only the source is
     * used. A non-empty result is passed through the listening_to format.
     */
    private String buildTrackDescription(AudioItem trackItem) {
        String description = "";

        if (trackItem != null) {
            String title = trackItem.title;
            if (title != null && title.length() > 0) {
                description += title;
                String album = trackItem.album;
                String artist = trackItem.artist;
                String year = trackItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The bracketed part joins whatever is present in the fixed order album, artist,
                // year, separated by ", ". For example, artist "B" and year "2001" with no album
                // gives "Song (B, 2001)"; with none of the three there are no brackets.
                if (hasAlbum || hasArtist || hasYear) {
                    description += " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasArtist) {
                        description += artist;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }
                // The source is appended only when hasShareableUri allows it, so the shared text
                // does not carry a uri for items that decline it.
                if (trackItem.hasShareableUri()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += trackItem.uri;
                }
            } else {
                String filename = trackItem.uri;
                if (filename != null && filename.length() > 0) {
                    description += trackItem.uri;
                }
            }
        }

        // An empty description stays empty instead of being formatted, so callers can test for
        // length 0 and substitute the app name.
        description = description.length() == 0 ? "" : getString(R.string.listening_to, description);

        return description;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad layout is reloaded whenever the base class signals a delayed ad load, as well as
        // once in onCreate.
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    private static final String[] PERMISSIONS_WRITE_EXTERNAL_STORAGE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * The pending ringtone-type action and the row it applies to, kept while permission dialogs
     * and the system settings screen are showing. -1 means nothing is pending, and each outcome of
     * the flow resets both to -1.
     */
    private int requestCode = -1;
    private int requestArg = -1;

    /**
     * Before API 23 (M) the write-settings permission is granted at install, so only newer
     * versions ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean hasPermission;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        } else {
            hasPermission = true;
        }
        return hasPermission;
    }

    /**
     * Defaults to true when there is no TelephonyManager. A device whose phone type is
     * PHONE_TYPE_NONE, such as a Wi-Fi-only tablet, gets false, which hides the ringtone entry and
     * blocks setting a ringtone in setAsSound.
     */
    private boolean hasTelephony() {
        boolean telephonyAvailable = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            telephonyAvailable = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }

        return telephonyAvailable;
    }

    /**
     * Second step of the set-as-sound chain, run after write-settings access is confirmed. It
     * stores the action and row, then either asks for storage permission, with the answer arriving
     * in onRequestPermissionsResult under the same request code, or, when already granted, runs
     * setAsSound at once.
     */
    private void runWithStoragePermission(int requestCode, int arg) {
        this.requestCode = requestCode;
        this.requestArg = arg;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission to save the file
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When the system suggests a rationale, the user first sees an explanation. OK
                // then issues the real request, while Cancel or dismissing clears the pending
                // action, so a later permission result cannot act on a stale row.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio531485.this,
                                                PERMISSIONS_WRITE_EXTERNAL_STORAGE,
                                                Audio531485.this.requestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        Audio531485.this.requestCode = -1;
                                        requestArg = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio531485.this.requestCode = -1;
                                requestArg = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        PERMISSIONS_WRITE_EXTERNAL_STORAGE,
                        requestCode);
            }
        } else {
            // Permission already held: map the request code to the RingtoneManager type and act
            // now. A code outside the three ringtone-type codes does nothing before the pending
            // action is cleared.
            switch (requestCode) {
                case REQUEST_SET_RINGTONE: {
                    setAsSound(arg, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_SET_NOTIFICATION: {
                    setAsSound(arg, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_SET_ALARM: {
                    setAsSound(arg, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            this.requestCode = -1;
            this.requestArg = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file when it is older than ifOlderThan.
     * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, and
     * the second leads to expandPlaylist. onCreate passes 0 instead of the day-long age while
     * track info is shown or being restored.
     */
    private void loadPlaylistIfStale(long ifOlderThan) {
        Intent intent = new Intent("com.belrato.dangduttopreggaeskaoffline.Audio531485.PlaylistManager.action.LOAD",
                null, this, Audio531485_PlaylistManager.class);
        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME",
                "Audio531485_playlist.json");
        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", ifOlderThan);
        startService(intent);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is expected to be a ServiceBinder whose serviceReference yields the
            // AudioService; any other binder fails the cast.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            serviceBound = true;

            // Refreshes controls now that the service is known; before this point updatePlayerUi
            // shows the no-track state.
            updatePlayerUi();

            // A service that is already paused on this playlist resumes the blinking time display
            // that marks the paused state.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            // Reconciles playlists. If the service already holds a non-empty playlist that
            // isSameAs ours, the activity adopts the service's instance so both share one current
            // index and state. If the service holds nothing or an empty list, ours is handed over.
            // A different playlist in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist oldPlaylist = audioService.getPlaylist();
                if (oldPlaylist != null && oldPlaylist.size() != 0) {
                    if (playlist.isSameAs(oldPlaylist)) {
                        playlist = oldPlaylist;
                        audioService.startPosition = 0;

                        // Auto-start is turned off so that only the explicit play calls below, or
                        // the user, start playback.
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(oldPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }

                // Startup playback runs once. An explicit AutoPlayTrack index plays
                // unconditionally. Otherwise autoPlayOnStart plays track 0 only if the service is
                // stopped, or paused on a different playlist, so an unrelated paused session is
                // replaced but music already running is not restarted. Both flags are cleared
                // afterwards.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrackAt(0);
                    }
                    autoPlayOnStart = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy, so code
            // that checks audioService for null still sees it.
            serviceBound = false;
        }
    };

    private PendingTask pendingCacheHolder;

    /**
     * The cache service is pointed at its files before PlaylistCacheSyncTask starts, because the
     * task reads cache entries for every row as soon as it runs.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

            cacheServiceBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preload("Audio531485_cache.dat");
            // The task is stored so onStop can cancel it.
            cacheSyncTask = new PlaylistCacheSyncTask();
            cacheSyncTask.activity = Audio531485.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            pendingCacheHolder = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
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
     * Handles the transport and mode buttons wired up in onCreate, dispatching on the view id.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands the activity's playlist to the service and starts it at the playlist's
        // current index, or 0 when there is no playlist. Without a bound service the tap does
        // nothing.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE", 0);
                startService(intent);
                eventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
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
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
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
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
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
            }
        }
    }

    /**
     * Negative positions, such as a row no longer bound to an adapter position, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Every entry uses the row position as its item id, which onContextItemSelected reads back
     * with getItemId, and a group id that names the action. An invalid position leaves the menu
     * empty. A null item still gets the sound and share entries under a generic header, but no
     * track-info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone needs both the flag and a phone radio, since setAsSound refuses a ringtone
            // on devices without telephony.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Receives the player's local broadcasts registered in onStart and turns them into seek bar,
     * title and button updates.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are dropped unless the service is playing this activity's playlist, so
            // another screen's playback never changes this UI.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            // The state travels as a PlaybackState name; valueOf throws if the extra is missing or
            // names no constant.
            if ("com.belrato.dangduttopreggaeskaoffline.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.extra.STATE");
                intent.getIntExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Preparing shows the service's title, switches to the pause button, stops
                    // blinking and rewinds the seek bar and time to 0:00 before the new track
                    // starts.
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
                    // Stopped rewinds the seek bar and shows play. The title is blanked unless it
                    // already shows the no-track text, so that placeholder survives.
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Playing runs updatePlayerUi, which also re-arms the once-a-second progress
                    // updater.
                    case Playing: {
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    }
                    default:
                        break;
                }
                // The rows are redrawn after every state change so per-row playback indicators
                // follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.belrato.dangduttopreggaeskaoffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.belrato.dangduttopreggaeskaoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.belrato.dangduttopreggaeskaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.belrato.dangduttopreggaeskaoffline.broadcast.TRACK_CHANGED".equals(action)
                    && "com.belrato.dangduttopreggaeskaoffline.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    /**
     * serviceBound follows the connection callbacks, while serviceStarted records that a bind was
     * requested. onStart checks both so a second bind is not issued while the first connection is
     * still pending.
     */
    private boolean serviceBound;
    private AudioService audioService;
    private boolean serviceStarted;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    /**
     * Builds the strings for the info dialog. A metadata object that is null, or is the same
     * reference as TrackMetadata.empty(), leaves only the item title and no details. Otherwise the
     * title gains the current song after a blank line, so "Radio X" playing "Hit" becomes "Radio
     * X", an empty line, then "Hit". The details list online status, current and unique listeners,
     * peak, maximum and bitrate, one per line.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        String details;
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + newline + newline + metadata.getSongTitle() : item.title;
            // Any non-zero status counts as online; 0 selects the offline string.
            details = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            details = "";
        }
        trackInfoShoutcast = details;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Can be reached from a fetch callback, so the dialog work is posted to the main thread. The
     * task and pending item are cleared first, so a cancel arriving after completion finds no task
     * to cancel.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        metadataTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Order matters: the progress dialog is removed so a later showDialog rebuilds
                    // it, the strings are filled, and the scroll is reset to the top before
                    // onPrepareDialog runs for the info dialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewMetadata(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null uri that differs from lastMetadataHtml. A null uri gives false, so
     * a live stream without a source opens the info dialog with empty metadata instead of
     * fetching.
     */
    private boolean isNewMetadata(String sourceUri) {
        return sourceUri != null && !sourceUri.equals(lastMetadataHtml);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String modeMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !audioPlaylist.hasSameOrder(playlist))) {
                audioPlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (modeMessage != null && modeMessage.length() > 0) {
            showToast(modeMessage);
        }
    }

    /**
     * One Toast is reused so rapid mode taps replace the text instead of queueing several toasts.
     */
    private Toast toast = null;

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * Placeholders until applyThemeColors derives real colors from the toolbar theme.
     */
    private int defaultTintColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;

    /**
     * Shows mode by tint, not by drawable: SEQUENTIAL gets the dimmed accent color, and SHUFFLE
     * the full default tint with whatever drawable is already set. The default branch cannot be
     * reached with the two modes handled above.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton imageButton =
                (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                }
                case SHUFFLE: {
                    color = defaultTintColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the repeat mode to the service and the playlist, updates the icon, commits it to
     * preferences, and shows a toast only when a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String modeMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }
        if (modeMessage != null && modeMessage.length() > 0) {
            showToast(modeMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon dimmed, ONE_TRACK switches to the repeat-one icon at full
     * tint, and ALL_TRACKS uses the plain icon at full tint; the final setColorFilter decides the
     * visible color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = defaultTintColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = defaultTintColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reads both modes from preferences, so the icons follow what was last persisted rather than
     * the service's current modes.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the which argument; the
     * cancel listener covers back presses and outside taps, which trigger neither button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Pause is shown only when playback is active and it is this playlist that plays; for any
     * other playlist the play button stays visible. Both buttons are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The time and title setters find their views lazily and cache them; onStop and playTrackAt
     * null some of these caches so the next call looks them up again.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * statusText is updated before the view lookup, so comparisons and saved state stay correct
     * even when the view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Called from the sync task's background thread. It is true only with a bound cache service, a
     * non-empty name, and a file that exists at the path the service reports.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * String resource for the app name, resolved once in onCreate and used when share text falls
     * back to the app name.
     */
    int appNameResId = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Current phase of the blinking current-time view; titleBlinker flips it on each tick.
     */
    private boolean timeTextHidden = false;

    /**
     * Last step of the set-as-sound chain. Checks run in order: external storage mounted, playlist
     * present, index valid, item not a live stream, and telephony present for ringtones. Each
     * failure ends in its own toast. On success, SetRingtoneService receives the item, the
     * playlist folder and the sound type, and its outcome comes back as a broadcast to
     * SetRingtoneReceiver.
     */
    private void setAsSound(int track, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem track1 = null;
                if (playlist.isValidIndex(track)) {
                    track1 = playlist.getItem(track);
                }
                if (track1 != null) {
                    if (track1.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.AUDIO_ITEM", track1);
                        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Return from the system write-settings screen. If access is now granted and an action is
     * pending, the chain continues to the storage permission step; otherwise the pending action is
     * dropped. The result code is not consulted, only the current permission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (this.requestCode != -1 && this.requestArg != -1) {
                    runWithStoragePermission(this.requestCode, this.requestArg);
                }
            } else {
                this.requestCode = -1;
                this.requestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * First step when write-settings access is missing. After the user agrees, the system screen
     * for this package opens, and onActivityResult with REQUEST_WRITE_SETTINGS resumes the chain.
     * Declining or dismissing clears the pending action.
     */
    private void requestWriteSettingsPermission(int requestCode, int arg) {
        this.requestCode = requestCode;
        this.requestArg = arg;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + Audio531485.this.getPackageName()));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                Audio531485.this.requestCode = -1;
                                Audio531485.this.requestArg = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio531485.this.requestCode = -1;
                        Audio531485.this.requestArg = -1;
                    }
                }
        );
    }

    /**
     * A swatchColor of -1 means no content color was supplied, so the text color of the toolbar
     * theme becomes the tint; if no theme is set, the previous tint stays. The accent is the
     * theme's inactive variant of the tint and marks off modes. Transport buttons, title and times
     * get the tint, while the mode indicators start with the accent until updateModeIcons picks
     * per-mode colors.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarTheme));
                defaultTintColor = swatchColor;
            }
        } else {
            defaultTintColor = swatchColor;
        }
        accentColor = defaultTintColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, toolbarTheme),
                    defaultTintColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(defaultTintColor,
                    PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(defaultTintColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(defaultTintColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(defaultTintColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(defaultTintColor,
                    PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(defaultTintColor,
                    PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(defaultTintColor);
        }
    }

    /**
     * Reads the stored repeat mode name, defaulting to OFF. valueOf throws if the stored string
     * names no RepeatMode. The playlist, service and OFF fallbacks apply only when no preferences
     * object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode =
                prefs != null ? Playlist.RepeatMode.valueOf(prefs.
                        getString(REPEAT_MODE_KEY,
                                Playlist.RepeatMode.OFF.name())) :
                        null;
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

    /**
     * Same scheme for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode =
                prefs != null ? Playlist.ShuffleMode.valueOf(prefs.
                        getString(PLAYLIST_MODE_KEY,
                                Playlist.ShuffleMode.SEQUENTIAL.name())) :
                        null;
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

    /**
     * Records the first fully visible row; -1, when no row is fully visible, is stored as 0. The
     * player state name and current index are stored with it. Only LIST_INDEX is read back in this
     * class, by refreshPlaylistAdapter.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int lastIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            lastIndex = lastIndex == -1 ? 0 : lastIndex;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, lastIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is bound, a playlist exists, and the service's playlist isSameAs
     * the activity's. Most UI updates and forwarded commands depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playingThisPlaylist =
                audioService != null &&
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist());
        return playingThisPlaylist;
    }

    // If the refresh action isn't available yet, remember to show progress once it is
    private void updateRefreshMenu() {
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            // The refresh item is replaced by a progress layout, which shows a spinner in place of
            // the button until hideRefreshAnimation clears it.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_progress);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        progressRunning = startWhenReady;
    }

    /**
     * Restores the normal refresh item and clears the pending flag, so a later onCreateOptionsMenu
     * will not attach a spinner.
     */
    private void hideRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressRunning = false;
    }

    /**
     * The playlist reaches the manager through the static setCurrentPlaylist. It must be set before
     * startService, because the intent names only the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.belrato.dangduttopreggaeskaoffline.Audio531485.PlaylistManager.action.SAVE",
                null, this, Audio531485_PlaylistManager.class);
        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME",
                "Audio531485_playlist.json");
        Audio531485_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.checkState();
                // Callers pass the playlist field itself, so playlist and loadedPlaylist are one
                // object here. If the service's list isEqualTo it, only the playback state is
                // copied. A different list (not isSameAs) returns early, leaving the service
                // untouched.
                if (!currentPlaylist.isEqualTo(playlist)) {
                    if (!currentPlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // The service's current track is located in the reloaded list. Its old index
                    // is kept if it still holds the same track; otherwise the item is searched by
                    // identity, then by uri. For example, if the service is at index 3 but the
                    // reloaded list has that track at 5, the search finds 5 and the loaded list
                    // selects it.
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.isSameTrack(currentPlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = loadedPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, or one that is out of range, leaves the loaded list's own
                    // current index unchanged.
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                loadedPlaylist.playerState = audioService.getPlaybackState();
            }
            // Reached with or without a service playlist, so the service always ends up holding
            // the loaded list when both are non-null.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Receives the playlist manager's broadcasts registered in onStart: loaded, not loaded, saved,
     * expanded and error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belrato.dangduttopreggaeskaoffline.Audio531485.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before playlist is replaced: the new list is pushed to the service later
                // only if the service holds no playlist or holds the activity's current one, so
                // another screen's playback is not taken over.
                boolean updateServicePlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateServicePlaylist = false;
                }
                // Modes come from preferences and override whatever the loaded file carried, so
                // user choices made since the last save win.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio531485_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateModeIcons();

                    // The loaded list, now carrying the current modes and index, is saved back
                    // through the manager; the PLAYLIST_SAVED broadcast this produces is ignored
                    // below, so no loop forms.
                    savePlaylist();

                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.belrato.dangduttopreggaeskaoffline.Audio531485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be loaded, so the list is rebuilt from the bundled
                // resource arrays.
                expandPlaylist();
            } else if ("com.belrato.dangduttopreggaeskaoffline.Audio531485.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Handled like a load, except that no savePlaylist call is made here, since
                // expandPlaylist asked the manager to save after expanding, and no player UI
                // refresh runs. The spinner is hidden even when the manager returned no playlist.
                boolean updateServicePlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateServicePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio531485_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateModeIcons();

                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAnimation();
            } else if (!"com.belrato.dangduttopreggaeskaoffline.Audio531485.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.belrato.dangduttopreggaeskaoffline.Audio531485.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusText = intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Saves the scroll position each time the activity leaves the foreground, so the next
     * refreshPlaylistAdapter can scroll back.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        returningFromConfigChange = false;
    }

    /**
     * The runnable toggles the current-time view, not the title, between visible and invisible on
     * each tick; the tick timing belongs to Blinker.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeTextHidden) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeTextHidden = !timeTextHidden;
            }
        }
    });

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Does nothing when the time view was never found. Otherwise it stops the ticks and forces the
     * view visible, so stopping during a hidden phase does not leave the time blank.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. It restores the
     * saved scroll row, default 0, and then runs any pending startup playback. This is the second
     * place where startup playback can fire; whichever of this method and the service connection
     * first sees both a playlist and a service consumes the flags.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this,
                    playlist, R.layout.audio_list_row_audio531485));
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // Here an explicit track plays only when the service is stopped, or paused on a
            // different playlist, unlike the connection callback, which plays it unconditionally.
            if (autoPlayTrack >= 0) {
                boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                    playTrackAt(0);
                }
            } else {
                // Neither flag set: return early, skipping the reset below.
                return;
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Rebuilds the playlist from bundled resources in the manager. A skeleton playlist carrying
     * the path, source, current modes and owner class is handed over through the static setter
     * first, because the intent names only resource arrays and the output file. The manager is
     * told to save after expanding and answers with PLAYLIST_EXPANDED or ERROR, and the spinner
     * starts until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.belrato.dangduttopreggaeskaoffline.Audio531485.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio531485_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio531485/playlist_972270_855081_531485";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio531485_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio531485_track_files);
        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio531485_track_titles);
        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio531485_track_descriptions);
        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio531485_track_types);
        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME",
                "Audio531485_playlist.json");
        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        updateRefreshMenu();
    }

    /**
     * Final answer to a storage permission request. A grant runs the stored action on the stored
     * row. A denial, or an empty result array such as from an interrupted request, does nothing.
     * The pending action is cleared in every case, including for codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(requestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_SET_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(requestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_SET_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(requestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.requestCode = -1;
        requestArg = -1;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Only expandable playlists are refreshed on return. An EXPANDED status re-expands from
     * resources; a SAVED status reloads the file if it is older than a day. Other statuses leave
     * the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio531485_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(DYNAMIC_LIST_REFRESH_AGE);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Saves what onCreate needs to rebuild the track-info flow. A pending fetch item is parcelled
     * so onCreate can tell that a fetch was under way, and the info dialog's scroll offset is read
     * from the live view only while it is showing. The spinner and refresh flags keep the options
     * menu consistent after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_KEY, pendingTrackItem);
        }
        outState.putString(LastBad7Html, lastMetadataHtml);
        outState.putBoolean(ShowingTrackInfo, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TrackInfoScrollY, trackInfoScrollY);
            }
        }
        outState.putString(TrackInfoTitle, this.trackInfoTitle);
        outState.putString(TrackInfoAlbum, this.trackInfoAlbum);
        outState.putString(TrackInfoArtist, this.trackInfoArtist);
        outState.putString(TrackInfoYear, this.trackInfoYear);
        outState.putString(TrackInfoShoutcast, this.trackInfoShoutcast);
        outState.putString(TrackInfoDescription, this.trackInfoDescription);
        outState.putBoolean(StartProgressWhenActionReady, progressRunning);
        outState.putBoolean(NeedRefreshAction, needRefreshAction);
        outState.putBoolean(PlaylistIsExpandable, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        returningFromConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds both services once per start cycle, with serviceStarted guarding against a second bind
     * before the first connection arrives. Receivers are registered with LocalBroadcastManager, so
     * they only see broadcasts sent in this process, and each is null-checked to avoid double
     * registration. The final updatePlayerUi shows the no-track state until the player connects.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.belrato.dangduttopreggaeskaoffline.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.belrato.dangduttopreggaeskaoffline.Audio531485.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belrato.dangduttopreggaeskaoffline.Audio531485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belrato.dangduttopreggaeskaoffline.Audio531485.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belrato.dangduttopreggaeskaoffline.Audio531485.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belrato.dangduttopreggaeskaoffline.Audio531485.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlayerUi();
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is busy saving or
     * expanding. The sync task is cancelled. The player connection is unbound when it was bound or
     * merely requested, and the cache connection whenever either condition holds. All three
     * receivers are unregistered, cached views are dropped so they are looked up again, and the
     * spinner is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio531485_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        boolean bindRequested = serviceBound || serviceStarted;
        if (bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (cacheServiceBound || bindRequested) {
            unbindService(cacheServiceConnection);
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
        titleView = null;
        seekBar = null;
        hideRefreshAnimation();
    }

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Reconciles the cache service's entries with the playlist and the player state on a
     * background thread. The activity field is not set by a constructor, so it must be assigned
     * before execute(). The task reads activity.playlist once at the start, and audioService and
     * audioCacheService directly while it runs. It returns whether any entry changed, so that onPostExecute can
     * redraw the list only when needed.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
        /**
         * Outer instance the task reads and updates. It is set after construction and before
         * execute, and is used from both the background thread and onPostExecute.
         */
        Audio531485 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Without a playlist or a bound cache service nothing is reconciled and the result is
            // false.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageReady = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
                // Queued downloads are re-queued only while NetworkUtils reports the device
                // online.
                boolean allowDownloads = NetworkUtils.isOnline();
                if (activity.audioService != null) {
                    boolean playingCurrent = currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands for the
                    // current item, so no row counts as the current track.
                    AudioItem currentItem = playingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = currentPlaylist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            boolean isCurrentTrack = playlistItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(uri);
                                // A saved entry keeps its saved flag only while storage is ready
                                // and the cached file still exists on disk.
                                if (item.saved) {
                                    if (!(storageReady && activity.isCachedFileAvailable(item.fileName))) {
                                        activity.audioCacheService.setSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.isCachedFileAvailable(item.fileName)) {
                                        activity.audioCacheService.setSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = item.state;
                                // Rows still marked PLAYING or STREAMING that are not the current
                                // track of this playlist are set to STOPPED. For example, if row 2
                                // still shows PLAYING after playback moved to row 4, row 2 becomes
                                // STOPPED and row 4 is marked in the block below.
                                if (allowDownloads && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(playlistItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!playingCurrent || !isCurrentTrack)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's cache state mirrors the player: playing becomes
                            // STREAMING or PLAYING depending on isStreaming, paused becomes
                            // PAUSED. Any other state skips the row without marking a change.
                            if (playingCurrent && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no player bound only the saved and downloaded checks run; playback
                    // states are left as they are.
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = currentPlaylist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(uri);
                                if (item.saved) {
                                    if (storageReady && activity.isCachedFileAvailable(item.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setSaved(uri, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.isCachedFileAvailable(item.fileName)) {
                                        activity.audioCacheService.setSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread after the background pass, and redraws the list only when the
         * pass reported a change and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object o) {
            Boolean changed = (Boolean)o;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shared preferences named by PREF_NAME, holding the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The playlist's current index is set first, so it moves even when playback cannot start. The
     * track must exist in the adapter and a service must be present. The service receives the
     * playlist and a play intent with the index, and the cached title view is dropped so the next
     * title update looks it up again. If the service is not bound, the same play intent is used to
     * bind, and updatePlayerUi waits for the connection.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter =
                (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(trackIndex) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Looks up the seek bar afresh each time, because onStop dropped the cached one.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // With this playlist playing, the seek bar is enabled. Once the player is prepared,
            // the bar's maximum is the duration, and -1 for position or duration is shown as
            // "0:00". The title is taken from the service only when none is showing yet or the
            // no-track text is up. The progress updater is armed only while actually playing.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String timeString = "0:00";
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(timeString);
                    int duration = audioService.getDuration();
                    timeString = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(timeString);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while this playlist is playing; programmatic
                // setProgress calls from broadcasts and the updater do not seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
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
            } else {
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
            }
        }
    }

    /**
     * Polls the player once a second. It re-posts itself only while the player is playing, so the
     * chain ends by itself after pause or stop, and a -1 position shows as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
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
     * A swatch of -1 means the toolbar has no swatch, so the controls keep their background. The
     * content color, which may also be -1, goes to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int contentColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlLayout =
                    (LinearLayout)findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(contentColor);
    }

    /**
     * The item id is the row position set in onCreateItemContextMenu; -1 marks an item this
     * activity did not add, which goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        // Track info only records the item and opens the progress dialog. The fetch itself starts
        // in onPrepareDialog, which reads pendingTrackItem.
        if (group == MENU_GROUP_TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingTrackItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch (group) {
            // Each sound type uses the same chain: without write-settings access the system
            // settings screen comes first, then onActivityResult, then the storage permission,
            // then setAsSound.
            case MENU_GROUP_RINGTONE: {
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        runWithStoragePermission(REQUEST_SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
                    }
                    return true;
                }
                break;
            }
            case MENU_GROUP_NOTIFICATION: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        runWithStoragePermission(REQUEST_SET_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, position);
                    }
                    return true;
                }
                break;
            }
            case MENU_GROUP_ALARM: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        runWithStoragePermission(REQUEST_SET_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM, position);
                    }
                    return true;
                }
                break;
            }
            // Shares the row's description, or the app-name text when the description is empty, as
            // plain text through ACTION_SEND without a chooser.
            case MENU_GROUP_SHARE: {
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String trackDescription = buildTrackDescription(audioItem);
                            String shareContent = trackDescription.length() == 0
                                    ? getString(R.string.listening_to,
                                    AppNameProvider.getAppName(this, appNameResId)) : trackDescription;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareContent);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            // Only cacheable, non-live items are downloaded. A bound cache service takes the
            // download directly with the play PendingIntent; otherwise a DOWNLOAD intent carries
            // the uri, AUTOPLAY true and the same PendingIntent to the cache service.
            case MENU_GROUP_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // The play intent is wrapped in a PendingIntent and handed to the
                        // download, so playback starts after the download. Each of the two
                        // PendingIntents gets its own request code from IdGenerator.next().
                        int playRequestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = audioItem.title;
                        Intent playIntent =
                                new Intent("com.belrato.dangduttopreggaeskaoffline.audio.action.PLAY", null, this,
                                        AudioService.class);
                        playIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio531485_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.TITLE", trackTitle);
                        }
                        Intent loadPlaylistIntent = Audio531485_PlaylistManager.createLoadIntent(this,
                                "Audio531485_playlist.json");
                        // A PendingIntent for loading the saved playlist file is nested inside the
                        // play intent, under its own request code from IdGenerator.next().
                        playIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                        loadPlaylistIntent, 0));
                        PendingIntent playPendingIntent =
                                PendingIntent.getService(this, playRequestCode,
                                        playIntent, 0);
                        // Without a PendingIntent nothing is downloaded; the error toast is shown
                        // and the selection still counts as handled.
                        if (playPendingIntent == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(
                                    audioItem.uri, false, true, playPendingIntent);
                        } else {
                            Intent intent =
                                    new Intent("com.belrato.dangduttopreggaeskaoffline.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.AUTOPLAY", true);
                            intent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.AUTOPLAY_INTENT",
                                    playPendingIntent);
                            startService(intent);
                        }
                        eventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            }
            // A queued download is asked for directly from a bound cache service, or else sent as
            // a DOWNLOAD intent with AUTOPLAY false.
            case MENU_GROUP_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                            return true;
                        }
                        Intent intent =
                                new Intent("com.belrato.dangduttopreggaeskaoffline.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.FROM_URI",
                                audioItem.uri);
                        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it the selection falls through as
            // handled with no effect.
            case MENU_GROUP_CANCEL_DOWNLOAD: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            }
            case MENU_GROUP_PLAY:
            case MENU_GROUP_PLAY_ALTERNATE: {
                playTrackAt(position);
                eventName();
                getActivityTitleForAnalytics();
                return true;
            }
            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service is playing; any other row is ignored.
            case MENU_GROUP_PAUSE: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            }
            case MENU_GROUP_STOP: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            }
            // On the current track of the playing playlist, the player seeks to 0 and the cached
            // progress is reset. On any other row only the cached progress is reset, which needs
            // the cache service. The list is redrawn so progress indicators update.
            case MENU_GROUP_RESET_PROGRESS: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            case MENU_GROUP_DELETE_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            // A bound cache service deletes the file directly; otherwise a DELETE
                            // intent carries the uri to the cache service.
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        Intent intent =
                                new Intent("com.belrato.dangduttopreggaeskaoffline.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.FROM_URI",
                                audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Every listed group ends here as handled, including when its action could not run; only
        // unknown groups reach the superclass.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The inner null check repeats the outer one; together they leave share pinned as an
        // action with its icon.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The spinner deferred by updateRefreshMenu, while no menu existed, is attached now that
        // the refresh item has been found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                updateRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu radio items from the persisted modes each time the menu opens, so they
     * match changes made through the buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle items change the mode but leave handled false, so they also go to the superclass,
     * whose answer becomes the return value. Repeat items act only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode loopMode;

        switch (item.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.share: {
                String shareContent = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        shareContent = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioInfoItem = audioService.getCurrentItem();
                    if (audioInfoItem != null && audioInfoItem.hasShareableUri()) {
                        if (shareContent.length() > 0) {
                            shareContent += " ";
                        }
                        shareContent += audioInfoItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioInfoItem = playlist.getCurrentItem();
                    shareContent = buildTrackDescription(audioInfoItem);
                }
                if (shareContent.length() == 0) {
                    shareContent =
                            getString(R.string.listening_to, AppNameProvider.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareContent);
                startActivity(intent);
                handled = true;
                break;
            }
            // Always shows the no-current-track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    loopMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(loopMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    loopMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(loopMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    loopMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(loopMode, null);
                    handled = true;
                }
                break;
            }
            // Refresh saves the scroll row, then re-expands the playlist from resources, which
            // also starts the spinner.
            case R.id.refresh: {
                savePlaylistPosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The managed-dialog mechanism calls this once per id until removeDialog. The info view is
     * inflated here and kept in trackInfoView for onPrepareDialog and onSaveInstanceState, and
     * both ways out of the dialog clear showingTrackInfo so it is not restored later.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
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
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                final ProgressDialog progDialog = new ProgressDialog(this);
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                // Cancelling the wait stops the fetch and removes the dialog, so the next request
                // builds a new one. With no task running the cancel only closes the dialog.
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * Runs on every showDialog, so the info dialog is refilled each time it is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Each of the five sections shows its heading, divider and text only when its
                // string is non-empty and hides all three otherwise; a missing title falls back to
                // track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(
                                trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View view = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text is laid out;
                                // an immediate scrollTo could be clamped against the old content
                                // height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // Starts the metadata fetch the progress dialog waits for. Live streams use
            // MetadataTask, but only when the source differs from lastMetadataHtml. Otherwise the
            // info dialog opens at once with empty metadata. Bundled assets use AssetMetadataTask,
            // and all other items use StreamInfoTask. Every path ends in the info dialog, or in the
            // dialog being removed.
            case DIALOG_GETTING_TRACK_INFO: {
                // After the info dialog opens, showTrackInfo clears pendingTrackItem, so a later
                // call with no item takes the error branch below.
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (isNewMetadata(audioItem.uri)) {
                            pendingTrackItem = audioItem;
                            MetadataTask streamMetadataTask =
                                    new MetadataTask(new Audio531485DownloadListener(Audio531485.this, audioItem));
                            metadataTask = streamMetadataTask;
                            streamMetadataTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, TrackMetadata.empty());
                        }
                        // Returning here skips the asset and stream paths, which serve recorded
                        // items only.
                        return;
                    }
                    pendingTrackItem = audioItem;
                    TrackInfoCallback metadataListener = new Audio531485TrackInfoCallback(Audio531485.this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                        metadataTask = assetTask;
                        try {
                            String source = audioItem.uri;
                            // The asset path joins the playlist folder and the item uri with "/":
                            // folder "music" and uri "a.mp3" give "music/a.mp3". A null or empty
                            // folder leaves the uri alone.
                            String folder = playlist != null ? playlist.folder : null;
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + source : source;
                            // openFd throws IOException when the asset can't be opened. The catch
                            // clears the pending fetch and opens the info dialog without details.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio531485ShowInfoRunnable(Audio531485.this, audioItem));
                            }
                        }
                        return;
                    }
                    // Items that are neither live nor bundled assets are probed by their uri.
                    StreamInfoTask streamInfoTask = new StreamInfoTask(metadataListener);
                    metadataTask = streamInfoTask;
                    streamInfoTask.execute(new String[]{audioItem.uri});
                } else {
                    // With no pending item there is nothing to fetch. Removal and the failure toast
                    // are posted, so they run after showDialog has finished preparing this dialog.
                    if (handler != null) {
                        handler.post(new Audio531485ErrorToastRunnable(Audio531485.this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Setup order matters: the LocalBroadcastManager is obtained before onStart registers
     * receivers with it, and the controls stub is inflated before the buttons are looked up. Saved
     * state is applied before the playlist decisions that depend on it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio531485_activity_title);

        ViewStub stub =
                (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the ids from its own resource, so the buttons
            // are found by their ids.
            stub.setInflatedId(View.NO_ID);
            View controlLayout = stub.inflate();
            if (controlLayout == null) {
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

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppNameProvider.getAppNameResId(this);
        }

        boolean restoringTrackInfo;
        // restoringTrackInfo is true when the info dialog was showing or a fetch was pending. It
        // selects a 0 maximum age for the playlist load below.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(ShowingTrackInfo);
            showingTrackInfo = restoringTrackInfo;
            lastMetadataHtml = savedInstanceState.getString(LastBad7Html);
            pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_KEY);
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TrackInfoTitle);
            trackInfoAlbum = savedInstanceState.getString(TrackInfoAlbum);
            trackInfoArtist = savedInstanceState.getString(TrackInfoArtist);
            trackInfoYear = savedInstanceState.getString(TrackInfoYear);
            trackInfoShoutcast = savedInstanceState.getString(TrackInfoShoutcast);
            trackInfoDescription = savedInstanceState.getString(TrackInfoDescription);
            trackInfoScrollY = savedInstanceState.getInt(TrackInfoScrollY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressRunning = savedInstanceState.getBoolean(StartProgressWhenActionReady);
            needRefreshAction = savedInstanceState.getBoolean(NeedRefreshAction);
            playlistExpandable = savedInstanceState.getBoolean(PlaylistIsExpandable);
        } else {
            restoringTrackInfo = false;
        }

        boolean fromNotification = false;

        final Intent startingIntent = getIntent();
        if (startingIntent != null) {
            // Startup playback flags are set only on a fresh launch, never after recreation, so
            // rotating the device does not restart music; a launch from a notification does not
            // auto-play track 0.
            autoPlayTrack = (savedInstanceState == null) ? startingIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = startingIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnStart = (savedInstanceState == null) && (!fromNotification);

        // If the manager is already loading or expanding, no second request is sent; its broadcast
        // will deliver the playlist. On a fresh launch the expandable flags are worked out here,
        // and a running expansion restores the spinner.
        if (!Audio531485_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio531485_track_types,
                            R.array.Audio531485_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylistIfStale(!showingTrackInfo && !restoringTrackInfo ? DYNAMIC_LIST_REFRESH_AGE : 0L);
            } else {
                // A playlist that does not need expanding is built synchronously from the resource
                // arrays, with persisted modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio531485/playlist_972270_855081_531485";
                Playlist.PlaylistExpander loadedExpander = expander.withResources(this,
                        R.array.Audio531485_track_files,
                        R.array.Audio531485_track_titles,
                        R.array.Audio531485_track_descriptions,
                        R.array.Audio531485_track_types);
                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = getRepeatMode();
                loadedExpander.ownerClassName = getClass().getName();
                playlist = loadedExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio531485_track_types,
                                R.array.Audio531485_track_files);
            }
            if (Audio531485_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotationValue = display.getRotation();
        }

        // Tints the controls from the toolbar theme until onToolbarSwatchReady supplies a content
        // color.
        applyThemeColors(-1);
    }

    /**
     * Cancels any running metadata fetch and drops the pending item and the service reference; the
     * service connections were already unbound in onStop.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

}
