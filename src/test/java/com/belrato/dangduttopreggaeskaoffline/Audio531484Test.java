package com.belrato.dangduttopreggaeskaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The album screen Audio531484 opened from the launcher: its jobs and the places where its code differs. */
@RunWith(RobolectricTestRunner.class)
public class Audio531484Test {
    private final ScreenHost host = new ScreenHost();
    private final Audio531484 screen = host.open(Audio531484.class, R.string.Audio531484_activity_title);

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

    @Test
    public void playsATrackAndShowsItsTrackInfo() throws Exception {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.getChildAt(1).performClick();
        host.runStartedServices();
        AudioItem item = host.audio.getCurrentItem();
        assertTrue(host.audio.isPlaying());
        assertEquals(screen.getResources().getStringArray(R.array.Audio531484_track_titles)[1], item.title);
        assertEquals(item.title, ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        try (AssetFileDescriptor afd = screen.getAssets().openFd("Audio531484/" + item.uri)) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(),
                    afd.getStartOffset(), afd.getLength()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        }
        choose(6, 1);
        assertEquals(item.title, dialogText(R.id.title_text));
        assertEquals("The Band", dialogText(R.id.artist_text));
        assertEquals(item.description, dialogText(R.id.description_text));
    }

    @Test
    public void shuffleAndRepeatModesAreKeptInTheModesFileOfTheApp() {
        screen.findViewById(R.id.indicator_shuffle).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
        SharedPreferences modes = screen.getSharedPreferences(
                "com.belrato.dangduttopreggaeskaoffline.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", modes.getString("REPEAT_MODE", null));
    }

    @Test
    public void writeSettingsPageOpensForThisApp() {
        AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        choose(2, 0);
        assertEquals(screen.getString(R.string.write_settings_permission_request), dialogText(android.R.id.message));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenHost.idle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + screen.getPackageName(), settings.getDataString());
    }

    @Test
    public void liveStreamThatIsNoShoutcastServerShowsTheTrackAndIsNotAskedAgain() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
            host.audio.getPlaylist().add(new AudioItem(uri, "Radio", "", AudioItem.TrackType.LIVE_STREAM));
            int row = host.audio.getPlaylist().size() - 1;
            choose(6, row);
            assertEquals("Radio", dialogText(R.id.title_text));
            assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
            assertEquals(1, asked.get());
            assertEquals(uri, screen.lastBadHtml);

            choose(6, row);
            assertEquals("Radio", dialogText(R.id.title_text));
            assertEquals(1, asked.get());
        } finally {
            server.stop(0);
        }
    }
}
