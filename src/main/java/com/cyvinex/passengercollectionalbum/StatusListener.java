/*
 * Receives each change of a cached file's status, keyed by its filename.
 */
package com.cyvinex.passengercollectionalbum;

import com.cyvinex.passengercollectionalbum.CacheItem.CacheStatus;

public interface StatusListener {
    void onItemStatusChanged(String filename, CacheStatus status);
}
