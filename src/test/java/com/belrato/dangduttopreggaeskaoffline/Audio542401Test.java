/*
 * Tests Audio542401 with a 40000-byte song served locally before the screen opens; setUp keeps the
 * server base and the title array for the tests. They cover tap playback and the artist tag in
 * track info, an asset that can't be opened, a stream without a status page asked once, and a
 * refresh that keeps the playing track. They also cover the alarm-sound permission flow and a
 * download whose cached bytes must equal the served ones.
 */
package com.belrato.dangduttopreggaeskaoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.provider.Settings;
import android.view.View;
import java.io.File;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The album screen Audio542401 opened from the launcher: playing, its track-info paths, refresh and its mended intents. */
@RunWith(RobolectricTestRunner.class)
public class Audio542401Test {
    /**
     * Shared by serve and the final byte comparison, so the cache check proves a byte-for-byte
     * copy of what was served.
     */
    private static final byte[] SONG = new byte[40000];

    @Rule
    public final ScreenHost host = new ScreenHost();
    private final AudioService audio = host.audio;
    private Audio542401 screen;
    private String[] titles;
    private String base;

    @Before
    public void setUp() throws Exception {
        base = host.serve("song.mp3", null, SONG);
        screen = host.openAndRun(Audio542401.class, R.string.Audio542401_activity_title);
        titles = screen.getResources().getStringArray(R.array.Audio542401_track_titles);
    }

    @Test
    public void playsATrackAndShowsTheTagsOfItsAsset() throws Exception {
        host.tapRow(1);
        assertEquals(titles[1], audio.getCurrentItem().title);
        assertEquals(titles[1], host.text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        host.tagAsset(audio.getCurrentItem(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        host.choose(1, R.string.audio_context_menu_track_info);
        assertEquals(titles[1], host.dialogText(R.id.title_text));
        assertEquals("The Band", host.dialogText(R.id.artist_text)); // the screen's own callback blanked the tags
    }

    @Test
    public void trackInfoOfAnAssetThatCantBeOpenedShowsTheTrackAlone() {
        host.checkTrackInfoOfAnAssetThatCantBeOpenedShowsTheTrackAlone();
    }

    @Test
    public void aStreamWithoutAStatusPageIsNotAskedAgain() throws Exception {
        host.checkLiveStreamWithoutStatusPageAskedOnce();
    }

    @Test
    public void refreshWhilePlayingKeepsThePlayingTrackCurrent() throws Exception {
        // Row 2 plays first, so the refresh has a current track other than the first one to keep.
        host.tapRow(2);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.runStartedServices(); // the manager rebuilds the list; the service takes the new one
        // Index 2 and the matching title together show that the rebuilt list kept the same
        // position and the same track at it.
        assertEquals(2, audio.getPlaylist().getCurrentIndex());
        assertEquals(titles[2], audio.getCurrentItem().title);
        // The playing marker must be visible on the third row of the list view after the rebuild.
        assertEquals(View.VISIBLE, host.trackList().getChildAt(2).findViewById(R.id.row_playing).getVisibility());
    }

    @Test
    public void alarmSoundAsksForTheWriteSettingsPermissionThenSetsTheTrack() {
        host.checkSoundIsSetOnceWriteSettingsAreAllowed(R.string.audio_context_menu_alarm_sound,
                Settings.System.ALARM_ALERT);
    }

    @Test
    public void downloadsATrackToTheCache() throws Exception {
        String uri = base + "song.mp3";
        int row = host.addTrack(new AudioItem(uri, "Remote song", "", AudioItem.TrackType.FILE));
        host.choose(row, R.string.audio_context_menu_download);
        // Polls until the cache service exists and reports the URI as cached; the service is
        // looked up on each poll because it may not have started yet.
        host.runServicesUntil(() -> host.service(AudioCacheService.class) != null
                && host.service(AudioCacheService.class).isInCache(uri));
        File cached = new File(host.service(AudioCacheService.class).getFilePath(uri));
        // Equal arrays mean the whole file was stored, not just a part of it.
        assertArrayEquals(SONG, Files.readAllBytes(cached.toPath()));
    }
}
