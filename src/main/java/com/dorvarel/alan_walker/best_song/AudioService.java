/*
 * Plays one audio file at a time, given by a PLAY intent from createPlayIntent that carries a path
 * and a title. Each play releases any previous MediaPlayer and goes to the foreground. Its
 * notification shows the title and the title of the playlist last handed in through
 * onPlaylistLoaded or onPlaylistExpanded. The service stops itself when playback completes or
 * fails, and onDestroy releases the player and removes the notification.
 */
package com.dorvarel.alan_walker.best_song;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the cached file of the track the player hands it, in the foreground, with a notification
 * that names the track and the playlist it plays from.
 */
public class AudioService extends Service {
    static final String ACTION_PLAY = "com.dorvarel.alan_walker.best_song.AudioService.action.PLAY";
    static final String EXTRA_PATH = "com.dorvarel.alan_walker.best_song.AudioService.extra.PATH";
    static final String EXTRA_TITLE = "com.dorvarel.alan_walker.best_song.AudioService.extra.TITLE";
    private static final String CHANNEL = "audio_player";

    /**
     * The playlist the tracks are played from, handed over by the playlist manager's worker thread.
     */
    private static volatile Playlist playlist;

    /**
     * Null when nothing is playing. At most one player exists, because play releases the old one
     * first.
     */
    MediaPlayer player;

    static Intent createPlayIntent(Context context, AudioItem item, TrackData trackData) {
        return new Intent(ACTION_PLAY, null, context, AudioService.class)
                .putExtra(EXTRA_PATH, trackData.path)
                .putExtra(EXTRA_TITLE, item.title);
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist only from Android O on. The channel is made here, before any
        // startForeground uses it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any other intent is ignored. START_NOT_STICKY means the system doesn't restart the
        // service after killing it.
        if (intent != null && ACTION_PLAY.equals(intent.getAction()))
            play(intent.getStringExtra(EXTRA_PATH), intent.getStringExtra(EXTRA_TITLE));
        return START_NOT_STICKY;
    }

    private void play(String path, String title) {
        release();
        // The volatile field is read once, so the notification uses one consistent playlist.
        Playlist current = playlist;
        Notification notification = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(title)
                .setContentText(current != null ? current.title : "")
                .setOngoing(true)
                .build();
        // The service goes to the foreground before prepare, which blocks the main thread until
        // the file is ready.
        startForeground(R.id.audio_player_notification, notification);
        player = new MediaPlayer();
        // Stopping leads to onDestroy, which releases this player.
        player.setOnCompletionListener(mp -> stopSelf());
        try {
            player.setDataSource(path);
            player.prepare();
            player.start();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            stopSelf();
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        // Passing true also removes the playing notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service works only through start intents.
        return null;
    }
}
