package com.belrato.dangduttopreggaeskaoffline;

import static org.junit.Assert.assertEquals;

import android.view.View;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The album screen Audio542392 opened from the launcher: playback with track info, and its own track-info helpers
 * (live streams go to MetadataTask here, which the screen called StreamInfoTask).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio542392Test {
    @Rule
    public final ScreenHost host = new ScreenHost();

    @Before
    public void setUp() {
        host.openAndRun(Audio542392.class, R.string.Audio542392_activity_title);
    }

    @Test
    public void tapPlaysATrackAndTrackInfoShowsItsTags() throws Exception {
        host.checkTapPlaysATrackAndTrackInfoShowsItsArtistAndDescription();
    }

    @Test
    public void aLiveStreamWithoutAStatusPageIsAskedOnce() throws Exception {
        host.checkLiveStreamWithoutStatusPageAskedOnce();
    }

    @Test
    public void trackInfoOfAnAssetThatCantBeOpenedShowsTheTrackAlone() {
        host.checkTrackInfoOfAnAssetThatCantBeOpenedShowsTheTrackAlone();
        assertEquals("about Lost", host.dialogText(R.id.description_text));
        assertEquals(View.GONE, host.dialogVisibility(R.id.artist_text));
    }

    @Test
    public void trackInfoWithNothingToLookUpSaysSo() {
        host.checkTrackInfoWithNothingToLookUpSaysSo();
    }
}
