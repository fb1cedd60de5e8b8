package com.belrato.dangduttopreggaeskaoffline;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The album screen Audio531488 opened from the launcher: its tracks and their track info. */
@RunWith(RobolectricTestRunner.class)
public class Audio531488Test {
    @Rule
    public final ScreenHost host = new ScreenHost();

    @Test
    public void showsItsTracksAndTheirTrackInfo() throws Exception {
        host.openAndRun(Audio531488.class, R.string.Audio531488_activity_title);
        host.checkTrackInfoShowsTheTitleAndTheArtistOfItsAsset(R.array.Audio531488_track_titles);
    }
}
