package com.belrato.dangduttopreggaeskaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;
import android.view.View;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The album screen Audio542397 opened from the launcher: playback and track info, and its own branches: its track-info
 * lookups now go through its helpers (the tag callback ends the lookup, a dead stream is remembered, a
 * missing asset still shows its track, an empty lookup says so instead of a toast with an unfilled placeholder).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio542397Test {
    private final ScreenHost host = new ScreenHost();
    private Audio542397 screen;

    @Before
    public void setUp() throws Exception {
        screen = host.open(Audio542397.class, R.string.Audio542397_activity_title);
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
        assertEquals(screen.getResources().getStringArray(R.array.Audio542397_track_titles)[1], second.title);
        assertEquals(second.title, host.text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        host.tagAsset(second, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        host.tagAsset(second, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        host.choose(1, R.string.audio_context_menu_track_info);
        assertEquals(second.title, host.dialogText(R.id.title_text));
        assertEquals("The Band", host.dialogText(R.id.artist_text));
        assertEquals("2019", host.dialogText(R.id.year_text));
        assertNull(screen.pendingItem); // the lookup is over: a rotation now keeps the dialog, not the lookup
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
}
