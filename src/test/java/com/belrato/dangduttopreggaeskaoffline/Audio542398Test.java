/*
 * Checks Audio542398 by picking context-menu items by position through selectContextItem rather
 * than by string resource. The screen is opened in a field initializer and its title array is read
 * from it, so every test begins with the first track playing. The tests tag an asset, open the
 * item at menu position 6 for a row and read the dialog's fields.
 */
package com.belrato.dangduttopreggaeskaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;
import android.view.View;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The album screen Audio542398 opened from the launcher: it plays and shows the tags of its tracks. */
@RunWith(RobolectricTestRunner.class)
public class Audio542398Test {
    @Rule
    public final ScreenHost host = new ScreenHost();
    private final AudioService audio = host.audio;
    private final Audio542398 screen = host.openAndRun(Audio542398.class, R.string.Audio542398_activity_title);
    /**
     * Depends on screen being set first; field initializers run in the order they are written.
     */
    private final String[] titles = screen.getResources().getStringArray(R.array.Audio542398_track_titles);

    @Test
    public void playsATrackAndShowsItsTrackInfo() throws Exception {
        assertTrue(audio.isPlaying());
        assertEquals(titles[0], host.text(R.id.track_title));

        host.tagAsset(audio.getPlaylist().getItem(1), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        // Both tests use the same menu position 6 for the dialog that shows a track's title and
        // tags; row 1 is the tagged item.
        host.selectContextItem(6, 1);
        assertEquals(titles[1], host.dialogText(R.id.title_text));
        assertEquals("The Band", host.dialogText(R.id.artist_text));
        assertEquals(View.GONE, host.dialogVisibility(R.id.album_text));
        assertEquals(View.GONE, host.dialogVisibility(R.id.shoutcast_text));
    }

    @Test
    public void anAssetThatCantBeOpenedShowsNoTagsOfTheTrackShownBefore() throws Exception {
        host.tagAsset(audio.getPlaylist().getItem(0), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        host.selectContextItem(6, 0);
        assertEquals("The Band", host.dialogText(R.id.artist_text));
        // Removed so the next selection creates dialog 2 again and fills it for the new row;
        // otherwise the dialog shown next would still hold the artist read above.
        screen.removeDialog(2); // Robolectric prepares a managed dialog only when it creates it

        int row = host.addTrack(new AudioItem("missing.mp3", "Lost", "", AudioItem.TrackType.ASSET));
        host.selectContextItem(6, row);
        assertEquals("Lost", host.dialogText(R.id.title_text));
        // The artist row must be hidden: the earlier track's tag must not carry over to an asset
        // that can't be opened.
        assertEquals(View.GONE, host.dialogVisibility(R.id.artist_text));
    }
}
