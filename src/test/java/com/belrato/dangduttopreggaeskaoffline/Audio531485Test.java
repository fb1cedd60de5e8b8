package com.belrato.dangduttopreggaeskaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The album screen Audio531485 opened from the launcher: its jobs and the places where its code differs. */
@RunWith(RobolectricTestRunner.class)
public class Audio531485Test {
    private final ScreenHost host = new ScreenHost();
    private final Audio531485 screen = host.open(Audio531485.class, R.string.Audio531485_activity_title);

    @After
    public void tearDown() {
        host.close();
    }

    private String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /** Chooses a context-menu action (group) for a row, as its long-press menu would. */
    private void choose(int group, int row) {
        screen.onContextItemSelected(new RoboMenu(screen).add(group, row, 0, ""));
        ScreenHost.idle();
    }

    /** Taps a row and runs the play request it sends. */
    private void play(int row) throws Exception {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performClick();
        host.runStartedServices();
    }

    @Test
    public void playsATrackAndShowsItsTrackInfo() throws Exception {
        play(1);
        AudioItem item = host.audio.getCurrentItem();
        assertTrue(host.audio.isPlaying());
        assertEquals(screen.getResources().getStringArray(R.array.Audio531485_track_titles)[1], item.title);
        assertEquals(item.title, ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        try (AssetFileDescriptor afd = screen.getAssets().openFd("Audio531485/" + item.uri)) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(),
                    afd.getStartOffset(), afd.getLength()), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Ska Album");
        }
        choose(6, 1);
        assertEquals(item.title, dialogText(R.id.title_text));
        assertEquals("Ska Album", dialogText(R.id.album_text));
        assertEquals(item.description, dialogText(R.id.description_text));
    }

    @Test
    public void refreshedListIsHandedToTheServiceWithTheTrackPlayingStillCurrent() throws Exception {
        play(1);
        Playlist before = host.audio.getPlaylist();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.runStartedServices();
        Playlist refreshed = host.audio.getPlaylist();
        assertTrue(refreshed != before);
        assertEquals(1, refreshed.getCurrentIndex());
        assertTrue(host.audio.isPlaying());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.row_playing).getVisibility());
    }

    @Test
    public void notificationOfThePlayingTrackOpensThisScreen() throws Exception {
        play(0);
        Notification notification = shadowOf(host.audio).getLastForegroundNotification();
        assertEquals(Audio531485.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void trackInfoOfAnAssetThatCantBeOpenedShowsTheTrackAlone() {
        host.audio.getPlaylist().add(new AudioItem("missing.mp3", "Lost", "Not bundled", AudioItem.TrackType.ASSET));
        choose(6, host.audio.getPlaylist().size() - 1);
        assertEquals("Lost", dialogText(R.id.title_text));
        assertEquals("Not bundled", dialogText(R.id.description_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());
        assertNull(screen.pendingTrackItem);
    }
}
