/*
 * Tests Playlist under Robolectric: moving through tracks in each repeat mode, the shuffle order,
 * which resource arrays count as expandable, and how rss and m3u entries turn into tracks. Helpers
 * build playlists of numbered file names through PlaylistExpander. They also fake string-array
 * resources looked up from id 1, and start a loopback server that maps paths to bodies, which the
 * caller must stop.
 */
package com.belrato.dangduttopreggaeskaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import com.belrato.dangduttopreggaeskaoffline.Playlist.AdvanceReason;
import com.belrato.dangduttopreggaeskaoffline.Playlist.RepeatMode;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /** Resources whose string array of id {@code i + 1} is {@code arrays[i]}. */
    static Resources fakeArrays(Resources res, final String[]... arrays) {
        // The subclass reuses the real assets, display metrics and configuration, so only
        // getStringArray answers differently.
        return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                // Ids start at 1, so id 1 returns arrays[0]; an id outside 1..arrays.length throws
                // ArrayIndexOutOfBoundsException.
                return arrays[id - 1];
            }
        };
    }

    /** A server on 127.0.0.1 answering each path with its body; the caller stops it. */
    static HttpServer serve(final String... pathsAndBodies) throws IOException {
        // Port 0 lets the system choose a free port; callers read it back with
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Arguments come in path/body pairs, so an odd count makes pathsAndBodies[i + 1] go out of
        // range.
        for (int i = 0; i < pathsAndBodies.length; i += 2) {
            // Encoding the body once, before the handler runs, makes the length sent in the
            // headers match the bytes written.
            final byte[] body = pathsAndBodies[i + 1].getBytes(StandardCharsets.UTF_8);
            server.createContext(pathsAndBodies[i], exchange -> {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
        }
        server.start();
        return server;
    }

    private static Playlist playlist(int size, RepeatMode repeatMode) {
        String[] files = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "track_" + i + ".mp3";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio1/list", null);
        expander.repeatMode = repeatMode;
        // Only file names are passed; the titles, descriptions and types arrays are null.
        return expander.addTracks(files, null, null, null).build();
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatModeAtTheEnds() {
        Playlist off = playlist(3, RepeatMode.OFF);
        off.setCurrentIndex(0);
        // With OFF, previous() on the first track stays at index 0 instead of wrapping.
        off.previous();
        assertEquals(0, off.getCurrentIndex());
        off.setCurrentIndex(2);
        // At the last track with OFF, an automatic advance returns false and keeps index 2, while
        // a manual one (next assertions) wraps to 0.
        assertFalse(off.advance(AdvanceReason.AUTOMATIC));
        assertEquals(2, off.getCurrentIndex());
        assertTrue(off.advance(AdvanceReason.MANUAL));
        assertEquals(0, off.getCurrentIndex());

        Playlist all = playlist(3, RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(0);
        // ALL_TRACKS wraps both ways: back from 0 lands on 2, and forward from 2 returns to 0.
        all.previous();
        assertEquals(2, all.getCurrentIndex());
        assertTrue(all.advance(AdvanceReason.AUTOMATIC));
        assertEquals(0, all.getCurrentIndex());

        Playlist one = playlist(3, RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // ONE_TRACK replays index 1 on an automatic advance, but a manual advance still moves on
        // to 2.
        assertTrue(one.advance(AdvanceReason.AUTOMATIC));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.advance(AdvanceReason.MANUAL));
        assertEquals(2, one.getCurrentIndex());
    }

    @Test
    public void shuffleStartsWithTheCurrentTrackAndPlaysEachOnce() {
        Playlist list = playlist(10, RepeatMode.OFF);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.setCurrentIndex(4);
        list.shuffle();
        // previous() leaves index 4 in place, which shows the current track was put first in the
        // shuffled order.
        list.previous();
        assertEquals(4, list.getCurrentIndex());
        Set<Integer> played = new HashSet<>();
        played.add(list.getCurrentIndex());
        // Advancing stops when advance returns false in OFF mode; each index must be new, and
        // reaching 10 distinct indices means every track played exactly once.
        while (list.advance(AdvanceReason.AUTOMATIC)) {
            assertTrue(played.add(list.getCurrentIndex()));
        }
        assertEquals(10, played.size());
    }

    @Test
    public void onlyArraysWithAFeedAreExpandable() {
        final Context app = RuntimeEnvironment.getApplication();
        Context context = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return fakeArrays(app.getResources(), new String[] {"asset", "rss"}, new String[] {"a.mp3", "http://h/f"},
                        new String[] {"asset"});
            }
        };
        // Array 1 holds the types and contains "rss", so the pair counts as expandable; array 3
        // holds only "asset", so it does not.
        assertTrue(Playlist.isExpandable(context, 1, 2));
        assertFalse(Playlist.isExpandable(context, 3, 2));
        assertFalse(Playlist.isExpandable(app, R.array.Audio531481_track_types, R.array.Audio531481_track_files));
    }

    @Test
    public void feedsServedOnLoopbackExpandIntoTracks() throws IOException {
        // The feed has three items; the middle one has no enclosure.
        HttpServer server = serve(
                "/feed.rss", "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Show</title>"
                        + "<item><title>Episode 1</title><description>First</description><author>Ana</author>"
                        + "<pubDate>Mon, 01 Jan 2024 10:00:00 GMT</pubDate>"
                        + "<enclosure url=\"http://127.0.0.1/e1.mp3\" type=\"audio/mpeg\"/></item>"
                        + "<item><title>No audio</title></item>"
                        + "<item><title>Episode 2</title><enclosure url=\"http://127.0.0.1/e2.mp3\"/></item>"
                        + "</channel></rss>",
                "/list.m3u", "#EXTM3U\n#EXTINF:-1,One\nhttp://127.0.0.1/one.mp3\nhttp://127.0.0.1/two.mp3\n");
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            Playlist list = new Playlist.PlaylistExpander("Audio1/list", null).addTracks(
                    new String[] {"intro.mp3", base + "/feed.rss", base + "/list.m3u", base + "/missing"},
                    new String[] {"Intro", "", "", ""}, new String[] {"", "", "", ""},
                    new String[] {"asset", "rss", "m3u", "podcast"}).build();
            // 5 = the intro asset + 2 feed episodes (the item without an enclosure is left out) +
            // 2 m3u lines; "/missing" has no context, so the server answers 404 and it adds no
            // track.
            assertEquals(5, list.size());
            assertEquals(AudioItem.TrackType.ASSET, list.getItem(0).type);
            AudioItem episode = list.getItem(1);
            assertEquals("http://127.0.0.1/e1.mp3", episode.uri);
            assertEquals(AudioItem.TrackType.FILE, episode.type);
            // The year 2024 is taken from the pubDate of the first episode.
            assertEquals("Episode 1/First/Ana/2024",
                    episode.title + "/" + episode.description + "/" + episode.artist + "/" + episode.year);
            assertEquals("Episode 2", list.getItem(2).title);
            // The m3u adds its two URL lines in order, skipping the #EXTM3U and #EXTINF lines.
            assertEquals("http://127.0.0.1/one.mp3", list.getUri(3));
            assertEquals("http://127.0.0.1/two.mp3", list.getUri(4));
        } finally {
            // Stopping the server in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
