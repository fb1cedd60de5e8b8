package com.belrato.dangduttopreggaeskaoffline;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The album screen Audio542394 opened from the launcher: it lists its tracks and shows their track info. */
@RunWith(RobolectricTestRunner.class)
public class Audio542394Test {
    @Rule
    public final ScreenHost host = new ScreenHost();

    @Test
    public void showsItsTracksAndTheirTrackInfo() throws Exception {
        host.openAndRun(Audio542394.class, R.string.Audio542394_activity_title);
        host.checkTrackInfoShowsTheTitleAndTheArtistOfItsAsset(R.array.Audio542394_track_titles);
    }
}
