package com.belrato.dangduttopreggaeskaoffline;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The album screen Audio531494 opened from the launcher: it lists its tracks and shows their track info. */
@RunWith(RobolectricTestRunner.class)
public class Audio531494Test {
    @Rule
    public final ScreenHost host = new ScreenHost();

    @Test
    public void showsItsTracksAndTheirTrackInfo() throws Exception {
        host.openAndRun(Audio531494.class, R.string.Audio531494_activity_title);
        host.checkTrackInfoShowsTheTitleAndTheArtistOfItsAsset(R.array.Audio531494_track_titles);
    }
}
