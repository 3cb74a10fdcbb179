package com.dorvarel.alan_walker.best_song;

/**
 * What TrackLoader loaded for a track: the local path of its cached file.
 */
public class TrackData {
    public final String path;

    public TrackData(String path) {
        this.path = path;
    }
}
