package com.dorvarel.alan_walker.best_song;

/**
 * Told on the main thread what TrackInfo.read found; null when the file has no tags.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
