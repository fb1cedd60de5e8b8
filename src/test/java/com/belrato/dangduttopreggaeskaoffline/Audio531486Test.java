package com.belrato.dangduttopreggaeskaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.widget.SeekBar;
import java.util.concurrent.TimeUnit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The album screen Audio531486 opened from the launcher: its playback and track info, and where it differs from the others. */
@RunWith(RobolectricTestRunner.class)
public class Audio531486Test {
    @Rule
    public final ScreenHost host = new ScreenHost();
    private final AudioService audio = host.audio;
    private final Audio531486 screen = host.openAndRun(Audio531486.class, R.string.Audio531486_activity_title);
    private final String[] titles = screen.getResources().getStringArray(R.array.Audio531486_track_titles);

    @Test
    public void playsATrackAndShowsItsTrackInfo() throws Exception {
        host.tapRow(1);
        assertTrue(audio.isPlaying());
        assertEquals(titles[1], host.text(R.id.track_title));

        AudioItem item = audio.getPlaylist().getItem(1);
        host.tagAsset(item, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Orkes Melayu");
        host.tagAsset(item, MediaMetadataRetriever.METADATA_KEY_YEAR, "1975");
        host.selectContextItem(6, 1);
        assertEquals(titles[1], host.dialogText(R.id.title_text));
        assertEquals("Orkes Melayu", host.dialogText(R.id.artist_text));
        assertEquals("1975", host.dialogText(R.id.year_text)); // the helper read a "genre" into the year
        assertEquals(item.description, host.dialogText(R.id.description_text));
    }

    /** Here the service's isPlaying() stood for "has a track": a paused track must still show its times. */
    @Test
    public void screenOpenedOnAPausedTrackShowsItsTimes() throws Exception {
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        screen.findViewById(R.id.pause).performClick();
        host.runStartedServices();
        assertTrue(audio.isPaused());

        Audio531486 again = host.open(Audio531486.class, R.string.Audio531486_activity_title);
        assertEquals(titles[0], host.text(R.id.track_title));
        assertEquals("0:02", host.text(R.id.time_current));
        assertEquals("3:05", host.text(R.id.time_total));
        assertEquals(ScreenHost.DURATION, ((SeekBar) again.findViewById(R.id.seekbar)).getMax());
    }

    /** The progress dialog with no track to look up used to stay: it is removed, with a toast. */
    @Test
    public void lookupWithoutATrackRemovesItsProgressWithAToast() {
        host.checkTrackInfoWithNothingToLookUpSaysSo();
        assertNull(shadowOf(screen).getDialogById(3));
    }
}
