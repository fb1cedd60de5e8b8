package com.belrato.dangduttopreggaeskaoffline;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The offline cache index: track uri -> CacheItem. The cached files live in getDirectory().
 * AudioCacheService owns the current map; AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater
 * read and write maps on their own threads, so every access to the entries is synchronized.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleteResult(String key, String path, boolean ok);
    }

    /** Shared empty map, never written. */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    private static final int VERSION = 1;
    private static final String DIRECTORY = "Android/data/com.belrato.dangduttopreggaeskaoffline/files/audio_cache";

    DeleteCallback deleteCallback;
    PendingTask.StatusListener statusListener;

    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    private CacheItem getOrCreate(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    /**
     * Creates the entry if needed; the status listener hears of every change of state.
     */
    public synchronized void setState(String key, CacheItem.CacheState state) {
        CacheItem item = getOrCreate(key);
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    }

    /** NONE for a key that is not in the index. */
    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * True for an entry that is saved or downloaded. Whether its file is still there is for the
     * caller to check.
     */
    public synchronized boolean isInCache(String key) {
        CacheItem item = items.get(key);
        return item != null && (item.saved || item.state == CacheItem.CacheState.DOWNLOADED);
    }

    /**
     * Absolute path of the file for a key, or for a bare file name that some entry uses; "" when
     * neither is known.
     */
    public synchronized String getFilePath(String keyOrFileName) {
        CacheItem item = items.get(keyOrFileName);
        if (item != null) {
            return item.fileName.length() > 0 ? new File(getDirectory(), item.fileName).getAbsolutePath() : "";
        }
        if (keyOrFileName != null && keyOrFileName.length() > 0
                && keyOrFileName.indexOf('/') < 0 && keyOrFileName.indexOf(':') < 0) {
            for (CacheItem other : items.values()) {
                if (keyOrFileName.equals(other.fileName)) {
                    return new File(getDirectory(), keyOrFileName).getAbsolutePath();
                }
            }
        }
        return "";
    }

    /** Stores the name part of the path. */
    public synchronized void setFilePath(String key, String path) {
        getOrCreate(key).fileName = new File(path).getName();
    }

    /**
     * A path in getDirectory() named by the MD5 of the key, with the extension of the uri's path
     * (".mp3" when it has none).
     */
    public String createFilePath(String key) {
        String ext = ".mp3";
        String path = Uri.parse(key).getPath();
        if (path != null) {
            int slash = path.lastIndexOf('/');
            int dot = path.lastIndexOf('.');
            if (dot > slash + 1 && dot < path.length() - 1) {
                ext = path.substring(dot);
            }
        }
        return new File(getDirectory(), md5(key) + ext).getAbsolutePath();
    }

    private static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The app's folder on external storage; callers create it before writing. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), DIRECTORY).getAbsolutePath();
    }

    public synchronized void setProgress(String key, int percent) {
        CacheItem item = items.get(key);
        if (item != null) {
            item.progress = percent;
        }
    }

    /** An absent entry is created in state READY. */
    public synchronized void setSaved(String key, boolean saved) {
        if (!items.containsKey(key)) {
            setState(key, CacheItem.CacheState.READY);
        }
        items.get(key).saved = saved;
    }

    private boolean hasFile(CacheItem item) {
        return (item.saved || item.state == CacheItem.CacheState.DOWNLOADED) && item.fileName.length() > 0
                && new File(getDirectory(), item.fileName).exists();
    }

    /**
     * Adds the entries of the other map. For a key in both, the other entry wins only when it has
     * its file and this one has not; a loser's own file, if it differs from the winner's, is
     * deleted and reported through the delete callback.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> theirs;
        synchronized (other) {
            theirs = new LinkedHashMap<>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
            final String key = entry.getKey();
            CacheItem mine = items.get(key);
            CacheItem their = entry.getValue();
            if (mine == null) {
                items.put(key, their);
                continue;
            }
            CacheItem loser = their;
            if (hasFile(their) && !hasFile(mine)) {
                items.put(key, their);
                loser = mine;
            }
            CacheItem winner = items.get(key);
            if (loser.fileName.length() > 0 && !loser.fileName.equals(winner.fileName)
                    && new File(getDirectory(), loser.fileName).exists()) {
                final String path = new File(getDirectory(), loser.fileName).getAbsolutePath();
                new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                    @Override
                    public void onResult(boolean ok) {
                        if (deleteCallback != null) {
                            deleteCallback.onDeleteResult(key, path, ok);
                        }
                    }
                }).execute(path);
            }
        }
    }

    /** The index file format: {"version":1,"items":[{"key":..,"fileName":..,"saved":..,"state":..,"progress":..}]}. */
    synchronized JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (CacheItem item : items.values()) {
            JSONObject o = new JSONObject();
            o.put("key", item.key);
            o.put("fileName", item.fileName);
            o.put("saved", item.saved);
            o.put("state", item.state.name());
            o.put("progress", item.progress);
            array.put(o);
        }
        JSONObject json = new JSONObject();
        json.put("version", VERSION);
        json.put("items", array);
        return json;
    }

    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(null);
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            CacheItem item = new CacheItem(o.getString("key"));
            item.fileName = o.optString("fileName", "");
            item.saved = o.optBoolean("saved");
            item.state = CacheItem.CacheState.valueOf(o.optString("state", CacheItem.CacheState.NONE.name()));
            item.progress = o.optInt("progress");
            map.items.put(item.key, item);
        }
        return map;
    }
}
