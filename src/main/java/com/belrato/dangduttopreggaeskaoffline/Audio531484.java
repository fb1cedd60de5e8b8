/*
 * Runs a playlist screen for tracks listed in resource arrays, with play, pause, seek, previous,
 * next, shuffle and repeat controls above a list of rows. In onStart it binds AudioService and
 * AudioCacheService and registers receivers on the local broadcast manager; onStop saves, unbinds
 * and unregisters. The playlist is either built directly from the resource arrays or obtained
 * through the Audio531484_PlaylistManager service, whose LOAD, EXPAND and SAVE results come back
 * as broadcasts that install the playlist and hand it to the audio service. AudioService
 * broadcasts drive the seek bar, title and buttons, but only while the service is playing this
 * activity's playlist. Row context menus start track-info fetches, ringtone setting behind
 * permission prompts, sharing and cache downloads, and the shuffle and repeat modes persist in
 * shared preferences.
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
 * Acts as the click listener for the control buttons and as the row-click and row-context-menu
 * listener that PlaylistAdapter calls back; refreshList creates the adapter with this activity in
 * those roles.
 */
public class Audio531484 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Lower-cased once, so getEventName yields "audio_event".
     */
    private static final String EVENT_CATEGORY = "Audio".toLowerCase();
    /**
     * Passed to AudioCacheService.preload each time the cache service connects, after the service
     * is switched to "audio_cache.dat".
     */
    private static final String assetCacheFilename = "Audio531484_cache.dat";
    /**
     * The file the playlist manager loads, saves and expands into; every LOAD, SAVE and EXPAND
     * intent in this class carries this same name.
     */
    private static final String playlistFilename = "Audio531484_playlist.json";
    /**
     * Joined after "Audio531484/" to form the path given to each PlaylistExpander this class
     * builds.
     */
    private static final String playlistName = "playlist_972270_855081_531484";
    /**
     * Preferences file for the shuffle and repeat modes, stored under "PLAYLIST_MODE" and
     * "REPEAT_MODE"; the list scroll index is kept separately, in this activity's getPreferences
     * store.
     */
    private static final String sharePrefsFileName = "com.belrato.dangduttopreggaeskaoffline.AudioActivity";
    private static final long DEFAULT_REFRESH_MILLISECS = 86400000L; // 1 day
    /**
     * Bundle keys for the title text, the flag for the open info dialog, and the item whose info
     * is being fetched.
     */
    private static final String status_text = "StatusText";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Managed dialog ids: TRACK_DIALOG_ID shows the gathered info, and
     * GETTING_TRACK_INFO_DIALOG_ID is the progress dialog whose preparation starts the fetch.
     */
    private static final int TRACK_DIALOG_ID = 2;
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult resumes the pending
     * ringtone request when a result arrives with this code.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Last primary color from onToolbarSwatchReady, used as the background of the controls bar.
     */
    private int toolbarColor;

    /**
     * Mirrors the text last passed to setTrackTitle. It is compared with the no_track string to
     * tell whether a real title is showing, and it is saved across recreation.
     */
    private String statusText;

    /**
     * Set from the binder when the audio service connects and cleared in onDestroy. Uses check it
     * for null because clicks and broadcasts can arrive before the bind completes.
     */
    private AudioService audioService;

    /**
     * Non-null while registered; onStart registers it only when it is null and onStop clears it,
     * so it is not registered twice.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * True from the cache service connecting until its disconnect or onStop; onStop uses it to
     * decide whether to unbind.
     */
    private boolean cacheBound;

    /**
     * The bound cache service, null until the first connection. Download, delete and cancel
     * actions call it directly when it is present, and otherwise send intents to
     * AudioCacheService.
     */
    private AudioCacheService cacheService;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Reconciling pass started on each cache connection; onStop cancels it.
     */
    private CacheSyncTask cacheTask;

    /**
     * Inflated when the track info dialog is created; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View infoView;

    /**
     * Vertical scroll of the info dialog. It is captured on save, restored after preparation, and
     * reset to 0 for each new result.
     */
    int infoScrollY;

    /**
     * Texts for the info dialog sections. fillTrackInfo sets them, they survive recreation through
     * the instance state bundle, and an empty or null value hides its section.
     */
    String infoTitle;

    String infoAlbum;

    String infoArtist;

    String infoYear;

    String infoShoutcast;

    String infoDescription;

    /**
     * The row whose info is being fetched. It is set before the progress dialog is shown and saved
     * across recreation. It is cleared once a result is displayed, the fetch is cancelled, or
     * opening an asset fails.
     */
    AudioItem pendingTrackItem;

    /**
     * The running fetch, kept so that the progress dialog's cancel and onDestroy can cancel it.
     */
    InfoTask infoTask;

    /**
     * A live stream whose uri equals this value is shown without a metadata fetch. It is volatile
     * so a write from a fetch thread is seen by the UI thread, and it is saved across recreation.
     */
    volatile String lastBadHtml;

    /**
     * Result of Playlist.isExpandable on the track type and file arrays. When true, the playlist
     * goes through the manager's load, expand and save cycle; when false, onCreate builds it
     * directly.
     */
    private boolean playlistExpandable;

    /**
     * Requests playback from track 0 once both the playlist and the service are available. It is
     * set only on a fresh launch that did not come from a notification, and it is cleared after
     * one attempt.
     */
    private boolean autoPlayPending;

    private boolean lastRotation;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * The options menu's refresh item, or null when the menu is not built or the item was removed;
     * the refresh progress view is attached to it.
     */
    private MenuItem refreshItem;

    /**
     * Set when a refresh animation was requested before refreshItem existed; onCreateOptionsMenu
     * then starts the animation. The flag survives recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * Keeps the refresh item in the options menu; when it is false, onCreateOptionsMenu removes
     * the item.
     */
    private boolean refreshNeeded;

    /**
     * True from the moment the info dialog is shown until its OK or cancel; onPrepareDialog fills
     * the dialog only while this is set.
     */
    boolean showingTrackInfo;

    /**
     * The playlist this screen shows. After onServiceConnected adopts the service's copy, it can
     * be the same object the service holds.
     */
    private Playlist playlist;

    private PendingTask cacheObserver;

    /**
     * Looked up lazily and dropped in onStop, so the next lookup finds the view in the current
     * layout.
     */
    private SeekBar seekBar;

    /** The current time display that blinks to indicate paused music. */
    private TextView currentTimeView;

    private TextView totalTimeView;

    /**
     * Lazily found views. titleView is also cleared by playTrack and onStop, and a null titleView
     * makes refreshPlaybackUi take the title from the service.
     */
    private TextView titleView;

    /**
     * Play and pause share one spot; updatePlayPauseButtons shows exactly one of them.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * -1 until onCreate resolves it; used for the app-name fallback in share messages.
     */
    int appNameResId = -1;

    /**
     * The pending ringtone request (1 ringtone, 2 notification, 3 alarm) or -1 when none. It is
     * stored with pendingTrackIndex because the permission answer arrives later, in
     * onRequestPermissionsResult or onActivityResult, and those handlers reset both to -1 when the
     * flow ends.
     */
    private int requestCode = -1;

    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences on each start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast, so a new message replaces the text of the same Toast
     * object.
     */
    private Toast toast = null;

    /**
     * The default is white with alpha 0xdf. applyToolbarColors replaces it with the toolbar's text
     * color or the swatch color; it tints the playback controls and an active shuffle or repeat
     * icon.
     */
    private int tintColor = 0xdfffffff;

    /**
     * After applyToolbarColors, this holds ThemeUtils.getInactiveColor of tintColor when a toolbar
     * theme resolves. The shuffle and repeat icons use it while their mode is off.
     */
    private int activeTintColor = 0xdfffffff;

    /**
     * True while the audio service is connected.
     */
    private boolean serviceBound = false;

    /**
     * Set when a bind is requested. Together with serviceBound it keeps onStart and playTrack from
     * binding again, and it tells onStop there is a binding to release even if the connection has
     * not arrived yet.
     */
    private boolean serviceStartedFlag = false;

    /**
     * These switches decide which entries the row context menu and the options menu offer;
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    private boolean shareMenuEnabled = true;

    /** Shows whether currentTimeView is visible during blinking */
    private boolean blinkVisible = false;

    /**
     * Created on the UI thread along with the activity, so runnables posted by the info fetch
     * callbacks run on that thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Display rotation recorded at creation.
     */
    private int lastRotationIndex = -1;

    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, or -1. It is used once both the
     * playlist and the service are present.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // Reconciles the activity with a freshly bound service. It refreshes the controls and
        // makes the time blink if this playlist is paused, then makes the two playlists agree. If
        // the service already holds a non-empty playlist that is the same as ours, the activity
        // adopts the service's instance so both share one object. If the service holds none or an
        // empty one, it receives ours. Pending auto-play runs last, then the mode icons are
        // redrawn.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder holds a reference to the service; get() may yield null, and the checks
            // below allow for that.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            serviceBound = true;
            refreshPlaybackUi();
            isSeekLoggingEnabled();

            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startBlink();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ( (servicePlaylist != null) && (servicePlaylist.size() != 0) )
                {
                    // A service playlist that differs from ours is left untouched, and nothing is
                    // handed over.
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;

                        audioService.startPosition = 0;
                        // isCacheEnabled returns false, so the service is told not to start on its
                        // own.
                        audioService.setAutoStart(isCacheEnabled());
                        isCacheEnabled();

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            // The adapter switches to the adopted object, so the rows reflect the
                            // instance the service advances.
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // the service has no playlist yet, so hand it this one
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(isCacheEnabled());
                }

                isCacheEnabled();

                // An explicit track from the intent plays here without further checks. It is
                // cleared so that a later reconnect does not play it again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    // Plain auto-play starts track 0 only when the service is stopped, or paused
                    // on some other playlist, so playback of this playlist is not restarted.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                    {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            updateModeIcons();
        }

        // Only the flag is reset; audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Each connection points the cache at "audio_cache.dat", preloads the asset cache file,
        // and starts a CacheSyncTask that reconciles cache entries with the playlist.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            cacheService.switchFile("audio_cache.dat");
            cacheService.preload(assetCacheFilename);
            cacheTask = new CacheSyncTask();
            // The task reads the playlist and services through this field, so the field must be
            // set before execute.
            cacheTask.activity = Audio531484.this;
            cacheTask.execute();

            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            // Cleared together with the bound flag.
            cacheObserver = null;

            isCacheEnabled();
        }
    };

    /**
     * Each run flips currentTimeView between visible and hidden; stopBlink stops the controller
     * and sets the view visible, so the time does not stay hidden.
     */
    private Blinker blinkController = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once per second during playback. It writes the position into the seek bar
     * and time text, and posts itself again only while playback continues, so the loop ends on
     * pause or stop. A missing seek bar also ends the loop.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if ( audioService != null )
            {
                if ( seekBar != null )
                {
                    int position = audioService.getPosition();
                    // -1 means the service has no position, so the time reads 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if ( audioService.isPlaying() )
                    {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                isSeekLoggingEnabled();
            }
        }
    };

    /**
     * Builds the share text for a row. A title with any of album, artist or year gets them in
     * parentheses, comma separated, in that order; for example, title "Song", artist "Band" and
     * year "1999" give "Song (Band, 1999)". A shareable uri is appended after a space. Without a
     * title, the uri is used alone. With neither, the result is "" rather than the listening_to
     * string.
     */
    private String buildNowPlayingText(AudioItem track)
    {
        String playerText = "";
        if (track != null)
        {
            String description = track.title;
            if ((description != null) && (description.length() > 0))
            {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = ( (album != null) && (album.length() > 0) );
                boolean hasArtist = ( (artist != null) && (artist.length() > 0) );
                boolean hasYear = ( (year != null) && (year.length() > 0) );
                if (hasAlbum || hasArtist || hasYear)
                {
                    String parenthetical = description + " (";

                    if (hasAlbum)
                    {
                        parenthetical += album;
                        if (hasArtist)
                        {
                            parenthetical += ", " + artist;
                        }
                        if (hasYear)
                        {
                            parenthetical += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        parenthetical += artist;
                        if (hasYear)
                        {
                            parenthetical += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        parenthetical += year;
                    }

                    parenthetical += ")";

                    description = parenthetical;
                }

                if (track.hasShareableUri())
                {
                    if (description.length() > 0)
                    {
                        description += " ";
                    }
                    description += track.uri;
                }

                playerText = description;
            }
            else
            {
                String path = track.uri;
                if ((path != null) && (path.length() > 0))
                {
                    playerText = track.uri;
                }
            }
        }

        return playerText.length() == 0 ? "" : getString(R.string.listening_to, playerText);
    }

    /**
     * Storage step of the ringtone flow. It stores the request so the later answer can find it,
     * then asks for external storage write permission, first through a rationale dialog when
     * Android asks for one. If the permission is already held, it starts the ringtone service at
     * once and clears the pending request.
     */
    private void requestStorageAndSave(int requestCode, int trackIndex)
    {
        this.requestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audio531484.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        Audio531484.this.requestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Cancel, or any other button, abandons the pending request.
                                Audio531484.this.requestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                Audio531484.this.requestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        Audio531484.this.requestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(
                        Audio531484.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else
        {
            // request codes 1..3 map to ringtone types 1, 2 and 4
            switch (requestCode)
            {
                case 1:
                    startSetRingtone(pendingTrackIndex, 1);
                    break;
                case 2:
                    startSetRingtone(pendingTrackIndex, 2);
                    break;
                case 3:
                    startSetRingtone(pendingTrackIndex, 4);
                    break;
                default:
                    break;
            }
            this.requestCode = -1;

            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing maxAgeMillis as the
     * maximum-age extra. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent managerIntent = new Intent(
                "com.belrato.dangduttopreggaeskaoffline.Audio531484.PlaylistManager.action.LOAD",
                null, this, Audio531484_PlaylistManager.class);
        managerIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME",
                playlistFilename);
        managerIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(managerIntent);
    }

    /**
     * A null result, or the very instance returned by TrackMetadata.empty() (compared by reference),
     * shows only the item title. Otherwise the stream title follows the item title after a blank
     * line, and the stream statistics fill the Shoutcast section, with status 0 read as offline.
     * Artist, album and year are always cleared, so those sections stay hidden.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata result)
    {
        String shoutcastText;
        if ((result != null) && (result != TrackMetadata.empty()))
        {
            String nl = System.getProperty("line.separator");

            if (result.getSongTitle().length() > 0)
            {
                infoTitle = item.title + nl + nl + result.getSongTitle();
            }
            else
            {
                infoTitle = item.title;
            }

            // Five lines: online or offline status, current and unique listeners, peak listeners,
            // maximum listeners, and bitrate.
            StringBuilder shoutcast = new StringBuilder();
            shoutcast.append(getString((result.status != 0) ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline))
                    .append(nl)
                    .append(getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners))
                    .append(nl)
                    .append(getString(R.string.metadata_peak_listeners,
                            result.peakListeners))
                    .append(nl)
                    .append(getString(R.string.metadata_max_listeners,
                            result.maxListeners))
                    .append(nl)
                    .append(getString(R.string.metadata_bitrate, result.bitrate));

            shoutcastText = shoutcast.toString();
        }
        else
        {
            infoTitle = item.title;
            shoutcastText = "";
        }
        infoShoutcast = shoutcastText;
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    /**
     * Completion entry for the info fetch callbacks, which may not run on the UI thread. It clears
     * the task fields right away. Then, on the UI thread, it removes the progress dialog, fills
     * the info fields, resets the scroll and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata result)
    {
        // task complete, clear track item and task
        infoTask = null;
        pendingTrackItem = null;

        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);

                    // This must come before showDialog, because onPrepareDialog reads these fields
                    // while preparing the dialog.
                    fillTrackInfo(item, result);

                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_DIALOG_ID);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and unknown modes set the shuffle icon with the inactive tint. SHUFFLE only
     * changes the tint to tintColor and keeps the current drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));

                    imageButton.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's, shuffling when shuffle is
     * turned on. It then updates the icon, persists the mode name and shows the toast, if any;
     * menu items pass null to skip the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist != null)
                {
                    // When the service shares this object, or already has the same order, it is
                    // not shuffled again, so both keep one order.
                    boolean differentPlaylist = !servicePlaylist.hasSameOrder(playlist);
                    if (differentPlaylist)
                    {
                        servicePlaylist.shuffle();
                    }
                }
                else
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0))
        {
            showToast(toastText);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon with the inactive tint. ONE_TRACK shows the
     * repeat-one icon, and ALL_TRACKS shows the plain icon, both in tintColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView imageView = (ImageView) findViewById(
                R.id.indicator_repeat);
        if (imageView != null)
        {
            switch (mode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    // setColorFilter replaces any earlier filter, so the tint left on the icon is
                    // the SRC_IN tintColor from the next call.
                    imageView.setColorFilter(
                            ThemeUtils.resolveColor(Audio531484.this,
                                    R.attr.colorPrimary));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the service first, then the local playlist, the icon and the preferences. Unlike
     * shuffle, the service is told through setRepeatMode rather than by changing a field of its
     * playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0))
        {
            showToast(toastText);
        }
    }

    /**
     * One listener serves both buttons, so callers switch on BUTTON_POSITIVE and BUTTON_NEGATIVE.
     * A dismissal through back or an outside touch goes to onCancelListener instead.
     */
    private void showConfirmDialog(String messageText,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(messageText)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only when playing is requested and the service is playing this
     * activity's playlist; otherwise the play button shows. Both buttons are looked up on first
     * use.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        isPlaying = (isPlaying && isPlayingCurrentPlaylist());

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    private static boolean isPlaybackLoggingEnabled()
    {
        return true;
    }

    /**
     * Runs on the CacheSyncTask thread. It returns false without a cache service or a file name;
     * otherwise it checks for the file at the path the cache service resolves for that name.
     */
    private boolean isCacheFilePresent(String filename)
    {
        return (cacheService != null) && (filename != null) && (filename.length() > 0)
                && new File(cacheService.getFilePath(filename)).exists();
    }

    /**
     * True for any non-null url other than lastBadHtml, so while lastBadHtml is null, every
     * non-null url counts as new.
     */
    private boolean isNewBadHtml(String url)
    {
        return ( (url != null) && !url.equals(lastBadHtml) );
    }

    private static String formatTime(int millis)
    {
        return TimeFormatter.format(millis);
    }

    /**
     * First step of the ringtone flow when the app may not change system settings. OK opens the
     * system screen that manages this package's write-settings access, and onActivityResult
     * continues to requestStorageAndSave once access is granted. Any other answer drops the
     * pending request.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex)
    {
        this.requestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio531484.this.requestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse(
                                "package:com.belrato.dangduttopreggaeskaoffline"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    }
                    break;
                    default:
                        Audio531484.this.requestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                Audio531484.this.requestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping its place. Nothing
     * happens without a service or a playlist. If the service's playlist is neither equal to this
     * activity's nor the same as the loaded one, the service keeps what it has. Otherwise the
     * loaded copy takes over the current index and the playback state.
     */
    private void syncPlayback(Playlist loaded)
    {
        if ((audioService == null) || (loaded == null))
        {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            Playlist.checkState();
            if (!servicePlaylist.isEqualTo(playlist))
            {
                if (!servicePlaylist.isSameAs(loaded))
                {
                    return;
                }

                // The service's index is kept if it still points at the item the service is
                // playing. Otherwise the item is searched in the loaded list, first as an item and
                // then by uri. For example, a track at index 3 of the old list that is found at 5
                // in the loaded one makes 5 current.
                int index = servicePlaylist.getCurrentIndex();
                if ( (index == -1) ||
                        (!AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) )
                {
                    // selected item has changed, find the service's track in the loaded playlist
                    AudioItem selectedItem = audioService.getCurrentItem();
                    if (selectedItem != null)
                    {
                        index = loaded.indexOf(selectedItem);
                        if (index == -1)
                        {
                            index = loaded.indexOfUri(selectedItem.uri);
                        }
                    }
                    else
                    {
                        index = -1;
                    }
                }
                // An index that was not found (-1) leaves the loaded playlist's own current index
                // in place.
                if (loaded.isValidIndex(index))
                {
                    loaded.setCurrentIndex(index);
                }
            }

            // Copies whether the service is playing, paused or stopped, so that savePlaylistState
            // records the service's state.
            loaded.playerState = audioService.getPlaybackState();
        }
        audioService.setPlaylist(loaded);
        audioService.startPosition = 0;
    }

    private void showToast(String text)
    {
        if ((text != null) && (text.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(Audio531484.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private static boolean isSeekLoggingEnabled()
    {
        return false;
    }

    /**
     * Derives the two control tints and applies them. A color of -1 means none was given, so the
     * text color of the toolbar theme is used when the theme resolves; opaque white (0xFFFFFFFF)
     * equals -1 as an int and takes the same path. Here the shuffle and repeat icons get the
     * inactive tint; updateModeIcons sets the tint per mode when it runs.
     */
    private void applyToolbarColors(int color)
    {
        int toolbarTheme;

        if (color == -1)
        {
            toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                tintColor = ThemeUtils.getTextColor(
                        ThemeUtils.resolveTheme(this, toolbarTheme));
            }
        }
        else
        {
            tintColor = color;
        }

        activeTintColor = tintColor;

        toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            activeTintColor =
                    ThemeUtils.getInactiveColor(
                            ThemeUtils.resolveTheme(this, toolbarTheme),
                            tintColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(tintColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(tintColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(tintColor);
        }
    }

    /**
     * Final step of the ringtone flow. It checks, in order, that external storage is mounted, a
     * playlist exists, the index is valid, the item is not a live stream and, for type 1, that the
     * device has phone support; each failed check shows a long toast. Then SetRingtoneService
     * receives the item, the playlist folder and the type.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(Audio531484.this,
                                getString(R.string.unable_to_set_live_stream,
                                        typeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!isPhoneSupported() && (ringtoneType == 1))
                    {
                        Toast.makeText(Audio531484.this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(Audio531484.this, SetRingtoneService.class);
                    intent.putExtra("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(Audio531484.this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Audio531484.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(Audio531484.this,
                    getString(R.string.unable_to_set_no_external_storage, typeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String timeText)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(timeText);
        }
    }

    private static boolean isTextLoggingEnabled()
    {
        return true;
    }

    /**
     * Plays a row. It moves the playlist's current index. Then, if the adapter has that row and
     * the service is known, it hands the playlist over and starts the service's play action with
     * the track index. titleView is cleared so the next refresh takes the title from the service.
     * Without a binding, it binds and leaves the refresh to onServiceConnected.
     */
    private void playTrack(int track)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(track);
        }

        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem trackItem = null;
        if (adapter != null)
        {
            trackItem = adapter.getItem(track);
        }

        if (trackItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    Audio531484.this,
                    audioService.getClass());
            playIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.TRACK_INDEX", track);
            startService(playIntent);

            titleView = null;

            if ( !serviceBound )
            {
                serviceStartedFlag = true;

                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    private void setCurrentTime(String timeString)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeString);
        }
    }

    private static boolean isCacheEnabled()
    {
        return false;
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName()
    {
        return EVENT_CATEGORY + "_event";
    }

    /**
     * Labels for types 1, 2 and 4 used by startSetRingtone: ringtone, notification sound and alarm
     * sound. Any other value throws IllegalArgumentException, so callers pass only these.
     */
    private String typeLabel(int ringtoneType)
    {
        switch (ringtoneType)
        {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Records the text in statusText even when the view is missing, so the saved state still holds
     * it.
     */
    private void setTrackTitle(String title)
    {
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

    /**
     * Rebuilds the playlist from the resource arrays through the manager. A playlist built from an
     * expander that carries only the path, modes and owner class is published as the manager's
     * current playlist before the EXPAND intent is sent. That intent names the resource arrays and
     * asks for a save afterwards. The refresh spinner runs until the PLAYLIST_EXPANDED broadcast
     * or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent(
                "com.belrato.dangduttopreggaeskaoffline.Audio531484.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio531484_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio531484/" + playlistName;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio531484_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio531484_track_files);
        expandIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio531484_track_titles);
        expandIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio531484_track_descriptions);
        expandIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio531484_track_types);

        expandIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME",
                playlistFilename);
        expandIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Shows the current playlist. It creates the adapter on first use or swaps its playlist,
     * scrolls to the row saved by savePlaylistState, then runs pending auto-play. Here, auto-play
     * starts only when the service is stopped or paused on another playlist. Without both a
     * playlist and a service, the pending auto-play values stay set for onServiceConnected.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio531484));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // Defaults to row 0 when nothing was saved.
            int scrollToIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(scrollToIndex);
            }
        }

        if ( (playlist != null) && (audioService != null) )
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayPending)
                {
                    return;
                }

                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(sharePrefsFileName, MODE_PRIVATE);
    }

    /**
     * Reads the saved mode, defaulting to OFF when none is stored. The playlist and service
     * fallbacks apply only when getPrefs returns null. A stored name that matches no constant
     * makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, for the shuffle mode under "PLAYLIST_MODE", with SEQUENTIAL as
     * the default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row (0 when there is none) in this activity's own
     * preferences, plus the player state and current index when there is a playlist; refreshList
     * scrolls back to that row. Nothing is saved before the layout manager exists.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The gate for most UI updates: true only when both exist and the service's playlist is the
     * same as this activity's.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier platforms are treated as allowed.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * Specifies whether phone-related services like ringtones are
     * supported.
     * @return true if the phone is supported
     */
    private boolean isPhoneSupported()
    {
        boolean result = true;

        // Without a TelephonyManager the answer stays true; otherwise PHONE_TYPE_NONE means no
        // phone.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            result = (telephonyManager.getPhoneType() !=
                    TelephonyManager.PHONE_TYPE_NONE);
        }

        return result;
    }

    /**
     * Swaps the refresh item's view for a progress layout. If the menu item does not exist yet, a
     * flag makes onCreateOptionsMenu start the animation later; when the item exists, the flag is
     * reset.
     */
    private void startRefreshAnimation()
    {
        boolean startProgressWhenActionReady = false;
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_action_progress);
        }
        else
        {
            // the menu item is not ready yet, start once the menu is created
            startProgressWhenActionReady = true;
        }

        startProgressWhenReady = startProgressWhenActionReady;
    }

    private void resetSeekBar()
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
    }

    /**
     * Restores the refresh icon and drops any deferred start.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Redraws the controls from the service. While the service is playing this activity's
     * playlist, the seek bar is enabled, sized to the duration, positioned, wired for seeking and
     * polled each second during playback. Otherwise the bar is disabled, both times read 0:00, the
     * title becomes no_track, blinking stops and the rows are redrawn. Nothing happens when the
     * seek bar is not in the layout.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ( (audioService != null) && isPlayingCurrentPlaylist() )
            {
                seekBar.setEnabled(true);

                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // A title that is already set, other than no_track, is kept.
                    if ( (titleView == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track)) )
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPos = audioService.getPosition();
                    if (seekPos != -1)
                    {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    setTotalTime((totalTime != -1) ?
                            TimeFormatter.format(totalTime) :
                            "0:00");

                    if ( audioService.isPlaying() )
                    {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int position,
                            boolean fromUser)
                    {
                        // Only user changes count. They seek only when the service plays this
                        // playlist, but with a service present the time text follows the thumb
                        // even without seeking.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(position);
                            }
                            setCurrentTime(formatTime(position));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist must be published to the manager before the SAVE intent is sent, because that
     * intent carries only the file name.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent(
                "com.belrato.dangduttopreggaeskaoffline.Audio531484.PlaylistManager.action.SAVE",
                null, this, Audio531484_PlaylistManager.class);
        saveIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME",
                playlistFilename);
        Audio531484_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void startBlink()
    {
        if (blinkController != null)
        {
            blinkController.start();
        }
    }

    private void stopBlink()
    {
        if ( (blinkController != null) && (currentTimeView != null) )
        {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int track)
    {
        if (track < 0)
        {
            return;
        }

        playTrack(track);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds actions for a valid row. The group id names the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share), and the item id carries the row position, which
     * onContextItemSelected reads back. The ringtone entry appears only on devices with phone
     * support.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem track = playlist.getItem(position);
            if (track != null)
            {
                menu.setHeaderTitle(track.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isPhoneSupported())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return this.getString(R.string.Audio531484_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Parent activities are listed in the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Return from the system write-settings screen. If access is now granted and a request is
     * pending, the flow moves on to the storage permission step; if not, the pending request is
     * dropped. super runs for every request code.
     */
    @Override
    protected void onActivityResult(int requestCodeLocal, int resultCodeLocal, Intent data)
    {
        switch (requestCodeLocal)
        {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings())
                {
                    if ( (requestCode != -1) && (pendingTrackIndex != -1) )
                    {
                        requestStorageAndSave(requestCode, pendingTrackIndex);
                    }
                }
                else
                {
                    requestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCodeLocal, resultCodeLocal, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches control clicks by view id. Play hands this activity's playlist to the service and
     * starts at its current index, or 0 without a playlist. Pause and stop go to the service.
     * Previous and next go to the service only while it plays this playlist; otherwise they just
     * move the local selection and redraw the rows. Shuffle toggles, and repeat cycles through
     * OFF, ONE_TRACK and ALL_TRACKS.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        Audio531484.this,
                        audioService.getClass());
                int startIndex = 0;
                if (playlist != null)
                {
                    startIndex = playlist.getCurrentIndex();
                }
                playIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.TRACK_INDEX", startIndex);
                playIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio531484.this,
                        audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio531484.this,
                        audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev)
        {
            if (isPlayingCurrentPlaylist())
            {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null, Audio531484.this,
                        audioService.getClass());
                startService(prevIntent);
            }
            else
            {
                // Moves the selection only; nothing starts playing.
                if (playlist != null)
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
                    Toast.makeText(Audio531484.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                Intent nextIntent = new Intent(audioService.getNextAction(), null,
                        Audio531484.this,
                        audioService.getClass());
                startService(nextIntent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Audio531484.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            switch (getRepeatMode())
            {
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

    /**
     * Handles row context actions. The item id is the row position, and -1 is passed to super; the
     * group id picks the action. It returns true for every group handled here, including when a
     * check skips the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int track = item.getItemId();
        if (track == -1)
        {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();

        Intent intent;

        switch (group)
        {
            case 6:
                // track info
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(track);
                    if (trackItem != null)
                    {
                        trackItem.type.isLiveStream();
                        // The fetch starts in onPrepareDialog when the progress dialog is shown,
                        // and it reads this field.
                        pendingTrackItem = trackItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    }
                }
                break;

            case 1:
                if (ringtoneEnabled)
                {
                    // Setting a sound first needs write-settings access, then storage permission;
                    // the request code (1 to 3) is carried through both steps.
                    if (canWriteSettings())
                    {
                        requestStorageAndSave(1, track);
                    }
                    else
                    {
                        requestSettingsPermission(1, track);
                    }
                }
                break;

            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStorageAndSave(2, track);
                    }
                    else
                    {
                        requestSettingsPermission(2, track);
                    }
                }
                break;

            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStorageAndSave(3, track);
                    }
                    else
                    {
                        requestSettingsPermission(3, track);
                    }
                }
                break;

            case 4:
                if (shareEnabled)
                {
                    intent = null;

                    if (playlist != null)
                    {
                        AudioItem shareTrackItem = playlist.getItem(track);
                        if (shareTrackItem != null)
                        {
                            // The app name fills in when the row has neither a title nor a uri.
                            String message = buildNowPlayingText(shareTrackItem);
                            if (message.length() == 0)
                            {
                                String appName =
                                        AppNameProvider.getAppName(this, appNameResId);
                                message = getString(R.string.listening_to, appName);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                        {
                            Toast.makeText(Audio531484.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(Audio531484.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            case 11:
                // download and play
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(track);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream())
                    {
                        // Builds a PendingIntent that starts AudioService playing this row,
                        // carrying the playlist id, the manager's action prefix, the title and a
                        // nested PendingIntent that reloads the playlist file. Both PendingIntents
                        // get fresh request codes from IdGenerator, because PendingIntents with
                        // equal intents and the same request code are merged and would share
                        // extras.
                        int playRequestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = trackItem.title;

                        Intent playIntent = new Intent("com.belrato.dangduttopreggaeskaoffline.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.TRACK_INDEX", track);
                        playIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio531484_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio531484_PlaylistManager.createLoadIntent(this, playlistFilename);
                        playIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode,
                                playIntent, 0);
                        if (playPendingIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service receives the uri and the PendingIntent directly;
                        // without a binding, the same request goes out as a DOWNLOAD intent with
                        // AUTOPLAY true.
                        if (cacheService != null)
                        {
                            cacheService.startDownload(trackItem.uri, false, true, playPendingIntent);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent(
                                    "com.belrato.dangduttopreggaeskaoffline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.FROM_URI",
                                    trackItem.uri);
                            downloadIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.AUTOPLAY_INTENT",
                                    playPendingIntent);
                            startService(downloadIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case 12:
                // download only
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(track);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream())
                    {
                        // A bound service queues the download directly; otherwise a DOWNLOAD
                        // intent is sent with AUTOPLAY false.
                        if (cacheService != null)
                        {
                            cacheService.queueDownload(trackItem.uri);
                        }
                        else
                        {
                            intent = new Intent("com.belrato.dangduttopreggaeskaoffline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.FROM_URI",
                                    trackItem.uri);
                            intent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound service; without it, nothing happens.
                if (playlist != null && cacheService != null)
                {
                    AudioItem trackItem = playlist.getItem(track);
                    if (trackItem != null)
                    {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(track);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause applies only to the row the service is currently on in this playlist;
                // other rows are ignored.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
                break;

            case 17:
                // Same check as for pause, applied to stop.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                break;

            case 18:
                // rewind track to the start
                if (audioService != null && playlist != null)
                {
                    boolean rewound = false;
                    // The current row is also sought to 0 in the service. Any row gets its stored
                    // progress reset through the cache service when it is bound. The rows are
                    // redrawn only if something changed.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setProgress2(playlist.getUri(track), 0);
                        }
                        rewound = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress2(playlist.getUri(track), 0);
                        rewound = true;
                    }

                    if (rewound)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // delete cached file
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(track);
                    if (trackItem != null)
                    {
                        // A bound service deletes the file directly; otherwise a DELETE intent is
                        // sent.
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(trackItem.uri);
                        }
                        else
                        {
                            intent = new Intent("com.belrato.dangduttopreggaeskaoffline.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.FROM_URI",
                                    trackItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the screen in order: controls from the stub, click wiring, the list, restored state,
     * auto-play decisions, then the playlist. When no manager job is running, an expandable
     * playlist is loaded through the manager and a fixed one is built at once from the resource
     * arrays; when a job is running, its result broadcast is awaited. Volume, ad, rotation and
     * control colors follow.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio531484_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id of its own root.
            controlsStub.setInflatedId(-1);
            View inflatedView = controlsStub.inflate();
            if (inflatedView == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null)
        {
            previousButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // recyclerView is used unchecked from here on, so the layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (this.appNameResId == -1)
        {
            this.appNameResId = AppNameProvider.getAppNameResId(this);
        }

        boolean restoringInstance;

        if (savedInstanceState != null)
        {
            // A pending fetch also counts as restoring, which makes loadPlaylist below use a
            // maximum age of 0.
            restoringInstance = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = restoringInstance;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);

            if (pendingTrackItem != null)
            {
                restoringInstance = true;
            }

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString(status_text);
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringInstance = false;
        }

        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null)
        {
            // The extra is honoured only on first creation, so recreating after rotation does not
            // play it again.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Opening from a notification, or recreating, never sets auto-play.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        if (!Audio531484_PlaylistManager.isLoadingOrExpanding(this))
        {
            // playlist is not currently loading or expanding, load here
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio531484_track_types, R.array.Audio531484_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;

                // don't refresh while track info is shown or being fetched
                loadPlaylist(!showingTrackInfo && !restoringInstance ? DEFAULT_REFRESH_MILLISECS : 0L);
            }
            else
            {
                // A fixed playlist is built in place from the four resource arrays and shown,
                // without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio531484/" + playlistName;
                Playlist.PlaylistExpander filledExpander = expander.withResources(this,
                        R.array.Audio531484_track_files, R.array.Audio531484_track_titles,
                        R.array.Audio531484_track_descriptions, R.array.Audio531484_track_types);
                filledExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                filledExpander.shuffleMode = getShuffleMode();
                filledExpander.repeatMode = getRepeatMode();
                filledExpander.ownerClassName = getClass().getName();
                playlist = filledExpander.build();
                refreshList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // On a fresh start the flags are computed here; on recreation they came from the
                // bundle. The running job's broadcast delivers the playlist.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio531484_track_types, R.array.Audio531484_track_files);
            }
            if (Audio531484_PlaylistManager.isExpanding(this))
            {
                // An expansion in progress gets the spinner, which its broadcast stops.
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotationIndex = display.getRotation();
        }

        // -1 derives the tints from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Creates the two managed dialogs. The activity keeps each created dialog and reuses it on
     * later showDialog calls until removeDialog, running onPrepareDialog before every showing, so
     * the content is filled there. Cancelling the progress dialog while a fetch is running cancels
     * the fetch and removes the dialog, so the next request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case TRACK_DIALOG_ID:
                infoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // Clearing the flag stops onPrepareDialog and onSaveInstanceState
                                // from treating the dialog as open.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
            case GETTING_TRACK_INFO_DIALOG_ID:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);

                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Builds the options menu. Share is shown as an action when enabled and removed otherwise. The
     * refresh item stays only when refreshNeeded is set; it is then kept in refreshItem so a
     * deferred spinner can start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        boolean addShareActionButton = shareMenuEnabled;
        if (addShareActionButton)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch and drops the pending item and the service reference;
     * cancel(true) may interrupt the fetch thread.
     */
    @Override
    protected void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);

            infoTask = null;
        }

        pendingTrackItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options items. result stays false for unknown ids and for the shuffle entries, so
     * super.onOptionsItemSelected receives those too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.refresh:
                // The visible row is saved before the refresh so the list can return to it.
                savePlaylistState();

                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                result = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.share:
                // The share text comes from the service when it has a prepared track, otherwise
                // from this playlist's current row via buildNowPlayingText, and falls back to the
                // app name.
                String message = "";
                if (audioService != null && audioService.isPrepared())
                {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri())
                    {
                        if (message.length() > 0)
                        {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (message.length() == 0)
                {
                    String appName =
                            AppNameProvider.getAppName(this, appNameResId);
                    message = getString(R.string.listening_to, appName);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);

                result = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio531484.this,
                            audioService.getClass());
                    startService(stopIntent);
                }

                result = true;
                break;

            default:
                break;
        }

        if ( !result )
        {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saves the list position on every pause so refreshList can scroll back to it.
        savePlaylistState();

        lastRotation = false;
    }

    /**
     * Runs each time a dialog is shown. For the info dialog, the title falls back to
     * track_has_no_title, and each other section's heading, separator and text show only when its
     * field is non-empty. For the progress dialog, it starts the fetch that matches the pending
     * item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case TRACK_DIALOG_ID:
                if ((showingTrackInfo) && (infoView != null))
                {
                    TextView textView = (TextView) infoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        if ((infoTitle != null) && (infoTitle.length() > 0))
                        {
                            textView.setText(infoTitle);
                        }
                        else
                        {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading = infoView.findViewById(R.id.artist_heading);
                    View separator = infoView.findViewById(R.id.artist_line);
                    textView = (TextView) infoView.findViewById(R.id.artist_text);
                    if ((infoArtist != null) && (infoArtist.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (separator != null)
                        {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(infoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (separator != null)
                        {
                            separator.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = infoView.findViewById(R.id.album_heading);
                    separator = infoView.findViewById(R.id.album_line);
                    textView = (TextView) infoView.findViewById(R.id.album_text);
                    if ((infoAlbum != null) && (infoAlbum.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (separator != null)
                        {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(infoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (separator != null)
                        {
                            separator.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = infoView.findViewById(R.id.year_heading);
                    separator = infoView.findViewById(R.id.year_line);
                    textView = (TextView) infoView.findViewById(R.id.year_text);
                    if ((infoYear != null) && (infoYear.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (separator != null)
                        {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(infoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (separator != null)
                        {
                            separator.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = infoView.findViewById(R.id.shoutcast_heading);
                    separator = infoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) infoView.findViewById(R.id.shoutcast_text);
                    if ((infoShoutcast != null) && (infoShoutcast.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (separator != null)
                        {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(infoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (separator != null)
                        {
                            separator.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = infoView.findViewById(R.id.description_heading);
                    separator = infoView.findViewById(R.id.description_line);
                    textView = (TextView) infoView.findViewById(R.id.description_text);
                    if ((infoDescription != null) && (infoDescription.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (separator != null)
                        {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(infoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) infoView.findViewById(
                                    R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so the scroll is applied after the dialog lays out its
                                // text.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (separator != null)
                        {
                            separator.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case GETTING_TRACK_INFO_DIALOG_ID:
                final AudioItem item = pendingTrackItem;
                if (item != null)
                {
                    // Live streams query stream metadata unless their uri equals lastBadHtml; in
                    // that case the dialog shows with TrackMetadata.empty(), which fillTrackInfo
                    // turns into the title alone.
                    if (item.type.isLiveStream())
                    {
                        if (isNewBadHtml(item.uri))
                        {
                            pendingTrackItem = item;

                            MetadataTask streamTask = new MetadataTask(
                                    new Audio531484DownloadListener(Audio531484.this, item));
                            infoTask = streamTask;
                            streamTask.execute(new String[] { item.uri });
                            return;
                        }

                        showTrackInfo(item, TrackMetadata.empty());
                        return;
                    }

                    pendingTrackItem = item;

                    TrackInfoCallback fileListener = new Audio531484TrackInfoCallback(Audio531484.this, item);

                    // Assets are opened as file descriptors under the playlist folder; other items
                    // are fetched by uri through StreamInfoTask.
                    if (item.isAsset())
                    {
                        AssetMetadataTask getInfoTask = new AssetMetadataTask(fileListener);
                        infoTask = getInfoTask;

                        try
                        {
                            String path = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // Folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty
                            // folder leaves "a.mp3".
                            String assetPath = (folder != null && !"".equals(folder)) ?
                                    folder + "/" + path : path;
                            getInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                            return;
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();

                            // If the asset cannot be opened, the pending state is cleared and an
                            // Audio531484ShowInfoRunnable for the item is posted.
                            infoTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null)
                            {
                                uiHandler.post(new Audio531484ShowInfoRunnable(Audio531484.this, item));
                            }
                            return;
                        }
                    }

                    StreamInfoTask fileTask = new StreamInfoTask(fileListener);
                    infoTask = fileTask;
                    fileTask.execute(new String[] { item.uri });
                    return;
                }

                // With no pending item there is nothing to fetch, so the progress dialog is
                // dismissed and the failure reported.
                if (uiHandler != null)
                {
                    uiHandler.post(new Audio531484ErrorToastRunnable(Audio531484.this));
                }
                break;
        }
    }

    /**
     * Ticks the submenu entries that match the stored shuffle and repeat modes before the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item;
        SubMenu shuffleSubMenu;
        SubMenu repeatSubMenu;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            shuffleSubMenu = item.getSubMenu();
            if (shuffleSubMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int subitemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                item = shuffleSubMenu.findItem(subitemId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            repeatSubMenu = item.getSubMenu();
            if (repeatSubMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int subitemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        subitemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subitemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = repeatSubMenu.findItem(subitemId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Storage permission answer. Codes 1 to 3 map to ringtone types 1, 2 and 4, and the sound is
     * set only if permission was granted. The pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCodeLocal, String[] permissions,
            int[] grantResults)
    {
        switch (requestCodeLocal)
        {
            case 1:
                if ( (grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
                {
                    startSetRingtone(pendingTrackIndex, 1);
                }
                break;

            case 2:
                if ( (grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
                {
                    startSetRingtone(pendingTrackIndex, 2);
                }
                break;

            case 3:
                if ( (grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
                {
                    startSetRingtone(pendingTrackIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCodeLocal, permissions, grantResults);
                break;
        }

        requestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When a stopped activity with an expandable playlist comes back, ads are reset and the
     * manager's status decides what happens: EXPANDED expands again, and SAVED reloads with a
     * one-day maximum age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.reset();

            PlaylistStatus status = Audio531484_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DEFAULT_REFRESH_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        lastRotation = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog state, the fetch item and the menu flags for onCreate. The dialog's
     * scroll position is read only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
        {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if ((showingTrackInfo) && (infoView != null))
        {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString(status_text, statusText);
    }

    /**
     * Binds the audio and cache services once per start and registers the three local receivers,
     * each only if it is not already registered, then redraws the controls.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if ( !serviceBound && !serviceStartedFlag)
        {
            serviceStartedFlag = true;

            Intent startIntent = new Intent("com.belrato.dangduttopreggaeskaoffline.audio.action.START", null,
                    Audio531484.this, AudioService.class);
            startIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound in the same step, so onStop unbinds it whenever the audio
            // bind was requested.
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.belrato.dangduttopreggaeskaoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.belrato.dangduttopreggaeskaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belrato.dangduttopreggaeskaoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.belrato.dangduttopreggaeskaoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.belrato.dangduttopreggaeskaoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.belrato.dangduttopreggaeskaoffline.Audio531484.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belrato.dangduttopreggaeskaoffline.Audio531484.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belrato.dangduttopreggaeskaoffline.Audio531484.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belrato.dangduttopreggaeskaoffline.Audio531484.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belrato.dangduttopreggaeskaoffline.Audio531484.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding. Bindings are released if bound or requested, receivers are unregistered, and
     * cached views are dropped so the next start looks them up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio531484_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);

            cacheTask = null;
        }

        // serviceStartedFlag covers a bind that was requested before its connection arrived, which
        // still has to be unbound.
        boolean bindRequested = serviceBound || serviceStartedFlag;
        if (bindRequested)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStartedFlag = false;
        }
        if (cacheBound || bindRequested)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A primary color of -1 means none was given; the secondary color goes to applyToolbarColors,
     * where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor)
    {
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(secondaryColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED install the manager's current
     * playlist with the stored modes, sync it with the service and redraw. NOT_LOADED falls back
     * to expanding, and an ERROR with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.belrato.dangduttopreggaeskaoffline.Audio531484.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
            {
                // Computed before the playlist is replaced. It is true when the service has no
                // playlist or holds one that is the same as the old one, so the new playlist can
                // be handed over below.
                boolean isPlaying = (audioService != null) && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio531484_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    // The stored modes take precedence over whatever the loaded file carried.
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncPlayback(playlist);

                    refreshList();
                    updateModeIcons();
                    // The loaded playlist is saved right away.
                    savePlaylist();

                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    isPlaybackLoggingEnabled();
                    refreshPlaybackUi();
                    isSeekLoggingEnabled();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startBlink();
                    }

                    isCacheEnabled();
                }
            }
            else if ("com.belrato.dangduttopreggaeskaoffline.Audio531484.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // With nothing loaded, the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.belrato.dangduttopreggaeskaoffline.Audio531484.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                boolean isPlaying = (audioService != null) && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist expandedPlaylist = Audio531484_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;

                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // No save here, since the EXPAND intent asked the manager to save after
                    // expanding.
                    syncPlayback(playlist);

                    refreshList();
                    updateModeIcons();

                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    isCacheEnabled();
                }

                stopRefreshAnimation();
            }
            else if ("com.belrato.dangduttopreggaeskaoffline.Audio531484.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action))
            {
            }
            else if ("com.belrato.dangduttopreggaeskaoffline.Audio531484.PlaylistManager.broadcast.ERROR"
                    .equals(action))
            {
                String statusText = intent.getStringExtra(
                        "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    // valueOf throws IllegalArgumentException for a status name that matches no
                    // constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status)
                    {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isCacheEnabled();
        }
    }

    /**
     * Reacts to AudioService broadcasts, and ignores all of them while the service plays another
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ( !isPlayingCurrentPlaylist() )
            {
                // broadcast is not about this activity's playlist
                return;
            }

            if ("com.belrato.dangduttopreggaeskaoffline.broadcast.STATE_CHANGED".equals(action))
            {
                String stateText = intent.getStringExtra(
                        "com.belrato.dangduttopreggaeskaoffline.extra.STATE");
                intent.getIntExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                // Preparing shows the pause button and a fresh 0:00 position. Stopped resets the
                // bar and clears the title unless it already reads no_track. Playing runs a full
                // refresh, which restarts the position polling, and Paused makes the time blink.
                switch (state)
                {
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        isPlaybackLoggingEnabled();
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);

                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so they show the new state.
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
                    int seekPos = intent.getIntExtra(
                            "com.belrato.dangduttopreggaeskaoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(formatTime(seekPos));
                }
                else
                {
                    isSeekLoggingEnabled();
                }
            }
            else if ("com.belrato.dangduttopreggaeskaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                isTextLoggingEnabled();
                String text = intent.getStringExtra(
                        "com.belrato.dangduttopreggaeskaoffline.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. When the service is stopped and a real title is
                // showing, the title is blanked instead; for example, stopped with "Song" shown
                // and new text "Song" leaves "".
                if ((text == null) || (text.length() == 0))
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }

                setTrackTitle(text);
            }
            else if ("com.belrato.dangduttopreggaeskaoffline.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.belrato.dangduttopreggaeskaoffline.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra(
                        "com.belrato.dangduttopreggaeskaoffline.extra.ERROR_MESSAGE");

                // The message replaces the title and stays until another title is set.
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass started when the cache service connects. It makes each playlist row's cache
     * entry agree with the files on storage and, when the service plays this playlist, with the
     * current track's playback state. doInBackground reads the activity's fields from its worker
     * thread; onPostExecute redraws the rows if anything changed and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio531484 activity;

        @Override
        protected final Object doInBackground(Object[] arg0)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;

            if (currentPlaylist != null && activity.cacheService != null)
            {
                boolean storageReady = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
                boolean online = NetworkUtils.isOnline();

                if (activity.audioService != null)
                {
                    boolean servicePlaylistIsCurrent = currentPlaylist.isSameAs(activity.audioService.getPlaylist());

                    AudioItem serviceTrack = servicePlaylistIsCurrent ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistCount = currentPlaylist.size();
                    // The loop checks isCancelled on each row, so the cancel in onStop ends it
                    // early.
                    for (int i = 0; i < playlistCount && !isCancelled(); i++)
                    {
                        AudioItem track = currentPlaylist.getItem(i);
                        if (track != null)
                        {
                            String audioPath = track.uri;
                            boolean isCurrentTrack = track.isSameAs(serviceTrack);

                            // update cache info to match actual files
                            if (activity.cacheService.hasItem(audioPath))
                            {
                                CacheItem item = activity.cacheService.getCacheItem(audioPath);

                                // An entry marked available is demoted when its file is gone or
                                // storage is not ready. A DOWNLOADED entry whose file exists
                                // is promoted; otherwise it is reset to NONE.
                                if (item.saved)
                                {
                                    if (!(storageReady && activity.isCacheFilePresent(item.fileName)))
                                    {
                                        activity.cacheService.setSaved(audioPath, false);
                                        updated = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageReady && activity.isCacheFilePresent(item.fileName))
                                    {
                                        activity.cacheService.setSaved(audioPath, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(audioPath, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                // The state comes from the item fetched above, before this
                                // iteration's updates. Queued downloads resume when the device is
                                // online. A PLAYING or STREAMING state left on a row the service
                                // is not playing becomes STOPPED.
                                CacheItem.CacheState state = item.state;
                                if (online && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (track.isCacheable() && !track.type.isLiveStream())
                                    {
                                        activity.cacheService.queueDownload(track.uri);
                                    }
                                }
                                else if ( ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING))
                                        && (!servicePlaylistIsCurrent || !isCurrentTrack) )
                                {
                                    activity.cacheService.setStatus(audioPath, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            if (servicePlaylistIsCurrent && isCurrentTrack)
                            {
                                // mirror the service's playback state on the current track
                                CacheItem.CacheState playbackState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        playbackState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        playbackState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    // A current track that is neither playing nor paused keeps its
                                    // state and is not counted as an update.
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    playbackState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(audioPath, playbackState);
                                updated = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the service, only the file reconciliation runs.
                    int playlistCount = currentPlaylist.size();
                    for (int i = 0; i < playlistCount && !isCancelled(); i++)
                    {
                        AudioItem track = currentPlaylist.getItem(i);
                        if (track != null)
                        {
                            String audioPath = track.uri;

                            // update cache info to match actual files
                            if (activity.cacheService.hasItem(audioPath))
                            {
                                CacheItem item = activity.cacheService.getCacheItem(audioPath);

                                // A saved entry whose file is present, or an entry that is neither
                                // saved nor DOWNLOADED, is left unchanged; the rest are corrected
                                // and flagged as updated.
                                if (item.saved)
                                {
                                    if (storageReady && activity.isCacheFilePresent(item.fileName))
                                    {
                                        continue;
                                    }
                                    activity.cacheService.setSaved(audioPath, false);
                                }
                                else
                                {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (storageReady && activity.isCacheFilePresent(item.fileName))
                                    {
                                        activity.cacheService.setSaved(audioPath, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(audioPath, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }

            // Boxed so that onPostExecute can cast its Object result back to Boolean.
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
