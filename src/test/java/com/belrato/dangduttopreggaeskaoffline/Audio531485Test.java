/*
 * Checks Audio531485: playing a bundled track and showing its tagged track info, and handing a
 * refreshed playlist to the service without losing the playing track. It also checks which screen
 * the playback notification opens and the track info of a bundled file that can't be opened.
 */
package com.belrato.dangduttopreggaeskaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.media.MediaMetadataRetriever;
import android.view.View;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The album screen Audio531485 opened from the launcher: its jobs and the places where its code differs. */
@RunWith(RobolectricTestRunner.class)
public class Audio531485Test {
    @Rule
    public final ScreenHost host = new ScreenHost();
    private final Audio531485 screen = host.open(Audio531485.class, R.string.Audio531485_activity_title);

    @Test
    public void playsATrackAndShowsItsTrackInfo() throws Exception {
        // Row 1 becomes the current item, so its title must match the album's second title.
        host.tapRow(1);
        AudioItem item = host.audio.getCurrentItem();
        assertTrue(host.audio.isPlaying());
        assertEquals(screen.getResources().getStringArray(R.array.Audio531485_track_titles)[1], item.title);
        assertEquals(item.title, host.text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        // Only the album is tagged; the title and description come from the item itself.
        host.tagAsset(item, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Ska Album");
        host.selectContextItem(6, 1);
        assertEquals(item.title, host.dialogText(R.id.title_text));
        assertEquals("Ska Album", host.dialogText(R.id.album_text));
        assertEquals(item.description, host.dialogText(R.id.description_text));
    }

    @Test
    public void refreshedListIsHandedToTheServiceWithTheTrackPlayingStillCurrent() throws Exception {
        // A refresh must give the service a new Playlist object while index 1 stays current and
        // playing, and row 1 keeps its playing mark.
        host.tapRow(1);
        Playlist before = host.audio.getPlaylist();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.runStartedServices();
        Playlist refreshed = host.audio.getPlaylist();
        assertTrue(refreshed != before);
        assertEquals(1, refreshed.getCurrentIndex());
        assertTrue(host.audio.isPlaying());
        assertEquals(View.VISIBLE, host.trackList().getChildAt(1).findViewById(R.id.row_playing).getVisibility());
    }

    @Test
    public void notificationOfThePlayingTrackOpensThisScreen() throws Exception {
        // The foreground notification posted for playback carries a content intent whose saved
        // intent targets this screen class.
        host.tapRow(0);
        Notification notification = shadowOf(host.audio).getLastForegroundNotification();
        assertEquals(Audio531485.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void trackInfoOfAnAssetThatCantBeOpenedShowsTheTrackAlone() {
        // missing.mp3 is not among the bundled assets, so no tags can be read for it.
        int row = host.addTrack(new AudioItem("missing.mp3", "Lost", "Not bundled", AudioItem.TrackType.ASSET));
        host.selectContextItem(6, row);
        assertEquals("Lost", host.dialogText(R.id.title_text));
        assertEquals("Not bundled", host.dialogText(R.id.description_text));
        assertEquals(View.GONE, host.dialogVisibility(R.id.artist_text));
        // pendingTrackItem is cleared once the failed lookup has been answered.
        assertNull(screen.pendingTrackItem);
    }
}
