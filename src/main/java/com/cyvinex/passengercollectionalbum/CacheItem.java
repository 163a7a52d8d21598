package com.cyvinex.passengercollectionalbum;

/**
 * One URI's entry in an AudioCacheMap.
 */
public class CacheItem {

    public enum CacheStatus {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public CacheStatus status = CacheStatus.READY;
    public int progress;
    /** Set when the file at path has been downloaded in full. */
    public boolean downloaded;
    /** The local file, "" when none. */
    public String path = "";

    /**
     * A fresh item for a URI the cache does not know.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
