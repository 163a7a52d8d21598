package com.cyvinex.passengercollectionalbum;

import com.cyvinex.passengercollectionalbum.CacheItem.CacheStatus;

/**
 * What a bound client may ask of the audio cache. Every query answers from the current cache map.
 */
public interface AudioCacheInterface {
    void setItemStatus(String id, CacheStatus status);
    void setItemProgress(String id, int progress);
    void setItemFlag(String id, boolean downloaded);
    CacheItem getCacheItem(String id);
    boolean isDownloaded(String filename);
    boolean isInCache(String filename);
    String getCachePath(String filename);
    boolean deleteFile(String filename);
    void setCurrentCache(String filename);
}
