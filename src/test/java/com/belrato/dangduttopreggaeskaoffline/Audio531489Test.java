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
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The album screen Audio531489 opened from the launcher: its job, and where its own code differs from the other screens. */
@RunWith(RobolectricTestRunner.class)
public class Audio531489Test {
    private final ScreenHost host = new ScreenHost();
    private final AudioService audio = host.audio;
    private Audio531489 screen;
    private String[] titles;

    @Before
    public void setUp() throws Exception {
        screen = host.open(Audio531489.class, R.string.Audio531489_activity_title);
        titles = screen.getResources().getStringArray(R.array.Audio531489_track_titles);
        host.runStartedServices(); // a screen opened afresh plays its first track
    }

    @After
    public void tearDown() {
        host.close();
    }

    private String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** Adds a track to the list the screen and the service share; returns its row. */
    private int addTrack(AudioItem item) {
        audio.getPlaylist().add(item);
        list().getAdapter().notifyDataSetChanged();
        return audio.getPlaylist().size() - 1;
    }

    /** Long-presses a row and chooses the entry of that title from the context menu it opens. */
    private void choose(int row, int titleRes) {
        list().scrollToPosition(row);
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); // a frame: the list lays out its rows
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
    public void tapPlaysATrackAndItsTrackInfoShowsItsTags() throws Exception {
        list().getChildAt(1).performClick();
        host.runStartedServices();
        assertTrue(audio.isPlaying());
        assertEquals(titles[1], audio.getCurrentItem().title);
        assertEquals(titles[1], ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        AssetFileDescriptor afd = screen.getAssets().openFd("Audio531489/" + audio.getCurrentItem().uri);
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Morning");
        afd.close();
        choose(1, R.string.audio_context_menu_track_info);
        assertEquals(titles[1], dialogText(R.id.title_text));
        assertEquals("The Band", dialogText(R.id.artist_text));
        assertEquals("Morning", dialogText(R.id.album_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.year_text).getVisibility());
    }

    /** This screen had the blinker the other way round: it blinked while playing and froze when paused. */
    @Test
    public void timeBlinksOnlyWhilePaused() throws Exception {
        View time = screen.findViewById(R.id.time_current);
        for (int tick = 0; tick < 4; tick++) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            assertEquals(View.VISIBLE, time.getVisibility());
        }
        screen.findViewById(R.id.pause).performClick();
        host.runStartedServices();
        boolean hidden = false;
        for (int tick = 0; tick < 4; tick++) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            hidden |= time.getVisibility() == View.INVISIBLE;
        }
        assertTrue(hidden);
        screen.findViewById(R.id.play).performClick();
        host.runStartedServices();
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    /** Pause from a row's menu acts on the track playing only (it tested "row is playable"). */
    @Test
    public void pauseFromARowActsOnlyWhenItIsTheCurrentTrack() throws Exception {
        screen.onContextItemSelected(new RoboMenu(screen).add(16, 1, 0, "pause"));
        host.runStartedServices();
        assertTrue(audio.isPlaying());
        screen.onContextItemSelected(new RoboMenu(screen).add(16, 0, 0, "pause"));
        host.runStartedServices();
        assertTrue(audio.isPaused());
    }

    /**
     * The helper files fill the dialog when there are no tags: a stream without status page (asked once), an
     * asset that can't be opened. (Robolectric prepares dialog 2 only when it creates it: later fills are read
     * from the screen's fields.)
     */
    @Test
    public void trackInfoWithoutTagsShowsTitleAndDescription() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("<html>a plain page</html>".getBytes("UTF-8"));
            exchange.close();
        });
        server.start();
        try {
            String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
            int radio = addTrack(new AudioItem(stream, "Radio", "Live all day", AudioItem.TrackType.LIVE_STREAM));
            choose(radio, R.string.audio_context_menu_track_info);
            assertEquals("Radio", dialogText(R.id.title_text));
            assertEquals("Live all day", dialogText(R.id.description_text));
            assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
            screen.trackInfoTitle = null;
            choose(radio, R.string.audio_context_menu_track_info);
            assertEquals("Radio", screen.trackInfoTitle);
            assertEquals(1, asked.get());
        } finally {
            server.stop(0);
        }

        int lost = addTrack(new AudioItem("lost.mp3", "Lost", "Not in the album", AudioItem.TrackType.ASSET));
        choose(lost, R.string.audio_context_menu_track_info);
        assertEquals("Lost", screen.trackInfoTitle);
        assertEquals("Not in the album", screen.trackInfoDescription);
        assertTrue(screen.showingTrackInfo);
    }
}
