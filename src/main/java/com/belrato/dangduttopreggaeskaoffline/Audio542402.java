/*
 * Shows a playlist of audio tracks and drives a separately running playback service and a download
 * cache service from it. The playlist is either built here from resource arrays or, when it can be
 * expanded, obtained from a playlist manager service that loads, expands and saves it and answers
 * through local broadcasts. The activity keeps its own Playlist in the playlist field and hands it
 * to the audio service once bound, and playback changes come back through AudioServiceReceiver
 * broadcasts and a one-second progress tick that update the seek bar, times, title and play/pause
 * buttons. Both services are bound in onStart and unbound in onStop, and a background
 * CacheSyncTask reconciles cache records with files on storage after the cache service connects.
 * Shuffle and repeat modes are persisted in shared preferences, and setting a track as a ringtone,
 * notification or alarm sound goes through write-settings and storage permission steps before a
 * ringtone service is started.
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
import com.belrato.dangduttopreggaeskaoffline.CacheItem.CacheState;

/**
 * Implements the button click, row click and row context-menu listener interfaces, so this one
 * instance is handed to the music bar buttons in onCreate and to the PlaylistAdapter in
 * refreshList.
 */
public class Audio542402 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Dialog ids shared by showDialog, onCreateDialog and onPrepareDialog: 2 is the finished
     * track-info view, 3 the indeterminate progress dialog shown while the info is being fetched.
     */
    private static final int SHOW_TRACK_INFO_DIALOG = 2;
    private static final int GET_TRACK_INFO_DIALOG = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * a remembered set-as-sound request.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    private static boolean initialized = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();
    /**
     * Reconciles cache records in the background; created when the cache service connects and
     * cancelled in onStop.
     */
    private Audio542402.CacheSyncTask cacheSyncTask;
    /**
     * Last text passed to setTrackTitle; it is saved in the instance state so the title survives
     * recreation.
     */
    private String statusText;
    private LocalBroadcastManager broadcastManager;
    private Audio542402.AudioServiceReceiver audioServiceReceiver;
    private Audio542402.PlaylistManagerReceiver playlistReceiver;
    private Audio542402.SetRingtoneReceiver ringtoneReceiver;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean serviceBound;
    /**
     * Set as soon as binding is asked for, before any connection callback arrives, so onStart does
     * not bind a second time; onStop clears it.
     */
    private boolean bindRequested;
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    /**
     * True on a fresh launch that did not come from a notification: track 0 is played once both
     * the service and the playlist are ready, unless the service is already busy with something
     * else.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 when there is none or the
     * screen is being recreated.
     */
    private int autoPlayTrack;
    /**
     * Sound type and row remembered across the permission dialog, the permission request and the
     * write-settings screen; both go back to -1 when the request finishes or is dropped.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    /**
     * True for an expandable playlist, which keeps the refresh item in the options menu; saved
     * across recreation.
     */
    private boolean needRefresh;
    /**
     * Set when the refresh spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts the spinner when it sees it.
     */
    private boolean startProgress;
    private MenuItem refreshItem;
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private View trackInfoView;
    private boolean playlistExpandable;
    /**
     * True while the track-info dialog should be visible; the dialog's OK and cancel handlers
     * reset it.
     */
    boolean showingTrackInfo;
    private boolean inPause;
    /**
     * Texts for the track-info dialog sections; a null or empty value hides its whole section in
     * onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the track-info dialog, saved in onSaveInstanceState and reapplied
     * in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Resource id of the app name, resolved lazily in onCreate and used in the fallback share
     * sentence.
     */
    int appNameResId;
    /**
     * Compared with a live-stream URI in hasNewHtml to decide whether metadata must be fetched;
     * volatile, so a write on one thread is seen by reads on another.
     */
    volatile String lastHtml;
    /**
     * Item whose info is being fetched; onPrepareDialog reads it for dialog 3, and it is saved as
     * a parcelable so a recreated screen fetches again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info fetch, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    InfoTask infoTask;
    private Toast toast;
    /**
     * Toggles the current-time text on and off while playback is paused.
     */
    private Blinker blinker;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private PlayerType playerType;
    /**
     * Tint for enabled controls and the tint used for the shuffle and repeat indicators when their
     * mode is off; both are set by applyToolbarColors.
     */
    private int activeColor;
    private int inactiveColor;
    private int toolbarColor;
    private boolean blinkVisible;
    /**
     * Built in the constructor, so work posted to it runs on the thread that created the activity.
     */
    private final Handler handler;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private PendingTask bindingTask;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    /**
     * Tick that refreshes the seek bar and current time and reschedules itself every second while
     * the service plays.
     */
    private final Runnable progressRunnable;
    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation;

    /**
     * Sets defaults and builds the two service connections, the blinker and the progress tick; the
     * -1 values mean nothing pending for indices and request codes and not yet resolved for
     * appNameResId.
     */
    public Audio542402() {
        this.showingTrackInfo = false;
        this.appNameResId = -1;
        this.toast = null;
        // Starting tints only; applyToolbarColors replaces both in onCreate.
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.serviceBound = false;
        this.bindRequested = false;
        // All four row actions start enabled and no method here sets them to false.
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareMenuEnabled = true;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.autoPlayTrack = -1;
        this.rotation = -1;

        // Runs when the audio service binds: adopts the service's playlist if it already holds
        // this list, otherwise gives the service this list, then carries out any pending autoplay.
        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // The binder exposes the service object through serviceReference; it is cast to
                // AudioService.
                Audio542402.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
                Audio542402.this.serviceBound = true;
                // Controls are refreshed first, so they reflect the service's state before any
                // autoplay below starts.
                Audio542402.this.updatePlaybackUi();
                if(Audio542402.this.audioService != null && Audio542402.this.isPlayingThisPlaylist()
                        && Audio542402.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    Audio542402.this.startBlink();
                }

                if(Audio542402.this.playlist != null && Audio542402.this.audioService != null) {
                    Playlist currentPlaylist = Audio542402.this.audioService.getPlaylist();
                    if(currentPlaylist != null && currentPlaylist.size() != 0) {
                        // When the service already holds this same list, the service's instance
                        // replaces ours so the current index and player state match what is
                        // playing, and the adapter is pointed at it.
                        if(Audio542402.this.playlist.isSameAs(currentPlaylist)) {
                            Audio542402.this.playlist = currentPlaylist;
                            // A start position of 0 with auto-start off keeps the service from
                            // starting by itself; playback starts only through explicit play
                            // intents.
                            Audio542402.this.audioService.startPosition = 0;
                            Audio542402.this.audioService.setAutoStart(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) Audio542402.this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.setPlaylist(currentPlaylist);
                            }
                        }
                    } else {
                        // The service has no list or an empty one, so it takes this screen's list
                        // without starting playback.
                        Audio542402.this.audioService.setPlaylist(Audio542402.this.playlist);
                        Audio542402.this.audioService.startPosition = 0;
                        Audio542402.this.audioService.setAutoStart(false);
                    }

                    // An explicit track from the launching intent takes priority over the generic
                    // autoplay, and both flags are cleared so it happens only once.
                    if(Audio542402.this.autoPlayTrack >= 0) {
                        Audio542402.this.playTrack(Audio542402.this.autoPlayTrack);
                        Audio542402.this.autoPlayTrack = -1;
                        Audio542402.this.autoPlayPending = false;
                    } else if(Audio542402.this.autoPlayPending) {
                        // Read as stopped OR (paused AND on another list): a service paused on
                        // this same list stays paused instead of restarting at track 0.
                        if(Audio542402.this.audioService.isStopped() || Audio542402.this.audioService.isPaused() && !Audio542402.this.playlist.isSameAs(Audio542402.this.audioService.getPlaylist()))
                            Audio542402.this.playTrack(0);
                        Audio542402.this.autoPlayPending = false;
                    }
                }

                // The indicators read the persisted modes, so they match what the user last picked
                // rather than the service's own state.
                Audio542402.this.updateShuffleIndicator(Audio542402.this.getShuffleMode());
                Audio542402.this.updateRepeatIndicator(Audio542402.this.getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // Only the flag is cleared; audioService keeps its last reference.
                Audio542402.this.serviceBound = false;
            }
        };
        // Runs when the cache service binds: points it at its shared data file, preloads this
        // screen's own cache file, then starts a CacheSyncTask.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                Audio542402.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
                Audio542402.this.cacheBound = true;
                // Both files are handed to the cache service before the sync task is started, so
                // the task reads the service after these two calls.
                Audio542402.this.audioCacheService.switchFile("audio_cache.dat");
                Audio542402.this.audioCacheService.preload("Audio542402_cache.dat");
                Audio542402.this.cacheSyncTask = new CacheSyncTask();
                // The task reaches the playlist, the services and the list view through this field
                // instead of an outer-instance reference.
                Audio542402.this.cacheSyncTask.activity = Audio542402.this;
                Audio542402.this.cacheSyncTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                Audio542402.this.cacheBound = false;
                Audio542402.this.bindingTask = null;
            }
        };
        // Each tick flips the current-time view between visible (0) and invisible (4); invisible
        // keeps the view's space, so the bar layout does not shift.
        this.blinker = new Blinker(new Runnable() {
            @Override
            public final void run() {
                // Does nothing until setCurrentTime has looked up the time view.
                if(Audio542402.this.currentTimeView != null) {
                    int visibility;
                    if(Audio542402.this.blinkVisible) {
                        visibility = 0;
                    } else {
                        visibility = 4;
                    }

                    Audio542402.this.currentTimeView.setVisibility(visibility);
                    Audio542402.this.blinkVisible = !Audio542402.this.blinkVisible;
                }

            }
        });
        this.progressRunnable = new Runnable() {
            @Override
            public final void run() {
                if(Audio542402.this.audioService != null) {
                    if(Audio542402.this.seekBar != null) {
                        int position = Audio542402.this.audioService.getPosition();
                        // A position of -1 means none is available; the bar gets -1 and the label
                        // shows 0:00.
                        if(position != -1) {
                            Audio542402.this.seekBar.setProgress(position);
                            Audio542402.this.setCurrentTime(TimeFormatter.format(position));
                        } else {
                            Audio542402.this.seekBar.setProgress(position);
                            Audio542402.this.setCurrentTime("0:00");
                        }

                        // Reposts itself one second later only while the service is playing, so
                        // pausing or stopping ends the loop without an explicit removal.
                        if(Audio542402.this.audioService.isPlaying()) {
                            Audio542402.this.seekBar.postDelayed(Audio542402.this.progressRunnable, 1000L);
                        }
                    }
                }

            }
        };
    }

    /**
     * Builds share text for an item: its title, then a bracketed list of whichever of album,
     * artist and year are non-empty, then the URI when the item reports a shareable one, all
     * wrapped in the listening_to string. Example: title Song, album Best, year 2001 and no artist
     * gives Song (Best, 2001). With an empty title the bare URI is used instead. A null item or
     * one with neither title nor URI yields an empty string, so callers can substitute their own
     * fallback.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if(item != null) {
            String label = item.title;
            if(label != null && label.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parts are joined with a comma and a space in album, artist, year order; the
                // brackets are added only when at least one part exists.
                if(hasAlbum || hasArtist || hasYear) {
                    label = label + " (";
                    if(hasAlbum) {
                        label = label + album;
                        if(hasArtist) {
                            label = label + ", " + artist;
                        }

                        if(hasYear) {
                            label = label + ", " + year;
                        }
                    } else if(hasArtist) {
                        label = label + artist;
                        if(hasYear) {
                            label = label + ", " + year;
                        }
                    } else if(hasYear) {
                        label = label + year;
                    }

                    label = label + ")";
                }

                // A space separates the URI from the text before it, e.g. Song (Best) followed by
                // a space and the URI.
                if(item.hasShareableUri()) {
                    if(label.length() > 0) {
                        label = label + " ";
                    }

                    label = label + item.uri;
                }

                description = label;
            } else {
                String uri = item.uri;
                if(uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }

        // An empty result stays empty instead of producing a listening_to sentence with nothing in
        // it.
        return description.length() == 0 ? "" : this.getString(R.string.listening_to, new Object[]{description});
    }

    /**
     * Sets the track at position as ringtone (type 1), notification sound (2) or alarm sound (3)
     * once the storage write permission is held. Type and position are stored first because the
     * permission flow answers later in onRequestPermissionsResult, which receives the type as its
     * request code. Without the permission, a rationale dialog is shown when the platform advises
     * one; otherwise the permission is requested directly.
     */
    private void setAsSound(int type, int position) {
        this.pendingRequestCode = type;
        this.pendingTrackIndex = position;
        // 0 is PERMISSION_GRANTED; any other result means the permission is not held yet.
        if(android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -1 is the positive button and -2 the negative one; only OK goes on to
                        // the permission request, any other answer drops the pending request.
                        switch(which) {
                            case -2:
                                Audio542402.this.pendingRequestCode = -1;
                                Audio542402.this.pendingTrackIndex = -1;
                                break;
                            case -1:
                                // The pending code is the sound type, so the grant result comes
                                // back to onRequestPermissionsResult under 1, 2 or 3.
                                ActivityCompat.requestPermissions(Audio542402.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio542402.this.pendingRequestCode);
                                break;
                            default:
                                Audio542402.this.pendingRequestCode = -1;
                                Audio542402.this.pendingTrackIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio542402.this.pendingRequestCode = -1;
                        Audio542402.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // Menu type 3 becomes startSetRingtone type 4, which getTypeName reads as the alarm
            // sound; types 1 and 2 pass through unchanged.
            switch(type) {
                case 1:
                    this.startSetRingtone(position, 1);
                    break;
                case 2:
                    this.startSetRingtone(position, 2);
                    break;
                case 3:
                    this.startSetRingtone(position, 4);
            }

            // The request is complete here, so both pending values return to -1.
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }

    }

    /**
     * Asks the playlist manager service to load this screen's JSON playlist file, passing maxAge
     * as the maximum age in milliseconds; the outcome arrives later as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast for PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadPlaylistIntent = new Intent("com.belrato.dangduttopreggaeskaoffline.Audio542402.PlaylistManager.action.LOAD", null, this, Audio542402_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME", "Audio542402_playlist.json");
        loadPlaylistIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(loadPlaylistIntent);
    }

    /**
     * Turns fetched metadata into the track-info dialog. The running task and pending item are
     * cleared at once, then the dialog work is posted to the handler, so it runs on the handler's
     * thread whatever thread calls this. The progress dialog is removed before the info dialog is
     * shown.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata result) {
        this.infoTask = null;
        this.pendingTrackInfoItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio542402.this.removeDialog(GET_TRACK_INFO_DIALOG);
                    String shoutcast;
                    // Metadata counts only when it is non-null and not the empty() object;
                    // otherwise the dialog shows just the item title and no stream section.
                    if(result != null && result != TrackMetadata.empty()) {
                        String separator = System.getProperty("line.separator");
                        // A non-empty song title is added after a blank line, e.g. the item title,
                        // two line separators, then the current song.
                        Audio542402.this.trackInfoTitle = result.getSongTitle().length() > 0
                                ? item.title + separator + separator + result.getSongTitle() : item.title;
                        // Builds five lines: online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, each followed
                        // by the platform line separator except the last.
                        shoutcast = new StringBuilder()
                                .append(Audio542402.this.getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                                .append(Audio542402.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)})).append(separator)
                                .append(Audio542402.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(result.peakListeners)})).append(separator)
                                .append(Audio542402.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(result.maxListeners)})).append(separator)
                                .append(Audio542402.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(result.bitrate)})).toString();
                    } else {
                        Audio542402.this.trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    Audio542402.this.trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections;
                    // only title, stream details and description can appear.
                    Audio542402.this.trackInfoArtist = "";
                    Audio542402.this.trackInfoAlbum = "";
                    Audio542402.this.trackInfoYear = "";
                    Audio542402.this.trackInfoDescription = item.description;
                    Audio542402.this.trackInfoScrollY = 0;
                    Audio542402.this.showingTrackInfo = true;
                    // showDialog builds the dialog once through onCreateDialog and fills it
                    // through onPrepareDialog on every show, using the fields set above.
                    Audio542402.this.showDialog(SHOW_TRACK_INFO_DIALOG);
                    Audio542402.this.hasNewHtml(item.uri);
                }
            });
        }

    }

    /**
     * Tints the shuffle button: the active color for SHUFFLE, the inactive color and default icon
     * for SEQUENTIAL or any other value. The SHUFFLE case keeps whatever icon is already set and
     * changes only the tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            switch(shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }

        }
    }

    /**
     * Applies a shuffle mode to this screen's list and to the list held by the audio service, then
     * updates the indicator, persists the mode under PLAYLIST_MODE and shows the feedback toast
     * when one is given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String feedback) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist currentPlaylist;
        if(this.audioService != null) {
            currentPlaylist = this.audioService.getPlaylist();
        } else {
            currentPlaylist = null;
        }

        if(currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            // The service list is reshuffled only when there is no local list or its order differs
            // from the local one, so a service holding the very list just shuffled above is not
            // shuffled twice.
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null?!currentPlaylist.hasSameOrder(this.playlist):true)) {
                currentPlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode reads the new value right
                // afterwards.
                editor.commit();
            }
        }

        // Menu paths pass null and stay silent; the toolbar button passes a message.
        if(feedback != null && feedback.length() > 0) {
            showToast(feedback);
        }

    }

    /**
     * Shows the single-track icon for ONE_TRACK and the plain repeat icon otherwise, tinted active
     * for ONE_TRACK and ALL_TRACKS and inactive for OFF or any other value.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            switch(repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    // Only the last color filter set stays on the view, so the ALL_TRACKS button
                    // ends up tinted with activeColor.
                    repeatButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }

        }
    }

    /**
     * Pushes the repeat mode to the service and the local list, refreshes the indicator and
     * persists it under REPEAT_MODE, which getRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String feedback) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(feedback != null && feedback.length() > 0) {
            showToast(feedback);
        }

    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; dismissing the
     * dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows the pause button only when playing is true and the service is on this screen's list;
     * otherwise the play button is shown. Both buttons are looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingThis = playing && this.isPlayingThisPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(playingThis) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(playingThis) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Static so CacheSyncTask can call it with its activity reference. Returns false when no cache
     * service is bound or the name is empty; otherwise the service maps the cache name to a path
     * and the result is whether that file exists.
     */
    private static boolean isFileAvailable(Audio542402 activity, String cacheObject) {
        if(activity.audioCacheService == null) {
            return false;
        } else if (cacheObject == null || cacheObject.length() <= 0) {
            return false;
        } else {
            String fileName = activity.audioCacheService.getFilePath(cacheObject);
            File file = new File(fileName);
            return file.exists();
        }
    }

    /**
     * True when html is non-null and differs from lastHtml, so a null URI never starts a fetch.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(this.lastHtml);
    }

    /**
     * Asks the user to open the system screen that lets this app modify system settings, the
     * permission canWriteSettings checks. OK launches the screen for WRITE_SETTINGS_REQUEST_CODE;
     * cancel or dismissal drops the pending request.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        this.pendingRequestCode = type;
        this.pendingTrackIndex = position;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case -2:
                        Audio542402.this.pendingRequestCode = -1;
                        Audio542402.this.pendingTrackIndex = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package: URI opens the screen for this application.
                        intent.setData(Uri.parse("package:com.belrato.dangduttopreggaeskaoffline"));
                        Audio542402.this.startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    default:
                        Audio542402.this.pendingRequestCode = -1;
                        Audio542402.this.pendingTrackIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio542402.this.pendingRequestCode = -1;
                Audio542402.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a newly loaded playlist to the audio service while keeping the track the service is
     * on. If the service holds a list equal to neither this.playlist nor the new one, the method
     * returns and leaves the service untouched. Otherwise the new list's current index is moved to
     * the service's track and the service's playback state is copied before setPlaylist.
     */
    private void applyPlaylistToService(Playlist playlist) {
        if(this.audioService != null && playlist != null) {
            Playlist serviceList = this.audioService.getPlaylist();
            if(serviceList != null) {
                Playlist.checkState();
                // Callers in this file pass this.playlist itself, so both tests compare the
                // service's list against the same object.
                if(!serviceList.isEqualTo(this.playlist)) {
                    if(!serviceList.isSameAs(playlist)) {
                        return;
                    }

                    // The service list's own index is trusted only when its item is the service's
                    // current track; otherwise that track is looked up in the new list, first as
                    // an item and then by URI, so a track indexOf does not find can still be
                    // located by its URI.
                    int cur = serviceList.getCurrentIndex();
                    if(cur == -1 || !AudioItem.isSameTrack(serviceList.getItem(cur), this.audioService.getCurrentItem())) {
                        AudioItem serviceItem = this.audioService.getCurrentItem();
                        if(serviceItem != null) {
                            cur = playlist.indexOf(serviceItem);
                            if(cur == -1) {
                                cur = playlist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            cur = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's own current index as it
                    // was.
                    if(playlist.isValidIndex(cur)) {
                        playlist.setCurrentIndex(cur);
                    }
                }

                // The playback state is copied even when no index could be matched.
                playlist.playerState = this.audioService.getPlaybackState();
            }

            this.audioService.setPlaylist(playlist);
            this.audioService.startPosition = 0;
        }

    }

    /**
     * One toast is reused, so rapid feedback replaces the shown message instead of queuing more
     * toasts.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * Takes the active tint from the toolbar swatch, or from the toolbar theme's text color when
     * the swatch is -1, derives the inactive tint from the theme and tints every control in the
     * music bar. Shuffle and repeat start with the inactive tint; their indicator methods switch
     * them to the active tint when the mode is on.
     */
    private void applyToolbarColors(int toolbarSwatchColor) {
        if(toolbarSwatchColor == -1) {
            int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // If the theme attribute resolves to 0, activeColor keeps its previous value.
            if(toolbarThemeRes != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarThemeRes));
            }
        } else {
            this.activeColor = toolbarSwatchColor;
        }

        // Without a toolbar theme both tints end up the same.
        this.inactiveColor = this.activeColor;
        int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(toolbarThemeRes != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, toolbarThemeRes), this.activeColor);
        }

        ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(this.activeColor);
        }

        textView = (TextView)this.findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(this.activeColor);
        }

        imageView = (ImageView)this.findViewById(R.id.prev);
        if(imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.next);
        if(imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)this.findViewById(R.id.time_total);
        if(textView != null) {
            textView.setTextColor(this.activeColor);
        }

    }

    /**
     * Checks the request and starts the ringtone service for the track at position. type is one of
     * the values getTypeName accepts (1 ringtone, 2 notification, 4 alarm); any other value throws
     * from getTypeName on the error paths that call it. Every failure shows a long toast instead:
     * no mounted external storage, no playlist, no item at position, a live stream, or a ringtone
     * on a device without phone service.
     */
    private void startSetRingtone(int position, int type) {
        String state = Environment.getExternalStorageState();
        // mounted is the value Environment reports for usable external storage.
        if("mounted".equals(state)) {
            AudioItem item = null;
            if(this.playlist != null) {
                if(this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }

                if(item != null) {
                    // Live streams are refused for every sound type.
                    if(item.type.isLiveStream()) {
                        String errorMessage = this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getTypeName(type)});
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    } else if(!this.hasPhoneService() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the playlist folder and the type travel as extras; the
                        // ringtone service answers with RINGTONE_SET or ERROR broadcasts,
                        // registered in onStart.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String errorMessage = this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getTypeName(type)});
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Returning from the write-settings screen re-enters setAsSound with the remembered request
     * when the permission is now held, which then checks the storage permission; a refusal drops
     * the request. There is no break, so super.onActivityResult also runs for this request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case WRITE_SETTINGS_REQUEST_CODE:
                if(this.canWriteSettings()) {
                    // Both values must still be set; a cancelled or declined dialog has already
                    // reset them.
                    if(this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                        this.setAsSound(this.pendingRequestCode, this.pendingTrackIndex);
                    }
                } else {
                    this.pendingRequestCode = -1;
                    this.pendingTrackIndex = -1;
                }
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Looks the view up once and caches it; does nothing when the layout has no such view.
     */
    private void setTotalTime(String time) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }

    }

    /**
     * Starts playback of index: moves the local cursor, hands the whole list to the service, then
     * sends a play intent with the index. Nothing is sent when the adapter has no item there or no
     * service is bound. If the connection has dropped it binds again and onServiceConnected
     * refreshes the controls; otherwise they are refreshed right away.
     */
    private void playTrack(int index) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem selection = null;
        if(adapter != null) {
            selection = (AudioItem)adapter.getItem(index);
        }

        if(selection != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoStart(false);
            Intent startIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            startIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.TRACK_INDEX", index);
            this.startService(startIntent);
            // Clearing the cached title view makes updatePlaybackUi write the title of the new
            // track.
            this.titleView = null;
            if(!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(startIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlaybackUi();
            }
        }

    }

    private void setCurrentTime(String time) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }

    }

    /**
     * Lower-cases the literal and appends the suffix, giving audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a ringtone type to its display name for error toasts. 3 falls into the default and
     * throws IllegalArgumentException, so callers must pass 1, 2 or 4 (the values startSetRingtone
     * receives), not the menu code 3.
     */
    private String getTypeName(int type) {
        int typeRes;
        switch(type) {
            case 1:
                typeRes = R.string.ringtone;
                break;
            case 2:
                typeRes = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case 4:
                typeRes = R.string.alarm_sound;
        }

        return this.getString(typeRes);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 no-position value, are ignored.
        if(position < 0) {
            return;
        }

        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a row. Each entry uses its group id for the action (6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share) and the row position as item id, which
     * onContextItemSelected reads back. An invalid position or a missing playlist leaves the menu
     * empty.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with phone service, matching the check in
            // startSetRingtone.
            if(this.ringtoneEnabled && this.hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio542402_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the music bar buttons by view id. Play, pause and stop need a bound service and
     * do nothing without one; prev and next act on the service only while it plays this list, and
     * otherwise just move this list's cursor and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if(v != null) {
            int viewId = v.getId();
            if(viewId == R.id.play) {
                if(this.audioService != null) {
                    // Play first gives the service this list, then asks it to play the list's
                    // current index, or 0 when there is no list.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent plaIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int p = this.playlist != null?this.playlist.getCurrentIndex():0;
                    plaIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.TRACK_INDEX", p);
                    plaIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE", 0);
                    this.startService(plaIntent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if(viewId == R.id.pause) {
                if(this.audioService != null) {
                    Intent pauIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(pauIntent);
                }
            } else if(viewId == R.id.stop) {
                if(this.audioService != null) {
                    Intent stpIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stpIntent);
                }
            } else if(viewId == R.id.prev) {
                // Without a service on this list, prev and next only move the highlighted current
                // track; nothing starts playing.
                if(this.isPlayingThisPlaylist()) {
                    Intent prvIntent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                    this.startService(prvIntent);
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(viewId == R.id.next) {
                if(this.isPlayingThisPlaylist()) {
                    Intent nxtIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(nxtIntent);
                } else if(this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(viewId == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle based on the persisted mode.
                if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch(repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                }
            }

        }
    }

    /**
     * Runs a row action picked from the context menu: the item id is the row position and the
     * group id selects the action. Groups 1 to 3 set a sound, through the write-settings
     * permission when needed; 4 shares; 6 fetches track info; 11 to 13 download, queue or cancel a
     * cached copy; 14 and 15 play; 16 to 18 pause, stop or rewind the current track; 19 deletes
     * the cached file. Every listed group returns true even when nothing could be done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int which = item.getItemId();
        // -1 is the platform's no-id value, so such items get the default handling.
        if(which == -1) {
            return super.onContextItemSelected(item);
        } else {
            int groupId = item.getGroupId();
            switch(groupId) {
                default:
                    return super.onContextItemSelected(item);
                case 1:
                    if(this.ringtoneEnabled) {
                        // Without the write-settings permission the user is sent to grant it
                        // first, and onActivityResult resumes the request.
                        if(this.canWriteSettings()) {
                            this.setAsSound(1, which);
                        } else {
                            this.requestWriteSettingsPermission(1, which);
                        }
                    }
                    break;
                case 2:
                    if(this.notificationEnabled) {
                        if(this.canWriteSettings()) {
                            this.setAsSound(2, which);
                        } else {
                            this.requestWriteSettingsPermission(2, which);
                        }
                    }
                    break;
                case 3:
                    if(this.alarmEnabled) {
                        if(this.canWriteSettings()) {
                            this.setAsSound(3, which);
                        } else {
                            this.requestWriteSettingsPermission(3, which);
                        }
                    }
                    break;
                case 4:
                    if(this.shareEnabled) {
                        Intent intent = null;
                        if(this.playlist != null) {
                            AudioItem item1 = this.playlist.getItem(which);
                            if(item1 != null) {
                                String message = this.describeItem(item1);
                                // An item with neither title nor URI falls back to the
                                // listening_to sentence with the app name.
                                if(message.length() == 0) {
                                    message = this.getString(R.string.listening_to, new Object[]{AppNameProvider.getAppName(this, this.appNameResId)});
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                // The item is stored for onPrepareDialog, which starts the fetch when the progress
                // dialog is shown.
                case 6:
                    if(this.playlist != null) {
                        AudioItem item2 = this.playlist.getItem(which);
                        if(item2 != null) {
                            item2.type.isLiveStream();
                            this.pendingTrackInfoItem = item2;
                            this.showDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                case 11:
                    if(this.playlist != null) {
                        AudioItem currentItem = this.playlist.getItem(which);
                        // Only cacheable items that are not live streams are downloaded; others
                        // are ignored without a message.
                        if(currentItem != null && currentItem.isCacheable() && !currentItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator, since
                            // PendingIntents with the same request code and matching intents are
                            // treated as one.
                            int requestId = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = currentItem.title;
                            // The play intent names AudioService and its action directly instead
                            // of going through the bound service; it carries the row, this
                            // playlist's id and the manager's action prefix and is handed to the
                            // cache service as the autoplay intent.
                            Intent playIntent = new Intent("com.belrato.dangduttopreggaeskaoffline.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.TRACK_INDEX", which);
                            playIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE", 0);
                            if(currentPlaylist != null) {
                                playIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio542402_PlaylistManager.getActionPrefix());
                            if(title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.TITLE", title);
                            }

                            // A second PendingIntent for loading this screen's JSON playlist rides
                            // along in the play intent.
                            Intent playlistManagerIntent = Audio542402_PlaylistManager.createLoadIntent(this, "Audio542402_playlist.json");
                            playIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistManagerIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                            if(pendingIntent != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with the same URI, autoplay flag and pending intent
                                // starts it.
                                if(this.audioCacheService != null) {
                                    this.audioCacheService.startDownload(currentItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent downIntent = new Intent("com.belrato.dangduttopreggaeskaoffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.FROM_URI", currentItem.uri);
                                    downIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.AUTOPLAY", true);
                                    downIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.AUTOPLAY_INTENT", pendingIntent);
                                    this.startService(downIntent);
                                }

                                getEventName();
                                this.getActivityTitleForAnalytics();
                            } else {
                                // When no PendingIntent can be created, an error toast is shown
                                // and the method returns at once.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    break;
                case 12:
                    if(this.playlist != null) {
                        AudioItem previous = this.playlist.getItem(which);
                        if(previous == null) {
                            break;
                        }

                        // Queues a download without autoplay; the intent fallback sets AUTOPLAY to
                        // false.
                        if(previous.isCacheable() && !previous.type.isLiveStream()) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.queueDownload(previous.uri);
                            } else {
                                Intent downIntent1 = new Intent("com.belrato.dangduttopreggaeskaoffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downIntent1.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.FROM_URI", previous.uri);
                                downIntent1.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.AUTOPLAY", false);
                                this.startService(downIntent1);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service; there is no intent fallback.
                    if(this.playlist != null && this.audioCacheService != null) {
                        AudioItem next = this.playlist.getItem(which);
                        if(next != null) {
                            this.audioCacheService.cancelDownload(next.uri);
                        }
                    }
                    break;
                // Both groups play the row.
                case 14:
                case 15:
                    this.playTrack(which);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause applies only when the service is on this list and the row is the
                    // list's current track; any other row is ignored.
                    if(this.audioService != null && this.playlist != null) {
                        Playlist newList = this.audioService.getPlaylist();
                        boolean equalLists = this.playlist.isSameAs(newList);
                        boolean equalTracks = equalLists && this.playlist.isCurrentIndex(which);
                        if(equalTracks) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoStart(false);
                            Intent dusIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(dusIntent);
                        }
                    }
                    break;
                case 17:
                    if(this.audioService != null && this.playlist != null) {
                        Playlist newList1 = this.audioService.getPlaylist();
                        boolean equalLists1 = this.playlist.isSameAs(newList1);
                        boolean equalTracks1 = equalLists1 && this.playlist.isCurrentIndex(which);
                        if(equalTracks1) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoStart(false);
                            Intent stpIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(stpIntent);
                        }
                    }
                    break;
                case 18:
                    // Rewinds the row's saved progress to 0; if it is the current track of the
                    // list being played, the service also seeks to 0. The rows are redrawn
                    // whenever anything changed.
                    if(this.audioService != null && this.playlist != null) {
                        Playlist newList2 = this.audioService.getPlaylist();
                        boolean equalLists2 = this.playlist.isSameAs(newList2);
                        boolean equalTracks2 = equalLists2 && this.playlist.isCurrentIndex(which);
                        boolean bookmarkListChanged = false;
                        if(equalTracks2) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoStart(false);
                            this.audioService.seekTo(0);
                            if(this.audioCacheService != null) {
                                this.audioCacheService.setProgress2(this.playlist.getUri(which), 0);
                            }

                            bookmarkListChanged = true;
                        } else if(this.audioCacheService != null) {
                            this.audioCacheService.setProgress2(this.playlist.getUri(which), 0);
                            bookmarkListChanged = true;
                        }

                        if(bookmarkListChanged) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if(this.playlist != null) {
                        // Deletes the cached copy directly when the cache service is bound,
                        // otherwise through a DELETE intent.
                        AudioItem deleteItem = this.playlist.getItem(which);
                        if(deleteItem == null) {
                            break;
                        }

                        if(this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(deleteItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.belrato.dangduttopreggaeskaoffline.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.FROM_URI", deleteItem.uri);
                            this.startService(deleteIntent);
                        }
                    }
            }

            return true;
        }
    }

    /**
     * Fixed-name private preferences holding PLAYLIST_MODE and REPEAT_MODE; a separate store from
     * getPreferences(0), which this class uses for listIndex, playerState and currentTrack.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.belrato.dangduttopreggaeskaoffline.AudioActivity", 0);
    }

    /**
     * The persisted value wins, with OFF as the default; a stored name that matches no constant
     * makes valueOf throw. The playlist, the service and finally OFF are consulted only when no
     * preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode mode = null;
        if(prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode mode = null;
        if(prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Sets up the music bar, list and colors, restores dialog and title state from a saved bundle,
     * decides on autoplay and obtains the playlist. An expandable playlist is requested from the
     * playlist manager unless it is already busy; a plain one is built right here from resource
     * arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio542402_activity_title);
        ViewStub musicControls = (ViewStub)this.findViewById(R.id.music_controls);
        if(musicControls != null) {
            // The stub is replaced by the music_controls layout, and -1 (no id) leaves the
            // inflated view with its own id; the stub is hidden if inflation yields nothing.
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(-1);
            View extended = musicControls.inflate();
            if(extended == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton)this.findViewById(R.id.prev);
        if(imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)this.findViewById(R.id.next);
        if(imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that adapter changes do not alter its own size, so it
        // can skip relayout.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.appNameResId == -1) {
            this.appNameResId = AppNameProvider.getAppNameResId(this);
        }

        // Reused as a flag: first true when a track-info dialog or fetch is being restored, later
        // the expandability result when the manager is busy.
        boolean service = false;
        if(savedInstanceState != null) {
            service = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = service;
            // Key names must match those written in onSaveInstanceState.
            this.lastHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingTrackInfoItem != null) {
                service = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Restoring the title text before the service binds keeps the previous title on
            // screen.
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = this.getIntent();
        if(intent != null) {
            // The intent's AutoPlayTrack is honoured only on a fresh start, so recreation does not
            // restart a track.
            this.autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Generic autoplay likewise happens only on a fresh start and never when the screen was
        // opened from a notification.
        this.autoPlayPending = savedInstanceState == null && !fromNotification;
        // While the manager is loading or expanding, no second request is sent; its broadcast
        // delivers the playlist later.
        boolean loading = Audio542402_PlaylistManager.isLoadingOrExpanding(this);
        long maxAge;
        if(!loading) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio542402_track_types, R.array.Audio542402_track_files);
            if(this.playlistExpandable) {
                this.needRefresh = true;
                if(!this.showingTrackInfo && !service) {
                    // 86400000 ms is 24 hours; when a track-info dialog is being restored the
                    // request passes 0 instead.
                    maxAge = 86400000L;
                } else {
                    maxAge = 0L;
                }

                this.loadPlaylist(maxAge);
            } else {
                // A playlist that cannot be expanded is built synchronously from the resource
                // arrays with the persisted modes and shown at once.
                Playlist.PlaylistExpander expander1 = new Playlist.PlaylistExpander(this);
                expander1.path = "Audio542402/playlist_972270_855081_542402";
                Playlist.PlaylistExpander expander = expander1.withResources(this, R.array.Audio542402_track_files, R.array.Audio542402_track_titles, R.array.Audio542402_track_descriptions, R.array.Audio542402_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshList();
            }
        } else {
            if(savedInstanceState == null) {
                // Fresh start while the manager is busy: expandability is computed here so the
                // refresh item and onStop saving still follow it.
                service = Playlist.isExpandable(this, R.array.Audio542402_track_types, R.array.Audio542402_track_files);
                this.needRefresh = service;
                this.playlistExpandable = service;
            }

            boolean expanding = Audio542402_PlaylistManager.isExpanding(this);
            if(expanding) {
                this.startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust stream 3, the platform's music stream, while this screen
        // is in front.
        this.setVolumeControlStream(3);
        LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, linearLayout);
        WindowManager windowService = (WindowManager)this.getSystemService("window");
        Display display = windowService.getDefaultDisplay();
        if(display != null) {
            this.rotation = display.getRotation();
        }

        // -1 means no swatch yet, so colors come from the toolbar theme; onToolbarSwatchReady may
        // recolor later.
        this.applyToolbarColors(-1);
    }

    /**
     * Creates the two dialogs by id; the framework keeps a created dialog until removeDialog, so
     * its contents are filled in onPrepareDialog rather than here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog retval;
        switch(id) {
            case SHOW_TRACK_INFO_DIALOG:
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                retval = (new AlertDialog.Builder(this)).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio542402.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio542402.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case GET_TRACK_INFO_DIALOG:
                ProgressDialog dialog1 = new ProgressDialog(this);
                dialog1.setMessage(this.getString(R.string.getting_track_info));
                dialog1.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and forgets the pending
                // item; removeDialog makes the next request build a fresh dialog.
                dialog1.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if(Audio542402.this.infoTask != null) {
                            Audio542402.this.infoTask.cancel(true);
                            Audio542402.this.infoTask = null;
                            Audio542402.this.pendingTrackInfoItem = null;
                            Audio542402.this.removeDialog(GET_TRACK_INFO_DIALOG);
                        }

                    }
                });
                retval = dialog1;
                break;
            default:
                retval = super.onCreateDialog(id);
        }

        return retval;
    }

    /**
     * Inflates the options menu, pins share to the toolbar when sharing is enabled and keeps the
     * refresh item only when a refresh is possible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                // 2 is SHOW_AS_ACTION_ALWAYS, so share sits in the toolbar rather than the
                // overflow.
                shareItem.setShowAsAction(2);
            }

            if(shareItem != null) {
                shareItem.setShowAsAction(2);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is remembered so the spinner can be attached to it; a spinner requested
        // earlier starts now.
        if(this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if(this.startProgress) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    /**
     * Cancels any running info fetch and drops the service reference; unbinding is done in onStop.
     */
    @Override
    protected void onDestroy() {
        if(this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options menu items; unhandled ones, including both shuffle items after they apply
     * their mode, go on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saves the list position first, then asks the manager to rebuild and save the
                // playlist; the spinner runs until PLAYLIST_EXPANDED or an expansion error.
                this.savePreferences();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat items need a loaded playlist; without one the superclass receives the
                // item.
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String trackInfo = "";
                // Prefers the service's now-playing text and playing item, and falls back to
                // describeItem for the list's current track when nothing is prepared. Example: now
                // playing X with a shareable URI gives the listening_to sentence for X, a space,
                // then the URI; an empty result becomes the app-name sentence.
                if(this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        trackInfo = this.getString(R.string.listening_to, new Object[]{nowPlaying});
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.hasShareableUri()) {
                        if(trackInfo.length() > 0) {
                            trackInfo = trackInfo + " ";
                        }

                        trackInfo = trackInfo + currentItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    trackInfo = this.describeItem(this.playlist.getCurrentItem());
                }

                String shareMessage = trackInfo.length() == 0
                        ? this.getString(R.string.listening_to, new Object[]{AppNameProvider.getAppName(this, this.appNameResId)}) : trackInfo;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareMessage);
                this.startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // handled stays false, so the superclass also sees the shuffle items.
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }

                handled = true;
                break;
            default:
                handled = false;
        }

        if(!handled) {
            if(super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Persists the list position and playback info each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePreferences();
        this.inPause = false;
    }

    /**
     * Fills a dialog each time it is shown. In the info dialog each section has a heading, a
     * divider and a text view that are shown together when the value is non-empty and hidden
     * together otherwise. For the progress dialog it starts the fetch that suits the pending item:
     * stream metadata for live streams, asset metadata for bundled files and stream info for other
     * URIs.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == SHOW_TRACK_INFO_DIALOG) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView linkDesc = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(linkDesc != null) {
                    // An empty title shows the track_has_no_title text.
                    if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        linkDesc.setText(this.trackInfoTitle);
                    } else {
                        linkDesc.setText(R.string.track_has_no_title);
                    }
                }

                // Artist section; album, year, stream details and description below follow the
                // same show-or-hide pattern with their own views.
                View link = this.trackInfoView.findViewById(R.id.artist_heading);
                View linkDesc1 = this.trackInfoView.findViewById(R.id.artist_line);
                TextView linkDesc2 = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(link != null) {
                        link.setVisibility(View.VISIBLE);
                    }

                    if(linkDesc1 != null) {
                        linkDesc1.setVisibility(View.VISIBLE);
                    }

                    if(linkDesc2 != null) {
                        linkDesc2.setText(this.trackInfoArtist);
                        linkDesc2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(link != null) {
                        link.setVisibility(View.GONE);
                    }

                    if(linkDesc1 != null) {
                        linkDesc1.setVisibility(View.GONE);
                    }

                    if(linkDesc2 != null) {
                        linkDesc2.setVisibility(View.GONE);
                    }
                }

                link = this.trackInfoView.findViewById(R.id.album_heading);
                linkDesc1 = this.trackInfoView.findViewById(R.id.album_line);
                linkDesc2 = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(link != null) {
                        link.setVisibility(View.VISIBLE);
                    }

                    if(linkDesc1 != null) {
                        linkDesc1.setVisibility(View.VISIBLE);
                    }

                    if(linkDesc2 != null) {
                        linkDesc2.setText(this.trackInfoAlbum);
                        linkDesc2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(link != null) {
                        link.setVisibility(View.GONE);
                    }

                    if(linkDesc1 != null) {
                        linkDesc1.setVisibility(View.GONE);
                    }

                    if(linkDesc2 != null) {
                        linkDesc2.setVisibility(View.GONE);
                    }
                }

                link = this.trackInfoView.findViewById(R.id.year_heading);
                linkDesc1 = this.trackInfoView.findViewById(R.id.year_line);
                linkDesc2 = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(link != null) {
                        link.setVisibility(View.VISIBLE);
                    }

                    if(linkDesc1 != null) {
                        linkDesc1.setVisibility(View.VISIBLE);
                    }

                    if(linkDesc2 != null) {
                        linkDesc2.setText(this.trackInfoYear);
                        linkDesc2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(link != null) {
                        link.setVisibility(View.GONE);
                    }

                    if(linkDesc1 != null) {
                        linkDesc1.setVisibility(View.GONE);
                    }

                    if(linkDesc2 != null) {
                        linkDesc2.setVisibility(View.GONE);
                    }
                }

                link = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                linkDesc1 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                linkDesc2 = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(link != null) {
                        link.setVisibility(View.VISIBLE);
                    }

                    if(linkDesc1 != null) {
                        linkDesc1.setVisibility(View.VISIBLE);
                    }

                    if(linkDesc2 != null) {
                        linkDesc2.setText(this.trackInfoShoutcast);
                        linkDesc2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(link != null) {
                        link.setVisibility(View.GONE);
                    }

                    if(linkDesc1 != null) {
                        linkDesc1.setVisibility(View.GONE);
                    }

                    if(linkDesc2 != null) {
                        linkDesc2.setVisibility(View.GONE);
                    }
                }

                link = this.trackInfoView.findViewById(R.id.description_heading);
                linkDesc1 = this.trackInfoView.findViewById(R.id.description_line);
                linkDesc2 = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(link != null) {
                        link.setVisibility(View.VISIBLE);
                    }

                    if(linkDesc1 != null) {
                        linkDesc1.setVisibility(View.VISIBLE);
                    }

                    if(linkDesc2 != null) {
                        linkDesc2.setText(this.trackInfoDescription);
                        linkDesc2.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out and
                            // the saved offset can be reached.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio542402.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(link != null) {
                        link.setVisibility(View.GONE);
                    }

                    if(linkDesc1 != null) {
                        linkDesc1.setVisibility(View.GONE);
                    }

                    if(linkDesc2 != null) {
                        linkDesc2.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == GET_TRACK_INFO_DIALOG) {
            final AudioItem item = this.pendingTrackInfoItem;
            if(item != null) {
                // Live streams are fetched only when hasNewHtml reports the URI as new; otherwise
                // the dialog opens at once with empty metadata.
                if(item.type.isLiveStream()) {
                    if(this.hasNewHtml(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        // The listener receives the result for this item; infoTask is stored so
                        // cancelling the progress dialog can stop it.
                        MetadataTask metadataTask = new MetadataTask(new Audio542402DownloadListener(this, item));
                        this.infoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }

                    this.showTrackInfo(item, TrackMetadata.empty());
                    return;
                }

                this.pendingTrackInfoItem = item;
                TrackInfoCallback callbacks2 = new Audio542402TrackInfoCallback(this, item);
                // Bundled assets are opened relative to the playlist folder: folder music and URI
                // a.mp3 give music/a.mp3; with no folder the URI is used as is.
                if(item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(callbacks2);
                    this.infoTask = assetTask;

                    try {
                        String templateString = item.uri;
                        String htmlInfoUri = this.playlist != null ? this.playlist.folder : null;
                        String renderedTemplate;
                        if(htmlInfoUri != null && !"".equals(htmlInfoUri)) {
                            renderedTemplate = htmlInfoUri + "/" + templateString;
                        } else {
                            renderedTemplate = templateString;
                        }

                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(renderedTemplate)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.infoTask = null;
                        this.pendingTrackInfoItem = null;
                        if(this.handler != null) {
                            this.handler.post(new Audio542402ShowInfoRunnable(this, item));
                        }
                        return;
                    }
                }

                // Items that are neither live streams nor assets get their info from
                // StreamInfoTask with the URI.
                StreamInfoTask streamTask = new StreamInfoTask(callbacks2);
                this.infoTask = streamTask;
                streamTask.execute(new String[]{item.uri});
                return;
            }

            // With no pending item, Audio542402ErrorToastRunnable is posted to the handler.
            if(this.handler != null) {
                this.handler.post(new Audio542402ErrorToastRunnable(this));
            }
        }

    }

    /**
     * Checks the submenu entries that match the persisted shuffle and repeat modes each time the
     * menu opens; OFF or any unknown repeat mode checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if(shuffleSubMenu != null) {
                int itemId;
                if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }

                MenuItem item = shuffleSubMenu.findItem(itemId);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if(repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem item = repeatSubMenu.findItem(itemId);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the sound types from setAsSound; a grant (result 0) starts the
     * ringtone service with type 1, 2 or 4 for the remembered row. A denial or empty result array
     * starts nothing, and the pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.startSetRingtone(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.startSetRingtone(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.startSetRingtone(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Coming back to an expandable list: an EXPANDED status runs the expansion again and a SAVED
     * status reloads the file with the 24-hour limit; any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdManager.reset();
            PlaylistStatus st1 = Audio542402_PlaylistManager.getStatus(this);
            if(st1 == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(st1 == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
        this.inPause = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate restores: the pending info item, the info dialog texts and scroll
     * offset, the spinner and refresh flags, expandability and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                // The scroll offset is read only while the info dialog is showing; otherwise the
                // key is not written and onCreate falls back to 0.
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgress);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio and cache services once per start, registers the three local receivers if
     * they are not registered yet and refreshes the playback controls. onStop tears all of this
     * down, so it exists only while the screen is visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested blocks a second bind before the first connection has arrived.
        if(!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.belrato.dangduttopreggaeskaoffline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            // Both bindings use auto-create, so binding starts a service that is not already
            // running.
            this.bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if(this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belrato.dangduttopreggaeskaoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.belrato.dangduttopreggaeskaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belrato.dangduttopreggaeskaoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.belrato.dangduttopreggaeskaoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.belrato.dangduttopreggaeskaoffline.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Audio542402.AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if(this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new Audio542402.SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if(this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belrato.dangduttopreggaeskaoffline.Audio542402.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belrato.dangduttopreggaeskaoffline.Audio542402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belrato.dangduttopreggaeskaoffline.Audio542402.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belrato.dangduttopreggaeskaoffline.Audio542402.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belrato.dangduttopreggaeskaoffline.Audio542402.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new Audio542402.PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Fills the controls from an already bound service; until onServiceConnected runs they
        // show the reset state.
        this.updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is busy saving or expanding, stops the cache
     * sync, unbinds and unregisters everything from onStart and drops cached views so they are
     * looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(this.playlistExpandable && !Audio542402_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // bindRequested also triggers unbinding, which covers a bind that was asked for but has
        // not connected yet.
        if(this.serviceBound || this.bindRequested) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
        }
        if(this.cacheBound || this.bindRequested) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        this.bindRequested = false;

        if(this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // The cached title and seek bar views are cleared; setTrackTitle and updatePlaybackUi look
        // them up again.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * A toolbarColor of -1 leaves the music bar background alone; the swatch color, or -1 for the
     * theme color, becomes the control tint.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int swatchColor) {
        if(toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControlsLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if(musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColors(swatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Puts the seek bar and current-time label back at the start.
     */
    private void setSeekProgressToStart() {
        if(this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        if(this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTime("0:00");
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays, starting from an
     * expander built with the persisted modes and this class as owner, and to save it afterwards.
     * The answer arrives as PLAYLIST_EXPANDED or as an ERROR with ERROR_EXPANDING, and both stop
     * the spinner started here.
     */
    private void expandPlaylist() {
        Intent expandPlaylistIntent = new Intent("com.belrato.dangduttopreggaeskaoffline.Audio542402.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio542402_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio542402/playlist_972270_855081_542402";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        // The template playlist is handed to the manager before the intent is sent.
        Audio542402_PlaylistManager.setCurrentPlaylist(expander.build());
        expandPlaylistIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio542402_track_files);
        expandPlaylistIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio542402_track_titles);
        expandPlaylistIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio542402_track_descriptions);
        expandPlaylistIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio542402_track_types);
        expandPlaylistIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME", "Audio542402_playlist.json");
        expandPlaylistIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandPlaylistIntent);
        this.startRefreshAnimation();
    }

    /**
     * Shows this.playlist in the list: creates the adapter on first use and otherwise swaps its
     * playlist, restores the saved scroll position, then carries out any pending autoplay once
     * both the list and the service are present.
     */
    private void refreshList() {
        if(this.recyclerView != null) {
            if(this.recyclerView.getAdapter() == null) {
                // This activity is passed three times, covering the context and the row click and
                // context-menu listener roles it implements.
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio542402));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // listIndex is the first fully visible row stored by savePreferences; the default is
            // 0.
            SharedPreferences prefs = this.getPreferences(0);
            if(prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if(this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if(this.playlist != null && this.audioService != null) {
                boolean thisList;
                // Same rule as in onServiceConnected: play when stopped, or when paused on a
                // different list; whichever of the two paths runs first uses up the request.
                if(this.autoPlayTrack >= 0) {
                    thisList = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !thisList) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else {
                    if(!this.autoPlayPending) {
                        // Without pending autoplay the method ends here and autoPlayPending stays
                        // as it is.
                        return;
                    }

                    thisList = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !thisList) {
                        this.playTrack(0);
                    }
                }

                this.autoPlayPending = false;
            }
        }

    }

    /**
     * True only when a service is bound and its list is the same playlist as this screen's, as
     * judged by isSameAs.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Below API 23 the check always passes.
     */
    private boolean canWriteSettings() {
        boolean retval = true;
        if(Build.VERSION.SDK_INT >= 23) {
            retval = Settings.System.canWrite(this);
        }

        return retval;
    }

    /**
     * No telephony service counts as having phone service; otherwise phone type 0 (none) marks a
     * device without it.
     */
    private boolean hasPhoneService() {
        TelephonyManager service = (TelephonyManager)this.getSystemService("phone");
        return service == null?true:service.getPhoneType() != 0;
    }

    /**
     * Publishes this.playlist to the manager and asks it to save to the JSON file.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("com.belrato.dangduttopreggaeskaoffline.Audio542402.PlaylistManager.action.SAVE", null, this, Audio542402_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME", "Audio542402_playlist.json");
        Audio542402_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(savePlaylistIntent);
    }

    /**
     * Stores the first fully visible row, or 0 when there is none, plus the player state and
     * current index of a loaded playlist; nothing is written without a layout manager.
     */
    private void savePreferences() {
        int firstVisible = 0;
        if(this.layoutManager != null) {
            int visible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(visible != -1) {
                firstVisible = visible;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * With a refresh item present, its action view becomes the progress spinner; otherwise
     * startProgress records the request for onCreateOptionsMenu, so it stays true only while the
     * spinner is still owed.
     */
    private void startRefreshAnimation() {
        boolean startAnimation = true;
        if(this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_action_progress);
            startAnimation = false;
        }

        this.startProgress = startAnimation;
    }

    /**
     * Removes the spinner and any pending request for one.
     */
    private void stopRefreshAnimation() {
        if(this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }

        this.startProgress = false;
    }

    private void startBlink() {
        if(this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Stopping also forces the time view visible, since the blinker may have left it invisible.
     */
    private void stopBlink() {
        if(this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws the music bar from the service. While the service plays this list, the seek bar is
     * enabled and sized to the duration, times and, when needed, the title are refreshed, the
     * one-second tick starts if playing, and a seek listener is attached. Otherwise everything is
     * reset to 0:00 and the no_track title, blinking stops and the rows are redrawn.
     */
    private void updatePlaybackUi() {
        // Looked up afresh on every call because onStop clears the cached reference.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if(this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is rewritten only when no view is cached, no text was set or the
                    // no_track placeholder is showing, so a title set from a broadcast is kept.
                    if(this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    String currentProgress = "0:00";
                    int currentProgress1 = this.audioService.getPosition();
                    if(currentProgress1 != -1) {
                        this.seekBar.setProgress(currentProgress1);
                        currentProgress = TimeFormatter.format(currentProgress1);
                    } else {
                        this.seekBar.setProgress(0);
                    }

                    this.setCurrentTime(currentProgress);
                    String totalTime = "0:00";
                    int currentTotal = this.audioService.getDuration();
                    if(currentTotal != -1) {
                        totalTime = TimeFormatter.format(currentTotal);
                    }

                    this.setTotalTime(totalTime);
                    if(this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service still plays this list;
                        // the time label follows the thumb either way.
                        if(fromUser && Audio542402.this.audioService != null) {
                            if(Audio542402.this.isPlayingThisPlaylist()) {
                                Audio542402.this.audioService.seekTo(progress);
                            }

                            Audio542402.this.setCurrentTime(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * statusText keeps the text so onSaveInstanceState can store it.
     */
    private void setTrackTitle(String newtitle) {
        this.statusText = newtitle;
        if(this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.titleView != null) {
            this.titleView.setText(newtitle);
        }

    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to playlist manager broadcasts: a loaded or expanded playlist becomes this.playlist
     * with the persisted modes and is pushed to the service and the list, a failed load starts an
     * expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean listChanged;
            Playlist.ShuffleMode shuffleMode;
            Playlist.RepeatMode repeatMode;
            Playlist playlist;
            if("com.belrato.dangduttopreggaeskaoffline.Audio542402.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                listChanged = true;
                // listChanged is decided before this.playlist is replaced: true only with a bound
                // service whose list is null or the same as the old one. Example: with no service
                // it is false, which also keeps the setPlaylist call below from running on a null
                // service.
                if(Audio542402.this.audioService == null || Audio542402.this.audioService.getPlaylist() != null && !Audio542402.this.audioService.getPlaylist().isSameAs(Audio542402.this.playlist)) {
                    listChanged = false;
                }

                repeatMode = Audio542402.this.getRepeatMode();
                shuffleMode = Audio542402.this.getShuffleMode();
                // The manager holds the loaded playlist; a null result leaves the screen
                // unchanged.
                playlist = Audio542402_PlaylistManager.getCurrentPlaylist();
                if(playlist != null) {
                    Audio542402.this.playlist = playlist;
                    Audio542402.this.playlist.repeatMode = repeatMode;
                    Audio542402.this.playlist.shuffleMode = shuffleMode;
                    Audio542402.this.applyPlaylistToService(Audio542402.this.playlist);
                    Audio542402.this.refreshList();
                    Audio542402.this.updateShuffleIndicator(Audio542402.this.getShuffleMode());
                    Audio542402.this.updateRepeatIndicator(Audio542402.this.getRepeatMode());
                    // The loaded list is saved back through the manager after its modes are
                    // applied.
                    Audio542402.this.savePlaylist();
                    if(listChanged) {
                        Audio542402.this.audioService.setPlaylist(Audio542402.this.playlist);
                        Audio542402.this.audioService.startPosition = 0;
                    }

                    Audio542402.this.updatePlaybackUi();
                    if(Audio542402.this.audioService != null && Audio542402.this.isPlayingThisPlaylist() && Audio542402.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio542402.this.startBlink();
                    }
                }
            } else if("com.belrato.dangduttopreggaeskaoffline.Audio542402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so the playlist is rebuilt from the resource arrays.
                Audio542402.this.expandPlaylist();
            } else if("com.belrato.dangduttopreggaeskaoffline.Audio542402.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                listChanged = true;
                if(Audio542402.this.audioService == null || Audio542402.this.audioService.getPlaylist() != null && !Audio542402.this.audioService.getPlaylist().isSameAs(Audio542402.this.playlist)) {
                    listChanged = false;
                }

                repeatMode = Audio542402.this.getRepeatMode();
                shuffleMode = Audio542402.this.getShuffleMode();
                playlist = Audio542402_PlaylistManager.getCurrentPlaylist();
                if(playlist != null) {
                    Audio542402.this.playlist = playlist;
                    Audio542402.this.playlist.repeatMode = repeatMode;
                    Audio542402.this.playlist.shuffleMode = shuffleMode;
                    Audio542402.this.applyPlaylistToService(Audio542402.this.playlist);
                    Audio542402.this.refreshList();
                    Audio542402.this.updateShuffleIndicator(Audio542402.this.getShuffleMode());
                    Audio542402.this.updateRepeatIndicator(Audio542402.this.getRepeatMode());
                    if(listChanged) {
                        Audio542402.this.audioService.setPlaylist(Audio542402.this.playlist);
                        Audio542402.this.audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                Audio542402.this.stopRefreshAnimation();
            } else if(!"com.belrato.dangduttopreggaeskaoffline.Audio542402.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.belrato.dangduttopreggaeskaoffline.Audio542402.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.STATUS");
                if(status != null) {
                    PlaylistStatus error = PlaylistStatus.valueOf(status);
                    switch(error) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio542402.this.stopRefreshAnimation();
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
     * Updates the controls from audio service broadcasts, and only while the service plays this
     * screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!Audio542402.this.isPlayingThisPlaylist()) {
                return;
            }

            if("com.belrato.dangduttopreggaeskaoffline.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.extra.STATE");
                intent.getIntExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; a missing or unknown value
                // makes valueOf throw.
                switch(AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if(Audio542402.this.audioService != null) {
                            Audio542402.this.setTrackTitle(Audio542402.this.audioService.getNowPlayingText());
                        }

                        // Preparing counts as playing for the buttons and resets the seek bar and
                        // time to the start.
                        Audio542402.this.updatePlayPauseButtons(true);
                        Audio542402.this.stopBlink();
                        if(Audio542402.this.seekBar != null) {
                            Audio542402.this.seekBar.setProgress(0);
                        }

                        Audio542402.this.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        Audio542402.this.setSeekProgressToStart();
                        Audio542402.this.updatePlayPauseButtons(false);
                        Audio542402.this.stopBlink();
                        // A stop clears a real title to empty but leaves the no_track placeholder
                        // as it is.
                        if(Audio542402.this.statusText != null && !Audio542402.this.statusText.equals(Audio542402.this.getString(R.string.no_track))) {
                            Audio542402.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio542402.this.updatePlaybackUi();
                        Audio542402.this.updatePlayPauseButtons(true);
                        Audio542402.this.stopBlink();
                        break;
                    case Paused:
                        Audio542402.this.updatePlayPauseButtons(false);
                        Audio542402.this.startBlink();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so each row's play state follows.
                RecyclerView.Adapter adapter = Audio542402.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if("com.belrato.dangduttopreggaeskaoffline.broadcast.POSITION_CHANGED".equals(action)) {
                if(Audio542402.this.seekBar != null) {
                    // A reported seek position is applied to the bar and the time label directly.
                    int seekPosition = intent.getIntExtra("com.belrato.dangduttopreggaeskaoffline.extra.SEEK_POSITION", 0);
                    Audio542402.this.seekBar.setProgress(seekPosition);
                    Audio542402.this.setCurrentTime(TimeFormatter.format(seekPosition));
                }
                return;
            }

            if("com.belrato.dangduttopreggaeskaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; a real text arriving while stopped is blanked
                // unless no_track is what is showing.
                if(nowPlaying != null && nowPlaying.length() != 0) {
                    if(Audio542402.this.audioService != null && Audio542402.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Audio542402.this.statusText != null
                            && !Audio542402.this.statusText.equals(Audio542402.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio542402.this.getString(R.string.no_track);
                }

                Audio542402.this.setTrackTitle(nowPlaying);
                return;
            }

            // Error messages from the service replace the title.
            if(!"com.belrato.dangduttopreggaeskaoffline.broadcast.TRACK_CHANGED".equals(action)
                    && "com.belrato.dangduttopreggaeskaoffline.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.extra.ERROR_MESSAGE");
                if(errorMsg != null) {
                    Audio542402.this.setTrackTitle(errorMsg);
                }
            }
        }
    }

    /**
     * Background pass that makes cache records agree with storage and the player. Saved entries
     * whose file is gone, or every saved entry when storage is unmounted, become unsaved;
     * downloaded entries become saved if the file exists or return to NONE. With the audio service
     * bound, queued entries are queued again when online, a playing or streaming entry that is no
     * longer current becomes STOPPED, and the current track gets PLAYING, STREAMING or PAUSED. The
     * result says whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio542402 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Fields are read once at the start; the loop works on these references while the
            // activity may replace its own.
            Playlist playlist = this.activity.playlist;
            AudioService audioService = this.activity.audioService;
            boolean updateList = false;
            if(playlist != null && this.activity.audioCacheService != null) {
                boolean storageAvailable = "mounted".equals(Environment.getExternalStorageState());
                boolean networkAvailable = NetworkUtils.isOnline();
                if(audioService != null) {
                    boolean playingThisList = playlist.isSameAs(audioService.getPlaylist());
                    // When another list is playing, the current item is AudioItem.empty(), which
                    // each row is compared against.
                    AudioItem currentInPlayer = playingThisList ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // isCancelled is checked on every round so onStop can end the pass early.
                    for(int j = 0; j < count && !this.isCancelled(); j++) {
                        AudioItem available = playlist.getItem(j);
                        if(available != null) {
                            String uri = available.uri;
                            boolean isCurrent = available.isSameAs(currentInPlayer);
                            if(this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if(cacheItem.saved) {
                                    // Example: a saved entry while storage is unmounted fails this
                                    // test, is marked unsaved and sets updateList.
                                    if(!(storageAvailable && Audio542402.isFileAvailable(this.activity, cacheItem.fileName))) {
                                        this.activity.audioCacheService.setSaved(uri, false);
                                        updateList = true;
                                    }
                                } else if(cacheItem.state == CacheState.DOWNLOADED) {
                                    if(storageAvailable && Audio542402.isFileAvailable(this.activity, cacheItem.fileName)) {
                                        this.activity.audioCacheService.setSaved(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheState.NONE);
                                    }

                                    updateList = true;
                                }

                                CacheState cacheState = cacheItem.state;
                                // cacheState comes from the record fetched before any status
                                // change made above.
                                if(networkAvailable && cacheState == CacheState.QUEUED) {
                                    if(available.isCacheable() && !available.type.isLiveStream()) {
                                        this.activity.audioCacheService.queueDownload(available.uri);
                                    }
                                } else if((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!playingThisList || !isCurrent)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheState.STOPPED);
                                    updateList = true;
                                }
                            }

                            // The current track's status mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED when paused; in any other player state it is
                            // left alone and the loop moves on.
                            if(playingThisList && isCurrent) {
                                CacheState state;
                                if(audioService.isPlaying()) {
                                    if(audioService.isStreaming()) {
                                        state = CacheState.STREAMING;
                                    } else {
                                        state = CacheState.PLAYING;
                                    }
                                } else {
                                    if(!audioService.isPaused()) {
                                        continue;
                                    }

                                    state = CacheState.PAUSED;
                                }

                                this.activity.audioCacheService.setStatus(uri, state);
                                updateList = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the saved and downloaded reconciliation
                    // runs.
                    int count = playlist.size();
                    for(int j = 0; j < count && !this.isCancelled(); j++) {
                        AudioItem audioItem = playlist.getItem(j);
                        if(audioItem != null) {
                            String uri = audioItem.uri;
                            if(this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if(cacheItem.saved) {
                                    if(storageAvailable && Audio542402.isFileAvailable(this.activity, cacheItem.fileName)) {
                                        continue;
                                    }

                                    this.activity.audioCacheService.setSaved(uri, false);
                                } else {
                                    if(cacheItem.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if(storageAvailable && Audio542402.isFileAvailable(this.activity, cacheItem.fileName)) {
                                        this.activity.audioCacheService.setSaved(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheState.NONE);
                                    }
                                }

                                updateList = true;
                            }
                        }
                    }
                }
            } else if(this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }

            return new Boolean(updateList);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; a cancelled task or an unchanged cache leaves the list as it
         * is.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updateList = (Boolean)result;
            if(!this.isCancelled() && updateList && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
