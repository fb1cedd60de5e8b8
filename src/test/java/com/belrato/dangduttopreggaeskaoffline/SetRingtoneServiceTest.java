package com.belrato.dangduttopreggaeskaoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final byte[] TONE = {'I', 'D', '3', 4, 0, 0, 1, 2, 3};

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> replies = new ArrayList<>();
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.mp3", exchange -> {
            exchange.sendResponseHeaders(200, TONE.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(TONE);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The app targets API 28 (legacy storage): no scoped-storage media provider, the resolver records the entry.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Runs the service on one request and returns its reply as "ACTION type". */
    private String set(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class).putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio531481")
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        Intent reply = replies.remove(0);
        String action = reply.getAction();
        return action.substring(action.lastIndexOf('.') + 1) + " " + reply.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1);
    }

    private String setting(int type) {
        return Settings.System.getString(app.getContentResolver(), type == RingtoneManager.TYPE_NOTIFICATION
                ? Settings.System.NOTIFICATION_SOUND : Settings.System.RINGTONE);
    }

    @Test
    public void downloadedOrCachedTrackBecomesTheSoundOfItsType() throws Exception {
        AudioItem item = new AudioItem(base + "tone.mp3", "Tone", "", AudioItem.TrackType.FILE);
        assertEquals("RINGTONE_SET 2", set(item, RingtoneManager.TYPE_NOTIFICATION));
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "tone.mp3");
        assertArrayEquals(TONE, Files.readAllBytes(file.toPath()));
        ContentValues values = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals(file.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(values.getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
        assertFalse(values.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        assertTrue(setting(RingtoneManager.TYPE_NOTIFICATION).startsWith("content://media/"));
        assertNull(setting(RingtoneManager.TYPE_RINGTONE));

        AudioCacheMap cache = new AudioCacheMap(null);
        AudioItem cached = new AudioItem(base + "offline.mp3", "Offline", "", AudioItem.TrackType.FILE);
        File cachedFile = new File(cache.createFilePath(cached.uri));
        cachedFile.getParentFile().mkdirs();
        Files.write(cachedFile.toPath(), new byte[] {'I', 'D', '3', 7});
        cache.setState(cached.uri, CacheItem.CacheState.DOWNLOADED);
        cache.setFilePath(cached.uri, cachedFile.getPath());
        AudioCacheService.registerMap("audio_cache.dat", cache);
        try {
            assertEquals("RINGTONE_SET 4", set(cached, RingtoneManager.TYPE_ALARM));
        } finally {
            AudioCacheService.registerMap("audio_cache.dat", null);
        }
        File alarm = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "offline.mp3");
        assertArrayEquals(Files.readAllBytes(cachedFile.toPath()), Files.readAllBytes(alarm.toPath()));
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().get(1).getContentValues()
                .getAsBoolean(MediaStore.Audio.Media.IS_ALARM));
        assertTrue(Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT).startsWith("content://media/"));
    }

    @Test
    public void trackThatCantBeSetGivesAnError() {
        AudioItem live = new AudioItem(base + "live", "Radio", "", AudioItem.TrackType.LIVE_STREAM);
        assertEquals("ERROR 1", set(live, RingtoneManager.TYPE_RINGTONE));
        AudioItem missing = new AudioItem(base + "missing.mp3", "Gone", "", AudioItem.TrackType.FILE);
        assertEquals("ERROR 1", set(missing, RingtoneManager.TYPE_RINGTONE));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        AudioItem tone = new AudioItem(base + "tone.mp3", "Tone", "", AudioItem.TrackType.FILE);
        assertEquals("ERROR 1", set(tone, RingtoneManager.TYPE_RINGTONE));
        assertNull(setting(RingtoneManager.TYPE_RINGTONE));
    }
}
