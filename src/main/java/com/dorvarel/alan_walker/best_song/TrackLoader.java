/*
 * Each load registers its own local receiver for STATUS_CHANGE broadcasts, then asks the service
 * to download the item's file. The receiver ignores other files and in-between statuses. It
 * unregisters itself at the first ready, downloaded, error or cancelled status, so a load reports
 * once. If there is no service or the download can't start, the receiver is removed at once and
 * the listener gets code -3.
 */
package com.dorvarel.alan_walker.best_song;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Gets a track's file through the bound AudioCacheService, from the cache or by a download, and
 * reports it on the main thread. After each report it runs onReport, so its owner can show it.
 */
public class TrackLoader {

    public interface TrackLoadListener {
        void onTrackLoaded(TrackData trackData);

        /**
         * code -1 for an error, -3 when no download could start.
         */
        void onStatus(String message, int code);
    }

    static final String STATUS_CHANGE = "com.example.alan_walker.best_song.AudioCache.broadcast.STATUS_CHANGE";

    private final Context context;
    private final Runnable onReport;
    AudioCacheService service;

    public TrackLoader(Context context, Runnable onReport) {
        this.context = context;
        this.onReport = onReport;
    }

    public void load(final AudioItem item, final TrackLoadListener listener) {
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Broadcasts for other files leave the receiver registered for later ones.
                if (!item.filename.equals(intent.getStringExtra(FileDownloader.EXTRA + "FILE")))
                    return;
                String status = intent.getStringExtra(FileDownloader.EXTRA + "STATUS");
                if (CacheItem.Status.READY.name().equals(status) || CacheItem.Status.DOWNLOADED.name().equals(status)) {
                    // Unregistering before calling the listener keeps a repeated broadcast from
                    // reporting twice.
                    broadcastManager.unregisterReceiver(this);
                    listener.onTrackLoaded(new TrackData(service.getItemPath(item.filename)));
                } else if (CacheItem.Status.ERROR.name().equals(status) || CacheItem.Status.CANCELLED.name().equals(status)) {
                    broadcastManager.unregisterReceiver(this);
                    listener.onStatus(context.getString(R.string.unable_to_download, item.title), -1);
                } else {
                    // QUEUED, DOWNLOADING and any other statuses wait for a later broadcast and
                    // skip onReport.
                    return;
                }
                onReport.run();
            }
        };
        IntentFilter filter = new IntentFilter(STATUS_CHANGE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before downloadItem, so a status broadcast sent during that call already
        // finds this receiver.
        broadcastManager.registerReceiver(receiver, filter);
        if (service == null || !service.downloadItem(item.filename)) {
            broadcastManager.unregisterReceiver(receiver);
            listener.onStatus(context.getString(R.string.unable_to_start_download, item.title), -3);
            onReport.run();
        }
    }
}
