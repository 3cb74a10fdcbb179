package com.dorvarel.alan_walker.best_song;

/**
 * Marks a component that owns an audio cache. Nothing calls through it.
 */
public interface AudioCacheListener {
}
