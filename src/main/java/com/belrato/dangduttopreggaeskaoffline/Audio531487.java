/*
 * Runs the audio playlist screen: a track list, a transport bar with seek bar and time labels, and
 * menus for shuffle, repeat, sharing and setting a track as ringtone, notification or alarm sound.
 * Playback happens in AudioService, which the screen binds in onStart and drives mostly by sending
 * action intents through startService; a second binding to AudioCacheService lets CacheSyncTask
 * reconcile download states. The playlist is built either straight from resource arrays or by
 * Audio531487_PlaylistManager, which loads or expands it in the background and answers with local
 * broadcasts handled by PlaylistManagerReceiver. Local and service playlists are matched with
 * isSameAs, and most UI updates apply only while the service is playing this screen's playlist.
 * Shuffle and repeat modes persist in shared preferences, and dialog and title state survive
 * recreation through the saved instance bundle.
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

public class Audio531487 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance of the screen; isParentReachable asks it whether the parent screen
     * can be reached for the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Resource id of the app name, resolved in onCreate while it still holds -1; the share actions
     * use the app name as fallback text when no track text can be built.
     */
    int appNameResId = -1;
    private int toolbarColor;
    /**
     * Tint for the play, pause, prev and next buttons and the title and time labels.
     * applyColorTheme replaces the initial value with the toolbar theme's text color or the swatch
     * color.
     */
    private int activeColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators while their mode is off; applyColorTheme derives
     * it from the toolbar theme and activeColor.
     */
    private int inactiveColor = -536870913;
    /**
     * Last text put into the track title label, kept even when the view is absent so
     * onSaveInstanceState can store it and refreshPlaybackUi and the Stopped handling can compare
     * it with the no_track string.
     */
    private String statusText;
    private LocalBroadcastManager localBroadcastManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner was requested before the refresh menu item existed;
     * onCreateOptionsMenu then starts the spinner. Saved under StartProgressWhenActionReady so the
     * request survives recreation.
     */
    private boolean refreshAnimating;
    /**
     * Whether the refresh menu item is kept; it is set only when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Whether the playlist is built by the playlist manager from the track resource arrays and
     * saved to Audio531487_playlist.json, rather than built directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh start not launched from the notification; asks for track 0 to be played once
     * both the playlist and the service are present. Cleared by refreshList or onServiceConnected,
     * whichever sees both first.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when none. It is consumed
     * the same way as autoPlayPending but takes priority over it.
     */
    private int autoPlayTrack = -1;
    /**
     * Request kind (1 ringtone, 2 notification, 3 alarm) and track index kept while a permission
     * prompt, rationale dialog or the system settings screen is open; both go back to -1 when the
     * request ends.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Playlist shown in the list. After onServiceConnected it may be the very object the service
     * holds, so index and state changes made here are also seen by the service.
     */
    private Playlist playlist;
    private PendingTask pendingRequest;
    private AudioCacheService audioCacheService;
    /**
     * True from cacheConnection connecting until it disconnects or onStop unbinds it.
     */
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, which only changes its text and shows it again.
     */
    private Toast toast = null;
    /**
     * serviceBound turns true in onServiceConnected; serviceStarting marks a bind that was
     * requested but has not connected yet, so onStart and playTrack don't bind twice and onStop
     * knows an unbind is due.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Switches for the context menu entries; each is checked both when the menu is built and again
     * when an entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Whether the share action sits in the toolbar; when false the item is removed from the
     * options menu.
     */
    private boolean shareMenuShown = true;
    /**
     * Visibility the next blinker tick applies to the current-time label; it flips on every tick,
     * which produces the blink.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so posted work runs there;
     * showTrackInfo and onPrepareDialog use it to touch dialogs from fetch callbacks.
     */
    private final Handler handler = new Handler();
    private SetRingtoneReceiver setRingtoneReceiver;
    private Audio531487.AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioService audioService;
    private int displayRotation = -1;
    private boolean retainedForConfig;
    /**
     * Content view of the track info dialog (id 2), inflated in onCreateDialog and filled in
     * onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Track info dialog contents. showTrackInfo fills them, onSaveInstanceState stores them and
     * onCreate restores them, so the dialog can be shown again after recreation with its scroll
     * offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; saved as GettingTrackInfo so
     * the fetch can restart after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * True while the track info dialog is meant to be visible; its OK button and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * Running metadata fetch, cancelled by onDestroy or by cancelling the progress dialog.
     */
    InfoTask metadataTask;
    volatile String lastHtml;

    /**
     * Receives the AudioService instance once binding completes and reconciles it with this
     * screen: it refreshes the controls, restarts the pause blink, shares or hands over the
     * playlist and fires any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service object comes from the binder's serviceReference; the null checks that
            // follow cover the case where get() yields null.
            Audio531487.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            Audio531487.this.serviceBound = true;
            Audio531487.this.refreshPlaybackUi();
            // A paused service on this playlist is shown by blinking the current-time label, the
            // same as the Paused broadcast does.
            if(Audio531487.this.audioService != null && Audio531487.this.isServicePlayingPlaylist() && Audio531487.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio531487.this.blinker != null) {
                Audio531487.this.blinker.start();
            }

            if(Audio531487.this.playlist != null && Audio531487.this.audioService != null) {
                Playlist servicePlaylist = Audio531487.this.audioService.getPlaylist();
                // When the service already holds a non-empty playlist matching this one, the
                // service's object replaces the local one and is given to the adapter, so the list
                // shows the service's current index and state. A non-matching service playlist is
                // left alone.
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    if(Audio531487.this.playlist.isSameAs(servicePlaylist)) {
                        Audio531487.this.playlist = servicePlaylist;
                        Audio531487.this.audioService.startPosition = 0;
                        Audio531487.this.audioService.setAutoStart(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio531487.this.recyclerView.getAdapter();
                        if(playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // With no playlist, or an empty one, in the service, the local playlist is
                    // handed over without starting playback.
                    Audio531487.this.audioService.setPlaylist(Audio531487.this.playlist);
                    Audio531487.this.audioService.startPosition = 0;
                    Audio531487.this.audioService.setAutoStart(false);
                }

                // Auto-play needs both the playlist and the service; this branch covers the
                // service connecting after the playlist was ready, and refreshList covers the
                // reverse order. An explicit track index wins over the default track 0.
                if(Audio531487.this.autoPlayTrack >= 0) {
                    Audio531487.this.playTrack(Audio531487.this.autoPlayTrack);
                    Audio531487.this.autoPlayTrack = -1;
                    Audio531487.this.autoPlayPending = false;
                } else if(Audio531487.this.autoPlayPending) {
                    // Because && binds tighter than ||, track 0 starts if the service is stopped,
                    // or if it is paused on a different playlist, so returning to the screen
                    // doesn't restart what is already playing. The flag is cleared either way.
                    if(Audio531487.this.audioService.isStopped() || Audio531487.this.audioService.isPaused() && !Audio531487.this.isServicePlayingPlaylist()) {
                        Audio531487.this.playTrack(0);
                    }
                    Audio531487.this.autoPlayPending = false;
                }
            }

            // Indicators are redrawn from getShuffleMode and getRepeatMode, which read the stored
            // preferences first.
            Audio531487.this.updateShuffleIndicator(Audio531487.this.getShuffleMode());
            Audio531487.this.updateRepeatIndicator(Audio531487.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio531487.this.serviceBound = false;
        }
    };

    /**
     * Once the cache service is bound, points it at its cache files and starts CacheSyncTask; the
     * task is created here because doInBackground reads audioCacheService, which is null before
     * this callback.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio531487.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            Audio531487.this.cacheBound = true;
            Audio531487.this.audioCacheService.switchFile("audio_cache.dat");
            Audio531487.this.audioCacheService.preload("Audio531487_cache.dat");
            Audio531487.this.cacheSyncTask = new CacheSyncTask();
            // activity must be set before execute, because doInBackground reaches every field
            // through it.
            Audio531487.this.cacheSyncTask.activity = Audio531487.this;
            Audio531487.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio531487.this.cacheBound = false;
            Audio531487.this.pendingRequest = null;
        }
    };

    // Toggles the current-time label while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if(Audio531487.this.currentTimeView != null) {
                Audio531487.this.currentTimeView.setVisibility(Audio531487.this.blinkVisible?0:4);
                Audio531487.this.blinkVisible = !Audio531487.this.blinkVisible;
            }

        }
    });

    /**
     * Moves the seek bar and current-time label to the service position and reposts itself every
     * 1000 ms while the service reports playing, so the loop ends on its own after pause or stop.
     * refreshPlaybackUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(Audio531487.this.audioService != null) {
                if(Audio531487.this.seekBar != null) {
                    int streamPosition = Audio531487.this.audioService.getPosition();
                    // -1 is the service's value for having no position; the label then reads 0:00.
                    if(streamPosition != -1) {
                        Audio531487.this.seekBar.setProgress(streamPosition);
                        Audio531487.this.setCurrentTime(TimeFormatter.format(streamPosition));
                    } else {
                        Audio531487.this.seekBar.setProgress(streamPosition);
                        Audio531487.this.setCurrentTime("0:00");
                    }

                    if(Audio531487.this.audioService.isPlaying()) {
                        Audio531487.this.seekBar.postDelayed(Audio531487.this.progressUpdater, 1000L);
                    }
                }

            }
        }
    };

    /**
     * Lower-casing "Audio" gives "audio", so the result is "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio531487_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Tints the transport controls. A color of -1 means none was given and the toolbar theme's
     * text color is used, keeping the previous activeColor if the theme attribute is absent.
     * Shuffle and repeat start in inactiveColor; the indicator methods switch them to activeColor
     * when their mode is on. Views absent from the layout are skipped. Called from onCreate with
     * -1 and from onToolbarSwatchReady.
     */
    private void applyColorTheme(int color) {
        if(color == -1) {
            int color1 = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(color1 != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, color1));
                color = this.activeColor;
            }
        } else {
            this.activeColor = color;
        }

        // Without a toolbar theme the inactive tint falls back to the active one.
        this.inactiveColor = this.activeColor;
        color = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(color != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, color), this.activeColor);
        }

        ImageView tv = (ImageView)this.findViewById(R.id.play);
        if(tv != null) {
            tv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (ImageView)this.findViewById(R.id.pause);
        if(tv != null) {
            tv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv1 = (TextView)this.findViewById(R.id.track_title);
        if(tv1 != null) {
            tv1.setTextColor(this.activeColor);
        }

        tv1 = (TextView)this.findViewById(R.id.time_current);
        if(tv1 != null) {
            tv1.setTextColor(this.activeColor);
        }

        tv = (ImageView)this.findViewById(R.id.prev);
        if(tv != null) {
            tv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (ImageView)this.findViewById(R.id.next);
        if(tv != null) {
            tv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(tv != null) {
            tv.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(tv != null) {
            tv.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv1 = (TextView)this.findViewById(R.id.time_total);
        if(tv1 != null) {
            tv1.setTextColor(this.activeColor);
        }

    }

    /**
     * Shows the shuffle icon in activeColor for SHUFFLE and in inactiveColor for SEQUENTIAL or any
     * other value.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleImage = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffleImage != null) {
            int color;
            switch(shuffleMode) {
                case SEQUENTIAL:
                    shuffleImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.activeColor;
                    break;
                default:
                    shuffleImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Picks the repeat icon and tint: OFF shows the plain repeat icon in inactiveColor, ONE_TRACK
     * the repeat-one icon in activeColor, ALL_TRACKS the plain repeat icon in activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatImage = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(repeatImage != null) {
            int color;
            switch(repeatMode) {
                case OFF:
                    repeatImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                default:
                    repeatImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Applies a shuffle mode to the local playlist and the service's playlist, redraws the
     * indicator, stores the mode under PLAYLIST_MODE and shows the toast text when non-empty.
     * getShuffleMode reads that preference back, so the stored value is what the rest of the
     * screen sees.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        // The service's playlist is shuffled again only when there is no local playlist or
        // hasSameOrder reports that its order differs from the freshly shuffled local one.
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null?!servicePlaylist.hasSameOrder(this.playlist):true)) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if(edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }

        if(toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }

    }

    /**
     * Sets the repeat mode on the service and the local playlist, redraws the indicator and stores
     * it under REPEAT_MODE, where getRepeatMode looks first.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if(edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }

        if(toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }

    }

    /**
     * Pause replaces play only when isPlaying is true and the service holds this screen's
     * playlist. Example: the service is playing another screen's list, so play stays visible even
     * though isPlaying is true.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && this.isServicePlayingPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * statusText is stored before the view is touched, so the value survives even when the label
     * isn't found.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }

    }

    private void setCurrentTime(String text) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    private void setTotalTime(String text) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }

    }

    /**
     * A row tap plays that track through playTrack; a negative index is ignored.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if(trackIndex < 0) {
            return;
        }

        this.playTrack(trackIndex);
        String eventName = getEventName();
        String activityTitleAnalytics = this.getActivityTitleForAnalytics();
    }

    /**
     * Routes the transport buttons. Play, pause and stop send intents to AudioService; prev and
     * next go to the service only when it holds this playlist and otherwise just move the local
     * cursor; shuffle and repeat cycle the stored modes. Every service action is skipped while
     * audioService is null.
     */
    @Override
    public void onClick(View v) {
        if(v != null) {
            int id = v.getId();
            if(id == R.id.play) {
                if(this.audioService != null) {
                    // Play hands the local playlist to the service and starts at the playlist's
                    // current index, or 0 without a playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    serviceIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
                    serviceIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE", 0);
                    this.startService(serviceIntent);
                    String eventName = getEventName();
                    String activityTitleAnalytics = this.getActivityTitleForAnalytics();
                }

            } else if(id == R.id.pause) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }

            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

            } else {
                if(id == R.id.prev) {
                    if(this.isServicePlayingPlaylist()) {
                        this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                    } else if(this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                } else if(id == R.id.next) {
                    if(this.isServicePlayingPlaylist()) {
                        this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    } else if(this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                } else if(id == R.id.indicator_shuffle) {
                    // Any mode other than SEQUENTIAL counts as on, so that click turns shuffle
                    // off.
                    if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }

                } else if(id == R.id.indicator_repeat) {
                    // Each click advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                    // toast naming the new mode.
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
                            break;
                        default:
                            break;
                    }
                }

            }
        }
    }

    /**
     * Sets a track as a system sound once external storage writes are allowed. requestType 1, 2
     * and 3 stand for ringtone, notification and alarm, and double as the permission request code
     * so onRequestPermissionsResult can tell which sound was asked for. The pending fields carry
     * the track across the rationale dialog and the permission prompt.
     */
    private void setSoundWithPermission(int requestType, int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        // A result other than 0 (PERMISSION_GRANTED) means the permission is absent; the rationale
        // dialog comes first only when the system says the user declined before.
        if(android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            // -1 is DialogInterface.BUTTON_POSITIVE; showConfirmDialog uses this
                            // listener for both buttons, so any other value is the cancel button
                            // and drops the request.
                            case -1:
                                ActivityCompat.requestPermissions(Audio531487.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio531487.this.pendingRequestType);
                                return;
                            default:
                                Audio531487.this.pendingRequestType = -1;
                                Audio531487.this.pendingTrackIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio531487.this.pendingRequestType = -1;
                        Audio531487.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            }

        } else {
            // Request type 3 maps to sound type 4, the value getSoundTypeLabel labels as alarm; 1
            // and 2 pass through unchanged. Example: requestType 3 for track 5 calls setAsSound(5,
            // 4).
            switch(requestType) {
                case 1:
                    this.setAsSound(trackIndex, 1);
                    break;
                case 2:
                    this.setAsSound(trackIndex, 2);
                    break;
                case 3:
                    this.setAsSound(trackIndex, 4);
            }

            this.pendingRequestType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, a non-live item and,
     * for ringtones only, telephony; the first failing check shows a toast. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the sound type, and reports back
     * by local broadcast.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if("mounted".equals(state)) {
            if(this.playlist != null) {
                AudioItem selectedItem = null;
                if(this.playlist.isValidIndex(trackIndex)) {
                    selectedItem = this.playlist.getItem(trackIndex);
                }

                if(selectedItem != null) {
                    // Live streams are refused, with the sound type named in the message.
                    if(selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeLabel(ringtoneType)}), Toast.LENGTH_LONG).show();
                    } else if(!this.hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        ringtoneIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        ringtoneIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeLabel(ringtoneType)}), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Maps sound type 1, 2 and 4 to the ringtone, notification and alarm labels; 3 and any other
     * value throw IllegalArgumentException, so callers pass the mapped sound type, not the request
     * type.
     */
    private String getSoundTypeLabel(int ringtoneType) {
        switch(ringtoneType) {
            case 1:
                return this.getString(R.string.ringtone);
            case 2:
                return this.getString(R.string.notification_sound);
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case 4:
                return this.getString(R.string.alarm_sound);
        }
    }

    /**
     * The share item is forced into the toolbar with its icon when shareMenuShown, else removed.
     * The refresh item is kept only when needRefreshAction and remembered in refreshMenuItem,
     * which startRefreshAnimation needs; a spinner requested earlier through refreshAnimating
     * starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(this.shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
                shareItem.setShowAsAction(2);
                if(shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.refreshAnimating) {
                this.startRefreshAnimation();
            }
        } else {
            // Clearing refreshMenuItem makes startRefreshAnimation fall back to setting
            // refreshAnimating.
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * is about to show. Example: ALL_TRACKS checks repeat_mode_all; any repeat mode other than
     * ONE_TRACK or ALL_TRACKS checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu;
        MenuItem subItem;
        if(item != null) {
            subMenu = item.getSubMenu();
            if(subMenu != null) {
                subItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if(item != null) {
            subMenu = item.getSubMenu();
            if(subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int mode = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case ONE_TRACK:
                        mode = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        mode = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                subItem = subMenu.findItem(mode);
                if(subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reads the mode from REPEAT_MODE in preferences, defaulting to OFF. Enum.valueOf throws
     * rather than returning null, so the playlist and service fallbacks below are reached only
     * when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if(repeatMode == null) {
            if(this.playlist != null) {
                return this.playlist.repeatMode;
            }

            if(this.audioService != null) {
                return this.audioService.getRepeatMode();
            }

            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if(shuffleMode == null) {
            if(this.playlist != null) {
                return this.playlist.shuffleMode;
            }

            if(this.audioService != null) {
                return this.audioService.getShuffleMode();
            }

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Holds the shuffle and repeat modes; mode 0 is MODE_PRIVATE. It is a different file from
     * getPreferences(0), which savePlaybackState and refreshList use for the scroll position and
     * player state.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.belrato.dangduttopreggaeskaoffline.AudioActivity", 0);
    }

    /**
     * Handles the options menu; cases that set result to true end there, and the rest also reach
     * super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        Intent shareIntent;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                result = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Refresh stores the scroll position and current track, then asks the playlist manager
            // to expand the playlist again; the new list arrives as PLAYLIST_EXPANDED.
            case R.id.refresh:
                result = true;
                this.savePlaybackState();
                this.expandPlaylist();
                String eventName = getEventName();
                String activityTitle = this.getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                result = true;
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat entries take effect only with a playlist loaded; without one the item goes on
            // to super.
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    result = true;
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    result = true;
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    result = true;
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            // Share text comes from the service when it has a prepared track: listening_to with
            // the now-playing text, unless that text is no_track, followed by the item's URI when
            // shareable. Otherwise the local current item is described by buildListeningText, and
            // with nothing at all the app name fills listening_to.
            case R.id.share:
                result = true;
                String nowPlaying = "";
                // Example: now-playing text "Song" and a shareable URI u give the listening_to
                // text for "Song", then a space and u; with no usable text the URI stands alone.
                if(this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlayingText = this.audioService.getNowPlayingText();
                    if(nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) {
                        nowPlaying = this.getString(R.string.listening_to, new Object[]{nowPlayingText});
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.hasShareableUri()) {
                        if(nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }

                        nowPlaying = nowPlaying + currentItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlaying = this.buildListeningText(this.playlist.getCurrentItem());
                }

                if(nowPlaying.length() == 0) {
                    nowPlaying = this.getString(R.string.listening_to, new Object[]{AppNameProvider.getAppName(this, this.appNameResId)});
                }

                shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
                this.startActivity(shareIntent);
                break;
            default:
                break;
        }

        if(!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Example: title "T", artist "A" and album "B" give "T (A, B)". If the item has a source, a
     * space and the URL are appended. With an empty title only the URL is used. A non-empty
     * result is wrapped in the listening_to string.
     */
    private String buildListeningText(AudioItem item) {
        String listeningTo = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                listeningTo = title;
                // Without an artist, the album leads and the year follows whatever came before.
                // Example: title "T" with only year "Y" gives "T (Y)"; title "T" with album "B"
                // and year "Y" gives "T (B, Y)".
                if(hasArtist || hasAlbum || hasYear) {
                    listeningTo = title + " (";
                    if(hasArtist) {
                        listeningTo = listeningTo + artist;
                        if(hasAlbum) {
                            listeningTo = listeningTo + ", " + album;
                        }

                        if(hasYear) {
                            listeningTo = listeningTo + ", " + year;
                        }
                    } else if(hasAlbum) {
                        listeningTo = listeningTo + album;
                        if(hasYear) {
                            listeningTo = listeningTo + ", " + year;
                        }
                    } else if(hasYear) {
                        listeningTo = listeningTo + year;
                    }

                    listeningTo = listeningTo + ")";
                }

                if(item.hasShareableUri()) {
                    if(listeningTo.length() > 0) {
                        listeningTo = listeningTo + " ";
                    }

                    listeningTo = listeningTo + item.uri;
                }
            } else {
                // With no title the URI is the whole text; when the URI is empty as well, the
                // method returns the empty string.
                title = item.uri;
                if(title != null && title.length() > 0) {
                    listeningTo = item.uri;
                }
            }
        }

        // An empty text is returned unwrapped so callers can test length() == 0 and substitute the
        // app name.
        return listeningTo.length() == 0 ? "" : this.getString(R.string.listening_to, new Object[]{listeningTo});
    }

    /**
     * Builds a track's long-press menu. The group id encodes the action (1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 track info) and the item id is the track index, which is
     * how onContextItemSelected recovers both. Nothing is added for an invalid index, and track
     * info only for a non-null item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if(this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            AudioItem item = this.playlist.getItem(trackIndex);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on devices with telephony, the same check setAsSound makes.
            if(this.ringtoneMenuEnabled && this.hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationMenuEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmMenuEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareMenuEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Dispatches on the group id set when the menu was built, with the item id as the track index.
     * Sound entries go through the write-settings and storage permission chain; cache entries act
     * on AudioCacheService directly when bound and otherwise through an intent to it; 14 to 18
     * control playback of that track.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if(trackIndex != -1) {
            Intent shareIntent;
            int groupId = item.getGroupId();
            AudioItem item1;
            switch(groupId) {
                case 1:
                    // When WRITE_SETTINGS isn't granted, the settings screen opens first and
                    // onActivityResult resumes with setSoundWithPermission.
                    if(this.ringtoneMenuEnabled) {
                        if(this.canWriteSettings()) {
                            this.setSoundWithPermission(1, trackIndex);
                        } else {
                            this.requestWriteSettingsPermission(1, trackIndex);
                        }

                        return true;
                    }
                    break;
                case 2:
                    if(this.notificationMenuEnabled) {
                        if(this.canWriteSettings()) {
                            this.setSoundWithPermission(2, trackIndex);
                        } else {
                            this.requestWriteSettingsPermission(2, trackIndex);
                        }

                        return true;
                    }
                    break;
                case 3:
                    if(this.alarmMenuEnabled) {
                        if(this.canWriteSettings()) {
                            this.setSoundWithPermission(3, trackIndex);
                        } else {
                            this.requestWriteSettingsPermission(3, trackIndex);
                        }

                        return true;
                    }
                    break;
                case 4:
                    if(this.shareMenuEnabled) {
                        shareIntent = null;
                        if(this.playlist != null) {
                            item1 = this.playlist.getItem(trackIndex);
                            if(item1 != null) {
                                String listeningTo = this.buildListeningText(item1);
                                if(listeningTo.length() == 0) {
                                    listeningTo = this.getString(R.string.listening_to, new Object[]{AppNameProvider.getAppName(this, this.appNameResId)});
                                }

                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", listeningTo);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(shareIntent != null) {
                            this.startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                // Track info shows progress dialog 3; its onPrepareDialog starts the fetch for
                // pendingTrackInfoItem, and showTrackInfo later swaps it for dialog 2.
                case 6:
                    if(this.playlist != null) {
                        item1 = this.playlist.getItem(trackIndex);
                        if(item1 != null) {
                            boolean isStream = item1.type.isLiveStream();
                            this.pendingTrackInfoItem = item1;
                            this.showDialog(3);
                        }
                    }

                    return true;
                // Download and play: only cacheable, non-live items qualify. The PendingIntent
                // handed over asks AudioService to PLAY this track and carries an intent to reload
                // the saved playlist.
                case 11:
                    if(this.playlist != null) {
                        item1 = this.playlist.getItem(trackIndex);
                        if(item1 != null && item1.isCacheable() && !item1.type.isLiveStream()) {
                            // A fresh request code keeps this PendingIntent distinct, since
                            // PendingIntents with equal intents and request codes are shared and
                            // keep their earlier extras.
                            int requestCode = IdGenerator.next();
                            PendingIntent pendingIntent = this.buildPendingIntent(item1, this.playlist, trackIndex, "com.belrato.dangduttopreggaeskaoffline.audio.action.PLAY", requestCode);
                            if(pendingIntent != null) {
                                if(this.audioCacheService != null) {
                                    this.audioCacheService.startDownload(item1.uri, false, true, pendingIntent);
                                } else {
                                    shareIntent = new Intent("com.belrato.dangduttopreggaeskaoffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    shareIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.FROM_URI", item1.uri);
                                    shareIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.AUTOPLAY", true);
                                    shareIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.AUTOPLAY_INTENT", pendingIntent);
                                    this.startService(shareIntent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            String eventName = getEventName();
                            String activityTitleAnalytics = this.getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;
                // Queues a download without auto-play, under the same cacheable, non-live rule.
                case 12:
                    if(this.playlist != null) {
                        item1 = this.playlist.getItem(trackIndex);
                        if(item1 != null && item1.isCacheable() && !item1.type.isLiveStream()) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.queueDownload(item1.uri);
                            } else {
                                shareIntent = new Intent("com.belrato.dangduttopreggaeskaoffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                shareIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.FROM_URI", item1.uri);
                                shareIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.AUTOPLAY", false);
                                this.startService(shareIntent);
                            }

                            return true;
                        }
                    }
                    break;
                // Cancelling acts only through the bound cache service.
                case 13:
                    if(this.playlist != null && this.audioCacheService != null) {
                        item1 = this.playlist.getItem(trackIndex);
                        if(item1 != null) {
                            this.audioCacheService.cancelDownload(item1.uri);
                            return true;
                        }
                    }
                    break;
                // Both group 14 and group 15 play the chosen track.
                case 14:
                case 15:
                    this.playTrack(trackIndex);
                    String eventName = getEventName();
                    String activityTitleAnalytics = this.getActivityTitleForAnalytics();
                    return true;
                // Pause and stop apply only when this track is the current one in the service's
                // playlist.
                case 16:
                    if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoStart(false);
                        shareIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(shareIntent);
                        return true;
                    }
                    break;
                case 17:
                    if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoStart(false);
                        shareIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(shareIntent);
                        return true;
                    }
                    break;
                // Resets the stored position to 0: a current track also seeks the player to 0, and
                // the cache entry's progress is zeroed when the cache service is bound. The list
                // is redrawn only when something changed and an adapter exists.
                case 18:
                    if(this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoStart(false);
                            this.audioService.seekTo(0);
                            if(this.audioCacheService != null) {
                                this.audioCacheService.setProgress2(this.playlist.getUri(trackIndex), 0);
                            }

                            changed = true;
                        } else if(this.audioCacheService != null) {
                            this.audioCacheService.setProgress2(this.playlist.getUri(trackIndex), 0);
                            changed = true;
                        }

                        if(changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                // Deletes the cached file through the bound service, or with a DELETE intent to it
                // otherwise.
                case 19:
                    if(this.playlist != null) {
                        item1 = this.playlist.getItem(trackIndex);
                        if(item1 != null) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(item1.uri);
                            } else {
                                shareIntent = new Intent("com.belrato.dangduttopreggaeskaoffline.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                shareIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.FROM_URI", item1.uri);
                                this.startService(shareIntent);
                            }

                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            // Cases that break out without acting also land here, so the click is consumed rather
            // than passed to super.
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Builds the PendingIntent fired when a download finishes: it targets AudioService with the
     * given action, track index, player type 0, playlist id, the manager's action prefix and the
     * title when present. It embeds a second PendingIntent that makes the playlist manager load
     * Audio531487_playlist.json, under its own request code. Flags 0 return an existing matching
     * PendingIntent unchanged.
     */
    private PendingIntent buildPendingIntent(AudioItem item, Playlist pl, int trackIndex, String action, int requestCode) {
        String title = item.title;
        Intent resultIntent = new Intent(action, null, this, AudioService.class);
        resultIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.TRACK_INDEX", trackIndex);
        resultIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE", 0);
        if(pl != null) {
            resultIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYLIST_ID", pl.id);
        }

        resultIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio531487_PlaylistManager.getActionPrefix());
        if(title != null && !title.isEmpty()) {
            resultIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.TITLE", title);
        }

        Intent intent = Audio531487_PlaylistManager.createLoadIntent(this, "Audio531487_playlist.json");
        resultIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), intent, 0));
        return PendingIntent.getService(this, requestCode, resultIntent, 0);
    }

    /**
     * Counts the device as having telephony unless TelephonyManager reports PHONE_TYPE_NONE (0); a
     * null TelephonyManager also counts as having it.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)this.getSystemService("phone");
        return tm == null || tm.getPhoneType() != 0;
    }

    /**
     * Explains the need, then opens the system screen for this package's WRITE_SETTINGS grant with
     * request code 50. The pending fields survive the round trip; onActivityResult checks the
     * grant again and continues with the storage permission step.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.belrato.dangduttopreggaeskaoffline"));
                        Audio531487.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio531487.this.pendingRequestType = -1;
                        Audio531487.this.pendingTrackIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio531487.this.pendingRequestType = -1;
                Audio531487.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Below API 23 there is no runtime grant for writing settings, so the check passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23?Settings.System.canWrite(this):true;
    }

    /**
     * Request codes 1 to 3 are the requestType values from setSoundWithPermission; a grant runs
     * setAsSound on the pending track with the mapped sound type, 3 becoming 4. A denial or an
     * empty result does nothing. The pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the settings screen, a grant re-enters setSoundWithPermission with the
        // saved request, which may now prompt for storage; without the grant the request is
        // dropped.
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingRequestType != -1 && this.pendingTrackIndex != -1) {
                    this.setSoundWithPermission(this.pendingRequestType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * One listener serves OK and Cancel and tells them apart by its which value; the cancel
     * listener covers dismissal by back press or an outside touch.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(text).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if(text != null && text.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }

    }

    /**
     * Stores in the activity's own preferences the first fully visible row, and the playlist's
     * player state and current track. The layout manager reports -1 when no row is fully visible,
     * which is stored as 0; refreshList scrolls back to listIndex.
     */
    private void savePlaybackState() {
        if(this.layoutManager != null) {
            int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }

            SharedPreferences settings = this.getPreferences(0);
            if(settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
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
     * Gate for most UI updates: true only when the service exists and its playlist isSameAs this
     * screen's playlist. Broadcasts, the seek bar and prev/next behave differently when it is
     * false.
     */
    private boolean isServicePlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Resolves the cache file name to a path through the cache service; false when the service
     * isn't bound or the name is null or empty.
     */
    private boolean cachedFileExists(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getFilePath(path)).exists();
    }

    // Points the service at the newly loaded playlist, keeping the current track when both lists match.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(this.audioService != null && newPlaylist != null) {
            Playlist currentList = this.audioService.getPlaylist();
            if(currentList != null) {
                Playlist.checkState();
                // When the service's list differs from the new one and isn't the same playlist,
                // the service keeps its list and the method returns before setPlaylist.
                if(!currentList.isEqualTo((Object)this.playlist)) {
                    if(!currentList.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's own index is kept if that entry is the track the service has
                    // current; otherwise the current item is looked up in the new list by item,
                    // then by URI. Example: the service list's index 2 points to X while the
                    // service plays Y, so newIndex becomes Y's position in newPlaylist, or -1 if
                    // absent.
                    int newIndex = currentList.getCurrentIndex();
                    if(newIndex == -1 || !AudioItem.isSameTrack(currentList.getItem(newIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            newIndex = newPlaylist.indexOf(currentItem);
                            if(newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }

                    // An unmatched index of -1 leaves the new list's current index as it was.
                    if(newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // The new list takes over the service's playback state.
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }

            // Also reached when the service had no playlist, which then receives the new one.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Sets up views and the playlist. State from a previous instance is restored first; then an
     * expandable playlist is requested from the playlist manager, whose result comes back by
     * broadcast, or a fixed one is built at once from resource arrays. Services are bound later,
     * in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio531487_activity_title);
        // The transport bar is inflated from a ViewStub; setInflatedId(-1), View.NO_ID, leaves the
        // inflated view with the id from its own layout.
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if(inflated == null) {
                stub.setVisibility(View.GONE);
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

        ImageButton button = (ImageButton)this.findViewById(R.id.prev);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.next);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(button != null) {
            button.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // Row changes don't alter the RecyclerView's own size, so setHasFixedSize lets adapter
        // updates avoid resizing it.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.appNameResId == -1) {
            this.appNameResId = AppNameProvider.getAppNameResId(this);
        }

        // trackInfoPending is true when the info dialog was up or a fetch was in progress; it
        // switches the playlist load below to a max age of 0.
        boolean trackInfoPending = false;
        if(savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = this.getIntent();
        if(intent != null) {
            // AutoPlayTrack is read only on a fresh start, so recreation after rotation doesn't
            // replay it.
            this.autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // autoPlayPending stays false on recreation and when launched from the notification.
        this.autoPlayPending = savedInstanceState == null && !fromNotification;
        // If the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist, and the spinner shows while it expands.
        if(!Audio531487_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio531487_track_types, R.array.Audio531487_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours (24 × 60 × 60 × 1000), the max age passed with the load
                // request; 0 is passed instead while the track info dialog was open or being
                // fetched.
                long maxAgeMillis = 86400000L;
                if(this.showingTrackInfo || trackInfoPending) {
                    maxAgeMillis = 0L;
                }

                this.loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable playlist is built synchronously from the track resource arrays
                // with the stored modes and shown right away.
                Playlist.PlaylistExpander base = new Playlist.PlaylistExpander(this);
                base.path = "Audio531487/playlist_972270_855081_531487";
                Playlist.PlaylistExpander expander = base.withResources(this, R.array.Audio531487_track_files, R.array.Audio531487_track_titles, R.array.Audio531487_track_descriptions, R.array.Audio531487_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshList();
            }
        } else {
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio531487_track_types, R.array.Audio531487_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if(Audio531487_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager)this.getSystemService("window");
        Display display = windowManager.getDefaultDisplay();
        if(display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 makes applyColorTheme take the toolbar theme's text color until onToolbarSwatchReady
        // supplies one.
        this.applyColorTheme(-1);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
     * to Audio531487_playlist.json afterwards. A template playlist with path and modes is handed
     * over through setCurrentPlaylist before the intent starts; the finished list arrives as
     * PLAYLIST_EXPANDED, and the refresh spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.belrato.dangduttopreggaeskaoffline.Audio531487.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio531487_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio531487/playlist_972270_855081_531487";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio531487_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio531487_track_files);
        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio531487_track_titles);
        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio531487_track_descriptions);
        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio531487_track_types);
        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME", "Audio531487_playlist.json");
        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Requests the saved playlist from Audio531487_playlist.json with maxAgeMillis; the answer is
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.belrato.dangduttopreggaeskaoffline.Audio531487.PlaylistManager.action.LOAD", null, this, Audio531487_PlaylistManager.class);
        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME", "Audio531487_playlist.json");
        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Binds the current playlist to the RecyclerView, creating the adapter on the first call, and
     * scrolls to the row saved by savePlaybackState. It is also the second half of the auto-play
     * handshake with onServiceConnected.
     */
    private void refreshList() {
        if(this.recyclerView != null) {
            if(this.recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio531487);
                this.recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter item = (PlaylistAdapter)this.recyclerView.getAdapter();
                if(item != null) {
                    item.setPlaylist(this.playlist);
                }
            }

            SharedPreferences settings = this.getPreferences(0);
            if(settings != null) {
                int index = settings.getInt("listIndex", 0);
                if(this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(index);
                }
            }

            if(this.playlist != null && this.audioService != null) {
                // Auto-play starts only when the service is stopped, or is paused on a different
                // playlist. The requested track is consumed even when it is not played.
                if(this.autoPlayTrack >= 0) {
                    boolean item1 = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !item1) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else {
                    // With nothing pending the method returns early and leaves autoPlayPending
                    // untouched.
                    if(!this.autoPlayPending) {
                        return;
                    }

                    boolean item2 = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !item2) {
                        this.playTrack(0);
                    }
                }

                this.autoPlayPending = false;
            }
        }

    }

    /**
     * Marks trackIndex as current; then, if the adapter has an item there and the service is
     * known, gives the service this playlist and sends a PLAY intent for that index. Without a
     * service nothing is sent, though the index is still set.
     */
    private void playTrack(int trackIndex) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null) {
            item = (AudioItem)adapter.getItem(trackIndex);
        }

        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoStart(false);
            Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            serviceIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.TRACK_INDEX", trackIndex);
            this.startService(serviceIntent);
            // Dropping the cached title view makes refreshPlaybackUi look it up again and, since
            // trackTitleView is null, replace the title with the service's now-playing text.
            this.trackTitleView = null;
            // If not bound yet, the same intent is used to bind; refreshPlaybackUi then runs from
            // onServiceConnected.
            if(!this.serviceBound) {
                this.serviceStarting = true;
                this.bindService(serviceIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshPlaybackUi();
            }

        }
    }

    /**
     * Hands the current playlist to the manager through its static slot, then asks it to write
     * Audio531487_playlist.json; the manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.belrato.dangduttopreggaeskaoffline.Audio531487.PlaylistManager.action.SAVE", null, this, Audio531487_PlaylistManager.class);
        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME", "Audio531487_playlist.json");
        Audio531487_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Replaces the refresh item with a progress view. If the menu isn't built yet,
     * refreshAnimating is set instead and onCreateOptionsMenu calls back here.
     */
    private void startRefreshAnimation() {
        this.refreshAnimating = false;
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_action_progress);
        } else {
            this.refreshAnimating = true;
        }

    }

    /**
     * Restores the refresh icon and clears any deferred spinner request.
     */
    private void stopRefreshAnimation() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }

        this.refreshAnimating = false;
    }

    /**
     * Saves the scroll and track position each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainedForConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Stores what onCreate restores: the pending info item, dialog flag and fields, the dialog's
     * scroll offset read from its ScrollView, the refresh and expandable flags, and the title
     * text.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if(this.pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", this.lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds AudioService and AudioCacheService and registers the three local receivers; onStop
     * undoes each step, so they are active only while the screen is started. serviceStarting
     * guards against binding again while a bind is pending. refreshPlaybackUi runs right away with
     * whatever service is known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if(!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            Intent intent = new Intent("com.belrato.dangduttopreggaeskaoffline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            // The cache binding shares the playback binding's guard, so both are requested
            // together.
            this.bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        if(this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.belrato.dangduttopreggaeskaoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.belrato.dangduttopreggaeskaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belrato.dangduttopreggaeskaoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.belrato.dangduttopreggaeskaoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.belrato.dangduttopreggaeskaoffline.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Audio531487.AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if(this.setRingtoneReceiver == null) {
            filter = new IntentFilter("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new Audio531487.SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if(this.playlistManagerReceiver == null) {
            filter = new IntentFilter("com.belrato.dangduttopreggaeskaoffline.Audio531487.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belrato.dangduttopreggaeskaoffline.Audio531487.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belrato.dangduttopreggaeskaoffline.Audio531487.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belrato.dangduttopreggaeskaoffline.Audio531487.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belrato.dangduttopreggaeskaoffline.Audio531487.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new Audio531487.PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        this.refreshPlaybackUi();
    }

    /**
     * Redraws the transport bar from the service. With the service on this playlist and prepared,
     * it sets the seek range to the duration, the position and both time labels, and starts
     * progressUpdater if playing; dragging the bar then seeks. Otherwise the controls reset to
     * 0:00, the title to no_track and the blink stops.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(this.audioService != null && this.isServicePlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if(this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title becomes the now-playing text only if no title view was cached, no
                    // title was set or it reads no_track, so a title set by a broadcast isn't
                    // overwritten.
                    if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int streamPosition = this.audioService.getPosition();
                    if(streamPosition != -1) {
                        this.seekBar.setProgress(streamPosition);
                        this.setCurrentTime(TimeFormatter.format(streamPosition));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    int streamDuration = this.audioService.getDuration();
                    String durationString;
                    if(streamDuration != -1) {
                        durationString = TimeFormatter.format(streamDuration);
                    } else {
                        durationString = "0:00";
                    }

                    this.setTotalTime(durationString);
                    if(this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser && Audio531487.this.audioService != null) {
                            if(Audio531487.this.isServicePlayingPlaylist()) {
                                // A drag updates the label whenever the service exists, but seeks
                                // only while the service plays this playlist.
                                Audio531487.this.audioService.seekTo(progress);
                            }

                            Audio531487.this.setCurrentTime(TimeFormatter.format(progress));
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
     * Stops the blinker and forces the label visible, since a tick may have left it hidden.
     * Skipped when the label was never looked up.
     */
    private void stopBlink() {
        if(this.blinker != null) {
            if(this.currentTimeView != null) {
                this.blinker.stop();
                this.currentTimeView.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels
     * CacheSyncTask, unbinds both services if a bind was requested, unregisters the receivers and
     * drops cached views so the next onStart finds them again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(this.playlistExpandable && !Audio531487_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // A bind still pending needs an unbind too, so serviceStarting counts as well as
        // serviceBound.
        boolean bindRequested = this.serviceBound || this.serviceStarting;
        if(bindRequested) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        if(this.cacheBound || bindRequested) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if(this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * Cancels a running metadata fetch and drops the service reference as the screen goes away.
     */
    @Override
    protected void onDestroy() {
        if(this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }

        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * On return to a stopped screen with an expandable playlist, resumes the manager's last
     * action: EXPANDED expands again, SAVED reloads with the 24-hour max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio531487_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }

        }
    }

    /**
     * Colors the transport bar with the toolbar swatch and retints the controls with the body text
     * color; -1 means no color, so the background is left alone and applyColorTheme falls back to
     * the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor) {
        if(backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if(controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyColorTheme(bodyTextColor);
    }

    /**
     * lastHtml holds the last stream URL that gave no status page. It survives rotation through
     * the saved bundle.
     */
    private boolean isNewMetadata(String url) {
        return url != null && !url.equals(this.lastHtml);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Dialog 2 is the track info view and dialog 3 the indeterminate progress shown while
     * fetching. Both are managed dialogs, filled or started in onPrepareDialog each time they are
     * shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = (new android.support.v7.app.AlertDialog.Builder(this)).setCancelable(true).setView(this.trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio531487.this.showingTrackInfo = false;
                    }
                });
                // Closing either way clears showingTrackInfo, so onSaveInstanceState stores the
                // dialog as closed.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio531487.this.showingTrackInfo = false;
                    }
                });
                return builder.create();
            case 3:
                ProgressDialog dialog1 = new ProgressDialog(this);
                dialog1.setMessage(this.getString(R.string.getting_track_info));
                dialog1.setIndeterminate(true);
                dialog1.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling drops the fetch and removes dialog 3, so the next request
                        // creates it afresh.
                        if(Audio531487.this.metadataTask != null) {
                            Audio531487.this.metadataTask.cancel(true);
                            Audio531487.this.metadataTask = null;
                            Audio531487.this.pendingTrackInfoItem = null;
                            Audio531487.this.removeDialog(3);
                        }

                    }
                });
                return dialog1;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For dialog 2, fills the title and shows each of artist, album, year, stream status and
     * description only when its text is non-empty, hiding heading, divider and text otherwise. For
     * dialog 3, starts the fetch for pendingTrackInfoItem; showTrackInfo receives the result.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleView != null) {
                    String artistHeading = null;
                    if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        artistHeading = this.trackInfoTitle;
                    } else {
                        // An empty or null title shows the track_has_no_title string.
                        artistHeading = this.getString(R.string.track_has_no_title);
                    }

                    titleView.setText(artistHeading);
                }

                View artistHeading1 = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(artistHeading1 != null) {
                        artistHeading1.setVisibility(View.VISIBLE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if(artistView != null) {
                        artistView.setText(this.trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading1 != null) {
                        artistHeading1.setVisibility(View.GONE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if(artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                artistHeading1 = this.trackInfoView.findViewById(R.id.album_heading);
                artistLine = this.trackInfoView.findViewById(R.id.album_line);
                artistView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(artistHeading1 != null) {
                        artistHeading1.setVisibility(View.VISIBLE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if(artistView != null) {
                        artistView.setText(this.trackInfoAlbum);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading1 != null) {
                        artistHeading1.setVisibility(View.GONE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if(artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                artistHeading1 = this.trackInfoView.findViewById(R.id.year_heading);
                artistLine = this.trackInfoView.findViewById(R.id.year_line);
                artistView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(artistHeading1 != null) {
                        artistHeading1.setVisibility(View.VISIBLE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if(artistView != null) {
                        artistView.setText(this.trackInfoYear);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading1 != null) {
                        artistHeading1.setVisibility(View.GONE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if(artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                artistHeading1 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                artistLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                artistView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(artistHeading1 != null) {
                        artistHeading1.setVisibility(View.VISIBLE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if(artistView != null) {
                        artistView.setText(this.trackInfoShoutcast);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading1 != null) {
                        artistHeading1.setVisibility(View.GONE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if(artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                artistHeading1 = this.trackInfoView.findViewById(R.id.description_heading);
                artistLine = this.trackInfoView.findViewById(R.id.description_line);
                artistView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(artistHeading1 != null) {
                        artistHeading1.setVisibility(View.VISIBLE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if(artistView != null) {
                        artistView.setText(this.trackInfoDescription);
                        artistView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the description is laid out;
                        // ScrollView clamps scrollTo to the current content height.
                        final ScrollView trackInfoScrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(trackInfoScrollView != null) {
                            trackInfoScrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    trackInfoScrollView.scrollTo(0, Audio531487.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(artistHeading1 != null) {
                        artistHeading1.setVisibility(View.GONE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if(artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            final AudioItem pendingItem = this.pendingTrackInfoItem;
            if(pendingItem != null) {
                if(pendingItem.type.isLiveStream()) {
                    // Live streams fetch status only for a URL that isNewMetadata accepts;
                    // otherwise the dialog goes straight to showTrackInfo with empty metadata.
                    if(this.isNewMetadata(pendingItem.uri)) {
                        this.pendingTrackInfoItem = pendingItem;
                        MetadataTask.DownloadListener callback = new Audio531487DownloadListener(this, pendingItem);
                        MetadataTask streamTask = new MetadataTask(callback);
                        this.metadataTask = streamTask;
                        streamTask.execute(new String[]{pendingItem.uri});
                    } else {
                        this.showTrackInfo(pendingItem, TrackMetadata.empty());
                    }
                } else {
                    this.pendingTrackInfoItem = pendingItem;
                    TrackInfoCallback callback1 = new Audio531487TrackInfoCallback(this, pendingItem);
                    // Asset items read their metadata from an AssetFileDescriptor. Any other item
                    // goes through StreamInfoTask by URL.
                    if(pendingItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback1);
                        this.metadataTask = assetTask;

                        try {
                            String path = pendingItem.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Asset paths are relative to the playlist folder. Example: folder
                            // "music" and uri "a.mp3" open "music/a.mp3"; a null or empty folder
                            // leaves the uri as is.
                            if(folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }

                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.metadataTask = null;
                            this.pendingTrackInfoItem = null;
                            if(this.handler != null) {
                                this.handler.post(new Audio531487ShowInfoRunnable(this, pendingItem));
                            }
                        }
                    } else {
                        StreamInfoTask urlTask = new StreamInfoTask(callback1);
                        this.metadataTask = urlTask;
                        urlTask.execute(new String[]{pendingItem.uri});
                    }
                }
            } else if(this.handler != null) {
                // With no pending item there is nothing to fetch, so the empty progress dialog is
                // dismissed on the next loop and an error toast is shown.
                this.handler.post(new Audio531487ErrorToastRunnable(this));
            }
        }

    }

    /**
     * Receives fetched metadata, clears the fetch state and, on the handler, swaps progress dialog
     * 3 for info dialog 2. Stream metadata extends the title with the song title and builds a
     * status block; artist, album and year are left empty and the description comes from the item.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata result) {
        this.metadataTask = null;
        this.pendingTrackInfoItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio531487.this.removeDialog(3);
                    String shoutcast;
                    // result is compared by reference with TrackMetadata.empty(). Example: item
                    // title "Radio" and song title "Tune" give "Radio", two line separators, then
                    // "Tune"; an empty song title leaves just "Radio".
                    if(result != null && result != TrackMetadata.empty()) {
                        String line = System.getProperty("line.separator");
                        Audio531487.this.trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + line + line + result.getSongTitle() : item.title;
                        // Status lines: online when result.status is non-zero, then current and
                        // unique listeners, peak, max and bitrate, joined by the line separator.
                        shoutcast = Audio531487.this.getString(result.status != 0?R.string.metadata_status_online:R.string.metadata_status_offline) + line + Audio531487.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)}) + line + Audio531487.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(result.peakListeners)}) + line + Audio531487.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(result.maxListeners)}) + line + Audio531487.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(result.bitrate)});
                    } else {
                        Audio531487.this.trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    Audio531487.this.trackInfoShoutcast = shoutcast;
                    Audio531487.this.trackInfoArtist = "";
                    Audio531487.this.trackInfoAlbum = "";
                    Audio531487.this.trackInfoYear = "";
                    Audio531487.this.trackInfoDescription = item.description;
                    Audio531487.this.trackInfoScrollY = 0;
                    Audio531487.this.showingTrackInfo = true;
                    Audio531487.this.showDialog(2);
                    Audio531487.this.isNewMetadata(item.uri);
                }
            });
        }

    }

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
     * Receives the playlist manager's results. LOADED and EXPANDED replace the screen's playlist
     * with the manager's current one, reapply the stored modes and sync the service; NOT_LOADED
     * falls back to expanding; an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean syncService = true;
            if("com.belrato.dangduttopreggaeskaoffline.Audio531487.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service is updated only when it has
                // no playlist or its playlist matches the old local one. Example: the service is
                // playing another screen's list, so it is left alone.
                if(Audio531487.this.audioService == null || Audio531487.this.audioService.getPlaylist() != null && !Audio531487.this.audioService.getPlaylist().isSameAs(Audio531487.this.playlist)) {
                    syncService = false;
                }

                Playlist.RepeatMode repeatMode = Audio531487.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio531487.this.getShuffleMode();
                Playlist newPlaylist = Audio531487_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    Audio531487.this.playlist = newPlaylist;
                    // Stored preference modes override whatever the loaded playlist carried.
                    Audio531487.this.playlist.repeatMode = repeatMode;
                    Audio531487.this.playlist.shuffleMode = shuffleMode;
                    Audio531487.this.syncServicePlaylist(Audio531487.this.playlist);
                    Audio531487.this.refreshList();
                    Audio531487.this.updateShuffleIndicator(Audio531487.this.getShuffleMode());
                    Audio531487.this.updateRepeatIndicator(Audio531487.this.getRepeatMode());
                    // Writes the adopted list, with those modes, back to
                    // Audio531487_playlist.json.
                    Audio531487.this.savePlaylist();
                    if(syncService) {
                        Audio531487.this.audioService.setPlaylist(Audio531487.this.playlist);
                        Audio531487.this.audioService.startPosition = 0;
                    }

                    Audio531487.this.refreshPlaybackUi();
                    if(Audio531487.this.audioService != null && Audio531487.this.isServicePlayingPlaylist() && Audio531487.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio531487.this.blinker != null) {
                        Audio531487.this.blinker.start();
                    }
                }
                return;
            }

            if("com.belrato.dangduttopreggaeskaoffline.Audio531487.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio531487.this.expandPlaylist();
                return;
            }

            if("com.belrato.dangduttopreggaeskaoffline.Audio531487.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as LOADED except there is no save, which the expand request already asked
                // for, and the spinner stops even when no playlist came back.
                if(Audio531487.this.audioService == null || Audio531487.this.audioService.getPlaylist() != null && !Audio531487.this.audioService.getPlaylist().isSameAs(Audio531487.this.playlist)) {
                    syncService = false;
                }

                Playlist.RepeatMode repeatMode = Audio531487.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio531487.this.getShuffleMode();
                Playlist newPlaylist = Audio531487_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    Audio531487.this.playlist = newPlaylist;
                    Audio531487.this.playlist.repeatMode = repeatMode;
                    Audio531487.this.playlist.shuffleMode = shuffleMode;
                    Audio531487.this.syncServicePlaylist(Audio531487.this.playlist);
                    Audio531487.this.refreshList();
                    Audio531487.this.updateShuffleIndicator(Audio531487.this.getShuffleMode());
                    Audio531487.this.updateRepeatIndicator(Audio531487.this.getRepeatMode());
                    if(syncService) {
                        Audio531487.this.audioService.setPlaylist(Audio531487.this.playlist);
                        Audio531487.this.audioService.startPosition = 0;
                    }
                }

                Audio531487.this.stopRefreshAnimation();
                return;
            }

            // Only ERROR is acted on here: ERROR_EXPANDING stops the spinner, while load and save
            // errors are ignored. PlaylistStatus.valueOf throws on an unknown name.
            if(!"com.belrato.dangduttopreggaeskaoffline.Audio531487.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.belrato.dangduttopreggaeskaoffline.Audio531487.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.STATUS");
                if(statusExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch(status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio531487.this.stopRefreshAnimation();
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
     * Mirrors AudioService broadcasts into the transport bar, but only while the service plays
     * this screen's playlist; other broadcasts are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Audio531487.this.isServicePlayingPlaylist()) {
                if("com.belrato.dangduttopreggaeskaoffline.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.extra.STATE");
                    int playerType = intent.getIntExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE", 0);
                    // STATE carries a PlaybackState name; valueOf throws when it is null or
                    // unknown.
                    switch(AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows pause at once and resets the position and label to zero.
                        case Preparing:
                            if(Audio531487.this.audioService != null) {
                                Audio531487.this.setTrackTitle(Audio531487.this.audioService.getNowPlayingText());
                            }

                            Audio531487.this.updatePlayPauseButtons(true);
                            Audio531487.this.stopBlink();
                            if(Audio531487.this.seekBar != null) {
                                Audio531487.this.seekBar.setProgress(0);
                            }

                            Audio531487.this.setCurrentTime("0:00");
                            break;
                        // Playing goes through refreshPlaybackUi, which sets the duration and
                        // restarts progressUpdater.
                        case Playing:
                            Audio531487.this.refreshPlaybackUi();
                            Audio531487.this.updatePlayPauseButtons(true);
                            Audio531487.this.stopBlink();
                            break;
                        // Paused blinks the time label; progressUpdater stops on its own because
                        // isPlaying is now false.
                        case Paused:
                            Audio531487.this.updatePlayPauseButtons(false);
                            if(Audio531487.this.blinker != null) {
                                Audio531487.this.blinker.start();
                            }
                            break;
                        // Stopped resets the bar and blanks the title unless it already reads
                        // no_track.
                        case Stopped:
                            if(Audio531487.this.seekBar == null) {
                                Audio531487.this.seekBar = (SeekBar)Audio531487.this.findViewById(R.id.seekbar);
                            }

                            if(Audio531487.this.seekBar != null) {
                                Audio531487.this.seekBar.setProgress(0);
                            }

                            Audio531487.this.setCurrentTime("0:00");
                            Audio531487.this.updatePlayPauseButtons(false);
                            Audio531487.this.stopBlink();
                            if(Audio531487.this.statusText != null && !Audio531487.this.statusText.equals(Audio531487.this.getString(R.string.no_track))) {
                                Audio531487.this.setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }

                    // Rows are redrawn after any state change so the list reflects the new state.
                    RecyclerView.Adapter item = Audio531487.this.recyclerView.getAdapter();
                    if(item != null) {
                        item.notifyDataSetChanged();
                    }

                } else if("com.belrato.dangduttopreggaeskaoffline.broadcast.POSITION_CHANGED".equals(action)) {
                    if(Audio531487.this.seekBar != null) {
                        int position = intent.getIntExtra("com.belrato.dangduttopreggaeskaoffline.extra.SEEK_POSITION", 0);
                        Audio531487.this.seekBar.setProgress(position);
                        Audio531487.this.setCurrentTime(TimeFormatter.format(position));
                    }

                } else if("com.belrato.dangduttopreggaeskaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes no_track. Text arriving while stopped is blanked unless
                    // the title reads no_track, matching the Stopped handling.
                    String nowPlayingText = intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.extra.NOW_PLAYING_TEXT");
                    if(nowPlayingText != null && nowPlayingText.length() != 0) {
                        if(Audio531487.this.audioService != null && Audio531487.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio531487.this.statusText != null && !Audio531487.this.statusText.equals(Audio531487.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = Audio531487.this.getString(R.string.no_track);
                    }

                    Audio531487.this.setTrackTitle(nowPlayingText);
                } else if(!"com.belrato.dangduttopreggaeskaoffline.broadcast.TRACK_CHANGED".equals(action) && "com.belrato.dangduttopreggaeskaoffline.broadcast.ERROR".equals(action)) {
                    // An error message with text replaces the title.
                    String errorMessage = intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.extra.ERROR_MESSAGE");
                    if(errorMessage != null) {
                        Audio531487.this.setTrackTitle(errorMessage);
                    }
                }

            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        Audio531487 activity;

        /**
         * Runs on a background thread once cacheConnection connects and reads the playlist and
         * services through activity. Without the playback service only saved and downloaded flags
         * are checked; with it, playing states are corrected too. The loop checks isCancelled per
         * item, so the cancel in onStop ends it early.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if(playlist != null && activity.audioCacheService != null) {
                boolean storageAvailable = "mounted".equals(Environment.getExternalStorageState());
                boolean networkAvailable = NetworkUtils.isOnline();
                if(activity.audioService != null) {
                    boolean servicePlaying = playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = servicePlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if(item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if(activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A saved entry whose file is gone, or whose storage isn't
                                // mounted, loses its saved flag. A DOWNLOADED entry not yet saved
                                // becomes saved when its file exists, else falls back to NONE.
                                if(cacheItem.saved) {
                                    if(!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setSaved(url, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setSaved(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are queued again while online, for cacheable
                                // non-live items.
                                if(networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if(item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!servicePlaying || !isCurrent)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item takes the player's state: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state it is left
                            // unchanged.
                            if(servicePlaying && isCurrent) {
                                CacheItem.CacheState newState;
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if(!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                activity.audioCacheService.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service only storage is reconciled, using the saved and
                    // DOWNLOADED rules above.
                    int count = playlist.size();
                    changed = false;
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if(item != null) {
                            String url = item.uri;
                            if(activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if(cacheItem.saved) {
                                    if(storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setSaved(url, false);
                                } else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if(storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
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
            } else if(activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // The result tells onPostExecute whether rows need redrawing.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws the list only if something changed and the task
         * wasn't cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if(!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
