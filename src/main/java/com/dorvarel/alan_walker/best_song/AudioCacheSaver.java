package com.dorvarel.alan_walker.best_song;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService.getCache holds for FILENAME to that file in the app's
 * private files, and answers SAVED or ERROR. It is started with startForegroundService, so it
 * goes to the foreground.
 */
public class AudioCacheSaver extends IntentService {
    static final String BROADCAST = "com.example.alan_walker.best_song.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the cache's foreground services, on AudioCacheService's channel.
     */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null)
            return;
        String fileName = request.getStringExtra(FileDownloader.EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        if (map == null) {
            FileDownloader.answer(this, BROADCAST + "ERROR", request);
            return;
        }
        try (OutputStream out = new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE))) {
            map.writeTo(out);
            FileDownloader.answer(this, BROADCAST + "SAVED", request);
        } catch (IOException e) {
            FileDownloader.answer(this, BROADCAST + "ERROR", request);
        }
    }
}
