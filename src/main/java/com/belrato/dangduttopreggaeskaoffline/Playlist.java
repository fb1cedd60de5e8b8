/*
 * Holds one screen's tracks with a current index and maps between item indexes and play-order
 * positions: in SEQUENTIAL mode the two are equal, while SHUFFLE reads the order array, which is
 * rebuilt when it is missing or its size is wrong. previous and advance move through play order
 * and apply the repeat mode. toJson and fromJson round-trip this state, and PlaylistLoader stores
 * it in a file with a timestamp. PlaylistExpander gathers items from resource arrays, and when
 * asked fetches RSS, M3U or PLS feeds, then build() makes the Playlist.
 */
package com.belrato.dangduttopreggaeskaoffline;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/** A screen's list of tracks, with its current track, play order, shuffle and repeat modes. */
public class Playlist {

    /**
     * SEQUENTIAL plays items in list order; SHUFFLE plays them in the order array.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * ONE_TRACK repeats the current track only on an automatic advance; ALL_TRACKS wraps at both
     * ends of the play order.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL: the listener asked for the next track; AUTOMATIC: the last one ended. */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    /** Built automatically from the app's resource arrays. */
    public enum PlaylistSource { AUTOMATIC }

    /**
     * Decodes feed text and encodes and decodes playlist files.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Never null once constructed; the text before its first '/' becomes folder.
     */
    public String id;
    public String name;
    public String folder;
    public String ownerClassName;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Not written by toJson, so a reloaded playlist starts as Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    final List<AudioItem> items = new ArrayList<>();
    /** Play order while shuffled: item indexes. */
    int[] order;
    /**
     * Either -1 or a valid item index; setCurrentIndex enforces that.
     */
    private int currentIndex = -1;

    public Playlist(String id, String name) {
        // A null id becomes "", so isSameAs never calls equals on null; the id "rock/best" gives
        // the folder "rock", while "best" gives "".
        this.id = id == null ? "" : id;
        this.name = name;
        int slash = this.id.indexOf('/');
        folder = slash < 0 ? "" : this.id.substring(0, slash);
    }

    /** Hook the screens call before they compare their list with the service's; there is nothing to check. */
    public static void checkState() {
    }

    /** True when the arrays hold a feed, which the playlist manager has to fetch in the background. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        try {
            String[] types = context.getResources().getStringArray(typesArrayRes);
            String[] files = context.getResources().getStringArray(filesArrayRes);
            // Arrays of unequal length, or a missing resource, count as holding no feed.
            if (types.length != files.length) {
                return false;
            }
            for (int i = 0; i < types.length; i++) {
                if (AudioItem.TrackType.fromString(types[i], files[i]) == AudioItem.TrackType.FEED) {
                    return true;
                }
            }
        } catch (Resources.NotFoundException e) {
            return false;
        }
        return false;
    }

    void add(AudioItem item) {
        items.add(item);
        // Dropping the order makes indexAt rebuild it for the new size.
        order = null;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index, such as 5 in a three-item list, clears the selection to -1
        // instead of throwing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // With nothing selected, -1 still does not count as current.
        return index != -1 && index == currentIndex;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal; when uris repeat, the first match wins.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist (same id), not necessarily the same object. */
    public boolean isSameAs(Playlist other) {
        return other != null && id.equals(other.id);
    }

