/*
 * Plays a Playlist's tracks through one MediaPlayer in the background and keeps screens informed
 * with local broadcasts. Commands arrive as start intents or as calls on the bound instance. A
 * play request for a playlist the service does not hold is parked in the pending fields and the
 * playlist's load PendingIntent is fired; the manager's hook later hands the playlist back on the
 * main thread. prepare picks an asset, a cached file or the network uri and prepares
 * asynchronously. Every state change passes through setState, which drives the Wi-Fi lock, the
 * notification and STATE_CHANGED.
 */
package com.belrato.dangduttopreggaeskaoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.IOException;

/**
 * Plays the current playlist in the background. Screens bind to it (ACTION_START) to hand over
 * their playlist and read its state, and start it with the play, pause, stop, previous and next
 * actions. It reports through local broadcasts and shows a notification while it has a track.
 */
public class AudioService extends Service {

    /**
     * prepare sets Preparing, and onPrepared starts the player only if the state is still
     * Preparing. A pause during Preparing moves the state to Paused, so the track is left prepared
     * but silent.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Common prefix of every action, extra and broadcast name below.
     */
    private static final String P = "com.belrato.dangduttopreggaeskaoffline.";
    public static final String ACTION_START = P + "audio.action.START";
    public static final String ACTION_PLAY = P + "audio.action.PLAY";
    public static final String ACTION_PAUSE = P + "audio.action.PAUSE";
    public static final String ACTION_STOP = P + "audio.action.STOP";
    public static final String ACTION_PREVIOUS = P + "audio.action.PREVIOUS";
    public static final String ACTION_NEXT = P + "audio.action.NEXT";
    public static final String EXTRA_PLAYER_TYPE = P + "extra.PLAYER_TYPE";
    public static final String EXTRA_TRACK_INDEX = P + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYLIST_ID = P + "extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = P + "extra.PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_TITLE = P + "extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = P + "extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = P + "extra.STATE";
    public static final String EXTRA_SEEK_POSITION = P + "extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = P + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = P + "extra.ERROR_MESSAGE";
    public static final String BROADCAST_STATE_CHANGED = P + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = P + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = P + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = P + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = P + "broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_player";
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * While playing, positionUpdater broadcasts the position once per second.
     */
    private static final int POSITION_INTERVAL_MS = 1000;
    /**
     * Interval between metadata requests for a live stream.
     */
    private static final int METADATA_INTERVAL_MS = 30000;

    /** The running instance, for the playlist managers' hooks. */
    private static volatile AudioService instance;

    /** Offset in ms for the next track prepared; reset to 0 once used. */
    public int startPosition;

