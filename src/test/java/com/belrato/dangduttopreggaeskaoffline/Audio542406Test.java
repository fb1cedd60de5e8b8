package com.belrato.dangduttopreggaeskaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import java.util.HashMap;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The album screen Audio542406 opened from the launcher: its playback and track info, and where it differs from the others. */
@RunWith(RobolectricTestRunner.class)
public class Audio542406Test {
    @Rule
    public final ScreenHost host = new ScreenHost();
    private final AudioService audio = host.audio;
    private final Audio542406 screen = host.openAndRun(Audio542406.class, R.string.Audio542406_activity_title);
    private final String[] titles = screen.getResources().getStringArray(R.array.Audio542406_track_titles);

    @Test
    public void playsATrackAndShowsItsTrackInfo() throws Exception {
        host.tapRow(1);
        assertTrue(audio.isPlaying());
        assertEquals(titles[1], host.text(R.id.track_title));

        AudioItem item = audio.getPlaylist().getItem(1);
        host.tagAsset(item, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Rhoma Irama");
        host.tagAsset(item, MediaMetadataRetriever.METADATA_KEY_YEAR, "1977");
        host.selectContextItem(6, 1);
        assertEquals(titles[1], host.dialogText(R.id.title_text));
        assertEquals("Rhoma Irama", host.dialogText(R.id.artist_text));
        assertEquals("1977", host.dialogText(R.id.year_text));
        assertEquals(item.description, host.dialogText(R.id.description_text));
    }

    /** A stream without a status page falls back to its own tags (it waited for a null that never came), and is asked once. */
    @Test
    public void aStreamWithoutAStatusPageShowsItsTagsAndIsAskedOnce() throws Exception {
        String stream = host.serve("7.html", null, null) + "live";
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(stream, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Radio Dangdut");
        int row = host.addTrack(new AudioItem(stream, "Radio", "", AudioItem.TrackType.LIVE_STREAM));
        host.selectContextItem(6, row);
        assertEquals("Radio Dangdut", host.dialogText(R.id.artist_text));
        host.selectContextItem(6, row);
        assertEquals("Radio", host.dialogText(R.id.title_text));
        assertEquals(1, host.requests("7.html"));
    }

    /** With no track to look up, the progress dialog stayed behind an old info dialog and the player's title was replaced. */
    @Test
    public void lookupWithoutATrackRemovesItsProgressWithAToast() {
        String title = host.text(R.id.track_title);
        host.checkTrackInfoWithNothingToLookUpSaysSo();
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(shadowOf(screen).getDialogById(2));
        assertEquals(title, host.text(R.id.track_title));
    }
}
