package com.belrato.dangduttopreggaeskaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The album screen Audio542405 opened from the launcher: its playback and track info, and where it differs from the others. */
@RunWith(RobolectricTestRunner.class)
public class Audio542405Test {
    private final ScreenHost host = new ScreenHost();
    private final AudioService audio = host.audio;
    private Audio542405 screen;
    private String[] titles;

    @Before
    public void setUp() throws Exception {
        screen = host.open(Audio542405.class, R.string.Audio542405_activity_title);
        titles = screen.getResources().getStringArray(R.array.Audio542405_track_titles);
        host.runStartedServices(); // a screen opened afresh plays its first track
    }

    @After
    public void tearDown() {
        host.close();
    }

    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /** The screen's own tag listener passed on no tags; its helper now shows them. */
    @Test
    public void playsATrackAndShowsItsTrackInfo() throws Exception {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
        host.runStartedServices();
        assertTrue(audio.isPlaying());
        assertEquals(titles[1], ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        AudioItem item = audio.getPlaylist().getItem(1);
        try (AssetFileDescriptor afd = screen.getAssets().openFd("Audio542405/" + item.uri)) {
            DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Elvy Sukaesih");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Ceria");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1979");
        }
        screen.onContextItemSelected(new RoboMenu(screen).add(6, 1, 0, "track info"));
        ScreenHost.idle();
        assertEquals(titles[1], dialogText(R.id.title_text));
        assertEquals("Elvy Sukaesih", dialogText(R.id.artist_text));
        assertEquals("Ceria", dialogText(R.id.album_text));
        assertEquals("1979", dialogText(R.id.year_text));
    }

    /** Its share text read a "context", "category" and "genre" where the others read artist, album and year. */
    @Test
    public void shareNamesTheArtistAlbumAndYearOfATrack() {
        AudioItem item = new AudioItem("track_1.mp3", "Joget", "", AudioItem.TrackType.ASSET);
        item.artist = "Orkes";
        item.album = "Ceria";
        item.year = "1999";
        audio.getPlaylist().add(item);
        screen.onContextItemSelected(new RoboMenu(screen).add(4, audio.getPlaylist().size() - 1, 0, "share"));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(screen.getString(R.string.listening_to, "Joget (Orkes, Ceria, 1999)"), share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
