/*
 * Downloads files for the cache on one background HandlerThread, so requests run one at a time in
 * arrival order. onStartCommand adds each request Intent to the shared queue and posts a worker
 * job. That job takes the request back out of the queue, returning early if a cancel already
 * removed it, marks it as running, downloads it, then asks the main thread to stop the service if
 * no work is left. A cancel request drops matching queued requests with a CANCELLED broadcast and
 * flags a matching running one, so its read loop stops. Progress, success and failure go out as
 * local broadcasts naming the request's uri and cache file.
 */
package com.belrato.dangduttopreggaeskaoffline;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads files for AudioCacheService on its own thread, one at a time in the order asked, and
 * reports through local broadcasts. A CANCEL request drops the matching queued or running download.
 */
public class FileDownloader extends Service {

    /**
     * An Intent with this action and EXTRA_FROM_URI cancels every request for that uri instead of
     * starting a download.
     */
    private static final String ACTION_CANCEL = "com.belrato.dangduttopreggaeskaoffline.FileDownloader.action.CANCEL";
    /**
     * Reply actions, sent only through LocalBroadcastManager and always with CATEGORY_DEFAULT
     * added.
     */
    private static final String BROADCAST_DOWNLOADED = "com.belrato.dangduttopreggaeskaoffline.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_DOWNLOADING = "com.belrato.dangduttopreggaeskaoffline.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = "com.belrato.dangduttopreggaeskaoffline.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_CANCELLED = "com.belrato.dangduttopreggaeskaoffline.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.belrato.dangduttopreggaeskaoffline.FileDownloader.broadcast.ERROR";

    /**
     * The cache file name is copied unchanged from request to replies; UNACCEPTABLE_MIME_TYPES
     * lists content types that turn a response into an error.
     */
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.belrato.dangduttopreggaeskaoffline.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_ERROR_MESSAGE = "com.belrato.dangduttopreggaeskaoffline.extra.ERROR_MESSAGE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.belrato.dangduttopreggaeskaoffline.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.belrato.dangduttopreggaeskaoffline.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.belrato.dangduttopreggaeskaoffline.extra.TOTAL_BYTES";

    /**
     * Minimum gap between two PROGRESS broadcasts of one download, measured with
     * SystemClock.uptimeMillis.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;
    /**
     * Used as both the connect timeout and the read timeout, so a stalled read blocks for up to 30
     * seconds.
     */
    private static final int TIMEOUT_MS = 30000;

