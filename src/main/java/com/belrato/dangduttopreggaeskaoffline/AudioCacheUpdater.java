package com.belrato.dangduttopreggaeskaoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Records a finished download in an index file other than the one AudioCacheService has open
 * (SET_DOWNLOADED), and answers SAVED with the request's extras or ERROR with its KEY. Started as
 * a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.belrato.dangduttopreggaeskaoffline.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_SAVED = "com.belrato.dangduttopreggaeskaoffline.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.belrato.dangduttopreggaeskaoffline.AudioCacheUpdater.broadcast.ERROR";

    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.belrato.dangduttopreggaeskaoffline.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.belrato.dangduttopreggaeskaoffline.extra.KEY";
    private static final String EXTRA_PATH = "com.belrato.dangduttopreggaeskaoffline.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The map is the one registered under the file name, else the one stored in the file, else a
     * new one.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        Intent msg = new Intent(BROADCAST_ERROR);
        try {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null) {
                map = getFileStreamPath(filename).exists() ? AudioCacheLoader.read(this, filename) : new AudioCacheMap(null);
            }
            map.setFilePath(key, path);
            map.setSaved(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
            msg = new Intent(BROADCAST_SAVED);
            msg.putExtras(intent);
        } catch (IOException | JSONException e) {
            msg.putExtra(EXTRA_KEY, key);
        }
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(msg);
    }
}
