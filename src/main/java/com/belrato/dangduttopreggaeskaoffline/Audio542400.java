/*
 * Shows one playlist as a list with playback controls, and drives playback through a bound
 * AudioService and downloads through a bound AudioCacheService. The list comes either straight
 * from resource arrays or from Audio542400_PlaylistManager, which loads or expands it. The manager
 * hands the list over through its static current-playlist slot and reports back by local
 * broadcasts to PlaylistManagerReceiver. onStart binds both services and registers the receivers,
 * and onStop undoes both, so these must stay paired. Player broadcasts update the controls only
 * while the service holds a list that isSameAs this screen's playlist. Row context menus start
 * ringtone setting behind a two-step permission flow, sharing, downloads and a track-info dialog
 * whose metadata is fetched in onPrepareDialog.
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
import android.content.res.Resources;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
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
 * Serves as the click listener for the control buttons and, through PlaylistAdapter, for row taps
 * and row context menus, so the adapter is built with this activity passed as both listeners.
 */
public class Audio542400 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Registered with the LocalBroadcastManager in onStart and dropped in onStop. It turns player
     * broadcasts into control updates. Every update runs on the main thread, because
     * LocalBroadcastManager delivers asynchronous broadcasts through the main looper.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context arg0, Intent intent) {
            String action = intent.getAction();
            // isPlayingThisPlaylist is false while audioService is still null, so broadcasts that
            // arrive before the player connection completes are dropped as well as those for
            // another screen's list.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.belrato.dangduttopreggaeskaoffline.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.extra.STATE");
                intent.getIntExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws IllegalArgumentException for a name that matches no constant
                // and NullPointerException when the extra is missing. The broadcast must therefore
                // carry an exact PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            // While preparing, the title comes from the service's now-playing text
                            // and the position display restarts at zero. The play/pause buttons
                            // already show pause, since a new track is on its way.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // The title is blanked only when it is not the no_track text, so a "no
                        // track" label set earlier by updateControls stays visible after a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // A pause starts the blinker, which flashes the elapsed time. Each of the
                        // other states calls stopBlink, so the time view becomes steadily visible
                        // again.
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows, so each row's play/pause/stream marker
                // follows the service without per-row tracking.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.belrato.dangduttopreggaeskaoffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same units as the seek bar maximum, which
                    // updateControls takes from getDuration. One value therefore drives both the
                    // bar and the formatted time text.
                    int position = intent.getIntExtra("com.belrato.dangduttopreggaeskaoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.belrato.dangduttopreggaeskaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.extra.NOW_PLAYING_TEXT");
                // A null or empty text becomes the no_track string. A real text is blanked instead
                // when the service is stopped and the title currently shows something other than
                // no_track. For example, a stopped player reporting "Song A" over the title "Song
                // A" leaves the title empty.
                if ( ! (text != null && text.length() != 0) ) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.belrato.dangduttopreggaeskaoffline.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.belrato.dangduttopreggaeskaoffline.broadcast.ERROR".equals(action)) {
                // An error message replaces the title and stays there until a later state or text
                // change. updateControls also leaves it in place, because it only rewrites titles
                // that are missing or equal to no_track.
                String errorMessage = intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService outcomes. Both branches are empty, so
     * the outcome of setAsSound does not change this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context arg0, Intent intent) {
            String action = intent.getAction();
            if ("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Receives the playlist manager's results. A loaded or expanded list replaces the playlist
     * field and is merged into the service. A failed load falls back to expanding from resources.
     * An expansion failure stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context arg0, Intent intent) {
            String action = intent.getAction();
            if ("com.belrato.dangduttopreggaeskaoffline.Audio542400.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The flag is computed before the playlist field is replaced, because it compares
                // the service's list with the list this screen showed until now. A service holding
                // no list counts as a match. The flag only decides whether the new list is handed
                // to the service below; nothing here starts playback.
                boolean playWhenReady = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // The modes are read from the preferences before the swap and then written onto
                // the new list. The user's current shuffle and repeat choices therefore override
                // whatever modes the stored file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio542400_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // mergePlaylist runs before refreshList, so the new list already has its
                    // current index aligned with the service's track when the rows are drawn.
                    mergePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Only the loaded path saves here. The expanded path relies on the
                    // SAVE_AFTER_EXPANDING extra that expandPlaylist puts on its request.
                    savePlaylist();
                    if (playWhenReady) {
                        // Everywhere in this class, the service's startPosition is reset to 0
                        // whenever the service is given a list.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    // refreshList and updateControls can redraw the time view, so when the service
                    // is paused on this list the blinker is restarted to keep the paused display
                    // flashing.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            }
            else if ("com.belrato.dangduttopreggaeskaoffline.Audio542400.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored list could be used, so the list is rebuilt from the resource arrays.
                // expandPlaylist also starts the refresh spinner, which the EXPANDED branch or the
                // ERROR_EXPANDING case stops.
                expandPlaylist();
            }
            else if ("com.belrato.dangduttopreggaeskaoffline.Audio542400.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playWhenReady = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio542400_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playWhenReady) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the manager's current playlist is null, so a failed
                // hand-over does not leave the refresh action spinning.
                stopRefreshAnimation();
            }
            else if ("com.belrato.dangduttopreggaeskaoffline.Audio542400.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.belrato.dangduttopreggaeskaoffline.Audio542400.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status name must match a PlaylistStatus constant, or valueOf throws.
                    // Saving and loading errors leave the screen as it is. Only an expansion error
                    // needs handling, because it is the only request that started the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Its onReceive does nothing, and onStart registers only the other three receivers.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context arg0, Intent intent) {
        }

    }

    // Brings the cache state of each playlist item in line with the files on disk and the player state.
    final class PlaylistCacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, as cacheConnection does. doInBackground and onPostExecute
         * dereference it without a null check.
         */
        Audio542400 activity;

        /**
         * Runs off the main thread on the playlist taken at its start, and reads the activity's
         * services directly. File existence is checked while storage is ready, whatever the network
         * state. Returns true when any cache entry was changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // The reference is taken once, so if the playlist field is replaced while the task
            // runs, the loop finishes over the list it started with.
            Playlist playlist = activity.playlist;
            boolean modified = false;
            if (playlist != null && activity.audioCacheService != null) {
                // When external storage is not mounted, exists stays false below. Every saved
                // entry then loses its saved flag, and every DOWNLOADED entry is reset to NONE.
                boolean keep = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
                boolean online = NetworkUtils.isOnline();
                // With the player bound, the loop also corrects the playing, streaming, paused and
                // stopped markers. Without it, only the file checks in the else branch run.
                if (activity.audioService != null) {
                    boolean sameAsPlaylist = playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, current is only consulted together with
                    // sameAsPlaylist at the stopped-marker check and the live-state step. No row
                    // of this list is then treated as the current track.
                    AudioItem currentItem = sameAsPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int j = 0; j < count; ++j) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(j);
                        if (item != null) {
                            String from = item.uri;
                            boolean current = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(from)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(from);
                                // A saved entry whose file is gone loses its saved flag. A saved
                                // entry whose file still exists is left alone.
                                if (cacheItem.saved) {
                                    boolean exists = false;
                                    if (keep &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                        exists = file.exists();
                                    }
                                    if (!exists) {
                                        activity.audioCacheService.setSaved(from, false);
                                        modified = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (keep &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                        exists = file.exists();
                                    }
                                    if (exists) {
                                        activity.audioCacheService.setSaved(from, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(from, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED entries are queued again only while online, and only for
                                // cacheable items that are not live streams, so no download is
                                // requested for a stream.
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && ! item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        ( ! sameAsPlaylist || ! current) ) {
                                    // A row left marked PLAYING or STREAMING is set to STOPPED
                                    // when it is not the service's current track on this list.
                                    // This clears markers left behind after the player moved on.
                                    activity.audioCacheService.setStatus(from, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // This step runs after the stopped-marker check, so the current row
                            // ends with the live state: STREAMING or PLAYING while playing, PAUSED
                            // while paused. In any other player state, nothing is written for it.
                            if (sameAsPlaylist && current) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(from, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(from, CacheItem.CacheState.PLAYING);
                                    }
                                    modified = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(from, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player, rows whose entries need no change are skipped with
                    // continue, so modified becomes true only when a saved flag or a DOWNLOADED
                    // status was actually rewritten.
                    int count = playlist.size();
                    for (int j = 0; j < count; ++j) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(j);
                        if (item != null) {
                            String from = item.uri;
                            if (activity.audioCacheService.hasItem(from)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(from);
                                if (cacheItem.saved) {
                                    boolean exists = false;
                                    if (keep &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                        exists = file.exists();
                                    }
                                    if ( ! exists) {
                                        activity.audioCacheService.setSaved(from, false);
                                    }
                                    else {
                                        // The saved file is still present, so nothing changed for
                                        // this row.
                                        continue;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (keep &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                        exists = file.exists();
                                    }
                                    if (exists) {
                                        activity.audioCacheService.setSaved(from, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(from, CacheItem.CacheState.NONE);
                                    }
                                }
                                else {
                                    // An entry that is neither saved nor DOWNLOADED needs no file
                                    // check here.
                                    continue;
                                }
                                // Reached only after setSaved or setStatus ran in one of the two
                                // branches above.
                                modified = true;
                            }
                        }
                    }
                }
            }
            // The boolean is autoboxed to Boolean and unboxed again in onPostExecute on the main
            // thread.
            return modified;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean built by doInBackground. When the task was cancelled, for
            // example by onStop, the list is not redrawn.
            Boolean modified = (Boolean) result;
            if ( !isCancelled() && modified) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }

    }

    /**
     * Builds the share text. Title "Song" with album "Live" and artist "Band" gives "Song (Live,
     * Band)". A title alone gives "Song". Web links add a space and the uri. With no title, the
     * uri is used alone. A non-empty result is wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String etc = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String title = item.title;
                String album = item.album;
                String artist = item.artist;
                String date = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasDate = (date != null && date.length() > 0);
                // A title with extras gets them in parentheses in the order album, artist, year.
                // For example, album "Live" with year "1999" and no artist gives "Song (Live,
                // 1999)".
                if (hasAlbum || hasArtist || hasDate) {
                    etc = title + " (";
                    if (hasAlbum) {
                        etc = etc + album;
                        if (hasArtist) {
                            etc = etc + ", " + artist;
                        }
                        if (hasDate) {
                            etc = etc + ", " + date;
                        }
                    } else if (hasArtist) {
                        etc = etc + artist;
                        if (hasDate) {
                            etc = etc + ", " + date;
                        }
                    } else if (hasDate) {
                        etc = etc + date;
                    }
                    etc = etc + ")";
                }
                else {
                    etc = title;
                }
                if (item.hasShareableUri()) {
                    if (etc.length() > 0) {
                        etc = etc + " ";
                    }
                    etc = etc + item.uri;
                }
            }
            else {
                // Without a title, the uri is used as is, without the shareable check applied to
                // titled items.
                if (item.uri != null && item.uri.length() > 0) {
                    etc = item.uri;
                }
            }
        }
        // An empty description returns "" rather than a bare listening_to text, so callers can
        // test for emptiness and substitute the app name.
        return etc.length() == 0 ? "" : getString(R.string.listening_to, etc);
    }

    /**
     * Reads the repeat mode the user chose last from the shared preferences, with OFF as the
     * default. Enum valueOf throws rather than returning null for an unknown stored name, so the
     * fallbacks below apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint. ONE_TRACK switches to the repeat-one
     * icon and ALL_TRACKS to the plain icon, both in the accent color, so the color tells on from
     * off.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            switch (repeatMode) {
                case OFF:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String playlistModeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(playlistModeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The shuffle icon keeps its drawable in SHUFFLE and only takes the accent color. SEQUENTIAL
     * and any other mode reset the drawable and use the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            int color = tintColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
            }
            b.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this screen's list, to the service's list, to the indicator and to
     * the preferences. The toast appears only for a non-empty message, so menu selections passing
     * null stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (serviceList.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when its order differs from this screen's
                // list. When both already share one order, for example because they are the list
                // just shuffled above, they stay in step instead of being shuffled twice.
                if (playlist == null || ! serviceList.hasSameOrder(playlist)) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call right after this sees the
                // new value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pushes a repeat mode to the service, to this screen's list, to the indicator and to the
     * preferences. Repeat and shuffle both live in the file returned by getPrefs.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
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
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * type 1, 2 and 3 stand for ringtone, notification and alarm sound, and serve as the
     * permission request code. The item index is stored in pendingRequestArg so
     * onRequestPermissionsResult knows which row to use. With storage write already granted, the
     * sound is set at once and the pending values are cleared.
     */
    private void requestPermissionAndSet(final int type, int playlistItemResIndex) {
        pendingRequestCode = type;
        pendingRequestArg = playlistItemResIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When the platform asks for a rationale, the request is made only after the user
                // confirms. Cancel or dismissal clears the pending values, so a later result
                // cannot act on a stale row.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int btnId) {
                                switch (btnId) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio542400.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                        } );
            }
            else {
                // The type doubles as the request code, which onRequestPermissionsResult switches
                // on to choose the sound type.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // pendingRequestArg was set from playlistItemResIndex at the top of this method, so it
            // holds the row being set. A type outside 1 to 3 does nothing but still clears the
            // pending values.
            switch (type) {
                case 1:
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Opens the system screen that grants writing system settings. The result comes back to
     * onActivityResult under REQUEST_WRITE_SETTINGS, which then continues with
     * requestPermissionAndSet using the pending values stored here.
     */
    private void requestWriteSettingsAndSet(final int type, int playlistItemResIndex) {
        pendingRequestCode = type;
        pendingRequestArg = playlistItemResIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int btnId) {
                        switch (btnId) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri opens the settings screen directly on this app's
                                // entry.
                                intent.setData(Uri.parse("package:com.belrato.dangduttopreggaeskaoffline"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                } );
    }

    /**
     * Both buttons use one click listener, which tells them apart by the button id. Back or a
     * touch outside goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Writing system settings needs a runtime grant only from Android M on. Older versions report
     * true.
     */
    private boolean canWriteSettings() {
        boolean can_write = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can_write = Settings.System.canWrite(this);
        }
        return can_write;
    }

    /**
     * Second step of the ringtone flow. Once write settings is granted, the storage permission
     * step runs with the stored type and row. A pending value of -1 means the flow was cancelled,
     * so nothing runs. If write settings is still not allowed, the pending values are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    requestPermissionAndSet(pendingRequestCode, pendingRequestArg);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 come from requestPermissionAndSet. An empty grantResults, as with an
     * interrupted request, counts as a denial. The pending values are cleared after every result,
     * including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Saves the track-info dialog state, the refresh flags and the status text under the keys that
     * onCreate reads back. The scroll offset is taken from the live dialog view only while the
     * dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressVisible);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    // Hands the given playlist to the service, keeping the service's current track when it plays the same list.
    private void mergePlaylist(Playlist playlist) {
        if (audioService != null) {
            if (playlist != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null) {
                    Playlist.checkState();
                    // The comparison uses the playlist field, not the parameter. A service list
                    // equal to the current list keeps its own index. A service list that is
                    // neither equal to the field nor the same list as the parameter ends the
                    // method early, without handing the list to the service.
                    if (!serviceList.isEqualTo(this.playlist)) {
                        if (!serviceList.isSameAs(playlist)) {
                            return;
                        }
                        int serviceIndex = serviceList.getCurrentIndex();
                        // The service's stored index is trusted only while it still points at the
                        // track the service plays. Otherwise the track is looked up in the new
                        // list, first as an item and then by uri. For example, a stored index 3
                        // whose track now sits at position 5 gives 5.
                        if (serviceIndex == -1 || !AudioItem.isSameTrack(serviceList.getItem(serviceIndex), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                serviceIndex = playlist.indexOf(currentItem);
                                if (serviceIndex == -1) {
                                    serviceIndex = playlist.indexOfUri(currentItem.uri);
                                }
                            }
                            else {
                                serviceIndex = -1;
                            }
                        }
                        // -1 or an index outside the new list leaves the list's own current index
                        // unchanged.
                        if (playlist.isValidIndex(serviceIndex)) {
                            playlist.setCurrentIndex(serviceIndex);
                        }
                    }
                    // The playback state is copied so the rows of the new list can show whether
                    // the service plays, pauses or stops.
                    playlist.playerState = audioService.getPlaybackState();
                }
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
            }
        }
    }

    /**
     * Clears the pending fetch at once, then posts the dialog work to handler. The handler was
     * created when the activity was constructed, so the work runs on the main thread whatever
     * thread delivered the metadata.
     */
    private void showTrackInfo(AudioItem item, TrackMetadata metadata) {
        pendingTrackItem = null;
        trackInfoTask = null;
        if (handler != null) {
            final AudioItem finalItem = item;
            final TrackMetadata finalMetadata = metadata;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    applyTrackInfo(finalItem, finalMetadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastHtml(finalItem.uri);
                }
            });
        }
    }

    private void applyTrackInfo(AudioItem item, TrackMetadata metadata) {
        // The empty-metadata case is detected by identity with TrackMetadata.empty(), so only that
        // instance or null falls back to the item's own title and description.
        if (metadata == null || metadata == TrackMetadata.empty()) {
            infoTitle = item.title;
            infoShoutcast = "";
            infoArtist = "";
            infoAlbum = "";
            infoYear = "";
            infoDescription = item.description;
        }
        else {
            String lineBreak = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                // A song title from the stream is placed under the item title after a blank line.
                // For example, "Radio X" with song "Tune" becomes "Radio X", an empty line, then
                // "Tune".
                infoTitle = item.title + lineBreak + lineBreak + metadata.getSongTitle();
            }
            else {
                infoTitle = item.title;
            }
            // A nonzero status value shows the online status. After it comes one line each for
            // current and unique listeners, peak, maximum and bitrate.
            String shoutcastTitle = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcastTitle += lineBreak;
            shoutcastTitle += getString(R.string.metadata_current_listeners, metadata.currentListeners,
                    metadata.uniqueListeners);
            shoutcastTitle += lineBreak;
            shoutcastTitle += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
            shoutcastTitle += lineBreak;
            shoutcastTitle += getString(R.string.metadata_max_listeners, metadata.maxListeners);
            shoutcastTitle += lineBreak;
            shoutcastTitle += getString(R.string.metadata_bitrate, metadata.bitrate);
            infoShoutcast = shoutcastTitle;
            infoArtist = "";
            infoAlbum = "";
            infoYear = "";
            infoDescription = item.description;
        }
    }

    /**
     * One Toast is kept and its text replaced, so repeated messages update a single toast instead
     * of queueing new ones.
     */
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
     * Before the options menu exists there is no refresh item to animate, so progressVisible
     * records the request. onCreateOptionsMenu replays it once it finds the item.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_progress);
            progressVisible = false;
        }
        else {
            progressVisible = true;
        }
    }

    /**
     * Clears both the action view and the pending request, so a menu created later will not start
     * a spinner that nobody stops.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressVisible = false;
    }

    /**
     * Asks the playlist manager service to load the saved JSON list for this screen if it is not
     * older than maxAge milliseconds. The outcome arrives as the LOADED or NOT_LOADED broadcasts
     * handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.belrato.dangduttopreggaeskaoffline.Audio542400.PlaylistManager.action.LOAD", null, this,
                com.belrato.dangduttopreggaeskaoffline.Audio542400_PlaylistManager.class);
        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME",
                "Audio542400" + "_playlist.json");
        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Builds an initial playlist with the current shuffle and repeat modes, stores it as the
     * manager's current playlist, and sends the ids of the four track resource arrays with the
     * EXPAND request. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.belrato.dangduttopreggaeskaoffline.Audio542400.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), com.belrato.dangduttopreggaeskaoffline.Audio542400_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio542400/playlist_972270_855081_542400";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Playlist p = builder.build();

        Audio542400_PlaylistManager.setCurrentPlaylist(p);

        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio542400_track_files);
        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio542400_track_titles);
        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio542400_track_descriptions);
        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio542400_track_types);
        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME",
                "Audio542400" + "_playlist.json");
        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The list travels through the manager's static current-playlist slot rather than the intent.
     * setCurrentPlaylist therefore has to run before startService sends the SAVE request.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.belrato.dangduttopreggaeskaoffline.Audio542400.PlaylistManager.action.SAVE", null, this,
                com.belrato.dangduttopreggaeskaoffline.Audio542400_PlaylistManager.class);
        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME",
                "Audio542400" + "_playlist.json");
        Audio542400_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Lowercases "Audio" and appends the suffix, giving "audio_event".
     */
    private static String getEventName() {
        String prefix = "Audio".toLowerCase();
        return prefix + "_event";
    }

    /**
     * Besides updating the view, records the text in statusText, which the receivers and
     * updateControls compare against no_track and which is saved in the instance state. The view
     * is looked up again after onStop or playTrack clears titleView.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Looks the seek bar up again if onStop cleared it, then puts both the bar and the elapsed
     * time back to zero.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * The blinker may have left the time view INVISIBLE, so it is made visible after stopping.
     * Nothing happens before currentTimeView has been looked up.
     */
    private void stopBlink() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks, in order, mounted storage, a playlist, a valid row, a non-live item and, for
     * ringtones only, a phone. Then it hands the item, the playlist folder and the sound type to
     * SetRingtoneService. Each failed check shows its own long toast instead.
     */
    private void setAsSound(int itemIndex, int soundType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    boolean setRingtone = true;
                    // The toast for this case uses unable_to_set_ringtone_on_wifi. Only ringtones
                    // are refused on devices without a phone; notification and alarm sounds go
                    // ahead.
                    if ( ! isPhoneAvailable() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        setRingtone = false;
                    }
                    if (setRingtone) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                    else {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for the toasts. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String name;
        switch (soundType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }

    /**
     * A missing TelephonyManager counts as a phone. The result is false only when a manager
     * reports PHONE_TYPE_NONE.
     */
    private boolean isPhoneAvailable() {
        boolean is_phone = false;
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if ( (telephonyManager == null) || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            is_phone = true;
        }
        return is_phone;
    }

    /**
     * Selects the row in this screen's list, hands the list to the service, and sends the play
     * action with the row as TRACK_INDEX. The item comes from the adapter, so with no adapter or
     * no item at the index only the selection changes. An unbound service is bound with the same
     * intent, and the connection callback refreshes the controls.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        RecyclerView.Adapter a = recyclerView.getAdapter();
        AudioItem currentItem = null;
        if (a != null) {
            currentItem = ((PlaylistAdapter) a).getItem(index);
        }
        if (currentItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing titleView makes the next setTrackTitle look the view up again.
                titleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                }
                else {
                    updateControls();
                }
            }
        }
    }

    /**
     * A fixed file name is used instead of getPreferences, so the shuffle and repeat modes are
     * shared by any screen that opens the same file. The scroll position in savePosition stays
     * private to this activity.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.belrato.dangduttopreggaeskaoffline.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * Stores the first fully visible row in this activity's preferences, together with the list's
     * player state and current track. refreshList scrolls back to listIndex. When no row is fully
     * visible, 0 is stored.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * Creates the adapter on the first call and afterwards only swaps its list, then restores the
     * saved scroll row. With both a list and the service present, it consumes any pending
     * auto-play request.
     */
    private void refreshList() {
        if (recyclerView != null) {
            RecyclerView.Adapter a = recyclerView.getAdapter();
            if (a == null) {
                RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio542400 );
                recyclerView.setAdapter(adapter);
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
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
            if (playlist != null && audioService != null) {
                // autoPlayIndex comes from the launching intent and is used once, then set to -1
                // even when the service's state blocked playback.
                if (autoPlayIndex >= 0) {
                    boolean play = playlist.isSameAs(audioService.getPlaylist());
                    // Plays when the service reports isStopped(), or when it is paused on a
                    // different list. A pause on this same list is left alone.
                    if (audioService.isStopped() || (audioService.isPaused() && !play)) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                }
                else {
                    // On a fresh launch not opened from a notification, the first track starts
                    // under the same stopped-or-paused rule as above.
                    if (autoPlayPending) {
                        boolean play = playlist.isSameAs(audioService.getPlaylist());
                        if (audioService.isStopped() || (audioService.isPaused() && !play)) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }
        }
    }

    /**
     * True whenever the service holds a list that isSameAs this screen's list, whether that list
     * is playing, paused or stopped. It does not mean that audio is playing.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playing = false;
        if (audioService != null) {
            if (playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                playing = true;
            }
        }
        return playing;
    }

    /**
     * -1 means no track was requested by the launching intent. refreshList and playerConnection
     * reset it to -1 once consumed.
     */
    private int autoPlayIndex = -1;
    private boolean paused;
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    /**
     * True while a spinner was requested before the refresh menu item existed.
     * startRefreshAnimation sets it false once the item shows the spinner.
     */
    private boolean progressVisible;
    /**
     * Decides in onCreateOptionsMenu whether the refresh action stays in the menu. onCreate sets
     * it for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * Set on a fresh launch not coming from a notification. Cleared after the first chance to
     * start track 0.
     */
    private boolean autoPlayPending;
    boolean showingTrackInfo;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    AudioItem pendingTrackItem;
    InfoTask trackInfoTask;
    private PendingTask pendingSetup;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    int appNameResId = -1;
    /**
     * Placeholder colors until applyTheme replaces both with theme colors. accentColor is used for
     * active controls and tintColor for indicators that are off.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * These flags gate both the context menu entries in onCreateItemContextMenu and the matching
     * handlers in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;

    /**
     * A color of -1 means the accent is taken from the text color of the toolbar theme. Otherwise
     * the given color is used. tintColor starts equal to the accent and, when a toolbar theme
     * resolves, becomes its inactive variant. Transport buttons and texts get the accent; the
     * shuffle and repeat indicators get the tint.
     */
    private void applyTheme(final int color) {

        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeId));
            }
        }
        else {
            accentColor = color;
        }
        tintColor = accentColor;

        int rid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (rid != 0) {
            Resources.Theme toolbarTheme = ThemeUtils.resolveTheme(this, rid);
            tintColor = ThemeUtils.getInactiveColor(toolbarTheme, accentColor);
        }


        ImageView b = (ImageView) findViewById(R.id.play);
        if (b != null) {
            b.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        b = (ImageView) findViewById(R.id.pause);
        if (b != null) {
            b.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }

        b = (ImageView) findViewById(R.id.prev);
        if (b != null) {
            b.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        b = (ImageView) findViewById(R.id.next);
        if (b != null) {
            b.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        b = (ImageView) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        b = (ImageView) findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
    }

    /**
     * True when the uri differs from the last uri that MetadataTask reported as
     * ERROR_NOT_SHOUTCAST or ERROR_BAD_DATA. onPrepareDialog uses this to skip fetching metadata
     * from a stream already known to fail. A null uri gives false.
     */
    private boolean differsFromLastHtml(String html) {
        boolean differs = false;
        if (html != null) {
            String badHtml = lastBadHtml;
            if ( ! html.equals(badHtml)) {
                differs = true;
            }
        }
        return differs;
    }

    /**
     * serviceBound is set by the player connection. serviceBinding marks a bind that was requested
     * but may not have connected yet. onStop unbinds when either is set.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private boolean cacheBound;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private PlaylistCacheSyncTask cacheSyncTask;
    private View trackInfoView;
    int trackInfoScrollY;

    /**
     * Shared by all instances because the field is static.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        String[] parentArray = resources.getStringArray(R.array.activity_000_classes);
        return parentArray;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio542400_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * A background color of -1 leaves the controls bar as it is. The content color goes to
     * applyTheme, where -1 likewise means the theme's own color.
     */
    @Override
    protected void onToolbarSwatchReady(int bgcolor, int contentColor) {
        if (bgcolor != -1) {
            toolbarColor = bgcolor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(contentColor);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Managed dialogs: the progress dialog covers a metadata fetch and cancels it when dismissed,
     * and the info dialog's inflated view is kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState. OK and cancel on the info dialog clear showingTrackInfo, so it is not
     * restored after a rotation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            // cancel(true) also interrupts the task's worker thread. The dialog is
                            // then removed so the next showDialog builds a new one.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int btnId) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * The metadata fetch starts here, each time the progress dialog is prepared, based on
     * pendingTrackItem. Live streams use MetadataTask unless the uri failed before. Asset files
     * use AssetMetadataTask on an opened descriptor. Any other item uses StreamInfoTask on its
     * uri. trackInfoTask holds the running task so cancel and onDestroy can stop it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (differsFromLastHtml(item.uri)) {
                            pendingTrackItem = item;
                            MetadataTask streamTask = new MetadataTask(new MetadataTask.DownloadListener() {
                                @Override
                                public void onResult(TrackMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    if (code == MetadataTask.ERROR_NOT_SHOUTCAST || code == MetadataTask.ERROR_BAD_DATA) {
                                        // Only these two error codes are remembered, so the next
                                        // info request for the same stream skips the fetch and
                                        // shows the item's own fields.
                                        lastBadHtml = url;
                                    }
                                }
                            });
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                            return;
                        }
                        // A live stream that failed before goes straight to the info dialog with
                        // empty metadata.
                        showTrackInfo(item, TrackMetadata.empty());
                        return;
                    }
                    pendingTrackItem = item;
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            // An empty title from the file's tags falls back to the playlist
                            // item's title. Album, artist and year are taken as read, and empty
                            // values hide their sections in the dialog.
                            infoTitle = (info.title != null && info.title.length() > 0) ? info.title : item.title;
                            infoAlbum = info.album;
                            infoArtist = info.artist;
                            infoYear = info.year;
                            infoShoutcast = "";
                            infoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path joins the playlist folder and the item uri. Folder
                            // "music" with file "a.mp3" gives "music/a.mp3", and a null or empty
                            // folder gives "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        applyTrackInfo(item, TrackMetadata.empty());
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    StreamInfoTask metadataTask = new StreamInfoTask(listener);
                    trackInfoTask = metadataTask;
                    metadataTask.execute(new String[]{item.uri});
                    return;
                }
                // No pending item is left, as after a restore where the fetch had already ended,
                // so the progress dialog is removed. The call is posted and so runs after this
                // prepare call returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
            }
            case DIALOG_TRACK_INFO: {
                TextView tv;
                // The info dialog is filled only while showingTrackInfo is set and its view
                // exists. Each section is hidden when its value is null or empty.
                if ( ! showingTrackInfo || trackInfoView == null) {
                    return;
                }
                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    String title;
                    if (infoTitle == null || infoTitle.length() <= 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    else {
                        title = infoTitle;
                    }
                    tv.setText(title);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (infoArtist == null || infoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(infoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (infoAlbum == null || infoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(infoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (infoYear == null || infoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(infoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast == null || infoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(infoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (infoDescription == null || infoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                    // An empty description ends preparation here, so the scroll restore below runs
                    // only when a description is shown.
                    break;
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(infoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the new text is laid out.
                            // trackInfoScrollY holds the offset saved before a recreation, or 0
                            // for a newly opened dialog.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, and the
     * RecyclerView and layout manager exist before refreshList may run. Saved state is read before
     * choosing the playlist source, because the max age depends on the restored dialog flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio542400_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 is View.NO_ID, so the inflated controls keep the ids from their
            // own layout.
            stub.setInflatedId(-1);
            View stubView = stub.inflate();
            if (stubView == null) {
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
        ImageButton b = (ImageButton) findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppNameProvider.getAppNameResId(this);
        }

        boolean previousShowingTrackInfo = false;
        if (savedInstanceState != null) {
            // previousShowingTrackInfo also becomes true when a metadata fetch was pending at save
            // time. Either case makes the playlist load below use a max age of 0.
            showingTrackInfo = previousShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                previousShowingTrackInfo = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Auto-play requests from the intent are honoured only on a fresh start. A recreated
            // activity ignores them, so a rotation does not restart a track.
            autoPlayIndex = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = (savedInstanceState == null && ! fromNotification) ? true : false;

        // While the manager is already loading or expanding, no new request is sent. The running
        // one will broadcast its result, and only an expansion restarts the spinner.
        if ( ! Audio542400_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio542400_track_types, R.array.Audio542400_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The max age is in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000, one day. It is
                // 0 while the track-info dialog was showing or pending.
                long maxAge = ((showingTrackInfo || previousShowingTrackInfo) ? 0L : 24L * 60L * 60L * 1000L);
                loadPlaylist(maxAge);
            }
            else {
                // A list that is not expandable is built synchronously from the four resource
                // arrays and shown at once, without the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio542400/playlist_972270_855081_542400";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio542400_track_files, R.array.Audio542400_track_titles, R.array.Audio542400_track_descriptions, R.array.Audio542400_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio542400_track_types, R.array.Audio542400_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio542400_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, ll);

        WindowManager win = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = win.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyTheme(-1);
    }

    /**
     * Written by the MetadataTask error callback and read on the main thread, so it is volatile to
     * make the latest value visible.
     */
    volatile String lastBadHtml;
    private int toolbarColor;

    /**
     * Cancels a running metadata fetch. Service unbinding and receiver removal already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Dialog ids for showDialog. REQUEST_WRITE_SETTINGS differs from the permission request codes
     * 1 to 3 used in the ringtone flow.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Type and row of a ringtone request that waits for a permission. -1 in either field means no
     * request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;

    /**
     * Stores the scroll row, so a later refreshList returns to the same place.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        paused = false;
    }

    /**
     * An expandable list already expanded is expanded again, and one that was saved is reloaded if
     * not older than one day. Any other manager status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio542400_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60L * 60L * 1000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration change in progress before the instance is handed on.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        paused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the player and the cache service together, guarded by the binding flags. Each receiver
     * is registered only when its field is null, which onStop restores. updateControls runs before
     * any connection arrives, so the controls start out in the disabled no-track state.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playerIntent = new Intent("com.belrato.dangduttopreggaeskaoffline.audio.action.START", null, this,
                    AudioService.class);
            playerIntent.putExtra(
                    "com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE", 0);
            bindService(playerIntent, playerConnection, BIND_AUTO_CREATE);
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belrato.dangduttopreggaeskaoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.belrato.dangduttopreggaeskaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belrato.dangduttopreggaeskaoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.belrato.dangduttopreggaeskaoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.belrato.dangduttopreggaeskaoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belrato.dangduttopreggaeskaoffline.Audio542400.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belrato.dangduttopreggaeskaoffline.Audio542400.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belrato.dangduttopreggaeskaoffline.Audio542400.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belrato.dangduttopreggaeskaoffline.Audio542400.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belrato.dangduttopreggaeskaoffline.Audio542400.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateControls();
    }

    /**
     * Saves an expandable list unless the manager is saving or expanding. It then cancels the
     * cache sync and unbinds, drops the receivers and clears the cached views, so onStart can redo
     * everything.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio542400_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        boolean bindRequested = serviceBound || serviceBinding;
        if (bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Both binds are made together in onStart, so the cache connection is also unbound when
        // only the player bind was requested.
        if (cacheBound || bindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clearing these makes the next lookups find the views again after a restart.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle entries leave handled false, so super also sees them. The method then returns
        // true unless super returns false.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // This entry only shows a toast and does not scroll the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll row is saved before expanding, so refreshList can return to it when
                // PLAYLIST_EXPANDED arrives.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                String itemDescription = "";
                // With a prepared player, the share text is the now-playing text wrapped in
                // listening_to, plus the shareable uri. For example, "Song" with a shareable uri
                // gives the listening_to text for "Song", a space, then the uri. Otherwise the
                // current row is described, and with nothing found the app name is used.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        itemDescription = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (itemDescription.length() > 0) {
                            itemDescription += " ";
                        }
                        itemDescription += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    itemDescription = describeItem(playlist.getCurrentItem());
                }
                if (itemDescription.length() == 0) {
                    itemDescription = getString(R.string.listening_to, AppNameProvider.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, itemDescription);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the stored mode. Any mode other than SEQUENTIAL
        // checks the shuffle-on entry.
        MenuItem m = menu.findItem(R.id.shuffle_mode);
        if (m != null) {
            SubMenu sub = m.getSubMenu();
            if (sub != null) {
                int shuffleId;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleId = R.id.shuffle_mode_off;
                }
                else {
                    shuffleId = R.id.shuffle_mode_on;
                }
                m = sub.findItem(shuffleId);
                if (m != null) {
                    m.setChecked(true);
                }
            }
        }
        // The same check for repeat. An unknown mode falls back to the repeat-off entry.
        m = menu.findItem(R.id.repeat_mode);
        if (m != null) {
            SubMenu sub = m.getSubMenu();
            if (sub != null) {
                int shuffleId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        shuffleId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        shuffleId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        shuffleId = R.id.repeat_mode_all;
                        break;
                    default:
                        shuffleId = R.id.repeat_mode_off;
                        break;
                }
                m = sub.findItem(shuffleId);
                if (m != null) {
                    m.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With shareInActionBar set, share becomes an always-visible toolbar action. Otherwise it
        // is removed from the menu.
        if (shareInActionBar) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Keeps the refresh action only when refreshNeeded is set. A spinner requested before the
        // menu existed is started now through progressVisible.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressVisible) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    private int displayRotation = -1;

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Loads the content ad into the same container used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, ll);
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private SeekBar seekBar;

    /**
     * Shows pause only when playing is true and the service holds this screen's list. In every
     * other case play is shown, so a stop or a different list resets the pair.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isCurrentPlaylist = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks the seek bar up again on every call. When the service holds this list, the bar, times
     * and title follow the service and the one-second progress updater starts if it is playing.
     * Otherwise the controls are disabled and reset to the no-track state.
     */
    private void updateControls() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // The title is overwritten only when no title view or status text exists yet,
                    // or when the no_track text is shown. An error message set earlier therefore
                    // survives.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // A position or duration of -1 is shown as "0:00" instead of a negative time.
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // Seeking only affects the service while it holds this list. Otherwise the drag
                // just moves the time text.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private String statusText;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    /**
     * On connect, reads the service from the binder's serviceReference. A service without a list
     * gets this screen's list. A service already holding the same list has its instance adopted by
     * this screen and the adapter, so both share one object. Afterwards any pending auto-play is
     * consumed, and the indicators are set from the stored modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updateControls();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() ==
                    AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist playerPlaylist = audioService.getPlaylist();
                if (playerPlaylist == null || playerPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                else {
                    if (playlist.isSameAs(playerPlaylist)) {
                        playlist = playerPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playerPlaylist);
                        }
                    }
                }
                // Unlike refreshList, an index from the intent plays here whatever the service's
                // current state is.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                }
                else {
                    if (autoPlayPending) {
                        // && binds tighter than ||, so track 0 starts when the service is stopped,
                        // or paused on a different list, the same rule as refreshList.
                        if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))
                            playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIcon(shuffleMode);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        // Only the bound flag is cleared. audioService keeps its reference until onDestroy sets it
        // to null.
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

    };

    /**
     * On connect, switches the cache service to the shared file and preloads this screen's own
     * file before starting the sync task, so the task sees the entries of this list. onStop
     * cancels the task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preload("Audio542400" + "_cache.dat");
            cacheSyncTask = new PlaylistCacheSyncTask();
            cacheSyncTask.activity = Audio542400.this;
            cacheSyncTask.execute();
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingSetup = null;
        }

    };

    /**
     * Created while the activity is constructed, on the main thread, so the Runnables posted to it
     * run there.
     */
    private final Handler handler = new Handler();
    // Toggles the elapsed time display while playback is paused.
    private Blinker blinkTask = new Blinker(new Runnable() {
        // Each run toggles the elapsed time once: blinkState true shows it, false hides it, then
        // the flag flips. Nothing happens before currentTimeView has been looked up.
        public void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkState = ! blinkState;
            }
        }
    });

    private boolean blinkState = false;

    /**
     * Reposts itself every 1000 ms while the service plays, and stops rescheduling once playback
     * ends. updateControls starts it, and onStop clears seekBar, which also halts it.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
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
        }
    };

    /**
     * Negative positions are ignored. Any other tapped row is played through playTrack.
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

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // Play hands this screen's list to the service and starts at its current index, or
                // 0 when there is no list.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(
                                this.audioService.getPlayAction(), null, this,
                                this.audioService.getClass());
                        intent.putExtra(
                                "com.belrato.dangduttopreggaeskaoffline.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra(
                                "com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE",
                                0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(this.audioService.getPauseAction(), null, this,
                                this.audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // When the service is not on this list, prev and next only move the selection
                    // in this screen's list and redraw. Nothing is played.
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(this.audioService.getPrevAction(), null, this,
                                this.audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter a = recyclerView.getAdapter();
                            if (a != null) {
                                recyclerView.getAdapter().notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(this.audioService.getNextAction(), null, this,
                                this.audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter a = recyclerView.getAdapter();
                            if (a != null) {
                                recyclerView.getAdapter().notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                this.audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                    // naming the new mode.
                    switch(repeatMode) {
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist row and the group id carries the action, as set in
        // onCreateItemContextMenu. An id of -1 goes to super.
        int playlistItemResIndex = item.getItemId();
        if (playlistItemResIndex == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;
        int groupId = item.getGroupId();
        // onCreateItemContextMenu adds groups 1, 2, 3, 4 and 6. The other group ids are handled
        // here as well. A case that breaks without acting ends at the final return true, so a
        // disabled action still counts as handled.
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    // The write-settings grant is checked first. Without it,
                    // requestWriteSettingsAndSet asks for it and onActivityResult then continues
                    // with the storage permission step.
                    if (canWriteSettings()) {
                        requestPermissionAndSet(1, playlistItemResIndex);
                    }
                    else {
                        requestWriteSettingsAndSet(1, playlistItemResIndex);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionAndSet(2, playlistItemResIndex);
                    }
                    else {
                        requestWriteSettingsAndSet(2, playlistItemResIndex);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionAndSet(3, playlistItemResIndex);
                    }
                    else {
                        requestWriteSettingsAndSet(3, playlistItemResIndex);
                    }
                    return true;
                }
                break;
            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(playlistItemResIndex);
                        if (item2 != null) {
                            String itemDescription = describeItem(item2);
                            if (itemDescription.length() == 0) {
                                // An item with nothing to describe is shared as listening to the
                                // app name.
                                itemDescription = getString(R.string.listening_to, AppNameProvider.getAppName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, itemDescription);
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
            case 6:
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(playlistItemResIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Opening the progress dialog triggers the fetch in onPrepareDialog, which
                        // reads pendingTrackItem.
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }
            case 11:
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(playlistItemResIndex);
                    if (audioItem != null && audioItem.isCacheable() && ! audioItem.type.isLiveStream()) {
                        boolean startStateful = true;
                        // Each PendingIntent gets its own request code from IdGenerator, so it is
                        // not merged with an earlier one that has an equal intent.
                        int requestCode = IdGenerator.next();
                        Playlist playlistCopy = playlist;
                        String itemTitle = audioItem.title;
                        Intent intent3 = new Intent("com.belrato.dangduttopreggaeskaoffline.audio.action.PLAY", null, this, AudioService.class);
                        intent3.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.TRACK_INDEX", playlistItemResIndex);
                        intent3.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE",
                                0);
                        if (playlistCopy != null) {
                            intent3.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYLIST_ID", playlistCopy.id);
                        }
                        intent3.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio542400_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && ! itemTitle.isEmpty()) {
                            intent3.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.TITLE", itemTitle);
                        }
                        Intent intent4 = Audio542400_PlaylistManager.createLoadIntent(this,
                                "Audio542400" + "_playlist.json");
                        // The play intent carries a PendingIntent that loads this screen's saved
                        // list, together with the list id and the manager's action prefix.
                        PendingIntent restoreIntent = PendingIntent.getService(this, IdGenerator.next(), intent4, 0);
                        intent3.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYLIST_LOAD_INTENT",
                                restoreIntent);
                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent3, 0);
                        if (playIntent != null) {
                            // With the cache service bound, the download starts directly with
                            // playIntent. Otherwise a DOWNLOAD intent with AUTOPLAY true and the
                            // same playIntent is sent to the service.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri,
                                        false, true, playIntent);
                                startStateful = false;
                            }
                            if (startStateful) {
                                intent3 = new Intent("com.belrato.dangduttopreggaeskaoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent3.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.FROM_URI",
                                        audioItem.uri);
                                intent3.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.AUTOPLAY",
                                        true);
                                intent3.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.AUTOPLAY_INTENT",
                                        playIntent);
                                startService(intent3);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                // Returns true even when the row is not cacheable or is a live stream, so nothing
                // else handles that selection.
                return true;
            }
            case 12:
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(playlistItemResIndex);
                    if (audioItem != null && audioItem.isCacheable() && ! audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            // Queues a download of a cacheable, non-live item, through the bound
                            // service or, when unbound, a DOWNLOAD intent with AUTOPLAY false.
                            audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            intent = new Intent("com.belrato.dangduttopreggaeskaoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            }
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(playlistItemResIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(playlistItemResIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16: // pause
                if (audioService != null && playlist != null) {
                    // Pause and stop act only on the row that is the service's current track on
                    // this list. Any other row breaks out and ends as handled without acting.
                    boolean isCurrent = playlist.isSameAs(audioService
                            .getPlaylist())
                            && playlist.isCurrentIndex(playlistItemResIndex);
                    if (isCurrent) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        intent = new Intent(
                                this.audioService.getPauseAction(), null,
                                this, this.audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSameAs(audioService
                            .getPlaylist())
                            && playlist.isCurrentIndex(playlistItemResIndex);
                    if (isCurrent) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        intent = new Intent(
                                this.audioService.getStopAction(), null,
                                this, this.audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            case 18: // rewind
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSameAs(audioService
                            .getPlaylist())
                            && playlist.isCurrentIndex(playlistItemResIndex);
                    // The current row is sought to 0 in the player and its cached progress is
                    // reset. Any other row only has its cached progress reset, which needs the
                    // bound cache service. The rows are redrawn only after a reset.
                    boolean reset = false;
                    if (isCurrent) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(playlistItemResIndex), 0);
                        }
                        reset = true;
                    }
                    else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(playlistItemResIndex), 0);
                            reset = true;
                        }
                    }
                    if (reset) {
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                        return true;
                    }
                }
                break;
            case 19: // delete
                if (playlist != null) {
                    AudioItem audioItem = playlist
                            .getItem(playlistItemResIndex);
                    if (audioItem != null) {
                        // Deletes the cached file through the bound service, or through a DELETE
                        // intent when the service is unbound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            intent = new Intent(
                                    "com.belrato.dangduttopreggaeskaoffline.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    com.belrato.dangduttopreggaeskaoffline.AudioCacheService.class);
                            intent.putExtra(
                                    "com.belrato.dangduttopreggaeskaoffline.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Each entry carries the row index as item id and the action as group id, the pair that
     * onContextItemSelected decodes. Only valid rows get entries. The info entry needs a non-null
     * item, and the ringtone entry also needs a phone.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int i) {
        if (playlist != null) {
            if (playlist.isValidIndex(i)) {
                AudioItem item = playlist.getItem(i);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, i, ContextMenu.NONE, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && isPhoneAvailable()) {
                    menu.add(1, i, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, i, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, i, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, i, ContextMenu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

}
