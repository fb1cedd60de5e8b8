/*
 * Drives the Audio531481 screen through a ScreenHost rule that holds the audio service, a local
 * HTTP server and helpers for rows, menus and dialogs. setUp serves a status page and a 40000-byte
 * song, then opens the screen, so every test starts with the album loaded and both URLs reachable.
 * Each test acts as a user would, with taps, menu choices and seek-bar drags. It then checks the
 * service's state and the views, running started services or idling the main looper first where
 * the result depends on them.
 */
package com.belrato.dangduttopreggaeskaoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The album screen Audio531481 opened from the launcher, one test per job; remote tracks come from a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class Audio531481Test {
    /**
     * A zero-filled body served as song.mp3. Its bytes matter only because the cache must copy
     * them exactly.
     */
    private static final byte[] SONG = new byte[40000];

    @Rule
    public final ScreenHost host = new ScreenHost();
    /**
     * Taken from the rule at construction: the service whose playing, paused, position and mode
     * state the tests assert.
     */
    private final AudioService audio = host.audio;
    private Audio531481 screen;
    private String[] titles;
    private String base;

    @Before
    public void setUp() throws Exception {
        // A SHOUTcast /7.html line. In that format's order the second field, 1, is a nonzero
        // status (online), the sixth, 128, is the bitrate in kbps, and the last is the song title.
        byte[] status = "<html><body>12,1,40,100,30,128,Live Song</body></html>".getBytes(StandardCharsets.UTF_8);
        host.serve("7.html", null, status);
        // serve returns the server's base address; tests append file names to it to build remote
        // track URIs.
        base = host.serve("song.mp3", "audio/mpeg", SONG);
        // The screen is opened and its started services are run, so the playlist is already loaded
        // when each test begins.
        screen = host.openAndRun(Audio531481.class, R.string.Audio531481_activity_title);
        // The bundled titles in album order: the expected row texts, now-playing titles and share
        // messages.
        titles = screen.getResources().getStringArray(R.array.Audio531481_track_titles);
    }

    @Test
    public void playlistLoadsAndListsItsTracks() {
        RecyclerView list = host.trackList();
        // The adapter count covers the whole album; the loop below compares only the rows laid out
        // as children.
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        // Row 0 carries the playing mark before any tap, because the first track is current once
        // the playlist loads.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.row_playing).getVisibility());
    }

    @Test
    public void tapPlaysTheTrackAndTheControlsFollowTheService() throws Exception {
        host.tapRow(1);
        assertTrue(audio.isPlaying());
        assertEquals(titles[1], audio.getCurrentItem().title);
        assertEquals(titles[1], host.text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // "3:05" is the same length that the seek bar's max holds as ScreenHost.DURATION
        // milliseconds, shown as minutes:seconds.
        assertEquals("3:05", host.text(R.id.time_total));

        // Two seconds of main-looper time move the current-time label to 0:02.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("0:02", host.text(R.id.time_current));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(ScreenHost.DURATION, seekBar.getMax());
        // Calls the listener as a user drag would, with fromUser true, at 60000 ms. After idling,
        // the service, the bar and the label must all agree on one minute.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        ScreenHost.idle();
        assertEquals(60000, audio.getPosition());
        assertEquals(60000, seekBar.getProgress());
        assertEquals("1:00", host.text(R.id.time_current));

        // Pause and next take effect only after the host runs the started services. The play and
        // pause buttons then swap, and next moves from titles[1] to titles[2].
        screen.findViewById(R.id.pause).performClick();
        host.runStartedServices();
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        screen.findViewById(R.id.next).performClick();
        host.runStartedServices();
        assertEquals(titles[2], host.text(R.id.track_title));
    }

    @Test
    public void openedAgainTheScreenLeavesItsTrackPlaying() {
        host.tapRow(2);
        // Reopening the screen while titles[2] plays must leave that track current and playing.
        host.openAndRun(Audio531481.class, R.string.Audio531481_activity_title);
        assertTrue(audio.isPlaying());
        assertEquals(titles[2], audio.getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatButtonsSetTheModesOfThePlaylist() {
        // Shuffle switches on with a toast. Repeat cycles on each click: the first gives ONE_TRACK
        // and the second ALL_TRACKS, each with its own toast.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetTrack() throws Exception {
        AudioItem first = audio.getPlaylist().getItem(0);
        // Only artist and year are tagged, so the album row must be hidden.
        host.tagAsset(first, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        host.tagAsset(first, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        host.choose(0, R.string.audio_context_menu_track_info);
        assertEquals(first.title, host.dialogText(R.id.title_text));
        assertEquals("The Band", host.dialogText(R.id.artist_text));
        assertEquals("2020", host.dialogText(R.id.year_text));
        assertEquals(View.GONE, host.dialogVisibility(R.id.album_text));
    }

    @Test
    public void trackInfoOfAnAssetThatCantBeOpenedShowsTheTrackAlone() {
        // After the shared host check, this screen must also hide the artist row when no tags
        // could be read.
        host.checkTrackInfoOfAnAssetThatCantBeOpenedShowsTheTrackAlone();
        assertEquals(View.GONE, host.dialogVisibility(R.id.artist_text));
    }

    @Test
    public void trackInfoShowsTheTagsOfARemoteTrack() {
        int row = host.addTrack(new AudioItem(base + "song.mp3", "Remote song", "", AudioItem.TrackType.FILE));
        // Robolectric matches the metadata by this URI with an empty header map, so the album is
        // found only if the screen opens the remote file that way.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(base + "song.mp3", new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Far Away");
        host.choose(row, R.string.audio_context_menu_track_info);
        assertEquals("Remote song", host.dialogText(R.id.title_text));
        assertEquals("Far Away", host.dialogText(R.id.album_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsWhatItsServerAnnounces() {
        int row = host.addTrack(new AudioItem(base + "stream", "Radio", "", AudioItem.TrackType.LIVE_STREAM));
        host.choose(row, R.string.audio_context_menu_track_info);
        String title = host.dialogText(R.id.title_text);
        // The title joins the item title and the song named on the status page. Only its start and
        // end are fixed, not what separates them.
        assertTrue(title, title.startsWith("Radio") && title.endsWith("Live Song"));
        String status = host.dialogText(R.id.shoutcast_text);
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        // The status reads online because the served status field is nonzero. It ends with
        // metadata_bitrate filled with 128 from the sixth field.
        assertTrue(status, status.endsWith(screen.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void shareSendsTheTrackPlaying() {
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Nothing was tapped, so the shared text names titles[0], the track that is current after
        // loading.
        assertEquals(screen.getString(R.string.listening_to, titles[0]), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void alarmSoundAsksForTheWriteSettingsPermissionThenSetsTheTrack() {
        // The alarm entry stores the track under Settings.System.ALARM_ALERT once write settings
        // are allowed.
        host.checkSoundIsSetOnceWriteSettingsAreAllowed(R.string.audio_context_menu_alarm_sound,
                Settings.System.ALARM_ALERT);
    }

    @Test
    public void downloadFromTheRowMenuThenPlayFromTheCacheUntilDeleted() throws Exception {
        String uri = base + "song.mp3";
        int row = host.addTrack(new AudioItem(uri, "Remote song", "", AudioItem.TrackType.FILE));
        // An uncached remote file ends its menu with the two download entries. After a download
        // starts, cancel replaces them.
        List<String> offered = entries(host.longPress(row));
        assertEquals(Arrays.asList(screen.getString(R.string.audio_context_menu_download_and_play),
                screen.getString(R.string.audio_context_menu_download)), offered.subList(offered.size() - 2, offered.size()));
        host.choose(row, R.string.audio_context_menu_download);
        offered = entries(host.longPress(row));
        assertEquals(screen.getString(R.string.audio_context_menu_cancel_download), offered.get(offered.size() - 1));
        assertFalse(offered.contains(screen.getString(R.string.audio_context_menu_download)));
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Waits until the cache both lists the URI and has written audio_cache.dat into the app's
        // files folder.
        host.runServicesUntil(() -> cache.isInCache(uri) && screen.getFileStreamPath("audio_cache.dat").exists());
        File cached = new File(cache.getFilePath(uri));
        // The cached copy must hold exactly the 40000 served bytes.
        assertArrayEquals(SONG, Files.readAllBytes(cached.toPath()));

        host.tapRow(row);
        assertTrue(audio.isPlaying());
        // The track plays but is not streaming: the cached copy is used instead of the URL.
        assertFalse(audio.isStreaming());
        // Mounted external storage lets the reopened screen's sync run, and the cached file must
        // survive it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host.openAndRun(Audio531481.class, R.string.Audio531481_activity_title); // its sync runs, not on Wi-Fi
        assertTrue(cache.isInCache(uri));

        ListView menu = host.longPress(row);
        offered = entries(menu);
        // For a cached track the last entry becomes delete, and download is no longer offered.
        assertEquals(screen.getString(R.string.audio_context_menu_delete_download), offered.get(offered.size() - 1));
        assertFalse(offered.contains(screen.getString(R.string.audio_context_menu_download)));
        host.choose(menu, R.string.audio_context_menu_delete_download);
        // The file is removed asynchronously, so the test waits for it to vanish before checking
        // the cache.
        host.runServicesUntil(() -> !cached.exists());
        assertFalse(cache.isInCache(uri));
    }

    @Test
    public void refreshRebuildsTheListFromTheAlbum() throws Exception {
        // This remote track is not in the album, so after refresh the list and the playlist both
        // shrink back to the bundled titles.
        host.addTrack(new AudioItem(base + "song.mp3", "Remote song", "", AudioItem.TrackType.FILE));
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.runStartedServices();
        assertEquals(titles.length, host.trackList().getAdapter().getItemCount());
        assertEquals(titles.length, audio.getPlaylist().size());
    }

    @Test
    public void goToCurrentTrackAnswersWithAToast() {
        // With no track tapped in this test, the menu entry answers with the no_current_track
        // toast.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressOnARowOffersItsActionsAndSharesTheTrack() {
        ListView menu = host.longPress(1);
        // A bundled row offers exactly these five entries, in this order, with no download
        // entries.
        assertEquals(Arrays.asList(screen.getString(R.string.audio_context_menu_track_info),
                screen.getString(R.string.audio_context_menu_ringtone),
                screen.getString(R.string.audio_context_menu_notification_sound),
                screen.getString(R.string.audio_context_menu_alarm_sound),
                screen.getString(R.string.audio_context_menu_share)), entries(menu));
        host.choose(menu, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(screen.getString(R.string.listening_to, titles[1]), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The titles of a context menu's entries, in order. */
    private static List<String> entries(ListView menu) {
        // Each entry's toString is compared with the expected menu strings.
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < menu.getCount(); i++) {
            entries.add(menu.getItemAtPosition(i).toString());
        }
        return entries;
    }
}
