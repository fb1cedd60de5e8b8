package com.belrato.dangduttopreggaeskaoffline;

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
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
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

/** The album screen Audio531492 opened from the launcher; remote tracks come from a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class Audio531492Test {
    private final ScreenHost host = new ScreenHost();
    private final AudioService audio = host.audio;
    private final AtomicInteger statusPages = new AtomicInteger();
    private Audio531492 screen;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            statusPages.incrementAndGet();
            byte[] body = "Not a stream server".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/song.mp3", exchange -> {
            exchange.sendResponseHeaders(200, 4000);
            exchange.getResponseBody().write(new byte[4000]);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        screen = host.open(Audio531492.class, R.string.Audio531492_activity_title);
        host.runStartedServices(); // a screen opened afresh plays its first track
    }

    @After
    public void tearDown() {
        host.close();
        server.stop(0);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private int dialogVisibility(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id).getVisibility();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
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
    public void playsATrackSharesItAndShowsItsTags() throws Exception {
        String title = screen.getResources().getStringArray(R.array.Audio531492_track_titles)[1];
        list().getChildAt(1).performClick();
        host.runStartedServices();
        assertTrue(audio.isPlaying());
        assertEquals(title, text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("3:05", text(R.id.time_total));
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, title),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        DataSource source;
        try (AssetFileDescriptor afd = screen.getAssets().openFd("Audio531492/" + audio.getCurrentItem().uri)) {
            source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Pantai");
        choose(1, R.string.audio_context_menu_track_info);
        assertEquals(title, dialogText(R.id.title_text));
        assertEquals("Pantai", dialogText(R.id.album_text));
        assertEquals(View.GONE, dialogVisibility(R.id.artist_text));
    }

    @Test
    public void aStreamWithoutAStatusPageIsNotAskedAgain() {
        int row = addTrack(base + "stream", "Radio", AudioItem.TrackType.LIVE_STREAM);
        choose(row, R.string.audio_context_menu_track_info);
        assertEquals("Radio", dialogText(R.id.title_text));
        choose(row, R.string.audio_context_menu_track_info);
        assertEquals("Radio", dialogText(R.id.title_text));
        assertEquals(View.GONE, dialogVisibility(R.id.shoutcast_text));
        assertEquals(1, statusPages.get());
    }

    @Test
    public void aTrackCachedToPlayIsPlayedFromThisPlaylist() throws Exception {
        int row = addTrack(base + "song.mp3", "Remote song", AudioItem.TrackType.FILE);
        screen.onContextItemSelected(new RoboMenu(screen).add(11, row, 0, "cache and play"));
        host.runServicesUntil(() -> audio.isPlaying() && "Remote song".equals(audio.getCurrentItem().title));
    }

    @Test
    public void notificationSoundAsksForTheWriteSettingsPermissionOfThisApp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        shadowOf(screen.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        choose(0, R.string.audio_context_menu_notification_sound);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenHost.idle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + screen.getPackageName(), settings.getDataString());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        List<Intent> run = host.runStartedServices();
        assertEquals(SetRingtoneService.class.getName(), run.get(0).getComponent().getClassName());
        assertTrue(Settings.System.getString(screen.getContentResolver(), Settings.System.NOTIFICATION_SOUND)
                .startsWith("content://media/"));
    }
}
