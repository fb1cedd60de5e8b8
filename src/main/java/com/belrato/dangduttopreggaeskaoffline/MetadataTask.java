package com.belrato.dangduttopreggaeskaoffline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Looks up the status of a live stream: execute(streamUri) reads the SHOUTcast status page
 * /7.html of the stream's server ("current,status,peak,max,unique,bitrate,song title").
 */
public class MetadataTask extends InfoTask<String, TrackMetadata> {
    /** Receives the lookup's outcome on the main thread; nothing arrives when the task was cancelled. */
    public interface DownloadListener {
        /** Always called last; TrackMetadata.empty() when the lookup failed. */
        void onResult(TrackMetadata metadata);

        /** Called before onResult when the lookup failed: url is the stream uri, code one of ERROR_*. */
        void onError(String url, int code);
    }

    /** The server gave no SHOUTcast status page. */
    public static final int ERROR_NOT_SHOUTCAST = -1;
    /** The server could not be reached or read. */
    public static final int ERROR_NETWORK = -2;
    /** The status page had too few or non-numeric fields. */
    public static final int ERROR_BAD_DATA = -3;

    private static final int TIMEOUT_MS = 10000;

    private final DownloadListener listener;
    private String uri;
    private int error;

    public MetadataTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        uri = params[0];
        String page;
        try {
            page = download(uri);
        } catch (IOException e) {
            error = ERROR_NETWORK;
            return null;
        }
        String lower = page == null ? "" : page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>", start + 1);
        if (start < 0 || end < 0) {
            error = ERROR_NOT_SHOUTCAST;
            return null;
        }
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            error = ERROR_BAD_DATA;
            return null;
        }
        TrackMetadata metadata = new TrackMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            error = ERROR_BAD_DATA;
            return null;
        }
        metadata.songTitle = fields[6];
        return metadata;
    }

    /** The body of the status page of the stream's server; null when the server answers with an error status. */
    private static String download(String streamUri) throws IOException {
        URL stream = new URL(streamUri);
        URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) status.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // SHOUTcast servers send the status page to browsers, and the audio stream to players.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    body.write(buffer, 0, n);
                }
                return body.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (metadata == null) {
            listener.onError(uri, error);
            metadata = TrackMetadata.empty();
        }
        listener.onResult(metadata);
    }
}
