package com.belrato.dangduttopreggaeskaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The live-stream lookup against a SHOUTcast-like server on 127.0.0.1 that the test runs. */
@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {
    private HttpServer server;
    private String page;
    private final List<String> events = new ArrayList<>();
    private TrackMetadata result;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void lookUp(String uri) throws Exception {
        MetadataTask task = new MetadataTask(new MetadataTask.DownloadListener() {
            @Override
            public void onResult(TrackMetadata metadata) {
                events.add("result");
                result = metadata;
            }

            @Override
            public void onError(String url, int code) {
                events.add("error " + code + " " + url);
            }
        });
        task.execute(uri);
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String streamUri() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    @Test
    public void readsTheStatusPageOfTheStreamsServer() throws Exception {
        page = "<html><body>12,1,40,100,33,128,Artist - Song, live</body></html>";
        lookUp(streamUri());
        assertEquals("[result]", events.toString());
        assertEquals(12, result.currentListeners);
        assertEquals(1, result.status);
        assertEquals(40, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(33, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Artist - Song, live", result.getSongTitle());
    }

    @Test
    public void reportsAPageThatIsNoStatusPageThenAnEmptyResult() throws Exception {
        page = "<html>Not a stream server</html>";
        lookUp(streamUri());
        assertEquals("[error -1 " + streamUri() + ", result]", events.toString());
        assertSame(TrackMetadata.empty(), result);
    }

    @Test
    public void reportsAServerThatCannotBeReached() throws Exception {
        String uri = streamUri();
        server.stop(0);
        lookUp(uri);
        assertEquals("[error -2 " + uri + ", result]", events.toString());
        assertSame(TrackMetadata.empty(), result);
    }
}
