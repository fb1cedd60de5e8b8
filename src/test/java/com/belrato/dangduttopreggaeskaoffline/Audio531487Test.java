package com.belrato.dangduttopreggaeskaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.view.View;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The album screen Audio531487 opened from the launcher: its playback and track info, and where it differs from the others. */
@RunWith(RobolectricTestRunner.class)
public class Audio531487Test {
    @Rule
    public final ScreenHost host = new ScreenHost();
    private final AudioService audio = host.audio;
    private final Audio531487 screen = host.openAndRun(Audio531487.class, R.string.Audio531487_activity_title);
    private final String[] titles = screen.getResources().getStringArray(R.array.Audio531487_track_titles);

    /** The screen's own tag callback threw the tags away; they now show. */
    @Test
    public void playsATrackAndShowsItsTrackInfo() throws Exception {
        host.tapRow(1);
        assertTrue(audio.isPlaying());
        assertEquals(titles[1], host.text(R.id.track_title));

        AudioItem item = audio.getPlaylist().getItem(1);
        host.tagAsset(item, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ras Muhamad");
        host.tagAsset(item, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Salam");
        host.tagAsset(item, MediaMetadataRetriever.METADATA_KEY_YEAR, "2008");
        host.selectContextItem(6, 1);
        assertEquals(titles[1], host.dialogText(R.id.title_text));
        assertEquals("Ras Muhamad", host.dialogText(R.id.artist_text));
        assertEquals("Salam", host.dialogText(R.id.album_text));
        assertEquals("2008", host.dialogText(R.id.year_text));
    }

    /** Its identity test (isSame((Object) p)) decides that the rebuilt list takes over the playing track. */
    @Test
    public void refreshKeepsThePlayingTrackCurrent() throws Exception {
        host.tapRow(2);
        Playlist before = audio.getPlaylist();

        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.runStartedServices();
        assertNotSame(before, audio.getPlaylist());
        assertEquals(2, audio.getPlaylist().getCurrentIndex());
        assertEquals(View.VISIBLE, host.trackList().getChildAt(2).findViewById(R.id.row_playing).getVisibility());
    }
}
