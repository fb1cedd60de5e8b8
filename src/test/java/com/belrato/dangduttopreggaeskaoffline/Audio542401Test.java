package com.belrato.dangduttopreggaeskaoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The album screen Audio542401 opened from the launcher: playing, its track-info paths, refresh and its mended intents. */
@RunWith(RobolectricTestRunner.class)
public class Audio542401Test {
    private static final byte[] SONG = new byte[40000];

    private final ScreenHost host = new ScreenHost();
    private final AudioService audio = host.audio;
    private final AtomicInteger statusPageHits = new AtomicInteger();
    private Audio542401 screen;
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
        server.createContext("/song.mp3", exchange -> {
            exchange.sendResponseHeaders(200, SONG.length);
            exchange.getResponseBody().write(SONG);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        screen = host.open(Audio542401.class, R.string.Audio542401_activity_title);
        titles = screen.getResources().getStringArray(R.array.Audio542401_track_titles);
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
    public void playsATrackAndShowsTheTagsOfItsAsset() throws Exception {
        list().getChildAt(1).performClick();
        host.runStartedServices();
        assertEquals(titles[1], audio.getCurrentItem().title);
        assertEquals(titles[1], ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        DataSource source;
        try (AssetFileDescriptor afd = screen.getAssets().openFd("Audio542401/" + audio.getCurrentItem().uri)) {
            source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        choose(1, R.string.audio_context_menu_track_info);
        assertEquals(titles[1], dialogText(R.id.title_text));
        assertEquals("The Band", dialogText(R.id.artist_text)); // the screen's own callback blanked the tags
    }

    @Test
    public void trackInfoOfAnAssetThatCantBeOpenedShowsTheTrackAlone() {
        int row = addTrack("missing.mp3", "Lost", AudioItem.TrackType.ASSET);
        choose(row, R.string.audio_context_menu_track_info);
        assertEquals("Lost", dialogText(R.id.title_text));
    }

    @Test
    public void aStreamWithoutAStatusPageIsNotAskedAgain() {
        int row = addTrack(base + "stream", "Radio", AudioItem.TrackType.LIVE_STREAM);
        choose(row, R.string.audio_context_menu_track_info);
        assertEquals("Radio", dialogText(R.id.title_text));
        ShadowDialog.getLatestDialog().dismiss();
        choose(row, R.string.audio_context_menu_track_info);
        assertEquals("Radio", dialogText(R.id.title_text));
        assertEquals(1, statusPageHits.get());
    }

    @Test
    public void refreshWhilePlayingKeepsThePlayingTrackCurrent() throws Exception {
        list().getChildAt(2).performClick();
        host.runStartedServices();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.runStartedServices(); // the manager rebuilds the list; the service takes the new one
        assertEquals(2, audio.getPlaylist().getCurrentIndex());
        assertEquals(titles[2], audio.getCurrentItem().title);
        assertEquals(View.VISIBLE, list().getChildAt(2).findViewById(R.id.row_playing).getVisibility());
    }

    @Test
    public void alarmSoundAsksForTheWriteSettingsPermissionThenSetsTheTrack() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        shadowOf(screen.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        choose(0, R.string.audio_context_menu_alarm_sound);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenHost.idle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals("package:" + screen.getPackageName(), settings.getDataString());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        host.runStartedServices();
        assertTrue(Settings.System.getString(screen.getContentResolver(), Settings.System.ALARM_ALERT)
                .startsWith("content://media/"));
    }

    @Test
    public void downloadsATrackToTheCache() throws Exception {
        String uri = base + "song.mp3";
        int row = addTrack(uri, "Remote song", AudioItem.TrackType.FILE);
        screen.onContextItemSelected(new RoboMenu(screen).add(12, row, 0, "download"));
        host.runServicesUntil(() -> host.service(AudioCacheService.class) != null
                && host.service(AudioCacheService.class).isInCache(uri));
        File cached = new File(host.service(AudioCacheService.class).getFilePath(uri));
        assertArrayEquals(SONG, Files.readAllBytes(cached.toPath()));
    }
}
