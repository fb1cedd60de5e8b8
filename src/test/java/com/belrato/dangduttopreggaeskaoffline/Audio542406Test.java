package com.belrato.dangduttopreggaeskaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The album screen Audio542406 opened from the launcher: its playback and track info, and where it differs from the others. */
@RunWith(RobolectricTestRunner.class)
public class Audio542406Test {
    private final ScreenHost host = new ScreenHost();
    private final AudioService audio = host.audio;
    private Audio542406 screen;
    private String[] titles;

    @Before
    public void setUp() throws Exception {
        screen = host.open(Audio542406.class, R.string.Audio542406_activity_title);
        titles = screen.getResources().getStringArray(R.array.Audio542406_track_titles);
        host.runStartedServices(); // a screen opened afresh plays its first track
    }

    @After
    public void tearDown() {
        host.close();
    }

    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private void trackInfo(int row) {
        screen.onContextItemSelected(new RoboMenu(screen).add(6, row, 0, "track info"));
        ScreenHost.idle();
    }

    @Test
    public void playsATrackAndShowsItsTrackInfo() throws Exception {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
        host.runStartedServices();
        assertTrue(audio.isPlaying());
        assertEquals(titles[1], ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        AudioItem item = audio.getPlaylist().getItem(1);
        try (AssetFileDescriptor afd = screen.getAssets().openFd("Audio542406/" + item.uri)) {
            DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Rhoma Irama");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1977");
        }
        trackInfo(1);
        assertEquals(titles[1], dialogText(R.id.title_text));
        assertEquals("Rhoma Irama", dialogText(R.id.artist_text));
        assertEquals("1977", dialogText(R.id.year_text));
        assertEquals(item.description, dialogText(R.id.description_text));
    }

    /** A stream without a status page falls back to its own tags (it waited for a null that never came), and is asked once. */
    @Test
    public void aStreamWithoutAStatusPageShowsItsTagsAndIsAskedOnce() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(uri, new HashMap<String, String>()),
                    MediaMetadataRetriever.METADATA_KEY_ARTIST, "Radio Dangdut");
            audio.getPlaylist().add(new AudioItem(uri, "Radio", "", AudioItem.TrackType.LIVE_STREAM));
            int row = audio.getPlaylist().size() - 1;
            trackInfo(row);
            assertEquals("Radio Dangdut", dialogText(R.id.artist_text));
            trackInfo(row);
            assertEquals("Radio", dialogText(R.id.title_text));
            assertEquals(1, asked.get());
        } finally {
            server.stop(0);
        }
    }

    /** With no track to look up, the progress dialog stayed behind an old info dialog and the player's title was replaced. */
    @Test
    public void lookupWithoutATrackRemovesItsProgressWithAToast() {
        String title = ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
        screen.showDialog(3);
        ScreenHost.idle();
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(shadowOf(screen).getDialogById(2));
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals(title, ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }
}
