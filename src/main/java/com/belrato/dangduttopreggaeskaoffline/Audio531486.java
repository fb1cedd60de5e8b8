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
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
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
 * Serves as its own click listener for the transport buttons and as both listeners of
 * PlaylistAdapter, which is why refreshPlaylistView passes this three times when it creates the
 * adapter.
 */
public class Audio531486 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean stopAudioOnPause = true;

    /**
     * Static, so every instance shares one checker; isParentReachable asks it with the "material"
     * key.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

    /**
     * Holds -1 until onCreate resolves the app name resource through AppNameProvider; both share
     * paths use it for fallback text when no track text can be built.
     */
    int appNameValue = -1;

    /** Saves the playlist state and any other state that can change at runtime */
    private void savePlaylistState()
    {
        // Nothing is saved before onCreate has made the layout manager, so an early onPause leaves
        // the earlier saved values in place.
        if (this.layoutManager != null)
        {
            // Gives NO_POSITION when no row is wholly on screen, for example an empty list or one
            // row taller than the view, and the check below turns that into row 0.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            // These are the activity-private preferences, a separate file from getPrefs, which
            // holds shuffle and repeat; refreshPlaylistView reads listIndex back from here.
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (this.currentPlaylist != null)
                    {
                        // The state is stored by enum name, so renaming a PlaybackState constant
                        // changes what is written here.
                        editor.putString("playerState", this.currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", this.currentPlaylist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause, the
                    // caller, returns.
                    editor.commit();
                }
            }
        }
    }

    /** Returns true if we're playing from our local playlist */
    private boolean isPlayingCurrentPlaylist()
    {
        // Gives false until the player connection has fired, and also when no playlist has been
        // built or loaded, so callers treat both cases as another playlist playing.
        if (this.audioService == null || this.currentPlaylist == null)
            return false;

        Playlist servicePlaylist = this.audioService.getPlaylist();
        return this.currentPlaylist.isSameAs(servicePlaylist);
    }

    private boolean canWriteSettings()
    {
        // Settings.System.canWrite exists only from API 23; before that the write-settings
        // permission is granted at install, so the method returns true.
        if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M )
        {
            return android.provider.Settings.System.canWrite(this);
        }

        return true;
    }

    /** Returns true if the device has telephony or it can't be determined */
    private boolean hasPhoneService()
    {
        // A missing TelephonyManager counts as having a phone, so ringtone options stay on; only a
        // reported PHONE_TYPE_NONE hides the ringtone menu entry and blocks setAsSound for
        // ringtones.
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /** Start the refresh action and spinner, if ready */
    private void startRefreshSpinner()
    {
        // Before onCreateOptionsMenu has run, refreshItem is null, so the request is kept in
        // startProgressWhenReady and the menu code starts the spinner once the item exists.
        boolean startWhenReady = true;

        if (this.refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_action_progress);
            startWhenReady = false;
        }

        this.startProgressWhenReady = startWhenReady;
    }

    /** Stop the refresh action and spinner, if ready */
    private void stopRefreshSpinner()
    {
        // Clearing the flag as well stops a later onCreateOptionsMenu from restarting a spinner
        // that has already been stopped.
        if (this.refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, (View) null);

        this.startProgressWhenReady = false;
    }

    /** Updates the UI for controlling audio playback */
    private void updateSeekBarUi()
    {
        // The view is looked up again on every call because onStop sets seekBar to null.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar == null)
            return;

        // Set the seekbar initial position
        if (this.audioService != null && this.isPlayingCurrentPlaylist())
        {
            // The enabled branch runs only when the bound service is playing this activity's
            // playlist; otherwise the else branch resets every control to the idle look.
            this.seekBar.setEnabled(true);

            if (this.audioService.isPrepared())
            {
                // The seekbar runs over the same units as getDuration and getPosition, so progress
                // values go straight to seekTo and TimeFormatter without conversion.
                this.seekBar.setMax(this.audioService.getDuration());

                // The service's now-playing text replaces the title only when nothing meaningful
                // is shown yet: no cached view, no status text, or the "no track" text, so an
                // error message set by a broadcast is kept.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track)))
                    this.setTrackTitle(this.audioService.getNowPlayingText());

                int currentPosition = this.audioService.getPosition();
                // A position of -1 means the service can't report one, so the bar and label fall
                // back to the start.
                if (currentPosition != -1)
                {
                    this.seekBar.setProgress(currentPosition);
                    this.setCurrentTime(TimeFormatter.format(currentPosition));
                }
                else
                {
                    this.seekBar.setProgress(0);
                    this.setCurrentTime("0:00");
                }

                int duration = this.audioService.getDuration();
                String durationText = "0:00";
                if (duration != -1)
                    durationText = TimeFormatter.format(duration);
                this.setTotalTime(durationText);

                // While playing, the progress ticker is started one second out and then reposts
                // itself; a paused or prepared-but-idle service leaves the bar where it is.
                if (this.audioService.isPlaying())
                    this.seekBar.postDelayed(this.progressTicker, 1000L);
            }
            else
            {
                this.seekBar.setProgress(0);
            }

            // The listener is set again on each call; the closure reads audioService at event
            // time, so it follows the field if the service is replaced.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only user drags move playback, since progress set from code, by the ticker
                    // or by broadcasts, also fires this callback with fromUser false.
                    if (fromUser && audioService != null)
                    {
                        if (isPlayingCurrentPlaylist())
                            audioService.seekTo(progress);

                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override public final void onStartTrackingTouch(SeekBar seekBar) { }
                @Override public final void onStopTrackingTouch(SeekBar seekBar) { }
            });

            // Passing the service's own playing flag keeps the buttons in step with what was just
            // drawn on the seekbar.
            Audio531486.this.updatePlayControls(this.audioService.isPlaying());
        }
        else
        {
            // With no service or another playlist playing, the bar is disabled so a drag can't
            // seek a track the user isn't looking at.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);

            this.updatePlayControls(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));

            this.startBlink();

            // Redraws every row so any row that showed the playing state is drawn as idle again.
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /** Shows/hides play and pause controls as necessary */
    private void updatePlayControls(boolean playing)
    {
        // A true argument is ignored unless the service is playing this playlist; for example,
        // updatePlayControls(true) while another activity's playlist plays still shows the play
        // button.
        if (playing && this.isPlayingCurrentPlaylist())
            playing = true;
        else
            playing = false;

        /* The play and pause buttons are toggled based on this state */
        if (this.playButton == null)
            this.playButton = (ImageButton) this.findViewById(R.id.play);

        // The play and pause buttons are shown one at a time, so exactly one of them is visible
        // once both have been found in the layout.
        if (this.playButton != null)
        {
            if (playing)
                this.playButton.setVisibility(View.GONE);
            else
                this.playButton.setVisibility(View.VISIBLE);
        }

        if (this.pauseButton == null)
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);

        if (this.pauseButton != null)
        {
            if (playing)
                this.pauseButton.setVisibility(View.VISIBLE);
            else
                this.pauseButton.setVisibility(View.GONE);
        }
    }

    /** Stops the blinking and leaves the current time visible */
    private void startBlink()
    {
        // Called on the Preparing, Playing and Stopped states; only the Paused state starts the
        // blinker, so the time text flashes just while paused.
        if (this.blinker != null && this.currentTimeView != null)
        {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void applyColors(int titleColor)
    {
        // A value of -1 means no custom color; the title color then comes from the toolbar theme,
        // and if that attribute isn't set, normalColor keeps its earlier value.
        if (titleColor == -1)
        {
            /* Use the color that was chosen for the title if there wasn't a custom color chosen */
            int titleTheme = ThemeUtils.resolveResourceId(Audio531486.this, R.attr.toolbar_theme);
            if (titleTheme != 0)
            {
                titleColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(Audio531486.this, titleTheme));
                this.normalColor = titleColor;
            }
        }
        else
        {
            this.normalColor = titleColor;
        }

        // From here on, normalColor is the colour in use whether it was passed in or came from the
        // theme; onCreate passes -1 and onToolbarSwatchReady passes the swatch's contrasting
        // colour.
        titleColor = this.normalColor;
        this.accentColor = titleColor;

        int titleTheme = ThemeUtils.resolveResourceId(Audio531486.this, R.attr.toolbar_theme);
        if (titleTheme != 0)
        {
            // accentColor is the theme's inactive variant of the normal colour; updateShuffleIcon
            // and updateRepeatIcon use it to show a mode as off.
            this.accentColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(Audio531486.this, titleTheme), this.normalColor);
        }

        // Apply colors to the play / pause images
        ImageView playImage = (ImageView) this.findViewById(R.id.play);
        // SRC_IN replaces each icon's pixels with the filter colour while keeping the icon's own
        // alpha shape.
        if (playImage != null)
            playImage.setColorFilter(this.normalColor, android.graphics.PorterDuff.Mode.SRC_IN);

        ImageView pauseImage = (ImageView) this.findViewById(R.id.pause);
        if (pauseImage != null)
            pauseImage.setColorFilter(this.normalColor, android.graphics.PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if( trackTitle != null )
            trackTitle.setTextColor( this.normalColor );

        TextView currentTime = (TextView) this.findViewById(R.id.time_current);
        if( currentTime != null )
            currentTime.setTextColor( this.normalColor );

        // Apply colors to the prev / next images
        ImageView prevImage = (ImageView) this.findViewById(R.id.prev);
        if (prevImage != null)
            prevImage.setColorFilter(this.normalColor, android.graphics.PorterDuff.Mode.SRC_IN);

        ImageView nextImage = (ImageView) this.findViewById(R.id.next);
        if (nextImage != null)
            nextImage.setColorFilter(this.normalColor, android.graphics.PorterDuff.Mode.SRC_IN);

        // Apply colors to the shuffle / repeat images
        ImageView shuffleImage = (ImageView) this.findViewById(R.id.indicator_shuffle);
        // The shuffle and repeat icons start in the accent (off) colour here; updateShuffleIcon
        // and updateRepeatIcon switch them to the normal colour when their mode is on.
        if (shuffleImage != null)
            shuffleImage.setColorFilter(this.accentColor, android.graphics.PorterDuff.Mode.SRC_IN);

        ImageView repeatImage = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatImage != null)
            repeatImage.setColorFilter(this.accentColor, android.graphics.PorterDuff.Mode.SRC_IN);

        TextView totalTime = (TextView) this.findViewById(R.id.time_total);
        if( totalTime != null )
            totalTime.setTextColor( this.normalColor );
    }

    /** Defines some things needed when binding to the audio service */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Fires on the main thread once bindService from onStart or playTrack succeeds; it adopts
        // or seeds the service's playlist and settles any pending auto-play.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder is the app's ServiceBinder, which holds a reference to the service rather
            // than the service itself, so audioService can still be null after this, which the
            // checks below allow for.
            ServiceBinder audioBinder = (ServiceBinder) binder;
            audioService = (AudioService) audioBinder.serviceReference.get();
            serviceBound = true;

            // The UI refresh comes first, so the controls reflect the service before the playlist
            // is adopted or auto-play starts below.
            updateSeekBarUi();

            if (audioService != null)
            {
                // A service paused on this playlist gets the blinking time display, the same cue
                // the Paused broadcast gives.
                if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                        blinker.start();
                }
            }

            // If our current playlist is empty or doesn't match the service playlist, use the service playlist instead
            if (currentPlaylist != null && audioService != null)
            {
                // With an empty service, the local playlist is handed over without auto-start and
                // at position 0; with a matching playlist, the service's instance is adopted so
                // its current index and state show in the list.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                else if (currentPlaylist.isSameAs(servicePlaylist))
                {
                    // From now on, the activity and the service share one Playlist object, so
                    // index changes by either side are seen by both and by the adapter.
                    currentPlaylist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }

                // An explicit AutoPlayTrack from the intent wins over a fresh launch; both flags
                // are cleared so refreshPlaylistView, which applies the same rules, doesn't start
                // a second track.
                if (Audio531486.this.autoPlayTrack >= 0)
                {
                    /* Play the specified track */
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    freshLaunch = false;
                }
                else if (freshLaunch)
                {
                    /* If playlist isn't already playing, start from beginning */
                    boolean playingCurrent = currentPlaylist.isSameAs(audioService.getPlaylist());
                    // On a fresh launch, play from the start only when the service is idle or
                    // paused on a different playlist; for example, a service already paused on
                    // this list stays paused.
                    if (audioService.isStopped() || (audioService.isPaused() && !playingCurrent))
                        playTrack(0);
                    freshLaunch = false;
                }

            }

            // The icons are read from the stored modes, not the service, so they match what
            // onPrepareOptionsMenu will check.
            Audio531486.this.updateShuffleIcon(getShuffleMode());
            Audio531486.this.updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag changes; audioService keeps its old reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    /** Starts up the cache service */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The cache binder is built like the player binder; the reference read here is used
            // with no null check.
            ServiceBinder cacheBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) cacheBinder.serviceReference.get();
            cacheBound = true;
            // The cache file is switched before the preload, then CacheSyncTask starts; this
            // connection is the only place that task is created.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preload("Audio531486_cache.dat");
            // The task reads activity fields directly, so it is handed this activity rather than
            // copies of its state.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio531486.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            // A pendingTask tied to the cache service is dropped together with the binding.
            pendingTask = null;
        }
    };

    /** Creates a strings for sharing what we're listening to */
    private String buildNowPlayingText(AudioItem currentAudioItem)
    {
        /* Get the name of the current track playing */
        boolean has_artist = false;
        // Builds "title (artist, album, year)" with empty parts left out; for example title
        // "Song", artist "Band", no album or year gives "Song (Band)".
        boolean has_album = false;
        boolean has_year = false;

        String audioText = "";
        if (currentAudioItem != null)
        {
            String title = currentAudioItem.title;
            if (title != null && title.length() > 0)
            {
                String artist = currentAudioItem.artist;
                String album = currentAudioItem.album;
                String year = currentAudioItem.year;

                if (artist != null && artist.length() > 0)
                    has_artist = true;

                if (album != null && album.length() > 0)
                    has_album = true;

                if (year != null && year.length() > 0)
                    has_year = true;

                // The bracket is added only when at least one extra field is present, so a bare
                // title is used as it is.
                if (has_artist || has_album || has_year)
                {
                    title += " (";

                    if (has_artist)
                    {
                        title += artist;
                        if (has_album)
                            title += ", " + album;

                        if (has_year)
                            title += ", " + year;
                    }
                    else if (has_album)
                    {
                        title += album;
                        if (has_year)
                            title += ", " + year;
                    }
                    else if (has_year)
                    {
                        title += year;
                    }

                    title += ")";
                }

                audioText = title;

                /* Add the URL to the audio text if the item has one */
                if (currentAudioItem.hasShareableUri())
                {
                    // A shareable URI is appended after a space, giving for example "Song (Band) "
                    // followed by the URI.
                    if (audioText.length() > 0)
                        audioText += " ";

                    audioText += currentAudioItem.uri;
                }
            }
            else
            {
                // Without a title, the URI alone is used, and it is added only once, not also by
                // the shareable-URI step above.
                String filename = currentAudioItem.uri;
                if (filename != null && filename.length() > 0)
                {
                    audioText = currentAudioItem.uri;
                }
            }
        }

        // An empty result stays empty instead of being wrapped, so callers can test its length and
        // fall back to the app name.
        return audioText.length() == 0 ? "" : this.getString(R.string.listening_to, audioText);
    }

    /**
     * The track info fields are all saved in onSaveInstanceState and read back in onCreate, so the
     * info dialog reopens with the same content after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackItem;
    InfoTask infoTask;
    /**
     * Volatile because it may be read from a thread other than the main one; it is saved and
     * restored with the instance state and compared in differsFromLastBad7Html.
     */
    volatile String lastBad7Html;

    private boolean differsFromLastBad7Html(String badHtml)
    {
        // True only for a non-null URI unequal to lastBad7Html; onPrepareDialog fetches
        // live-stream metadata only when this holds and otherwise shows empty metadata.
        boolean show = (badHtml != null && !badHtml.equals(lastBad7Html)) ? true : false;
        return show;
    }

    /** Gets metadata for the current track and displays it */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata)
    {
        // Clearing these first means the progress dialog's cancel listener and onSaveInstanceState
        // no longer see a fetch in progress.
        this.infoTask = null;
        this.pendingTrackItem = null;

        if (this.handler != null)
        {
            // The dialog work is posted to the handler, which runs it later on the main thread's
            // queue.
            this.handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Removing dialog 3 dismisses the progress dialog before the info dialog
                    // opens.
                    Audio531486.this.removeDialog(3);

                    String streamText = "";
                    // TrackMetadata.empty() is a sentinel compared by reference, so only that
                    // exact object takes the no-statistics branch.
                    if (metadata != null && metadata != TrackMetadata.empty())
                    {
                        String lineSep = System.getProperty("line.separator");
                        Audio531486.this.trackInfoTitle = "";

                        // When the stream reports a song title, it follows the track title after a
                        // blank line, for example "Station", two line separators, then "Artist -
                        // Song".
                        if (metadata.getSongTitle().length() > 0)
                            Audio531486.this.trackInfoTitle += audioItem.title + lineSep + lineSep + metadata.getSongTitle();
                        else
                            Audio531486.this.trackInfoTitle = audioItem.title;

                        // A non-zero status is shown as online; the remaining lines list
                        // listeners, peak, maximum and bitrate, one per line.
                        String onlineText = Audio531486.this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListenersText = Audio531486.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        String peakListenersText = Audio531486.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        String maxListenersText = Audio531486.this.getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        String bitrateText = Audio531486.this.getString(R.string.metadata_bitrate, metadata.bitrate);
                        streamText = onlineText + lineSep + currentListenersText + lineSep + peakListenersText + lineSep + maxListenersText + lineSep + bitrateText;
                    }
                    else
                    {
                        Audio531486.this.trackInfoTitle = audioItem.title;
                    }

                    Audio531486.this.trackInfoShoutcast = streamText;
                    // Artist, album and year are set to empty so onPrepareDialog hides those
                    // sections for these tracks.
                    Audio531486.this.trackInfoArtist = "";
                    Audio531486.this.trackInfoAlbum = "";
                    Audio531486.this.trackInfoYear = "";
                    Audio531486.this.trackInfoDescription = audioItem.description;

                    // The scroll position is reset so a new track's info opens at the top; only a
                    // saved instance state brings back a non-zero value.
                    Audio531486.this.trackInfoScrollY = 0;
                    Audio531486.this.showingTrackInfo = true;
                    // showDialog creates dialog 2 through onCreateDialog the first time and fills
                    // it through onPrepareDialog each time it opens.
                    Audio531486.this.showDialog(2);

                    Audio531486.this.differsFromLastBad7Html(audioItem.uri);
                }
            });
        }
    }

    /** The display rotation when the activity was created. */
    private int lastRotation = -1;

    /** Changes the shuffle icon based on the current mode */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        // Only the SHUFFLE case keeps the current drawable; every other mode resets it to the
        // plain shuffle icon in the accent colour.
        ImageButton shuffleButton = (ImageButton) this.findViewById( R.id.indicator_shuffle );
        if( shuffleButton != null )
        {
            switch(mode)
            {
                case SHUFFLE:
                    shuffleButton.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN );
                    break;
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    private void applyShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
        // The local list is changed first; its shuffle() reorders it in place when the mode is
        // SHUFFLE.
        if (this.currentPlaylist != null)
        {
            this.currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                this.currentPlaylist.shuffle();
        }

        if (this.audioService != null)
        {
            // The service keeps its own Playlist object, so the mode must also be set there for
            // playback order to change.
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                servicePlaylist.shuffleMode = mode;

                if (mode == Playlist.ShuffleMode.SHUFFLE)
                {
                    // When both references are the same object, it was already shuffled above and
                    // hasSameOrder is true, so it isn't shuffled a second time.
                    if (this.currentPlaylist == null || !servicePlaylist.hasSameOrder(this.currentPlaylist))
                        servicePlaylist.shuffle();
                }

            }
        }

        this.updateShuffleIcon(mode);

        // Save the setting
        SharedPreferences prefs = this.getPrefs();
        // The mode is stored by name in the shared preferences file so getShuffleMode restores it
        // on the next launch.
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu paths pass null and stay silent; the shuffle button passes text so a tap is
        // confirmed by a toast.
        if (toastText != null && toastText.length() > 0)
            this.showToast(toastText);
    }

    /** Changes the repeat icon based on the current mode */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        // OFF and unknown modes show the plain repeat icon in the accent colour, ONE_TRACK shows
        // the repeat-one icon and ALL_TRACKS the plain icon, both in the normal colour.
        ImageView prevButton = (ImageView) this.findViewById( R.id.indicator_repeat );
        if( prevButton != null )
        {
            switch(mode)
            {
                case OFF:
                    prevButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    prevButton.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN );
                    break;
                case ONE_TRACK:
                    prevButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    prevButton.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN );
                    break;
                case ALL_TRACKS:
                    prevButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    prevButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    prevButton.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN );
                    break;
                default:
                    prevButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    prevButton.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    /** Called whenever the state should change */
    private void applyRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        // Repeat goes through the service's setter, while shuffle in applyShuffleMode writes the
        // mode onto the service's playlist; both then save the mode by name.
        if (this.audioService != null)
            this.audioService.setRepeatMode(mode);

        if (this.currentPlaylist != null)
            this.currentPlaylist.repeatMode = mode;

        this.updateRepeatIcon(mode);

        // Save the setting
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            this.showToast(toastText);
    }

    /**
     * True only when created without saved state and not from a notification; cleared as soon as
     * one auto-play decision has been made.
     */
    private boolean freshLaunch;
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    /** True if the playlist has an "Expand Playlist" action, false otherwise. */
    private boolean needRefresh;
    private boolean showingTrackInfoPlaceholder;

    /**
     * Null until built in onCreate or delivered by the playlist manager; may be replaced by the
     * service's instance in onServiceConnected.
     */
    private Playlist currentPlaylist;

    private void loadPlaylistFile(long maxAgeMillis)
    {
        // Results come back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcasts; the second makes
        // PlaylistManagerReceiver call expandPlaylist.
        Intent intent = new Intent("com.belrato.dangduttopreggaeskaoffline.Audio531486.PlaylistManager.action.LOAD", null, Audio531486.this, Audio531486_PlaylistManager.class);
        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME", "Audio531486_playlist.json");
        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // onCreate passes 0 while track info is being restored and one day otherwise; onRestart
        // also uses one day.
        Audio531486.this.startService(intent);
    }

    private void savePlaylistFile()
    {
        Intent intent = new Intent("com.belrato.dangduttopreggaeskaoffline.Audio531486.PlaylistManager.action.SAVE", null, Audio531486.this, Audio531486_PlaylistManager.class);
        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME", "Audio531486_playlist.json");
        // The intent carries only the file name, so the playlist object is handed over through the
        // manager's static setter before the service starts.
        Audio531486_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        Audio531486.this.startService(intent);
    }

    private void expandPlaylist()
    {
        // The application context is used so the request isn't tied to this activity instance.
        Intent intent = new Intent("com.belrato.dangduttopreggaeskaoffline.Audio531486.PlaylistManager.action.EXPAND", null, Audio531486.this.getApplicationContext(), Audio531486_PlaylistManager.class);

        // The expander here has no tracks; it carries the path, modes and owner class, and the
        // manager fills it from the resource arrays passed below.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Audio531486.this);
        builder.path = "Audio531486/playlist_972270_855081_531486";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = Audio531486.this.getShuffleMode();
        builder.repeatMode = Audio531486.this.getRepeatMode();
        builder.ownerClassName = Audio531486.this.getClass().getName();

        Audio531486_PlaylistManager.setCurrentPlaylist(builder.build());

        // The manager gets the resource ids, not the strings, and reads the four parallel arrays
        // itself.
        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio531486_track_files);
        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio531486_track_titles);
        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio531486_track_descriptions);
        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio531486_track_types);
        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME", "Audio531486_playlist.json");
        // The manager saves the expanded list itself, which is why the PLAYLIST_EXPANDED branch
        // doesn't call savePlaylistFile.
        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        Audio531486.this.startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast calls
        // stopRefreshSpinner.
        Audio531486.this.startRefreshSpinner();
    }

    private PendingTask pendingTask;

    /** Set to true if the playlist is expandable, false otherwise. */
    private boolean playlistExpandable;

    private void refreshPlaylistView()
    {
        // Refresh the list adapter
        if (this.recyclerView == null)
            return;

        // The adapter is made once; later calls only swap its playlist so the RecyclerView keeps
        // its views.
        if (recyclerView.getAdapter() == null)
        {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.currentPlaylist, R.layout.audio_list_row_audio531486));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(this.currentPlaylist);
        }

        // Restore the last known list index
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Restores the row saved by savePlaylistState, 0 when nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null)
                this.layoutManager.scrollToPosition(listIndex);
        }

        // Start playing if a track was requested or this is a fresh launch
        if (this.currentPlaylist != null && this.audioService != null)
        {
            // Auto-play only starts when the service is idle or paused on another list; for
            // example, AutoPlayTrack 3 with the service paused on this list plays nothing, yet
            // both flags are still cleared.
            if (autoPlayTrack >= 0)
            {
                /* Play the specified track */
                boolean playingCurrent = this.currentPlaylist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playingCurrent))
                    this.playTrack(autoPlayTrack);

                autoPlayTrack = -1;
                this.freshLaunch = false;
            }
            else if (this.freshLaunch)
            {
                /* If playlist isn't already playing, start from beginning */
                boolean playingCurrent = this.currentPlaylist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playingCurrent))
                    this.playTrack(0);

                this.freshLaunch = false;
            }
        }
    }

    /**
     * -1 means no track was requested; onCreate reads the intent's AutoPlayTrack only on a first
     * creation, so a rotation doesn't replay it.
     */
    private int autoPlayTrack = -1;

    /** Preferences used to save current shuffle / repeat mode. */
    private SharedPreferences getPrefs()
    {
        // A named preferences file holding PLAYLIST_MODE and REPEAT_MODE, kept apart from the
        // activity's own preferences used for the list position.
        return this.getSharedPreferences("com.belrato.dangduttopreggaeskaoffline.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // Stored as the enum name and read back with valueOf, which throws on an unknown name and
        // never returns null.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        // Because valueOf never returns null, these fallbacks apply only when getPrefs returns
        // null.
        if (repeatMode == null)
        {
            if (this.currentPlaylist != null)
                repeatMode = this.currentPlaylist.repeatMode;
            else if (this.audioService != null)
                repeatMode = this.audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Missing values default to SEQUENTIAL by name; onClick and onPrepareOptionsMenu both rely
        // on this result.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        // As with repeat, this chain runs only when getPrefs gives no preferences object.
        if (shuffleMode == null)
        {
            if (this.currentPlaylist != null)
                shuffleMode = this.currentPlaylist.shuffleMode;
            else if (this.audioService != null)
                shuffleMode = this.audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Set in onServiceConnected, cleared on disconnect and in onStop.
     */
    private boolean serviceBound = false;
    /**
     * True from bindService until onStop; together with serviceBound it keeps onStart from binding
     * twice.
     */
    private boolean serviceBinding = false;
    /**
     * Assigned in onServiceConnected and set to null in onDestroy; nearly every use checks it
     * first.
     */
    private AudioService audioService;
    /**
     * Set when the cache connection fires; onStop unbinds the cache when this or a player bind
     * request is set.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    /**
     * Created with the activity on the main thread, so posted runnables run there.
     */
    private final Handler handler = new Handler();

    /**
     * These four flags gate both the context menu entries and the handling of their selections.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base class presumably calls setContentView here, since the views are looked up right
        // after.
        super.onCreate(savedInstanceState);

        // Create our local broadcast manager
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title to the custom string
        this.setToolbarTitle(R.string.Audio531486_activity_title);

        // Expand the stub to a full LinearLayout
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id, so onToolbarSwatchReady can find the
            // controls by R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            // If inflation returns no view, the stub is hidden; the lookups below then find
            // nothing and skip their listeners.
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // The buttons are cached in fields because updatePlayControls toggles them often.
        if (this.playButton == null)
            this.playButton = (ImageButton) this.findViewById(R.id.play);

        if (this.playButton != null)
            this.playButton.setOnClickListener(this);

        if (this.pauseButton == null)
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);

        if (this.pauseButton != null)
            this.pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // Set up the RecyclerView
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // The recycler is used without a null check, so the layout must contain R.id.recycler.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Only resolved once per instance; -1 is the unresolved marker.
        if (appNameValue == -1) {
            appNameValue = AppNameProvider.getAppNameResId(this);
        }
        // Restore saved information that isn't expensive to re-calculate
        boolean restoringTrackInfo = false;
        // Only cheap state comes back from the bundle; the playlist itself is rebuilt or reloaded
        // below.
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBad7Html = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was running, so it counts as restoring track info
            // even if the dialog wasn't showing.
            if (this.pendingTrackItem != null) restoringTrackInfo = true;

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null)
                this.setTrackTitle(this.statusText);
            // A spinner that was running before recreation is started again once the menu is
            // built.
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // If we were handed an intent, get the extras
        boolean restoringPlaylist = false;
        Intent intent = this.getIntent();
        if (intent != null)
        {
            // AutoPlayTrack is honoured only without saved state; after a rotation it is -1.
            this.autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            // A launch from the notification isn't a fresh launch, so the current playback is left
            // alone.
            restoringPlaylist = intent.getBooleanExtra("fromNotification", false);
        }

        /* This should be true if we're not restoring a previously saved instance state */
        this.freshLaunch = (savedInstanceState == null && restoringPlaylist == false);

        // Create our playlist from the string array
        if (Audio531486_PlaylistManager.isLoadingOrExpanding(this))
        {
            // While the manager is already loading or expanding, no new request is sent and its
            // broadcast is awaited.
            if (savedInstanceState == null)
            {
                // On a first creation, whether the list is expandable is worked out from the type
                // and file arrays; otherwise the restored value is kept.
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio531486_track_types,
                        R.array.Audio531486_track_files);

                this.needRefresh = this.playlistExpandable;
            }

            // A running expansion shows the spinner now, since its result broadcast will stop it.
            if (Audio531486_PlaylistManager.isExpanding(this))
                this.startRefreshSpinner();
        }
        else
        {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio531486_track_types,
                    R.array.Audio531486_track_files);

            if (this.playlistExpandable)
            {
                // Start the task to load up the playlist
                this.needRefresh = true;
                long maxAgeMillis = 0;
                // 0 is passed while the track info dialog is restored or pending, and one day
                // otherwise.
                if (this.showingTrackInfo == false && restoringTrackInfo == false)
                    maxAgeMillis = 86400000L; /* one day */
                this.loadPlaylistFile(maxAgeMillis);
            }
            else
            {
                // Create the playlist
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Audio531486.this);
                // A list that can't expand is built synchronously from the four arrays, so it
                // exists before the service connects.
                builder.path = "Audio531486/playlist_972270_855081_531486";

                builder = builder.withResources(this,
                        R.array.Audio531486_track_files,
                        R.array.Audio531486_track_titles,
                        R.array.Audio531486_track_descriptions,
                        R.array.Audio531486_track_types);

                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.ownerClassName = this.getClass().getName();

                // Shuffle and repeat come from the stored preferences, not from the arrays.
                this.currentPlaylist = builder.build();
                this.refreshPlaylistView();
            }
        }

        /* Make the volume buttons control music playback */
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Setup our ad control
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        // The window manager's display is read once here.
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            this.lastRotation = display.getRotation();

        // -1 applies the theme colours until onToolbarSwatchReady gives a swatch colour.
        this.applyColors(-1);
    }

    private SetRingtoneReceiver setRingtoneReceiver;

    @Override
    protected void onStart()
    {
        // The player type is read again on each start so a changed preference takes effect.
        super.onStart();

        /* Get the type of player to use */
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Start and bind to the service
        if (this.serviceBound == false && this.serviceBinding == false)
        {
            // Set before bindService so a second onStart before the callback doesn't bind again.
            this.serviceBinding = true;
            Intent serviceIntent = new Intent("com.belrato.dangduttopreggaeskaoffline.audio.action.START", null, this, AudioService.class);
            // The player-type extra is fixed at 0 here, as in the play and auto-play intents.
            serviceIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE", 0);
            Audio531486.this.bindService(serviceIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound under the same guard, so both services are bound and, in
            // onStop, unbound together.
            Audio531486.this.bindService(new Intent(AudioCacheService.ACTION_START, null, Audio531486.this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Create our receivers
        if (this.audioServiceReceiver == null)
        {
            // Create our receiver
            IntentFilter intentFilter = new IntentFilter("com.belrato.dangduttopreggaeskaoffline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.belrato.dangduttopreggaeskaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.belrato.dangduttopreggaeskaoffline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.belrato.dangduttopreggaeskaoffline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.belrato.dangduttopreggaeskaoffline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Each receiver is registered only while its field is null and is unregistered and
            // cleared in onStop, so a start/stop cycle never registers one twice.
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
        }

        if (this.setRingtoneReceiver == null)
        {
            // Create our receiver
            IntentFilter intentFilter = new IntentFilter("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null)
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
        }

        if (this.playlistManagerReceiver == null)
        {
            // Create our receiver
            IntentFilter intentFilter = new IntentFilter("com.belrato.dangduttopreggaeskaoffline.Audio531486.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.belrato.dangduttopreggaeskaoffline.Audio531486.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.belrato.dangduttopreggaeskaoffline.Audio531486.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.belrato.dangduttopreggaeskaoffline.Audio531486.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.belrato.dangduttopreggaeskaoffline.Audio531486.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null)
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
        }

        // At this point the service has usually not connected yet, so this mostly draws the
        // disabled state; onServiceConnected refreshes it.
        this.updateSeekBarUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // If the playlist is expandable, re-expand or reload it
        if (this.playlistExpandable)
        {
            // Only expandable playlists are refreshed on restart; fixed ones are kept as they are.
            AdManager.reset();

            PlaylistStatus playlistStatus = Audio531486_PlaylistManager.getStatus(this);
            // An expanded list is expanded again from resources; a saved list is reloaded with a
            // one-day age; other statuses do nothing.
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                this.expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED)
                this.loadPlaylistFile(86400000L /* one day */);
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    @Override
    protected void onStop()
    {
        super.onStop();

        /* If expandable playlist and it isn't saved, save it */
        if (this.playlistExpandable && Audio531486_PlaylistManager.isSavingOrExpanding(this) == false)
        {
            // A save is skipped while the manager is saving or expanding, since an expansion
            // already saves its result.
            this.savePlaylistFile();
        }

        // The sync task reads service fields that are unbound just below, so it is cancelled
        // first.
        if (this.cacheSyncTask != null)
        {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbind from the service
        boolean bindRequested = this.serviceBound || this.serviceBinding;
        // A bind still pending must be unbound too, or the connection would outlive the stop.
        if (bindRequested)
        {
            Audio531486.this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        // The cache binding was made alongside a player bind request, so it is released in that
        // case as well.
        if (this.cacheBound || bindRequested)
        {
            Audio531486.this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        // Unregister our receivers
        if (this.audioServiceReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // The cached views are dropped so they are looked up fresh after the next start.
        this.trackTitleView = null;
        this.seekBar = null;

        // Also clears startProgressWhenReady.
        this.stopRefreshSpinner();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The list position is saved on every pause so refreshPlaylistView can scroll back to it.
        this.savePlaylistState();

        // Set again by onRetainCustomNonConfigurationInstance only when the activity is recreated
        // for a configuration change.
        this.retainingConfig = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // A pending fetch is stored as a Parcelable so onCreate knows track info was being
        // fetched.
        super.onSaveInstanceState(outState);

        /* Save data on the information we're holding if we're expensive to re-create */
        if (this.pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);

        String lastBad7HtmlCopy = this.lastBad7Html;
        outState.putString("LastBad7Html", lastBad7HtmlCopy);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // key is written and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        // Restoring the status text lets onCreate put the same title back before the service
        // connects.
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration-change recreation until onPause clears it.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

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

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Handles the playlist manager's results; load, expand and error each change the list,
            // the service or the spinner.
            String action = intent.getAction();

            if ("com.belrato.dangduttopreggaeskaoffline.Audio531486.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The new list goes to the service only when a service is bound and holds nothing
                // or the same playlist; for example, a service playing another activity's list is
                // left alone.
                boolean playNewPlaylist = true;

                // Don't start up the playlist if there's no service or it is already playing a different playlist
                if (Audio531486.this.audioService == null
                        || (audioService.getPlaylist() != null && audioService.getPlaylist().isSameAs(Audio531486.this.currentPlaylist) == false))
                    playNewPlaylist = false;

                // Get the repeat and shuffle modes
                Playlist.RepeatMode repeatMode = Audio531486.this.getRepeatMode();
                // The stored modes override whatever the loaded file contained.
                Playlist.ShuffleMode shuffleMode = Audio531486.this.getShuffleMode();

                // The manager hands the result over through its static field, not through the
                // broadcast.
                Playlist playlist = Audio531486_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Audio531486.this.currentPlaylist = playlist;
                    Audio531486.this.currentPlaylist.repeatMode = repeatMode;
                    Audio531486.this.currentPlaylist.shuffleMode = shuffleMode;

                    // Update control state with new state
                    Audio531486.this.updatePlaylistReferences(Audio531486.this.currentPlaylist);
                    // updatePlaylistReferences runs before the view refresh so the new list
                    // already carries the service's current index when the rows are drawn.
                    Audio531486.this.refreshPlaylistView();

                    Audio531486.this.updateShuffleIcon(Audio531486.this.getShuffleMode());
                    Audio531486.this.updateRepeatIcon(Audio531486.this.getRepeatMode());

                    // The loaded list is written back at once.
                    Audio531486.this.savePlaylistFile();

                    // startPosition 0 starts the next play at the beginning of the track.
                    if (playNewPlaylist)
                    {
                        /* Override the playlist completely with the newly loaded playlist */
                        Audio531486.this.audioService.setPlaylist(Audio531486.this.currentPlaylist);
                        Audio531486.this.audioService.startPosition = 0;
                    }

                    // The seekbar is refreshed after the swap so it reflects the service against
                    // the new list.
                    updateSeekBarUi();

                    if (Audio531486.this.audioService != null)
                    {
                        if (Audio531486.this.isPlayingCurrentPlaylist() && Audio531486.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            }
            else if ("com.belrato.dangduttopreggaeskaoffline.Audio531486.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A failed load falls back to expanding from resources, which then broadcasts
                // PLAYLIST_EXPANDED.
                Audio531486.this.expandPlaylist();
            }
            else if ("com.belrato.dangduttopreggaeskaoffline.Audio531486.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as the loaded branch, except no save, because the expand request
                // already asked the manager to save.
                boolean playNewPlaylist = true;

                // Don't start up the playlist if there's no service or it is already playing a different playlist
                if (Audio531486.this.audioService == null
                        || (audioService.getPlaylist() != null && audioService.getPlaylist().isSameAs(Audio531486.this.currentPlaylist) == false))
                    playNewPlaylist = false;

                // Get the repeat and shuffle modes
                Playlist.RepeatMode repeatMode = Audio531486.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio531486.this.getShuffleMode();

                Playlist playlist = Audio531486_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Audio531486.this.currentPlaylist = playlist;
                    Audio531486.this.currentPlaylist.repeatMode = repeatMode;
                    Audio531486.this.currentPlaylist.shuffleMode = shuffleMode;

                    // Update control state with new state
                    Audio531486.this.updatePlaylistReferences(Audio531486.this.currentPlaylist);
                    Audio531486.this.refreshPlaylistView();

                    Audio531486.this.updateShuffleIcon(Audio531486.this.getShuffleMode());
                    Audio531486.this.updateRepeatIcon(Audio531486.this.getRepeatMode());

                    if (playNewPlaylist)
                    {
                        /* Override the playlist completely with the newly loaded playlist */
                        Audio531486.this.audioService.setPlaylist(Audio531486.this.currentPlaylist);
                        Audio531486.this.audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when no playlist came back, so it can't spin forever.
                Audio531486.this.stopRefreshSpinner();
            }
            else if ("com.belrato.dangduttopreggaeskaoffline.Audio531486.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.belrato.dangduttopreggaeskaoffline.Audio531486.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // STATUS carries a PlaylistStatus name; valueOf throws on an unknown name.
                String status = intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus)
                    {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Only expansion errors stop the spinner, since only expansion starts
                            // it.
                            Audio531486.this.stopRefreshSpinner();
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private CacheSyncTask cacheSyncTask;

    private AudioServiceReceiver audioServiceReceiver;

    /** Hands the new playlist to the service, keeping the service's current track selected */
    private void updatePlaylistReferences(Playlist newPlaylist)
    {
        // Does nothing without a service or a new list; with a service holding no list, the new
        // list is simply handed over below.
        if (this.audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkState();
                // When the service already holds a list equal to the local one, no index mapping
                // is needed and only the player state is copied.
                if (!servicePlaylist.isEqualTo(this.currentPlaylist))
                {
                    // If the service is playing a different playlist, it is left untouched and the
                    // method returns.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    // The service's index is trusted only if it still points at the item the
                    // service is playing.
                    int trackNum = servicePlaylist.getCurrentIndex();
                    if (trackNum == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(trackNum), this.audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            // The playing item is looked up by identity first, then by URI; for
                            // example, after re-expansion reorders tracks, the item once at index
                            // 2 may be found at index 5.
                            trackNum = newPlaylist.indexOf(currentItem);
                            if (trackNum == -1)
                                trackNum = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            trackNum = -1;
                        }
                    }

                    // An index that isn't found, -1, fails isValidIndex, so the new list keeps its
                    // own current index.
                    if (newPlaylist.isValidIndex(trackNum))
                        newPlaylist.setCurrentIndex(trackNum);
                }

                // Copies the service's playback state so the list can show which row is playing or
                // paused.
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }

            // The service always ends up holding the new list once it has a service and the list
            // isn't another playlist's.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /** Returns true if the cached file for the given name exists */
    private boolean isCachedFileAvailable(String filename)
    {
        // False with no cache service or an empty name; otherwise true only if the service's path
        // for it exists on disk.
        return this.audioCacheService != null && filename != null && filename.length() > 0
                && new File(this.audioCacheService.getFilePath(filename)).exists();
    }

    /** The player type */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // A single Toast is reused so quick taps replace the message instead of queueing
            // several toasts.
            if (this.toast == null)
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (this.toast != null)
            {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void setTrackTitle(String statusText)
    {
        // The text is stored even without a view so onSaveInstanceState keeps it and later UI
        // checks can compare with it.
        this.statusText = statusText;

        if (this.trackTitleView == null)
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);

        if (this.trackTitleView != null)
            this.trackTitleView.setText(statusText);
    }

    private String statusText;

    private TextView trackTitleView;
    private SeekBar seekBar;

    private View trackInfoView;

    @Override
    public final void onItemClick(int viewItem)
    {
        // Negative positions, such as NO_POSITION from a recycled row, are ignored.
        if (viewItem < 0)
            return;

        this.playTrack(viewItem);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /** Plays the selected track */
    private void playTrack(int position)
    {
        // The list's current index moves even if no item is found below.
        if (this.currentPlaylist != null)
            this.currentPlaylist.setCurrentIndex(position);

        // The item comes from the adapter, so the adapter and currentPlaylist must share the same
        // list.
        PlaylistAdapter itemAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem trackItem = itemAdapter != null ? itemAdapter.getItem(position) : null;
        if (trackItem == null)
            return;


        // Without a bound service, nothing plays; onServiceConnected or refreshPlaylistView handle
        // auto-play once it connects.
        if (this.audioService != null)
        {
            // Start playing the selected audio track
            this.audioService.setPlaylist(this.currentPlaylist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoStart(false);
            // The play command goes through startService so the service keeps running after this
            // activity unbinds in onStop.
            Intent audioIntent = new Intent(this.audioService.getPlayAction(),
                    null,
                    Audio531486.this,
                    this.audioService.getClass());

            // The service reads TRACK_INDEX to pick the track from the playlist just set.
            audioIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.TRACK_INDEX", position);
            this.startService(audioIntent);

            // Clearing the cached view makes the next setTrackTitle look it up again.
            this.trackTitleView = null;

            // When not bound, the play intent itself is used to bind and updateSeekBarUi waits for
            // the connection; when bound, the UI refreshes now.
            if (this.serviceBound == false)
            {
                this.serviceBinding = true;
                Audio531486.this.bindService(audioIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                this.updateSeekBarUi();
            }
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                // Each run flips the time label between visible and invisible; startBlink makes it
                // visible again on stop.
                currentTimeView.setVisibility(Audio531486.this.blinkOn ? View.VISIBLE : View.INVISIBLE);
                Audio531486.this.blinkOn = !Audio531486.this.blinkOn;
            }
        }
    });

    /** Current visibility state of the blinking time string */
    private boolean blinkOn = false;

    /** Handles periodically updating the seekbar progress. */
    private Runnable progressTicker = new Runnable()
    {
        @Override
        public final void run()
        {
            // Stops silently when there is no service or seekbar, for example after onStop sets
            // seekBar to null.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentPosition = audioService.getPosition();
                    // -1 means no position, and the label falls back to 0:00.
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    // Reschedules itself once a second only while playing, so pausing or stopping
                    // ends the loop.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressTicker, 1000L);
                }
            }
        }
    };

    private TextView currentTimeView;
    private void setCurrentTime(String time)
    {
        // The time views are cached on first use, like the title view.
        if (this.currentTimeView == null)
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);

        if (this.currentTimeView != null)
            this.currentTimeView.setText(time);
    }

    private TextView totalTimeView;
    private void setTotalTime(String time)
    {
        if (this.totalTimeView == null)
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);

        if (this.totalTimeView != null)
            this.totalTimeView.setText(time);
    }

    private static String getEventName()
    {
        // Lower-casing "Audio" and adding the suffix gives "audio_event".
        return ("Audio").toLowerCase() + "_event";
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Responds to the audio service's broadcasts about state, position, now-playing text
            // and errors.
            String action = intent.getAction();

            // Broadcasts about another activity's playlist are ignored, so this screen only
            // reflects its own list.
            if (Audio531486.this.isPlayingCurrentPlaylist() == false)
                return;

            if ("com.belrato.dangduttopreggaeskaoffline.broadcast.STATE_CHANGED".equals(action))
            {
                // STATE carries a PlaybackState name; valueOf throws if it is missing or unknown.
                String state = intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.extra.STATE");
                intent.getIntExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                switch (playbackState)
                {
                    // While preparing, the title comes from the service, the pause button shows
                    // and the time resets to 0:00.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        Audio531486.this.updatePlayControls(true);
                        Audio531486.this.startBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    // updateSeekBarUi reads the new duration and restarts the progress ticker.
                    case Playing:
                        Audio531486.this.updateSeekBarUi();
                        Audio531486.this.updatePlayControls(true);
                        Audio531486.this.startBlink();
                        break;

                    // Paused shows the play button and starts blinking the time.
                    case Paused:
                        Audio531486.this.updatePlayControls(false);
                        if (blinker != null) blinker.start();
                        break;

                    // The seekbar may have been cleared by onStop, so it is looked up again before
                    // being reset.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) Audio531486.this.findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayControls(false);

                        // After a stop, the title is blanked unless it already shows "no track".
                        startBlink();

                        // Clear the status text unless it's already the "No track" status
                        if (Audio531486.this.statusText != null && !Audio531486.this.statusText.equals(Audio531486.this.getString(R.string.no_track)))
                            Audio531486.this.setTrackTitle("");
                        break;

                    default:
                        break;
                }

                // Rows are redrawn on every state change so the playing indicator moves.
                RecyclerView.Adapter adapter = Audio531486.this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.belrato.dangduttopreggaeskaoffline.broadcast.POSITION_CHANGED".equals(action))
            {
                if (Audio531486.this.seekBar != null)
                {
                    // SEEK_POSITION defaults to 0 when missing.
                    int seekPosition = intent.getIntExtra("com.belrato.dangduttopreggaeskaoffline.extra.SEEK_POSITION", 0);
                    Audio531486.this.seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.belrato.dangduttopreggaeskaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.extra.NOW_PLAYING_TEXT");
                // Text arriving while stopped is dropped unless "no track" is shown; for example,
                // a late title after a stop leaves the title blank.
                if (text != null && text.length() != 0)
                {
                    if (Audio531486.this.audioService != null && Audio531486.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            Audio531486.this.statusText != null && !Audio531486.this.statusText.equals(Audio531486.this.getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                else
                {
                    // Empty or missing text shows "no track".
                    text = Audio531486.this.getString(R.string.no_track);
                }

                Audio531486.this.setTrackTitle(text);
            }
            else if ("com.belrato.dangduttopreggaeskaoffline.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.belrato.dangduttopreggaeskaoffline.broadcast.ERROR".equals(action))
            {
                // A missing message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    Audio531486.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // Recycle View Adapter stuff
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // The group id encodes the action and the item id carries the row position, so
        // onContextItemSelected reads the position from getItemId.
        if (this.currentPlaylist != null && this.currentPlaylist.isValidIndex(position))
        {
            // Get the URL for the selected audio
            AudioItem item = this.currentPlaylist.getItem(position);
            if (item != null)
            {
                // Set the context menu header title
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                // Set a generic header
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            /* Allow the user to set this as a particular sound */
            if (this.ringtoneEnabled && this.hasPhoneService())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            // Ringtone needs telephony as well, while notification, alarm and share depend only on
            // their flags.
            if (this.notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (this.alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (this.shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The position comes from the item id set in onCreateItemContextMenu; -1 goes to the base
        // class.
        int trackNum = item.getItemId();
        if (trackNum == -1)
            return (super.onContextItemSelected(item));

        // Each case returns true when it acts; cases that break fall to the final return true.
        switch (item.getGroupId())
        {
            case 1: // Set as ringtone
                if (this.ringtoneEnabled)
                {
                    // Writing system sound settings needs the write-settings grant first; with it,
                    // storage permission is checked next.
                    if( this.canWriteSettings() )
                    {
                        this.setAsWithPermission(1, trackNum);
                    }
                    else
                    {
                        this.writeSettingsWithPermission(1, trackNum);
                    }
                    return true;
                }
                break;
            case 2: // Set as notification sound
                if (this.notificationEnabled)
                {
                    if( this.canWriteSettings() )
                    {
                        this.setAsWithPermission(2, trackNum);
                    }
                    else
                    {
                        this.writeSettingsWithPermission(2, trackNum);
                    }
                    return true;
                }
                break;
            case 3: // Set as alarm sound
                if (this.alarmEnabled)
                {
                    if( this.canWriteSettings() )
                    {
                        this.setAsWithPermission(3, trackNum);
                    }
                    else
                    {
                        this.writeSettingsWithPermission(3, trackNum);
                    }
                    return true;
                }
                break;
            case 6: // Track info
                if (this.currentPlaylist != null)
                {
                    AudioItem audioItem = this.currentPlaylist.getItem(trackNum);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        // The item is stored so onPrepareDialog for dialog 3 can start the
                        // metadata fetch.
                        this.pendingTrackItem = audioItem;
                        // Opening the progress dialog starts the fetch, because onPrepareDialog
                        // for dialog 3 launches it.
                        this.showDialog(3);
                    }
                }
                break;
            case 4: // Share
                if (this.shareEnabled)
                {
                    // The intent stays null on failure, so only a built share text opens the
                    // chooser.
                    Intent intent = null;

                    if (this.currentPlaylist != null)
                    {
                        // Get the current track
                        AudioItem audioItem = this.currentPlaylist.getItem(trackNum);
                        if (audioItem != null)
                        {
                            // Attempt to share the selected track
                            String infoText = this.buildNowPlayingText(audioItem);
                            // Empty track text falls back to "listening to" plus the app name.
                            if (infoText.length() == 0)
                                infoText = this.getString(R.string.listening_to, AppNameProvider.getAppName(this, appNameValue));

                            // Create the intent
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, infoText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        // Have the user wait for the playlist
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        this.startActivity(intent);
                        return true;
                    }
                }
                break;

            case 11: // Download and play
                if (this.currentPlaylist != null)
                {
                    // Downloads are offered only for cacheable items that aren't live streams.
                    AudioItem audioItem = this.currentPlaylist.getItem(trackNum);
                    if (audioItem != null && audioItem.isCacheable() && audioItem.type.isLiveStream() == false)
                    {
                        /* Schedule the autoplay to start after the download completes */
                        int requestCode = IdGenerator.next();
                        Playlist playlist = this.currentPlaylist;
                        String title = audioItem.title;
                        // This intent becomes a PendingIntent that the cache service fires to play
                        // the track once the download ends.
                        Intent autoplayServiceIntent = new Intent("com.belrato.dangduttopreggaeskaoffline.audio.action.PLAY", null, Audio531486.this, AudioService.class);
                        autoplayServiceIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.TRACK_INDEX", trackNum);
                        autoplayServiceIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE", 0);

                        if (playlist != null)
                            autoplayServiceIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYLIST_ID", playlist.id);

                        autoplayServiceIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio531486_PlaylistManager.getActionPrefix());
                        if (title != null && title.isEmpty() == false)
                            autoplayServiceIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.TITLE", title);

                        /* Pass this intent since it is used to re-create the default playlist */
                        Intent loadPlaylistManagerIntent = Audio531486_PlaylistManager.createLoadIntent(Audio531486.this, "Audio531486_playlist.json");
                        // The load intent lets the service rebuild this playlist if it isn't in
                        // memory; each PendingIntent gets a new request code so none replaces
                        // another.
                        autoplayServiceIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(Audio531486.this, IdGenerator.next(), loadPlaylistManagerIntent, 0));

                        // Flags 0 keep an existing matching PendingIntent, and the fresh request
                        // code keeps this one distinct.
                        PendingIntent autoPlayIntent = PendingIntent.getService(Audio531486.this, requestCode, autoplayServiceIntent, 0);
                        if (autoPlayIntent != null)
                        {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent starts it with the same data.
                            if (this.audioCacheService != null)
                            {
                                this.audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                            }
                            else
                            {
                                Intent serviceIntent = new Intent("com.belrato.dangduttopreggaeskaoffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                this.startService(serviceIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;

            case 12: // Download
                if (this.currentPlaylist != null)
                {
                    AudioItem audioItem = this.currentPlaylist.getItem(trackNum);
                    if (audioItem != null && audioItem.isCacheable() && audioItem.type.isLiveStream() == false)
                    {
                        /* Queue up the item */
                        if (this.audioCacheService != null)
                        {
                            // A bound service queues the item directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY false asks for it.
                            this.audioCacheService.queueDownload(audioItem.uri);
                            return true;
                        }

                        Intent serviceIntent = new Intent("com.belrato.dangduttopreggaeskaoffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.FROM_URI", audioItem.uri);
                        serviceIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.AUTOPLAY", false);
                        this.startService(serviceIntent);
                        return true;
                    }
                }
                break;

            case 13: // Cancel download
                // Cancel works only through a bound cache service; there is no intent fallback.
                if (this.currentPlaylist != null && this.audioCacheService != null)
                {
                    AudioItem audioItem = this.currentPlaylist.getItem(trackNum);
                    if (audioItem != null)
                    {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            case 14:
            case 15: // Play
                // Play uses the same path as tapping a row.
                this.playTrack(trackNum);
                getEventName();
                getActivityTitleForAnalytics();

                break;

            case 19: // Delete
                if (this.currentPlaylist != null)
                {
                    AudioItem audioItem = this.currentPlaylist.getItem(trackNum);
                    if (audioItem != null)
                    {
                        // Delete goes through the bound service when possible, otherwise through a
                        // DELETE intent.
                        if (this.audioCacheService != null)
                        {
                            this.audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }

                        Intent serviceIntent = new Intent("com.belrato.dangduttopreggaeskaoffline.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.FROM_URI", audioItem.uri);
                        this.startService(serviceIntent);
                        return true;
                    }
                }
                break;

            case 16: // Pause
                if (this.audioService != null && this.currentPlaylist != null)
                {
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service is playing.
                    boolean playingCurrent = this.currentPlaylist.isSameAs(audioService.getPlaylist());
                    if (playingCurrent && this.currentPlaylist.isCurrentIndex(trackNum))
                    {
                        // Tell the service to pause
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoStart(false);
                        Intent serviceIntent = new Intent(this.audioService.getPauseAction(), null, Audio531486.this, this.audioService.getClass());
                        this.startService(serviceIntent);
                        return true;
                    }
                }
                break;

            case 17: // Stop
                if (this.audioService != null && this.currentPlaylist != null)
                {
                    boolean playingCurrent = this.currentPlaylist.isSameAs(audioService.getPlaylist());
                    if (playingCurrent && this.currentPlaylist.isCurrentIndex(trackNum))
                    {
                        // Tell the service to stop
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoStart(false);
                        Intent intent = new Intent(this.audioService.getStopAction(), null, Audio531486.this, this.audioService.getClass());
                        this.startService(intent);
                        return true;
                    }
                }
                break;
            case 18: // Rewind to the start
                if (this.audioService != null && this.currentPlaylist != null)
                {
                    // Rewind seeks to 0 for the current track and clears cached progress for any
                    // track; the adapter is then told so the row redraws.
                    boolean changedSomething = false;
                    boolean playingCurrent = this.currentPlaylist.isSameAs(audioService.getPlaylist());
                    boolean stoppedCurrent = (playingCurrent && this.currentPlaylist.isCurrentIndex(trackNum));

                    if (stoppedCurrent)
                    {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);

                        // Saved progress is reset so the track starts from the beginning next
                        // time.
                        if (this.audioCacheService != null)
                            this.audioCacheService.setProgress2(this.currentPlaylist.getUri(trackNum), 0);
                        changedSomething = true;
                    }
                    else if (this.audioCacheService != null)
                    {
                        this.audioCacheService.setProgress2(this.currentPlaylist.getUri(trackNum), 0);
                        changedSomething = true;
                    }

                    // Returns early only when an adapter was notified; every other path falls to
                    // the final return true.
                    if (changedSomething)
                    {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every case that breaks is reported as handled, even if nothing was done.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Called when the write-settings screen returns; the grant is checked again instead of
        // trusting resultCode.
        if( requestCode == Audio531486.WRITE_SETTINGS_FROM_CONTEXT_MENU )
        {
            if( this.canWriteSettings() )
            {
                // With the grant, the pending request resumes into the storage permission step.
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1)
                    this.setAsWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
            }
            else
            {
                // Without the grant, the pending request is dropped.
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the sound type, 1 to 3, passed by setAsWithPermission; other codes
        // go to the base class.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending values are cleared after every result, granted or not.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    private void setAsWithPermission(int ringtoneType, int trackNum)
    {
        // Kept in fields because the permission result arrives later in a callback that doesn't
        // carry the track.
        this.pendingRequestCode = ringtoneType;
        this.pendingTrackIndex = trackNum;

        // Writing the sound file needs external storage permission on top of write settings.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // With no rationale needed, the system prompt shows at once; otherwise an explanation
            // dialog comes first.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // The sound type doubles as the request code so onRequestPermissionsResult knows
                // which sound to set.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);

            }
            else
            {
                // OK requests the permission with the stored code; Cancel or dismissing clears the
                // pending request.
                Audio531486.this.showPermissionDialog(Audio531486.this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i)
                            {
                                switch( i )
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio531486.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Audio531486.this.pendingRequestCode = -1;
                                        Audio531486.this.pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface)
                            {
                                Audio531486.this.pendingRequestCode = -1;
                                Audio531486.this.pendingTrackIndex = -1;
                            }
                        });
            }
        }
        else
        {
            // With permission granted, type 1 maps to ringtone, 2 to notification and 3 to alarm.
            switch( ringtoneType )
            {
                case 1:
                    this.setAsSound(trackNum, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setAsSound(trackNum, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setAsSound(trackNum, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared because the action completed synchronously.
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    private void writeSettingsWithPermission(int ringtoneType, int trackNum)
    {
        // Stored so onActivityResult can continue after the system screen returns.
        this.pendingRequestCode = ringtoneType;
        this.pendingTrackIndex = trackNum;

        Audio531486.this.showPermissionDialog(Audio531486.this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i)
                    {
                        switch( i )
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system page for this app's write-settings grant.
                                final Intent writeSettingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeSettingsIntent.setData(Uri.parse("package:com.belrato.dangduttopreggaeskaoffline"));
                                // Request code WRITE_SETTINGS_FROM_CONTEXT_MENU routes the return
                                // to onActivityResult.
                                Audio531486.this.startActivityForResult(writeSettingsIntent, Audio531486.WRITE_SETTINGS_FROM_CONTEXT_MENU);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio531486.this.pendingRequestCode = -1;
                                Audio531486.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        Audio531486.this.pendingRequestCode = -1;
                        Audio531486.this.pendingTrackIndex = -1;
                    }
                });
    }

    /** Starts the service that assigns the selected track as the given kind of sound */
    private void setAsSound(int trackNum, int soundType)
    {
        // Each failure shows a toast and returns, so at most one service start or message comes
        // from a call.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (this.currentPlaylist != null)
            {
                // An invalid index gives null and the "could not get selected item" message.
                AudioItem audioItem = this.currentPlaylist.isValidIndex(trackNum) ? this.currentPlaylist.getItem(trackNum) : null;
                if (audioItem != null)
                {
                    // Live streams have no fixed file to set as a sound.
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Devices without telephony may still set notification and alarm sounds, but
                    // not ringtones.
                    if (!this.hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The service receives the item, the playlist folder and the sound type.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.AUDIO_FOLDER", this.currentPlaylist.folder);
                    intent.putExtra("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /** Returns the display name of a ringtone type */
    private String getSoundTypeName(int soundType)
    {
        int nameId;
        // Alarm is checked first, and any type besides ringtone or notification throws.
        if (soundType != RingtoneManager.TYPE_ALARM)
        {
            switch (soundType)
            {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        else
        {
            nameId = R.string.alarm_sound;
        }
        return this.getString(nameId);
    }

    /** The color used for text and some graphical elements in normal state. */
    private int normalColor = -536870913;

    /** The color used for text and some graphical elements in accent state. */
    private int accentColor = -536870913;

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Used as the analytics title; the same string is the toolbar title.
        return getString(R.string.Audio531486_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent activities come from a string array resource.
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isParentReachable()
    {
        // Uses the static helper shared by all instances.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Request code for the write-settings screen, matched in onActivityResult.
     */
    private static final int WRITE_SETTINGS_FROM_CONTEXT_MENU = 50;
    /**
     * -1 means no pending request.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items not handled here go to the base class at the end.
        boolean handled = false;

        switch (item.getItemId())
        {
            // Saves the scroll position before re-expanding so the list comes back to the same
            // row.
            case R.id.refresh:
                this.savePlaylistState();
                this.expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.share:
                // Prefers the service's now-playing text when it is prepared; otherwise uses the
                // local list's current track.
                String streamText = "";

                // The "no track" text isn't shared; the URI is added only if the current item can
                // be shared.
                if (this.audioService != null && this.audioService.isPrepared())
                {
                    // Add the title
                    String text = this.audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track)))
                        streamText = this.getString(R.string.listening_to, text);

                    // Add the URL
                    AudioItem currentTrack = this.audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.hasShareableUri())
                    {
                        if (streamText.length() > 0)
                            streamText = streamText + " ";

                        streamText = streamText + currentTrack.uri;
                    }
                }
                else if (this.currentPlaylist != null && this.currentPlaylist.getCurrentIndex() != -1)
                {
                    // Built the same way as the context menu share text.
                    AudioItem currentTrack = this.currentPlaylist.getCurrentItem();
                    streamText = buildNowPlayingText(currentTrack);
                }

                // With no text at all, the app name is shared instead.
                if (streamText.length() == 0)
                    streamText = this.getString(R.string.listening_to, AppNameProvider.getAppName(this, appNameValue));

                // Create the intent
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, streamText);
                this.startActivity(shareIntent);

                handled = true;
                break;

            // handled stays false here, so the base class also sees the item after the mode is
            // applied.
            case R.id.shuffle_mode_on:
                this.applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                this.applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat modes need a playlist; without one the item falls through to the base class.
            case R.id.repeat_mode_off:
                if (this.currentPlaylist != null)
                {
                    this.applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (this.currentPlaylist != null)
                {
                    this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_all:
                if (this.currentPlaylist != null)
                {
                    this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            // Stop is handled even without a service, so nothing reaches the base class.
            case R.id.stop:
                if (this.audioService != null)
                {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, Audio531486.this, this.audioService.getClass());
                    this.startService(intent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        // The base class's answer is returned when this method didn't handle the item.
        if (handled == false)
        {
            if (super.onOptionsItemSelected(item))
                return true;

            return false;
        }
        else
        {
            return true;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu item that matches the stored shuffle mode.
        MenuItem itemShuffle = menu.findItem(R.id.shuffle_mode);
        if (itemShuffle != null)
        {
            SubMenu shuffleMenu = itemShuffle.getSubMenu();
            if (shuffleMenu != null)
            {
                int shuffleModeId = R.id.shuffle_mode_on;
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();

                switch (shuffleMode)
                {
                    case SEQUENTIAL:
                        shuffleModeId = R.id.shuffle_mode_off;
                        break;
                    case SHUFFLE:
                        shuffleModeId = R.id.shuffle_mode_on;
                        break;
                }

                MenuItem item = shuffleMenu.findItem(shuffleModeId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        MenuItem itemRepeat = menu.findItem(R.id.repeat_mode);
        if (itemRepeat != null)
        {
            SubMenu repeatMenu = itemRepeat.getSubMenu();
            if (repeatMenu != null)
            {
                int repeatModeId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = this.getRepeatMode();

                // Checks the item for the stored repeat mode; the switch covers OFF, ALL_TRACKS
                // and ONE_TRACK.
                switch (repeatMode)
                {
                    case OFF:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                }

                MenuItem item = repeatMenu.findItem(repeatModeId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onDestroy()
    {
        // A running metadata fetch is cancelled so it can't post into a destroyed activity.
        if (this.infoTask != null)
        {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.pendingTrackItem = null;

        // Binding was released in onStop; this drops the last reference.
        this.audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int changedColor, int contrastingColor)
    {
        /* Set the music controls background to the toolbar color */
        if (changedColor != -1)
        {
            // -1 means no swatch colour, so the controls background is left as it is.
            this.toolbarColor = changedColor;
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(this.toolbarColor);
        }

        // Apply colors
        this.applyColors(contrastingColor);
    }

    private int toolbarColor;

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    private void showPermissionDialog(String infoMessage, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener onCancelListener)
    {
        // One listener serves both OK and Cancel; it tells them apart by the button constant.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(infoMessage)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflates the menu and then removes or adjusts items by state.
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the share action as an icon
        if (this.showShareAction)
        {
            // When share is on, it shows as an always-visible icon; otherwise it is removed.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Set up the refresh action, if needed
        if (this.needRefresh)
        {
            // The refresh item is kept in a field so the spinner can attach to it.
            this.refreshItem = menu.findItem(R.id.refresh);

            // Starts a spinner deferred because the menu wasn't built yet.
            if (this.startProgressWhenReady)
                this.startRefreshSpinner();
        }
        else
        {
            // With no refresh action, the field is cleared so spinner calls do nothing.
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu( menuInflater, menu, false );
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onClick(View view)
    {
        int viewId;

        if (view != null)
            viewId = view.getId();
        else
            return;

        // Play hands the local list to the service and plays its current index, or 0 without a
        // list.
        if (viewId == R.id.play)
        {
            if (this.audioService != null)
            {
                this.audioService.setPlaylist(this.currentPlaylist);
                this.audioService.startPosition = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, Audio531486.this, this.audioService.getClass());
                intent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.TRACK_INDEX",
                        this.currentPlaylist != null ? this.currentPlaylist.getCurrentIndex() : 0);
                intent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause)
        {
            if (this.audioService != null)
            {
                Intent intent = new Intent(this.audioService.getPauseAction(), null, Audio531486.this, this.audioService.getClass());
                this.startService(intent);
            }
        }
        else if (viewId == R.id.stop)
        {
            if (this.audioService != null)
            {
                Intent intent = new Intent(this.audioService.getStopAction(), null, Audio531486.this,  this.audioService.getClass());
                this.startService(intent);
            }
        }
        else if (viewId == R.id.prev)
        {
            // With this playlist playing, the service skips; otherwise only the local cursor moves
            // and rows redraw.
            if (this.isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(this.audioService.getPrevAction(),
                        null,
                        Audio531486.this,
                        this.audioService.getClass());

                this.startService(intent);
            }
            else if (this.currentPlaylist != null)
            {
                // Moves the local cursor without starting playback.
                this.currentPlaylist.previous();
                RecyclerView.Adapter itemAdapter = this.recyclerView.getAdapter();
                if (itemAdapter != null) itemAdapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next)
        {
            if (this.isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(this.audioService.getNextAction(),
                        null,
                        Audio531486.this,
                        this.audioService.getClass());

                this.startService(intent);
            }
            else if (this.currentPlaylist != null)
            {
                // MANUAL marks the advance as a user step.
                this.currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter itemAdapter = this.recyclerView.getAdapter();
                if (itemAdapter != null) itemAdapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle)
        {
            // Toggles between sequential and shuffle with a confirming toast.
            Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                this.applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            else
                this.applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        }
        else if (viewId == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatMode = this.getRepeatMode();

            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            switch (repeatMode)
            {
                case OFF:
                    this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.applyRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Runs each time a dialog opens, so content set here is always current.
        switch (id)
        {
            case 2: // Track info dialog
                // Fills the dialog only while it should be showing and its view exists.
                if (this.showingTrackInfo && this.trackInfoView != null)
                {
                    TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null)
                    {
                        String title = Audio531486.this.trackInfoTitle;
                        // An empty or null title shows the "no title" text.
                        if (title == null || title.length() <= 0)
                            title = Audio531486.this.getString(R.string.track_has_no_title);

                        titleView.setText(title);
                    }

                    View artistHeader = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistHeaderLine = this.trackInfoView.findViewById(R.id.artist_line);

                    TextView artistView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    // Each section's header, line and text appear together when it has content and
                    // hide together otherwise.
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
                    {
                        if (artistHeader != null)
                            artistHeader.setVisibility(View.VISIBLE);
                        if (artistHeaderLine != null)
                            artistHeaderLine.setVisibility(View.VISIBLE);
                        if (artistView != null)
                        {
                            artistView.setText(this.trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeader != null)
                            artistHeader.setVisibility(View.GONE);
                        if (artistHeaderLine != null)
                            artistHeaderLine.setVisibility(View.GONE);
                        if (artistView != null)
                            artistView.setVisibility(View.GONE);
                    }

                    View albumHeader = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumHeaderLine = this.trackInfoView.findViewById(R.id.album_line);

                    TextView albumView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
                    {
                        if (albumHeader != null)
                            albumHeader.setVisibility(View.VISIBLE);
                        if (albumHeaderLine != null)
                            albumHeaderLine.setVisibility(View.VISIBLE);
                        if (albumView != null)
                        {
                            albumView.setText(this.trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeader != null)
                            albumHeader.setVisibility(View.GONE);
                        if (albumHeaderLine != null)
                            albumHeaderLine.setVisibility(View.GONE);
                        if (albumView != null)
                            albumView.setVisibility(View.GONE);
                    }

                    View yearHeader = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearHeaderLine = this.trackInfoView.findViewById(R.id.year_line);

                    TextView yearView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (Audio531486.this.trackInfoYear != null && Audio531486.this.trackInfoYear.length() > 0)
                    {
                        if (yearHeader != null)
                            yearHeader.setVisibility(View.VISIBLE);
                        if (yearHeaderLine != null)
                            yearHeaderLine.setVisibility(View.VISIBLE);
                        if (yearView != null)
                        {
                            yearView.setText(Audio531486.this.trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeader != null)
                            yearHeader.setVisibility(View.GONE);
                        if (yearHeaderLine != null)
                            yearHeaderLine.setVisibility(View.GONE);
                        if (yearView != null)
                            yearView.setVisibility(View.GONE);
                    }

                    View streamHeader = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View streamHeaderLine = this.trackInfoView.findViewById(R.id.shoutcast_line);

                    TextView streamView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
                    {
                        if (streamHeader != null)
                            streamHeader.setVisibility(View.VISIBLE);
                        if (streamHeaderLine != null)
                            streamHeaderLine.setVisibility(View.VISIBLE);
                        if (streamView != null)
                        {
                            streamView.setText(this.trackInfoShoutcast);
                            streamView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (streamHeader != null)
                            streamHeader.setVisibility(View.GONE);
                        if (streamHeaderLine != null)
                            streamHeaderLine.setVisibility(View.GONE);
                        if (streamView != null)
                            streamView.setVisibility(View.GONE);
                    }

                    View descriptionHeader = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionHeaderLine = this.trackInfoView.findViewById(R.id.description_line);

                    TextView descriptionView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeader != null)
                            descriptionHeader.setVisibility(View.VISIBLE);
                        if (descriptionHeaderLine != null)
                            descriptionHeaderLine.setVisibility(View.VISIBLE);
                        if (descriptionView != null)
                        {
                            descriptionView.setText(this.trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // The scroll is restored on a post so it runs after layout, when the
                            // content height is known.
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, Audio531486.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeader != null)
                            descriptionHeader.setVisibility(View.GONE);
                        if (descriptionHeaderLine != null)
                            descriptionHeaderLine.setVisibility(View.GONE);
                        if (descriptionView != null)
                            descriptionView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3: // Metadata search progress dialog
                // Dialog 3 starts the fetch for the pending item.
                final AudioItem pendingGetTrackInfo = this.pendingTrackItem;
                if (pendingGetTrackInfo != null)
                {
                    // Live streams use MetadataTask unless the URI matches lastBad7Html; then
                    // empty metadata is shown.
                    if (pendingGetTrackInfo.type.isLiveStream())
                    {
                        if (this.differsFromLastBad7Html(pendingGetTrackInfo.uri))
                        {
                            this.pendingTrackItem = pendingGetTrackInfo;

                            // The listener reports back through showTrackInfo.
                            MetadataTask.DownloadListener infoTaskListener = new Audio531486DownloadListener(this, pendingGetTrackInfo);

                            MetadataTask metadataTask = new MetadataTask(infoTaskListener);
                            this.infoTask = metadataTask;
                            metadataTask.execute(new String[]{pendingGetTrackInfo.uri});
                        }
                        else
                        {
                            // Pass dummy object
                            this.showTrackInfo(pendingGetTrackInfo, TrackMetadata.empty());
                        }
                    }
                    else
                    {
                        this.pendingTrackItem = pendingGetTrackInfo;

                        TrackInfoCallback infoTaskListener = new Audio531486TrackInfoCallback(this, pendingGetTrackInfo);

                        // Assets are read from the APK with AssetMetadataTask; other URIs use
                        // StreamInfoTask.
                        if (pendingGetTrackInfo.isAsset())
                        {
                            AssetMetadataTask assetTask = new AssetMetadataTask(infoTaskListener);
                            this.infoTask = assetTask;
                            try
                            {
                                String assetFilename = pendingGetTrackInfo.uri;
                                String assetDir = this.currentPlaylist != null ? this.currentPlaylist.folder : null;
                                // The folder gets a slash; for example folder "music" and URI
                                // "song.mp3" give "music/song.mp3", while no folder leaves the URI
                                // unchanged.
                                if (assetDir == null || "".equals(assetDir)) assetDir = "";
                                else assetDir += "/";
                                assetFilename = assetDir + assetFilename;
                                AssetFileDescriptor assetFD = this.getAssets().openFd(assetFilename);
                                assetTask.execute(new AssetFileDescriptor[]{assetFD});
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                this.infoTask = null;
                                this.pendingTrackItem = null;
                                if (this.handler != null)
                                {
                                    // On failure, the info is shown without metadata.
                                    this.handler.post(new Audio531486ShowInfoRunnable(this, pendingGetTrackInfo));
                                }
                            }
                        }
                        else
                        {
                            StreamInfoTask streamTask = new StreamInfoTask(infoTaskListener);
                            this.infoTask = streamTask;
                            streamTask.execute(new String[]{pendingGetTrackInfo.uri});
                        }
                    }
                }
                else
                {
                    // Without a pending item, an error toast is posted.
                    if (this.handler != null)
                    {
                        this.handler.post(new Audio531486ErrorToastRunnable(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2: // Track info dialog
                // Create the dialog that will eventually show the track info
                LayoutInflater factory = LayoutInflater.from(this);
                // The view is kept in a field so onPrepareDialog and onSaveInstanceState can read
                // it.
                this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                Dialog infoDialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // OK or cancel clears showingTrackInfo so the dialog isn't
                                // restored after recreation.
                                Audio531486.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface)
                            {
                                Audio531486.this.showingTrackInfo = false;
                            }
                        })
                        .create();

                return infoDialog;
            case 3: // Metadata search progress dialog
                // An indeterminate spinner shows while the fetch runs.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling stops the task and removes the dialog so the next open runs
                        // onPrepareDialog again.
                        if (Audio531486.this.infoTask != null)
                        {
                            Audio531486.this.infoTask.cancel(true);
                            Audio531486.this.infoTask = null;
                            Audio531486.this.pendingTrackItem = null;
                            Audio531486.this.removeDialog(3);
                        }
                    }
                });

                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Decides in onCreateOptionsMenu whether share is an icon or removed.
     */
    private boolean showShareAction = true;

    /** Synchronizes the cache states of the playlist items with the player and the stored files */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Runs once after the cache service connects and is cancelled in onStop.
         */
        Audio531486 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Reads activity fields directly and works only with a playlist and a cache service.
            Playlist playlist = activity.currentPlaylist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null)
            {
                // Storage state and network are checked once for the whole run.
                boolean storageReady = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
                boolean downloadAllowed = NetworkUtils.isOnline();
                // With a service, playback state is synced too; without it, only saved and
                // downloaded flags are checked.
                if (activity.audioService != null)
                {
                    // The placeholder item stands in when another playlist is playing, for
                    // comparison with each row.
                    boolean playingCurrent = playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    changed = false;
                    // Each track is checked in turn, stopping early if the task is cancelled.
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem trackItem = playlist.getItem(i);
                        if (trackItem != null)
                        {
                            String uri = trackItem.uri;
                            boolean isCurrent = trackItem.isSameAs(currentItem);
                            // Only tracks the cache knows are reconciled.
                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A saved file missing or on unmounted storage is marked unsaved.
                                if (cacheItem.saved)
                                {
                                    if (!(storageReady && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setSaved(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A finished download becomes saved if its file exists,
                                    // otherwise it goes back to NONE.
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.audioCacheService.setSaved(uri, true);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are queued again when online; live or non-cacheable
                                // items are skipped.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (trackItem.isCacheable() && !trackItem.type.isLiveStream())
                                        activity.audioCacheService.queueDownload(trackItem.uri);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingCurrent || !isCurrent))
                                {
                                    // Items left as playing or streaming that aren't current are
                                    // set to STOPPED.
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item gets STREAMING, PLAYING or PAUSED from the service;
                            // if neither playing nor paused, it is skipped.
                            if (playingCurrent && isCurrent)
                            {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        newState = CacheItem.CacheState.STREAMING;
                                    else
                                        newState = CacheItem.CacheState.PLAYING;
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only saved and downloaded states are reconciled.
                    int trackCount = playlist.size();
                    changed = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem trackItem = playlist.getItem(i);
                        if (trackItem != null)
                        {
                            String uri = trackItem.uri;
                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.saved)
                                {
                                    // A saved file that still exists needs no change.
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName))
                                        continue;
                                    activity.audioCacheService.setSaved(uri, false);
                                }
                                else
                                {
                                    // Non-downloaded items need no change here.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.audioCacheService.setSaved(uri, true);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only if something changed and the task wasn't cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
