/*
 * Tests that the ringtone service copies a track into the public folder for the requested sound
 * type, inserts a media store entry flagged for that type and writes the matching system setting,
 * or else replies with an error broadcast. setUp starts a local HTTP server that serves one body
 * at /tone.mp3, marks external storage as mounted and collects every local broadcast of either
 * reply action into replies. set runs one request synchronously and takes the first reply.
 * tearDown stops the server and unregisters the cache map, so a map one test registers cannot be
 * seen by the next.
 */
package com.belrato.dangduttopreggaeskaoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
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
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered in setUp, in the order replies arrive; set removes from
     * the front.
     */
    private final List<Intent> replies = new ArrayList<>();
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        server = PlaylistTest.serve("/tone.mp3", "ID3 downloaded tone");
        // Ends in a slash so tests can build item URLs by appending a file name, such as base +
        // "tone.mp3".
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The app targets API 28 (legacy storage): no scoped-storage media provider, the resolver records the entry.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers on the main looper, so replies stays empty until that
        // looper is idled.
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
        AudioCacheService.registerMap("audio_cache.dat", null);
    }

    /** Runs the service on one request and returns its reply as "ACTION type". */
    private String set(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class).putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio531481")
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        // onHandleIntent is called directly so the work runs on the test thread and is finished
        // before the next line, rather than on the service's worker thread.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // Runs the pending local broadcast delivery; without it replies is empty and remove(0)
        // throws IndexOutOfBoundsException.
        shadowOf(Looper.getMainLooper()).idle();
        Intent reply = replies.remove(0);
        String action = reply.getAction();
        // Keeps the action's text after its last dot plus the reply's type extra, with -1 if
        // absent. For example, a reply whose action ends in ".ERROR" and whose type is
        // RingtoneManager.TYPE_ALARM (4) becomes "ERROR 4".
        return action.substring(action.lastIndexOf('.') + 1) + " " + reply.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1);
    }

    /** Sets the item as the sound of the type; checks the copy in the type's folder, its media store entry and the setting. */
    private void assertSet(AudioItem item, int type, String directory, String setting, byte[] bytes) throws Exception {
        assertEquals("RINGTONE_SET " + type, set(item, type));
        // The copy is named after the item's last URI path segment, such as "track_1.mp3" for the
        // asset or "tone.mp3" for base + "tone.mp3".
        File file = new File(Environment.getExternalStoragePublicDirectory(directory), Uri.parse(item.uri).getLastPathSegment());
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
        // Insert statements pile up over the set calls of one test, so the newest one belongs to
        // this request.
        ContentValues values = inserts.get(inserts.size() - 1).getContentValues();
        assertEquals(file.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        // Only the flag for the requested type may be true; the other two must be false, not
        // missing, since a missing value is null and would fail the comparison.
        assertEquals(type == RingtoneManager.TYPE_RINGTONE, values.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        assertEquals(type == RingtoneManager.TYPE_NOTIFICATION, values.getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
        assertEquals(type == RingtoneManager.TYPE_ALARM, values.getAsBoolean(MediaStore.Audio.Media.IS_ALARM));
        // The setting holds a media content URI rather than the file path.
        assertTrue(Settings.System.getString(app.getContentResolver(), setting).startsWith("content://media/"));
    }

    @Test
    public void assetDownloadOrCachedFileBecomesTheSoundOfItsType() throws Exception {
        AudioItem asset = new AudioItem("track_1.mp3", "Pembuka", "", AudioItem.TrackType.ASSET);
        ByteArrayOutputStream assetBytes = new ByteArrayOutputStream();
        // The expected bytes come from the same asset folder that set passes as the folder extra.
        try (InputStream in = app.getAssets().open("Audio531481/track_1.mp3")) {
            for (int b; (b = in.read()) != -1; ) {
                assetBytes.write(b);
            }
        }
        assertSet(asset, RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, Settings.System.RINGTONE,
                assetBytes.toByteArray());
        // Setting a ringtone must leave the notification sound untouched.
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));

        AudioItem download = new AudioItem(base + "tone.mp3", "Tone", "", AudioItem.TrackType.FILE);
        assertSet(download, RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                Settings.System.NOTIFICATION_SOUND, "ID3 downloaded tone".getBytes(StandardCharsets.UTF_8));

        // The cache entry points at a local file and is marked downloaded. The server was given
        // only /tone.mp3, so the expected bytes, an ID3 header and the byte 7, can come only from
        // the cache.
        AudioCacheMap cache = new AudioCacheMap(null);
        AudioItem cached = new AudioItem(base + "offline.mp3", "Offline", "", AudioItem.TrackType.FILE);
        File cachedFile = new File(cache.createFilePath(cached.uri));
        cachedFile.getParentFile().mkdirs();
        Files.write(cachedFile.toPath(), new byte[] {'I', 'D', '3', 7});
        cache.setState(cached.uri, CacheItem.CacheState.DOWNLOADED);
        cache.setFilePath(cached.uri, cachedFile.getPath());
        // Registered under the name the service looks up; tearDown removes it again.
        AudioCacheService.registerMap("audio_cache.dat", cache);
        assertSet(cached, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, Settings.System.ALARM_ALERT,
                new byte[] {'I', 'D', '3', 7});
    }

    @Test
    public void trackThatCantBeSetGivesAnError() {
        AudioItem live = new AudioItem(base + "live", "Radio", "", AudioItem.TrackType.LIVE_STREAM);
        // Each error reply carries the requested type: a live stream cannot be set, so the reply
        // is "ERROR 1".
        assertEquals("ERROR 1", set(live, RingtoneManager.TYPE_RINGTONE));
        AudioItem missing = new AudioItem(base + "missing.mp3", "Gone", "", AudioItem.TrackType.FILE);
        // The download of a path the server was not given fails, and the reply carries
        // TYPE_NOTIFICATION (2).
        assertEquals("ERROR 2", set(missing, RingtoneManager.TYPE_NOTIFICATION));
        // With storage removed, even a file the server does serve is refused, and the reply
        // carries TYPE_ALARM (4).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        AudioItem tone = new AudioItem(base + "tone.mp3", "Tone", "", AudioItem.TrackType.FILE);
        assertEquals("ERROR 4", set(tone, RingtoneManager.TYPE_ALARM));
        // None of the failed requests wrote a ringtone setting.
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
    }
}
