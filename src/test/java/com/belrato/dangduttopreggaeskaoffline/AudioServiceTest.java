/*
 * Tests AudioService directly. It is bound with ACTION_START and given a playlist built from a
 * screen's resource arrays, and commands go in through onStartCommand followed by an idle main
 * looper. The receiver catches the service's local broadcasts, and sent() turns them into short
 * strings, so one assertEquals checks the order of track, text, state and position events.
 * ShadowMediaPlayer gives every source a 5000 ms length, so idling the clock that long plays a
 * track to its end. Other tests use a local HTTP server for a live stream's status page, a
 * registered AudioCacheMap for cached files, and the audio-focus listener taken from the shadow
 * AudioManager.
 */
package com.belrato.dangduttopreggaeskaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * No server listens here; the shadow player handles it by its data source, and one test maps
     * it to a local cached file.
     */
    private static final String REMOTE = "http://127.0.0.1/remote.mp3";
    /**
     * Length in ms that setUp gives every source; playToTheEnd idles the clock exactly this long.
     */
    private static final int DURATION = 5000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // The second argument is a preparation delay of 0, so prepare completes as soon as the
        // looper idles.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        IntentFilter filter = new IntentFilter();
        // The five actions sent() knows how to turn into strings.
        for (String action : new String[] {AudioService.BROADCAST_STATE_CHANGED, AudioService.BROADCAST_TRACK_CHANGED,
                AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED, AudioService.BROADCAST_POSITION_CHANGED,
                AudioService.BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        // A filter only matches intents whose categories it all holds, so DEFAULT is added in case
        // the broadcasts carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        playlist = album("Audio531481");
        // The service is driven by direct calls, not a ServiceConnection; onBind gets the
        // ACTION_START intent before the playlist is set.
        service = Robolectric.buildService(AudioService.class).create().get();
        service.onBind(new Intent(AudioService.ACTION_START));
        service.setPlaylist(playlist);
    }

    /** The playlist a screen builds from its arrays: three tones in its assets folder. */
    private Playlist album(String screen) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // "<screen>/playlist" is the path given to the expander, for example
        // "Audio531481/playlist".
        expander.path = screen + "/playlist";
        return expander.withResources(app, array(screen, "files"), array(screen, "titles"), array(screen, "descriptions"),
                array(screen, "types")).build();
    }

    /**
     * Resolves names such as "Audio531481_track_titles"; getIdentifier returns 0 when no such
     * array exists.
     */
    private int array(String screen, String kind) {
        return app.getResources().getIdentifier(screen + "_track_" + kind, "array", app.getPackageName());
    }

    /**
     * The file strings also serve as titles, and no descriptions are given.
     */
    private static Playlist remote(String[] files, String[] types) {
        return new Playlist.PlaylistExpander("Audio531486/remote", "remote").addTracks(files, files, null, types).build();
    }

    /**
     * The now-playing text the service broadcasts for a track is its title, so item 1 gives "text
     * " plus item 1's title.
     */
    private String text(int index) {
        return "text " + playlist.getItem(index).title;
    }

    /**
     * A negative index leaves EXTRA_TRACK_INDEX out, so the service acts on its current track; the
     * idle lets the broadcasts arrive.
     */
    private void command(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The states and extras broadcast since the last call, as "STATE", "track N", "text T", "at MS", "error E". */
    private List<String> sent() {
        List<String> events = new ArrayList<>();
        for (Intent intent : broadcasts) {
            String action = intent.getAction();
            // A missing extra shows as -9 in the string, so a broadcast lacking its extra fails
            // the comparison.
            if (action.equals(AudioService.BROADCAST_STATE_CHANGED)) {
                events.add(intent.getStringExtra(AudioService.EXTRA_STATE));
            } else if (action.equals(AudioService.BROADCAST_TRACK_CHANGED)) {
                events.add("track " + intent.getIntExtra(AudioService.EXTRA_TRACK_INDEX, -9));
            } else if (action.equals(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED)) {
                events.add("text " + intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));
            } else if (action.equals(AudioService.BROADCAST_POSITION_CHANGED)) {
                events.add("at " + intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, -9));
            } else {
                // BROADCAST_ERROR is the only action left that passes the filter.
                events.add("error " + intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
            }
        }
        // Cleared so each call returns only the events since the previous call.
        broadcasts.clear();
        return events;
    }

    private void playToTheEnd() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
        // Position updates are dropped so tests see only the state and track events of a track
        // running out.
        broadcasts.removeIf(intent -> intent.getAction().equals(AudioService.BROADCAST_POSITION_CHANGED));
    }

    @Test
    public void controlsChangeTheStateAndTellTheScreens() {
        command(AudioService.ACTION_PLAY, 1);
        // A new track gives its index first, then its text, then Preparing and Playing.
        assertEquals(Arrays.asList("track 1", text(1), "Preparing", "Playing"), sent());
        assertTrue(service.isPlaying() && service.isPrepared() && !service.isStreaming());
        assertEquals(DURATION, service.getDuration());
        assertTrue(shadowOf(service).getLastForegroundNotification() != null && !shadowOf(service).isForegroundStopped());

        service.seekTo(2000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("at 2000"), sent());
        assertEquals(2000, service.getPosition());

        command(AudioService.ACTION_PAUSE, -1);
        assertEquals(Arrays.asList("Paused"), sent());
        command(AudioService.ACTION_PLAY, -1);
        assertEquals(Arrays.asList("Playing"), sent());
        // Resuming after a pause continues at the sought position and does not restart the track.
        assertEquals(2000, service.getPosition());

        command(AudioService.ACTION_NEXT, -1);
        assertEquals(Arrays.asList("track 2", text(2), "Preparing", "Playing"), sent());
        command(AudioService.ACTION_PREVIOUS, -1);
        assertEquals(Arrays.asList("track 1", text(1), "Preparing", "Playing"), sent());
        assertSame(playlist.getItem(1), service.getCurrentItem());

        command(AudioService.ACTION_STOP, -1);
        assertEquals(Arrays.asList("Stopped"), sent());
        // Stop drops the prepared player, so the position reads -1.
        assertTrue(service.isStopped() && !service.isPrepared() && service.getPosition() == -1);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void endOfTrackAdvancesByRepeatAndShuffle() {
        // Track 2 is the last of three, so with repeat off its end stops playback.
        command(AudioService.ACTION_PLAY, 2);
        sent();
        playToTheEnd();
        assertEquals(Arrays.asList("Stopped"), sent());
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        command(AudioService.ACTION_PLAY, 2);
        sent();
        playToTheEnd();
        // ALL_TRACKS wraps from the last track back to track 0.
        assertEquals(Arrays.asList("track 0", text(0), "Preparing", "Playing"), sent());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        playToTheEnd();
        // ONE_TRACK replays index 0 with only state events, no track change.
        assertEquals(Arrays.asList("Preparing", "Playing"), sent());
        assertEquals(0, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Order {0, 2, 1}: from track 0 the next is 2, then 1, and after 1, last in the order,
        // playback stops.
        playlist.order = new int[] {0, 2, 1};
        playToTheEnd();
        assertEquals(2, playlist.getCurrentIndex());
        playToTheEnd();
        assertEquals(1, playlist.getCurrentIndex());
        playToTheEnd();
        assertTrue(service.isStopped());
    }

    @Test
    public void unplayableItemStopsWithItsError() {
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(DURATION, 0);
        // The player reports an error 500 ms after it starts, inside the track's 5000 ms.
        broken.scheduleErrorAtOffset(500, 1, 0);
        // Only REMOTE gets the broken info; every other source plays normally.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> dataSource.equals(DataSource.toDataSource(REMOTE))
                ? broken : new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        service.setPlaylist(new Playlist.PlaylistExpander("Audio531481/broken", "broken").addTracks(
                new String[] {"missing.mp3", REMOTE}, new String[] {"Missing", "Noisy"}, null, new String[] {"asset", "file"}).build());
        command(AudioService.ACTION_PLAY, 0);
        // The missing asset fails before preparing, so only track and text come before the error,
        // with no state event.
        assertEquals(Arrays.asList("track 0", "text Missing", "error Unable to play Missing"), sent());
        assertTrue(service.isStopped());

        command(AudioService.ACTION_PLAY, 1);
        sent();
        playToTheEnd();
        // The error comes while REMOTE plays: Stopped, then the error, and the current index stays
        // on the failed track.
        assertEquals(Arrays.asList("Stopped", "error Unable to play Noisy"), sent());
        assertTrue(service.isStopped() && service.getPlaylist().getCurrentIndex() == 1);
    }

    @Test
    public void trackOfAnotherPlaylistPlaysOnceItsManagerLoadedIt() {
        Intent load = new Intent("load", null, app, AudioService.class);
        Intent play = new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_TRACK_INDEX, 2)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "Audio531484/playlist").putExtra(AudioService.EXTRA_TITLE, "Three")
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 0, load, 0));
        // The requested playlist id is not the loaded one, so the service starts the load intent
        // and stays stopped.
        service.onStartCommand(play, 0, 1);
        assertEquals("load", shadowOf(app).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        Playlist other = album("Audio531484");
        // A playlist with another id arrives first; the one matching EXTRA_PLAYLIST_ID then
        // becomes the playlist, and its track 2 plays.
        AudioService.onPlaylistLoaded(album("Audio531485"));
        AudioService.onPlaylistLoaded(other);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(other, service.getPlaylist());
        assertTrue(service.isPlaying());
        assertSame(other.getItem(2), service.getCurrentItem());
    }

    @Test
    public void cachedTrackPlaysFromItsFile() throws Exception {
        AudioCacheMap cache = new AudioCacheMap(null);
        // The file can stay empty: the shadow player takes its length from the info provider, not
        // the file.
        File file = new File(cache.createFilePath(REMOTE));
        file.getParentFile().mkdirs();
        file.createNewFile();
        cache.setState(REMOTE, CacheItem.CacheState.DOWNLOADED);
        cache.setFilePath(REMOTE, file.getPath());
        // Registered under the index name the cache service uses; the finally block clears it for
        // later tests.
        AudioCacheService.registerMap("audio_cache.dat", cache);
        try {
            service.setPlaylist(remote(new String[] {REMOTE}, new String[] {"file"}));
            command(AudioService.ACTION_PLAY, 0);
            // Not streaming shows the cached file was played and not the remote URI.
            assertTrue(service.isPlaying() && !service.isStreaming());
        } finally {
            AudioCacheService.registerMap("audio_cache.dat", null);
        }
    }

    @Test
    public void liveStreamShowsTheSongItsServerAnnounces() throws Exception {
        // The status page lives on the same host and port as the stream; its last comma field is
        // the song text.
        HttpServer server = PlaylistTest.serve("/7.html", "<html><body>1,1,5,100,3,128,Artist - Song</body></html>");
        try {
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
            service.setPlaylist(remote(new String[] {uri}, new String[] {"live"}));
            command(AudioService.ACTION_PLAY, 0);
            // Polls up to 200 times at 25 ms; sent() clears the list on each pass, so each check
            // sees only the new events.
            for (int i = 0; i < 200 && !sent().contains("text Artist - Song"); i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("Artist - Song", service.getNowPlayingText());
            // A stream reports a duration of -1.
            assertTrue(service.isStreaming() && service.getDuration() == -1);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void pausesWhileAnotherAppHasTheAudioFocus() {
        command(AudioService.ACTION_PLAY, 0);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        // A transient loss pauses and the following gain resumes play.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        // After a permanent loss, a later gain does not resume play.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(service.isPlaying());
    }
}
