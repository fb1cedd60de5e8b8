package com.belrato.dangduttopreggaeskaoffline;

/**
 * A task whose entries change state while it runs; AudioCacheService is one.
 */
public interface PendingTask {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
