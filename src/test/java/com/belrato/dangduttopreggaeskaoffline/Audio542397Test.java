package com.belrato.dangduttopreggaeskaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
 * The album screen Audio542397 opened from the launcher: playback and track info, and its own branches: its track-info
 * lookups now go through its helpers (the tag callback ends the lookup, a dead stream is remembered, a
 * missing asset still shows its track, an empty lookup says so instead of a toast with an unfilled placeholder).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio542397Test {
    private final ScreenHost host = new ScreenHost();
    private Audio542397 screen;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        screen = host.open(Audio542397.class, R.string.Audio542397_activity_title);
        host.runStartedServices();
    }

    @After
    public void tearDown() {
        host.close();
        if (server != null) {
            server.stop(0);
        }
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /** Adds a track to the list the screen and the service share; returns its row. */
    private int addTrack(String uri, String title, AudioItem.TrackType type) {
        host.audio.getPlaylist().add(new AudioItem(uri, title, "", type));
        list().getAdapter().notifyDataSetChanged();
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        return host.audio.getPlaylist().size() - 1;
    }

    /** Long-presses a row and chooses the entry of that title from the context menu it opens. */
    private void choose(int row, int titleRes) {
        list().scrollToPosition(row);
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        assertTrue(list().findViewHolderForAdapterPosition(row).itemView.performLongClick());
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (menu.getItemAtPosition(i).toString().equals(screen.getString(titleRes))) {
                menu.performItemClick(null, i, i);
            }
        }
        ScreenHost.idle();
    }

    @Test
    public void playsATrackAndShowsItsTrackInfo() throws Exception {
        list().getChildAt(1).performClick();
        host.runStartedServices();
        AudioItem second = host.audio.getCurrentItem();
        assertTrue(host.audio.isPlaying());
        assertEquals(screen.getResources().getStringArray(R.array.Audio542397_track_titles)[1], second.title);
        assertEquals(second.title, ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        try (AssetFileDescriptor afd = screen.getAssets().openFd("Audio542397/" + second.uri)) {
            DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        }
        choose(1, R.string.audio_context_menu_track_info);
        assertEquals(second.title, dialogText(R.id.title_text));
        assertEquals("The Band", dialogText(R.id.artist_text));
        assertEquals("2019", dialogText(R.id.year_text));
        assertNull(screen.pendingItem); // the lookup is over: a rotation now keeps the dialog, not the lookup
    }

    @Test
    public void aLiveStreamWithoutAStatusPageIsAskedOnce() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        int radio = addTrack("http://127.0.0.1:" + server.getAddress().getPort() + "/stream", "Radio",
                AudioItem.TrackType.LIVE_STREAM);
        choose(radio, R.string.audio_context_menu_track_info);
        assertEquals("Radio", dialogText(R.id.title_text));
        choose(radio, R.string.audio_context_menu_track_info);
        assertEquals("Radio", dialogText(R.id.title_text));
        assertEquals(1, asked.get());
    }

    @Test
    public void trackInfoOfAnAssetThatCantBeOpenedShowsTheTrackAlone() {
        choose(addTrack("missing.mp3", "Lost", AudioItem.TrackType.ASSET), R.string.audio_context_menu_track_info);
        assertEquals("Lost", dialogText(R.id.title_text));
    }

    @Test
    public void trackInfoWithNothingToLookUpSaysSo() {
        screen.showDialog(3); // the progress dialog with no pending track, as after a restore
        ScreenHost.idle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
