/*
 * Tests the offline cache service against a local HTTP server that returns a fixed 50,000-byte
 * body for /song.mp3 and a 404 for every other path. Each test creates an AudioCacheService and
 * opens the shared index with open(), then sends downloads, deletes or direct calls. When the
 * service asks to start AudioCacheLoader, FileDownloader or AudioCacheSaver, next() takes that
 * intent from the application's started-service queue and the test runs the service. Results come
 * back as local broadcasts, which the receiver stores in broadcasts. The download finishes off the
 * test thread, so waitFor polls while idling the main looper.
 */
package com.belrato.dangduttopreggaeskaoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The offline cache as the screens use it: DOWNLOAD / DELETE intents and the bound service's calls.
 * Robolectric runs no service by itself, so each test runs the services AudioCacheService asks for.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix for the action, broadcast and extra names, which the tests build as strings, for
     * example P + "AudioCache.broadcast.DOWNLOADED".
     */
    private static final String P = "com.belrato.dangduttopreggaeskaoffline.";
    /**
     * setUp registers a null map under this name so each test starts without a map left by an
     * earlier one; the first test does the same halfway through to make the service reload from
     * the saved file.
     */
    private static final String INDEX = "audio_cache.dat";
    /**
     * setUp fills this with (byte) i, so the values wrap every 256 bytes; a truncated or shifted
     * file then fails assertArrayEquals.
     */
    private static final byte[] SONG = new byte[50000];

    /**
     * Every controller built through create(), kept so tearDown can destroy it. A test that
     * destroys a controller itself removes it from this list first, so it is not destroyed twice.
     */
    private final List<ServiceController<?>> started = new ArrayList<>();
    /**
     * Broadcasts in arrival order; tests clear the list before the step whose answer they check,
     * and read index 0.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private Application app;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        NetworkUtils.init(app);
        AudioCacheService.registerMap(INDEX, null);
        for (int i = 0; i < SONG.length; i++) {
            SONG[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port; a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only the exact path /song.mp3 is found, so "missing.mp3" and "other.mp3" get a 404.
            boolean found = exchange.getRequestURI().getPath().equals("/song.mp3");
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of -1 tells HttpExchange that no body follows, which is what the 404 needs.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? SONG.length : -1);
            if (found) {
                exchange.getResponseBody().write(SONG);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        // The four results the service broadcasts; a broadcast with any other action never reaches
        // the list.
        for (String b : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + b);
        }
        // An intent only matches a filter that holds all its categories, so DEFAULT is added in
        // case the service's broadcasts carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager.sendBroadcast delivers through the main looper, so nothing reaches
        // the list until that looper is idled.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // @After also runs when a test fails, so every service built is destroyed.
        for (ServiceController<?> c : started) {
            c.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    /**
     * Robolectric only calls onCreate here; each test then calls startCommand or onHandleIntent
     * itself.
     */
    private <T extends android.app.Service> ServiceController<T> create(Class<T> cls, Intent intent) {
        ServiceController<T> c = Robolectric.buildService(cls, intent).create();
        started.add(c);
        return c;
    }

    /**
     * Takes the oldest queued start request and asserts it names cls before a test builds that
     * service from it.
     */
    private Intent next(Class<?> cls) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Polls up to 500 times at 10 ms, about five seconds, idling the main looper each time so
     * posted broadcasts arrive; it fails if the condition is still false.
     */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Opens the shared index as a bound screen does, running the loader it asks for. */
    private ServiceController<AudioCacheService> open(ServiceController<AudioCacheService> c) {
        // Switching the file makes the service ask for an AudioCacheLoader, which next() checks
        // for.
        c.get().switchFile(INDEX);
        Intent load = next(AudioCacheLoader.class);
        // onHandleIntent is called directly, so the load runs on the test thread before the looper
        // is idled.
        create(AudioCacheLoader.class, load).get().onHandleIntent(load);
        shadowOf(Looper.getMainLooper()).idle();
        broadcasts.clear(); // a first start has no index file: a generic ERROR
        return c;
    }

    /** Sends the screens' DOWNLOAD intent and runs the downloader until the service answers. */
    private void download(ServiceController<AudioCacheService> c, String uri) throws InterruptedException {
        // Start id 1; the URI travels in the FROM_URI extra, as the screens send it.
        c.withIntent(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", uri)).startCommand(0, 1);
        // The DOWNLOAD command made the service ask for a FileDownloader; starting it begins the
        // transfer, whose result arrives later.
        create(FileDownloader.class, next(FileDownloader.class)).startCommand(0, 1);
        // Any first broadcast ends the wait, so a failed download returns here with an ERROR.
        waitFor(() -> !broadcasts.isEmpty());
    }

    @Test
    public void downloadIsCachedAndTheSavedIndexReloads() throws Exception {
        ServiceController<AudioCacheService> c = open(create(AudioCacheService.class, null));
        String uri = base + "song.mp3";
        download(c, uri);
        assertEquals(P + "AudioCache.broadcast.DOWNLOADED", broadcasts.get(0).getAction());
        // getFilePath maps the URI to its file in the audio_cache folder of the app's external
        // files directory.
        File file = new File(c.get().getFilePath(uri));
        assertEquals(new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.belrato.dangduttopreggaeskaoffline/files/audio_cache"), file.getParentFile());
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertTrue(shadowOf(c.get()).isForegroundStopped());
        // After the download the service asks for AudioCacheSaver; running it writes the index
        // file that c2 loads below.
        Intent save = next(AudioCacheSaver.class);
        create(AudioCacheSaver.class, save).get().onHandleIntent(save);
        shadowOf(Looper.getMainLooper()).idle();

        // A new process: the index comes from the file, merged with what was set before it loaded.
        AudioCacheService.registerMap(INDEX, null);
        ServiceController<AudioCacheService> c2 = create(AudioCacheService.class, null);
        // Set before open() loads the file, so the assertion after open() shows a state set early
        // is kept.
        c2.get().setStatus(base + "next.mp3", CacheItem.CacheState.QUEUED);
        open(c2);
        assertTrue(c2.get().isInCache(uri));
        assertEquals(file.getPath(), c2.get().getFilePath(uri));
        assertEquals(CacheItem.CacheState.QUEUED, c2.get().getCacheItem(base + "next.mp3").state);
    }

    @Test
    public void cachedTrackAnswersAlreadyWithoutDownloading() throws Exception {
        ServiceController<AudioCacheService> c = open(create(AudioCacheService.class, null));
        String uri = base + "song.mp3";
        download(c, uri);
        // Clearing the queue lets the later null check show that queueDownload started no
        // downloader.
        shadowOf(app).clearStartedServices();
        broadcasts.clear();
        // For a file already in the cache, queueDownload still returns true; the answer is
        // ALREADY_IN_CACHE with the file's path in TO_PATH.
        assertTrue(c.get().queueDownload(uri));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(P + "AudioCache.broadcast.ALREADY_IN_CACHE", broadcasts.get(0).getAction());
        assertEquals(c.get().getFilePath(uri), broadcasts.get(0).getStringExtra(P + "extra.TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(c.get()).isForegroundStopped());
    }

    @Test
    public void offlineRefusesDownloadsButDeletesCachedFiles() throws Exception {
        ServiceController<AudioCacheService> c = open(create(AudioCacheService.class, null));
        String uri = base + "song.mp3";
        download(c, uri);
        File file = new File(c.get().getFilePath(uri));
        shadowOf(app).clearStartedServices();
        broadcasts.clear();
        // With no active network the device counts as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        // Offline, the download is refused: false, no service started and no entry recorded for
        // the URI.
        assertFalse(c.get().queueDownload(base + "other.mp3"));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(c.get().hasItem(base + "other.mp3"));
        assertTrue(shadowOf(c.get()).isForegroundStopped());

        // Deleting needs no network; start id 2, since id 1 went to the download.
        c.withIntent(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", uri)).startCommand(0, 2);
        waitFor(() -> !broadcasts.isEmpty());
        assertEquals(P + "AudioCache.broadcast.DELETED", broadcasts.get(0).getAction());
        assertFalse(file.exists());
        assertFalse(c.get().isInCache(uri));
    }

    @Test
    public void aDeleteEndingAfterTheServiceStoppedStillRemovesTheFile() throws Exception {
        ServiceController<AudioCacheService> c = open(create(AudioCacheService.class, null));
        String uri = base + "song.mp3";
        download(c, uri);
        File file = new File(c.get().getFilePath(uri));
        broadcasts.clear();
        c.withIntent(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", uri)).startCommand(0, 2);
        // Removed so tearDown does not destroy this controller a second time.
        started.remove(c);
        c.destroy(); // the service stops before the delete's result comes back
        // The only check is that the file goes away; the destroyed service's broadcast is not
        // read.
        waitFor(() -> !file.exists());
        // Runs whatever the delete posted back after the service was destroyed; the test fails if
        // that throws.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void failedDownloadBroadcastsItsErrorWithTheKey() throws Exception {
        ServiceController<AudioCacheService> c = open(create(AudioCacheService.class, null));
        String uri = base + "missing.mp3";
        download(c, uri);
        Intent error = broadcasts.get(0);
        assertEquals(P + "AudioCache.broadcast.ERROR", error.getAction());
        assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
        // The message carries the server's 404 status; the broadcast names the failed URI in the
        // FILE extra.
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertEquals(CacheItem.CacheState.ERROR, c.get().getCacheItem(uri).state);
        // No partly written ".part" file is left next to the cache path.
        assertFalse(new File(c.get().getFilePath(uri) + ".part").exists());
        assertTrue(shadowOf(c.get()).isForegroundStopped());
    }
}
