/*
 * Checks Audio531484: playing a bundled track and showing its tagged track info, and the
 * preferences file where the shuffle and repeat modes persist. It also covers the write-settings
 * page and a live stream whose status page has no body. Context-menu entries are picked by item id
 * and row through selectContextItem.
 */
package com.belrato.dangduttopreggaeskaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.view.View;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The album screen Audio531484 opened from the launcher: its jobs and the places where its code differs. */
@RunWith(RobolectricTestRunner.class)
public class Audio531484Test {
    @Rule
    public final ScreenHost host = new ScreenHost();
    /**
     * Opened with open rather than openAndRun, yet its rows can be tapped and played at once.
     */
    private final Audio531484 screen = host.open(Audio531484.class, R.string.Audio531484_activity_title);

    @Test
    public void playsATrackAndShowsItsTrackInfo() throws Exception {
        host.tapRow(1);
        AudioItem item = host.audio.getCurrentItem();
        assertTrue(host.audio.isPlaying());
        assertEquals(screen.getResources().getStringArray(R.array.Audio531484_track_titles)[1], item.title);
        assertEquals(item.title, host.text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        host.tagAsset(item, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        // The dialog must show the artist tag that was set and the item's own description.
        host.selectContextItem(6, 1);
        assertEquals(item.title, host.dialogText(R.id.title_text));
        assertEquals("The Band", host.dialogText(R.id.artist_text));
        assertEquals(item.description, host.dialogText(R.id.description_text));
    }

    @Test
    public void shuffleAndRepeatModesAreKeptInTheModesFileOfTheApp() {
        screen.findViewById(R.id.indicator_shuffle).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
        // One shuffle click and one repeat click are stored as enum names under PLAYLIST_MODE and
        // REPEAT_MODE. The preferences file is named after AudioActivity, not after this screen.
        SharedPreferences modes = screen.getSharedPreferences(
                "com.belrato.dangduttopreggaeskaoffline.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", modes.getString("REPEAT_MODE", null));
    }

    @Test
    public void writeSettingsPageOpensForThisApp() {
        // With write settings denied, the chosen entry must open the system settings page for this
        // app's package.
        host.allowWriteSettings(false);
        host.selectContextItem(2, 0);
        host.checkWriteSettingsPageNamesThisApp();
    }

    @Test
    public void liveStreamThatIsNoShoutcastServerShowsTheTrackAndIsNotAskedAgain() throws Exception {
        // The status page is served with no body, so no stream status can be read from it.
        String uri = host.serve("7.html", null, null) + "stream";
        int row = host.addTrack(new AudioItem(uri, "Radio", "", AudioItem.TrackType.LIVE_STREAM));
        host.selectContextItem(6, row);
        assertEquals("Radio", host.dialogText(R.id.title_text));
        assertEquals(View.GONE, host.dialogVisibility(R.id.shoutcast_text));
        assertEquals(1, host.requests("7.html"));
        // lastBadHtml keeps the stream whose page failed. The second lookup shows the item alone
        // and leaves the request count at one.
        assertEquals(uri, screen.lastBadHtml);

        host.selectContextItem(6, row);
        assertEquals("Radio", host.dialogText(R.id.title_text));
        assertEquals(1, host.requests("7.html"));
    }
}