    private HandlerThread thread;
    /**
     * Runs the download jobs; main posts back to the main looper, where stopIfIdle and stopSelf
     * are called.
     */
    private Handler worker;
    private Handler main;
    private LocalBroadcastManager broadcaster;
    /** Requests waiting for the worker, in arrival order; guarded by itself, as is running. */
    private final List<Intent> queue = new ArrayList<>();
    /**
     * The request being downloaded, or null between downloads; stopIfIdle stops only when this is
     * null and the queue is empty.
     */
    private Intent running;
    /**
     * Written by cancel() and onDestroy on other threads and polled by the read loop, hence
     * volatile; it is reset when each download starts, so an earlier cancel does not carry over.
     */
    private volatile boolean cancelRunning;
    /**
     * stopSelf(lastStartId) stops the service only if no later start command has arrived, so a
     * request that comes in meanwhile is not lost.
     */
    private int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        main = new Handler(getMainLooper());
        thread = new HandlerThread("FileDownloader");
        thread.start();
        // The worker handler can only be made after start(), because the thread's looper exists
        // only once the thread runs.
        worker = new Handler(thread.getLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        // A null intent carries no work, so the service only checks whether it may stop.
        if (intent == null) {
            stopIfIdle();
        } else if (ACTION_CANCEL.equals(intent.getAction())) {
            cancel(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
            // When the cancel leaves nothing queued or running, the start that delivered it also
            // stops the service.
            stopIfIdle();
        } else {
            final Intent request = intent;
            // The request is queued before its job is posted, so a cancel that arrives before the
            // worker reaches it can find it and remove it.
            synchronized (queue) {
                queue.add(request);
            }
            worker.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (queue) {
                        // remove returns false when cancel() dropped the request first; cancel()
                        // has already sent CANCELLED in that case.
                        if (!queue.remove(request)) {
                            return; // cancelled while queued
                        }
                        running = request;
                        // This is set under the same lock that cancel() takes, so a cancel after
                        // this point is aimed at this request.
                        cancelRunning = false;
                    }
                    download(request);
                    synchronized (queue) {
                        running = null;
                    }
                    // stopIfIdle runs on the main thread, and only after running has been cleared.
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            stopIfIdle();
                        }
                    });
                }
            });
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service to
        // redo the lost requests.
        return START_NOT_STICKY;
    }

    /**
     * Walks the queue backwards so removing index i does not shift entries still to be checked;
     * for a queue [A, B, A], cancelling A removes index 2, then index 0, and sends two CANCELLED
     * broadcasts while B stays. A null uri matches nothing.
     */
    private void cancel(String fromUri) {
        if (fromUri == null) {
            return;
        }
        synchronized (queue) {
            for (int i = queue.size() - 1; i >= 0; i--) {
                Intent request = queue.get(i);
                if (fromUri.equals(request.getStringExtra(AudioCacheService.EXTRA_FROM_URI))) {
                    queue.remove(i);
                    send(BROADCAST_CANCELLED, request);
                }
            }
            // A running download is only flagged here; download() sends its CANCELLED broadcast
            // once the read loop sees the flag.
            if (running != null && fromUri.equals(running.getStringExtra(AudioCacheService.EXTRA_FROM_URI))) {
                cancelRunning = true;
            }
        }
    }

    private void stopIfIdle() {
        synchronized (queue) {
            if (queue.isEmpty() && running == null) {
                stopSelf(lastStartId);
            }
        }
    }

    /** A reply that names the request's uri and cache file. */
    private void send(String action, Intent request) {
        Intent msg = new Intent(action);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(AudioCacheService.EXTRA_FROM_URI, request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        msg.putExtra(AudioCacheService.EXTRA_TO_PATH, request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        msg.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        broadcaster.sendBroadcast(msg);
    }

    /**
     * Unlike send(), the error reply carries no EXTRA_TO_PATH.
     */
    private void sendError(Intent request, String message) {
        Intent msg = new Intent(BROADCAST_ERROR);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(AudioCacheService.EXTRA_FROM_URI, request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        msg.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        msg.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcaster.sendBroadcast(msg);
    }

    /** DOWNLOADED carries every extra of the request. */
    private void sendDownloaded(Intent request) {
        // putExtras copies all of the request's extras, so receivers also get OVERWRITE, the
        // Accept header and the MIME list.
        Intent msg = new Intent(BROADCAST_DOWNLOADED);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtras(request);
        broadcaster.sendBroadcast(msg);
    }

    /**
     * Writes the body to TO_PATH + ".part" and renames it to TO_PATH once complete. Runs on the
     * worker thread.
     */
    private void download(Intent request) {
        String fromUri = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String toPath = request.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        // A missing or empty uri or path fails at once with an ERROR broadcast, before DOWNLOADING
        // is sent.
        if (fromUri == null || fromUri.length() <= 0 || toPath == null || toPath.length() <= 0) {
            sendError(request, "No uri or path to download");
            return;
        }
        File target = new File(toPath);
        // Without OVERWRITE, an existing target counts as done and DOWNLOADED is sent without
        // touching the network.
        if (!request.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false) && target.exists()) {
            sendDownloaded(request);
            return;
        }
        send(BROADCAST_DOWNLOADING, request);
        // The body goes to a sibling .part file, so a partial download never shows up at toPath.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // HttpURLConnection follows redirects within one protocol but not one that switches,
            // for example from http to https.
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            String accept = request.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 becomes an error; a 404 reply gives the message "HTTP
            // 404 Not Found".
            if (code < 200 || code >= 300) {
                sendError(request, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (type != null && unacceptable != null) {
                // Parameters are cut off before the comparison: "audio/mpeg; charset=x" becomes
                // "audio/mpeg", which is then matched against the list ignoring case.
                String mime = type.split(";")[0].trim();
                for (String u : unacceptable) {
                    if (u.equalsIgnoreCase(mime)) {
                        sendError(request, "Unacceptable content type " + mime);
                        return;
                    }
                }
            }
            // getContentLength returns -1 when the server sends no length, so TOTAL_BYTES can be
            // -1.
            long total = connection.getContentLength();
            long done = 0;
            // Starting at 0 makes the first chunk send PROGRESS immediately, since uptime is
            // already far past 500 ms.
            long lastProgress = 0;
            File dir = target.getParentFile();
            if (dir != null) {
                // If the directory cannot be made, the FileOutputStream below throws and the catch
                // reports the error.
                dir.mkdirs();
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                int n;
                // The flag is checked before every read, so a cancel takes effect after at most
                // one more buffer, although that read can block until the timeout.
                while (!cancelRunning && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    long now = SystemClock.uptimeMillis();
                    // With the 500 ms gap, chunks that arrive at 600, 900 and 1150 ms send
                    // progress at 600 and 1150 ms only.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                        lastProgress = now;
                        Intent msg = new Intent(BROADCAST_PROGRESS);
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        msg.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
                        msg.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
                        msg.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
                        msg.putExtra(EXTRA_PROGRESS_BYTES, done);
                        msg.putExtra(EXTRA_TOTAL_BYTES, total);
                        broadcaster.sendBroadcast(msg);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // A cancelled download leaves no .part file behind and reports CANCELLED, not an
            // error.
            if (cancelRunning) {
                part.delete();
                send(BROADCAST_CANCELLED, request);
                return;
            }
            // An existing target is deleted first so the rename can take its place; if the delete
            // or the rename fails, the .part file is removed and an error is sent.
            if ((target.exists() && !target.delete()) || !part.renameTo(target)) {
                part.delete();
                sendError(request, "Unable to write " + toPath);
                return;
            }
            sendDownloaded(request);
        } catch (IOException e) {
            // Covers malformed urls, timeouts and stream failures; the partial file is removed
            // before the error is sent.
            part.delete();
            sendError(request, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Stops a running download at its next read; thread.quit drops posted jobs that have not
        // started, and their queued requests get no broadcast.
        cancelRunning = true;
        thread.quit();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service works only through startService.
        return null;
    }
}
