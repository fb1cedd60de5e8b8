package com.belrato.dangduttopreggaeskaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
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

/** The album screen Audio542398 opened from the launcher: it plays and shows the tags of its tracks. */
@RunWith(RobolectricTestRunner.class)
public class Audio542398Test {
    private final ScreenHost host = new ScreenHost();
    private final AudioService audio = host.audio;
    private Audio542398 screen;
    private String[] titles;

    @Before
    public void setUp() throws Exception {
        screen = host.open(Audio542398.class, R.string.Audio542398_activity_title);
        titles = screen.getResources().getStringArray(R.array.Audio542398_track_titles);
        host.runStartedServices(); // a screen opened afresh plays its first track
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Gives the asset of a row an artist tag. */
    private void tagArtist(int row, String artist) throws Exception {
        try (AssetFileDescriptor afd = screen.getAssets().openFd("Audio542398/" + audio.getPlaylist().getItem(row).uri)) {
            DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        }
    }

    /** Chooses the track-info entry of a row's context menu. */
    private void showInfo(int row) {
        screen.onContextItemSelected(new RoboMenu(screen).add(6, row, 0, "info"));
        ScreenHost.idle();
    }

    private View dialogView(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    @Test
    public void playsATrackAndShowsItsTrackInfo() throws Exception {
        assertTrue(audio.isPlaying());
        assertEquals(titles[0], ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        tagArtist(1, "The Band");
        showInfo(1);
        assertEquals(titles[1], ((TextView) dialogView(R.id.title_text)).getText().toString());
        assertEquals("The Band", ((TextView) dialogView(R.id.artist_text)).getText().toString());
        assertEquals(View.GONE, dialogView(R.id.album_text).getVisibility());
        assertEquals(View.GONE, dialogView(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void anAssetThatCantBeOpenedShowsNoTagsOfTheTrackShownBefore() throws Exception {
        tagArtist(0, "The Band");
        showInfo(0);
        assertEquals("The Band", ((TextView) dialogView(R.id.artist_text)).getText().toString());
        screen.removeDialog(2); // Robolectric prepares a managed dialog only when it creates it

        audio.getPlaylist().add(new AudioItem("missing.mp3", "Lost", "", AudioItem.TrackType.ASSET));
        showInfo(audio.getPlaylist().size() - 1);
        assertEquals("Lost", ((TextView) dialogView(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, dialogView(R.id.artist_text).getVisibility());
    }
}