    /**
     * Main-thread handler. deliver posts loaded playlists to it from the managers' threads, and
     * the position and metadata updaters run on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private AudioManager audioManager;
    /**
     * Held only while a network track is preparing or playing; see setState.
     */
    private WifiManager.WifiLock wifiLock;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem = AudioItem.empty();
    /**
     * Index last announced in TRACK_CHANGED. It starts at -1 so the first track prepared at any
     * real index is announced.
     */
    private int currentIndex = -1;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True from onPrepared until the next reset or release. Every call that needs a prepared
     * player (position, duration, seek) checks it.
     */
    private boolean prepared;
    private boolean streaming;
    private boolean autoStart;
    /**
     * stop() ends the service only when no screen is bound to it.
     */
    private boolean bound;
    /**
     * Set only by a transient focus loss. It lets a regained focus resume just that pause, and any
     * explicit pause clears it.
     */
    private boolean pausedForFocusLoss;
    /**
     * Text last broadcast, so that sendNowPlayingText skips repeats.
     */
    private String nowPlayingText;
    private String songTitle = "";
    private MetadataTask metadataTask;
    /**
     * Id of the playlist a play request waits for; null when nothing waits. stop() clears it.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private String pendingTitle;

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Seeking happens before start, and startPosition is zeroed so an offset applies to
            // one track only.
            prepared = true;
            if (startPosition > 0) {
                mp.seekTo(startPosition);
            }
            startPosition = 0;
            // If the user paused while the track was preparing, the state is Paused and the player
            // stays unstarted until resume calls startPlayer.
            if (state == PlaybackState.Preparing) {
                startPlayer();
            }
        }
    };

    /** At a track's end the playlist's shuffle and repeat modes pick the next one. */
    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // advance returns false when the modes give no next track, and playback then stops.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.AUTOMATIC)) {
                prepare(playlist.getCurrentItem());
            } else {
                stop();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            fail();
            // Returning true marks the error as handled, so MediaPlayer does not call the
            // completion listener after it.
            return true;
        }
    };

    /** Pauses while another app (a phone call, say) holds the audio focus; a short loss resumes after. */
    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                // A user pause after the transient loss clears the flag, so the player then stays
                // paused.
                if (pausedForFocusLoss && state == PlaybackState.Paused) {
                    resume();
                }
                pausedForFocusLoss = false;
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                if (state == PlaybackState.Playing) {
                    // The flag is set after pause(), because pause() clears it.
                    pause();
                    pausedForFocusLoss = true;
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                // A permanent loss pauses without setting the flag, so regaining focus later does
                // not restart playback. Any other change value is left alone.
                pause();
            }
        }
    };

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // The chain stops rescheduling itself once the player is not playing or not prepared;
            // startPlayer starts a new chain.
            if (state == PlaybackState.Playing && prepared) {
                sendPosition(player.getCurrentPosition());
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    /** Asks a live stream's server for the song it plays: when the stream is prepared, then every 30 s unless paused. */
    private final Runnable metadataUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Stopped || !currentItem.type.isLiveStream()) {
                return;
            }
            // The next run is scheduled before the paused check, so a paused stream keeps polling
            // on schedule but sends no request.
            handler.postDelayed(this, METADATA_INTERVAL_MS);
            if (state == PlaybackState.Paused) {
                return;
            }
            final AudioItem item = currentItem;
            metadataTask = new MetadataTask(new MetadataTask.DownloadListener() {
                @Override
                public void onResult(TrackMetadata metadata) {
                    if (item == currentItem && metadata.getSongTitle().length() > 0) {
                        songTitle = metadata.getSongTitle();
                        sendNowPlayingText();
                    }
                }

                @Override
                public void onError(String url, int code) {
                }
            });
            metadataTask.execute(item.uri);
        }
    };

    /** Called by the playlist managers when a playlist file has been loaded. */
    public static void onPlaylistLoaded(Playlist playlist) {
        deliver(playlist);
    }

    /** Called by the playlist managers when a playlist has been expanded. */
    public static void onPlaylistExpanded(Playlist playlist) {
        deliver(playlist);
    }

    /** Hands a playlist from a manager's thread to the running service, which plays it if it waits for it. */
    private static void deliver(final Playlist playlist) {
        // The volatile field is read once, so the null check and the post use the same instance.
        final AudioService service = instance;
        if (service == null || playlist == null) {
            return;
        }
        // adoptPendingPlaylist touches the service's fields, so it runs on the main thread and not
        // on the manager's thread.
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                service.adoptPendingPlaylist(playlist);
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        if (wifiManager != null) {
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "AudioService");
            // Not reference counted, so one release frees the lock however many times setState
            // acquired it.
            wifiLock.setReferenceCounted(false);
        }
        // Starts as the no_track text, so the first sendNowPlayingText with that same text sends
        // nothing.
        nowPlayingText = getNowPlayingText();
        // From API 26 on, a notification needs a channel; IMPORTANCE_LOW keeps it silent.
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        bound = true;
        return new ServiceBinder<>(this);
    }

    @Override
    public void onRebind(Intent intent) {
        bound = true;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        bound = false;
        // An unbound, stopped service ends here unless it still waits for a playlist, which would
        // otherwise be lost. Returning true makes the system call onRebind on the next bind.
        if (state == PlaybackState.Stopped && pendingPlaylistId == null) {
            stopSelf();
        }
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent may be null, and then no action matches.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            // A request naming a playlist other than the one held waits for it to load. A request
            // without an id, or with the held id, plays from the held playlist.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                waitForPlaylist(playlistId, index, intent.getStringExtra(EXTRA_TITLE),
                        (PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // prepare runs even when previous() lands on the same track, so that track restarts
            // from its beginning.
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                prepare(playlist.getCurrentItem());
            }
        } else if (ACTION_NEXT.equals(action)) {
            // A manual advance that finds no track leaves playback as it is.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                prepare(playlist.getCurrentItem());
            }
        }
        // After the process is killed, the service is not recreated with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The field is cleared only if it still points at this instance, not at a newer one.
        if (instance == this) {
            instance = null;
        }
        releasePlayer();
        // Drops queued deliver posts and updater runs, so none of them reaches a destroyed
        // service.
        handler.removeCallbacksAndMessages(null);
        stopForeground(true);
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The list to play from; the track playing now goes on until another one is asked for. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // autoStart with a stopped player starts the new playlist's current track.
        if (autoStart && state == PlaybackState.Stopped && playlist != null && playlist.getCurrentItem() != null) {
            play(-1);
        }
    }

    /** When true, a playlist handed over while stopped starts playing its current track by itself. */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    /** The title of the track, or the song a live stream announces; no_track when there is none. */
    public String getNowPlayingText() {
        // An identity check against the sentinel; a real item with an empty title still counts as
        // a track.
        if (currentItem == AudioItem.empty()) {
            return getString(R.string.no_track);
        }
        // For a live stream, the song its server announces is shown instead of the station's
        // title.
        return songTitle.length() > 0 ? songTitle : currentItem.title;
    }

    /** The track loaded last; AudioItem.empty() when none was. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** A track is loaded in a prepared player, playing or paused. */
    public boolean isPrepared() {
        return prepared && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The track comes from the network (a live stream or a file not in the cache). */
    public boolean isStreaming() {
        return streaming;
    }

    /** Position in ms, -1 when unknown. */
    public int getPosition() {
        // getCurrentPosition is called only on a prepared player.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Length in ms, -1 when unknown (always for a live stream). */
    public int getDuration() {
        // A live stream has no meaningful length, so it reports -1 even when prepared.
        return prepared && !currentItem.type.isLiveStream() ? player.getDuration() : -1;
    }

    /** Seeks in the prepared track, or sets where the next one starts. */
    public void seekTo(int positionMs) {
        if (prepared) {
            player.seekTo(positionMs);
            sendPosition(positionMs);
        } else {
            // The offset is kept until onPrepared, which seeks to it and then zeroes it.
            startPosition = positionMs;
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /** Plays the playlist's track at index (-1: its current track); the paused or playing track goes on. */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // An index of -1 keeps the playlist's current index.
        if (index >= 0) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            return;
        }
        // The same track (same uri and title) is not reloaded: a paused track resumes, and a
        // playing or preparing one is left alone.
        if (state != PlaybackState.Stopped && AudioItem.isSameTrack(item, currentItem)) {
            if (state == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        prepare(item);
    }

    /** Loads a track into the player and prepares it; it starts when prepared. */
    private void prepare(AudioItem item) {
        // Updates stop before reset, so no queued run queries a player that is being reset.
        stopUpdates();
        if (player == null) {
            player = new MediaPlayer();
            player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            player.setOnPreparedListener(preparedListener);
            player.setOnCompletionListener(completionListener);
            player.setOnErrorListener(errorListener);
        } else {
            // An existing player is reused after reset; the listeners set at creation remain
            // attached.
            player.reset();
        }
        prepared = false;
        currentItem = item;
        songTitle = "";
        // The broadcast goes out only on an index change, so restarting the same index does not
        // announce it again.
        if (playlist.getCurrentIndex() != currentIndex) {
            currentIndex = playlist.getCurrentIndex();
            broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, currentIndex));
        }
        // songTitle was cleared just above, so the new track's title goes out.
        sendNowPlayingText();
        try {
            // Cleared first; only the network branch sets it. It must be right before
            // setState(Preparing), which decides on the Wi-Fi lock.
            streaming = false;
            if (item.isAsset()) {
                // The playlist's folder prefixes the asset path: folder "music" and uri "a.mp3"
                // open "music/a.mp3".
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder.isEmpty() ? item.uri : playlist.folder + "/" + item.uri);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The caller closes the descriptor, and it may be closed as soon as
                    // setDataSource returns.
                    afd.close();
                }
            } else if (isCached(item.uri)) {
                // isCached has already checked that the map exists and the file is there.
                player.setDataSource(AudioCacheService.getMap(CACHE_FILENAME).getFilePath(item.uri));
            } else {
                streaming = true;
                player.setDataSource(item.uri);
            }
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // The state is set before prepareAsync, so onPrepared finds Preparing and starts the
            // player.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
            // For a live stream the first metadata request goes out at once, not after 30 s.
            if (item.type.isLiveStream()) {
                handler.post(metadataUpdater);
            }
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    /** The offline cache holds the file of this uri. */
    private static boolean isCached(String uri) {
        AudioCacheMap cache = AudioCacheService.getMap(CACHE_FILENAME);
        // Both the index entry and the file on disk must be present; a deleted file falls back to
        // streaming.
        return cache != null && cache.isInCache(uri) && new File(cache.getFilePath(uri)).isFile();
    }

    /** Starts the prepared player once the audio focus is ours. */
    private void startPlayer() {
        // When focus is refused, the track is left Paused instead of playing. Without an
        // AudioManager no focus is requested.
        if (audioManager != null && audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            setState(PlaybackState.Paused);
            return;
        }
        player.start();
        setState(PlaybackState.Playing);
        // The callback is removed before being posted again, so only one position chain runs.
        handler.removeCallbacks(positionUpdater);
        handler.postDelayed(positionUpdater, POSITION_INTERVAL_MS);
    }

    private void resume() {
        if (prepared) {
            startPlayer();
        } else {
            // An unprepared track goes back to Preparing, so onPrepared starts it when it is
            // ready.
            setState(PlaybackState.Preparing);
        }
    }

    private void pause() {
        // An explicit pause cancels any resume pending from a focus loss.
        pausedForFocusLoss = false;
        if (state == PlaybackState.Playing) {
            player.pause();
            handler.removeCallbacks(positionUpdater);
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
        }
    }

    /** Stops playing; the service ends unless a screen is bound to it. */
    private void stop() {
        // releasePlayer resets streaming first, so the following setState(Stopped) releases the
        // Wi-Fi lock.
        releasePlayer();
        pendingPlaylistId = null;
        setState(PlaybackState.Stopped);
        // setState(Stopped) leaves the notification alone, so it is removed here.
        stopForeground(true);
        if (!bound) {
            stopSelf();
        }
    }

    /** The track can't be played: stop, then tell the screens why (after the state, which clears their title). */
    private void fail() {
        String title = currentItem.title;
        stop();
        // The message is unable_to_play formatted with the title read before stop().
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play, title)));
    }

    private void stopUpdates() {
        handler.removeCallbacks(positionUpdater);
        handler.removeCallbacks(metadataUpdater);
        if (metadataTask != null) {
            // cancel(true) also interrupts a request that is under way.
            metadataTask.cancel(true);
            metadataTask = null;
        }
    }

    private void releasePlayer() {
        stopUpdates();
        if (player != null) {
            player.release();
            player = null;
        }
        // The flags are reset even when there was no player.
        prepared = false;
        streaming = false;
        if (audioManager != null) {
            // Abandoning focus stops the focus listener from resuming a released player.
            audioManager.abandonAudioFocus(focusListener);
        }
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    /** Remembers the track asked for in a playlist the service doesn't hold and has its manager load it. */
    private void waitForPlaylist(String playlistId, int index, String title, PendingIntent loadIntent) {
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        pendingTitle = title;
        if (state == PlaybackState.Stopped) {
            // A stopped service goes to the foreground so it keeps running while the playlist
            // loads; buildNotification shows the pending title.
            startForeground(R.id.audio_player_notification, buildNotification());
        }
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // If the load intent was cancelled, stop() clears the wait.
                stop();
            }
        }
    }

    private void adoptPendingPlaylist(Playlist loaded) {
        // Playlists nobody waits for are ignored, including those that arrive after stop() cleared
        // the wait.
        if (pendingPlaylistId == null || !pendingPlaylistId.equals(loaded.id)) {
            return;
        }
        // The wait is cleared first, so a second delivery of the same playlist is ignored.
        pendingPlaylistId = null;
        setPlaylist(loaded);
        play(pendingTrackIndex);
    }

    private void setState(PlaybackState newState) {
        // Repeating the current state sends no broadcast and rebuilds no notification.
        if (newState == state) {
            return;
        }
        state = newState;
        boolean loading = state == PlaybackState.Preparing || state == PlaybackState.Playing;
        if (wifiLock != null) {
            // Example: a cached file never holds the lock, while a stream holds it in Preparing
            // and Playing and releases it once paused.
            if (streaming && loading) {
                wifiLock.acquire();
            } else if (wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        updateNotification();
        // The player type sent is always PlayerType.STREAM's ordinal.
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name())
                .putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal()));
    }

    private void sendNowPlayingText() {
        String text = getNowPlayingText();
        if (!text.equals(nowPlayingText)) {
            nowPlayingText = text;
            updateNotification();
            broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, text));
        }
    }

    private void sendPosition(int positionMs) {
        broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, positionMs));
    }

    private void broadcast(Intent intent) {
        // Each broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    /** In the foreground while preparing or playing; a paused track keeps its notification; none when stopped. */
    private void updateNotification() {
        if (state == PlaybackState.Stopped) {
            return;
        }
        Notification notification = buildNotification();
        if (state == PlaybackState.Paused) {
            // stopForeground(false) keeps the paused track's notification but leaves the
            // foreground; notify then updates it under the same id.
            stopForeground(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(R.id.audio_player_notification, notification);
        } else {
            startForeground(R.id.audio_player_notification, notification);
        }
    }

    private Notification buildNotification() {
        // Preparing counts as playing, so the notification shows a pause button and cannot be
        // swiped away.
        boolean playing = state == PlaybackState.Playing || state == PlaybackState.Preparing;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_audio)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(pendingPlaylistId != null && pendingTitle != null ? pendingTitle : getNowPlayingText())
                .setOngoing(playing)
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        getString(playing ? R.string.menu_pause : R.string.menu_play),
                        serviceIntent(playing ? ACTION_PAUSE : ACTION_PLAY))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.menu_stop), serviceIntent(ACTION_STOP))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.menu_next), serviceIntent(ACTION_NEXT));
        // Tapping opens the playlist owner's activity, with the fromNotification flag set.
        if (playlist != null && playlist.ownerClassName != null) {
            Intent open = new Intent().setClassName(this, playlist.ownerClassName).putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private PendingIntent serviceIntent(String action) {
        // Each service intent uses request code 0, and their actions differ, so each button gets
        // its own PendingIntent.
        return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class), 0);
    }
}
