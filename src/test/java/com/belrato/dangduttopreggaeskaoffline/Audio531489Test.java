package com.belrato.dangduttopreggaeskaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import java.util.concurrent.TimeUnit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The album screen Audio531489 opened from the launcher: its job, and where its own code differs from the other screens. */
@RunWith(RobolectricTestRunner.class)
public class Audio531489Test {
    @Rule
    public final ScreenHost host = new ScreenHost();
    private final AudioService audio = host.audio;
    private final Audio531489 screen = host.openAndRun(Audio531489.class, R.string.Audio531489_activity_title);

    @Test
    public void tapPlaysATrackAndItsTrackInfoShowsItsTags() throws Exception {
        host.checkTapPlaysATrackAndTrackInfoShowsItsArtistAndAlbum(R.array.Audio531489_track_titles);
    }

    /** This screen had the blinker the other way round: it blinked while playing and froze when paused. */
    @Test
    public void timeBlinksOnlyWhilePaused() throws Exception {
        View time = screen.findViewById(R.id.time_current);
        for (int tick = 0; tick < 4; tick++) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            assertEquals(View.VISIBLE, time.getVisibility());
        }
        screen.findViewById(R.id.pause).performClick();
        host.runStartedServices();
        boolean hidden = false;
        for (int tick = 0; tick < 4; tick++) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            hidden |= time.getVisibility() == View.INVISIBLE;
        }
        assertTrue(hidden);
        screen.findViewById(R.id.play).performClick();
        host.runStartedServices();
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    /** Pause from a row's menu acts on the track playing only (it tested "row is playable"). */
    @Test
    public void pauseFromARowActsOnlyWhenItIsTheCurrentTrack() throws Exception {
        host.selectContextItem(16, 1);
        host.runStartedServices();
        assertTrue(audio.isPlaying());
        host.selectContextItem(16, 0);
        host.runStartedServices();
        assertTrue(audio.isPaused());
    }

    /**
     * The helper files fill the dialog when there are no tags: a stream without status page (asked once), an
     * asset that can't be opened. (Robolectric prepares dialog 2 only when it creates it: later fills are read
     * from the screen's fields.)
     */
    @Test
    public void trackInfoWithoutTagsShowsTitleAndDescription() throws Exception {
        String stream = host.serve("7.html", null, "<html>a plain page</html>".getBytes("UTF-8")) + "stream";
        int radio = host.addTrack(new AudioItem(stream, "Radio", "Live all day", AudioItem.TrackType.LIVE_STREAM));
        host.choose(radio, R.string.audio_context_menu_track_info);
        assertEquals("Radio", host.dialogText(R.id.title_text));
        assertEquals("Live all day", host.dialogText(R.id.description_text));
        assertEquals(View.GONE, host.dialogVisibility(R.id.shoutcast_text));
        screen.trackInfoTitle = null;
        host.choose(radio, R.string.audio_context_menu_track_info);
        assertEquals("Radio", screen.trackInfoTitle);
        assertEquals(1, host.requests("7.html"));

        int lost = host.addTrack(new AudioItem("lost.mp3", "Lost", "Not in the album", AudioItem.TrackType.ASSET));
        host.choose(lost, R.string.audio_context_menu_track_info);
        assertEquals("Lost", screen.trackInfoTitle);
        assertEquals("Not in the album", screen.trackInfoDescription);
        assertTrue(screen.showingTrackInfo);
    }
}
