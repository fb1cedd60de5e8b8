package com.belrato.dangduttopreggaeskaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.View;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The album screen Audio542396 opened from the launcher: playback and track info, and its own branches: the track-info
 * lookups its helpers now finish (a dead stream is remembered, a missing asset still shows its track, an empty lookup
 * says so) and the share text, for which isRemote() meant "has an address worth sharing".
 */
@RunWith(RobolectricTestRunner.class)
public class Audio542396Test {
    private final ScreenHost host = new ScreenHost();
    private Audio542396 screen;

    @Before
    public void setUp() throws Exception {
        screen = host.open(Audio542396.class, R.string.Audio542396_activity_title);
        host.runStartedServices();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void playsATrackAndShowsItsTrackInfo() throws Exception {
        host.tapRow(1);
        AudioItem second = host.audio.getCurrentItem();
        assertTrue(host.audio.isPlaying());
        assertEquals(screen.getResources().getStringArray(R.array.Audio542396_track_titles)[1], second.title);
        assertEquals(second.title, host.text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        host.tagAsset(second, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        host.tagAsset(second, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        host.choose(1, R.string.audio_context_menu_track_info);
        assertEquals(second.title, host.dialogText(R.id.title_text));
        assertEquals("The Band", host.dialogText(R.id.artist_text));
        assertEquals("2019", host.dialogText(R.id.year_text));
    }

    @Test
    public void aLiveStreamWithoutAStatusPageIsAskedOnce() throws Exception {
        String stream = host.serve("7.html", null, null) + "stream";
        int radio = host.addTrack(new AudioItem(stream, "Radio", "", AudioItem.TrackType.LIVE_STREAM));
        host.choose(radio, R.string.audio_context_menu_track_info);
        assertEquals("Radio", host.dialogText(R.id.title_text));
        host.choose(radio, R.string.audio_context_menu_track_info);
        assertEquals("Radio", host.dialogText(R.id.title_text));
        assertEquals(1, host.requests("7.html"));
    }

    @Test
    public void trackInfoOfAnAssetThatCantBeOpenedShowsTheTrackAlone() {
        int row = host.addTrack(new AudioItem("missing.mp3", "Lost", "", AudioItem.TrackType.ASSET));
        host.choose(row, R.string.audio_context_menu_track_info);
        assertEquals("Lost", host.dialogText(R.id.title_text));
    }

    @Test
    public void trackInfoWithNothingToLookUpSaysSo() {
        screen.showDialog(3); // the progress dialog with no pending track, as after a restore
        ScreenHost.idle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharingAStreamAddsItsAddress() {
        int radio = host.addTrack(new AudioItem("http://127.0.0.1:1/stream", "Radio", "",
                AudioItem.TrackType.LIVE_STREAM));
        host.choose(radio, R.string.audio_context_menu_share);
        assertEquals(screen.getString(R.string.listening_to, "Radio http://127.0.0.1:1/stream"),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        host.choose(0, R.string.audio_context_menu_share);
        assertEquals(screen.getString(R.string.listening_to, host.audio.getPlaylist().getItem(0).title),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
