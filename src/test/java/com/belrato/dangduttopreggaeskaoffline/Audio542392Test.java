package com.belrato.dangduttopreggaeskaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The album screen Audio542392 opened from the launcher: playback with track info, and its own track-info helpers
 * (live streams go to MetadataTask here, which the screen called StreamInfoTask).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio542392Test {
    private final ScreenHost host = new ScreenHost();
    private final AudioService audio = host.audio;
    private Audio542392 screen;

    @Before
    public void setUp() throws Exception {
        screen = host.open(Audio542392.class, R.string.Audio542392_activity_title);
        host.runStartedServices();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /** Adds a track to the list the screen and the service share; returns its row. */
    private int addTrack(String uri, String title, AudioItem.TrackType type) {
        audio.getPlaylist().add(new AudioItem(uri, title, "about " + title, type));
        list().getAdapter().notifyDataSetChanged();
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        return audio.getPlaylist().size() - 1;
    }

    /** Long-presses a row and chooses "track info" from its context menu. */
    private void askTrackInfo(int row) {
        list().scrollToPosition(row);
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        assertTrue(list().findViewHolderForAdapterPosition(row).itemView.performLongClick());
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        menu.performItemClick(null, 0, 0);
        ScreenHost.idle();
    }

    @Test
    public void tapPlaysATrackAndTrackInfoShowsItsTags() throws Exception {
        list().getChildAt(1).performClick();
        host.runStartedServices();
        AudioItem second = audio.getPlaylist().getItem(1);
        assertTrue(audio.isPlaying());
        assertEquals(second.title, ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        try (AssetFileDescriptor afd = screen.getAssets().openFd("Audio542392/" + second.uri)) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                    afd.getLength()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        }
        askTrackInfo(1);
        assertEquals(second.title, dialogText(R.id.title_text));
        assertEquals("The Band", dialogText(R.id.artist_text));
        assertEquals(second.description, dialogText(R.id.description_text));
    }

    @Test
    public void aLiveStreamWithoutAStatusPageIsAskedOnce() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            byte[] body = "no status here".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            int row = addTrack("http://127.0.0.1:" + server.getAddress().getPort() + "/live", "Radio",
                    AudioItem.TrackType.LIVE_STREAM);
            askTrackInfo(row);
            assertEquals("Radio", dialogText(R.id.title_text));
            askTrackInfo(row);
            assertEquals("Radio", dialogText(R.id.title_text));
            assertEquals(1, asked.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void trackInfoOfAnAssetThatCantBeOpenedShowsTheTrackAlone() {
        int row = addTrack("missing.mp3", "Lost", AudioItem.TrackType.ASSET);
        askTrackInfo(row);
        assertEquals("Lost", dialogText(R.id.title_text));
        assertEquals("about Lost", dialogText(R.id.description_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void trackInfoWithNothingToLookUpSaysSo() {
        screen.showDialog(3);
        ScreenHost.idle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
