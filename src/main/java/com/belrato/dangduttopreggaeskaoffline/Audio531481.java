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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the playlist rows. mPlaylist is the list shown on screen, and
 * isCurrentPlaylistPlaying decides whether the service's playlist is that same list, which gates
 * most UI updates below.
 */
public class Audio531481 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Mirrors the audio service's local broadcasts into the control bar and the list. It is
     * registered in onStart and unregistered in onStop, so no broadcast reaches it while the
     * activity is stopped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every broadcast is dropped when the service is unbound, mPlaylist is null, or the
            // service holds another playlist, so playback started from elsewhere never moves this
            // seek bar or title.
            if (!isCurrentPlaylistPlaying())
            {
                return;
            }
            if ("com.belrato.dangduttopreggaeskaoffline.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.extra.STATE");
                intent.getIntExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for a state name that matches no
                // constant and NullPointerException when the STATE extra is missing, so the sender
                // must always include a valid name.
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                // A new track is starting: the title comes from the service, the pause button is
                // shown ahead of actual playback, and the seek bar and time are zeroed until the
                // first position update arrives.
                case Preparing:
                    if (mAudioService != null)
                    {
                        setTrackTitle(mAudioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopTitleBlink();
                    if (mSeekBar != null)
                    {
                        mSeekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                // On stop the title is blanked unless it already reads no_track; mStatusText holds
                // whatever setTrackTitle last wrote, so it is the value compared here.
                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopTitleBlink();
                    if (mStatusText != null && !mStatusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                    break;
                // refreshPlayerUi reads duration and position from the service and starts the
                // one-second progress polling, so no seek values are needed from the broadcast
                // itself.
                case Playing:
                    refreshPlayerUi();
                    updatePlayPauseButtons(true);
                    stopTitleBlink();
                    break;
                // A paused track keeps the pause icon hidden and starts blinking the current time
                // view through the blinker.
                case Paused:
                    updatePlayPauseButtons(false);
                    startTitleBlink();
                    break;
                default:
                    break;
                }
                // Refresh the playing indicator in the list:
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.belrato.dangduttopreggaeskaoffline.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates only matter once the seek bar has been looked up; the position
                // uses the same units as the seek bar maximum, which refreshPlayerUi takes from
                // getDuration.
                if (mSeekBar != null)
                {
                    int pos = intent.getIntExtra("com.belrato.dangduttopreggaeskaoffline.extra.SEEK_POSITION", 0);
                    mSeekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            }
            else if ("com.belrato.dangduttopreggaeskaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String status = intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.extra.NOW_PLAYING_TEXT");
                // Missing or empty text becomes the no_track string. Non-empty text while the
                // service is stopped is blanked, unless the title already reads no_track. Example:
                // stopped, title "Song A", broadcast "Song A" gives status "" and an empty title.
                if (status == null || status.length() == 0)
                {
                    status = getString(R.string.no_track);
                }
                else if (mAudioService != null && mAudioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                {
                    if (mStatusText != null && !mStatusText.equals(getString(R.string.no_track)))
                    {
                        status = "";
                    }
                }
                setTrackTitle(status);
            }
            else if ("com.belrato.dangduttopreggaeskaoffline.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.belrato.dangduttopreggaeskaoffline.broadcast.ERROR".equals(action))
            {
                // A null error message leaves the previous title in place; any other message
                // replaces the title text.
                String status = intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.extra.ERROR_MESSAGE");
                if (status != null)
                {
                    setTrackTitle(status);
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's entries with the playlist: saved flags
     * against files on disk, queued downloads, and stale playing states. It is started once per
     * cache connection and cancelled in onStop; the activity field must be set before execute, and
     * onPostExecute redraws the list only when something changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by mCacheConnection just before execute; doInBackground reads mPlaylist,
         * mCacheService and mAudioService straight through it on the worker thread.
         */
        Audio531481 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.mPlaylist;
            boolean changed = false;
            if (playlist != null && activity.mCacheService != null)
            {
                // Storage state is read once per pass, so a card mounted or removed while the loop
                // runs is not seen until the next pass.
                boolean storageReady = "mounted".equals(Environment.getExternalStorageState());
                boolean connected = NetworkUtils.isOnline();
                // With the audio service bound the pass also writes playback states for the
                // current track; without it only the saved and DOWNLOADED reconciliation runs.
                if (activity.mAudioService != null)
                {
                    // When the service is on another playlist, currentItem becomes
                    // AudioItem.empty(), so the current-item checks below compare against the
                    // empty item instead of a real track.
                    boolean currentItemIsInPlaylist = playlist.isSameAs(activity.mAudioService.getPlaylist());
                    AudioItem currentItem = currentItemIsInPlaylist ? activity.mAudioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    // The loop stops at the first check after cancellation; changes already
                    // written stay in the cache service and changed still reports them.
                    for (int i = 0; i < size && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            // Only items that already have a cache entry are reconciled here; the
                            // current-item block further down runs whether or not hasItem was
                            // true.
                            if (activity.mCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.mCacheService.getCacheItem(uri);
                                // A saved entry keeps its saved flag only while storage is ready and
                                // its cached file exists. Otherwise the flag is cleared.
                                if (cacheItem.saved)
                                {
                                    if (!(storageReady && activity.cachedFileExists(cacheItem.fileName)))
                                    {
                                        activity.mCacheService.setSaved(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A finished download is marked saved under the same storage and
                                    // file condition. Otherwise it drops back to NONE.
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.mCacheService.setSaved(uri, true);
                                    }
                                    else
                                    {
                                        activity.mCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Re-queuing happens only when online, and only for QUEUED entries
                                // whose item is cacheable and not a live stream.
                                if (connected && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                                    {
                                        activity.mCacheService.queueDownload(audioItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!currentItemIsInPlaylist || !isCurrentItem))
                                {
                                    // A PLAYING or STREAMING entry for any track other than the
                                    // service's current track of this playlist is reset to
                                    // STOPPED, so old playing indicators do not survive into a new
                                    // session.
                                    activity.mCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status follows the service: playing and
                            // streaming gives STREAMING, playing otherwise gives PLAYING, paused
                            // gives PAUSED. changed is set even when the status written equals the
                            // old one.
                            if (currentItemIsInPlaylist && isCurrentItem)
                            {
                                CacheItem.CacheState newState;
                                if (activity.mAudioService.isPlaying())
                                {
                                    if (activity.mAudioService.isStreaming())
                                    {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    // Neither playing nor paused, for example stopped or
                                    // preparing, leaves the current track's cache status untouched
                                    // and moves on to the next item.
                                    if (!activity.mAudioService.isPaused())
                                    {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.mCacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Same saved and DOWNLOADED rules as above written with continue. Example with
                    // three items: A saved with its file present is skipped; B saved with its file
                    // gone is unsaved and changed; C DOWNLOADED with storage not mounted drops to
                    // NONE and changed.
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            if (activity.mCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.mCacheService.getCacheItem(uri);
                                // changed is set for every saved entry whose file check fails and
                                // for every DOWNLOADED entry, whichever way it resolves.
                                if (cacheItem.saved)
                                {
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.mCacheService.setSaved(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.mCacheService.setSaved(uri, true);
                                    }
                                    else
                                    {
                                        activity.mCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                AudioCacheService cacheService = activity.mCacheService;
            }
            // The flag is boxed because the raw AsyncTask returns Object; onPostExecute casts it
            // back and unboxes it.
            return new Boolean(changed);
        }

        /**
         * Runs on the main thread after doInBackground; a cancelled task or an unchanged pass
         * leaves the list as it is.
         */
        @Override
        protected final void onPostExecute(Object obj)
        {
            Boolean changed = (Boolean) obj;
            if (!isCancelled() && changed && activity.mRecyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.mRecyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts: a loaded or expanded playlist replaces mPlaylist
     * and is pushed to the service, a missing saved file triggers expansion, and expansion errors
     * stop the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();
            if ("com.belrato.dangduttopreggaeskaoffline.Audio531481.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction))
            {
                // Computed before mPlaylist is replaced: true when the service has no playlist or
                // holds the same playlist as the old mPlaylist. A service playing some other
                // playlist is left on it.
                boolean changePlaylist = mAudioService != null && (mAudioService.getPlaylist() == null || mAudioService.getPlaylist().isSameAs(mPlaylist));
                // Modes come from preferences first, so the user's stored shuffle and repeat
                // choice overrides whatever the loaded playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the playlist:
                Playlist newPlaylist = Audio531481_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    mPlaylist = newPlaylist;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;
                    // mPlaylist already points at the new playlist here, so
                    // syncPlaylistWithService compares the service's playlist with the new one and
                    // carries the current track index across when they are the same playlist.
                    syncPlaylistWithService(mPlaylist);

                    // Refresh the list:
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is written back out through the manager's SAVE action;
                    // the expanded branch below skips this because expandPlaylist already asked
                    // the manager to save after expanding.
                    savePlaylistToFile();
                    // Pushed again with startPosition reset only when the service had no playlist
                    // or the old one, per changePlaylist.
                    if (changePlaylist)
                    {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.startPosition = 0;
                    }
                    refreshPlayerUi();

                    // refreshPlayerUi never starts the blink, so a service paused on this playlist
                    // needs it restarted after the reload.
                    if (mAudioService != null && isCurrentPlaylistPlaying() && mAudioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startTitleBlink();
                    }
                }
            }
            else if ("com.belrato.dangduttopreggaeskaoffline.Audio531481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction))
            {
                // No saved playlist was available, so the playlist is rebuilt from the resource
                // arrays; that request ends in PLAYLIST_EXPANDED or an ERROR broadcast.
                expandPlaylist();
            }
            else if ("com.belrato.dangduttopreggaeskaoffline.Audio531481.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction))
            {
                // Same steps as the LOADED branch without saving the file, since the expand
                // request carried SAVE_AFTER_EXPANDING.
                boolean changePlaylist = mAudioService != null && (mAudioService.getPlaylist() == null || mAudioService.getPlaylist().isSameAs(mPlaylist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the playlist:
                Playlist newPlaylist = Audio531481_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    mPlaylist = newPlaylist;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(mPlaylist);

                    // Refresh the list:
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (changePlaylist)
                    {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.startPosition = 0;
                    }
                }
                // Runs even when the manager returned no playlist, so the spinner started by
                // expandPlaylist is cleared either way.
                stopRefreshProgress();
            }
            else if ("com.belrato.dangduttopreggaeskaoffline.Audio531481.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction))
            {
            }
            else if ("com.belrato.dangduttopreggaeskaoffline.Audio531481.PlaylistManager.broadcast.ERROR".equals(intentAction))
            {
                // The status extra names a PlaylistStatus constant; valueOf throws for any other
                // name, and a missing extra is ignored.
                String status = intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // Only ERROR_EXPANDING needs action, because only expansion started the
                    // refresh spinner; load and save errors change nothing on screen.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                    case ERROR_EXPANDING:
                        stopRefreshProgress();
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

    private static boolean enabled;
    /**
     * Created once in the static block and shared by all instances; isParentReachable asks it
     * about this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker;
    /**
     * -1 until onCreate resolves it through AppNameProvider; used for the share text fallback when
     * no track text exists.
     */
    int appNameResId = -1;
    /**
     * Set when the cache service connects; CacheSyncTask, cachedFileExists and the cache menu
     * actions all read it.
     */
    private AudioCacheService mCacheService;
    /**
     * True between the cache connection and either its disconnect or onStop.
     */
    private boolean mCacheBound;
    /**
     * Set as soon as bindService is called in onStart, so onStop unbinds even if the connection
     * never arrived.
     */
    private boolean mCacheBindRequested;

    /**
     * The running reconciliation task; replaced on each cache connection and cancelled in onStop.
     */
    private CacheSyncTask mCacheSyncTask;
    /**
     * True on a fresh launch not opened from a notification. The first of onServiceConnected or
     * refreshList that sees both a playlist and the service consumes it, playing track 0 when the
     * service is stopped or paused on another playlist.
     */
    private boolean mAutoPlayPending;
    /**
     * Compared against a track uri by isNewHtml and kept across recreation under LAST_BAD_HTML.
     */
    volatile String mLastBad7Html;
    /**
     * The item whose info the progress dialog (id 3) is fetching. It is set before showDialog(3),
     * parcelled in onSaveInstanceState so a recreated activity knows a lookup was pending, and
     * cleared when a result arrives, on cancel, or on failure.
     */
    AudioItem mTrackInfoItem;
    /**
     * The background metadata lookup in flight; cancelled when the progress dialog is cancelled
     * and in onDestroy.
     */
    InfoTask mInfoTask;
    /**
     * Set in onServiceConnected and nulled only in onDestroy; a disconnect clears mServiceBound
     * but leaves this reference in place.
     */
    private AudioService mAudioService;
    protected LinearLayoutManager mLayoutManager;
    /**
     * True once mConnection has connected; cleared by a disconnect or onStop.
     */
    private boolean mServiceBound = false;
    /**
     * Set whenever bindService is called (onStart or playTrack). With mServiceBound it stops
     * onStart from binding twice and lets onStop unbind a request still pending.
     */
    private boolean mServiceBindRequested = false;
    private SetRingtoneReceiver mRingtoneReceiver;

    private PlaylistManagerReceiver mPlaylistReceiver;

    private AudioServiceReceiver mAudioServiceReceiver;
    /**
     * Local broadcast manager used for all three receivers, so only broadcasts sent inside this
     * process reach them.
     */
    private LocalBroadcastManager mBroadcastManager;
    /**
     * The track info layout inflated in onCreateDialog(2); onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View mTrackInfoView;
    /**
     * Scroll offset of the info dialog, saved only while the dialog is showing and restored by a
     * posted scrollTo in onPrepareDialog.
     */
    int mTrackInfoScrollY;

    protected RecyclerView mRecyclerView;

    /**
     * Text sections of the info dialog, filled by showTrackInfo and read by onPrepareDialog; a
     * null or empty value hides its heading, divider and text.
     */
    String mTrackInfoTitle;
    String mTrackInfoAlbum;
    String mTrackInfoArtist;
    String mTrackInfoYear;
    String mTrackInfoShoutcast;
    String mTrackInfoDescription;

    /**
     * Sound request waiting for a permission answer or the write-settings screen: 1 ringtone, 2
     * notification, 3 alarm, and -1 for none. Reset after the request is applied, refused or
     * cancelled.
     */
    private int mPendingType = -1;
    /**
     * Playlist position of the pending sound request, -1 when none; always set and cleared
     * together with mPendingType.
     */
    private int mPendingPosition = -1;
    /**
     * The playlist shown in the list. After a service connection it may be the service's own
     * instance, so index changes made here are then seen by the service.
     */
    private Playlist mPlaylist;
    /**
     * The refresh menu item while the menu exists; null when the refresh action was removed from
     * the menu.
     */
    private MenuItem mRefreshItem;
    /**
     * Records a spinner request made before the menu existed, so onCreateOptionsMenu can show it
     * once the refresh item is created.
     */
    private boolean mStartProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true only for expandable
     * playlists.
     */
    private boolean mNeedRefreshAction;
    /**
     * True while the info dialog is up; cleared by its OK button or cancel. A true value restored
     * in onCreate makes loadPlaylist use a max age of 0.
     */
    boolean mShowingTrackInfo;
    /**
     * Whether the playlist comes from the manager's load and expand flow; gates saving in onStop
     * and reloading in onRestart.
     */
    private boolean mPlaylistExpandable;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean mConfigChanging;
    private PendingTask mPendingTask;

    /**
     * Views below are looked up lazily and cached; onStop nulls mTitleView and mSeekBar so they
     * are found again, and playTrack nulls mTitleView too.
     */
    private SeekBar mSeekBar;
    private ImageButton mPlayButton;
    private ImageButton mPauseButton;
    private TextView mTotalTimeView;
    private TextView mTitleView;
    private TextView mCurrentTimeView;
    private int mToolbarColor;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only when there is no
     * saved state; -1 means none and it is reset once used.
     */
    private int mAutoPlayTrack = -1;
    /**
     * Last text given to setTrackTitle, saved across recreation and compared with no_track to
     * decide whether a title may be overwritten.
     */
    private String mStatusText;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType mPlayerType = PlayerType.STREAM;
    /**
     * One Toast is reused, so rapid toggles replace the visible text instead of queueing several
     * toasts.
     */
    private Toast mToast = null;
    /**
     * Both colors start at the same value and are replaced by applyColors, which onCreate and
     * onToolbarSwatchReady call.
     */
    private int mActiveColor = -536870913;
    private int mInactiveColor = -536870913;
    /**
     * Flags gating the ringtone, notification, alarm and share context entries and the share
     * toolbar action; all start true.
     */
    private boolean mShowRingtoneMenu = true;
    private boolean mShowNotificationMenu = true;
    private boolean mShowAlarmMenu = true;
    private boolean mShowShareMenu = true;
    private boolean mShowShareAction = true;
    /**
     * Flipped on every blinker tick; it starts false, so the first tick hides the current time.
     */
    private boolean mBlinkOn = false;
    /**
     * Created on the thread that constructs the activity, so posted info-dialog runnables run on
     * that thread.
     */
    private final Handler mHandler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int mRotation = -1;

    /**
     * Binding to the audio service: on connect the activity reconciles its playlist with the
     * service's, updates the controls, then handles any pending auto-play.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // The service comes from the binder's serviceReference; the null checks below cover a
            // reference that yields null.
            mAudioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            mServiceBound = true;
            refreshPlayerUi();

            if (mAudioService != null && isCurrentPlaylistPlaying() && mAudioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startTitleBlink();
            }
            // A non-empty service playlist that isSameAs mPlaylist replaces mPlaylist, so the
            // screen and service share one instance with its current index and order. A non-empty
            // service playlist of another kind is left alone.
            if (mPlaylist != null && mAudioService != null)
            {
                Playlist playlist = mAudioService.getPlaylist();
                if (playlist != null && playlist.size() != 0)
                {
                    if (mPlaylist.isSameAs(playlist))
                    {
                        mPlaylist = playlist;
                        mAudioService.startPosition = 0;
                        mAudioService.setAutoStart(false);
                        PlaylistAdapter audioListAdapter = (PlaylistAdapter) mRecyclerView.getAdapter();
                        if (audioListAdapter != null)
                        {
                            audioListAdapter.setPlaylist(playlist);
                        }
                    }
                }
                else
                {
                    // An empty or missing service playlist is given mPlaylist with autostart off,
                    // so nothing plays until a track is chosen.
                    mAudioService.setPlaylist(mPlaylist);
                    mAudioService.startPosition = 0;
                    mAudioService.setAutoStart(false);
                }
                // An explicit track index wins over the generic pending flag and plays
                // unconditionally; both are cleared so a reconnection does not replay.
                if (mAutoPlayTrack >= 0)
                {
                    playTrack(mAutoPlayTrack);
                    mAutoPlayTrack = -1;
                    mAutoPlayPending = false;
                }
                else if (mAutoPlayPending)
                {
                    // Parsed as stopped OR (paused AND a different playlist), so a track of this
                    // playlist that is merely paused is not restarted.
                    if (mAudioService.isStopped() || mAudioService.isPaused() && !mPlaylist.isSameAs(mAudioService.getPlaylist()))
                    {
                        playTrack(0);
                    }
                    mAutoPlayPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            // Only the bound flag is cleared; mAudioService keeps the old reference until
            // onDestroy.
            mServiceBound = false;
        }
    };

    /**
     * Binding to the cache service: on connect it selects the shared cache file, preloads this
     * activity's cache file, then starts a fresh CacheSyncTask.
     */
    private ServiceConnection mCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder ibinder)
        {
            mCacheService = (AudioCacheService) ((ServiceBinder) ibinder).serviceReference.get();
            mCacheBound = true;
            // The sync task is created only after both calls, so its pass runs against the file
            // selected and preloaded here.
            mCacheService.switchFile("audio_cache.dat");
            mCacheService.preload("Audio531481_cache.dat");
            mCacheSyncTask = new CacheSyncTask();
            mCacheSyncTask.activity = Audio531481.this;
            mCacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname)
        {
            // Clears the bound flag and drops any pending task held for the cache service.
            mCacheBound = false;
            mPendingTask = null;
        }
    };

    // Toggles the current time view on and off while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run()
        {
            if (mCurrentTimeView != null)
            {
                // Alternates the current time view between visible and invisible each tick;
                // stopTitleBlink forces it visible again afterwards.
                if (mBlinkOn)
                {
                    mCurrentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    mCurrentTimeView.setVisibility(View.INVISIBLE);
                }
                mBlinkOn = !mBlinkOn;
            }
        }
    });

    /**
     * Polls the service position once a second while it plays; once isPlaying is false the
     * runnable stops reposting itself, and refreshPlayerUi starts it again.
     */
    private Runnable mProgressRunnable = new Runnable() {
        @Override
        public final void run()
        {
            if (mAudioService != null)
            {
                if (mSeekBar != null)
                {
                    int position = mAudioService.getPosition();
                    // A position of -1 is still written to the seek bar but shown as 0:00.
                    if (position != -1)
                    {
                        mSeekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        mSeekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (mAudioService.isPlaying())
                    {
                        mSeekBar.postDelayed(mProgressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds "title (album, artist, year)" with missing parts dropped, then appends a space and
     * the uri when it is shareable. Example: title "Song", artist "Band", year "1999", no album
     * gives "Song (Band, 1999)". With no title the uri alone is used; a null item gives "".
     */
    private String getNowPlayingText(AudioItem audioItem)
    {
        String nowPlayingText = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses appear only when at least one of album, artist or year is
                // non-empty; otherwise the text is the bare title.
                if (hasAlbum || hasArtist || hasYear)
                {
                    nowPlayingText = title + " (";
                    if (hasAlbum)
                    {
                        nowPlayingText += album;
                        if (hasArtist)
                        {
                            nowPlayingText += ", " + artist;
                        }
                        if (hasYear)
                        {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        nowPlayingText += artist;
                        if (hasYear)
                        {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                else
                {
                    nowPlayingText = title;
                }
                // The uri is appended only in the titled branch; an untitled item already uses its
                // uri as the whole text.
                if (audioItem.hasShareableUri())
                {
                    if (nowPlayingText.length() > 0)
                    {
                        nowPlayingText = nowPlayingText + " ";
                    }
                    nowPlayingText = nowPlayingText + audioItem.uri;
                }
            }
            else
            {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0)
                {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        // A non-empty result is passed through the listening_to format string.
        return nowPlayingText.length() == 0 ? "" : getString(R.string.listening_to, new Object[] {
            nowPlayingText
        });
    }

    /**
     * Records the request as pending, then either asks for storage write permission or applies the
     * sound at once. Menu types 1, 2 and 3 map to sound types 1, 2 and 4, the values getSoundName
     * and applySound accept.
     */
    private void setSound(int type, int position)
    {
        mPendingType = type;
        mPendingPosition = position;

        // A result other than 0 (PERMISSION_GRANTED) means storage writing is not yet allowed.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
        {
            // When the platform says a rationale should be shown, the request goes through a
            // confirm dialog first; otherwise permission is requested directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialoginterface, int i)
                    {
                        switch (i)
                        {
                        // -1 is BUTTON_POSITIVE: permission is requested with the pending type as
                        // request code, so onRequestPermissionsResult can map the answer back to
                        // the sound.
                        case -1:
                            ActivityCompat.requestPermissions(Audio531481.this, new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                            }, mPendingType);
                            return;
                        // -2 is BUTTON_NEGATIVE; declining clears the pending request, as does any
                        // other button value.
                        case -2:
                            mPendingType = -1;
                            mPendingPosition = -1;
                            return;
                        default:
                            mPendingType = -1;
                            mPendingPosition = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialoginterface)
                    {
                        mPendingType = -1;
                        mPendingPosition = -1;
                    }
                });
            }
            else
            {
                // The request code is the menu type (1, 2 or 3), which onRequestPermissionsResult
                // switches on.
                ActivityCompat.requestPermissions(this, new String[] {
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                }, type);
            }
        }
        else
        {
            switch (type)
            {
            case 1:
                applySound(position, 1);
                break;

            case 2:
                applySound(position, 2);
                break;

            // Alarm requests arrive as type 3 but are applied as sound type 4; an unknown type
            // applies nothing, and the pending request is still cleared.
            case 3:
                applySound(position, 4);
                break;
            }
            mPendingType = -1;
            mPendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAge under the
     * MAX_AGE_MILLISECS extra; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.belrato.dangduttopreggaeskaoffline.Audio531481.PlaylistManager.action.LOAD", null, this, Audio531481_PlaylistManager.class);
        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME", "Audio531481_playlist.json");
        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Receives a finished lookup's result: the task references are cleared at once, then a posted
     * runnable closes the progress dialog (id 3), fills the track info fields and opens the info
     * dialog (id 2).
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        mInfoTask = null;
        mTrackInfoItem = null;
        if (mHandler != null)
        {
            mHandler.post(new Runnable() {
                @Override
                public final void run()
                {
                    String shoutcastString;
                    // The progress dialog is removed, not only dismissed, so the next
                    // showDialog(3) creates it fresh and onPrepareDialog starts a new lookup.
                    removeDialog(3);
                    // Metadata counts as present only when it is not the very instance returned by
                    // TrackMetadata.empty(); the comparison is by reference.
                    if (metadata != null && metadata != TrackMetadata.empty())
                    {
                        String lineSeparator = System.getProperty("line.separator");
                        String title;
                        // A non-empty song title from the stream is shown under the track title,
                        // separated by two line separators.
                        if (metadata.getSongTitle().length() > 0)
                        {
                            title = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        }
                        else
                        {
                            title = item.title;
                        }
                        String status;
                        // Any non-zero status reads as online; the stream statistics that follow
                        // are one per line, with bitrate last and no trailing separator.
                        if (metadata.status != 0)
                        {
                            status = getString(R.string.metadata_status_online);
                        }
                        else
                        {
                            status = getString(R.string.metadata_status_offline);
                        }
                        shoutcastString = status + lineSeparator;
                        shoutcastString += getString(R.string.metadata_current_listeners, new Object[] {
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)
                        }) + lineSeparator;
                        shoutcastString += getString(R.string.metadata_peak_listeners, new Object[] {
                            Integer.valueOf(metadata.peakListeners)
                        }) + lineSeparator;
                        shoutcastString += getString(R.string.metadata_max_listeners, new Object[] {
                            Integer.valueOf(metadata.maxListeners)
                        }) + lineSeparator;
                        shoutcastString += getString(R.string.metadata_bitrate, new Object[] {
                            Integer.valueOf(metadata.bitrate)
                        });
                        mTrackInfoTitle = title;
                    }
                    else
                    {
                        // Without metadata the statistics section is empty, which hides it in
                        // onPrepareDialog.
                        shoutcastString = "";
                        mTrackInfoTitle = item.title;
                    }
                    mTrackInfoShoutcast = shoutcastString;
                    mTrackInfoArtist = "";
                    mTrackInfoAlbum = "";
                    mTrackInfoYear = "";
                    mTrackInfoDescription = item.description;
                    // Artist, album and year are always blank from this path, so those sections
                    // stay hidden; the dialog opens scrolled to the top.
                    mTrackInfoScrollY = 0;
                    mShowingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle drawable in the inactive color; SHUFFLE keeps whatever drawable
     * is set and uses the active color. Any other mode is tinted inactive and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            int color;
            switch (shuffleMode)
            {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = mInactiveColor;
                break;
            case SHUFFLE:
                color = mActiveColor;
                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the screen playlist and to the service's playlist, updates the
     * icon, stores the mode under PLAYLIST_MODE and optionally shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String s)
    {
        if (mPlaylist != null)
        {
            mPlaylist.shuffleMode = shuffleMode;
            // Shuffling happens only when switching to SHUFFLE; switching back to SEQUENTIAL only
            // changes the mode field.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                mPlaylist.shuffle();
            }
        }
        Playlist playlist = null;
        if (mAudioService != null)
        {
            playlist = mAudioService.getPlaylist();
        }
        // The service's playlist receives the mode even when it is not this activity's playlist.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service playlist is reshuffled only when hasSameOrder says it differs from
                // mPlaylist, or when there is no mPlaylist to compare with.
                boolean reshuffle = false;
                if (mPlaylist != null)
                {
                    reshuffle = !playlist.hasSameOrder(mPlaylist);
                }
                else
                {
                    reshuffle = true;
                }
                if (reshuffle)
                {
                    playlist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        // commit writes synchronously, so getShuffleMode sees the new value on the very next read.
        SharedPreferences pref = getPrefs();
        if (pref != null)
        {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        // A null or empty message shows no toast, which is how the options-menu shuffle and repeat
        // items stay silent.
        if (s != null && s.length() > 0)
        {
            showToast(s);
        }
    }

    /**
     * Each repeat mode has its own drawable and color: OFF inactive, ONE_TRACK repeat-one active,
     * ALL_TRACKS repeat active.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatModeIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatModeIndicator != null)
        {
            int color;
            switch (repeatMode)
            {
            case OFF:
                repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = mInactiveColor;
                break;
            case ONE_TRACK:
                repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = mActiveColor;
                break;
            // The colorPrimary filter set here is replaced by the setColorFilter after the switch,
            // so ALL_TRACKS ends up tinted with mActiveColor.
            case ALL_TRACKS:
                repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatModeIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = mActiveColor;
                break;
            default:
                repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatModeIndicator.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            repeatModeIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service, the screen playlist and the icon, stores it under
     * REPEAT_MODE with a synchronous commit, and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String s)
    {
        if (mAudioService != null)
        {
            mAudioService.setRepeatMode(repeatMode);
        }
        if (mPlaylist != null)
        {
            mPlaylist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences pref = getPrefs();
        if (pref != null)
        {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0)
        {
            showToast(s);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button value (-1 positive, -2
     * negative); back or outside taps go to the cancel listener.
     */
    private void showConfirmDialog(String s, DialogInterface.OnClickListener q, DialogInterface.OnCancelListener r)
    {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(s).setPositiveButton(android.R.string.ok, q).setNegativeButton(android.R.string.cancel, q).setOnCancelListener(r).create().show();
    }

    /**
     * flag means the service is playing; the pause button shows only when that holds and the
     * service's playlist is this one, otherwise the play button shows. Exactly one of the two is
     * visible after the call.
     */
    private void updatePlayPauseButtons(boolean flag)
    {
        // Displays the play/pause button as appropriate:
        boolean shouldShowPause = flag && isCurrentPlaylistPlaying();
        if (mPlayButton == null)
        {
            mPlayButton = (ImageButton)findViewById(R.id.play);
        }
        if (mPlayButton != null)
        {
            if (shouldShowPause)
            {
                mPlayButton.setVisibility(View.GONE);
            }
            else
            {
                mPlayButton.setVisibility(View.VISIBLE);
            }
        }
        if (mPauseButton == null)
        {
            mPauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (mPauseButton != null)
        {
            if (shouldShowPause)
            {
                mPauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                mPauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Resolves a cache file name to its path through the cache service; false with no service or a
     * null or empty name.
     */
    private boolean cachedFileExists(String path)
    {
        return mCacheService != null && path != null && path.length() > 0 && new File(mCacheService.getFilePath(path)).exists();
    }

    /**
     * True for a non-null uri that differs from mLastBad7Html; a null uri gives false.
     */
    private boolean isNewHtml(String uri)
    {
        return uri != null && !uri.equals(mLastBad7Html);
    }

    /**
     * Null or empty text is ignored; otherwise the shared Toast is created on first use and shown
     * with the new text.
     */
    private void showToast(String s)
    {
        if (s != null && s.length() > 0)
        {
            if (mToast == null)
            {
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (mToast != null)
            {
                mToast.setText(s);
                mToast.show();
            }
        }
    }

    /**
     * Stores the pending sound, then asks whether to open the write-settings screen;
     * onActivityResult with request code 50 resumes the request when the permission was granted
     * there.
     */
    private void requestSettingsPermission(int type, int position) {
        mPendingType = type;
        mPendingPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int i)
            {
                switch (i)
                {
                case -2:
                    mPendingType = -1;
                    mPendingPosition = -1;
                    return;

                // Opens the system write-settings page for this package; the action string is the
                // one Settings.ACTION_MANAGE_WRITE_SETTINGS names.
                case -1:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.belrato.dangduttopreggaeskaoffline"));
                    startActivityForResult(intent, 50);
                    return;
                default:
                    mPendingType = -1;
                    mPendingPosition = -1;
                    return;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            // Backing out of the dialog drops the pending request just like the cancel button.
            @Override
            public final void onCancel(DialogInterface dialoginterface)
            {
                mPendingType = -1;
                mPendingPosition = -1;
            }
        });
    }

    /**
     * Derives the active and inactive colors and tints the controls. toolbarColor -1 means no
     * swatch color, so the active color comes from the toolbar theme's text color; if that theme
     * attribute does not resolve, mActiveColor keeps its previous value.
     */
    private void applyColors(int toolbarColor)
    {
        if (toolbarColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarTheme));
                mActiveColor = toolbarColor;
            }
        }
        else
        {
            mActiveColor = toolbarColor;
        }
        // Inactive defaults to the active color and is replaced by the theme's inactive variant
        // when the toolbar theme resolves.
        mInactiveColor = mActiveColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            mInactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, toolbarTheme), mActiveColor);
        }

        // Playback buttons and time texts get the active color.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView songTitle = (TextView)findViewById(R.id.track_title);
        if (songTitle != null) {
            songTitle.setTextColor(mActiveColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(mActiveColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat indicators are tinted inactive here whatever the current mode;
        // updateShuffleIcon and updateRepeatIcon re-tint them on their next run.
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(mActiveColor);
        }
    }

    /**
     * i is the playlist position and j the sound type (1 ringtone, 2 notification, 4 alarm). After
     * its guards it hands the item, playlist folder and type to SetRingtoneService, whose
     * RINGTONE_SET or ERROR broadcast reaches SetRingtoneReceiver.
     */
    private void applySound(int i, int j)
    {
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            AudioItem item = null;
            if (mPlaylist != null)
            {
                if (mPlaylist.isValidIndex(i))
                {
                    item = mPlaylist.getItem(i);
                }
                if (item != null)
                {
                    // Live streams cannot be set as sounds; the message names the sound through
                    // getSoundName, which accepts only 1, 2 and 4.
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {
                            getSoundName(j)
                        }), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // hasPhoneService is true when there is no TelephonyManager, so only a device
                    // reporting PHONE_TYPE_NONE blocks ringtones.
                    if (!hasPhoneService() && j == 1)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The folder travels with the item, so the service can find the item's file
                    // relative to the playlist folder.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
                    intent.putExtra("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.RINGTONE_TYPE", j);
                    startService(intent);
                } else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
                getSoundName(j)
            }), Toast.LENGTH_LONG).show();
            return;
        }
    }

    private void setTotalTime(String s)
    {
        if (mTotalTimeView == null)
        {
            mTotalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (mTotalTimeView != null)
        {
            mTotalTimeView.setText(s);
        }
    }

    /**
     * Marks position as current, takes the item from the adapter, and if both it and the service
     * exist, hands the playlist to the service and starts the play action with TRACK_INDEX.
     * Nothing happens when the adapter has no item there or the service is not yet connected.
     */
    private void playTrack(int position)
    {
        // The index is set even when playback is not started below, so the list can still mark the
        // chosen row.
        if (mPlaylist != null)
        {
            mPlaylist.setCurrentIndex(position);
        }
        AudioItem audioItem = null;
        // mRecyclerView is set in onCreate; the adapter exists once refreshList has run.
        PlaylistAdapter audioListAdapter = (PlaylistAdapter) mRecyclerView.getAdapter();
        if (audioListAdapter != null)
        {
            audioItem = audioListAdapter.getItem(position);
        }
        if (audioItem != null && mAudioService != null)
        {
            // The service is handed this playlist with startPosition 0 and autostart off before
            // the play intent, so the intent's track index applies to this playlist.
            mAudioService.setPlaylist(mPlaylist);
            mAudioService.startPosition = 0;
            mAudioService.setAutoStart(false);
            Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
            intent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.TRACK_INDEX", position);
            // A started service keeps running after the activity unbinds, so playback survives
            // onStop.
            startService(intent);
            // Dropped so the next setTrackTitle looks the title view up again.
            mTitleView = null;
            // When not bound yet, the same play intent is used to bind; onServiceConnected then
            // refreshes the controls.
            if (!mServiceBound)
            {
                mServiceBindRequested = true;
                bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Looks the view up lazily and caches it; text written before the layout has the view is
     * ignored.
     */
    private void setCurrentTime(String s)
    {
        if (mCurrentTimeView == null)
        {
            mCurrentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (mCurrentTimeView != null)
        {
            mCurrentTimeView.setText(s);
        }
    }

    /**
     * Zeroes the seek bar and current time, looking the seek bar up again if onStop dropped it.
     */
    private void resetSeekBar()
    {
        if (mSeekBar == null)
        {
            mSeekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (mSeekBar != null)
        {
            mSeekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Returns "audio_event", built by lower-casing "Audio".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps sound type to its display name: 1 ringtone, 2 notification, 4 alarm. Type 3 and any
     * other value throw IllegalArgumentException, so menu type 3 must already be converted to 4.
     */
    private String getSoundName(int soundType)
    {
        int soundNameRes = 0;
        switch (soundType)
        {
        case 1:
            soundNameRes = R.string.ringtone;
            break;
        case 2:
            soundNameRes = R.string.notification_sound;
            break;
        case 3:
        default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
        case 4:
            soundNameRes = R.string.alarm_sound;
            break;
        }
        return getString(soundNameRes);
    }

    private void setTrackTitle(String s)
    {
        // The text is recorded even when the view is missing, so later no_track comparisons and
        // the saved state use the intended title.
        mStatusText = s;
        if (mTitleView == null)
        {
            mTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (mTitleView != null)
        {
            mTitleView.setText(s);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it to
     * the playlist file, showing the refresh spinner until PLAYLIST_EXPANDED or an ERROR broadcast
     * arrives.
     */
    private void expandPlaylist()
    {
        Intent expandPlaylistIntent = new Intent("com.belrato.dangduttopreggaeskaoffline.Audio531481.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio531481_PlaylistManager.class);
        // An empty playlist carrying path, current modes and owner class is registered as the
        // manager's current playlist before the intent is sent, so the manager has it when the
        // intent is handled.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio531481/playlist_972270_855081_531481";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio531481_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        expandPlaylistIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio531481_track_files);
        expandPlaylistIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio531481_track_titles);
        expandPlaylistIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio531481_track_descriptions);
        expandPlaylistIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio531481_track_types);
        expandPlaylistIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME", "Audio531481_playlist.json");
        // Saving after expansion is why the EXPANDED branch of PlaylistManagerReceiver does not
        // save again.
        expandPlaylistIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylistIntent);
        startRefreshProgress();
    }

    // Hands a freshly loaded playlist to the service, keeping the current track position when it is the same playlist.
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        // Does nothing without a bound service or a playlist; otherwise it always ends by handing
        // newPlaylist to the service, except in the early return below.
        if (mAudioService != null && newPlaylist != null)
        {
            Playlist existingPlaylist = mAudioService.getPlaylist();
            if (existingPlaylist != null)
            {
                Playlist.checkState();
                // Callers have already set mPlaylist to newPlaylist, so this test asks whether the
                // service already holds an equal playlist; then the index is left as it is.
                if (!existingPlaylist.isEqualTo(mPlaylist))
                {
                    // A service playlist of another kind keeps playing untouched, and newPlaylist
                    // is not handed over.
                    if (!existingPlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // The service's index is trusted only when it points at the service's current
                    // track; otherwise that track is looked up in newPlaylist, by item and then by
                    // uri. Example: service on index 4, but its track sits at 6 in the reloaded
                    // list, so index 6 is used.
                    int newIndex = existingPlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.isSameTrack(existingPlaylist.getItem(newIndex), mAudioService.getCurrentItem()))
                    {
                        AudioItem audioItem = mAudioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            newIndex = newPlaylist.indexOf(audioItem);
                            if (newIndex == -1)
                            {
                                newIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else
                        {
                            newIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(newIndex))
                    {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The service's playback state is copied whenever it had a playlist, so savePrefs
                // later stores a real player state.
                newPlaylist.playerState = mAudioService.getPlaybackState();
            }
            // startPosition is reset every time the playlist is handed over.
            mAudioService.setPlaylist(newPlaylist);
            mAudioService.startPosition = 0;
        }
    }

    /**
     * Binds mPlaylist to the list, scrolls to the saved row, then handles pending auto-play once
     * both the playlist and the service exist.
     */
    private void refreshList()
    {
        if (mRecyclerView == null)
        {
            return;
        }
        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
        if (adapter == null)
        {
            // The first call creates the adapter with the per-activity row layout; later calls
            // give the existing adapter the new playlist.
            mRecyclerView.setAdapter(new PlaylistAdapter(this, this, this, mPlaylist, R.layout.audio_list_row_audio531481));
        }
        else
        {
            PlaylistAdapter audioListAdapter = (PlaylistAdapter) adapter;
            if (audioListAdapter != null)
            {
                audioListAdapter.setPlaylist(mPlaylist);
            }
        }
        // Scroll the list to the saved index:
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null)
        {
            // LIST_INDEX lives in the activity's own preferences file, written by savePrefs, not
            // in the getPrefs file that holds the modes.
            int listIndex = pref.getInt(LIST_INDEX, 0);
            if (mLayoutManager != null)
            {
                mLayoutManager.scrollToPosition(listIndex);
            }
        }
        // Check whether we should start playing again
        if (mPlaylist != null && mAudioService != null)
        {
            // Unlike onServiceConnected, an explicit track is played here only when the service is
            // stopped or paused on another playlist; the index is cleared either way.
            if (mAutoPlayTrack >= 0)
            {
                boolean isSamePlaylist = mPlaylist.isSameAs(mAudioService.getPlaylist());
                // This parses as stopped OR (paused AND a different playlist). A paused track of
                // this same playlist is not restarted.
                if (mAudioService.isStopped() || mAudioService.isPaused() && !isSamePlaylist)
                {
                    playTrack(mAutoPlayTrack);
                }
                mAutoPlayTrack = -1;
            }
            else
            {
                // Without a pending auto-play there is nothing to do, and the early return skips
                // clearing the flag, which is already false.
                if (!mAutoPlayPending)
                {
                    return;
                }
                boolean isSamePlaylist = mPlaylist.isSameAs(mAudioService.getPlaylist());
                if (mAudioService.isStopped() || mAudioService.isPaused() && !isSamePlaylist)
                {
                    playTrack(0);
                }
            }
            mAutoPlayPending = false;
        }
    }

    /**
     * Shared file holding the shuffle and repeat modes, separate from the getPreferences file used
     * for list index and player state.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.belrato.dangduttopreggaeskaoffline.AudioActivity", 0);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when none is stored.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences pref = getPrefs();
        if (pref != null)
        {
            String repeatModeString = pref.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            // valueOf returns a constant or throws, so a stored name matching no constant throws
            // here.
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }
        // Reached only when getPrefs returns null; the playlist's mode is preferred, then the
        // service's, then OFF.
        if (repeatMode == null)
        {
            if (mPlaylist != null)
            {
                return mPlaylist.repeatMode;
            }
            if (mAudioService != null)
            {
                return mAudioService.getRepeatMode();
            }
            else
            {
                return Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences pref = getPrefs();
        if (pref != null)
        {
            String shuffleModeString = pref.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            // A stored name that no ShuffleMode constant matches throws IllegalArgumentException
            // here.
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }
        if (shuffleMode == null)
        {
            if (mPlaylist != null)
            {
                return mPlaylist.shuffleMode;
            }
            if (mAudioService != null)
            {
                return mAudioService.getShuffleMode();
            }
            else
            {
                return Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row plus the playlist's player state and current index into
     * the activity's preferences; nothing is saved before the layout manager exists.
     */
    private void savePrefs()
    {
        if (mLayoutManager != null)
        {
            // Save the list index:
            int visiblePosition = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example an empty list, and is stored as 0 so
            // refreshList scrolls to the top.
            if (visiblePosition == -1)
            {
                visiblePosition = 0;
            }
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null)
            {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null)
                {
                    editor.putInt(LIST_INDEX, visiblePosition);
                    if (mPlaylist != null)
                    {
                        // Player state and current track are written only when a playlist exists.
                        editor.putString(PLAYER_STATE, mPlaylist.playerState.name());
                        editor.putInt(CURRENT_TRACK, mPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Despite its name, true whenever the service's playlist isSameAs mPlaylist, whether it is
     * playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return mAudioService != null && mPlaylist != null && mPlaylist.isSameAs(mAudioService.getPlaylist());
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * True unless the TelephonyManager reports PHONE_TYPE_NONE; a missing manager counts as having
     * phone service.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephoneMngr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephoneMngr == null || telephoneMngr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Swaps the refresh menu item's action view for a progress layout when the item exists;
     * otherwise remembers the request for onCreateOptionsMenu.
     */
    private void startRefreshProgress()
    {
        boolean showProgress = true;
        if (mRefreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(mRefreshItem, R.layout.refresh_action_progress);
            showProgress = false;
        }
        if (showProgress)
        {
            mStartProgressWhenReady = true;
        }
        else
        {
            mStartProgressWhenReady = false;
        }
    }

    /**
     * Restores the plain refresh icon and drops any remembered spinner request.
     */
    private void stopRefreshProgress()
    {
        if (mRefreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(mRefreshItem, (View) null);
        }
        mStartProgressWhenReady = false;
    }

    /**
     * Re-reads the seek bar every call and fills the control bar from the service when it holds
     * this playlist, or blanks it to no_track when it does not.
     */
    private void refreshPlayerUi()
    {
        // Refresh the seekbar, current time, total time, and title:
        mSeekBar = (SeekBar)findViewById(R.id.seekbar);
        if (mSeekBar != null)
        {
            // Seeking is enabled only for this playlist; the values below are read only once the
            // service reports the track prepared.
            if (mAudioService != null && isCurrentPlaylistPlaying()) {
                mSeekBar.setEnabled(true);
                if (mAudioService.isPrepared()) {
                    mSeekBar.setMax(mAudioService.getDuration());
                    // The service's title is written only when there is no title view yet, no
                    // text, or the no_track text, so an error message on screen is not
                    // overwritten.
                    if (mTitleView == null || mStatusText == null || mStatusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(mAudioService.getNowPlayingText());
                    }
                    int position = mAudioService.getPosition();
                    // -1 from getPosition or getDuration is shown as 0:00.
                    if (position != -1) {
                        mSeekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        mSeekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = mAudioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    // Starts the one-second polling; the runnable stops by itself once playback
                    // ends.
                    if (mAudioService.isPlaying()) {
                        mSeekBar.postDelayed(mProgressRunnable, 1000L);
                    }
                }
                else {
                    mSeekBar.setProgress(0);
                }
                // The listener is installed again on every call; user drags seek only when the
                // playlist is still current, but the time label follows the drag either way.
                mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && mAudioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                mAudioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                // Play or pause icon follows the service's actual playing state.
                updatePlayPauseButtons(mAudioService.isPlaying());
            }
            else {
                // A service on another playlist, or none, leaves the bar disabled at 0:00 with the
                // no_track title and redraws the list to clear playing marks.
                mSeekBar.setEnabled(false);
                mSeekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter recyclerViewAdapter = mRecyclerView.getAdapter();
                if (recyclerViewAdapter != null) {
                    recyclerViewAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands mPlaylist to the manager as its current playlist, then sends the SAVE action naming
     * the playlist file.
     */
    private void savePlaylistToFile()
    {
        Intent saveIntent = new Intent("com.belrato.dangduttopreggaeskaoffline.Audio531481.PlaylistManager.action.SAVE", null, this, Audio531481_PlaylistManager.class);
        saveIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME", "Audio531481_playlist.json");
        Audio531481_PlaylistManager.setCurrentPlaylist(mPlaylist);
        startService(saveIntent);
    }

    /**
     * Starts blinking the current time view.
     */
    private void startTitleBlink()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * The time view is forced visible because a blink may have left it hidden; with no cached view
     * nothing is stopped.
     */
    private void stopTitleBlink()
    {
        if (blinker != null && mCurrentTimeView != null)
        {
            blinker.stop();
            mCurrentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions are ignored.
        if (position < 0)
            return;
        playTrack(position);
        Audio531481.getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu; the group id selects the action in onContextItemSelected and
     * the item id carries the row position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemId)
    {
        if (mPlaylist != null && mPlaylist.isValidIndex(itemId))
        {
            AudioItem audioItem = mPlaylist.getItem(itemId);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // The info entry appears only for a row with an item; a missing item gives a
                // generic header and no info entry.
                menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
            } else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires phone service, matching the check in applySound.
            if (mShowRingtoneMenu && hasPhoneService()) {
                menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
            }
            if (mShowNotificationMenu) {
                menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
            }
            if (mShowAlarmMenu) {
                menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (mShowShareMenu) {
                menu.add(4, itemId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio531481_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * The base activity does not apply its custom window color to this screen.
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Candidate parent activities come from the activity_000_classes resource array.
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

    /**
     * Delegates to the shared static checker with the "material" key.
     */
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
     * Request code 50 comes from requestSettingsPermission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            // Still not allowed to write settings: the pending sound request is dropped.
            if (!canWriteSettings())
            {
                mPendingType = -1;
                mPendingPosition = -1;
            }
            else if (mPendingType != -1 && mPendingPosition != -1)
            {
                // Allowed now: the stored request re-enters setSound, which may still ask for
                // storage permission.
                setSound(mPendingType, mPendingPosition);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control bar buttons; play, prev and next act on the service when possible, and
     * the shuffle and repeat indicators cycle their modes.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;
        int id = view.getId();
        // Play hands mPlaylist to the service even if it was playing another playlist, then plays
        // this playlist's current index, or 0 when there is no playlist.
        if (id == R.id.play)
        {
            if (mAudioService != null)
            {
                mAudioService.setPlaylist(mPlaylist);
                mAudioService.startPosition = 0;
                Intent playIntent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
                int trackIndex;
                if (mPlaylist != null) {
                    trackIndex = mPlaylist.getCurrentIndex();
                } else {
                    trackIndex = 0;
                }
                playIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                Audio531481.getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            // Pause and stop need a connected service; otherwise the click does nothing.
            if (mAudioService != null)
            {
                Intent pauseIntent = new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop)
        {
            if (mAudioService != null)
            {
                Intent stopIntent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev)
        {
            // With the service on this playlist, prev goes through the service; otherwise only the
            // list cursor moves and the list is redrawn, without playing.
            if (isCurrentPlaylistPlaying())
            {
                Intent prevIntent = new Intent(mAudioService.getPrevAction(), null, this, mAudioService.getClass());
                startService(prevIntent);
            }
            else if (mPlaylist != null)
            {
                mPlaylist.previous();
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isCurrentPlaylistPlaying())
            {
                Intent nextIntent = new Intent(mAudioService.getNextAction(), null, this, mAudioService.getClass());
                startService(nextIntent);
            }
            else if (mPlaylist != null)
            {
                mPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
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

    /**
     * Context item ids are row positions; -1 goes to the base class. Groups 6 and 1 to 4 come from
     * onCreateItemContextMenu, groups 11 to 19 control caching and playback of single rows, and
     * unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position != -1)
        {
            int groupId = item.getGroupId();
            Intent intent;
            switch (groupId)
            {
            // Group 6 stores the item and opens the progress dialog, whose onPrepareDialog starts
            // the metadata lookup.
            case 6:
                if (mPlaylist != null)
                {
                    AudioItem audioItem = mPlaylist.getItem(position);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        mTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Groups 1 to 3 go straight to setSound when settings may be written, otherwise
            // through the write-settings dialog; with the menu flag off they fall through and
            // return true.
            case 1:
                if (mShowRingtoneMenu)
                {
                    if (canWriteSettings())
                    {
                        setSound(1, position);
                        return true;
                    }
                    requestSettingsPermission(1, position);
                    return true;
                }
                break;
            case 2:
                if (mShowNotificationMenu)
                {
                    if (canWriteSettings())
                    {
                        setSound(2, position);
                        return true;
                    }
                    requestSettingsPermission(2, position);
                    return true;
                }
                break;
            case 3:
                if (mShowAlarmMenu)
                {
                    if (canWriteSettings())
                    {
                        setSound(3, position);
                        return true;
                    }
                    requestSettingsPermission(3, position);
                    return true;
                }
                break;
            // Share builds text from the chosen row; a row with no title or uri falls back to the
            // app name.
            case 4:
                if (mShowShareMenu)
                {
                    intent = null;
                    if (mPlaylist != null)
                    {
                        AudioItem audioItem = mPlaylist.getItem(position);
                        if (audioItem != null)
                        {
                            String nowPlayingText = getNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0)
                            {
                                nowPlayingText = getString(R.string.listening_to, AppNameProvider.getAppName(this, appNameResId));
                            }
                            (intent = new Intent(Intent.ACTION_SEND)).setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            default: {
                switch (groupId) {
                // Group 11 downloads the row and starts playing it once the download completes,
                // through a PendingIntent handed to the cache service.
                case 11:
                    // Download the track and play it once cached:
                    if (mPlaylist != null) {
                        AudioItem audioItem2 = mPlaylist.getItem(position);
                        if (audioItem2 != null && audioItem2.isCacheable() && !audioItem2.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator, so
                            // PendingIntents built for different rows do not resolve to the same
                            // one.
                            int requestCode = IdGenerator.next();
                            Playlist mCurrPlaylist = mPlaylist;
                            String mTitle = audioItem2.title;
                            Intent playIntent2 = new Intent("com.belrato.dangduttopreggaeskaoffline.audio.action.PLAY", null, this, AudioService.class);
                            playIntent2.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.TRACK_INDEX", position);
                            playIntent2.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE", 0);
                            if (mCurrPlaylist != null) {
                                playIntent2.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYLIST_ID", mCurrPlaylist.id);
                            }
                            playIntent2.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio531481_PlaylistManager.getActionPrefix());
                            if (mTitle != null && !mTitle.isEmpty()) {
                                playIntent2.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.TITLE", mTitle);
                            }
                            // The playlist-load intent travels inside the play intent, so playback
                            // started later by the cache service can reload the playlist file
                            // first.
                            Intent playlistLoad = Audio531481_PlaylistManager.createLoadIntent(this, "Audio531481_playlist.json");
                            playIntent2.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoad, 0));
                            PendingIntent pendingIntent2 = PendingIntent.getService(this, requestCode, playIntent2, 0);
                            if (pendingIntent2 != null) {
                                // With the cache service bound the download starts directly;
                                // otherwise a DOWNLOAD intent carries the same uri and autoplay
                                // PendingIntent.
                                if (mCacheService != null) {
                                    mCacheService.startDownload(audioItem2.uri, false, true, pendingIntent2);
                                    break;
                                }
                                Intent download = new Intent("com.belrato.dangduttopreggaeskaoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.FROM_URI", audioItem2.uri);
                                download.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.AUTOPLAY", true);
                                download.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.AUTOPLAY_INTENT", pendingIntent2);
                                startService(download);
                                break;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    return true;
                // Group 12 queues a download without autoplay, directly or through a DOWNLOAD
                // intent with AUTOPLAY false.
                case 12:
                    if (mPlaylist != null) {
                        AudioItem audioItem4 = mPlaylist.getItem(position);
                        if (audioItem4 != null && audioItem4.isCacheable() && !audioItem4.type.isLiveStream()) {
                            if (mCacheService != null) {
                                mCacheService.queueDownload(audioItem4.uri);
                                return true;
                            }
                            Intent queueIntent = new Intent("com.belrato.dangduttopreggaeskaoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            queueIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.FROM_URI", audioItem4.uri);
                            queueIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.AUTOPLAY", false);
                            startService(queueIntent);
                            return true;
                        }
                    }
                    return true;
                // Group 13 cancels a download, but only through a bound cache service; with none
                // nothing happens.
                case 13:
                    if (mPlaylist != null && mCacheService != null) {
                        AudioItem audioItem5 = mPlaylist.getItem(position);
                        if (audioItem5 != null) {
                            mCacheService.cancelDownload(audioItem5.uri);
                            return true;
                        }
                    }
                    return true;
                // Groups 14 and 15 both play the row; break leads to the analytics lines after the
                // inner switch.
                case 14:
                case 15:
                    playTrack(position);
                    break;
                // Groups 16 and 17 pause or stop only when the row is this playlist's current
                // track in the service; other rows are ignored.
                case 16:
                    if (mAudioService != null && mPlaylist != null && mPlaylist.isSameAs(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(position)) {
                        mAudioService.startPosition = 0;
                        mAudioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                    return true;
                case 17:
                    if (mAudioService != null && mPlaylist != null && mPlaylist.isSameAs(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(position)) {
                        mAudioService.startPosition = 0;
                        mAudioService.setAutoStart(false);
                        Intent stopIntent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                    return true;
                // Group 18 restarts a row: the current track is seeked to 0 and its stored
                // progress cleared, while another row only has its stored progress cleared, which
                // needs the cache service.
                case 18:
                    if (mAudioService != null && mPlaylist != null) {
                        boolean notifyDataSetChanged = false;
                        if (mPlaylist.isSameAs(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(position)) {
                            mAudioService.startPosition = 0;
                            mAudioService.setAutoStart(false);
                            mAudioService.seekTo(0);
                            if (mCacheService != null) {
                                mCacheService.setProgress2(mPlaylist.getUri(position), 0);
                            }
                            notifyDataSetChanged = true;
                        }
                        else if (mCacheService != null) {
                            mCacheService.setProgress2(mPlaylist.getUri(position), 0);
                            notifyDataSetChanged = true;
                        }
                        if (notifyDataSetChanged) {
                            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    return true;
                // Group 19 deletes the cached file, directly or through a DELETE intent.
                case 19:
                    if (mPlaylist != null) {
                        AudioItem audioItem3 = mPlaylist.getItem(position);
                        if (audioItem3 != null) {
                            if (mCacheService != null) {
                                mCacheService.deleteCachedFile(audioItem3.uri);
                                return true;
                            }
                            Intent decacheIntent = new Intent("com.belrato.dangduttopreggaeskaoffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            decacheIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.FROM_URI", audioItem3.uri);
                            startService(decacheIntent);
                            return true;
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
                }
                // Reached only by the inner switch's break statements, from groups 11, 14 and 15.
                Audio531481.getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            }
        }
        else
        {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the screen and picks how the playlist arrives. Order: control stub and buttons, list,
     * restored state, launch intent, then the playlist decision, volume stream, ad, rotation and
     * colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio531481_activity_title);
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the root id from the music_controls
            // layout.
            musicControls.setInflatedId(-1);
            View inflaterView = musicControls.inflate();
            if (inflaterView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // them; the others are only wired to onClick.
        if (mPlayButton == null) {
            mPlayButton = (ImageButton)findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            mPlayButton.setOnClickListener(this);
        }
        if (mPauseButton == null) {
            mPauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            mPauseButton.setOnClickListener(this);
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
        // Set up the RecyclerView:
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows have a fixed size, so content changes do not resize the list itself.
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        if (appNameResId == -1) {
            appNameResId = AppNameProvider.getAppNameResId(this);
        }

        boolean trackInfoPending;

        // Restore instance state:

        if (savedInstanceState != null) {
            // A pending lookup, marked by a saved track info item, counts like an open info dialog
            // for the load below.
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            mShowingTrackInfo = trackInfoPending;
            mLastBad7Html = savedInstanceState.getString(LAST_BAD_HTML);
            mTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (mTrackInfoItem != null) {
                trackInfoPending = true;
            }
            mTrackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            mTrackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            mTrackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            mTrackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            mTrackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            mTrackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            mTrackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            // The saved title is shown again so the bar is not empty until the service reconnects.
            mStatusText = savedInstanceState.getString(STATUS_TEXT);
            if (mStatusText != null) {
                setTrackTitle(mStatusText);
            }
            mStartProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            mNeedRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            mPlaylistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        else {
            trackInfoPending = false;
        }

        boolean openedFromNotification = false;

        // Load the activity intent:

        Intent activityIntent = getIntent();
        if (activityIntent != null) {
            // The auto-play extras are honoured only on a fresh launch, not after recreation, so
            // rotating does not replay a track.
            mAutoPlayTrack = (savedInstanceState == null) ? activityIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            openedFromNotification = activityIntent.getBooleanExtra("fromNotification", false);
        }
        // A launch from the notification never auto-plays, because the service is already driving
        // playback.
        mAutoPlayPending = savedInstanceState == null && !openedFromNotification;

        // Restore or rebuild the playlist:
        if (!Audio531481_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandable playlists load the saved file through the manager; others are built from
            // the resource arrays right here.
            mPlaylistExpandable = Playlist.isExpandable(this, R.array.Audio531481_track_types, R.array.Audio531481_track_files);
            if (mPlaylistExpandable)
            {
                mNeedRefreshAction = true;
                // maxAge is 0 while a track info dialog is open or its lookup pending, and
                // 86400000 otherwise.
                loadPlaylist(!mShowingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else
            {
                // Non-expandable path: the playlist is built synchronously from the four resource
                // arrays and shown at once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio531481/playlist_972270_855081_531481";
                playlistExpander = playlistExpander.withResources(this, R.array.Audio531481_track_files, R.array.Audio531481_track_titles, R.array.Audio531481_track_descriptions, R.array.Audio531481_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerClassName = getClass().getName();
                mPlaylist = playlistExpander.build();
                refreshList();
            }
        }
        else
        {
            // The manager is already busy, so no new request is sent; the flags are recomputed
            // only on a fresh launch because recreation restored them.
            if (savedInstanceState == null)
            {
                mNeedRefreshAction = mPlaylistExpandable = Playlist.isExpandable(this, R.array.Audio531481_track_types, R.array.Audio531481_track_files);
            }
            // An expansion still running keeps its spinner across recreation.
            if (Audio531481_PlaylistManager.isExpanding(this))
            {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            mRotation = display.getRotation();
        }
        // -1 makes applyColors derive the colors from the toolbar theme until a swatch arrives in
        // onToolbarSwatchReady.
        applyColors(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the lookup progress; their contents are set in
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
        // The inflated view is kept in mTrackInfoView so onPrepareDialog and onSaveInstanceState
        // can reach its fields and scroll view.
        case 2:
            mTrackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return (new android.support.v7.app.AlertDialog.Builder(this)).setCancelable(true).setView(mTrackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialoginterface, int i)
                {
                    mShowingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    mShowingTrackInfo = false;
                }
            }).create();

        // Indeterminate progress shown while a metadata task runs; onPrepareDialog starts the
        // task.
        case 3:
            ProgressDialog trackInfoDialog = new ProgressDialog(this);
            trackInfoDialog.setMessage(getString(R.string.getting_track_info));
            trackInfoDialog.setIndeterminate(true);
            trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    // Cancelling stops the task and removes the dialog so a later request starts a
                    // fresh lookup; with no task the cancel does nothing more.
                    if (mInfoTask != null)
                    {
                        mInfoTask.cancel(true);
                        mInfoTask = null;
                        mTrackInfoItem = null;
                        Audio531481.this.removeDialog(3);
                    }
                }

            });
            return trackInfoDialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Inflates the list options menu, promoting or removing share and keeping refresh only for
     * expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // mShowShareAction keeps share always visible in the toolbar with its icon; otherwise the
        // item is removed.
        if (mShowShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // A spinner requested before the menu existed is shown now that the refresh item exists.
        if (mNeedRefreshAction)
        {
            mRefreshItem = menu.findItem(R.id.refresh);
            if (mStartProgressWhenReady)
            {
                startRefreshProgress();
            }
        }
        else
        {
            mRefreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class finishes the menu through its own overload taking the inflater and a
        // false flag.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        if (mInfoTask != null)
        {
            mInfoTask.cancel(true);
            mInfoTask = null;
        }
        mTrackInfoItem = null;
        mAudioService = null;
        super.onDestroy();
    }

    /**
     * Share, stop, refresh and mode items are handled here; items left unselected go to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean itemSelected = false;
        int id = item.getItemId();
        switch (id) {
        case R.id.share:
            Intent shareIntent = null;
            String shareText = "";
            // Share text prefers the prepared service's now-playing text plus a shareable uri,
            // even when the service plays another playlist.
            if (mAudioService != null && mAudioService.isPrepared()) {
                String nowPlayingText = mAudioService.getNowPlayingText();
                // The no_track placeholder is never shared as a track name.
                if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, nowPlayingText);
                }
                AudioItem audioItem = mAudioService.getCurrentItem();
                if (audioItem != null && audioItem.hasShareableUri()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += audioItem.uri;
                }
            }
            else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {
                // Without a prepared service the playlist's current item is described by
                // getNowPlayingText.
                shareText = getNowPlayingText(mPlaylist.getCurrentItem());
            }
            // Nothing to describe: the text falls back to listening_to with the app name.
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppNameProvider.getAppName(this, appNameResId));
            }
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            itemSelected = true;
            break;
        case R.id.stop:
            if (mAudioService != null) {
                Intent stopIntent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
                startService(stopIntent);
            }
            itemSelected = true;
            break;
        case R.id.refresh:
            savePrefs();
            expandPlaylist();
            Audio531481.getEventName();
            getActivityTitleForAnalytics();
            itemSelected = true;
            break;
        // This action only shows a no_current_track toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            itemSelected = true;
            break;
        // Shuffle items leave itemSelected false, so the base class also receives them.
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_single:
            if (mPlaylist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                itemSelected = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (mPlaylist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                itemSelected = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (mPlaylist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                itemSelected = true;
            }
            break;
        }
        // The base class is asked only for items not handled above; its answer is returned.
        if (!itemSelected && super.onOptionsItemSelected(item))
        {
            return true;
        }
        return itemSelected;
    }

    /**
     * Saves list position and player state whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePrefs();
        mConfigChanging = false;
    }

    /**
     * Dialog 2 is filled from the mTrackInfo fields; dialog 3 starts the metadata lookup for
     * mTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Fields are applied only while mShowingTrackInfo is true and the view exists.
        if (id == 2)
        {
            if (mShowingTrackInfo && mTrackInfoView != null)
            {
                TextView textView = (TextView) mTrackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // An empty title shows track_has_no_title instead.
                    textView.setText(mTrackInfoTitle != null && mTrackInfoTitle.length() > 0 ? mTrackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading = mTrackInfoView.findViewById(R.id.artist_heading);
                View lineView = mTrackInfoView.findViewById(R.id.artist_line);
                TextView textView2 = (TextView) mTrackInfoView.findViewById(R.id.artist_text);
                // Each section below hides its heading, divider and text when its value is null or
                // empty, and shows all three otherwise.
                if (mTrackInfoArtist == null || mTrackInfoArtist.length() <= 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView2 != null)
                    {
                        textView2.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null)
                    {
                        textView2.setText(mTrackInfoArtist);
                        textView2.setVisibility(View.VISIBLE);
                    }
                }

                heading = mTrackInfoView.findViewById(R.id.album_heading);
                lineView = mTrackInfoView.findViewById(R.id.album_line);
                textView2 = (TextView) mTrackInfoView.findViewById(R.id.album_text);
                if (mTrackInfoAlbum == null || mTrackInfoAlbum.length() <= 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView2 != null)
                    {
                        textView2.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null)
                    {
                        textView2.setText(mTrackInfoAlbum);
                        textView2.setVisibility(View.VISIBLE);
                    }
                }

                heading = mTrackInfoView.findViewById(R.id.year_heading);
                lineView = mTrackInfoView.findViewById(R.id.year_line);
                textView2 = (TextView) mTrackInfoView.findViewById(R.id.year_text);
                if (mTrackInfoYear == null || mTrackInfoYear.length() <= 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView2 != null)
                    {
                        textView2.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null)
                    {
                        textView2.setText(mTrackInfoYear);
                        textView2.setVisibility(View.VISIBLE);
                    }
                }

                heading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = mTrackInfoView.findViewById(R.id.shoutcast_line);
                textView2 = (TextView) mTrackInfoView.findViewById(R.id.shoutcast_text);
                if (mTrackInfoShoutcast == null || mTrackInfoShoutcast.length() <= 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView2 != null)
                    {
                        textView2.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null)
                    {
                        textView2.setText(mTrackInfoShoutcast);
                        textView2.setVisibility(View.VISIBLE);
                    }
                }

                heading = mTrackInfoView.findViewById(R.id.description_heading);
                lineView = mTrackInfoView.findViewById(R.id.description_line);
                textView2 = (TextView) mTrackInfoView.findViewById(R.id.description_text);
                // An empty description returns before the scroll is restored, so the offset
                // applies only when the description section is shown.
                if (mTrackInfoDescription == null || mTrackInfoDescription.length() <= 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView2 != null)
                    {
                        textView2.setVisibility(View.GONE);
                    }
                    return;
                }
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }
                if (lineView != null)
                {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView2 != null)
                {
                    textView2.setText(mTrackInfoDescription);
                    textView2.setVisibility(View.VISIBLE);
                    final ScrollView scrollview = (ScrollView)mTrackInfoView.findViewById(R.id.scrollview);
                    if (scrollview != null)
                    {
                        // Posted so the scroll runs after the dialog is laid out; an immediate
                        // scrollTo could land before the content has height.
                        scrollview.post(new Runnable() {
                            @Override
                            public final void run()
                            {
                                scrollview.scrollTo(0, mTrackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem mCurrTrackInfoItem = mTrackInfoItem;
            if (mCurrTrackInfoItem != null) {
                // Live streams query stream metadata only when isNewHtml is true for the uri;
                // otherwise the dialog opens at once with empty metadata.
                if (mCurrTrackInfoItem.type.isLiveStream()) {
                    if (isNewHtml(mCurrTrackInfoItem.uri)) {
                        mTrackInfoItem = mCurrTrackInfoItem;
                        MetadataTask shoutcastTask = new MetadataTask(new Audio531481DownloadListener(this, mCurrTrackInfoItem));
                        mInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] { mCurrTrackInfoItem.uri });
                        return;
                    }
                    showTrackInfo(mCurrTrackInfoItem, TrackMetadata.empty());
                    return;
                }
                // Other items are looked up by an asset task or a stream task; both report through
                // Audio531481TrackInfoCallback.
                mTrackInfoItem = mCurrTrackInfoItem;
                // Runs when the task finishes.
                TrackInfoCallback delegate = new Audio531481TrackInfoCallback(this, mCurrTrackInfoItem);
                // Asset paths are prefixed by the playlist folder when one is set. Example: folder
                // "music", uri "a.mp3" opens "music/a.mp3"; no folder opens "a.mp3".
                if (mCurrTrackInfoItem.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(delegate);
                    mInfoTask = assetTask;
                    try {
                        String assetUri = mCurrTrackInfoItem.uri;
                        String folder = mPlaylist != null ? mPlaylist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + assetUri : assetUri;
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    } catch (IOException ex) {
                        // When the asset cannot be opened, the task is dropped and a posted
                        // runnable shows the info for the item without metadata.
                        ex.printStackTrace();
                        mInfoTask = null;
                        mTrackInfoItem = null;
                        if (mHandler != null) {
                            mHandler.post(new Audio531481ShowInfoRunnable(this, mCurrTrackInfoItem));
                        }
                        return;
                    }
                }
                // Anything else is fetched by uri in a StreamInfoTask.
                StreamInfoTask remoteTask = new StreamInfoTask(delegate);
                mInfoTask = remoteTask;
                remoteTask.execute(new String[] { mCurrTrackInfoItem.uri });
                return;
            }
            // With no item to query, the progress dialog is removed in a posted task that runs
            // after onPrepareDialog returns, with a failure toast.
            if (mHandler != null) {
                mHandler.post(new Audio531481ErrorToastRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                int shuffleModeMenuItemId;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleModeMenuItemId = R.id.shuffle_mode_off;
                }
                else {
                    shuffleModeMenuItemId = R.id.shuffle_mode_on;
                }
                MenuItem shuffleModeMenuItem = subMenu.findItem(shuffleModeMenuItemId);
                if (shuffleModeMenuItem != null) {
                    shuffleModeMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeMenuId = R.id.repeat_mode_off;
                // Unknown repeat modes fall to the default branch and check repeat off.
                switch (repeatMode) {
                default:
                case OFF:
                    repeatModeMenuId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    repeatModeMenuId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    repeatModeMenuId = R.id.repeat_mode_all;
                    break;
                }
                MenuItem repeatModeMenuItem = repeatSubMenu.findItem(repeatModeMenuId);
                if (repeatModeMenuItem != null) {
                    repeatModeMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the menu types from setSound; a granted first result applies
     * the sound, mapping type 3 to sound type 4.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[])
    {
        switch (requestCode) {
        case 1: {
            // An empty result array means the request was interrupted, and nothing is applied.
            if (grantResults.length > 0 && grantResults[0] == 0) {
                applySound(mPendingPosition, 1);
            }
            break;
        }
        case 2: {
            if (grantResults.length > 0 && grantResults[0] == 0) {
                applySound(mPendingPosition, 2);
            }
            break;
        }
        case 3: {
            if (grantResults.length > 0 && grantResults[0] == 0) {
                applySound(mPendingPosition, 4);
            }
            break;
        }
        default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        }
        // The pending request is cleared for every code, granted or not, including codes passed to
        // the base class.
        mPendingType = -1;
        mPendingPosition = -1;
    }

    /**
     * Reloads expandable playlists when the activity comes back from stopped, based on what the
     * manager last did.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (mPlaylistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio531481_PlaylistManager.getStatus(this);
            // After an expansion the playlist is expanded again, and after a save it is loaded
            // from the file; other statuses trigger nothing.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        mConfigChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the track info state and flags needed to rebuild the dialogs and playlist state after
     * recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);
        // The item is saved only while a lookup is pending, which onCreate reads to treat the
        // lookup as still open.
        if (mTrackInfoItem != null) {
            state.putParcelable(GETTING_TRACK_INFO, mTrackInfoItem);
        }
        state.putString(LAST_BAD_HTML, mLastBad7Html);
        state.putBoolean(SHOWING_TRACK_INFO, mShowingTrackInfo);
        // The scroll offset is saved only while the info dialog shows; otherwise the key is absent
        // and onCreate restores 0.
        if (mShowingTrackInfo && mTrackInfoView != null) {
            View scrollview = mTrackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                mTrackInfoScrollY = scrollview.getScrollY();
                state.putInt(TRACK_INFO_SCROLL_Y, mTrackInfoScrollY);
            }
        }
        state.putString(TRACK_INFO_TITLE, mTrackInfoTitle);
        state.putString(TRACK_INFO_ALBUM, mTrackInfoAlbum);
        state.putString(TRACK_INFO_ARTIST, mTrackInfoArtist);
        state.putString(TRACK_INFO_YEAR, mTrackInfoYear);
        state.putString(TRACK_INFO_SHOUTCAST, mTrackInfoShoutcast);
        state.putString(TRACK_INFO_DESCRIPTION, mTrackInfoDescription);
        state.putBoolean(START_PROGRESS_WHEN_READY, mStartProgressWhenReady);
        state.putBoolean(NEED_REFRESH_ACTION, mNeedRefreshAction);
        state.putBoolean(PLAYLIST_IS_EXPANDABLE, mPlaylistExpandable);
        state.putString(STATUS_TEXT, mStatusText);
    }

    /**
     * Binds the services once per start, registers the three receivers if not already registered,
     * then refreshes the control bar.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        // The player type preference is re-read on each start.
        mPlayerType = PodcastPreferences.getPlayerType(this);
        // The cache binding shares this guard, so it is requested only together with the audio
        // service binding.
        if (!mServiceBound && !mServiceBindRequested)
        {
            mServiceBindRequested = true;
            Intent startIntent = new Intent("com.belrato.dangduttopreggaeskaoffline.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE", 0);
            bindService(startIntent, mConnection, Context.BIND_AUTO_CREATE);
            // mCacheBindRequested is set together with mServiceBindRequested, so onStop unbinds
            // both.
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), mCacheConnection, Context.BIND_AUTO_CREATE);
            mCacheBindRequested = true;
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // and nulls all three, so each start registers them once.
        if (mAudioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.belrato.dangduttopreggaeskaoffline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.belrato.dangduttopreggaeskaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.belrato.dangduttopreggaeskaoffline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.belrato.dangduttopreggaeskaoffline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.belrato.dangduttopreggaeskaoffline.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            mAudioServiceReceiver = new AudioServiceReceiver();
            if (mAudioServiceReceiver != null)
            {
                mBroadcastManager.registerReceiver(mAudioServiceReceiver, intentFilter);
            }
        }

        if (mRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            mRingtoneReceiver = new SetRingtoneReceiver();
            if (mRingtoneReceiver != null)
            {
                mBroadcastManager.registerReceiver(mRingtoneReceiver, intentFilter);
            }
        }

        if (mPlaylistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.belrato.dangduttopreggaeskaoffline.Audio531481.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.belrato.dangduttopreggaeskaoffline.Audio531481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.belrato.dangduttopreggaeskaoffline.Audio531481.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.belrato.dangduttopreggaeskaoffline.Audio531481.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.belrato.dangduttopreggaeskaoffline.Audio531481.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            mPlaylistReceiver = new PlaylistManagerReceiver();
            if (mPlaylistReceiver != null)
            {
                mBroadcastManager.registerReceiver(mPlaylistReceiver, intentFilter);
            }
        }

        // Fills the controls from whatever service state is already known; onServiceConnected
        // refreshes again when the binding arrives.
        refreshPlayerUi();
    }

    /**
     * Saves the playlist, cancels cache sync, unbinds both services, unregisters receivers and
     * drops cached views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        // The playlist file is saved only for expandable playlists, and not while the manager is
        // itself saving or expanding.
        if (mPlaylistExpandable && !Audio531481_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistToFile();
        }

        // cancel(true) may interrupt the worker; doInBackground checks isCancelled between items.
        if (mCacheSyncTask != null)
        {
            mCacheSyncTask.cancel(true);
            mCacheSyncTask = null;
        }
        // Unbinds even if the connection never arrived, because the bind was requested; both flags
        // are cleared so onStart binds again.
        if (mServiceBound || mServiceBindRequested)
        {
            unbindService(mConnection);
            mServiceBound = false;
            mServiceBindRequested = false;
        }
        if (mCacheBound || mCacheBindRequested)
        {
            unbindService(mCacheConnection);
            mCacheBound = false;
            mCacheBindRequested = false;
        }

        if (mAudioServiceReceiver != null)
        {
            mBroadcastManager.unregisterReceiver(mAudioServiceReceiver);
            mAudioServiceReceiver = null;
        }
        if (mRingtoneReceiver != null)
        {
            mBroadcastManager.unregisterReceiver(mRingtoneReceiver);
            mRingtoneReceiver = null;
        }
        if (mPlaylistReceiver != null)
        {
            mBroadcastManager.unregisterReceiver(mPlaylistReceiver);
            mPlaylistReceiver = null;
        }
        // Views cached in fields are dropped here and looked up again after the next start.
        mTitleView = null;
        mSeekBar = null;
        stopRefreshProgress();
    }

    /**
     * i is the swatch color for the control bar background and is skipped when -1; j goes to
     * applyColors, where -1 means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int i, int j)
    {
        if (i != -1)
        {
            mToolbarColor = i;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(mToolbarColor);
            }
        }
        applyColors(j);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Supplies the audio_main layout to the base activity.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * PLAYLIST_MODE and REPEAT_MODE are keys in the getPrefs file; the keys from LAST_BAD_HTML to
     * STATUS_TEXT are instance-state bundle keys.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
    /**
     * CURRENT_TRACK, LIST_INDEX and PLAYER_STATE are keys in the activity's getPreferences file,
     * written by savePrefs.
     */
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";

    /**
     * Runs once when the class loads, before any instance can call isParentReachable.
     */
    static
    {
        enabled = true;
        parentChecker = new AndromoActivity.ParentChecker();
    }
}
