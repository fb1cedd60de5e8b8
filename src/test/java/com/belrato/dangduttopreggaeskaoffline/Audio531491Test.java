package com.belrato.dangduttopreggaeskaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The album screen Audio531491 opened from the launcher: its job, and where its own code differs from the other screens. */
@RunWith(RobolectricTestRunner.class)
public class Audio531491Test {
    @Rule
    public final ScreenHost host = new ScreenHost();
    private final Audio531491 screen = host.openAndRun(Audio531491.class, R.string.Audio531491_activity_title);

    @Test
    public void tapPlaysATrackAndItsTrackInfoShowsItsTags() throws Exception {
        host.checkTapPlaysATrackAndTrackInfoShowsItsArtistAndAlbum(R.array.Audio531491_track_titles);
    }

    /** The write-settings page it opened named another package (com.example...), so the ringtone flow never resumed. */
    @Test
    public void notificationSoundAsksForWriteSettingsOfThisApp() {
        host.allowWriteSettings(false);
        host.choose(0, R.string.audio_context_menu_notification_sound);
        host.checkWriteSettingsPageNamesThisApp();
    }

    /**
     * The helper files take the place of the screen's inline callbacks: a stream without status page is now asked
     * once; an asset that can't be opened now shows its title and description (the dialog was only closed). (Robolectric prepares dialog 2 only when it creates it: later fills are read
     * from the screen's fields.)
     */
    @Test
    public void trackInfoWithoutTagsShowsTitleAndDescription() throws Exception {
        String stream = host.serve("7.html", null, "<html>a plain page</html>".getBytes("UTF-8")) + "stream";
        int radio = host.addTrack(new AudioItem(stream, "Radio", "Live all day", AudioItem.TrackType.LIVE_STREAM));
        host.choose(radio, R.string.audio_context_menu_track_info);
        assertEquals("Radio", host.dialogText(R.id.title_text));
        assertEquals("Live all day", host.dialogText(R.id.description_text));
        assertEquals(View.GONE, host.dialogVisibility(R.id.shoutcast_text));
        screen.infoTitle = null;
        host.choose(radio, R.string.audio_context_menu_track_info);
        assertEquals("Radio", screen.infoTitle);
        assertEquals(1, host.requests("7.html"));

        int lost = host.addTrack(new AudioItem("lost.mp3", "Lost", "Not in the album", AudioItem.TrackType.ASSET));
        host.choose(lost, R.string.audio_context_menu_track_info);
        assertEquals("Lost", screen.infoTitle);
        assertEquals("Not in the album", screen.infoDescription);
        assertTrue(screen.showingTrackInfo);
    }
}
