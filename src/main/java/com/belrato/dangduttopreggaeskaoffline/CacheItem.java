package com.belrato.dangduttopreggaeskaoffline;

/**
 * One entry of the offline cache index, keyed by the track uri.
 */
public class CacheItem {

    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    private static final CacheItem EMPTY = new CacheItem("");

    public String key;
    /** Name of the cached file inside AudioCacheMap.getDirectory(); "" when there is none. */
    public String fileName = "";
    /** The "keep offline" flag. */
    public boolean saved;
    public CacheState state = CacheState.NONE;
    /** Percent, set through AudioCacheService.setProgress2. */
    public int progress;

    CacheItem(String key) {
        this.key = key;
    }

    /** The shared empty entry returned for keys that are not in the index. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
