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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Serves as both the item-click and the context-menu listener handed to the PlaylistAdapter in
 * refreshPlaylistView. A row tap therefore arrives in onItemClick and a row's menu is built by
 * onCreateItemContextMenu, while its own onClick serves the transport buttons wired in onCreate.
 */
public class Audio542392 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. showTrackInfo,
     * onContextItemSelected and the progress dialog's cancel listener pass the literals 2 and 3
     * instead of these names, so the values have to stay 2 and 3.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context menu group ids. onCreateItemContextMenu adds each action under its group with the
     * track position as item id, and onContextItemSelected dispatches on the group and reads the
     * track back from the item id. The groups 11 to 19 handled there have no named constants here.
     */
    private static final int POPUP_TYPE_RINGTONE = 1;

    private static final int POPUP_TYPE_NOTIFICATION = 2;

    private static final int POPUP_TYPE_ALARM = 3;

    private static final int POPUP_TYPE_SHARE = 4;

    private static final int POPUP_TYPE_INFO = 6;

    private static boolean debugMode = true;
    /**
     * A single checker shared by all instances; isParentReachable asks it with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so it can still
     * point at the service after onStop has unbound. Binding completes later than onStart, so
     * almost every use first checks it for null.
     */
    public AudioService audioService;
    private AudioServiceReceiver serviceReceiver;
    /**
     * True between the cache service's connect and disconnect callbacks; onStop resets it after
     * unbinding.
     */
    private boolean cacheBound;
    /**
     * Set on connect. The CacheSyncTask and several context menu actions call it directly, and
     * fall back to intents sent to AudioCacheService when it is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created each time the cache service connects and cancelled in onStop; its doInBackground
     * checks isCancelled before each track.
     */
    private CacheSyncTask cacheTask;
    private View infoDialogView;
    /**
     * Scroll offset of the track info dialog. onSaveInstanceState reads it from the dialog and
     * onCreate restores it. showTrackInfo resets it to 0 for a new track, and onPrepareDialog
     * applies it with a posted scrollTo.
     */
    int infoScrollY;
    /**
     * Texts for the track info dialog. buildTrackInfo fills them, or onCreate restores them, and
     * onPrepareDialog reads them; a null or empty string hides that whole section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info the progress dialog (id 3) is waiting for. onSaveInstanceState stores it
     * when non-null, and onCreate then treats track info as showing, so its playlist load passes a
     * MAX_AGE_MILLISECS of 0.
     */
    AudioItem pendingTrackInfo;
    /**
     * Fetch that feeds the dialogs. The progress dialog's cancel listener and onDestroy cancel it,
     * and showTrackInfo drops it once a result is shown.
     */
    InfoTask infoTask;
    /**
     * isDifferentFromLastHtml compares it with a live stream's uri before starting a metadata
     * fetch; it is carried across recreation under the key LastBad7Html.
     */
    volatile String lastInfoHtml;
    /**
     * Whether Playlist.isExpandable says the resource track list must be expanded by the playlist
     * manager. When true, the playlist arrives asynchronously, onStop saves it, and onRestart
     * reloads or re-expands it. When false, onCreate builds it directly.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch not marked fromNotification. Whichever of onServiceConnected or
     * refreshPlaylistView first sees both a playlist and the service plays track 0 if the service
     * is stopped, or paused on a different playlist, and clears the flag.
     */
    private boolean autoPlayPending;
    private boolean configRetained;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item while the options menu keeps it, otherwise null. showRefreshProgress
     * replaces its action view with the refresh_action_progress layout, and hideRefreshProgress
     * removes it again.
     */
    private MenuItem refreshItem;
    /**
     * True only when progress was asked for before refreshItem existed; onCreateOptionsMenu starts
     * the spinner then. It is saved as StartProgressWhenActionReady, so a deferred spinner still
     * appears after recreation.
     */
    private boolean progressRunning;
    /**
     * Keeps the refresh item in the options menu. onCreate derives it from playlistExpandable, and
     * it is saved with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment showTrackInfo opens the info dialog until that dialog's OK or cancel;
     * onPrepareDialog fills nothing while it is false.
     */
    boolean showingTrackInfo;
    /**
     * The list's playlist. onServiceConnected may swap it for the service's instance and
     * PlaylistManagerReceiver for the manager's result; the adapter is then given the same object.
     */
    private Playlist playlist;
    private PendingTask cacheRequest;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id of the app name, looked up once in onCreate; -1 means not yet looked up. The
     * share actions use it when no track text can be built.
     */
    int appNameId = -1;
    /**
     * Action type (1 ringtone, 2 notification, 3 alarm) and track index parked while a confirm
     * dialog, a system permission request or the settings screen is open; -1 means nothing is
     * pending. The flows put both back to -1 when they end, whether by grant, denial or cancel.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * A single Toast that showToast gives new text and shows again.
     */
    private Toast toast = null;
    /**
     * Replaced by applyThemeColors. The mode indicators use themeTextColor for an active mode and
     * themeAccentColor, the theme's inactive colour, for an inactive one.
     */
    private int themeTextColor = -536870913;
    private int themeAccentColor = -536870913;
    /**
     * serviceBound marks a live connection; serviceBindRequested marks a bind call that was made
     * but may not have been answered yet. onStart and playTrackAt check them so the activity binds
     * only once, and onStop unbinds when either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Switches for the ringtone, notification, alarm and share menu actions; each is checked when
     * the menu is built and again when an entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item.
     */
    private boolean shareMenuVisible = true;
    /**
     * Visibility the next blinker tick gives the current time: true shows it, false hides it. It
     * flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there and may touch dialogs and views.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack launch extra, or -1. Only a fresh launch reads it, and
     * onServiceConnected or refreshPlaylistView resets it after its single use.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. The binder carries the service object itself in
     * serviceReference, so methods are called on it directly, while playback commands still go out
     * as startService intents.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Order on connect: redraw the controls, resume the paused blink, reconcile playlists,
        // then run any pending auto-play. Auto-play has to come after the reconcile, because
        // playTrackAt hands this.playlist to the service and this.playlist may just have been
        // replaced by the service's instance.
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // If get() yields null, the code below only sets the flag, draws the unbound state and
            // repaints the mode indicators.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            // When the service is already paused on this playlist, the time starts blinking as it
            // would on a Paused broadcast.
            if ((audioService != null) && isPlayingThisPlaylist()
                    && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                startTimeBlink();
            }
            // Reconciliation has three outcomes. A non-empty service playlist that isSameAs ours
            // is adopted, so both sides share its current index and state. A missing or empty one
            // is replaced by ours. A non-empty different playlist is left untouched.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Every hand-over in this class also zeroes startPosition; here restore
                        // is disabled as well.
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                // A launch-requested track plays unconditionally here and also clears the generic
                // auto-play, so only one of the two runs.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // && binds tighter than ||: track 0 plays when the service is stopped, or when
                    // it is paused on a playlist that is not ours. A service that is playing, or
                    // paused on this playlist, keeps its track.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))
                        playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Repaints shuffle and repeat from the stored modes, since applyThemeColors paints
            // both indicators without regard to mode.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. Each connect switches the service to audio_cache.dat and
     * preloads Audio542392_cache.dat, and only then starts a CacheSyncTask, so the task's lookups
     * run after both calls have returned.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.preload("Audio542392_cache.dat");
            cacheTask = new CacheSyncTask();
            // The task reads the playlist, both services and isCachedFilePresent through this
            // field.
            cacheTask.activity = Audio542392.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag and cacheRequest are dropped; cacheService keeps its last reference.
            cacheBound = false;
            cacheRequest = null;
        }
    };

    // Toggles the visibility of the current time while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        // blinkVisible starts false, so the first tick hides the time and the second shows it.
        // stopTimeBlink forces the view visible without touching the flag, so a later blink can
        // begin with either phase. With no time view yet, a tick does nothing, not even flip the
        // flag.
        @Override
        public final void run() {
            if (Audio542392.this.currentTimeView != null) {
                int vis;
                if (Audio542392.this.blinkVisible) {
                    vis = View.VISIBLE;
                } else {
                    vis = View.INVISIBLE;
                }
                Audio542392.this.currentTimeView.setVisibility(vis);
                Audio542392.this.blinkVisible = !Audio542392.this.blinkVisible;
            }
        }
    });

    /**
     * One-second tick that copies the service position to the seek bar and the time text. It
     * re-posts itself only while the service reports playing, and it stops once seekBar is null,
     * which onStop arranges; refreshPlaybackUi posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int i = audioService.getPosition();
                    // getPosition returns -1 when there is no position. The bar then receives -1,
                    // which ProgressBar clamps to its minimum, and the text shows 0:00.
                    if (i != -1) {
                        seekBar.setProgress(i);
                        setCurrentTimeText(TimeFormatter.format(i));
                    } else {
                        seekBar.setProgress(i);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio542392.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Title with the non-empty artist, album and year in parentheses. For example, "Song", "A" and
     * "1999" give "Song (A, 1999)", and album "B" alone gives "Song (B)". Without a title only the
     * uri is used. A non-empty result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        // Title followed by the non-empty extra fields in parentheses, then the link if it is shareable.
        String nowListening = "";
        if (audioItem != null) {
            String audioItemTitle = audioItem.title;
            if ((audioItemTitle != null) && (audioItemTitle.length() > 0)) {
                String audioItemArtist = audioItem.artist;
                String audioItemAlbum = audioItem.album;
                String audioItemYear = audioItem.year;
                boolean hasArtist = ((audioItemArtist != null) && (audioItemArtist.length() > 0));
                boolean hasAlbum = ((audioItemAlbum != null) && (audioItemAlbum.length() > 0));
                boolean hasYear = ((audioItemYear != null) && (audioItemYear.length() > 0));
                if (hasArtist || hasAlbum || hasYear) {
                    String details = audioItemTitle + " (";
                    if (hasArtist) {
                        details = details + audioItemArtist;
                        if (hasAlbum) {
                            details = details + ", " + audioItemAlbum;
                        }
                        if (hasYear) {
                            details = details + ", " + audioItemYear;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + audioItemYear;
                        }
                    } else {
                        details = details + audioItemAlbum;
                        if (hasYear) {
                            details = details + ", " + audioItemYear;
                        }
                    }
                    audioItemTitle = details + ")";
                }
                // With a shareable uri, the uri follows the title after one space: "Song (A,
                // 1999)" and uri u give "Song (A, 1999) u". The title is non-empty in this branch,
                // so the length check always picks the spaced form.
                if (audioItem.hasShareableUri()) {
                    nowListening = (audioItemTitle.length() > 0 ? audioItemTitle + " " : audioItemTitle) + audioItem.uri;
                } else {
                    nowListening = audioItemTitle;
                }
            } else {
                String uri = audioItem.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    nowListening = audioItem.uri;
                }
            }
        }
        // An empty result stays empty instead of becoming a bare listening_to text, so the share
        // actions can detect it and fall back to the app name.
        return nowListening.length() == 0 ? "" : getString(R.string.listening_to, nowListening);
    }

    /**
     * permissionType is 1 (ringtone), 2 (notification) or 3 (alarm) and is also used as the permission
     * request code, so onRequestPermissionsResult can resume the same action. trackIndex is the
     * track index. Both are parked in the pending fields until the flow ends either way.
     */
    private void requestWritePermissionThenSet(final int permissionType, final int trackIndex) {
        // The fields are written before any branch, because the rationale dialog's OK and
        // onRequestPermissionsResult later read them instead of the parameters.
        this.pendingPermissionType = permissionType;
        this.pendingTrackIndex = trackIndex;
        // checkSelfPermission returns 0, PackageManager.PERMISSION_GRANTED, when the permission is
        // held; any other value starts the request path.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the system says a rationale is due, a confirm dialog explains the need first.
            // OK requests the permission; Cancel, any other button or backing out clears the
            // pending fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String str = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio542392.this.pendingPermissionType = -1;
                                Audio542392.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // This reads the field rather than permissionType. A request started
                                // after this dialog opened therefore decides the request code.
                                ActivityCompat.requestPermissions(Audio542392.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Audio542392.this.pendingPermissionType);
                                return;
                            default:
                                Audio542392.this.pendingPermissionType = -1;
                                Audio542392.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio542392.this.pendingPermissionType = -1;
                        Audio542392.this.pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(str, clickListener, cancelListener);
                return;
            }
            // No rationale due, so the request goes out at once. The action type doubles as
            // request code, so onRequestPermissionsResult knows which sound to set, and the
            // pending fields stay set until it runs.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionType);
            return;
        }
        // Already granted, so the sound is set now and the pending state cleared. The alarm action
        // 3 becomes sound type 4, which setAsSound and getSoundTypeName expect; 1 and 2 pass
        // through unchanged, and an unknown type does nothing.
        switch (permissionType) {
            case 1:
                setAsSound(trackIndex, 1);
                break;
            case 2:
                setAsSound(trackIndex, 2);
                break;
            case 3:
                setAsSound(trackIndex, 4);
                break;
            default:
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Starts the manager's LOAD action on Audio542392_playlist.json, with l as the
     * MAX_AGE_MILLISECS extra. The outcome comes back through PlaylistManagerReceiver:
     * PLAYLIST_LOADED installs the playlist and PLAYLIST_NOT_LOADED starts expandPlaylist.
     * onCreate passes 0 while track info is being restored and 86400000 (one day) otherwise;
     * onRestart passes one day.
     */
    private void loadPlaylist(long l) {
        Intent loadIntent = new Intent("com.belrato.dangduttopreggaeskaoffline.Audio542392.PlaylistManager.action.LOAD",
                null, this, Audio542392_PlaylistManager.class);
        loadIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME",
                "Audio542392_playlist.json");
        loadIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
        startService(loadIntent);
    }

    /**
     * With metadata, the title becomes the item title, a blank line, then the stream's song title
     * if one was reported. The shoutcast text then lists status, current and unique listeners,
     * peak, maximum and bitrate, one per line. Without metadata, the title is the item title alone
     * and the shoutcast section stays empty. The description always comes from the item.
     */
    private void buildTrackInfo(AudioItem audioItem, TrackMetadata metadata) {
        String shoutcast;
        // Null and the object TrackMetadata.empty() returns, compared by reference, both count as
        // no metadata.
        if ((metadata != null) && (metadata != TrackMetadata.empty())) {
            String EOL = System.getProperty("line.separator");
            this.trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? audioItem.title + EOL + EOL + metadata.getSongTitle() : audioItem.title;
            // A status of 0 reads as offline; any other value reads as online.
            shoutcast = getString(metadata.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + EOL
                    + getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + EOL
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + EOL
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + EOL
                    + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        // Cleared so that values from a previously shown track do not appear in this dialog.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Shows a finished fetch. The task fields are cleared right away, so the progress dialog's
     * cancel listener no longer finds a task. The dialog switch is posted to the main-thread
     * handler, where the progress dialog (3) is removed, the texts are built, the scroll is reset
     * and the info dialog (2) is shown.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        this.infoTask = null;
        this.pendingTrackInfo = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog, unlike dismissDialog, also drops the managed instance, so the
                    // next showDialog(3) gets a fresh dialog from onCreateDialog.
                    Audio542392.this.removeDialog(3);
                    Audio542392.this.buildTrackInfo(audioItem, metadata);
                    Audio542392.this.infoScrollY = 0;
                    Audio542392.this.showingTrackInfo = true;
                    Audio542392.this.showDialog(2);
                    Audio542392.this.isDifferentFromLastHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive accent colour, and SHUFFLE uses the text
     * colour. Any other mode resets to the shuffle icon in the accent colour. Returns silently
     * when the layout has no shuffle indicator.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator == null) {
            return;
        }
        int color;
        switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = this.themeAccentColor;
                break;
            case SHUFFLE:
                color = this.themeTextColor;
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(this.themeAccentColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Sets the mode on both our playlist and the service's copy. The service's copy is reshuffled
     * only when hasSameOrder does not already tie it to ours, so a shared order is not shuffled
     * twice.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Switching to SHUFFLE reshuffles our playlist immediately; switching to SEQUENTIAL only
        // sets the mode field here.
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Stored under PLAYLIST_MODE as the enum name, which getPlaylistMode turns back with
        // valueOf; commit writes before returning.
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon in the accent colour, ONE_TRACK the repeat-one icon in the text
     * colour, and ALL_TRACKS the repeat icon in the text colour. Returns silently without an
     * indicator view.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator == null) {
            return;
        }
        int color;
        switch (repeatMode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = this.themeAccentColor;
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = this.themeTextColor;
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = this.themeTextColor;
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(this.themeAccentColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies the mode to the service and to our playlist, which may be different objects, then
     * repaints the indicator, stores the name under REPEAT_MODE and shows message when it is
     * non-empty. The options menu items pass null, so only the indicator button produces a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons, so it must tell them apart by which; backing out or
     * touching outside reaches cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause when the argument is true and the service
     * holds this playlist, play otherwise. Both views are looked up on first use and then cached.
     */
    private void updatePlayPauseButtons(boolean setPlayButtonHidden) {
        boolean currentlyPlaying = setPlayButtonHidden && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (this.playButton != null) {
            if (currentlyPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (this.pauseButton != null) {
            if (currentlyPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false without a bound cache service or a file name. Otherwise it checks on disk the
     * path the cache service builds for the name. CacheSyncTask calls it from its worker thread.
     */
    private boolean isCachedFilePresent(String fileName) {
        return (this.cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null uri that differs from lastInfoHtml. A null uri gives false, and a null
     * lastInfoHtml makes any non-null uri count as different.
     */
    private boolean isDifferentFromLastHtml(String bad7Html) {
        return (bad7Html != null) && (!bad7Html.equals(this.lastInfoHtml));
    }

    /**
     * First step for the sound actions when the app may not write system settings; i is the action
     * type 1 to 3 and i1 the track index. OK opens the system screen for this package with request
     * code 50, and onActivityResult continues with the storage permission step. Cancel, other
     * buttons or backing out clear the pending values.
     */
    private void requestSettingsPermissionThenSet(final int i, final int i1) {
        this.pendingPermissionType = i;
        this.pendingTrackIndex = i1;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio542392.this.pendingPermissionType = -1;
                        Audio542392.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.belrato.dangduttopreggaeskaoffline"));
                        Audio542392.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio542392.this.pendingPermissionType = -1;
                        Audio542392.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio542392.this.pendingPermissionType = -1;
                Audio542392.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands the given playlist to the service, keeping the track that is currently playing selected.
    private void applyPlaylist(Playlist newPlaylist) {
        // Acts only when the service is connected and a playlist is given.
        if ((this.audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // If the service's playlist isEqualTo ours, newPlaylist keeps its own index.
                // Otherwise the service's playlist must at least be the same playlist as
                // newPlaylist, or the method returns without handing anything over.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int indexInPlaylist = servicePlaylist.getCurrentIndex();
                    // The service's current index is kept when the item there is still the one
                    // playing. If not, the playing item is searched in newPlaylist, first as an
                    // item and then by uri. Example: index 3 holds a different track than the
                    // player's, and that track sits at 5 in newPlaylist, so 5 is chosen.
                    if ((indexInPlaylist == -1)
                            || !AudioItem.isSameTrack(servicePlaylist.getItem(indexInPlaylist), this.audioService.getCurrentItem())) {
                        AudioItem activeItem = this.audioService.getCurrentItem();
                        if (activeItem != null) {
                            indexInPlaylist = newPlaylist.indexOf(activeItem);
                            if (indexInPlaylist == -1) {
                                indexInPlaylist = newPlaylist.indexOfUri(activeItem.uri);
                            }
                        } else {
                            indexInPlaylist = -1;
                        }
                    }
                    // A -1 or out-of-range index leaves newPlaylist's own current index in place.
                    if (newPlaylist.isValidIndex(indexInPlaylist)) {
                        newPlaylist.setCurrentIndex(indexInPlaylist);
                    }
                }
                // newPlaylist takes over the service's playback state.
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }
            // Also reached when the service has no playlist yet; newPlaylist is then set as it is.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String str) {
        if ((str != null) && (str.length() > 0)) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(str);
                this.toast.show();
            }
        }
    }

    /**
     * textColor -1 means derive it from the toolbar theme; if the theme attribute is missing, the
     * previous themeTextColor stays. The accent colour starts equal to the text colour and becomes
     * the theme's inactive colour when the theme exists. Transport buttons, title and times get
     * the text colour. Both mode indicators get the accent colour whatever their mode, until the
     * next updateShuffleIndicator or updateRepeatIndicator call.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarTheme));
                this.themeTextColor = textColor;
            }
        } else {
            this.themeTextColor = textColor;
        }
        this.themeAccentColor = this.themeTextColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.themeAccentColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, toolbarTheme),
                    this.themeTextColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.themeTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.themeTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(this.themeTextColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.themeTextColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.themeTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.themeTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.themeAccentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.themeAccentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.themeTextColor);
        }
    }

    /**
     * i is the track index; i1 is the sound type 1 (ringtone), 2 (notification) or 4 (alarm).
     * Checks run in order: external storage mounted, a playlist, an item at i, not a live stream,
     * and for a ringtone a phone radio; the first failure shows its own long toast. On success
     * SetRingtoneService receives the item, the playlist folder and the type, and
     * SetRingtoneReceiver listens for its RINGTONE_SET and ERROR broadcasts.
     */
    private void setAsSound(int i, int i1) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(i)) {
                    item = this.playlist.getItem(i);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(i1)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if ((!hasTelephony()) && (i1 == 1)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.AUDIO_FOLDER",
                            this.playlist.folder);
                    intent.putExtra("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.RINGTONE_TYPE", i1);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(i1)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = ((TextView) findViewById(R.id.time_total));
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Selects the track in our playlist first, so the selection changes even without a connected
     * service or an adapter row.
     */
    private void playTrackAt(final int indexInPlaylist) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(indexInPlaylist);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
        // With a row at the index and a connected service, the playlist is handed over and the
        // play action is sent with TRACK_INDEX through startService, which keeps the service
        // running after the activity unbinds.
        if ((adapter != null ? adapter.getItem(indexInPlaylist) : null) != null
                && this.audioService != null) {
            // Launch service
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.TRACK_INDEX", indexInPlaylist);
            startService(intent);

            // Forces setTitleText to look the title view up again.
            this.titleView = null;

            // Bind if we're not bound already.
            if (!this.serviceBound) {
                // The play intent doubles as the bind intent; onServiceConnected then redraws the
                // controls in place of the call below.
                this.serviceBindRequested = true;
                bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = ((TextView) findViewById(R.id.time_current));
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps sound type 1, 2 or 4 to its display name. Any other value, including the alarm action
     * number 3, throws IllegalArgumentException, so callers must pass the translated type.
     */
    private String getSoundTypeName(int i) {
        int typeName;
        if (i != 4) {
            switch (i) {
                case 1:
                    typeName = R.string.ringtone;
                    break;
                case 2:
                    typeName = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + i);
            }
        } else {
            typeName = R.string.alarm_sound;
        }
        return getString(typeName);
    }

    /**
     * statusText keeps the last title even when the view is missing. refreshPlaybackUi and
     * AudioServiceReceiver compare it with the no_track string to tell whether a track title is
     * showing, and it survives recreation as StatusText.
     */
    private void setTitleText(String s) {
        this.statusText = s;
        if (this.titleView == null) {
            this.titleView = ((TextView) findViewById(R.id.track_title));
        }
        if (this.titleView != null) {
            this.titleView.setText(s);
        }
    }

    /**
     * The expander's playlist is handed to Audio542392_PlaylistManager before the EXPAND intent is
     * sent. PlaylistManagerReceiver later reads the result from
     * Audio542392_PlaylistManager.getCurrentPlaylist().
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.belrato.dangduttopreggaeskaoffline.Audio542392.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio542392_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio542392/playlist_972270_855081_542392";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio542392_PlaylistManager.setCurrentPlaylist(expander.build());
        // The four array resources hold the track files, titles, descriptions and types; onCreate
        // builds a non-expandable playlist from the same arrays.
        expandIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio542392_track_files);
        expandIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio542392_track_titles);
        expandIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio542392_track_descriptions);
        expandIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio542392_track_types);
        expandIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME", "Audio542392_playlist.json");
        expandIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The spinner stays until PLAYLIST_EXPANDED, an ERROR broadcast with status
        // ERROR_EXPANDING, or onStop.
        showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call, with this activity as item-click and context-menu
     * listener; later calls only give it the current playlist. It then scrolls to the row saved as
     * listIndex, or to 0 if none was saved.
     */
    private void refreshPlaylistView() {
        if (this.playlistView == null) {
            return;
        }
        if (this.playlistView.getAdapter() == null) {
            this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_audio542392));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences activityPreferences = getPreferences(0);
        if (activityPreferences != null) {
            int i = activityPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(i);
            }
        }
        // Pending auto-play runs here only when the service is already connected; otherwise
        // onServiceConnected runs it. Unlike there, a launch-requested track plays only if the
        // service is stopped, or paused on another playlist. Either way both auto-play markers are
        // cleared.
        if ((this.playlist != null) && (this.audioService != null)) {
            if (this.autoPlayTrack >= 0) {
                boolean serviceHasThisPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!serviceHasThisPlaylist))) {
                    playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                boolean serviceHasThisPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!serviceHasThisPlaylist))) {
                    playTrackAt(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * A named preferences file, so the shuffle and repeat modes stored here live apart from the
     * activity's own preferences, which hold listIndex.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.belrato.dangduttopreggaeskaoffline.AudioActivity", 0);
    }

    /**
     * REPEAT_MODE defaults to OFF. valueOf never returns null, so the fallbacks to the playlist,
     * the service and OFF apply only when getPrefs returns null. A stored name that is not a
     * RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences sharedPreferences = getPrefs();
        Playlist.RepeatMode mode;
        if (sharedPreferences != null) {
            mode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode, with the PLAYLIST_MODE key and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row as listIndex, or 0 when no row is fully visible, for
     * refreshPlaylistView to scroll back to. With a playlist it also stores the player state name
     * and the current index. Nothing is stored before onCreate has created the layout manager.
     */
    private void savePlaybackPosition() {
        if (this.layoutManager != null) {
            int samplePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (samplePosition == -1) {
                samplePosition = 0;
            }
            SharedPreferences sharedPrefs = getPreferences(0);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", samplePosition);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a playlist that isSameAs ours; it says nothing about whether
     * audio is playing.
     */
    private boolean isPlayingThisPlaylist() {
        return (this.audioService != null) && (this.playlist != null)
                && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23; below that, the code treats the right as
     * granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * getPhoneType returns 0, PHONE_TYPE_NONE, on a device without a phone radio, which gives
     * false. A missing TelephonyManager counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager phoneManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return phoneManager == null || phoneManager.getPhoneType() != 0;
    }

    /**
     * With the refresh item present, its action view becomes the progress layout and nothing is
     * left pending. Without the item, progressRunning tells onCreateOptionsMenu to start the
     * progress later.
     */
    private void showRefreshProgress() {
        boolean pending;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_action_progress);
            pending = false;
        } else {
            // The menu is not ready yet; start the progress once it is created.
            pending = true;
        }
        this.progressRunning = pending;
    }

    /**
     * Returns the seek bar to 0 and the time to 0:00, looking the bar up first if onStop cleared
     * it.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Also cancels a start that was still waiting for the menu.
     */
    private void hideRefreshProgress() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }
        this.progressRunning = false;
    }

    /**
     * There are two outcomes. If the service holds this playlist, the seek bar is enabled; once
     * the player is prepared, max, position, both times and, when no track title shows, the title
     * come from the service, and the one-second updater starts while playing. Otherwise the
     * controls reset to 0:00 and no_track, the blink stops and the rows redraw.
     */
    private void refreshPlaybackUi() {
        // Looked up on every call, because onStop clears the cached seekBar.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if ((this.audioService != null) && isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // A title already set by a broadcast is kept; only a missing view, missing
                    // text or the no_track text is replaced.
                    if ((this.titleView == null) || (this.statusText == null)
                            || (this.statusText.equals(getString(R.string.no_track)))) {
                        setTitleText(this.audioService.getNowPlayingText());
                    }
                    int i = this.audioService.getPosition();
                    String currentTime;
                    if (i != -1) {
                        this.seekBar.setProgress(i);
                        currentTime = TimeFormatter.format(i);
                    } else {
                        this.seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);
                    int duration = this.audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    // Duration and position are read only after isPrepared, so until then the bar
                    // stays at 0.
                    this.seekBar.setProgress(0);
                }
                // The seek listener is attached again on every call while this playlist is in the
                // service.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int seekPosition, boolean fromUser) {
                        // Only drags by the user seek, so setProgress calls from the updater and
                        // from broadcasts do not loop back into seekTo. The time text follows the
                        // drag, but seekTo goes out only while the service still holds this
                        // playlist.
                        if (fromUser && (Audio542392.this.audioService != null)) {
                            if (Audio542392.this.isPlayingThisPlaylist()) {
                                Audio542392.this.audioService.seekTo(seekPosition);
                            }
                            Audio542392.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTitleText(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = this.playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Puts our playlist in the manager's static slot before starting the SAVE action, the same
     * order expandPlaylist uses, so the manager finds the playlist when it writes
     * Audio542392_playlist.json.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.belrato.dangduttopreggaeskaoffline.Audio542392.PlaylistManager.action.SAVE",
                null, this, Audio542392_PlaylistManager.class);
        saveIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME", "Audio542392_playlist.json");
        Audio542392_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveIntent);
    }

    private void startTimeBlink() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Also forces the time visible, since the blinker may have left it hidden. Without a time view
     * nothing happens, not even stopping the blinker.
     */
    private void stopTimeBlink() {
        if ((this.blinker != null) && (this.currentTimeView != null)) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((this.playlist != null) && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(POPUP_TYPE_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && hasTelephony()) {
                menu.add(POPUP_TYPE_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(POPUP_TYPE_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(POPUP_TYPE_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(POPUP_TYPE_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio542392_activity_title);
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
     * Request 50 is the system write-settings screen opened by requestSettingsPermissionThenSet.
     * resultCode is not checked; canWriteSettings decides. If the right is now granted and both
     * pending values are set, the flow continues into the storage permission step; if the right is
     * missing, the pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((this.pendingPermissionType != -1) && (this.pendingTrackIndex != -1)) {
                    requestWritePermissionThenSet(this.pendingPermissionType, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and the two mode indicators. Play and pause go to a connected
     * service as intents. Prev and next go to the service only while it holds this playlist, and
     * otherwise just move our playlist's selection and redraw the list. The shuffle button
     * toggles; the repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, OFF; each shows a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play:
                if (this.audioService != null) {
                    // Play hands over our playlist and starts its current index, or index 0
                    // without a playlist; a -1 from getCurrentIndex is passed on unchanged.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    playIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                return;
            case R.id.pause:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                return;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return;
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            case R.id.indicator_shuffle:
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                return;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
                return;
            default:
                return;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Track info parks the item and shows the progress dialog; onPrepareDialog then starts the
        // fetch for it.
        if (groupId == POPUP_TYPE_INFO) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    this.pendingTrackInfo = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case POPUP_TYPE_RINGTONE:
                // The sound actions go through up to two stages: the write-settings screen when
                // the app may not write system settings, then the storage permission. The action
                // numbers 1, 2 and 3 travel through both stages as the pending type and the
                // request code.
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestWritePermissionThenSet(1, itemId);
                        return true;
                    }
                    requestSettingsPermissionThenSet(1, itemId);
                }
                return true;
            case POPUP_TYPE_NOTIFICATION:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        requestWritePermissionThenSet(2, itemId);
                        return true;
                    }
                    requestSettingsPermissionThenSet(2, itemId);
                }
                return true;
            case POPUP_TYPE_ALARM:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        requestWritePermissionThenSet(3, itemId);
                        return true;
                    }
                    requestSettingsPermissionThenSet(3, itemId);
                }
                return true;
            case POPUP_TYPE_SHARE:
                if (this.shareEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            // An item with neither title nor uri gives empty text, and the share
                            // then falls back to listening_to with the app name.
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, AppNameProvider.getAppName(this, this.appNameId)) : text;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            case 11:
                // Download the track and start playing it once it is cached.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Separate request codes give each PendingIntent its own identity. With
                        // flags 0, a matching existing PendingIntent would be returned with its
                        // old extras.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.belrato.dangduttopreggaeskaoffline.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio542392_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.TITLE", title);
                        }
                        // The load intent for this playlist file travels inside the play intent,
                        // wrapped in its own PendingIntent.
                        Intent loadIntent = Audio542392_PlaylistManager.createLoadIntent(this, "Audio542392_playlist.json");
                        playIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // With the cache service bound, the download starts directly with the
                            // play PendingIntent attached. Otherwise a DOWNLOAD intent with
                            // AUTOPLAY true and the same PendingIntent goes to AudioCacheService.
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.belrato.dangduttopreggaeskaoffline.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // A null PendingIntent is reported as being unable to start the audio
                        // service.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            case 12:
                // Download the track without playing it.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Bound: the download is queued directly; unbound: a DOWNLOAD intent with
                        // AUTOPLAY false goes out. Non-cacheable items and live streams are
                        // skipped.
                        if (this.cacheService != null) {
                            this.cacheService.queueDownload(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.belrato.dangduttopreggaeskaoffline.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            case 13:
                // Cancel a running download.
                if ((this.playlist != null) && (this.cacheService != null)) {
                    // Needs the bound cache service; without it nothing is cancelled.
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;
            // Both ids play the chosen track.
            case 14:
            case 15:
                playTrackAt(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause the selected track if it is the current one.
                if ((this.audioService != null) && (this.playlist != null)
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    // Only the current track of this playlist in the service is paused; any other
                    // choice does nothing.
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoStart(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                return true;
            case 17:
                // Stop the selected track if it is the current one.
                if ((this.audioService != null) && (this.playlist != null)
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoStart(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                return true;
            case 18:
                // Rewind the selected track to the start.
                if ((this.audioService != null) && (this.playlist != null)) {
                    // The current track of this playlist is seeked to 0 and its cached progress
                    // reset. Any other track only has its cached progress reset, which needs the
                    // cache service. The list redraws only when one of these ran.
                    boolean changed = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress2(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress2(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                // Delete the cached copy of the track.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Bound: the cached file is deleted directly; unbound: a DELETE intent
                        // goes to AudioCacheService.
                        if (this.cacheService != null) {
                            this.cacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.belrato.dangduttopreggaeskaoffline.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio542392_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // -1 leaves the inflated layout's own root id in place.
            controlsStub.setInflatedId(-1);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // playlistView is used without null checks from here on, so audio_main must contain
        // R.id.recycler.
        this.playlistView = ((RecyclerView) findViewById(R.id.recycler));
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);

        if (this.appNameId == -1) {
            this.appNameId = AppNameProvider.getAppNameResId(this);
        }
        boolean showingTrackInfo;
        // A restored pendingTrackInfo also makes the local flag true, so the load below passes a
        // MAX_AGE_MILLISECS of 0 while info is being fetched.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            this.lastInfoHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfo != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTitleText(this.statusText);
            }
            this.progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingTrackInfo = false;
        }
        Intent launchIntent = getIntent();
        boolean fromNotification;
        if (launchIntent != null) {
            // AutoPlayTrack counts only on a fresh launch, so recreation does not start the track
            // again.
            this.autoPlayTrack = (savedInstanceState == null) ? launchIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Generic auto-play likewise needs a fresh launch, and it is off when the activity is
        // opened with fromNotification.
        this.autoPlayPending = (savedInstanceState == null) && (!fromNotification);
        // When the manager is already loading or expanding, its broadcast will bring the playlist
        // to PlaylistManagerReceiver. Only the expandable and refresh flags are then set, on a
        // fresh launch, and the spinner restarted if the manager is expanding.
        if (!Audio542392_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio542392_track_types, R.array.Audio542392_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 24 hours, or no cached copy at all while track info is being restored
                loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
            } else {
                // Non-expandable case: the playlist is built synchronously from the four track
                // arrays with the stored modes, and the list fills at once. Auto-play waits for
                // onServiceConnected if the service is not yet connected.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio542392/playlist_972270_855081_542392";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio542392_track_files, R.array.Audio542392_track_titles,
                        R.array.Audio542392_track_descriptions, R.array.Audio542392_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                this.playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio542392_track_types, R.array.Audio542392_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio542392_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 derives the text colour from the toolbar theme until onToolbarSwatchReady supplies
        // one.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                this.infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.infoDialogView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio542392.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio542392.this.showingTrackInfo = false;
                    }
                }).create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // cancel(true) may interrupt the task's thread. The dialog is removed so a
                        // later request builds a new one.
                        if (Audio542392.this.infoTask != null) {
                            Audio542392.this.infoTask.cancel(true);
                            Audio542392.this.infoTask = null;
                            Audio542392.this.pendingTrackInfo = null;
                            Audio542392.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressRunning) {
                showRefreshProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingTrackInfo = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                // This screen only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before the refresh, so refreshPlaylistView can scroll
                // back to it when the expanded playlist arrives.
                savePlaybackPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            // The share text is chosen in order. First choice: the prepared service's now-playing
            // text wrapped in listening_to, unless it is no_track, with a shareable uri appended.
            // Second: our playlist's current item through buildNowPlayingText. Last: listening_to
            // with the app name. Example: now-playing "Song" and shareable uri u give listening_to
            // formatted with "Song", then a space and u.
            case R.id.share:
                String trackTitle = "";
                if ((this.audioService != null) && (this.audioService.isPrepared())) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
                        trackTitle = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.hasShareableUri())) {
                        if (trackTitle.length() > 0) {
                            trackTitle = trackTitle + " ";
                        }
                        trackTitle = trackTitle + audioItem.uri;
                    }
                } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    trackTitle = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText = trackTitle.length() == 0
                        ? getString(R.string.listening_to, AppNameProvider.getAppName(this, this.appNameId)) : trackTitle;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;

            // The shuffle items change the mode without a toast and still pass the item on to the
            // superclass.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();
        this.configRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // There is nothing to fill once the info dialog has been closed or before its view
            // exists.
            if ((!this.showingTrackInfo) || (this.infoDialogView == null)) {
                return;
            }
            TextView titleText = (TextView) this.infoDialogView.findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)
                        ? this.trackInfoTitle : getString(R.string.track_has_no_title));
            }
            // Each section (heading, divider line and text) is shown only when its string is
            // non-empty. buildTrackInfo always empties artist, album and year; only a file's tags
            // fill them.
            View artistHeading = this.infoDialogView.findViewById(R.id.artist_heading);
            View artistLine = this.infoDialogView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) this.infoDialogView.findViewById(R.id.artist_text);
            if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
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
            View albumHeading = this.infoDialogView.findViewById(R.id.album_heading);
            View albumLine = this.infoDialogView.findViewById(R.id.album_line);
            TextView albumText = (TextView) this.infoDialogView.findViewById(R.id.album_text);
            if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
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
            View yearHeading = this.infoDialogView.findViewById(R.id.year_heading);
            View yearLine = this.infoDialogView.findViewById(R.id.year_line);
            TextView yearText = (TextView) this.infoDialogView.findViewById(R.id.year_text);
            if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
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
            View shoutcastHeading = this.infoDialogView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.infoDialogView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) this.infoDialogView.findViewById(R.id.shoutcast_text);
            if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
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
            View descriptionHeading = this.infoDialogView.findViewById(R.id.description_heading);
            View descriptionLine = this.infoDialogView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) this.infoDialogView.findViewById(R.id.description_text);
            if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The saved scroll is applied through post, so it runs after the dialog's
                    // layout; only the description branch restores it.
                    final ScrollView scrollView = (ScrollView) this.infoDialogView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio542392.this.infoScrollY);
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
            return;
        }
        if (id == DIALOG_GETTING_TRACK_INFO) {
            // The fetch depends on the item. A live stream is queried with MetadataTask only
            // when its uri isDifferentFromLastHtml, otherwise it is shown at once with empty
            // metadata. An asset is read through a file descriptor. Anything else goes to
            // StreamInfoTask.
            final AudioItem pendingInfo = this.pendingTrackInfo;
            if (pendingInfo != null) {
                if (pendingInfo.type.isLiveStream()) {
                    if (isDifferentFromLastHtml(pendingInfo.uri)) {
                        this.pendingTrackInfo = pendingInfo;
                        MetadataTask.DownloadListener streamCallback = new Audio542392DownloadListener(this, pendingInfo);
                        MetadataTask streamInfoTask = new MetadataTask(streamCallback);
                        this.infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{pendingInfo.uri});
                        return;
                    }
                    showTrackInfo(pendingInfo, TrackMetadata.empty());
                    return;
                }
                this.pendingTrackInfo = pendingInfo;
                TrackInfoCallback trackInfoCallback = new Audio542392TrackInfoCallback(this, pendingInfo);
                if (pendingInfo.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(trackInfoCallback);
                    this.infoTask = assetTask;
                    try {
                        String trackUri = pendingInfo.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // A non-empty folder prefixes the asset path: folder "f" and uri "a.mp3"
                        // open "f/a.mp3". With no playlist, a null folder or an empty one, the uri
                        // is opened as it is.
                        String assetPath = (folder != null) && !"".equals(folder) ? folder + "/" + trackUri : trackUri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.infoTask = null;
                        this.pendingTrackInfo = null;
                        // The info dialog is posted so it runs after this prepare call has returned.
                        if (this.handler != null) {
                            this.handler.post(new Audio542392ShowInfoRunnable(this, pendingInfo));
                        }
                        return;
                    }
                }
                // Any other item is fetched from its uri by StreamInfoTask.
                StreamInfoTask remoteTask = new StreamInfoTask(trackInfoCallback);
                this.infoTask = remoteTask;
                remoteTask.execute(new String[]{pendingInfo.uri});
                return;
            }
            // Without a pending item there is nothing to fetch, so the progress dialog is taken
            // down again and the failure reported.
            if (this.handler != null) {
                this.handler.post(new Audio542392ErrorToastRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                int menuItemIdToTurnOn = getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItemToCheck = shuffleSubMenu.findItem(menuItemIdToTurnOn);
                if (shuffleItemToCheck != null) {
                    shuffleItemToCheck.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemIdToTurnOn = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemIdToTurnOn = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemIdToTurnOn = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItemToCheck = repeatSubMenu.findItem(menuItemIdToTurnOn);
                if (repeatItemToCheck != null) {
                    repeatItemToCheck.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                    setAsSound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                    setAsSound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                    setAsSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.reset();
            PlaylistStatus playlistStatus = Audio542392_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAgeMillis = 86400000L; // 24 hours
                loadPlaylist(maxAgeMillis);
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
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.pendingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfo);
        }

        outState.putString("LastBad7Html", this.lastInfoHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise no
        // TrackInfoScrollY is written.
        if ((this.showingTrackInfo) && (this.infoDialogView != null)) {
            View scrollView = this.infoDialogView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressRunning);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        if ((!this.serviceBound) && (!this.serviceBindRequested)) {
            this.serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.belrato.dangduttopreggaeskaoffline.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.serviceReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.belrato.dangduttopreggaeskaoffline.broadcast.STATE_CHANGED");
            receiverFilter.addAction("com.belrato.dangduttopreggaeskaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receiverFilter.addAction("com.belrato.dangduttopreggaeskaoffline.broadcast.POSITION_CHANGED");
            receiverFilter.addAction("com.belrato.dangduttopreggaeskaoffline.broadcast.TRACK_CHANGED");
            receiverFilter.addAction("com.belrato.dangduttopreggaeskaoffline.broadcast.ERROR");
            receiverFilter.addCategory("android.intent.category.DEFAULT");
            this.serviceReceiver = new AudioServiceReceiver();
            if (this.serviceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.serviceReceiver, receiverFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.RINGTONE_SET");
            receiverFilter.addAction("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.ERROR");
            receiverFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, receiverFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.belrato.dangduttopreggaeskaoffline.Audio542392.PlaylistManager.broadcast.PLAYLIST_LOADED");
            receiverFilter.addAction("com.belrato.dangduttopreggaeskaoffline.Audio542392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            receiverFilter.addAction("com.belrato.dangduttopreggaeskaoffline.Audio542392.PlaylistManager.broadcast.PLAYLIST_SAVED");
            receiverFilter.addAction("com.belrato.dangduttopreggaeskaoffline.Audio542392.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            receiverFilter.addAction("com.belrato.dangduttopreggaeskaoffline.Audio542392.PlaylistManager.broadcast.ERROR");
            receiverFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, receiverFilter);
            }
        }
        // Draws with whatever service reference is held; onServiceConnected redraws once the bind
        // completes.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio542392_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // A bind still in flight counts too, since onStart issued both binds under the same guard.
        boolean bindRequested = this.serviceBound || this.serviceBindRequested;
        if (bindRequested) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        // The cache connection was bound under the same guard in onStart, so it is released under
        // it as well.
        if (this.cacheBound || bindRequested) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.serviceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.serviceReceiver);
            this.serviceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        hideRefreshProgress();
    }

    /**
     * primaryColor of -1 means no toolbar colour, and the controls background is left alone.
     * textColor goes to applyThemeColors, where -1 means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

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
     * Applies the playlist manager's results. LOADED and EXPANDED both adopt the manager's current
     * playlist with the stored modes, pass it through applyPlaylist and refresh the list and
     * indicators; LOADED then saves it back and redraws playback, while EXPANDED stops the
     * spinner. NOT_LOADED falls back to expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String playlistManagerAction = intent.getAction();

            if ("com.belrato.dangduttopreggaeskaoffline.Audio542392.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(playlistManagerAction)) {
                // forceRefresh is decided before playlist is replaced. It stays true only when the
                // service is connected and holds either no playlist or the same one as our old
                // playlist. Example: a service holding a different playlist gives false, so the
                // new playlist is not forced on it.
                boolean forceRefresh = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
                    forceRefresh = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio542392_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // The loaded playlist is written back at once, now carrying the stored modes.
                    savePlaylist();
                    if (forceRefresh) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if ((audioService != null) && isPlayingThisPlaylist()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startTimeBlink();
                    }
                }
                return;
            }
            if ("com.belrato.dangduttopreggaeskaoffline.Audio542392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(playlistManagerAction)) {
                expandPlaylist();
                return;
            }
            if ("com.belrato.dangduttopreggaeskaoffline.Audio542392.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(playlistManagerAction)) {
                boolean forceRefresh = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
                    forceRefresh = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio542392_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (forceRefresh) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshProgress();
                return;
            }
            // PLAYLIST_SAVED needs nothing here. For ERROR, only an ERROR_EXPANDING status changes
            // the UI, by stopping the spinner.
            if (!"com.belrato.dangduttopreggaeskaoffline.Audio542392.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(playlistManagerAction)
                    && "com.belrato.dangduttopreggaeskaoffline.Audio542392.PlaylistManager.broadcast.ERROR".equals(playlistManagerAction)) {
                String playlistStatus = intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    PlaylistStatus statusEnum = PlaylistStatus.valueOf(playlistStatus);
                    switch (statusEnum) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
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
     * Applies the player's broadcasts to the controls, but only while the service holds this
     * playlist, so playback of another playlist leaves this screen alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String audio542392Action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.belrato.dangduttopreggaeskaoffline.broadcast.STATE_CHANGED".equals(audio542392Action)) {
                String state = intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.extra.STATE");
                intent.getIntExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        // Preparing already shows the pause button and resets the time to 0:00.
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // The rows redraw after every state change.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.belrato.dangduttopreggaeskaoffline.broadcast.POSITION_CHANGED".equals(audio542392Action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.belrato.dangduttopreggaeskaoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            // An empty or missing text shows no_track. A real text is blanked while the player is
            // stopped and a track title is still showing.
            if ("com.belrato.dangduttopreggaeskaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(audio542392Action)) {
                String nowPlayingText = intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTitleText(nowPlayingText);
                return;
            }
            // TRACK_CHANGED needs nothing here; ERROR puts its message in the title when it
            // carries one.
            if (!"com.belrato.dangduttopreggaeskaoffline.broadcast.TRACK_CHANGED".equals(audio542392Action)
                    && "com.belrato.dangduttopreggaeskaoffline.broadcast.ERROR".equals(audio542392Action)) {
                String errorMessage = intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    // Brings the cache state of every playlist track in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute and read from the worker thread.
         */
        Audio542392 activity;

        /**
         * Runs on a worker thread and returns whether any cache entry changed. Without a cache
         * service or a playlist it returns false.
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if ((currentPlaylist != null) && (activity.cacheService != null)) {
                boolean storageReady = "mounted".equals(Environment.getExternalStorageState());
                boolean online = NetworkUtils.isOnline();
                if (activity.audioService != null) {
                    // When the service holds another playlist, currentTrack is AudioItem.empty().
                    // playingThisPlaylist is then false, which skips the live-state step for every
                    // track and turns any PLAYING or STREAMING entry into STOPPED.
                    boolean playingThisPlaylist = currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = currentPlaylist.size();
                    changed = false;
                    // isCancelled is checked before each track, so the cancel in onStop ends the
                    // loop early.
                    for (int indexInPlaylist = 0; (indexInPlaylist < trackCount) && (!isCancelled()); indexInPlaylist++) {
                        AudioItem activeTrack = currentPlaylist.getItem(indexInPlaylist);
                        if (activeTrack != null) {
                            String trackUri = activeTrack.uri;
                            boolean isCurrentTrack = activeTrack.isSameAs(currentTrack);
                            if (activity.cacheService.hasItem(trackUri)) {
                                CacheItem item = activity.cacheService.getCacheItem(trackUri);
                                // A track stays marked downloaded only while storage is ready
                                // and its cached file exists; otherwise the mark is cleared.
                                if (item.saved) {
                                    if (!(storageReady && activity.isCachedFilePresent(item.fileName))) {
                                        activity.cacheService.setSaved(trackUri, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.isCachedFilePresent(item.fileName)) {
                                        activity.cacheService.setSaved(trackUri, true);
                                    } else {
                                        activity.cacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = item.state;
                                // Queued downloads are re-queued only online and only for
                                // downloadable non-stream items. A PLAYING or STREAMING state on
                                // anything but the current track of this playlist becomes STOPPED.
                                if (online && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (activeTrack.isCacheable() && !activeTrack.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(activeTrack.uri);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                        && (!playingThisPlaylist || !isCurrentTrack)) {
                                    activity.cacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The player's live state overrides the current track's cache state:
                            // STREAMING or PLAYING while playing, PAUSED while paused, unchanged
                            // otherwise.
                            if (playingThisPlaylist && isCurrentTrack) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(trackUri, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the saved and downloaded marks are
                    // reconciled; play states stay as they are.
                    int trackCount = currentPlaylist.size();
                    changed = false;
                    for (int indexInPlaylist = 0; (indexInPlaylist < trackCount) && (!isCancelled()); indexInPlaylist++) {
                        AudioItem activeTrack = currentPlaylist.getItem(indexInPlaylist);
                        if (activeTrack != null) {
                            String trackUri = activeTrack.uri;
                            if (activity.cacheService.hasItem(trackUri)) {
                                CacheItem item = activity.cacheService.getCacheItem(trackUri);
                                if (item.saved) {
                                    if (storageReady && activity.isCachedFilePresent(item.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setSaved(trackUri, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.isCachedFilePresent(item.fileName)) {
                                        activity.cacheService.setSaved(trackUri, true);
                                    } else {
                                        activity.cacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (currentPlaylist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The flag tells onPostExecute whether to redraw.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws the list only when an entry changed and the task was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changes = (Boolean) result;
            if (!isCancelled() && changes && (this.activity.playlistView != null)) {
                RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