    /** The very same object. */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /** The same playlist playing its tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if (this == other) {
            return true;
        }
        if (!isSameAs(other) || size() != other.size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            // Tracks are compared in play order, so the same tracks in a different shuffle do not
            // match; indexAt may create a missing shuffle order on either side.
            if (!TextUtils.equals(items.get(indexAt(i)).uri, other.items.get(other.indexAt(i)).uri)) {
                return false;
            }
        }
        return true;
    }

    /** A new random play order, starting with the current track. */
    public void shuffle() {
        // The current track is left out, the rest are shuffled, then it is put in front: with four
        // items and current 2, [0, 1, 3] may become [3, 0, 1], and the order is then [2, 3, 0, 1].
        // With no current track every item is shuffled.
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                indexes.add(i);
            }
        }
        Collections.shuffle(indexes);
        if (isValidIndex(currentIndex)) {
            indexes.add(0, currentIndex);
        }
        order = new int[indexes.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = indexes.get(i);
        }
    }

    /** Item index at a position of the play order. */
    private int indexAt(int position) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return position;
        }
        // Also catches an order that a later add() invalidated; the rebuild reshuffles and puts
        // the current track first.
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        return order[position];
    }

    /** Position of the current track in the play order, -1 when none. */
    private int currentPosition() {
        if (!isValidIndex(currentIndex)) {
            return -1;
        }
        // Linear search; it can trigger a reshuffle through indexAt.
        for (int position = 0; position < items.size(); position++) {
            if (indexAt(position) == currentIndex) {
                return position;
            }
        }
        return -1;
    }

    /** Steps back in play order; from the first track it wraps only when repeating all tracks. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        // From position 0 the step gives -1: ALL_TRACKS wraps to the last position, otherwise
        // playback stays on the first. With no current track the position is -2 and is handled the
        // same way.
        int position = currentPosition() - 1;
        if (position < 0) {
            position = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
        currentIndex = indexAt(position);
    }

    /** Steps forward in play order; false when there is nothing to play next. */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // An automatic advance under ONE_TRACK keeps the index and returns true so the caller
        // plays the same track again; a manual advance still moves on.
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track this gives -1 + 1 = 0, so playback starts at the first position.
        int position = currentPosition() + 1;
        if (position >= items.size()) {
            // Past the end, an automatic advance without ALL_TRACKS returns false and leaves the
            // index unchanged; a manual advance always wraps to 0.
            if (reason == AdvanceReason.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject()
                .put("id", id).put("name", name).put("folder", folder).put("ownerClassName", ownerClassName)
                .put("source", source.name()).put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name())
                .put("currentIndex", currentIndex);
        // The order is written only when one exists; fromJson then treats it as optional.
        if (order != null) {
            JSONArray jsonOrder = new JSONArray();
            for (int index : order) {
                jsonOrder.put(index);
            }
            json.put("order", jsonOrder);
        }
        JSONArray jsonItems = new JSONArray();
        for (AudioItem item : items) {
            jsonItems.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("type", item.type.name())
                    .put("artist", item.artist).put("album", item.album).put("year", item.year));
        }
        return json.put("items", jsonItems);
    }

    static Playlist fromJson(JSONObject json) throws JSONException {
        // Missing fields fall back to defaults, and an absent name stays null; an unknown enum
        // name makes valueOf throw IllegalArgumentException, which readPlaylist catches.
        Playlist playlist = new Playlist(json.optString("id"), json.optString("name", null));
        // Read after the constructor has derived a folder, so a stored folder takes precedence.
        playlist.folder = json.optString("folder", playlist.folder);
        playlist.ownerClassName = json.optString("ownerClassName", null);
        playlist.source = PlaylistSource.valueOf(json.optString("source", PlaylistSource.AUTOMATIC.name()));
        playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        JSONArray jsonItems = json.optJSONArray("items");
        for (int i = 0; jsonItems != null && i < jsonItems.length(); i++) {
            JSONObject jsonItem = jsonItems.getJSONObject(i);
            AudioItem item = new AudioItem(jsonItem.optString("uri"), jsonItem.optString("title"),
                    jsonItem.optString("description"), AudioItem.TrackType.valueOf(jsonItem.optString("type", "FILE")));
            item.artist = jsonItem.optString("artist");
            item.album = jsonItem.optString("album");
            item.year = jsonItem.optString("year");
            playlist.add(item);
        }
        JSONArray jsonOrder = json.optJSONArray("order");
        // A stored order is kept only when its length matches the items; otherwise it stays null
        // and is rebuilt on demand.
        if (jsonOrder != null && jsonOrder.length() == playlist.size()) {
            playlist.order = new int[jsonOrder.length()];
            for (int i = 0; i < playlist.order.length; i++) {
                playlist.order[i] = jsonOrder.getInt(i);
            }
        }
        // Set last, so the index is checked against the items just loaded.
        playlist.setCurrentIndex(json.optInt("currentIndex", -1));
        return playlist;
    }

    /** Builds a playlist from a screen's arrays (in process) or, for the playlist manager, with its feeds fetched. */
    public static class PlaylistExpander {
        /**
         * Becomes the playlist id; when name is null, build() uses the path's last segment
         * instead.
         */
        public String path;
        public String name;
        public String ownerClassName;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * The flags are volatile because cancel() and the state queries can run on another thread
         * than addTracks.
         */
        private volatile boolean cancelled;
        private volatile boolean running;
        private volatile boolean started;

        /**
         * This constructor leaves path and name null, so build() yields id "" and a null name.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.path = id;
            this.name = name;
        }

        /** Adds the tracks of the four arrays; feeds are left to the playlist manager. */
        public PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            // Nothing is fetched here: FEED entries are skipped, and shorter title, description or
            // type arrays yield "" through at().
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            started = true;
            for (int i = 0; i < files.length; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.fromString(at(types, i), files[i]);
                if (type != AudioItem.TrackType.FEED) {
                    items.add(item(files[i], at(titles, i), at(descriptions, i), type));
                }
            }
            return this;
        }

        /** Adds the tracks of the four arrays, fetching and expanding each feed (on a worker thread). */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            running = true;
            try {
                // Cancellation is checked between entries, and fetch and addRss also check it
                // mid-feed.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromString(at(trackTypes, i), files[i]);
                    if (type == AudioItem.TrackType.FEED) {
                        addFeed(files[i]);
                    } else {
                        items.add(item(files[i], at(titles, i), at(descriptions, i), type));
                    }
                }
            } finally {
                // Cleared in finally so isRunning turns false even if a feed throws.
                running = false;
            }
            return this;
        }

        public Playlist build() {
            // After cancel() no playlist is built, so callers must handle null.
            if (cancelled) {
                return null;
            }
            Playlist playlist = new Playlist(path, name != null ? name : lastSegment(path));
            playlist.ownerClassName = ownerClassName;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            for (AudioItem item : items) {
                playlist.add(item);
            }
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return running;
        }

        private static String at(String[] values, int i) {
            // A missing or null entry gives "" instead of throwing.
            return values != null && i < values.length && values[i] != null ? values[i] : "";
        }

        private static String lastSegment(String path) {
            return path == null ? null : path.substring(path.lastIndexOf('/') + 1);
        }

        private static AudioItem item(String file, String title, String description, AudioItem.TrackType type) {
            // An empty title falls back to the file's last segment; title must not be null, which
            // at() ensures.
            return new AudioItem(file, title.isEmpty() ? lastSegment(file) : title, description, type);
        }

        /** Fetches a feed (RSS, M3U or PLS) and adds its tracks; a feed that fails adds nothing. */
        private void addFeed(String url) {
            byte[] body;
            try {
                body = fetch(url);
            } catch (IOException e) {
                // A failed or refused fetch adds no tracks and raises nothing.
                return;
            }
            if (body == null) {
                return;
            }
            // The decoded, trimmed text is only used to sniff the format; the RSS parser gets the
            // raw bytes and picks the encoding itself, since setInput receives null.
            String text = new String(body, UTF_8).trim();
            if (text.startsWith("<")) {
                try {
                    addRss(body);
                } catch (XmlPullParserException | IOException e) {
                    // A broken feed adds what was read before the fault.
                }
                return;
            }
            boolean pls = text.startsWith("[playlist]");
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                if (pls && line.matches("(?i)File\\d+=.*")) {
                    line = line.substring(line.indexOf('=') + 1).trim();
                } else if (pls || line.startsWith("#")) {
                    continue;
                }
                // Only lines that AudioItem.isWebUri accepts become tracks; their empty titles
                // fall back to the last uri segment.
                if (AudioItem.isWebUri(line)) {
                    items.add(item(line, "", "", AudioItem.TrackType.FILE));
                }
            }
        }

        private void addRss(byte[] body) throws XmlPullParserException, IOException {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new ByteArrayInputStream(body), null);
            AudioItem item = null;
            // The name of the open element; any END_TAG clears it, so text after a nested closing
            // tag is not added to a field.
            String tag = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if ("item".equals(tag)) {
                        // Fields start as "" so that the text pieces below can be appended with
                        // +=.
                        item = new AudioItem("", "", "", AudioItem.TrackType.FILE);
                    } else if (item != null && "enclosure".equals(tag)) {
                        String enclosure = parser.getAttributeValue(null, "url");
                        item.uri = enclosure == null ? "" : enclosure;
                    }
                } else if (event == XmlPullParser.TEXT && item != null && tag != null) {
                    String text = parser.getText().trim();
                    if ("title".equals(tag)) {
                        // Text can arrive in several TEXT events, so each field appends instead of
                        // replacing.
                        item.title += text;
                    } else if ("description".equals(tag)) {
                        item.description += text;
                    } else if ("author".equals(tag) || "itunes:author".equals(tag)) {
                        item.artist += text;
                    } else if ("pubDate".equals(tag)) {
                        // Takes the first standalone four-digit number in the date text as the
                        // year.
                        java.util.regex.Matcher year = java.util.regex.Pattern.compile("\\b(\\d{4})\\b").matcher(text);
                        if (year.find()) {
                            item.year = year.group(1);
                        }
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                    if ("item".equals(parser.getName()) && item != null) {
                        // Items with no enclosure url are dropped; an empty title falls back to
                        // the url's last segment.
                        if (!item.uri.isEmpty()) {
                            item.title = item.title.isEmpty() ? lastSegment(item.uri) : item.title;
                            items.add(item);
                        }
                        item = null;
                    }
                }
            }
        }

        private byte[] fetch(String url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                // Integer division accepts any status from 200 to 299; other statuses give null.
                if (connection.getResponseCode() / 100 != 2) {
                    return null;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        // Checked once per chunk, so a cancelled fetch stops within one buffer and
                        // returns null.
                        if (cancelled) {
                            return null;
                        }
                        out.write(buffer, 0, n);
                    }
                }
                return out.toByteArray();
            } finally {
                connection.disconnect();
            }
        }
    }

    /** Reads and writes a playlist file (JSON in the app's files directory) for the playlist managers. */
    public static class PlaylistLoader {
        public enum LoaderState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * Written into every saved file; load() does not read it back.
         */
        private static final int VERSION = 1;

        /**
         * Public and volatile so another thread can set CANCELLED, which load and save check
         * between chunks.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /**
         * After load it is the file's stored time; after save it is the time of the write.
         */
        public long timestamp;

        private final Playlist playlist;
        private JSONObject body;

        public PlaylistLoader() {
            // A loader without a playlist can only load; save() needs a playlist.
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file and its timestamp; FileNotFoundException when it is missing. */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.LOADING;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // A cancelled read returns without parsing, and the state stays CANCELLED, so
                    // readPlaylist returns null.
                    if (state == LoaderState.CANCELLED) {
                        return;
                    }
                    out.write(buffer, 0, n);
                }
                JSONObject root = new JSONObject(new String(out.toByteArray(), UTF_8));
                // A missing timestamp or playlist key throws JSONException, which becomes FAILED
                // and an IOException.
                timestamp = root.getLong("timestamp");
                body = root.getJSONObject("playlist");
                finish(LoaderState.LOADED);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException("Bad playlist file " + filename, e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
        }

        /** The playlist of the file read by load(); null when that was cancelled or failed. */
        public Playlist readPlaylist(Context context) {
            if (body == null || state != LoaderState.LOADED) {
                return null;
            }
            try {
                return fromJson(body);
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                return null;
            }
        }

        /** Writes the playlist to a temporary file, then puts it in place of the old one. */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.SAVING;
            long now = System.currentTimeMillis();
            byte[] data;
            try {
                data = new JSONObject().put("version", VERSION).put("timestamp", now)
                        .put("playlist", playlist.toJson()).toString().getBytes(UTF_8);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException(e);
            }
            // Writing to a temporary file first keeps the old file whole until the new one is
            // complete.
            String tmpName = filename + ".tmp";
            try (OutputStream out = context.openFileOutput(tmpName, Context.MODE_PRIVATE)) {
                // Writes in 8192-byte slices so a cancel is noticed between slices: 20000 bytes go
                // out as 8192, 8192 and 3616.
                for (int offset = 0; offset < data.length; offset += 8192) {
                    if (state == LoaderState.CANCELLED) {
                        break;
                    }
                    out.write(data, offset, Math.min(8192, data.length - offset));
                }
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
            File tmp = context.getFileStreamPath(tmpName);
            // On cancel the temporary file is removed, the old file stays, and no exception is
            // thrown.
            if (state == LoaderState.CANCELLED) {
                tmp.delete();
                return;
            }
            if (!tmp.renameTo(context.getFileStreamPath(filename))) {
                finish(LoaderState.FAILED);
                throw new IOException("Unable to write " + filename);
            }
            // The timestamp changes only after the rename succeeds.
            timestamp = now;
            finish(LoaderState.SAVED);
        }

        /** Sets the end state unless another thread cancelled the job meanwhile. */
        private synchronized void finish(LoaderState end) {
            // A CANCELLED set by another thread is never overwritten by the end state.
            if (state != LoaderState.CANCELLED) {
                state = end;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            // True only before the first load or save.
            return state == LoaderState.IDLE;
        }

        public boolean isRunning() {
            return state == LoaderState.LOADING || state == LoaderState.SAVING;
        }
    }
}
