/*
 * Tests the two metadata tasks. Robolectric's ShadowMediaMetadataRetriever is primed with tags or
 * an exception for a data source, the task runs, and the test checks the TrackInfo it hands to the
 * callback. The callback stores each result in delivered, so every check reads the latest
 * delivery. run waits for the background work and then idles the main looper so the result is
 * delivered.
 */
package com.belrato.dangduttopreggaeskaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Tags of bundled and remote files, as the host's MediaMetadataRetriever gives them. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private TrackInfo delivered;
    private final TrackInfoCallback callback = info -> delivered = info;

    private void run(android.os.AsyncTask<?, ?, TrackInfo> task) throws Exception {
        // Waits up to 20 seconds for the background step. The result reaches the callback only on
        // the main looper, hence the idle that follows.
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens an empty temporary file read-only and wraps it with offset 0 and length 1000. Shadow
     * tags are keyed by descriptor, offset and length, so lines that prime the shadow must use the
     * same 0 and 1000.
     */
    private AssetFileDescriptor openAsset() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        return new AssetFileDescriptor(fd, 0, 1000);
    }

    @Test
    public void assetTaskDeliversTheTagsAndTakesTheYearFromTheDate() throws Exception {
        AssetFileDescriptor afd = openAsset();
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 0, 1000);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        // The expected year "2019" is the first four digits of this date tag.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DATE, "20190314T000000.000Z");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        run(new AssetMetadataTask(callback).execute(afd));
        assertEquals("Tone", delivered.title);
        assertEquals("Band", delivered.artist);
        assertEquals("Album", delivered.album);
        assertEquals("2019", delivered.year);
        // Duration arrives as a number parsed from the "3000" tag.
        assertEquals(3000, delivered.duration);

        // A fresh descriptor gives a data source distinct from the first, so the exception applies
        // only here.
        AssetFileDescriptor bad = openAsset();
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bad.getFileDescriptor(), 0, 1000),
                new IllegalArgumentException("not audio"));
        run(new AssetMetadataTask(callback).execute(bad));
        // A failing read delivers the shared empty instance itself, not just an equal object.
        assertSame(TrackInfo.empty(), delivered);
    }

    @Test
    public void streamTaskDeliversTheTagsOrEmptyWhenTheFileCantBeRead() throws Exception {
        String uri = "http://127.0.0.1/track.mp3";
        // Keyed by the URI with an empty header map, which the task's lookup must match for the
        // tags to apply.
        DataSource source = DataSource.toDataSource(uri, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Remote");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        run(new StreamInfoTask(callback).execute(uri));
        assertEquals("Remote", delivered.title);
        // Tags left unprimed come back as an empty artist and a duration of -1, while the year tag
        // is passed through as given.
        assertEquals("", delivered.artist);
        assertEquals("2001", delivered.year);
        assertEquals(-1, delivered.duration);

        String missing = "http://127.0.0.1/missing.mp3";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(missing, new HashMap<String, String>()),
                new IllegalArgumentException("no such file"));
        run(new StreamInfoTask(callback).execute(missing));
        assertSame(TrackInfo.empty(), delivered);
    }
}
