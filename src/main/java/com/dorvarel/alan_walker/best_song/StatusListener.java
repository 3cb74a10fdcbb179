package com.dorvarel.alan_walker.best_song;

/**
 * Told of every status an AudioCacheMap sets for a key.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
