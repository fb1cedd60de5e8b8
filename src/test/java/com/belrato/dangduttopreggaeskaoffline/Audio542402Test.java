package com.belrato.dangduttopreggaeskaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.shadows.util.DataSource;

/** The album screen Audio542402 opened from the launcher: playing, its track-info paths and the list it hands the service. */
@RunWith(RobolectricTestRunner.class)
public class Audio542402Test {
    private final ScreenHost host = new ScreenHost();
    private final AudioService audio = host.audio;
    private final AtomicInteger statusPageHits = new AtomicInteger();
    private Audio542402 screen;
    private String[] titles;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            statusPageHits.incrementAndGet();
            byte[] body = "no status here".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        screen = host.open(Audio542402.class, R.string.Audio542402_activity_title);
        titles = screen.getResources().getStringArray(R.array.Audio542402_track_titles);
        host.runStartedServices(); // a screen opened afresh plays its first track
    }

    @After
    public void tearDown() {
        host.close();
        server.stop(0);
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /** Adds a track to the list the screen and the service share; returns its row. */
    private int addTrack(String uri, String title, AudioItem.TrackType type) {
        audio.getPlaylist().add(new AudioItem(uri, title, "", type));
        list().getAdapter().notifyDataSetChanged();
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        return audio.getPlaylist().size() - 1;
    }

    /** Long-presses a row and chooses the track-info entry of the context menu it opens. */
    private void showTrackInfo(int row) {
        list().scrollToPosition(row);
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        assertTrue(list().findViewHolderForAdapterPosition(row).itemView.performLongClick());
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (menu.getItemAtPosition(i).toString().equals(screen.getString(R.string.audio_context_menu_track_info))) {
                menu.performItemClick(null, i, i);
            }
        }
        ScreenHost.idle();
    }

    @Test
    public void playsATrackAndShowsTheTagsOfItsAsset() throws Exception {
        list().getChildAt(1).performClick();
        host.runStartedServices();
        assertEquals(titles[1], audio.getCurrentItem().title);
        assertEquals(titles[1], ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        DataSource source;
        try (AssetFileDescriptor afd = screen.getAssets().openFd("Audio542402/" + audio.getCurrentItem().uri)) {
            source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        showTrackInfo(1);
        assertEquals(titles[1], dialogText(R.id.title_text));
        assertEquals("The Album", dialogText(R.id.album_text)); // the screen's own callback blanked the tags
    }

    @Test
    public void trackInfoOfAnAssetThatCantBeOpenedShowsTheTrackAlone() {
        int row = addTrack("missing.mp3", "Lost", AudioItem.TrackType.ASSET);
        showTrackInfo(row);
        assertEquals("Lost", dialogText(R.id.title_text));
    }

    @Test
    public void aStreamWithoutAStatusPageIsNotAskedAgain() {
        int row = addTrack(base + "stream", "Radio", AudioItem.TrackType.LIVE_STREAM);
        showTrackInfo(row);
        assertEquals("Radio", dialogText(R.id.title_text));
        ShadowDialog.getLatestDialog().dismiss();
        showTrackInfo(row);
        assertEquals("Radio", dialogText(R.id.title_text));
        assertEquals(1, statusPageHits.get()); // the screen never remembered such a stream
    }

    @Test
    public void theRefreshedListIsTheAlbumsAndItsNotificationOpensThisScreen() throws Exception {
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.runStartedServices();
        list().getChildAt(1).performClick();
        host.runStartedServices();
        assertEquals("Audio542402/playlist_972270_855081_542402", audio.getPlaylist().id);
        assertEquals("Audio542402", audio.getPlaylist().folder);
        assertEquals(titles[1], audio.getCurrentItem().title);
        android.app.PendingIntent open = shadowOf(audio).getLastForegroundNotification().contentIntent;
        assertEquals(Audio542402.class.getName(), shadowOf(open).getSavedIntent().getComponent().getClassName());
    }
}
