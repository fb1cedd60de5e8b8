/*
 * Lists one playlist's tracks and drives their playback through AudioService and their offline
 * copies through AudioCacheService. onStart binds both services and registers three local
 * receivers, and onStop undoes all of it, so the service fields are usable only in between. The
 * playlist is built from resource arrays in onCreate or delivered by Audio531489_PlaylistManager
 * as a broadcast, then handed to the service with setPlaylist; much of the UI code first checks
 * that the service plays this same list. Playback broadcasts refresh the controls, shuffle and
 * repeat persist in preferences, and context-menu entries start downloads, details dialogs,
 * sharing or ringtone setting.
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
import android.text.format.DateUtils;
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
 * One instance is the click listener for the player buttons and also both PlaylistAdapter
 * callbacks, which is why refreshPlaylistAdapter passes this activity to the adapter constructor
 * three times. CacheSyncTask reads playlist, audioService and audioCacheService of this instance
 * from its background thread.
 */
public class Audio531489 extends AndromoActivity
    implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {

    /**
     * Filled from the binder in audioServiceConnection and nulled in onDestroy.
     * onServiceDisconnected only clears serviceBound, so this can still hold the old reference
     * afterwards; code that needs the service to be playing this screen's list goes through
     * isPlayingCurrentPlaylist rather than a bare null check.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when the cache connection fires; onStop unbinds the cache connection when this is true
     * or when an audio bind was requested, then resets it.
     */
    private boolean cacheServiceBound;
    /**
     * Set in cacheServiceConnection. While it is null, the context-menu actions fall back to
     * sending intents to AudioCacheService instead of calling it, and cancelling a download, which
     * has no intent fallback, does nothing.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Built on the first showToast call and reused, so each new message replaces the text of the
     * same toast instead of creating another one.
     */
    private Toast errorToast = null;
    private int toolbarColor;
    /**
     * Colour for the active controls and for an indicator whose mode is on. applyThemeColors
     * overwrites it from the toolbar theme or the swatch, and shuffleIndicatorColor is derived
     * from it.
     */
    private int repeatIndicatorColor = 0xdfffffff;
    /**
     * Inactive colour used by the indicators when their mode is off; applyThemeColors derives it
     * from repeatIndicatorColor through the toolbar theme, or copies repeatIndicatorColor when
     * that theme attribute does not resolve.
     */
    private int shuffleIndicatorColor = 0xdfffffff;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. Several branches
     * compare it with the no_track string to decide whether a newer title may overwrite it, and it
     * is saved as StatusText so the title survives recreation.
     */
    private String statusText;

    private static boolean enabled = true;

    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker =
        new AndromoActivity.ParentChecker();

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Started each time the cache service connects and cancelled in onStop; its loops test
     * isCancelled, so a stop ends the scan early.
     */
    private CacheSyncTask cacheSyncTask;

    private View trackInfoView;
    /**
     * trackInfoScrollY and the trackInfo strings below hold the content of the track-info dialog
     * (id 2). showTrackInfo fills them, onPrepareDialog reads them, and onSaveInstanceState and
     * onCreate carry them across recreation, so a reopened dialog shows the same text at the same
     * scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details the progress dialog (id 3) is loading. onPrepareDialog starts a task for
     * it, showTrackInfo and the cancel listener clear it, and it is saved as GettingTrackInfo; a
     * restored non-null value makes onCreate treat the track info as still showing.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running details task, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    InfoTask trackInfoTask;
    /**
     * Compared by isNewTrackHtml against a live stream's uri to choose between fetching metadata
     * and showing the empty result at once. Being volatile, a write on any thread is seen by the
     * main thread reading it; it is saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * serviceBound turns true in onServiceConnected; serviceBindPending marks a bind that was
     * requested but not yet answered. onStart binds only when both are false and onStop unbinds
     * when either is true, so a bind issued just before a stop is still undone.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * These flags gate which entries onCreateItemContextMenu adds and which of them
     * onContextItemSelected and onCreateOptionsMenu act on.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;
    /**
     * True when the playlist comes from Audio531489_PlaylistManager rather than straight from
     * resource arrays; onStop then saves it and onRestart reloads or re-expands it. It is restored
     * from PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. The first place that sees
     * both a playlist and a bound service, onServiceConnected or refreshPlaylistAdapter, consumes
     * it and starts track 0 only if the service is not busy with this list.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item; null until onCreateOptionsMenu finds it, and null again when the
     * refresh action is removed from the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before refreshMenuItem existed. showRefreshProgress leaves
     * it true in that case and onCreateOptionsMenu replays it; it is saved as
     * StartProgressWhenActionReady across recreation.
     */
    private boolean refreshProgressStarted;
    /**
     * Set when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only while
     * it is true.
     */
    private boolean needRefreshAction;
    /**
     * Visibility the blink runnable applies on its next tick; it flips after every tick.
     */
    private boolean titleVisible = false;
    /**
     * True while the track-info dialog is meant to be open. The dialog's OK and cancel listeners
     * clear it, it is saved as ShowingTrackInfo, and onPrepareDialog fills dialog 2 only while it
     * is set.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist. onServiceConnected may replace it with the service's own instance
     * when isSameAs holds, after which both fields refer to one object and a setCurrentIndex on
     * either is seen by the other.
     */
    private Playlist playlist;
    /**
     * Created with the no-argument constructor while the activity is built, so it posts to that
     * thread's looper; showTrackInfo and onPrepareDialog use it to run dialog work later rather
     * than inline.
     */
    private final Handler handler = new Handler();
    /**
     * Index from the AutoPlayTrack extra on a fresh launch, -1 otherwise. It takes priority over
     * autoPlayPending and is reset to -1 once used.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Ringtone request waiting on a permission step: the request code (1, 2 or 3) and the playlist
     * position. -1 in either field means nothing is pending; each outcome of the dialogs, the
     * settings screen and the permission result resets both.
     */
    private int pendingPermissionGroup = -1;
    private int pendingPermissionRequest = -1;
    private PendingTask trackInfoCacheService;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private PlayerType podcastStyle = PlayerType.STREAM;
    /**
     * Resolved once in onCreate through AppNameProvider while still -1; the share actions use it
     * to fall back to the app's name.
     */
    int appNameResId = -1;

    /**
     * Reacts to each connection of the audio service by adopting or handing over the playlist,
     * then running any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder; get() on its reference may yield null, and each
            // following use of audioService checks for that.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist hand-over below, so the controls first reflect whatever the
            // service already plays.
            updateServiceState();
            // Mirrors the Paused case of AudioServiceReceiver, so a screen that connects to a
            // service already paused on this list blinks the elapsed time as well.
            if (audioService != null &&
                    isPlayingCurrentPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // Three outcomes: a service without tracks receives this playlist without starting; a
            // service holding the same list lends its instance to this screen and the adapter, so
            // both share the current index and state; a service busy with a different list is left
            // alone here.
            if (playlist != null && audioService != null) {
                Playlist newList = audioService.getPlaylist();
                if (newList == null || newList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(newList)) {
                    playlist = newList;
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(newList);
                    }
                }
                // An explicit AutoPlayTrack index always plays. A plain pending autoplay plays
                // track 0 only when the service is stopped, or paused on another list; && binds
                // tighter than ||, so a paused session of this list stays paused. Both flags are
                // consumed either way.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators follow the saved preferences rather than the service, so the buttons
            // show the user's last choice after every reconnect.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old value, and onStop uses this
            // flag together with serviceBindPending to decide whether to unbind.
            serviceBound = false;
        }
    };

    /**
     * Once the cache service connects, it is pointed at its files and a CacheSyncTask reconciles
     * this playlist's cache entries with storage.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // switchFile comes before preload, and both happen before the sync task starts, so the
            // task reads entries loaded from the files named here.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preload("Audio531489_cache.dat");
            // A new task per connection; the previous one was cancelled in onStop. activity is set
            // before execute because doInBackground reads every field through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio531489.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Only the flag and trackInfoCacheService are reset; audioCacheService keeps its last
            // value.
            trackInfoCacheService = null;
        }
    };

    /**
     * Flashes the elapsed time while paused: each tick flips currentTimeView between visible and
     * invisible. The Paused branches start it, and showTrackProgress stops it and forces the view
     * visible again.
     */
    private Blinker blinkTimer = new Blinker(
        new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                    titleVisible = !titleVisible;
                }
            }
        });

    /**
     * Keeps the seek bar and elapsed time moving. It reposts itself after 1000 ms only while the
     * service reports playing, so the chain ends by itself after a pause or stop and
     * updateServiceState restarts it. A position of -1 shows 0:00, and ProgressBar clamps the -1
     * progress to its minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private int displayRotation = -1;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns playback broadcasts from the audio service into UI updates. Every broadcast is dropped
     * unless the service plays this screen's playlist, so events of another list never touch these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.belrato.dangduttopreggaeskaoffline.broadcast.STATE_CHANGED".equals(action)) {
                AudioService.PlaybackState playbackState;
                String stateText = intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.extra.STATE");
                intent.getIntExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws when the extra is absent or names no constant, so a
                // STATE_CHANGED sender must always set it.
                playbackState = AudioService.PlaybackState.valueOf(stateText);
                switch (playbackState) {
                    case Stopped:
                        {
                            // seekBar is nulled in onStop, so it is looked up again before use.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            showTrackProgress();
                            // After a stop the title is blanked, except when it already shows
                            // no_track, which stays as the message for an empty player.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                    // While preparing, the service's now-playing text replaces the title and the
                    // position resets to zero; passing true to updatePlayPauseButtons shows pause,
                    // so the user can cancel before sound starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showTrackProgress();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // updateServiceState re-reads duration and position and restarts
                        // progressUpdater, whose chain ended while the service was not playing.
                        updateServiceState();
                        updatePlayPauseButtons(true);
                        showTrackProgress();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Pausing shows the play button and starts blinking the time; Stopped,
                        // Preparing and Playing stop the blinking through showTrackProgress
                        // instead.
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }
                // Every state change redraws all rows, so each row is rebuilt against the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.belrato.dangduttopreggaeskaoffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.belrato.dangduttopreggaeskaoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("com.belrato.dangduttopreggaeskaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes no_track. A real text is replaced by an empty
                // one while the service is stopped and the title is not no_track, which keeps this
                // case in step with the Stopped branch above.
                String nowPlayingText = intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.belrato.dangduttopreggaeskaoffline.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Applies results of the playlist manager service, which acts on the intents built by
     * loadPlaylist, savePlaylist and expandPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belrato.dangduttopreggaeskaoffline.Audio531489.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced: the service gets the fresh list only if
                // it had none or was holding the old version of this one, so a service playing
                // another list keeps it.
                boolean syncNeeded = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The saved shuffle and repeat modes override whatever the loaded list carried, so
                // the user's last choice wins.
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio531489_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    // Carries the service's current index and playback state into the new list
                    // before the adapter shows it; for a service on a different list it returns
                    // without changes.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // The loaded list is written back at once, now carrying the saved modes.
                    savePlaylist();
                    if (syncNeeded) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateServiceState();
                    if (audioService != null &&
                            isPlayingCurrentPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.belrato.dangduttopreggaeskaoffline.Audio531489.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy could be used, so the list is rebuilt from the resource arrays;
                // the result comes back as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.belrato.dangduttopreggaeskaoffline.Audio531489.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as for a loaded list but without saving here, because
                // expandPlaylist already asked the manager to save after expanding.
                boolean syncNeeded = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio531489_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    if (syncNeeded) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner started by expandPlaylist is hidden even when no list came back.
                hideRefreshProgress();
            } else if ("com.belrato.dangduttopreggaeskaoffline.Audio531489.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.belrato.dangduttopreggaeskaoffline.Audio531489.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString =
                    intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.STATUS");
                // Only an expansion failure ends the spinner; load and save errors are ignored
                // here. valueOf throws for a status name that is not a PlaylistStatus constant.
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Builds the share sentence for a track: title, then album, artist and year in parentheses,
     * then the uri when the item reports it shareable. Example: title Song, album Best, year 1999,
     * no artist and shareable uri u give listening_to applied to "Song (Best, 1999) u". Without a
     * title only the uri is used; an item with neither, or a null item, yields an empty string so
     * callers can fall back to the app name.
     */
    private String listeningToText(AudioItem item) {
        String result = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                result = item.title;
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;
                // Separators go only between present parts, so a lone artist gives "(Artist)" and
                // artist plus year gives "(Artist, 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    result += " (";
                    if (hasAlbum) {
                        result += item.album;
                        if (hasArtist) {
                            result += ", " + item.artist;
                        }
                        if (hasYear) {
                            result += ", " + item.year;
                        }
                    } else if (hasArtist) {
                        result += item.artist;
                        if (hasYear) {
                            result += ", " + item.year;
                        }
                    } else if (hasYear) {
                        result += item.year;
                    }
                    result += ")";
                }
                if (item.hasShareableUri()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return result.length() == 0 ? "" : getString(R.string.listening_to, result);
    }

    /**
     * Storage step of setting a ringtone, notification or alarm sound, reached once write-settings
     * is allowed. It records the request, then asks for storage write permission, with a rationale
     * dialog when the platform says one is due, or, if already granted, calls setAsSound at once
     * and clears the pending request. Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4,
     * as in onRequestPermissionsResult, which handles the later answer.
     */
    private void handlePermissionRequest(final int requestCode, final int typeIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionGroup = typeIndex;
        if (ContextCompat.checkSelfPermission(Audio531489.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog requests the permission with the stored
            // pendingPermissionRequest, which equals requestCode at this point; declining or
            // cancelling clears both pending fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio531489.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(
                    message,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio531489.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingPermissionRequest = -1;
                                    pendingPermissionGroup = -1;
                                    break;
                                default:
                                    pendingPermissionRequest = -1;
                                    pendingPermissionGroup = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingPermissionRequest = -1;
                            pendingPermissionGroup = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(Audio531489.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsSound(typeIndex, 1);
                    break;
                case 2:
                    setAsSound(typeIndex, 2);
                    break;
                case 3:
                    setAsSound(typeIndex, 4);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionGroup = -1;
        }
    }

    /**
     * One listener serves both buttons and must switch on the button id; the cancel listener
     * covers dismissal by the back key, which fires neither button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
            Dialog dialog = new android.support.v7.app.AlertDialog.Builder(Audio531489.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
            .create();
            dialog.show();
    }

    /**
     * Used when the app may not write system settings. If the user agrees, the system
     * write-settings screen for this package opens with request code 50, and onActivityResult
     * continues from there with the stored pending values; any other answer clears them.
     */
    private void handleSettingsPermissionRequest(final int requestCode, final int typeIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionGroup = typeIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, 50);
                        break;
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingPermissionRequest = -1;
                    pendingPermissionGroup = -1;
                    break;
                default:
                    pendingPermissionRequest = -1;
                    pendingPermissionGroup = -1;
                    break;
                }
            }
        };
        showPermissionDialog(
            message,
            listener,
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingPermissionGroup = -1;
                }
            }
        );
    }

    /**
     * Asks the playlist manager service to load the saved JSON file, passing maxAge in
     * milliseconds; the answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.belrato.dangduttopreggaeskaoffline.Audio531489.PlaylistManager.action.LOAD",
            null,
            Audio531489.this,
            Audio531489_PlaylistManager.class);
        loadIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME", "Audio531489_playlist.json");
        loadIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Maps the ringtone type codes used by setAsSound (1 ringtone, 2 notification, 4 alarm) to
     * display names for the error toasts; any other code throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * A missing telephony manager counts as capable; only a device reporting PHONE_TYPE_NONE is
     * treated as unable to take a ringtone.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Below API level M there is no runtime check for writing settings, so the answer there is
     * always true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(Audio531489.this);
        }
        return result;
    }

    /**
     * Ends a details fetch and opens the track-info dialog. The task fields are cleared on the
     * calling thread; the rest runs through handler: it closes the progress dialog, fills the
     * trackInfo fields from the item and, for a non-empty result, a status block with listener
     * counts and bitrate, then shows dialog 2, whose onPrepareDialog turns those fields into
     * visible sections.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata result) {
            trackInfoTask = null;
            pendingTrackInfoItem = null;
            if (handler != null) {
                handler.post(new Runnable() {
                @Override
                public final void run() {
                    String trackInfo = "";
                    removeDialog(3);
                    // Only the shared TrackMetadata.empty() instance counts as empty (reference
                    // comparison). A status of 0 reads as offline, anything else as online.
                    if (result != null && result != TrackMetadata.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        // A non-empty song title from the metadata goes under the item title after
                        // a blank line, e.g. "Station", two line separators, then "Now Song".
                        if (result.getSongTitle().length() > 0)
                            trackInfoTitle =
                                item.title + lineSep + lineSep + result.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        trackInfo =
                            getString(result.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + lineSep +
                            getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSep +
                            getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSep +
                            getString(R.string.metadata_max_listeners, result.maxListeners) + lineSep +
                            getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Artist, album and year are always emptied here, so onPrepareDialog hides
                    // those sections; only the title, the status block and the description can
                    // appear.
                    trackInfoShoutcast = trackInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackHtml(item.uri);
                }
                });
            }
    }

    /**
     * True for any non-null string that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null string counts as new.
     */
    private boolean isNewTrackHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Resolves the cache entry's file name to a path through the cache service and checks it on
     * disk. Returns false when the cache service is not bound or the name is null or empty.
     * CacheSyncTask calls this from its background thread.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
            && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * The playlist itself travels through the static setCurrentPlaylist rather than the intent, so
     * it is set before the service is started; the manager answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent saveIntent =
            new Intent("com.belrato.dangduttopreggaeskaoffline.Audio531489.PlaylistManager.action.SAVE", null,
                Audio531489.this, Audio531489_PlaylistManager.class);
        saveIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME",
            "Audio531489_playlist.json");
        Audio531489_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Rebuilds the list from the track resource arrays. A builder with this screen's path, saved
     * modes and owner class is placed in the manager as the current playlist, the four array ids
     * go in as extras, and SAVE_AFTER_EXPANDING asks the manager to write the result. The refresh
     * spinner starts here and stops on PLAYLIST_EXPANDED or an ERROR carrying ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent expandIntent =
            new Intent("com.belrato.dangduttopreggaeskaoffline.Audio531489.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Audio531489_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Audio531489.this);
        builder.path = "Audio531489/playlist_972270_855081_531489";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClassName = Audio531489.this.getClass().getName();
        Audio531489_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio531489_track_files);
        expandIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio531489_track_titles);
        expandIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio531489_track_descriptions);
        expandIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio531489_track_types);
        expandIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME",
            "Audio531489_playlist.json");
        expandIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * Picks the repeat icon for the mode and tints it: the single-track icon for ONE_TRACK, the
     * plain icon otherwise. A null mode throws NullPointerException from the switch, so callers
     * must pass a value. Nothing happens when the layout has no indicator view.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            int colorFilter;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorFilter = shuffleIndicatorColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorFilter = repeatIndicatorColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorFilter = repeatIndicatorColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(shuffleIndicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode everywhere it lives: the service, this playlist, the indicator and the
     * REPEAT_MODE preference, which getSavedRepeatMode and both menus read back. commit writes
     * synchronously. A null or empty toastText shows nothing, which the options menu relies on.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Tints the shuffle indicator by mode; SHUFFLE keeps whatever icon is already set and only
     * switches to the active colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton view = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (view != null) {
            int colorFilter;
            switch (mode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilter = shuffleIndicatorColor;
                    break;
                case SHUFFLE:
                    colorFilter = repeatIndicatorColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(shuffleIndicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Stores the mode on this playlist, on the service's playlist and in the PLAYLIST_MODE
     * preference. SHUFFLE reorders this list, and reorders the service list only when hasSameOrder
     * reports a different order from this one or this screen has no list. SEQUENTIAL changes only
     * the mode fields and reorders nothing here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        Playlist servicePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffleNeeded =
                    playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (shuffleNeeded) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Brings the service's position into a playlist before it is handed over. If the service's
     * list equals this screen's, only the playback state is copied. If it is the same list, the
     * current index comes from the service's list or, when that is -1 or points at another track
     * than the service plays, is looked up by item and then by uri; an index not valid here is
     * ignored. A different list is left untouched.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist newList = audioService.getPlaylist();
            if (newList != null) {
                Playlist.checkState();
                if (newList.isEqualTo(this.playlist)) {
                    // Only the playback state is carried over
                } else if (newList.isSameAs(playlist)) {
                    int index = newList.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.isSameTrack(newList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                } else {
                    return;
                }
                // The service's playback state is copied so savePlaybackState records it with this
                // list.
                playlist.playerState = audioService.getPlaybackState();
            }
            // Also runs when the service had no playlist at all. startPosition is reset to 0 on every
            // hand-over, as everywhere else in this class.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Records where the user is: the first fully visible row (0 when none is) and, with a
     * playlist, its player state and current index. These go into the activity's own preferences,
     * separate from getPrefs; refreshPlaylistAdapter reads listIndex back to restore the scroll.
     * Runs from onPause and before a refresh.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Shared preference file for the shuffle and repeat modes, unlike getPreferences, which holds
     * scroll and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.belrato.dangduttopreggaeskaoffline.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL when unset; valueOf throws on a stored name
     * that is not a ShuffleMode. The playlist, service and SEQUENTIAL fallbacks apply only when
     * the preferences cannot be opened.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffle =
            prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * Same pattern for REPEAT_MODE, defaulting to OFF when unset.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode =
            prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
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
     * Central test used before most UI updates: the service's playlist isSameAs this screen's.
     * False whenever either side is null.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null &&
            playlist != null &&
            playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Makes one of the two buttons visible: pause only when isPlaying is true and the service
     * plays this list, play in every other case. Both buttons are looked up lazily on first use.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPlay = !isPlaying || !isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton =
                (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlay) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton =
                (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlay) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Syncs the controls with the service. seekBar is always looked up again because onStop clears
     * it. When the service plays this list, the bar is enabled, sized to the duration once
     * prepared, and given a listener for user drags; otherwise everything resets to 0:00 and
     * no_track and all rows redraw. Example: a stopped service holding another list leaves the bar
     * disabled at 0.
     */
    private void updateServiceState() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when no title view has been found
                    // yet or the title is unset or still no_track, so an error message shown
                    // earlier is kept.
                    if (trackTitleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener on each call. Drags always update the time text, but reach
                // seekTo only while the service plays this list.
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if (fromUser && audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                );
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                showTrackProgress();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stops the blink ticks and shows the time at once. The Paused state starts the timer again.
     */
    private void showTrackProgress() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the spinner in the refresh action. If the menu item does not exist yet,
     * refreshProgressStarted stays true so onCreateOptionsMenu can show it once the menu is built.
     */
    private void showRefreshProgress() {
        refreshProgressStarted = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_progress);
            refreshProgressStarted = false;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshProgressStarted = false;
    }

    /**
     * statusText is updated even when the view is missing, so later comparisons see the intended
     * title; the view is cached after its first lookup and cleared in onStop and playTrack.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (errorToast == null) {
                errorToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (errorToast != null) {
                errorToast.setText(message);
                errorToast.show();
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio531489_activity_title);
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
     * Request code 50 is the system write-settings screen opened by
     * handleSettingsPermissionRequest. If writing is now allowed and a request is pending, the
     * flow continues into the storage step; otherwise the pending request is dropped. Every
     * result, code 50 included, also goes to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionGroup != -1) {
                    handlePermissionRequest(pendingPermissionRequest, pendingPermissionGroup);
                }
            } else {
            pendingPermissionRequest = -1;
            pendingPermissionGroup = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player controls. Play hands this playlist to the service and asks it to play the
     * current index, or 0 without a list; pause and stop send the matching service action. Prev
     * and next go through the service when it plays this list, otherwise they only move this
     * list's cursor and redraw the rows, or toast without a list. Play, pause and stop do nothing
     * while audioService is null.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        Audio531489.this, audioService.getClass());
                    intent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                        null,
                        Audio531489.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null,
                        Audio531489.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(),
                        null,
                        Audio531489.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio531489.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                        null,
                        Audio531489.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio531489.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // Shuffle toggles: SEQUENTIAL turns it on, any other saved mode turns it off.
                Playlist.ShuffleMode shuffle = getSavedShuffleMode();
                switch (shuffle) {
                    case SEQUENTIAL:
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        break;
                    default:
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        break;
                }
                break;
            case R.id.indicator_repeat:
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its
                // toast.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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
                break;
        }
    }

    /**
     * The group id picks the action and the item id carries the playlist position, as added in
     * onCreateItemContextMenu. An item id of -1 goes to super. A known group whose conditions fail
     * breaks out to the final return true, so the selection still counts as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 11:
                    if (playlist != null) {
                        // Group 11 downloads the track and asks to play it afterwards; live
                        // streams and non-cacheable items break out to the final return true
                        // without acting.
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Intent equality ignores extras. With flags 0, an equal intent under
                            // the same request code would return the earlier PendingIntent with
                            // its earlier extras. So each PendingIntent here takes its code from
                            // IdGenerator.next().
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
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
                                Audio531489_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.TITLE", title);
                            }
                            // Besides the play request, the service gets a PendingIntent that
                            // starts the playlist manager's load of this screen's JSON file; it
                            // draws its own request code from IdGenerator for the same reason as
                            // above.
                            Intent loadIntent = Audio531489_PlaylistManager.createLoadIntent(this,
                                "Audio531489_playlist.json");
                            playIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent resultIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (resultIntent != null) {
                                // With the cache service bound the download is requested directly;
                                // otherwise a DOWNLOAD intent carrying the same uri, the autoplay
                                // flag and the PendingIntent is started instead.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri,
                                        false,
                                        true,
                                        resultIntent);
                                } else {
                                    Intent downloadIntent =
                                        new Intent("com.belrato.dangduttopreggaeskaoffline.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.AUTOPLAY_INTENT",
                                        resultIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    break;
                // Group 12 only queues the download without playing it; group 13 cancels one and
                // needs the bound cache service, as it has no intent fallback.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri);
                            } else {
                            Intent intent = new Intent("com.belrato.dangduttopreggaeskaoffline.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                                intent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                // Pause is sent only when the service plays this playlist and the row is the current track.
                case 16:
                    if (audioService != null &&
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);

                        Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            Audio531489.this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                // Group 17 stops under the same rule as the pause above. Both first set
                // startPosition 0 and turn autostart off on the service.
                case 17:
                    if (audioService != null &&
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);

                        Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            Audio531489.this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                // Group 18 rewinds a track to its start. For the current track of the list the
                // service plays, the service seeks to 0; in both branches the cache's stored
                // progress for that uri is reset when the cache service is bound. Rows redraw only
                // when something was reset.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean doUpdate = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                            }
                            doUpdate = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                            doUpdate = true;
                        }
                        if (doUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.belrato.dangduttopreggaeskaoffline.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                // Groups 1 to 3 set the item as ringtone, notification or alarm sound. With
                // write-settings already allowed the flow goes straight to the storage step,
                // otherwise through the settings screen first; the group id serves as request code
                // and the item id as position.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            handlePermissionRequest(1, itemId);
                            return true;
                        }
                        handleSettingsPermissionRequest(1, itemId);
                        return true;
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            handlePermissionRequest(2, itemId);
                            return true;
                        }
                        handleSettingsPermissionRequest(2, itemId);
                        return true;
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            handlePermissionRequest(3, itemId);
                            return true;
                        }
                        handleSettingsPermissionRequest(3, itemId);
                        return true;
                    }
                    break;
                // Group 4 shares the track through ACTION_SEND as plain text, falling back to
                // listening_to with the app name when the item gives no text; a missing item or
                // playlist only shows a toast.
                case 4:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        String listeningText = "";
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                listeningText = listeningToText(audioItem);
                                if (listeningText.length() == 0) {
                                    String siteName =
                                        AppNameProvider.getAppName(Audio531489.this,
                                            appNameResId);
                                    listeningText =
                                        getString(R.string.listening_to, siteName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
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
                // Groups 14 and 15 both play the chosen track.
                case 14: case 15:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                // Group 6 opens the progress dialog; onPrepareDialog for id 3 then starts the
                // fetch for pendingTrackInfoItem. The selection counts as handled even without a
                // playlist or item.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the screen: inflates the music controls into their stub, wires the buttons and list,
     * restores dialog and title state, decides autoplay and then obtains the playlist. An
     * expandable list is requested from the manager service unless it is already busy; a fixed one
     * is built from the resource arrays at once. Service binding waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio531489_activity_title);
        ViewStub musicControlsViewStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsViewStub != null) {
            musicControlsViewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id its own layout gives it instead of taking
            // one from the stub.
            musicControlsViewStub.setInflatedId(View.NO_ID);
            View view = musicControlsViewStub.inflate();
            if (view == null) {
                musicControlsViewStub.setVisibility(View.GONE);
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
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; recyclerView is used here and in many later
        // methods without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppNameProvider.getAppNameResId(this);
        }

        // isShowingTrackInfo also turns true when a details fetch was pending at save time; it
        // only decides the maximum age passed to loadPlaylist below.
        boolean isShowingTrackInfo = false;
        if (savedInstanceState != null) {
            isShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isShowingTrackInfo;
        }

        if (savedInstanceState != null) {
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem =
                savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                isShowingTrackInfo = true;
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
            refreshProgressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is honoured only on a fresh create, so a recreated screen does not
            // restart a track.
            autoPlayTrackIndex = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A notification launch or a recreated screen never autoplays.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // While the manager is still loading or expanding from an earlier request no new request
        // is made, and its broadcast delivers the list later. In that case only a fresh create
        // recomputes expandability, and the spinner comes back if an expansion is running.
        final boolean isManagerLoadingOrExpanding = Audio531489_PlaylistManager.isLoadingOrExpanding(this);
        if (!isManagerLoadingOrExpanding) {
            playlistExpandable =
                Playlist.isExpandable(this,
                    R.array.Audio531489_track_types, R.array.Audio531489_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved list up to one day old is accepted normally; with the track-info dialog
                // showing or pending, the maximum age passed is 0 instead.
                long cacheTime =
                    !showingTrackInfo && !isShowingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0; // 24 hours
                loadPlaylist(cacheTime);
            } else {
                // A list that cannot be expanded is built synchronously from the four resource
                // arrays with the saved modes and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio531489.this);
                expander.path = "Audio531489/playlist_972270_855081_531489";
                Playlist.PlaylistExpander trackExpander = expander.withResources(Audio531489.this,
                        R.array.Audio531489_track_files, R.array.Audio531489_track_titles,
                        R.array.Audio531489_track_descriptions,
                        R.array.Audio531489_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getSavedShuffleMode();
                trackExpander.repeatMode = getSavedRepeatMode();
                trackExpander.ownerClassName = Audio531489.this.getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable(this,
                        R.array.Audio531489_track_types, R.array.Audio531489_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio531489_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this,
            (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager windowm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 means no colour is known yet, so applyThemeColors derives the colours from the
        // toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs: id 2 shows track details in audio_track_info and clears
     * showingTrackInfo on OK or cancel; id 3 is an indeterminate progress dialog whose cancel
     * stops the running details task and removes the dialog, so the next showDialog(3) builds a
     * new one.
     */
    @Override
    protected Dialog onCreateDialog(int i) {
        Dialog dialog;
        switch (i) {
            case 2:
                trackInfoView = LayoutInflater.from(Audio531489.this).inflate(R.layout.audio_track_info, null);
                dialog =
                    new android.support.v7.app.AlertDialog.Builder(Audio531489.this)
                .setCancelable(true).setView(trackInfoView)
                .setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                        }
                    }
                )
                .setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }
                ).create();
                break;
            case 3:
                ProgressDialog progressDialog =
                    new ProgressDialog(Audio531489.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(3);
                            }
                        }
                    }
                );
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(i);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu, pins the share action to the bar or removes it, and keeps the
     * refresh item only while needRefreshAction is set; a spinner requested before the menu
     * existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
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
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressStarted) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(Audio531489.this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running details task and drops the service reference; binding and receivers were
     * already undone in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Share builds its text from the service when it is prepared, from this list's current item
     * otherwise, and from the app name as a last resort; the no_track text never counts as a
     * title. The shuffle items leave consumed false so the base class also sees them, repeat items
     * act only with a playlist, and refresh saves the scroll position first so the rebuilt list
     * can scroll back to it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.share:
                String listeningText = "";
                String trackTitle = null;
                AudioItem audioItem = null;
                if (audioService != null && audioService.isPrepared()) {
                    trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null &&
                        trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, trackTitle);
                    }
                    audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }
                        listeningText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningText = listeningToText(playlist.getCurrentItem());
                }
                if (listeningText.length() == 0) {
                        String siteName =
                            AppNameProvider.getAppName(Audio531489.this, appNameResId);
                    listeningText = getString(R.string.listening_to, siteName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(shareIntent);
                consumed = true;
                break;

            case R.id.shuffle_mode_on:
                consumed = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                consumed = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null,
                        Audio531489.this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;

            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;

            case R.id.goto_current_track:
                consumed = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Saves scroll and player state each time the screen leaves the foreground; retainingInstance
     * is cleared here after onRetainCustomNonConfigurationInstance may have set it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Fills the managed dialogs each time they are shown. Id 2 maps each trackInfo field to a
     * heading, a divider and a text view, showing the three only when the text is non-empty. Id 3
     * starts the details fetch: metadata for live streams, a file-descriptor read for assets, a
     * stream read for other items; without a pending item an error runnable is posted instead.
     */
    @Override
    protected void onPrepareDialog(final int i, final Dialog dialog) {
        super.onPrepareDialog(i, dialog);
        switch (i) {
        case 2:
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleTextView =
                        (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle
                            : getString(R.string.track_has_no_title));
                    }
                    View artistHeadingView =
                        trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView =
                        trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView =
                        (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeadingView =
                        trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView =
                        trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView =
                        (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeadingView =
                        trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView =
                        trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView =
                        (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeadingView =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView =
                        (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeadingView =
                        trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView =
                        trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView =
                        (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog has laid out the
                            // new text; before layout the view would have no content height to
                            // scroll through.
                            final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                                );
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;

        case 3:
            if (pendingTrackInfoItem != null) {
                AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // A live stream is fetched only when isNewTrackHtml reports its uri as new;
                    // otherwise the dialog opens at once with the empty result, which leaves out
                    // the status block.
                    boolean isLive = item.type.isLiveStream();
                    if (isLive) {
                        if (isNewTrackHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            TrackItemListener stationListener = new TrackItemListener(Audio531489.this, item);
                            MetadataTask task = new MetadataTask(stationListener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        TrackInfoLoadedCallback trackInfoListener = new TrackInfoLoadedCallback(Audio531489.this,
                            item);
                        if (item.isAsset()) {
                            AssetMetadataTask loadTask = new AssetMetadataTask(trackInfoListener);
                            trackInfoTask = loadTask;
                            try {
                                String audioFile = item.uri;
                                String filePath;
                                // Asset paths are relative to the playlist folder when there is
                                // one: folder music and uri a.mp3 open music/a.mp3, while no
                                // folder opens a.mp3.
                                String audioFolder = playlist != null ? playlist.folder : null;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    filePath = audioFolder + "/" + audioFile;
                                } else {
                                    filePath = audioFile;
                                }
                                loadTask.execute(getAssets().openFd(filePath));
                            } catch (IOException e) {
                                // When the asset cannot be opened, the pending fields are cleared
                                // and TrackInfoReadyRunnable is posted to the handler instead of
                                // running the task.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(
                                        new TrackInfoReadyRunnable(Audio531489.this, item));
                                }
                            }
                        } else {
                            StreamInfoTask loadTask = new StreamInfoTask(trackInfoListener);
                            trackInfoTask = loadTask;
                            loadTask.execute(item.uri);
                        }
                    }
                }
            } else {
                // Reached when dialog 3 is prepared with no item pending; an error runnable is
                // posted rather than run inline.
                if (handler != null) {
                    handler.post(
                        new TrackInfoErrorRunnable(Audio531489.this));
                }
            }
            break;
        }
    }

    /**
     * Checks the submenu entries matching the saved shuffle and repeat modes each time the menu
     * opens; any shuffle mode other than SEQUENTIAL checks the on item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem parentItem = menu.findItem(R.id.shuffle_mode);
        if (parentItem != null) {
            SubMenu subMenu = parentItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffle = getSavedShuffleMode();
                switch (shuffle) {
                    case SEQUENTIAL:
                        MenuItem toCheck = subMenu.findItem(R.id.shuffle_mode_off);
                        if (toCheck != null) {
                            toCheck.setChecked(true);
                        }
                        break;
                    default:
                        toCheck = subMenu.findItem(R.id.shuffle_mode_on);
                        if (toCheck != null) {
                            toCheck.setChecked(true);
                        }
                        break;
                }
            }
        }
        parentItem = menu.findItem(R.id.repeat_mode);
        if (parentItem != null) {
            SubMenu subMenu = parentItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        break;
                }
                MenuItem toCheck = subMenu.findItem(id);
                if (toCheck != null) {
                    toCheck.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the storage step: codes 1, 2 and 3 call setAsSound with types 1, 2 and 4 for the
     * stored position when the first result is a grant. An empty result array, as for an
     * interrupted request, does nothing. Other codes go to the base class, and the pending fields
     * are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionGroup, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionGroup, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionGroup, 4);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionGroup = -1;
    }

    /**
     * When a stopped screen comes back and its list is managed, the list is re-expanded if the
     * manager's last status is EXPANDED, or reloaded with a one-day age if it is SAVED; other
     * statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status =
                Audio531489_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info state so onCreate can rebuild it. The scroll offset is read from the
     * dialog only while it is showing; otherwise none is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressStarted);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services, registers the three local receivers, then resets the controls through
     * updateServiceState so they show a consistent state before the connection callbacks arrive.
     * podcastStyle is refreshed from preferences on each start.
     */
    @Override
    protected void onStart() {
        super.onStart();
        podcastStyle = PodcastPreferences.getPlayerType(this);
        // serviceBindPending marks the bind as requested, so a second onStart before the
        // connection does not bind again. The cache service is bound in the same branch, which is
        // why onStop unbinds it whenever this bind was requested.
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent intent = new Intent(
                "com.belrato.dangduttopreggaeskaoffline.audio.action.START",
                null,
                Audio531489.this,
                AudioService.class);
            intent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only while null; onStop nulls them after unregistering, so each
        // start registers at most one of each.
        if (audioServiceReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter("com.belrato.dangduttopreggaeskaoffline.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.belrato.dangduttopreggaeskaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.belrato.dangduttopreggaeskaoffline.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.belrato.dangduttopreggaeskaoffline.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.belrato.dangduttopreggaeskaoffline.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.belrato.dangduttopreggaeskaoffline.Audio531489.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.belrato.dangduttopreggaeskaoffline.Audio531489.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.belrato.dangduttopreggaeskaoffline.Audio531489.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.belrato.dangduttopreggaeskaoffline.Audio531489.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.belrato.dangduttopreggaeskaoffline.Audio531489.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        updateServiceState();
    }

    /**
     * Undoes onStart: saves a managed list unless the manager is already saving or expanding,
     * cancels the cache sync, unbinds both services, unregisters the receivers, forgets cached
     * views and hides the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable &&
            !Audio531489_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind still pending, because bindService was already called for
        // it.
        boolean bindRequested = serviceBound || serviceBindPending;
        if (bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (cacheServiceBound || bindRequested) {
            unbindService(cacheServiceConnection);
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
        // The next setTrackTitle and updateServiceState look these views up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Derives the control colours. With -1, the toolbar theme's text colour becomes the active
     * colour when the theme attribute resolves; any other value is used directly. The inactive
     * colour is the theme's inactive variant of the active one, or a copy of it when the theme
     * does not resolve. Play, pause, prev, next and the texts take the active colour; both
     * indicators start with the inactive one.
     */
    private void applyThemeColors(int backgroundColorAttr) {
        if (backgroundColorAttr == -1) {
            int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (id != 0) {
                backgroundColorAttr = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, id));
                repeatIndicatorColor = backgroundColorAttr;
            }
        } else {
            repeatIndicatorColor = backgroundColorAttr;
        }

        shuffleIndicatorColor = repeatIndicatorColor;
        {
            int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (id != 0) {
                shuffleIndicatorColor =
                    ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, id), repeatIndicatorColor);
            }
        }

        {
            ImageView v = (ImageView)findViewById(R.id.play);
            if (v != null) {
                v.setColorFilter(repeatIndicatorColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            ImageView v = (ImageView)findViewById(R.id.pause);
            if (v != null) {
                v.setColorFilter(repeatIndicatorColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            TextView v = (TextView)findViewById(R.id.track_title);
            if (v != null) {
                v.setTextColor(repeatIndicatorColor);
            }
        }
        {
            TextView v = (TextView)findViewById(R.id.time_current);
            if (v != null) {
                v.setTextColor(repeatIndicatorColor);
            }
        }
        {
            ImageView v = (ImageView)findViewById(R.id.prev);
            if (v != null) {
                v.setColorFilter(repeatIndicatorColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            ImageView v = (ImageView)findViewById(R.id.next);
            if (v != null) {
                v.setColorFilter(repeatIndicatorColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            ImageView v = (ImageView)findViewById(R.id.indicator_shuffle);
            if (v != null) {
                v.setColorFilter(shuffleIndicatorColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            ImageView v = (ImageView)findViewById(R.id.indicator_repeat);
            if (v != null) {
                v.setColorFilter(shuffleIndicatorColor, PorterDuff.Mode.SRC_IN);
            }
        }

        {
            TextView v = (TextView)findViewById(R.id.time_total);
            if (v != null) {
                v.setTextColor(repeatIndicatorColor);
            }
        }
    }

    /**
     * A real toolbar colour, anything other than -1, paints the controls' background; the theme
     * attribute is then passed on so the control colours follow the new theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int themeColorAttr) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(themeColorAttr);
    }

    @Override
    protected void onUserLeaveHint() { }

    /**
     * Positions below 0, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row: the group id selects the action and the item id
     * carries the row position, as onContextItemSelected expects. Track info is offered only when
     * the row has an item, the ringtone entry only on phone-capable devices, and an invalid
     * position leaves the menu empty.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneMenuEnabled) {
                    if (isPhoneCapable()) {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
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
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist. Then scrolls back to the
     * row saved by savePlaybackState. A pending autoplay runs only if the service is stopped, or
     * is paused on a different playlist, so a paused session of this playlist is not restarted.
     * Without a bound service the pending flags stay set for onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                    new PlaylistAdapter(
                        Audio531489.this, Audio531489.this, Audio531489.this, playlist,
                        R.layout.audio_list_row_audio531489));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (playlist != null &&
                audioService != null) {
                if (autoPlayTrackIndex >= 0) {
                    boolean syncNeeded = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !syncNeeded)) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                } else if (autoPlayPending) {
                    boolean syncNeeded = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !syncNeeded)) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Checks before handing a track to SetRingtoneService: external storage mounted, a playlist
     * with an item at position, not a live stream and, for ringtones (type 1), a phone-capable
     * device. Each failed check shows a toast instead. The service receives the item, the playlist
     * folder and the type code.
     */
    private void setAsSound(int position, int type) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(Audio531489.this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!isPhoneCapable() && type == 1) {
                            Toast.makeText(Audio531489.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(Audio531489.this, SetRingtoneService.class);
                            intent.putExtra("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(Audio531489.this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio531489.this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio531489.this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Selects position in this list and asks the service to play it. The item is read from the
     * adapter, so nothing plays before the adapter exists or when the position has no item, though
     * the list's current index has already moved. Without a binding, the play intent is also used
     * to bind.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    Audio531489.this, audioService.getClass());
                intent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.TRACK_INDEX", position);
                startService(intent);
                // Cleared so the next setTrackTitle looks the view up again.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBindPending = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateServiceState();
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Brings the cache entries of the playlist in line with the files on storage and the playback state
    final class CacheSyncTask extends AsyncTask {
        /**
         * Owning screen, set before execute; doInBackground reads its fields directly from the
         * background thread.
         */
        Audio531489 activity;

        /**
         * Walks the playlist and corrects cache entries against storage. A saved entry whose file
         * is missing or unreadable is unsaved; a downloaded but unsaved entry is marked saved when
         * its file exists and reset to NONE otherwise. With the audio service bound, queued
         * downloads may be requeued, stale PLAYING or STREAMING marks become STOPPED, and the
         * current track's mark follows the service. The result says whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Both mounted states count as readable, since checking a file needs only read
                // access.
                String storageState = Environment.getExternalStorageState();
                boolean storageReadable = Environment.MEDIA_MOUNTED.equals(storageState)
                    || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                boolean online = NetworkUtils.isOnline();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, the current item is AudioItem.empty(),
                    // so isCurrent is tested against that instead of a real track.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // Example: an entry marked saved whose file was deleted is unsaved
                                // and counted as a change; one whose file is still there is left
                                // as it is.
                                if (cacheItem.saved) {
                                    if (!(storageReadable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setSaved(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setSaved(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // A queued download is restarted only when online and
                                // the track is cacheable and not live.
                                if (online && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    // A playing or streaming mark on a track that is not the
                                    // current one of this list is set to STOPPED.
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's mark follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state the item is
                            // skipped with continue before any status is set.
                            if (playingThisPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(url, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the saved and downloaded checks run; entries
                    // in any other state are skipped.
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.saved) {
                                    if (storageReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setSaved(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setSaved(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Boxed as Boolean because the raw AsyncTask returns Object; onPostExecute casts it
            // back.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows redraw only when the scan changed something and the task was not cancelled;
            // onPostExecute runs on the main thread, where the adapter may be touched.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
