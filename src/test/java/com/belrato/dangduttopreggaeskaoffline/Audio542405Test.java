package com.belrato.dangduttopreggaeskaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The album screen Audio542405 opened from the launcher: its playback and track info, and where it differs from the others. */
@RunWith(RobolectricTestRunner.class)
public class Audio542405Test {
    @Rule
    public final ScreenHost host = new ScreenHost();
    private final AudioService audio = host.audio;
    private final Audio542405 screen = host.openAndRun(Audio542405.class, R.string.Audio542405_activity_title);
    private final String[] titles = screen.getResources().getStringArray(R.array.Audio542405_track_titles);

    /** The screen's own tag listener passed on no tags; its helper now shows them. */
    @Test
    public void playsATrackAndShowsItsTrackInfo() throws Exception {
        host.tapRow(1);
        assertTrue(audio.isPlaying());
        assertEquals(titles[1], host.text(R.id.track_title));

        AudioItem item = audio.getPlaylist().getItem(1);
        host.tagAsset(item, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Elvy Sukaesih");
        host.tagAsset(item, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Ceria");
        host.tagAsset(item, MediaMetadataRetriever.METADATA_KEY_YEAR, "1979");
        host.selectContextItem(6, 1);
        assertEquals(titles[1], host.dialogText(R.id.title_text));
        assertEquals("Elvy Sukaesih", host.dialogText(R.id.artist_text));
        assertEquals("Ceria", host.dialogText(R.id.album_text));
        assertEquals("1979", host.dialogText(R.id.year_text));
    }

    /** Its share text read a "context", "category" and "genre" where the others read artist, album and year. */
    @Test
    public void shareNamesTheArtistAlbumAndYearOfATrack() {
        AudioItem item = new AudioItem("track_1.mp3", "Joget", "", AudioItem.TrackType.ASSET);
        item.artist = "Orkes";
        item.album = "Ceria";
        item.year = "1999";
        host.selectContextItem(4, host.addTrack(item));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(screen.getString(R.string.listening_to, "Joget (Orkes, Ceria, 1999)"), share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
