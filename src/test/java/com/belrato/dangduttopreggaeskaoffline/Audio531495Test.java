package com.belrato.dangduttopreggaeskaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;
import android.view.View;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The album screen Audio531495 opened from the launcher: playback with track info, and its own track-info helpers. */
@RunWith(RobolectricTestRunner.class)
public class Audio531495Test {
    private final ScreenHost host = new ScreenHost();
    private final AudioService audio = host.audio;
    private Audio531495 screen;

    @Before
    public void setUp() throws Exception {
        screen = host.open(Audio531495.class, R.string.Audio531495_activity_title);
        host.runStartedServices();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void tapPlaysATrackAndTrackInfoShowsItsTags() throws Exception {
        host.tapRow(1);
        AudioItem second = audio.getPlaylist().getItem(1);
        assertTrue(audio.isPlaying());
        assertEquals(second.title, host.text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        host.tagAsset(second, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        host.choose(1, R.string.audio_context_menu_track_info);
        assertEquals(second.title, host.dialogText(R.id.title_text));
        assertEquals("The Band", host.dialogText(R.id.artist_text));
        assertEquals(second.description, host.dialogText(R.id.description_text));
    }

    @Test
    public void aLiveStreamWithoutAStatusPageIsAskedOnce() throws Exception {
        String live = host.serve("7.html", null, "no status here".getBytes("UTF-8")) + "live";
        int row = host.addTrack(new AudioItem(live, "Radio", "about Radio", AudioItem.TrackType.LIVE_STREAM));
        host.choose(row, R.string.audio_context_menu_track_info);
        assertEquals("Radio", host.dialogText(R.id.title_text));
        host.choose(row, R.string.audio_context_menu_track_info);
        assertEquals("Radio", host.dialogText(R.id.title_text));
        assertEquals(1, host.requests("7.html"));
    }

    @Test
    public void trackInfoOfAnAssetThatCantBeOpenedShowsTheTrackAlone() {
        int row = host.addTrack(new AudioItem("missing.mp3", "Lost", "about Lost", AudioItem.TrackType.ASSET));
        host.choose(row, R.string.audio_context_menu_track_info);
        assertEquals("Lost", host.dialogText(R.id.title_text));
        assertEquals("about Lost", host.dialogText(R.id.description_text));
        assertEquals(View.GONE, host.dialogVisibility(R.id.artist_text));
    }
}
