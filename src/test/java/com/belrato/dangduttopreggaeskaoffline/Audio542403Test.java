package com.belrato.dangduttopreggaeskaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The album screen Audio542403 opened from the launcher: its playback and track info, and where it differs from the others. */
@RunWith(RobolectricTestRunner.class)
public class Audio542403Test {
    private final ScreenHost host = new ScreenHost();
    private final AudioService audio = host.audio;
    private Audio542403 screen;
    private String[] titles;

    @Before
    public void setUp() throws Exception {
        screen = host.open(Audio542403.class, R.string.Audio542403_activity_title);
        titles = screen.getResources().getStringArray(R.array.Audio542403_track_titles);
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

    /** This screen titles the dialog with the track's own title tag; artist and album came in swapped order. */
    @Test
    public void playsATrackAndShowsItsTrackInfo() throws Exception {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
        host.runStartedServices();
        assertTrue(audio.isPlaying());
        assertEquals(titles[1], ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        AudioItem item = audio.getPlaylist().getItem(1);
        try (AssetFileDescriptor afd = screen.getAssets().openFd("Audio542403/" + item.uri)) {
            DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Irama Ska");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tipe-X");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Ska Riang");
        }
        trackInfo(1);
        assertEquals("Irama Ska", dialogText(R.id.title_text));
        assertEquals("Tipe-X", dialogText(R.id.artist_text));
        assertEquals("Ska Riang", dialogText(R.id.album_text));
        assertEquals(item.description, dialogText(R.id.description_text));
    }

    /** Its own live-stream listener now keeps a stream without a status page, which is then not asked again. */
    @Test
    public void aStreamWithoutAStatusPageIsAskedOnce() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            audio.getPlaylist().add(new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/live", "Radio", "",
                    AudioItem.TrackType.LIVE_STREAM));
            int row = audio.getPlaylist().size() - 1;
            trackInfo(row);
            assertEquals("Radio", dialogText(R.id.title_text));
            trackInfo(row);
            assertEquals("Radio", dialogText(R.id.title_text));
            assertEquals(1, asked.get());
        } finally {
            server.stop(0);
        }
    }

    /** The write-settings page it opens was another company's package. */
    @Test
    public void notificationSoundAsksForWriteSettingsOfThisApp() {
        AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        screen.onContextItemSelected(new RoboMenu(screen).add(2, 0, 0, "notification sound"));
        ScreenHost.idle();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenHost.idle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + screen.getPackageName(), settings.getDataString());
    }
}
