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
 * Acts as the click listener for its own transport buttons and indicators (wired in onCreate), and
 * as the item-click and context-menu listener for the PlaylistAdapter that refreshPlaylistView
 * creates with this activity passed in.
 */
public class Audio542398 extends AndromoActivity
                               implements View.OnClickListener,
                                          PlaylistAdapter.ItemClickListener,
                                          PlaylistAdapter.ContextMenuListener {

    /**
     * Registered in onStart on the local broadcast manager for STATE_CHANGED,
     * NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR, and unregistered in
     * onStop; TRACK_CHANGED matches none of the branches below, so it passes through with no
     * effect.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only react while the service is playing this activity's playlist.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            // The position extra is in the same unit as the seek bar maximum, which
            // refreshControls takes from audioService.getDuration; a missing extra reads as 0,
            // which resets the bar and shows 0:00.
            if ("com.belrato.dangduttopreggaeskaoffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Update the progress bar.
                    int position = intent.getIntExtra("com.belrato.dangduttopreggaeskaoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.belrato.dangduttopreggaeskaoffline.broadcast.STATE_CHANGED".equals(action)) {

                // Update the "playing" or "paused" indicator.
                String state = intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.extra.STATE");
                intent.getIntExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlaybackState constant; Enum.valueOf
                // throws for an unknown name and for a missing (null) extra, and the receiver does
                // not catch either.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing pulls the new title from the service, passes true so the pause
                    // button shows (if this playlist is the one playing), stops the paused-time
                    // flashing and rewinds the elapsed display to 0:00.
                    case Preparing:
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
                    case Stopped:
                        // onStop sets seekBar to null, so a Stopped broadcast arriving before
                        // refreshControls runs again looks the view up here rather than skipping
                        // the reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // The title is blanked only when it holds something other than the
                        // no_track placeholder, so a placeholder already showing is left in place.
                        if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshControls re-reads duration and position from the service,
                        // re-installs the seek listener and starts progressUpdater, so the bar
                        // starts moving again as soon as playback resumes.
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused starts the blinker, which flashes the elapsed-time view until a
                        // later Preparing, Stopped or Playing broadcast calls stopTitleBlink.
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // The list is rebound after every state change, whatever the state, so rows that
                // show playback state are redrawn; recyclerView is assigned in onCreate, before
                // any receiver is registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.belrato.dangduttopreggaeskaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update the track status indicator.
                String status =
                    intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.extra.NOW_PLAYING_TEXT");
                // An empty or missing now-playing text falls back to the no_track string, so the
                // title view never goes blank through this branch.
                if (status == null || status.length() == 0) {
                    status = getString(R.string.no_track);
                } else if (audioService != null) {
                    // When the service reports Stopped and the title already shows real text, the
                    // new text is replaced by an empty string, matching what the Stopped state
                    // branch does.
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                            status = "";
                        }
                    }
                }
                setTrackTitle(status);
            } else if ("com.belrato.dangduttopreggaeskaoffline.broadcast.ERROR".equals(action)) {
                // Update the track status indicator.
                String errorMsg =
                    intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.extra.ERROR_MESSAGE");
                // A service error message is shown in the title slot; a null message leaves the
                // current title unchanged.
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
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
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService and
     * unregistered in onStop; neither branch changes any state of the activity.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the results of load, expand and save requests sent to Audio542398_PlaylistManager.
     * The playlist itself is handed over through the manager's static getCurrentPlaylist, not through the
     * intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.belrato.dangduttopreggaeskaoffline.Audio542398.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playlistChanged stays true only when the service is bound and either has no
                // playlist or holds one that isSameAs the activity's playlist; it is worked out
                // before the field is replaced at the next step, so it compares against the
                // previous playlist.
                boolean playlistChanged = true;
                if (audioService == null
                    || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist))) {
                    playlistChanged = false;
                }
                // The repeat and shuffle modes come from preferences, not from the loaded
                // playlist, so the user's last saved choice overrides whatever the stored playlist
                // carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes the loaded playlist through a static slot; when that slot is
                // null nothing in the activity is updated for this broadcast.
                Playlist p = Audio542398_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Handing the playlist to the service first means refreshPlaylistView's
                    // auto-play check sees the service already holding this playlist, so there a
                    // pending auto-play only starts a stopped service and never restarts a paused
                    // one.
                    setPlaylistForService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saves straight back so the stored copy carries the preference-driven repeat
                    // and shuffle modes set just above.
                    savePlaylist();

                    // playlistChanged can only be true when audioService was non-null at the check
                    // above, so this dereference relies on that check.
                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // The controls are refreshed after the swap so the seek bar and buttons
                    // reflect the new playlist; a paused service on this playlist also restarts
                    // the elapsed-time flashing.
                    refreshControls();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (titleBlinker != null) {
                                    titleBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.belrato.dangduttopreggaeskaoffline.Audio542398.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so the activity falls back to rebuilding it
                // from its resource arrays; the answer comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.belrato.dangduttopreggaeskaoffline.Audio542398.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as PLAYLIST_LOADED, except that no save is requested here (the
                // EXPAND request already asks the manager to save afterwards) and refreshControls
                // is not called.
                boolean playlistChanged = true;
                if (audioService == null
                    || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist))) {
                    playlistChanged = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio542398_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistForService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh spinner started by expandPlaylist is stopped even when the manager's
                // slot held no playlist.
                stopRefreshSpinner();
            } else if ("com.belrato.dangduttopreggaeskaoffline.Audio542398.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.belrato.dangduttopreggaeskaoffline.Audio542398.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString =
                    intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // STATUS must name a PlaylistStatus constant or valueOf throws; only
                    // ERROR_EXPANDING needs handling, because it is the only request that started
                    // the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's entries with the files actually on
     * external storage and with what the player is doing right now. cacheConnection creates and
     * starts one each time the cache service connects, and onStop cancels it; the activity field
     * must be set before execute, since doInBackground reads everything through it. The Boolean
     * result says whether any entry changed, so onPostExecute knows whether to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by the creator before execute; doInBackground reads the playlist and both service
         * references through it on the background thread.
         */
        Audio542398 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Captured once, so the loop walks one playlist object even if the activity swaps its
            // playlist field while the task runs.
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // With storage not ready, fileExists stays false below. Every saved entry is then
                // marked unsaved, and every DOWNLOADED entry is reset to NONE.
                boolean storageReady = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
                // Downloads are only re-queued while the network check reports online; everything
                // else in the pass runs offline too.
                boolean enableDownloading = NetworkUtils.isOnline();
                if (activity.audioService != null) {
                    boolean playingCurrentPlaylist =
                        playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another playlist, currentTrack is AudioItem.empty(),
                    // and isCurrentTrack below is only acted on together with
                    // playingCurrentPlaylist.
                    AudioItem currentTrack = playingCurrentPlaylist
                                             ? activity.audioService.getCurrentItem()
                                             : AudioItem.empty();
                    int n = playlist.size();
                    // Cancellation is checked before each track, so a cancelled task stops
                    // part-way and keeps the changes it already made in the cache service.
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrentTrack = track.isSameAs(currentTrack);
                            // Only tracks that already have a cache entry are reconciled; tracks
                            // the cache has never seen are skipped here.
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(uri);
                                // A saved entry whose file has gone, or every saved entry when
                                // storage is not ready, loses its saved flag.
                                if (item.saved) {
                                    boolean fileExists = false;
                                    // A missing or empty file name counts as no file, just like
                                    // storage not being mounted.
                                    if (storageReady
                                        && activity.audioCacheService != null
                                        && item.fileName != null && item.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getFilePath(item.fileName));
                                        fileExists = file.exists();
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (storageReady
                                        && activity.audioCacheService != null
                                        && item.fileName != null && item.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getFilePath(item.fileName));
                                        fileExists = file.exists();
                                    }
                                    if (fileExists) {
                                        activity.audioCacheService.setSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri,
                                                                            CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is read from the CacheItem fetched before the setSaved
                                // and setStatus calls above, so those calls do not steer which
                                // branch runs next.
                                CacheItem.CacheState cacheState = item.state;
                                if (enableDownloading
                                    && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Queued entries are queued again only for cacheable tracks
                                    // that are not live streams; those never produce a finished
                                    // file.
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(track.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                           || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING marker left on a track that is not
                                    // the service's current one (or any track, if the service
                                    // plays another playlist) is reset to STOPPED.
                                    if (!playingCurrentPlaylist || !isCurrentTrack) {
                                        activity.audioCacheService.setStatus(uri,
                                                                            CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's entry is overwritten from the live player:
                            // STREAMING or PLAYING while playing, PAUSED while paused, and left as
                            // it is when the player is neither.
                            if (playingCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri,
                                                                            CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri,
                                                                            CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(uri,
                                                                            CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // With no bound player, only the file checks run; playback markers are left
                    // alone because there is no current track to compare against.
                    int n = playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(uri);
                                if (item.saved) {
                                    boolean fileExists = false;
                                    if (storageReady
                                        && activity.audioCacheService != null
                                        && item.fileName != null && item.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getFilePath(item.fileName));
                                        fileExists = file.exists();
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (storageReady
                                        && activity.audioCacheService != null
                                        && item.fileName != null && item.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getFilePath(item.fileName));
                                        fileExists = file.exists();
                                    }
                                    if (fileExists) {
                                        activity.audioCacheService.setSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri,
                                                                            CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Boxed because the raw AsyncTask returns Object; onPostExecute casts it back to
            // Boolean.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = ((Boolean)result).booleanValue();
            // onPostExecute runs on the UI thread; the list is rebound only when something changed
            // and the task was not cancelled.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private static boolean ready = true;
    /**
     * Shared by every instance; isParentReachable asks it whether a parent activity can be
     * reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means not yet resolved; onCreate fills it from AppNameProvider, and the share actions use
     * it to fall back to "listening to <app name>".
     */
    int appNameResId = -1;
    /**
     * Holds the toolbar background colour last delivered to onToolbarSwatchReady, which also
     * paints the music controls bar with it.
     */
    private int toolbarColor;

    /**
     * These three codes act both as pendingPermissionType values and as permission request codes,
     * so onRequestPermissionsResult can tell which sound type the storage grant was for.
     */
    private static final int RINGTONE_REQUEST = 1;
    private static final int NOTIFICATION_SOUND_REQUEST = 2;
    private static final int ALARM_SOUND_REQUEST = 3;

    /**
     * Carry the sound type and row index across the storage-permission prompt and the system
     * write-settings screen; -1 in either means nothing is pending, and every outcome path resets
     * both.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on the first showToast and then reused with new text for later messages.
     */
    private Toast toast = null;
    /**
     * Both colours are overwritten by applyThemeColors: active tints the transport buttons and
     * texts, inactive tints shuffle and repeat while they are off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Mirror of the title text kept even when the view is missing; it is compared with the
     * no_track string, saved in instance state and restored in onCreate.
     */
    private String statusText;

    /**
     * Obtained in onCreate, which runs before onStart registers the receivers with it.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioService audioService;
    /**
     * serviceBound turns true only once the connection arrives, while serviceStarted marks that a
     * bind was requested (in onStart or playTrack); onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    private AudioCacheService audioCacheService;
    /**
     * Set by cacheConnection; onStop unbinds the cache connection when it is set or when the
     * player bind was requested.
     */
    private boolean cacheServiceBound;
    private PendingTask playbackController;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Each receiver field is non-null exactly while that receiver is registered, which is how
     * onStart avoids registering twice.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * These menu switches start true and nothing in the activity changes them; they gate the
     * context-menu entries and their handlers.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Flipped on each blinker tick, so successive ticks alternate the elapsed-time view between
     * visible and invisible.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run on
     * the main thread, where dialogs may be changed.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    private CacheSyncTask cacheSyncTask;
    /**
     * Row to start playing once the player connects, taken from the AutoPlayTrack extra on a fresh
     * launch only; -1 means none, and it is reset to -1 as soon as it is used.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * View inflated for dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    View trackInfoView;
    /**
     * The trackInfo strings below are the content of dialog 2, kept in fields so onPrepareDialog
     * can fill the view and instance state can restore the dialog after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Row whose details dialog 3 is fetching; non-null from the context-menu choice until the
     * result is shown or the fetch is cancelled, and saved in instance state.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running metadata fetch, kept so cancelling dialog 3 or destroying the activity can cancel
     * it.
     */
    InfoTask trackInfoTask;
    /**
     * Last stream address a metadata fetch rejected as unusable; isNewHtml compares against it so
     * that address is not fetched again, and it is saved across recreation.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist comes from the playlist manager rather than straight from resources;
     * it drives the refresh item, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh launch not started from the notification; onServiceConnected or
     * refreshPlaylistView then plays track 0 once, if the player is idle for this playlist.
     */
    private boolean autoPlayPending;
    private boolean retainedInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;
    /**
     * Records that the spinner was asked for before the menu existed; onCreateOptionsMenu starts
     * it once refreshMenuItem is available.
     */
    private boolean refreshSpinnerActive;
    /**
     * Whether the options menu keeps its refresh item, which only makes sense for a manager-backed
     * playlist.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible; its buttons and cancel clear it, and
     * onSaveInstanceState saves it.
     */
    boolean showingTrackInfo;

    /**
     * Activity's playlist; it may be the same object as the service's after onServiceConnected
     * adopts the service copy.
     */
    private Playlist playlist;

    /**
     * These views are found lazily by their setters; onStop clears seekBar and trackTitleView so
     * they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Connection used both for the initial START bind in onStart and for the bind playTrack makes
     * while no connection exists.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service through serviceReference, and audioService is null-checked
            // below before each use.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            // Controls are refreshed before the playlist reconciliation below, so the seek bar
            // reflects the service's state at connect time.
            refreshControls();
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getPlaybackState()
                        == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }
            // Reconciles the two playlists: when the service already holds a non-empty copy of the
            // same playlist, the activity adopts that object so both share one current index; when
            // the service holds nothing, it gets the activity's list; when it holds a different
            // non-empty playlist, it is left playing that one.
            if (playlist != null && audioService != null) {
                Playlist playlist1 = audioService.getPlaylist();
                if (playlist1 != null
                    && playlist1.size() != 0) {
                    if (playlist.isSameAs(playlist1)) {
                        playlist = playlist1;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist1);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                // An explicit auto-play row wins over the generic pending flag; both are consumed
                // here so a later refreshPlaylistView does not start playback again.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // && binds tighter than ||, so track 0 starts when the service is stopped, or
                    // when it is paused on a different playlist; a service paused on this playlist
                    // is left alone.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are repainted from preferences whether or not the service arrived with a
            // playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Every connection runs a new CacheSyncTask; onStop cancels the current one.
            audioCacheService =
                (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheServiceBound = true;
            // Both cache-file calls run before the sync task starts, so the task reads the cache
            // only after they have returned.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preload("Audio542398_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio542398.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            playbackController = null;
        }
    };

    /**
     * Despite the field name, the Runnable acts on the elapsed-time view, not the title; Blinker
     * runs it, and each run flips the view's visibility.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Keeps the seek bar and elapsed time moving while playing by re-posting itself on the seek
     * bar every 1000 ms; the chain ends as soon as the service stops playing or the seek bar is
     * gone.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the text then shows 0:00.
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
     * Builds the share line "title (album, artist, year) uri" wrapped in the listening_to string,
     * leaving out each empty piece. For example, title T with artist R and year Y but no album
     * gives "T (R, Y)"; with a shareable uri U it becomes "T (R, Y) U". A track with no title
     * shares its uri alone, and an empty result returns "" unwrapped so callers can substitute the
     * app name.
     */
    private String buildShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null
                && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean includeAlbum = album != null && album.length() > 0;
                boolean includeArtist = artist != null && artist.length() > 0;
                boolean includeYear = year != null && year.length() > 0;
                text = title;
                // The parenthesised part is added only when at least one of album, artist or year
                // is present, so a bare title gets no empty "()".
                if (includeAlbum || includeArtist || includeYear) {
                    text = title + " (";
                    if (includeAlbum) {
                        text += album;
                        if (includeArtist) {
                            text += ", " + artist;
                        }
                        if (includeYear) {
                            text += ", " + year;
                        }
                    } else if (includeArtist) {
                        text += artist;
                        if (includeYear) {
                            text += ", " + year;
                        }
                    } else if (includeYear) {
                        text += year;
                    }
                    text += ")";
                }
                // The uri is appended only when the item says it is shareable, separated by one
                // space.
                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String source = item.uri;
                if (source != null && source.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Only non-empty text goes through listening_to; callers check for "" and use the app name
        // instead.
        return text.length() == 0 ? "" : getString(R.string.listening_to, text);
    }

    /**
     * Step two of setting a sound: records what is pending, then either asks for external-storage
     * write permission (explaining first when Android advises it) or, when already granted, calls
     * setAsSound at once. The permission answer arrives in onRequestPermissionsResult under the
     * same request code. Callers reach this only after canWriteSettings passed.
     */
    private void requestPermissionThenSetSound(final int requestCode, final int trackIndex) {
        final String STORAGE_PERMISSION = "android.permission.WRITE_EXTERNAL_STORAGE";

        pendingPermissionType = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, STORAGE_PERMISSION)
            != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    STORAGE_PERMISSION)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the pending field as the request code, so the code matches
                                // whatever is pending when OK is tapped.
                                ActivityCompat.requestPermissions(Audio542398.this,
                                                                  new String[]{STORAGE_PERMISSION},
                                                                  pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                // The rationale dialog clears the pending request on Cancel, on any other button
                // and on back, so only OK leaves it pending.
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                                                  new String[]{STORAGE_PERMISSION},
                                                  requestCode);
            }
            // Returns with the pending values intact; they are read again in
            // onRequestPermissionsResult.
            return;
        }

        // Permission already held: the sound is set at once and the pending values are cleared,
        // since no callback will follow.
        switch (requestCode) {
            case RINGTONE_REQUEST:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_SOUND_REQUEST:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_SOUND_REQUEST:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the stored playlist file, passing the given
     * maximum age in milliseconds along unchanged; the answer comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent =
            new Intent("com.belrato.dangduttopreggaeskaoffline.Audio542398.PlaylistManager.action.LOAD",
                       null,
                       this,
                       Audio542398_PlaylistManager.class);
        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME",
                        "Audio542398_playlist.json");
        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAge);
        startService(intent);
    }

    /**
     * Called from the metadata task's result callback; it clears the fetch bookkeeping, then posts
     * to the main-thread handler, which closes progress dialog 3, fills the track-info fields and
     * opens dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata meta) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(3);
                    // TrackMetadata.empty() is compared by reference, so only that exact object
                    // (or null) counts as no metadata.
                    if (meta != null && meta != TrackMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        String s;
                        // A stream that reports a song title shows the track title, a blank line,
                        // then the song title.
                        if (meta.getSongTitle().length() > 0) {
                            s = item.title
                                + newline + newline
                                + meta.getSongTitle();
                        } else {
                            s = item.title;
                        }
                        trackInfoTitle = s;
                        trackInfoShoutcast =
                            getString(meta.status != 0
                                          ? R.string.metadata_status_online
                                          : R.string.metadata_status_offline)
                            + newline
                            + getString(R.string.metadata_current_listeners,
                                        meta.currentListeners,
                                        meta.uniqueListeners)
                            + newline
                            + getString(R.string.metadata_peak_listeners,
                                        meta.peakListeners)
                            + newline
                            + getString(R.string.metadata_max_listeners,
                                        meta.maxListeners)
                            + newline
                            + getString(R.string.metadata_bitrate,
                                        meta.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections
                    // for stream info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws, and every caller in
     * the activity passes one of the three supported types.
     */
    private String getSoundTypeName(int type) {
        int messageId = 0;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                messageId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                messageId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                messageId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(messageId);
    }

    /**
     * SEQUENTIAL resets the shuffle icon and uses the inactive tint; SHUFFLE keeps the current
     * drawable and uses the active tint; any other constant is treated like SEQUENTIAL.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color = -1;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both the activity's and the service's playlist, saves it under
     * PLAYLIST_MODE and shows the optional toast. When both hold the same object (as after
     * onServiceConnected adopts the service copy), the first shuffle already reordered it,
     * hasSameOrder is true and the service list is not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null){
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;

        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean redoShuffle = true;
                if (playlist != null) {
                    // With no activity playlist to compare against, the service list is always
                    // reshuffled when SHUFFLE is chosen.
                    redoShuffle = !serviceList.hasSameOrder(playlist);
                }
                if (redoShuffle) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences sp = getPreferences2();
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode reads the new value straight
                // after.
                e.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Chooses the repeat icon and tint: OFF uses the plain icon, inactive; ONE_TRACK uses the
     * repeat-one icon, active; ALL_TRACKS uses the plain icon, active; anything else matches OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null) {
            int color = -1;
            switch (repeatMode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes a repeat mode to the service and the activity playlist, repaints the indicator, saves
     * it under REPEAT_MODE and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sp = getPreferences2();
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", repeatMode.name());
                e.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart through its which argument; back or
     * outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(msg)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create().show();
    }

    /**
     * The argument means "is playing" and is kept only while this activity's playlist is the
     * service's, so another playlist playing shows the play button here. Exactly one of play and
     * pause ends up visible.
     */
    private void updatePlayPauseButtons(boolean playVisible) {
        if (playVisible && isPlayingCurrentPlaylist()) {
            playVisible = true;
        } else {
            playVisible = false;
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null address that differs from the last rejected one; null gives false.
     */
    private boolean isNewHtml(String html) {
        boolean no = false;
        if (html != null) {
            no = !html.equals(lastBadHtml);
        }
        return no;
    }

    /**
     * Empty and null messages are ignored.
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
     * Shown when the app may not yet modify system settings: OK opens the system write-settings
     * screen for this package with request code 50, whose return is handled in onActivityResult;
     * every other choice clears the pending request.
     */
    private void requestWriteSettingsThenSetSound(final int requestCode,
                                                  final int trackIndex) {
        pendingPermissionType = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.belrato.dangduttopreggaeskaoffline"));
                            startActivityForResult(intent, 50);
                        }
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          listener,
                          new DialogInterface.OnCancelListener() {

                              @Override
                              public final void onCancel(DialogInterface dialog) {
                                  pendingPermissionType = -1;
                                  pendingTrackIndex = -1;
                              }
                          });
    }

    /**
     * -1 means no palette colour, so the active colour is taken from the toolbar theme's text
     * colour; otherwise the swatch colour is used. The inactive colour is derived from the toolbar
     * theme, or equals the active one when there is none. Shuffle and repeat start with the
     * inactive tint until their update methods recolour them.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarThemeResId));
            }
        } else {
            activeColor = swatchColor;
        }
        inactiveColor = activeColor;
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, toolbarThemeResId),
                                                        activeColor);
        }
        ImageView button = (ImageView)findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        button = (ImageView)findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row index is valid,
     * the track is not a live stream and, for ringtones, the device has phone service; the first
     * failure shows a toast. When all pass, SetRingtoneService receives the item, the playlist
     * folder and the type.
     */
    private void setAsSound(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                       Toast.LENGTH_LONG).show();
                    } else {
                        // Ringtones need a phone radio; notification and alarm sounds do not.
                        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                           R.string.unable_to_set_ringtone_on_wifi,
                                           Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.AUDIO_ITEM",
                                            audioItem);
                            intent.putExtra("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.AUDIO_FOLDER",
                                            playlist.folder);
                            intent.putExtra("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.RINGTONE_TYPE",
                                            type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                                   R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both time setters find their view on first use and silently skip when the layout has none.
     */
    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void setTrackTitle(String s) {
        // statusText is updated even when the view is missing, so saved state and the no_track
        // comparisons still see the latest title.
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Rebuilds the playlist from resource arrays through the manager service: a skeleton with the
     * folder path, the preference modes and the owning class is put in the manager's static slot,
     * then EXPAND is sent with the resource array ids and SAVE_AFTER_EXPANDING set. The result
     * arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING; either stops the spinner
     * started here.
     */
    private void expandPlaylist() {
        Intent intent =
            new Intent("com.belrato.dangduttopreggaeskaoffline.Audio542398.PlaylistManager.action.EXPAND",
                       null,
                       getApplicationContext(),
                       Audio542398_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);
        expander.path = "Audio542398/playlist_972270_855081_542398";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The skeleton is stored before startService, so it is already in place when the EXPAND
        // request is sent.
        Audio542398_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio542398_track_files);
        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio542398_track_titles);
        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio542398_track_descriptions);
        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio542398_track_types);
        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME",
                        "Audio542398_playlist.json");
        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and later just swaps its playlist, restores the scroll
     * position saved in listIndex, then uses up any pending auto-play. Without a bound service the
     * pending values are kept for onServiceConnected instead.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                                                        this,
                                                        this,
                                                        playlist,
                                                        R.layout.audio_list_row_audio542398));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences(0) is private to this activity, unlike getPreferences2, so each activity
        // keeps its own scroll position.
        SharedPreferences sp = getPreferences(0);
        if (sp != null) {
            int first = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(first);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean sameService = playlist.isSameAs(audioService.getPlaylist());
                // The same rule as in onServiceConnected: start when stopped, or when paused on
                // another playlist, never over a paused copy of this playlist.
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !sameService)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean sameService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !sameService)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Hands the given playlist to the service, keeping the service's current track selected.
     */
    private void setPlaylistForService(Playlist newPlaylist) {
        // When the service holds a playlist that is neither equal to the current playlist nor the
        // same list as the new one, the method returns without any hand-over, leaving the service
        // on its own playlist. Both callers assign the playlist field before calling, so here it
        // already refers to newPlaylist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isEqualTo((Object)playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is reused when it still points at the item being
                    // played; otherwise the item is searched for in the new list, first by object,
                    // then by uri, and an index that stays -1 leaves the new list's selection
                    // unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                        || !AudioItem.isSameTrack(servicePlaylist.getItem(index),
                                              audioService.getCurrentItem())) {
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied only when the service already had a playlist.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 no-position value, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity classes are listed in a resource array.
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio542398_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A shared preferences file that every activity opening it by this name shares, holding the
     * REPEAT_MODE and PLAYLIST_MODE keys.
     */
    private SharedPreferences getPreferences2() {
        return getSharedPreferences("com.belrato.dangduttopreggaeskaoffline.AudioActivity", 0);
    }

    /**
     * The stored name wins, with OFF when nothing is stored; valueOf throws on an unknown stored
     * name. The playlist, service and OFF fallbacks are reached only if getSharedPreferences
     * returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences sp = getPreferences2();
        Playlist.RepeatMode repeatMode =
            sp != null
            ? Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE",
                                                       Playlist.RepeatMode.OFF.name()))
            : null;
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
     * Same rule as getRepeatMode: the stored PLAYLIST_MODE name wins, with SEQUENTIAL when nothing
     * is stored.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences sp = getPreferences2();
        Playlist.ShuffleMode shuffleMode =
            sp != null
            ? Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE",
                                                        Playlist.ShuffleMode.SEQUENTIAL.name()))
            : null;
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
     * Saves the first fully visible row (0 when none is fully visible) plus the playlist's player
     * state and current index; refreshPlaylistView reads listIndex back to restore the scroll.
     * Nothing is saved when there is no layout manager.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences sp = getPreferences(0);
            if (sp != null) {
                SharedPreferences.Editor e = sp.edit();
                if (e != null) {
                    e.putInt("listIndex", position);
                    if (playlist != null) {
                        e.putString("playerState", playlist.playerState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 modifying system settings needs no runtime grant, so only newer versions
     * ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhoneService() {
        TelephonyManager manager =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager is treated as having phone service; only an explicit
        // PHONE_TYPE_NONE counts as none.
        return manager == null
               || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the refresh item exists it is replaced by the progress layout at once; otherwise the
     * request is remembered and onCreateOptionsMenu replays it.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_progress);
            refreshSpinnerActive = false;
        } else {
            refreshSpinnerActive = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshSpinnerActive = false;
    }

    private void refreshControls() {
        // The seek bar is looked up fresh on each call, since onStop clears the cached reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Controls are live only while the service plays this activity's playlist; otherwise
            // the else branch shows the idle state with the no_track title.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The seek range is the track duration in the service's units, the same units
                    // that POSITION_CHANGED and seekTo use.
                    seekBar.setMax(audioService.getDuration());

                    // Set status text.
                    if (trackTitleView == null
                        || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Set the current time.
                    String currentTime = "0:00";
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(currentTime);

                    // Set the total time.
                    String totalTime = "0:00";
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(totalTime);

                    // The progress chain is restarted only while playing; a paused track keeps its
                    // position without polling.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on every call; only user drags seek, and the seek is
                // sent only if this playlist is still the one playing.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Update the play and pause buttons.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                // Show all the text updates at once.
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                // Rebinding the rows clears any playback highlighting now that nothing from this
                // playlist is playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Saves the playlist.
     */
    private void savePlaylist() {
        // The playlist goes into the manager's static slot before the SAVE request is sent; the
        // manager replies with PLAYLIST_SAVED or ERROR.
        Intent intent =
            new Intent("com.belrato.dangduttopreggaeskaoffline.Audio542398.PlaylistManager.action.SAVE",
                       null,
                       this,
                       Audio542398_PlaylistManager.class);
        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME",
                        "Audio542398_playlist.json");
        Audio542398_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Selects the row in the activity playlist, then, if the adapter has that item and the service
     * reference exists, hands the playlist to the service and sends its play action with
     * TRACK_INDEX. When no connection is established yet, it also binds with the same intent so
     * the controls start tracking once the connection arrives.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = (AudioItem)adapter.getItem(index);
        }
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent intent =
                new Intent(audioService.getPlayAction(),
                           null,
                           this,
                           audioService.getClass());
            intent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshControls();
            }
        }
    }

    /**
     * The time view is forced visible, so stopping mid-blink never leaves it hidden.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds the player and cache services once per start; both flags are checked so a bind already
     * requested is not repeated. Then each receiver is registered if not yet registered, and
     * refreshControls shows the current state, or the idle state until the player connects.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent =
                new Intent("com.belrato.dangduttopreggaeskaoffline.audio.action.START",
                           null,
                           this,
                           AudioService.class);
            // The player is bound with player type 0, the same value the play button and the
            // download-then-play intent send.
            intent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.belrato.dangduttopreggaeskaoffline.broadcast.STATE_CHANGED");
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
            IntentFilter filter =
                new IntentFilter("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.belrato.dangduttopreggaeskaoffline.Audio542398.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belrato.dangduttopreggaeskaoffline.Audio542398.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belrato.dangduttopreggaeskaoffline.Audio542398.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belrato.dangduttopreggaeskaoffline.Audio542398.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belrato.dangduttopreggaeskaoffline.Audio542398.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshControls();
    }

    /**
     * Saves a manager-backed playlist unless the manager is already saving or expanding, cancels
     * the cache sync, unbinds both services, unregisters the three receivers and stops the refresh
     * spinner. The cache connection is also unbound whenever the player bind was requested, since
     * onStart binds the two together.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio542398_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        boolean bindRequested = serviceBound || serviceStarted;
        if (bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (cacheServiceBound || bindRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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

        // Views are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * For a manager-backed playlist, the manager's status decides what happens on return: EXPANDED
     * rebuilds the list again, SAVED reloads the stored file with a maximum age of 86400000 ms
     * (one day), and any other status does nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio542398_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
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
        // Recorded when the activity is being kept across a configuration change; onPause clears
        // it again.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info dialog content, the fetch in progress, the spinner and refresh flags
     * and the title text; onCreate restores each under the same keys, so keys must change in both
     * places together.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // the last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Handles the transport buttons and indicators. Previous and next go to the service when it
     * plays this playlist, otherwise they only move the local selection and redraw the list. The
     * repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play always hands this playlist to the service first, so pressing play while
                // another playlist is loaded switches the player to this one at its current index
                // (or index 0 with no playlist).
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent =
                    new Intent(audioService.getPlayAction(),
                               null,
                               Audio542398.this, audioService.getClass());
                intent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE",
                                0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent =
                    new Intent(audioService.getPauseAction(),
                               null,
                               Audio542398.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent =
                    new Intent(audioService.getStopAction(),
                               null,
                               Audio542398.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent =
                    new Intent(audioService.getPrevAction(),
                               null,
                               Audio542398.this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent =
                    new Intent(audioService.getNextAction(),
                               null,
                               Audio542398.this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Reads the stored mode rather than the playlist's, so the toggle follows what the
            // indicator shows.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                               getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                               getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                  getString(R.string.repeating_current_song));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                                  getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                  getString(R.string.repeating_all_songs));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Layout hook called by the base activity; audio_main must contain the recycler, the
     * music_controls stub and the content ad layout that onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onDestroy() {
        // The running metadata fetch is cancelled so its callback does not post dialog work after
        // destruction.
        if (trackInfoTask  != null) {
            trackInfoTask.cancel(true);
            trackInfoTask  = null;
        }
        gettingTrackInfoItem = null;
        // Dropping the reference lets stray callbacks see no service through the usual null
        // checks.
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        // 50 is the code used when opening the write-settings screen; if the app may now write
        // settings and a request is pending, the flow continues with the storage-permission step,
        // otherwise it is abandoned.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestPermissionThenSetSound(pendingPermissionType,
                                                  pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets up the controls and list, restores dialog and spinner state, and picks the playlist
     * source. When the manager is idle, a manager-backed playlist is requested with loadPlaylist
     * and an arrays-only playlist is built and shown straight away; when the manager is already
     * busy, its result arrives through the broadcast registered in onStart. Theme colours start
     * from the toolbar theme until a palette swatch arrives.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio542398_activity_title);
        // The controls layout is inflated into the stub; if inflation yields nothing the stub is
        // hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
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

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicatorButton =
            (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorButton != null) {
            shuffleIndicatorButton.setOnClickListener(this);
        }

        ImageButton repeatIndicatorButton =
            (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicatorButton != null) {
            repeatIndicatorButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when the adapter content changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // This local shadows the field and is also true when a fetch was in progress at save time,
        // so the playlist below loads fresh in either case.
        boolean showingTrackInfo = false;
        if (appNameResId == -1) {
            appNameResId = AppNameProvider.getAppNameResId(this);
        }
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                showingTrackInfo = true;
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
            refreshSpinnerActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent i = getIntent();
        boolean fromNotification = false;
        if (i != null) {
            // Auto-play extras apply only to a fresh launch; after recreation the state is already
            // restored.
            autoPlayTrackIndex = (savedInstanceState == null) ? i.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = i.getBooleanExtra("fromNotification", false);
        }
        // A launch from the notification returns to ongoing playback, so it must not start track
        // 0.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        if (!Audio542398_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Audio542398_track_types,
                                                       R.array.Audio542398_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A maximum age of 0 is passed when the info dialog was showing, otherwise
                // 86400000 ms (one day).
                loadPlaylist(showingTrackInfo || this.showingTrackInfo
                                 ? 0L
                                 : 86400000L);
            } else {
                Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);
                expander.path = "Audio542398/playlist_972270_855081_542398";
                Playlist.PlaylistExpander filledExpander =
                    expander.withResources(this,
                                       R.array.Audio542398_track_files,
                                       R.array.Audio542398_track_titles,
                                       R.array.Audio542398_track_descriptions,
                                       R.array.Audio542398_track_types);
                filledExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                filledExpander.shuffleMode = getShuffleMode();
                filledExpander.repeatMode = getRepeatMode();
                filledExpander.ownerClassName = getClass().getName();
                this.playlist = filledExpander.build();
                refreshPlaylistView();
            }
        } else {
            // After recreation the expandable flag was already restored from instance state, so it
            // is recomputed only on a fresh launch.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                                                           R.array.Audio542398_track_types,
                                                           R.array.Audio542398_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spinner is resumed when the manager is still expanding, since its
            // PLAYLIST_EXPANDED broadcast will stop it.
            if (Audio542398_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager windowManager =
            (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A grant for one of the three sound codes calls setAsSound with the stored row; a denial does
     * nothing further. The pending request is cleared in every case, and other codes go to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_SOUND_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_SOUND_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Inflates the options menu, pins share to the action bar when shareMenuVisible is set, and
     * keeps the refresh item only for manager-backed playlists, replaying a spinner that was asked
     * for before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu optionsMenu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, optionsMenu);
        if (shareMenuVisible) {
            MenuItem shareItem = optionsMenu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            optionsMenu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = optionsMenu.findItem(R.id.refresh);
            if (refreshSpinnerActive) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            optionsMenu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, optionsMenu, false);
    }

    /**
     * Repeat items need a playlist, otherwise they fall through to the superclass. The shuffle
     * items apply their mode but still report unhandled, so the superclass also sees them. Refresh
     * saves the scroll position before rebuilding the list.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.refresh) {
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent =
                    new Intent(audioService.getStopAction(),
                               null,
                               Audio542398.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.share) {
            String text = "";
            // Sharing prefers the live player: its now-playing text (unless it is the no_track
            // placeholder) plus the current track's uri when shareable; without a prepared player
            // it uses buildShareText on the playlist's current item.
            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                if (title != null
                    && title.length() > 0
                    && !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }
                AudioItem currentTrack = audioService.getCurrentItem();
                if (currentTrack != null) {
                    if (currentTrack.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentTrack.uri;
                    }
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildShareText(playlist.getCurrentItem());
                }
            }
            // With nothing to share, the text falls back to "listening to" plus the app name.
            if (text.length() == 0) {
                text = getString(R.string.listening_to,
                                 AppNameProvider.getAppName(Audio542398.this, appNameResId));
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(sendIntent);
        } else {
            handled = false;
        }
        if (!handled) {
            boolean superHandled = super.onOptionsItemSelected(item);
            if (superHandled) {
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Before showing the menu, ticks the shuffle and repeat sub-menu entries that match the stored
     * modes; a shuffle mode other than SEQUENTIAL ticks "on".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu sm = shuffleItem.getSubMenu();
            if (sm != null) {
                Playlist.ShuffleMode shuffleMode =
                    getShuffleMode();
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                             ? R.id.shuffle_mode_off
                             : R.id.shuffle_mode_on;
                MenuItem mi = sm.findItem(id);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu sm = repeatItem.getSubMenu();
            if (sm != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem mi = sm.findItem(id);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the scroll position current for refreshPlaylistView.
        savePlaybackState();
        retainedInstance = false;
    }

    /**
     * For dialog 2, fills the track-info view from the trackInfo fields, hiding each heading, line
     * and text whose value is empty. For dialog 3, starts the fetch for gettingTrackInfoItem: live
     * streams use MetadataTask, asset tracks AssetMetadataTask and other tracks StreamInfoTask,
     * and each reports back through a callback that ends by opening dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String s;
                    // An empty title shows the track_has_no_title string instead of a blank line.
                    if (trackInfoTitle == null
                        || trackInfoTitle.length() <= 0) {
                        s = getString(R.string.track_has_no_title);
                    }
                    else {
                        s = trackInfoTitle;
                    }
                    textView.setText(s);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                            (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved scroll offset is applied after the new
                            // description has been laid out.
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream address already rejected once is not fetched again; it goes
                    // straight to showTrackInfo with empty metadata.
                    if (isNewHtml(item.uri)) {
                        gettingTrackInfoItem = item;
                        MetadataTask.DownloadListener cb = new MetadataTask.DownloadListener() {

                            @Override
                            public final void onResult(TrackMetadata meta) {
                                showTrackInfo(item, meta);
                            }

                            @Override
                            public final void onError(String url, int code) {
                                // Only these two error codes mark the address as rejected; other
                                // errors leave it eligible for a later attempt.
                                if (code == MetadataTask.ERROR_NOT_SHOUTCAST || code == MetadataTask.ERROR_BAD_DATA) {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        MetadataTask metadataTask = new MetadataTask(cb);
                        // The task is stored before it runs so cancelling dialog 3 can stop it.
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                gettingTrackInfoItem = item;
                TrackInfoLoadCallback callback = new TrackInfoLoadCallback(this, item);
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                    trackInfoTask = assetTask;
                    try {
                        String path = item.uri;
                        // Asset paths are relative to the playlist folder: folder "f" and uri
                        // "a.mp3" open "f/a.mp3", and a null or empty folder opens the uri as it
                        // stands.
                        String dir = playlist != null ? playlist.folder : null;
                        if (dir != null
                            && !"".equals(dir)) {
                            path = dir + "/" + path;
                        }
                        // openFd throws IOException when the asset cannot be opened; the catch
                        // then shows dialog 2 with the playlist's own title and description.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {

                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    trackInfoTitle = item.title;
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                    return;
                }
                StreamInfoTask streamTask = new StreamInfoTask(callback);
                trackInfoTask = streamTask;
                streamTask.execute(new String[]{item.uri});
            } else if (handler != null) {
                handler.post(new Runnable() {

                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Dialog 2 is the track-info box; its inflated view is kept in trackInfoView for
     * onPrepareDialog, and OK or cancel clear showingTrackInfo. Dialog 3 is the indeterminate
     * progress box shown while a fetch runs.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, listener)
                    .setOnCancelListener(cancelListener)
                    .create();
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface idialog) {
                        // Cancelling the progress box cancels the fetch and removes the dialog, so
                        // the next showDialog(3) builds it anew and runs onPrepareDialog again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask  = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarBackgroundColor,
                                        int swatchColor) {
        // -1 means no toolbar colour was found, leaving the controls bar background as it is.
        if (toolbarBackgroundColor != -1) {
            toolbarColor = toolbarBackgroundColor;
            LinearLayout layout =
                (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchColor);
    }

    /**
     * Each entry's item id is the row position and its group id selects the action, which
     * onContextItemSelected switches on. Track info needs a non-null item, and the ringtone entry
     * also needs phone service and ringtoneMenuEnabled.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6,
                     position,
                     0,
                     R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled && hasPhoneService()) {
            menu.add(1,
                     position,
                     0,
                     R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2,
                     position,
                     0,
                     R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3,
                     position,
                     0,
                     R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id carries the row index set in onCreateItemContextMenu, and -1 goes to the
     * superclass. Groups 1 to 3 first make sure the app may write system settings, then ask for
     * storage permission; groups 11 to 19 act on downloads and playback for that row; any other
     * group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        switch (group) {
            case 1: { // ringtone
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionThenSetSound(RINGTONE_REQUEST, index);
                    } else {
                        requestWriteSettingsThenSetSound(RINGTONE_REQUEST, index);
                    }
                }
            } break;
            case 2: { // notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionThenSetSound(NOTIFICATION_SOUND_REQUEST, index);
                    } else {
                        requestWriteSettingsThenSetSound(NOTIFICATION_SOUND_REQUEST, index);
                    }
                }
            } break;
            case 3: { // alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionThenSetSound(ALARM_SOUND_REQUEST, index);
                    } else {
                        requestWriteSettingsThenSetSound(ALARM_SOUND_REQUEST, index);
                    }
                }
            } break;
            case 4: { // share
                Intent intent = null;
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem selectedItem =
                            playlist.getItem(index);
                        if (selectedItem != null) {
                            String text = buildShareText(selectedItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                                 AppNameProvider.getAppName(Audio542398.this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                           R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                       R.string.error_no_playlist,
                                       Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            } break;
            case 6: { // track info
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        // The item is stored before showDialog(3) because onPrepareDialog reads it
                        // from the field to start the fetch.
                        gettingTrackInfoItem = selectedItem;
                        showDialog(3);
                    }
                }
            } break;
            case 11: { // download, then play
                if (playlist != null) {
                    AudioItem selectedItem =
                        playlist.getItem(index);
                    if (selectedItem != null
                        && selectedItem.isCacheable()
                        && !selectedItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, so a
                        // later download-then-play does not replace an earlier pending one that
                        // has the same intent.
                        int requestCode = IdGenerator.next();

                        Playlist playlist = this.playlist;
                        String nextTitle = selectedItem.title;
                        Intent playIntent = new Intent("com.belrato.dangduttopreggaeskaoffline.audio.action.PLAY",
                                                       null,
                                                       Audio542398.this,
                                                       AudioService.class);
                        playIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE", 0);
                        // The play intent carries the playlist id, the manager's action prefix,
                        // the title and a pending load intent for the stored playlist file, so it
                        // can run without this activity.
                        if (playlist != null) {
                            playIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYLIST_ID",
                                                playlist.id);
                        }
                        playIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio542398_PlaylistManager.getActionPrefix());
                        if (nextTitle != null && !nextTitle.isEmpty()) {
                            playIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.TITLE", nextTitle);
                        }
                        Intent pmLoadIntent =
                            Audio542398_PlaylistManager.createLoadIntent(this, "Audio542398_playlist.json");
                        playIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.next(), pmLoadIntent, 0));
                        PendingIntent pi = PendingIntent.getService(this,
                                                                    requestCode,
                                                                    playIntent,
                                                                    0);

                        if (pi != null) {
                            // A bound cache service gets the download directly; otherwise a
                            // DOWNLOAD intent carries the uri, the auto-play flag and the pending
                            // play intent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selectedItem.uri,
                                                           false,
                                                           true,
                                                           pi);
                            } else {
                                Intent i = new Intent("com.belrato.dangduttopreggaeskaoffline.AudioCache.action.DOWNLOAD",
                                                      null,
                                                      getApplicationContext(),
                                                      AudioCacheService.class);
                                i.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.FROM_URI",
                                           selectedItem.uri);
                                i.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.AUTOPLAY",
                                           true);
                                i.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.AUTOPLAY_INTENT",
                                           pi);
                                startService(i);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                           R.string.error_unable_to_start_audio_service,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } break;
            case 12: { // download only
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null
                        && selectedItem.isCacheable()
                        && !selectedItem.type.isLiveStream()) {
                        // Download only, with no auto-play; it takes the same cacheable, non-live
                        // checks as group 11.
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(selectedItem.uri);
                        } else {
                            Intent i = new Intent("com.belrato.dangduttopreggaeskaoffline.AudioCache.action.DOWNLOAD",
                                                  null,
                                                  getApplicationContext(),
                                                  AudioCacheService.class);
                            i.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.FROM_URI",
                                       selectedItem.uri);
                            i.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.AUTOPLAY",
                                       false);
                            startService(i);
                        }
                    }
                }
            } break;
            case 13: { // cancel download
                if (playlist != null) {
                    // Cancelling needs the bound cache service; there is no intent fallback here.
                    if (audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                }
            } break;
            case 14:
            case 15: { // play
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
            } break;
            case 16: { // pause
                // Pause applies only when the row is the current track of the playlist the service
                // is playing; otherwise the choice does nothing.
                if (audioService != null
                    && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    Intent intent =
                        new Intent(audioService.getPauseAction(),
                                   null,
                                   Audio542398.this, audioService.getClass());
                    startService(intent);
                }
            } break;
            case 17: { // stop
                // Stop has the same guard as pause: only the service's current row of this
                // playlist is stopped.
                if (audioService != null
                    && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    Intent intent =
                        new Intent(audioService.getStopAction(),
                                   null,
                                   Audio542398.this, audioService.getClass());
                    startService(intent);
                }
            } break;
            case 18: { // restart from the beginning
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    // When the row is the track now playing, the player seeks to 0 and the row's
                    // saved progress is reset; for any other row only the saved progress is reset,
                    // which needs the cache service.
                    if (playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(index), 0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(index), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } break;
            case 19: { // delete downloaded track
                if (playlist != null) {
                    AudioItem selectedItem =
                        playlist.getItem(index);
                    if (selectedItem != null) {
                        // A bound cache service deletes the cached file directly; otherwise a
                        // DELETE intent with the uri is sent to it.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                        } else {
                            Intent i = new Intent("com.belrato.dangduttopreggaeskaoffline.AudioCache.action.DELETE",
                                                  null,
                                                  getApplicationContext(),
                                                  AudioCacheService.class);
                            i.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.FROM_URI",
                                       selectedItem.uri);
                            startService(i);
                        }
                    }
                }
            } break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every known group reports handled, even when its guards let nothing happen.
        return true;
    }
}
