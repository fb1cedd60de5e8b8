/*
 * Drives Audio542402, opened in a field initializer with its title array read right after. The
 * tests cover tap playback with the album tag, an asset that can't be opened, a stream without a
 * status page asked once, and a refresh. The refresh test runs the started services, taps a row,
 * then checks the id and folder of the playlist the service holds. It also checks that the
 * service's foreground notification opens this screen.
 */
package com.belrato.dangduttopreggaeskaoffline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.view.View;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The album screen Audio542402 opened from the launcher: playing, its track-info paths and the list it hands the service. */
@RunWith(RobolectricTestRunner.class)
public class Audio542402Test {
    @Rule
    public final ScreenHost host = new ScreenHost();
    private final AudioService audio = host.audio;
    private final Audio542402 screen = host.openAndRun(Audio542402.class, R.string.Audio542402_activity_title);
    private final String[] titles = screen.getResources().getStringArray(R.array.Audio542402_track_titles);

    @Test
    public void playsATrackAndShowsTheTagsOfItsAsset() throws Exception {
        host.tapRow(1);
        assertEquals(titles[1], audio.getCurrentItem().title);
        assertEquals(titles[1], host.text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        host.tagAsset(audio.getCurrentItem(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        host.choose(1, R.string.audio_context_menu_track_info);
        assertEquals(titles[1], host.dialogText(R.id.title_text));
        assertEquals("The Album", host.dialogText(R.id.album_text)); // the screen's own callback blanked the tags
    }

    @Test
    public void trackInfoOfAnAssetThatCantBeOpenedShowsTheTrackAlone() {
        host.checkTrackInfoOfAnAssetThatCantBeOpenedShowsTheTrackAlone();
    }

    /** The screen never remembered such a stream: it was asked for again each time. */
    @Test
    public void aStreamWithoutAStatusPageIsNotAskedAgain() throws Exception {
        host.checkLiveStreamWithoutStatusPageAskedOnce();
    }

    @Test
    public void theRefreshedListIsTheAlbumsAndItsNotificationOpensThisScreen() throws Exception {
        // The started services run before the tap, so the tap plays from the refreshed list.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.runStartedServices();
        host.tapRow(1);
        // Id and folder tie the service's playlist to this album: both carry the Audio542402
        // prefix.
        assertEquals("Audio542402/playlist_972270_855081_542402", audio.getPlaylist().id);
        assertEquals("Audio542402", audio.getPlaylist().folder);
        assertEquals(titles[1], audio.getCurrentItem().title);
        // The notification's content intent is read through Robolectric's shadow to get the
        // activity class it launches.
        android.app.PendingIntent open = shadowOf(audio).getLastForegroundNotification().contentIntent;
        assertEquals(Audio542402.class.getName(), shadowOf(open).getSavedIntent().getComponent().getClassName());
    }
}
