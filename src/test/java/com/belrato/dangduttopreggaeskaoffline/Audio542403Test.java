package com.belrato.dangduttopreggaeskaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The album screen Audio542403 opened from the launcher: its playback and track info, and where it differs from the others. */
@RunWith(RobolectricTestRunner.class)
public class Audio542403Test {
    @Rule
    public final ScreenHost host = new ScreenHost();
    private final AudioService audio = host.audio;
    private final Audio542403 screen = host.openAndRun(Audio542403.class, R.string.Audio542403_activity_title);
    private final String[] titles = screen.getResources().getStringArray(R.array.Audio542403_track_titles);

    /** This screen titles the dialog with the track's own title tag; artist and album came in swapped order. */
    @Test
    public void playsATrackAndShowsItsTrackInfo() throws Exception {
        host.tapRow(1);
        assertTrue(audio.isPlaying());
        assertEquals(titles[1], host.text(R.id.track_title));

        AudioItem item = audio.getPlaylist().getItem(1);
        host.tagAsset(item, MediaMetadataRetriever.METADATA_KEY_TITLE, "Irama Ska");
        host.tagAsset(item, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tipe-X");
        host.tagAsset(item, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Ska Riang");
        host.selectContextItem(6, 1);
        assertEquals("Irama Ska", host.dialogText(R.id.title_text));
        assertEquals("Tipe-X", host.dialogText(R.id.artist_text));
        assertEquals("Ska Riang", host.dialogText(R.id.album_text));
        assertEquals(item.description, host.dialogText(R.id.description_text));
    }

    /** Its own live-stream listener now keeps a stream without a status page, which is then not asked again. */
    @Test
    public void aStreamWithoutAStatusPageIsAskedOnce() throws Exception {
        String stream = host.serve("7.html", null, null) + "live";
        int row = host.addTrack(new AudioItem(stream, "Radio", "", AudioItem.TrackType.LIVE_STREAM));
        host.selectContextItem(6, row);
        assertEquals("Radio", host.dialogText(R.id.title_text));
        host.selectContextItem(6, row);
        assertEquals("Radio", host.dialogText(R.id.title_text));
        assertEquals(1, host.requests("7.html"));
    }

    /** The write-settings page it opens was another company's package. */
    @Test
    public void notificationSoundAsksForWriteSettingsOfThisApp() {
        host.allowWriteSettings(false);
        host.selectContextItem(2, 0);
        host.checkWriteSettingsPageNamesThisApp();
    }
}
