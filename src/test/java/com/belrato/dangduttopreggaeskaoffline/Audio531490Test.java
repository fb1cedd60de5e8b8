package com.belrato.dangduttopreggaeskaoffline;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The album screen Audio531490 opened from the launcher: its tracks and their track info. */
@RunWith(RobolectricTestRunner.class)
public class Audio531490Test {
    @Rule
    public final ScreenHost host = new ScreenHost();

    @Test
    public void showsItsTracksAndTheirTrackInfo() throws Exception {
        host.openAndRun(Audio531490.class, R.string.Audio531490_activity_title);
        host.checkTrackInfoShowsTheTitleAndTheArtistOfItsAsset(R.array.Audio531490_track_titles);
    }
}
