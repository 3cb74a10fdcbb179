package com.dorvarel.alan_walker.best_song;

/**
 * One track of a playlist. The filename is the song's address, which is also its key in the audio
 * cache.
 */
public class AudioItem {
    public final String filename;
    public final String title;
    public final String description;
    public final String type;

    public AudioItem(String filename, String title, String description, String type) {
        this.filename = filename;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
