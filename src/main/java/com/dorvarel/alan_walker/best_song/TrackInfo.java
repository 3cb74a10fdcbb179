package com.dorvarel.alan_walker.best_song;

import android.media.MediaMetadataRetriever;
import android.os.Handler;

import java.io.IOException;

/**
 * The tags of a track's file.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads the tags of the file at path off the main thread and tells the listener through the
     * handler: null when the file has none, or can't be read. A missing tag reads as empty.
     */
    static void read(final String path, final TrackInfoListener listener, final Handler handler) {
        new Thread(() -> {
            TrackInfo info = null;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                if (artist != null || album != null || year != null)
                    info = new TrackInfo(artist != null ? artist : "", album != null ? album : "", year != null ? year : "");
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            final TrackInfo result = info;
            handler.post(() -> listener.onTrackInfo(result));
        }, "TrackInfo").start();
    }
}
