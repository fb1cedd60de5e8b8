package com.belrato.dangduttopreggaeskaoffline;

import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The album screen Audio542397 opened from the launcher: playback and track info, and its own branches: its track-info
 * lookups now go through its helpers (the tag callback ends the lookup, a dead stream is remembered, a
 * missing asset still shows its track, an empty lookup says so instead of a toast with an unfilled placeholder).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio542397Test {
    @Rule
    public final ScreenHost host = new ScreenHost();
    private final Audio542397 screen = host.openAndRun(Audio542397.class, R.string.Audio542397_activity_title);

    @Test
    public void playsATrackAndShowsItsTrackInfo() throws Exception {
        host.checkTapPlaysATrackAndTrackInfoShowsItsArtistAndYear(R.array.Audio542397_track_titles);
        assertNull(screen.pendingItem); // the lookup is over: a rotation now keeps the dialog, not the lookup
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
}
