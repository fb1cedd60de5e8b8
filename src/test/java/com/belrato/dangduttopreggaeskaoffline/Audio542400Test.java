package com.belrato.dangduttopreggaeskaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The album screen Audio542400 opened from the launcher: it plays and shows the tags of its tracks. */
@RunWith(RobolectricTestRunner.class)
public class Audio542400Test {
    private final ScreenHost host = new ScreenHost();

    @After
    public void tearDown() {
        host.close();
    }

    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void playsATrackAndShowsItsTagsEachUnderItsName() throws Exception {
        Audio542400 screen = host.open(Audio542400.class, R.string.Audio542400_activity_title);
        host.runStartedServices(); // a screen opened afresh plays its first track
        String[] titles = screen.getResources().getStringArray(R.array.Audio542400_track_titles);
        assertTrue(host.audio.isPlaying());
        assertEquals(titles[0], ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        try (AssetFileDescriptor afd = screen.getAssets().openFd("Audio542400/" + host.audio.getPlaylist().getItem(1).uri)) {
            DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Title");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        }
        screen.onContextItemSelected(new RoboMenu(screen).add(6, 1, 0, "info"));
        ScreenHost.idle();
        assertEquals("Tagged Title", dialogText(R.id.title_text)); // this screen shows the tag title
        assertEquals("The Band", dialogText(R.id.artist_text));
        assertEquals("The Album", dialogText(R.id.album_text));
    }
}
