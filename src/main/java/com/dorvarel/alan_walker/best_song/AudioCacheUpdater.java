package com.dorvarel.alan_walker.best_song;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which is
 * not the current one, and saves that file. It answers SAVED or ERROR with the request's extras, so
 * AUTOPLAY and AUTOPLAY_INTENT travel on. Like the saver, it goes to the foreground.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.example.alan_walker.best_song.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String BROADCAST = "com.example.alan_walker.best_song.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || !ACTION_SET_DOWNLOADED.equals(request.getAction()))
            return;
        String fileName = request.getStringExtra(FileDownloader.EXTRA + "AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra(FileDownloader.EXTRA + "KEY");
        try {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                try (InputStream in = new BufferedInputStream(openFileInput(fileName))) {
                    map = AudioCacheMap.readFrom(in);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            map.setPath(key, request.getStringExtra(FileDownloader.EXTRA + "PATH"));
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            try (OutputStream out = new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE))) {
                map.writeTo(out);
            }
            FileDownloader.answer(this, BROADCAST + "SAVED", request);
        } catch (IOException e) {
            FileDownloader.answer(this, BROADCAST + "ERROR", request);
        }
    }
}
