package com.belrato.dangduttopreggaeskaoffline;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The album screen Audio542399 opened from the launcher: it lists its tracks and shows their track info.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio542399Test {
    @Rule
    public final ScreenHost host = new ScreenHost();

    @Test
    public void showsItsTracksAndTheirTrackInfo() throws Exception {
        host.openAndRun(Audio542399.class, R.string.Audio542399_activity_title);
        host.checkTrackInfoShowsTheTitleAndTheArtistOfItsAsset(R.array.Audio542399_track_titles);
    }

    @Test
    public void stoppedWhileItsPlaylistLoadsTheScreenShowsItOnItsReturn() {
        host.openAndRun(Audio542399.class, R.string.Audio542399_activity_title);
        PlaylistManager.setCurrentPlaylist(null); // a new process holds no playlist yet
        host.open(Audio542399.class, R.string.Audio542399_activity_title);
        host.controller().pause().stop();
        host.runStartedServices(); // the load ends while the screen is away
        host.controller().restart().start().resume();
        assertEquals(3, host.trackList().getAdapter().getItemCount());
    }
}
