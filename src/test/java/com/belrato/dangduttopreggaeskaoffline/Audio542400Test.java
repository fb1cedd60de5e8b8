/*
 * Opens Audio542400 inside its single test and checks that the first track plays. It then tags the
 * second asset with a title, an artist and an album, opens the item at context-menu position 6 for
 * row 1 and expects each tag in its own dialog field.
 */
package com.belrato.dangduttopreggaeskaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The album screen Audio542400 opened from the launcher: it plays and shows the tags of its tracks. */
@RunWith(RobolectricTestRunner.class)
public class Audio542400Test {
    @Rule
    public final ScreenHost host = new ScreenHost();

    @Test
    public void playsATrackAndShowsItsTagsEachUnderItsName() throws Exception {
        Audio542400 screen = host.openAndRun(Audio542400.class, R.string.Audio542400_activity_title);
        String[] titles = screen.getResources().getStringArray(R.array.Audio542400_track_titles);
        assertTrue(host.audio.isPlaying());
        assertEquals(titles[0], host.text(R.id.track_title));

        // Taken from the service's playlist, so the tags attach to the item that row 1 refers to.
        AudioItem second = host.audio.getPlaylist().getItem(1);
        host.tagAsset(second, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Title");
        host.tagAsset(second, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        host.tagAsset(second, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        host.selectContextItem(6, 1);
        assertEquals("Tagged Title", host.dialogText(R.id.title_text)); // this screen shows the tag title
        assertEquals("The Band", host.dialogText(R.id.artist_text));
        assertEquals("The Album", host.dialogText(R.id.album_text));
    }
}
