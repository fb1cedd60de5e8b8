package com.belrato.dangduttopreggaeskaoffline;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The album screen Audio542393 opened from the launcher: its tracks and their track info. */
@RunWith(RobolectricTestRunner.class)
public class Audio542393Test {
    @Rule
    public final ScreenHost host = new ScreenHost();

    @Test
    public void showsItsTracksAndTheirTrackInfo() throws Exception {
        host.openAndRun(Audio542393.class, R.string.Audio542393_activity_title);
        host.checkTrackInfoShowsTheTitleAndTheArtistOfItsAsset(R.array.Audio542393_track_titles);
    }
}
