/*
 * Drives the album screen Audio531492 through the shared ScreenHost rule. setUp serves a 4000-byte
 * song from the host's local server and then opens the screen, so every test starts with the
 * screen running and a base address for building remote track URIs. The tests tap rows, pick
 * context-menu entries by their string resource and read the playing state back from the
 * AudioService the host holds. Together they cover playback, sharing, tag display, stream lookups,
 * play-from-cache and the notification-sound permission flow.
 */
package com.belrato.dangduttopreggaeskaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.provider.Settings;
import android.view.View;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The album screen Audio531492 opened from the launcher; remote tracks come from a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class Audio531492Test {
    @Rule
    public final ScreenHost host = new ScreenHost();
    /**
     * Read from the rule when the test object is built, so it is taken before setUp runs.
     */
    private final AudioService audio = host.audio;
    private Audio531492 screen;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Serves the file before the screen opens; the returned base is prefixed to "song.mp3" to
        // form the remote track URI used in the cached-track test.
        base = host.serve("song.mp3", null, new byte[4000]);
        screen = host.openAndRun(Audio531492.class, R.string.Audio531492_activity_title);
    }

    @Test
    public void playsATrackSharesItAndShowsItsTags() throws Exception {
        // Index 1 of the title resource array is the label expected for row 1, so the tap and the
        // label checks line up.
        String title = screen.getResources().getStringArray(R.array.Audio531492_track_titles)[1];
        host.tapRow(1);
        assertTrue(audio.isPlaying());
        assertEquals(title, host.text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("3:05", host.text(R.id.time_total));
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, title),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // The album tag goes on the item now playing, which is the one row 1 started, so the info
        // dialog for row 1 reads it; no artist tag is set, so that row is expected to be hidden.
        host.tagAsset(audio.getCurrentItem(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Pantai");
        host.choose(1, R.string.audio_context_menu_track_info);
        assertEquals(title, host.dialogText(R.id.title_text));
        assertEquals("Pantai", host.dialogText(R.id.album_text));
        assertEquals(View.GONE, host.dialogVisibility(R.id.artist_text));
    }

    @Test
    public void aStreamWithoutAStatusPageIsNotAskedAgain() throws Exception {
        host.checkLiveStreamWithoutStatusPageAskedOnce();
        assertEquals(View.GONE, host.dialogVisibility(R.id.shoutcast_text));
    }

    @Test
    public void aTrackCachedToPlayIsPlayedFromThisPlaylist() throws Exception {
        int row = host.addTrack(new AudioItem(base + "song.mp3", "Remote song", "", AudioItem.TrackType.FILE));
        // The download-and-play entry passes only once this playlist's added track plays:
        // runServicesUntil keeps running services until the current item's title matches "Remote
        // song".
        host.choose(row, R.string.audio_context_menu_download_and_play);
        host.runServicesUntil(() -> audio.isPlaying() && "Remote song".equals(audio.getCurrentItem().title));
    }

    @Test
    public void notificationSoundAsksForTheWriteSettingsPermissionOfThisApp() throws Exception {
        host.checkSoundIsSetOnceWriteSettingsAreAllowed(R.string.audio_context_menu_notification_sound,
                Settings.System.NOTIFICATION_SOUND);
    }
}
