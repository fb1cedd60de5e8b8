package com.belrato.dangduttopreggaeskaoffline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The album screen Audio542396 opened from the launcher: playback and track info, and its own branches: the track-info
 * lookups its helpers now finish (a dead stream is remembered, a missing asset still shows its track, an empty lookup
 * says so) and the share text, for which isRemote() meant "has an address worth sharing".
 */
@RunWith(RobolectricTestRunner.class)
public class Audio542396Test {
    @Rule
    public final ScreenHost host = new ScreenHost();
    private final Audio542396 screen = host.openAndRun(Audio542396.class, R.string.Audio542396_activity_title);

    @Test
    public void playsATrackAndShowsItsTrackInfo() throws Exception {
        host.checkTapPlaysATrackAndTrackInfoShowsItsArtistAndYear(R.array.Audio542396_track_titles);
    }

    @Test
    public void aLiveStreamWithoutAStatusPageIsAskedOnce() throws Exception {
        host.checkLiveStreamWithoutStatusPageAskedOnce();
    }

    @Test
    public void trackInfoOfAnAssetThatCantBeOpenedShowsTheTrackAlone() {
        host.checkTrackInfoOfAnAssetThatCantBeOpenedShowsTheTrackAlone();
    }

    @Test
    public void trackInfoWithNothingToLookUpSaysSo() {
        host.checkTrackInfoWithNothingToLookUpSaysSo();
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
