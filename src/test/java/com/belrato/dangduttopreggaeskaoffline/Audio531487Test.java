package com.belrato.dangduttopreggaeskaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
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

/** The album screen Audio531487 opened from the launcher: its playback and track info, and where it differs from the others. */
@RunWith(RobolectricTestRunner.class)
public class Audio531487Test {
    private final ScreenHost host = new ScreenHost();
    private final AudioService audio = host.audio;
    private Audio531487 screen;
    private String[] titles;

    @Before
    public void setUp() throws Exception {
        screen = host.open(Audio531487.class, R.string.Audio531487_activity_title);
        titles = screen.getResources().getStringArray(R.array.Audio531487_track_titles);
        host.runStartedServices(); // a screen opened afresh plays its first track
    }

    @After
    public void tearDown() {
        host.close();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /** The screen's own tag callback threw the tags away; they now show. */
    @Test
    public void playsATrackAndShowsItsTrackInfo() throws Exception {
        list().getChildAt(1).performClick();
        host.runStartedServices();
        assertTrue(audio.isPlaying());
        assertEquals(titles[1], ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        AudioItem item = audio.getPlaylist().getItem(1);
        try (AssetFileDescriptor afd = screen.getAssets().openFd("Audio531487/" + item.uri)) {
            DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ras Muhamad");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Salam");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2008");
        }
        screen.onContextItemSelected(new RoboMenu(screen).add(6, 1, 0, "track info"));
        ScreenHost.idle();
        assertEquals(titles[1], dialogText(R.id.title_text));
        assertEquals("Ras Muhamad", dialogText(R.id.artist_text));
        assertEquals("Salam", dialogText(R.id.album_text));
        assertEquals("2008", dialogText(R.id.year_text));
    }

    /** Its identity test (isSame((Object) p)) decides that the rebuilt list takes over the playing track. */
    @Test
    public void refreshKeepsThePlayingTrackCurrent() throws Exception {
        list().getChildAt(2).performClick();
        host.runStartedServices();
        Playlist before = audio.getPlaylist();

        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.runStartedServices();
        assertNotSame(before, audio.getPlaylist());
        assertEquals(2, audio.getPlaylist().getCurrentIndex());
        assertEquals(View.VISIBLE, list().getChildAt(2).findViewById(R.id.row_playing).getVisibility());
    }
}
