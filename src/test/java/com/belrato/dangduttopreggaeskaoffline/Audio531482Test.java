/*
 * Checks Audio531482, whose playlist lives in Audio531482_PlaylistManager. It covers the listed
 * tracks and their track info, reloading the saved playlist when the screen reopens, and showing
 * the info dialog after a restore into a new process. It also covers the dialog for a live stream
 * and for a bundled file that can't be opened.
 */
package com.belrato.dangduttopreggaeskaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The track-info album screen Audio531482 opened from the launcher: its list and its track info. */
@RunWith(RobolectricTestRunner.class)
public class Audio531482Test {
    @Rule
    public final ScreenHost host = new ScreenHost();
    /**
     * Opened in a field initializer, so each test instance starts from a freshly opened and loaded
     * screen.
     */
    private final Audio531482 screen = host.openAndRun(Audio531482.class, R.string.Audio531482_activity_title);

    @Test
    public void showsItsTracksAndTheirTrackInfo() throws Exception {
        host.checkTrackInfoShowsTheTitleAndTheArtistOfItsAsset(R.array.Audio531482_track_titles);
    }

    @Test
    public void opensAgainFromThePlaylistItSaved() {
        host.open(Audio531482.class, R.string.Audio531482_activity_title);
        // Reopening starts exactly one service intent, the manager's LOAD action, and it brings
        // back the three saved tracks.
        List<Intent> run = host.runStartedServices();
        assertEquals(1, run.size());
        assertTrue(run.get(0).getAction().endsWith(".PlaylistManager.action.LOAD"));
        assertEquals(3, host.trackList().getAdapter().getItemCount());
    }

    @Test
    public void restoredInANewProcessWhileATrackInfoIsOnItsWayTheScreenShowsTheTrack() {
        // Read before the recreate, because the restored dialog must show this item's title.
        AudioItem first = ((PlaylistAdapter) host.trackList().getAdapter()).getItem(0);
        host.trackList().getChildAt(0).performClick(); // not idled: the lookup's answer is still to come
        Audio531482_PlaylistManager.setCurrentPlaylist(null); // a new process holds no playlist yet
        Audio531482 restored = host.recreate();
        restored.showDialog(3); // Android shows the saved dialog again as it restores the screen
        host.runStartedServices();
        // The title is checked only after the started services have run, since the lookup finishes
        // through them.
        assertEquals(first.title, host.dialogText(R.id.title_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatus() throws Exception {
        byte[] status = "<html><body>12,1,40,100,30,128,Live Song</body></html>".getBytes(StandardCharsets.UTF_8);
        String stream = host.serve("7.html", null, status) + "stream";
        // Added to the manager's current playlist, and the returned row is used for the menu
        // choice.
        int row = host.addTrack(Audio531482_PlaylistManager.getCurrentPlaylist(),
                new AudioItem(stream, "Radio", "", AudioItem.TrackType.LIVE_STREAM));
        host.choose(row, R.string.audio_context_menu_track_info);
        assertTrue(host.dialogText(R.id.title_text).endsWith("Live Song"));
        assertTrue(host.dialogText(R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
    }

    @Test
    public void tapOnATrackWhoseAssetCantBeOpenedShowsTheTrackAlone() {
        int row = host.addTrack(Audio531482_PlaylistManager.getCurrentPlaylist(),
                new AudioItem("missing.mp3", "Lost", "Not bundled", AudioItem.TrackType.ASSET));
        // On this screen a plain tap opens the track info. With no tags, the dialog still shows
        // the title and description and hides the artist row.
        host.tapRow(row);
        assertEquals("Lost", host.dialogText(R.id.title_text));
        assertEquals("Not bundled", host.dialogText(R.id.description_text));
        assertEquals(View.GONE, host.dialogVisibility(R.id.artist_text));
    }
}
