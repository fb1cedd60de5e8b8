package com.belrato.dangduttopreggaeskaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Process;
import android.provider.Settings;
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

/** The album screen Audio531491 opened from the launcher: its job, and where its own code differs from the other screens. */
@RunWith(RobolectricTestRunner.class)
public class Audio531491Test {
    private final ScreenHost host = new ScreenHost();
    private final AudioService audio = host.audio;
    private Audio531491 screen;
    private String[] titles;

    @Before
    public void setUp() throws Exception {
        screen = host.open(Audio531491.class, R.string.Audio531491_activity_title);
        titles = screen.getResources().getStringArray(R.array.Audio531491_track_titles);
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

        AssetFileDescriptor afd = screen.getAssets().openFd("Audio531491/" + audio.getCurrentItem().uri);
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Coast");
        afd.close();
        choose(1, R.string.audio_context_menu_track_info);
        assertEquals(titles[1], dialogText(R.id.title_text));
        assertEquals("The Band", dialogText(R.id.artist_text));
        assertEquals("Coast", dialogText(R.id.album_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.year_text).getVisibility());
    }

    /** The write-settings page it opened named another package (com.example...), so the ringtone flow never resumed. */
    @Test
    public void notificationSoundAsksForWriteSettingsOfThisApp() {
        AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        choose(0, R.string.audio_context_menu_notification_sound);
        assertEquals(screen.getString(R.string.write_settings_permission_request), dialogText(android.R.id.message));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenHost.idle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + screen.getPackageName(), settings.getDataString());
    }

    /**
     * The helper files take the place of the screen's inline callbacks: a stream without status page is now asked
     * once; an asset that can't be opened now shows its title and description (the dialog was only closed). (Robolectric prepares dialog 2 only when it creates it: later fills are read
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
            screen.infoTitle = null;
            choose(radio, R.string.audio_context_menu_track_info);
            assertEquals("Radio", screen.infoTitle);
            assertEquals(1, asked.get());
        } finally {
            server.stop(0);
        }

        int lost = addTrack(new AudioItem("lost.mp3", "Lost", "Not in the album", AudioItem.TrackType.ASSET));
        choose(lost, R.string.audio_context_menu_track_info);
        assertEquals("Lost", screen.infoTitle);
        assertEquals("Not in the album", screen.infoDescription);
        assertTrue(screen.showingTrackInfo);
    }
}
