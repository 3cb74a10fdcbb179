package com.dorvarel.alan_walker.best_song;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME from the app's private files and registers its map with
 * AudioCacheService.putCache. It answers LOADED, FILE_NOT_FOUND or ERROR, echoing the request's
 * extras (FILENAME and MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    static final String BROADCAST = "com.example.alan_walker.best_song.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null)
            return;
        String fileName = request.getStringExtra(FileDownloader.EXTRA + "FILENAME");
        try (InputStream in = new BufferedInputStream(openFileInput(fileName))) {
            AudioCacheService.putCache(fileName, AudioCacheMap.readFrom(in));
            FileDownloader.answer(this, BROADCAST + "LOADED", request);
        } catch (FileNotFoundException e) {
            FileDownloader.answer(this, BROADCAST + "FILE_NOT_FOUND", request);
        } catch (IOException e) {
            FileDownloader.answer(this, BROADCAST + "ERROR", request);
        }
    }
}
