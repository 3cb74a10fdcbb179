/*
 * Runs an Android service that tracks the download state of audio items in an in-memory cache map
 * tied to a named cache file. It does the heavy work by starting other services: FileDownloader,
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater. It learns their results through local
 * broadcasts caught by four inner receivers, which update the current map, send the service's own
 * AudioCache broadcasts and manage one shared foreground notification. The map for each cache file
 * sits in a static registry, so the loader and saver can work with it by file name. The name
 * fields (saving, loading, pending), the pending-download set and the active-download counter keep
 * at most one save and one load in step. They also decide when the foreground state may end.
 * onCreate must register the receivers before any result can arrive, and onDestroy unregisters
 * them, saves if dirty and detaches the map's listeners.
 */
package com.dorvarel.alan_walker.best_song;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Besides being started with actions in onStartCommand, the service can be bound, and callers then
 * use the public download, delete and item accessors directly on the current map.
 */
public class AudioCacheService extends Service implements AudioCacheListener {

   private NotificationManager notificationManager;
   private NotificationCompat.Builder notificationBuilder;
   /**
    * Keys of downloads this service is waiting on; null rather than empty once the last key is
    * removed, which is why every reader checks for null first.
    */
   private Set<String> pendingDownloads;
   /**
    * Empty means no cache file has been chosen yet; switchFile treats that case specially and
    * merges instead of saving.
    */
   private String currentFileName = "";
   /**
    * Name of the file a saver is running for; it blocks a second save of the same name and is
    * cleared by any saver result for that name.
    */
   private String savingFileName;
   /**
    * Name of the file a normal (non-merge) load is running for; cancel, not-found and error
    * results are only reported when they match it.
    */
   private String loadingFileName;
   /**
    * A file to load once the running save ends; the saver receiver starts it and clears it, and
    * startLoader clears it if it is loaded directly.
    */
   private String pendingFileName = "";
   private AudioCacheMap currentMap;
   /**
    * Static so registered maps outlive a single service instance; created lazily by putCache, so
    * getCache returns null until the first registration.
    */
   private static Map<String, AudioCacheMap> cacheMaps;
   private StatusListener externalListener;
   /**
    * Counts foreground starts not yet matched by a finish; onDownloadFinished clamps it at zero so
    * extra finish events cannot push it negative.
    */
   private int activeDownloads;
   /**
    * Wall-clock times in milliseconds; the cache counts as unsaved when the last change is later
    * than the last successful save, and both start at zero.
    */
   private long lastSaveTime, lastChangeTime;
   private AudioCacheSaverReceiver saverReceiver;
   private AudioCacheLoaderReceiver loaderReceiver;
   private AudioCacheUpdaterReceiver updaterReceiver;
   LocalBroadcastManager localBroadcastManager;
   private FileDownloaderReceiver downloaderReceiver;

   /**
    * Java runs field initializers before the constructor body, so mapListener is already set here;
    * the status listener is attached later in onCreate.
    */
   public AudioCacheService() {
      currentMap = new AudioCacheMap(defaultCacheSize(), mapListener);
   }

   static int defaultCacheSize() {
      return 1024;
   }

   /**
    * Every download calls this, so the same notification id is reused and only the counter tells
    * how many finishes are still expected before the foreground state may end.
    */
   private void startForegroundNotification(Notification notification) {
      activeDownloads++;
      startForeground(R.id.audio_download_notification, notification);
   }

   /**
    * Hands a finished download that belongs to another cache file to AudioCacheUpdater. It returns
    * quietly if any of the three strings is null or empty.
    */
   private void startUpdater(String fileName, String key, String path, Intent fromIntent) {
      if (fileName == null || fileName.isEmpty() || key == null || key.isEmpty() || path == null || path.isEmpty()) {
         return;
      }
      Intent intent = new Intent("com.example.alan_walker.best_song.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
      // Copying the downloader broadcast's extras first carries fields such as the autoplay flag
      // and pending intent along; the three puts below then override the file name, key and path.
      if (fromIntent != null) {
         intent.putExtras(fromIntent.getExtras());
      }
      intent.putExtra("com.example.alan_walker.best_song.extra.AUDIO_CACHE_FILENAME", fileName);
      intent.putExtra("com.example.alan_walker.best_song.extra.KEY", key);
      intent.putExtra("com.example.alan_walker.best_song.extra.PATH", path);
      // Started as a foreground service, so on Android O and later the updater must promote itself
      // to the foreground soon after starting.
      ContextCompat.startForegroundService(this, intent);
   }

   /**
    * A null map removes the entry for the name, and a null or empty name is ignored, so the
    * registry never holds an empty key.
    */
   public static void putCache(String fileName, AudioCacheMap cacheMap) {
      if (fileName == null || fileName.length() <= 0) {
         return;
      }
      if (cacheMaps == null)
         cacheMaps = new ConcurrentHashMap<>();
      if (cacheMaps == null)
         return;
      if (cacheMap != null) {
         cacheMaps.put(fileName, cacheMap);
      } else {
         cacheMaps.remove(fileName);
      }
   }

   /**
    * Returns null for a blank name, before any map was registered, or when nothing is registered
    * under the name.
    */
   public static AudioCacheMap getCache(String fileName) {
      if (fileName == null || fileName.length() <= 0 || cacheMaps == null)
         return null;

      return cacheMaps.get(fileName);
   }

   /**
    * Records in the "AudioCacheService" preferences that the named file should not be loaded for
    * merging again; loadForMerge reads the same "notfound_" key. apply() writes asynchronously.
    */
   private static void markNotFound(Context context, String fileName) {
      if (fileName == null || fileName.length() <= 0)
         return;

      SharedPreferences p = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (p == null)
         return;
      SharedPreferences.Editor e = p.edit();
      if (e == null)
         return;
      e.putBoolean("notfound_" + fileName, true);
      e.apply();
   }

   /**
    * Invoked by AudioCacheMap when it removes an item's file: success becomes a DELETED broadcast,
    * failure an ERROR broadcast with the localized message naming the path.
    */
   private AudioCacheMap.FileRemovalListener mapListener = new AudioCacheMap.FileRemovalListener() {
      public final void onFileRemoved(String key, String path, boolean deleted) {
         if (deleted) {
            broadcastDeleted(key, path);
         } else {
            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
         }
      }
   };

   /**
    * The saver intent carries only the file name, so the map has to be in the static registry
    * under that name before the saver starts. A second request for the name already being saved is
    * dropped.
    */
   private void startSaver(String filename, AudioCacheMap cacheMap) {
      if (filename == null || filename.length() <= 0 || cacheMap == null || filename.equals(savingFileName))
         return;
      Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);

      // Register the map under the file name before starting the saver.
      putCache(filename, cacheMap);
      intent.putExtra("com.example.alan_walker.best_song.extra.FILENAME", filename);
      // Set before the start so that a saver broadcast for this name is matched by
      // AudioCacheSaverReceiver, which clears it on SAVED, CANCELLED or ERROR.
      savingFileName = filename;
      ContextCompat.startForegroundService(AudioCacheService.this, intent);
   }

   /**
    * If the file has no registered map, it starts with a fresh map under its name, holding the
    * current map's statuses when merging, and a load is started. The map is replaced only when the
    * loader reports LOADED. A map that is already registered may have lost its listeners in an
    * earlier onDestroy, so they are attached again before it becomes current.
    */
   private void setCurrentFile(String fileName, boolean mergeLastCache) {
      AudioCacheMap cache = getCache(fileName);
      if (cache == null) {
         AudioCacheMap lastMap = currentMap;
         // The fresh map is registered at once so later lookups by this name find it while the
         // loader is still running.
         currentMap = new AudioCacheMap(defaultCacheSize(), mapListener);
         if (mergeLastCache && lastMap != null)
            currentMap.mergeFrom(lastMap);
         // The constructor only supplies the removal listener; without this line the new map's
         // status changes would not mark the cache dirty or be broadcast.
         currentMap.statusListener = statusListener;
         putCache(fileName, currentMap);
         startLoader(fileName);
      } else {
         cache.mapListener = mapListener;
         cache.statusListener = statusListener;
         if (mergeLastCache) {
            if (currentMap != null) {
               // Have this cached map inherit any status indicators from
               // our current map.
               if (cache != currentMap)
                  cache.mergeFrom(currentMap);
            }
         }
         currentMap = cache;
      }
      // Set last, after the map swap, so receivers comparing broadcast file names with
      // currentFileName see the new name together with the new map.
      currentFileName = fileName;

   }

   /**
    * Folds a cache file loaded for merging into the current cache. It returns false for a blank
    * name, the current name, or a name with no registered map. Example: current file "a", merged
    * file "b" with map B registered: B absorbs the current statuses and becomes current, "a" now
    * maps to B, the "b" file is deleted in the background, "b" is marked not found and its
    * registry entry removed.
    */
   private boolean mergeAndDelete(String fileName) {
      if (fileName == null || fileName.length() <= 0 || fileName.equals(currentFileName))
         return false;
      AudioCacheMap cache = getCache(fileName);
      if (cache == null)
         return false;

      if (cache != null) {
         // The merged map may have come from the loader without this service's listeners, so both
         // are attached before it becomes current.
         cache.mapListener = mapListener;
         cache.statusListener = statusListener;
         if (cache != currentMap) {
            if (currentMap != null) {
               cache.mergeFrom(currentMap);
            }
         }
         currentMap = cache;
         // Re-registering under the current name makes later saves of currentFileName write the
         // merged contents.
         putCache(currentFileName, currentMap);
      }

      File cacheFile = getFileStreamPath(fileName);
      String p = cacheFile.getAbsolutePath();
      if (cacheFile.exists()) {
         // The delete result is ignored; the not-found mark below keeps this file from being
         // merged again even if the delete failed.
         new DeleteFileTask(new DeleteFileTask.DeleteFileCallback() {
            public void onResult(boolean result) {}
         }).execute(p);
      }
      markNotFound(this, fileName);
      if (fileName != null && fileName.length() > 0 && cacheMaps != null)
         cacheMaps.remove(fileName);
      return true;
   }

   /**
    * Turns FileDownloader broadcasts into map updates and AudioCache broadcasts. A broadcast
    * counts only if it names the current cache file or the key is already in the current map.
    */
   public class FileDownloaderReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         String fileName = intent.getStringExtra("com.example.alan_walker.best_song.extra.AUDIO_CACHE_FILENAME");
         // The downloader echoes the cache file name the job was started with, so a job started
         // before a switchFile no longer counts as current.
         boolean isCurrent = (fileName != null && fileName.equals(currentFileName));

         if ("com.example.alan_walker.best_song.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String key = intent.getStringExtra("com.example.alan_walker.best_song.extra.FROM_URI");
            if (key != null && key.length() > 0 && (isCurrent || currentMap.containsItem(key))) {
               String path = intent.getStringExtra("com.example.alan_walker.best_song.extra.TO_PATH");
               currentMap.setStatus(key, CacheItem.Status.DOWNLOADING);
               // Adding the key here also covers jobs started elsewhere, so their later
               // DOWNLOADED, CANCELLED or ERROR releases the foreground state.
               addPendingDownload(key);
               broadcastDownloading(key, path);
            }
         }
         if ("com.example.alan_walker.best_song.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String key = intent.getStringExtra("com.example.alan_walker.best_song.extra.FROM_URI");
            if (key != null && key.length() > 0) {
               if (isCurrent || currentMap.containsItem(key)) {
                  String path = intent.getStringExtra("com.example.alan_walker.best_song.extra.TO_PATH");
                  currentMap.setFlag(key, true);
                  currentMap.setStatus(key, CacheItem.Status.DOWNLOADED);

                  // Autoplay is fired only after the map marks the item downloaded; a pending
                  // intent that was already cancelled is ignored.
                  if (intent.getBooleanExtra("com.example.alan_walker.best_song.extra.AUTOPLAY", false)) {
                     PendingIntent pi = intent.getParcelableExtra("com.example.alan_walker.best_song.extra.AUTOPLAY_INTENT");
                     if (pi != null) {
                        try {
                           pi.send();
                        } catch (PendingIntent.CanceledException e) {}
                     }
                  }

                  // Only a current or pending download releases the foreground notification.
                  boolean wasInvolved = isCurrent || isPending(key);
                  removePendingDownload(key);
                  broadcastDownloaded(key, path);
                  if (wasInvolved)
                     onDownloadFinished();

               }
               // A download started for another cache file is handed to the updater even when the
               // current map also knows the key, so that file's own cache records it too.
               if (!isCurrent) {
                  String path = intent.getStringExtra("com.example.alan_walker.best_song.extra.TO_PATH");
                  startUpdater(fileName, key, path, intent);
               }
            }
         } else if ("com.example.alan_walker.best_song.FileDownloader.broadcast.PROGRESS".equals(action)) {
            String key = intent.getStringExtra("com.example.alan_walker.best_song.extra.FROM_URI");
            if (key != null && key.length() > 0 && (isCurrent || currentMap.containsItem(key))) {
               // Missing byte counts default to zero. The notification is only re-posted under the
               // foreground id, not restarted, so activeDownloads is unchanged.
               long progress = intent.getLongExtra("com.example.alan_walker.best_song.extra.PROGRESS_BYTES", 0l);
               long total = intent.getLongExtra("com.example.alan_walker.best_song.extra.TOTAL_BYTES", 0l);
               String path = intent.getStringExtra("com.example.alan_walker.best_song.extra.TO_PATH");
               // Shows just the last path segment, e.g. "/data/music/song.mp3" becomes "song.mp3".
               String fn = (path != null ? getFileName(path) : "");
               Notification n = getNotificationBuilder().setContentText(fn).setProgress((int)total, (int)progress, false).build();
               notificationManager.notify(R.id.audio_download_notification, n);
            }
         } else if ("com.example.alan_walker.best_song.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String key = intent.getStringExtra("com.example.alan_walker.best_song.extra.FROM_URI");
            if (key != null && key.length() > 0 && (isCurrent || currentMap.containsItem(key))) {
               // The status change is recorded even for downloads this service was not waiting on;
               // only current or pending ones end a foreground start.
               currentMap.setStatus(key, CacheItem.Status.CANCELLED);
               if (isCurrent || isPending(key)) {
                  removePendingDownload(key);
                  onDownloadFinished();
               }
            }
         } else if ("com.example.alan_walker.best_song.FileDownloader.broadcast.ERROR".equals(action)) {
            String key = intent.getStringExtra("com.example.alan_walker.best_song.extra.FROM_URI");
            if (key != null && key.length() > 0 && (isCurrent || currentMap.containsItem(key))) {
               currentMap.setStatus(key, CacheItem.Status.ERROR);
               String msg = intent.getStringExtra("com.example.alan_walker.best_song.extra.ERROR_MESSAGE");
               // A message from the downloader is forwarded with the key; without one the generic
               // error broadcast goes out with an empty FILE extra.
               if (msg != null && msg.length() > 0) {
                  Intent errorIntent = new Intent();
                  errorIntent.setAction("com.example.alan_walker.best_song.AudioCache.broadcast.ERROR");
                  errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  errorIntent.putExtra("com.example.alan_walker.best_song.extra.ERROR_MESSAGE", msg);
                  errorIntent.putExtra("com.example.alan_walker.best_song.extra.FILE", key);
                  localBroadcastManager.sendBroadcast(errorIntent);
               } else {
                  broadcastError();
               }
               if (isCurrent || isPending(key)) {
                  removePendingDownload(key);
                  onDownloadFinished();
               }
            }
         }
      }
   }

   /**
    * Handles the results of AudioCacheUpdater jobs started for downloads belonging to other cache
    * files. Only keys still pending end a foreground start, so a finish counted earlier by
    * FileDownloaderReceiver is not counted twice.
    */
   public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("com.example.alan_walker.best_song.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
            String key = intent.getStringExtra("com.example.alan_walker.best_song.extra.KEY");
            if (key != null && key.length() > 0) {
               String p = intent.getStringExtra("com.example.alan_walker.best_song.extra.PATH");
               if (intent.getBooleanExtra("com.example.alan_walker.best_song.extra.AUTOPLAY", false)) {
                  PendingIntent pi = intent.getParcelableExtra("com.example.alan_walker.best_song.extra.AUTOPLAY_INTENT");
                  if (pi != null) {
                     try {
                        pi.send();
                     } catch (PendingIntent.CanceledException e) {}
                  }
               }
               // DOWNLOADED is broadcast in both branches; the pending check only decides whether
               // the foreground counter is released.
               if (AudioCacheService.this.isPending(key)) {
                  removePendingDownload(key);
                  broadcastDownloaded(key, p);
                  onDownloadFinished();
               } else {
                  broadcastDownloaded(key, p);
               }
            }
         } else if ("com.example.alan_walker.best_song.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
            String key = intent.getStringExtra("com.example.alan_walker.best_song.extra.KEY");
            if (key != null && key.length() > 0) {
               if (AudioCacheService.this.isPending(key)) {
                  removePendingDownload(key);
                  onDownloadFinished();
               }
            }
         } else if ("com.example.alan_walker.best_song.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
            String key = intent.getStringExtra("com.example.alan_walker.best_song.extra.KEY");
            if (key != null && key.length() > 0) {
               if (AudioCacheService.this.isPending(key)) {
                  removePendingDownload(key);
                  onDownloadFinished();
               }
            }
         }
      }
   }

   /**
    * Handles loader results. Merge loads, flagged with MERGE_AND_DELETE, go through
    * mergeAndDelete; normal loads are applied only while their file is still current, so a load
    * finishing after a switch to another file is dropped.
    */
   public class AudioCacheLoaderReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("com.example.alan_walker.best_song.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String filename = intent.getStringExtra("com.example.alan_walker.best_song.extra.FILENAME");
            if (filename != null && filename.length() > 0) {
               if (intent.getBooleanExtra("com.example.alan_walker.best_song.extra.MERGE_AND_DELETE", false)) {
                  if (mergeAndDelete(filename)) {
                     // Stamping the change time makes the merged map dirty, so the next saveCache
                     // writes it back under the current file name.
                     lastChangeTime = System.currentTimeMillis();
                     broadcastLoaded(filename);
                  }
               } else if (filename.equals(currentFileName)) {
                  // If the loader registered a different map under this name, setCurrentFile
                  // merges the current statuses into that map and makes it current; if it is the
                  // same map, nothing is merged.
                  setCurrentFile(filename, true);
                  if (filename.equals(pendingFileName)) {
                     pendingFileName = "";
                  }

                  lastChangeTime = System.currentTimeMillis();
                  broadcastLoaded(filename);
                  // LOADED is not matched against loadingFileName, but clearing it here lets the
                  // same file be loaded again.
                  loadingFileName = "";
               }
            }
         } else if ("com.example.alan_walker.best_song.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String filename = intent.getStringExtra("com.example.alan_walker.best_song.extra.FILENAME");
            if (filename != null && filename.equals(loadingFileName)) {
               broadcastCancelled(filename);
               loadingFileName = "";
            }
         } else if ("com.example.alan_walker.best_song.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
            String filename = intent.getStringExtra("com.example.alan_walker.best_song.extra.FILENAME");
            boolean mergeAndDelete = intent.getBooleanExtra("com.example.alan_walker.best_song.extra.MERGE_AND_DELETE", false);
            if (mergeAndDelete) {
               // A missing merge file is marked so loadForMerge will not ask for it again; no
               // error is broadcast for merge loads.
               markNotFound(AudioCacheService.this, filename);
            } else {
               if (filename != null && filename.equals(loadingFileName)) {
                  broadcastError();
                  loadingFileName = "";
               }
            }
         } else if ("com.example.alan_walker.best_song.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra("com.example.alan_walker.best_song.extra.FILENAME");
            boolean mergeAndDelete = intent.getBooleanExtra("com.example.alan_walker.best_song.extra.MERGE_AND_DELETE", false);
            if (mergeAndDelete) {
               // Errors while loading for a merge are not reported.
            } else {
               if (filename != null && filename.equals(loadingFileName)) {
                  broadcastError();
                  loadingFileName = "";
               }
            }
         }
      }
   }

   /**
    * Handles saver results only for the name in savingFileName. Every outcome clears it and starts
    * any load that was waiting for the save to end.
    */
   public class AudioCacheSaverReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("com.example.alan_walker.best_song.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String fileName = intent.getStringExtra("com.example.alan_walker.best_song.extra.FILENAME");
            if (fileName != null && fileName.equals(savingFileName)) {
               // Only a successful save moves lastSaveTime, so after a cancel or error the cache
               // stays dirty and the next saveCache retries.
               lastSaveTime = System.currentTimeMillis();
               broadcastSaved(fileName);
               savingFileName = "";
               if (pendingFileName != null && pendingFileName.length() > 0) {
                  startLoader(pendingFileName);
                  pendingFileName = "";
               }
            }
         } else if ("com.example.alan_walker.best_song.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String fileName = intent.getStringExtra("com.example.alan_walker.best_song.extra.FILENAME");
            if (fileName != null && fileName.equals(savingFileName)) {
               broadcastCancelled(fileName);
               savingFileName = "";
               if (pendingFileName != null && pendingFileName.length() > 0) {
                  startLoader(pendingFileName);
                  pendingFileName = "";
               }
            }
         } else if ("com.example.alan_walker.best_song.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String fileName = intent.getStringExtra("com.example.alan_walker.best_song.extra.FILENAME");
            if (fileName != null && fileName.equals(savingFileName)) {
               broadcastError();
               savingFileName = "";
               if (pendingFileName != null && pendingFileName.length() > 0) {
                  startLoader(pendingFileName);
                  pendingFileName = "";
               }
            }
         }
      }
   }

   /**
    * Example: a change at 2000 after a save at 1000 is dirty; two equal times, including both
    * still zero, are not.
    */
   private boolean isDirty() {
      return (lastChangeTime > lastSaveTime);
   }

   /**
    * Saves only the current map under the current name, and only when dirty; onDownloadFinished
    * and onDestroy use this.
    */
   private void saveCache() {
      if (isDirty()) {
         startSaver(currentFileName, currentMap);
      }
   }

   /**
    * Saves the current map under the given name whatever the dirty state; switchFile and
    * SAVE_CACHE use it.
    */
   private void saveCacheFor(String fileName) {
      startSaver(fileName, currentMap);
   }

   /**
    * Built once and shared, so settings such as content text carry over between uses; download
    * resets the text to empty before each start. The "audio_cache" channel is created in onCreate
    * on Android O and later.
    */
   private NotificationCompat.Builder getNotificationBuilder() {
      if (notificationBuilder == null) {
         notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
            .setContentTitle(getString(R.string.status_downloading))
            .setCategory(Notification.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setTicker("")
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setShowWhen(false)
            ;
      }
      return notificationBuilder;
   }

   /**
    * Attached to the current map. Each status change it reports marks the cache dirty, goes out as
    * a STATUS_CHANGE broadcast and is passed on to externalListener if one is set.
    */
   private StatusListener statusListener = new StatusListener() {
         public final void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (externalListener != null)
               externalListener.onStatusChanged(key, status);
         }
   };

   /**
    * Returns true when the key is already pending, already cached with its file present (status
    * READY, ALREADY_IN_CACHE broadcast), or a new job was started. It returns false for a missing
    * map, a blank key or no network. The do/while(false) block lets each failed check break to the
    * single false return.
    */
   public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

      if (isPending(key))
         return true;

      do {
         // Any null or zero-length external item can't be cached.
         if (currentMap == null || key == null || key.length() <= 0)
            break;

         // If we are not overwriting, check to see if we've cached it already.
         // We'll check the cache and if we find it and if it still exists,
         // we've got it cached.
         if (!overwrite) {
            if (currentMap.isCached(key)) {
               String p = currentMap.getPath(key);
               // A cached entry whose file has gone is downloaded again instead of being reported
               // as present.
               File f = new File(p);
               if (f.exists()) {
                  currentMap.setStatus(key, CacheItem.Status.READY);
                  broadcastAlreadyInCache(key, p);
                  return true;
               }
            }
         }

         // NetworkUtil gets its context in onCreate, so this check relies on the service having
         // been created.
         if (!NetworkUtil.isConnected())
            break;

         // Select the path to which we're going to download and record it
         // for the key, setting the status to QUEUED.
         currentMap.setStatus(key, CacheItem.Status.QUEUED);
         // The cache directory may not exist yet; mkdirs does nothing if it does.
         new File(currentMap.getDirectory()).mkdirs();
         String p = currentMap.createTempPath(key);
         currentMap.setPath(key, p);

         // Start the file downloader service.
         Notification n = getNotificationBuilder().setContentText("").build();
         // Foreground starts before the downloader is started, raising activeDownloads; the
         // matching finish comes from a DOWNLOADED, CANCELLED or ERROR broadcast.
         startForegroundNotification(n);
         Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
         intent.putExtra("com.example.alan_walker.best_song.extra.FROM_URI", key);
         intent.putExtra("com.example.alan_walker.best_song.extra.TO_PATH", currentMap.getPath(key));
         // We accept any audio content type.
         intent.putExtra("com.example.alan_walker.best_song.extra.ACCEPT_HEADER", "audio/*");
         intent.putExtra("com.example.alan_walker.best_song.extra.AUTOPLAY", autoplay);
         // Tagging the job with the current file name lets FileDownloaderReceiver tell later
         // whether its result still belongs to the current cache.
         intent.putExtra("com.example.alan_walker.best_song.extra.AUDIO_CACHE_FILENAME", currentFileName);
         intent.putExtra("com.example.alan_walker.best_song.extra.TIMESTAMP", System.currentTimeMillis());
         if (autoplayIntent != null)
            intent.putExtra("com.example.alan_walker.best_song.extra.AUTOPLAY_INTENT", autoplayIntent);
         // The overwrite argument only skips the cache check above; the downloader itself always
         // receives false.
         intent.putExtra("com.example.alan_walker.best_song.extra.OVERWRITE", false);
         ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
         unacceptableMimeTypes.add("text/html");
         intent.putStringArrayListExtra("com.example.alan_walker.best_song.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
         startService(intent);

         // Showing that we have started.
         addPendingDownload(key);

         return true;
      } while (false);
      return false ;
   }

   /**
    * Plain download: cache check on, no autoplay.
    */
   public final boolean downloadItem(String key) {
      return download(key, false, false, null);
   }

   /**
    * Sends a CANCEL for the key to FileDownloader, but only for items queued or downloading in the
    * current map. Status and foreground bookkeeping change only when a CANCELLED broadcast comes
    * back.
    */
   public final void cancelDownload(String key) {
      do {
         // Any null or zero-length external item can't possibly be cancelled.
         if (currentMap == null || key == null || key.length() <= 0)
            break;

         // An item that is not queued or downloading need not be cancelled.
         CacheItem.Status status = currentMap.getStatus(key);
         if (status != CacheItem.Status.QUEUED && status != CacheItem.Status.DOWNLOADING)
            break;

         // OK, send a message to the FileDownloader to cancel the job.
         Intent intent = new Intent("com.example.alan_walker.best_song.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
         intent.putExtra("com.example.alan_walker.best_song.extra.FROM_URI", key);
         intent.putExtra("com.example.alan_walker.best_song.extra.TIMESTAMP", System.currentTimeMillis());
         intent.putExtra("com.example.alan_walker.best_song.extra.AUDIO_CACHE_FILENAME", currentFileName);
         startService(intent);
      } while (false);
   }

   /**
    * Returns false when there is no map, the key is blank or the item is not cached. Otherwise it
    * returns true at once, even though a real deletion finishes later in DeleteFileTask.
    */
   public final boolean deleteItem(final String key) {
      do {
         // Any null or zero-length external item can't be cached.
         if (currentMap == null || key == null || key.length() <= 0)
            break;

         if (!currentMap.isCached(key))
            break;

         final String path = currentMap.getPath(key);
         // A cached item with no path is left unchanged.
         if (path == null || path.length() <= 0)
            return true;
         File f = new File(path);
         // A file that is already gone is simply marked uncached and READY, with no DELETED
         // broadcast.
         if (!f.exists()) {
            currentMap.setFlag(key, false);
            currentMap.setStatus(key, CacheItem.Status.READY);
            return true;
         }
         new DeleteFileTask(new DeleteFileTask.DeleteFileCallback() {
            public void onResult(boolean result) {
               // The callback runs later, so it updates whatever map is current then, which may
               // differ after a file switch.
               if (result) {
                  currentMap.setFlag(key, false);
                  currentMap.setStatus(key, CacheItem.Status.READY);
                  broadcastDeleted(key, path);
               } else {
                  broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
               }
            }
         }).execute(path);
         return true;
      } while (false);
      return false ;
   }

   /**
    * The item setters and getters below go straight to the current map. With no map, which is the
    * case after onDestroy, setters do nothing and getters return an empty item, false or "".
    */
   public final void setItemStatus(String key, CacheItem.Status status) {
      if (currentMap != null)
         currentMap.setStatus(key, status);
   }

   public final void setItemFlag(String key, boolean value) {
      if (currentMap != null)
         currentMap.setFlag(key, value);
   }

   public final void setItemSize(String key, int value) {
      if (currentMap != null)
         currentMap.setSize(key, value);
   }

   public final void setItemSizeAndStatus(String key, int size, CacheItem.Status status) {
      if (currentMap != null)
         currentMap.setSizeAndStatus(key, size, status);
   }

   public final CacheItem getItem(String key) {
      if (currentMap != null)
         return currentMap.getItem(key);
      return CacheItem.empty();
   }

   public final boolean containsItem(String key) {
      if (currentMap != null)
         return currentMap.containsItem(key);
      return false;

   }

   public final boolean isItemCached(String key) {
      if (currentMap != null)
         return currentMap.isCached(key);
      return false;
   }

   public final String getCacheDirectory() {
      if (currentMap != null)
         return currentMap.getDirectory();
      return "";
   }

   public final String getItemPath(String key) {
      if (currentMap != null)
         return currentMap.getPath(key);
      return "";
   }

   public final String getItemKey(String path) {
      if (currentMap != null)
         return currentMap.getKey(path);
      return "";
   }

   /**
    * A null key is never pending; a null set stands for an empty one.
    */
   final boolean isPending(String key) {
      if (pendingDownloads == null || key == null)
         return false ;
      return pendingDownloads.contains(key);
   }

   /**
    * ArraySet keeps the small number of keys pending at one time in a compact array.
    */
   private void addPendingDownload(String key) {
      if (pendingDownloads == null)
         pendingDownloads = new ArraySet<>();
      pendingDownloads.add(key);
   }

   private void removePendingDownload(String key) {
      if (pendingDownloads != null) {
         pendingDownloads.remove(key);
         // Dropping the empty set lets it be recreated lazily and keeps isPending's null check the
         // only empty case.
         if (pendingDownloads.isEmpty())
            pendingDownloads = null;

      }
   }

   /**
    * Example: two downloads raise the counter to 2; the first finish leaves 1 and the notification
    * stays; the second reaches 0, saves if dirty and removes the notification.
    */
   private void onDownloadFinished() {
      activeDownloads--;
      if (activeDownloads <= 0) {
         activeDownloads = 0;
         saveCache();
         stopForeground(true);
      }
   }

   /**
    * Makes another cache file current. The name must be non-null, since its length is read first;
    * an empty name is ignored. If the map already exists it is used at once, otherwise a load
    * starts.
    */
   public final void switchFile(String filename) {
      do {
         if (filename.length() <= 0)
            break;
         if (currentMap != null) {
            // Nothing to do if the filename has not changed.
            if (filename.equals(currentFileName))
               break;

            // Without a current filename there is nothing to save; the
            // current map is merged into the new one instead.
            if (currentFileName == null || currentFileName.length() <= 0) {
               setCurrentFile(filename, true);
               break;
            }

            // Save the current cache before switching.
            putCache(currentFileName, currentMap);
            saveCacheFor(currentFileName);
         }

         // With no current map this runs directly, and the new file gets a fresh map or its
         // registered one without any merge.
         setCurrentFile(filename, false);
      } while (false);
   }

   /**
    * Asks the loader to read another cache file for merging into the current one. Files marked not
    * found and the current file are skipped. It does not set loadingFileName, so merge loads
    * neither block nor match normal loads; results arrive in AudioCacheLoaderReceiver with the
    * merge flag.
    */
   public final void loadForMerge(String filename) {
      if (filename.length() > 0) {
         boolean notfound = false;
         if (filename.length() > 0) {
            SharedPreferences p = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (p != null) {
               notfound = p.getBoolean("notfound_" + filename, false);
            }
         }
         if (!notfound && !filename.equals(currentFileName)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.example.alan_walker.best_song.extra.FILENAME", filename);
            intent.putExtra("com.example.alan_walker.best_song.extra.MERGE_AND_DELETE", true);
            startService(intent);
         }
      }
   }

   /**
    * Starts a normal load unless the name is blank or the same load is already running. Its result
    * is applied only while the name is still currentFileName.
    */
   final void startLoader(String filename) {
      if (filename == null || filename.length() <= 0 || filename.equals(loadingFileName))
         return;

      Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
      intent.putExtra("com.example.alan_walker.best_song.extra.FILENAME", filename);
      loadingFileName = filename;
      startService(intent);

      // If it was set to load now, then unset pending load.
      if (filename.equals(pendingFileName))
         pendingFileName = "";
   }

   /**
    * Sets up shared services before any download or broadcast. It creates the low-importance,
    * silent, lockscreen-hidden "audio_cache" channel on Android O and later. It makes sure a map
    * with the status listener exists. It registers each receiver only once and resets the saving
    * and loading names.
    */
   public void onCreate() {
      super.onCreate();
      localBroadcastManager = LocalBroadcastManager.getInstance(this);
      // download's connectivity check goes through NetworkUtil, which needs this application
      // context first.
      NetworkUtil.context = getApplicationContext();
      notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         NotificationChannel serverChannel = new NotificationChannel(
            "audio_cache",
            getString(R.string.audio_manager_notification_channel),
            NotificationManager.IMPORTANCE_LOW
            );
         serverChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
         serverChannel.setShowBadge(false);
         serverChannel.enableLights(false);
         serverChannel.enableVibration(false);
         notificationManager.createNotificationChannel(serverChannel);
      }
      // The map built in the constructor is kept; a null or EMPTY map is replaced with a fresh
      // one.
      if (currentMap == null || currentMap == AudioCacheMap.EMPTY)
         currentMap = new AudioCacheMap(defaultCacheSize(), mapListener);
      currentMap.statusListener = statusListener;
      IntentFilter filter ;
      if (downloaderReceiver == null) {
         filter = new IntentFilter("com.example.alan_walker.best_song.FileDownloader.broadcast.DOWNLOADED");
         filter.addAction("com.example.alan_walker.best_song.FileDownloader.broadcast.DOWNLOADING");
         filter.addAction("com.example.alan_walker.best_song.FileDownloader.broadcast.PROGRESS");
         filter.addAction("com.example.alan_walker.best_song.FileDownloader.broadcast.CANCELLED");
         filter.addAction("com.example.alan_walker.best_song.FileDownloader.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         downloaderReceiver = new FileDownloaderReceiver();
         if (downloaderReceiver != null) {
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
         }
      }
      if (saverReceiver == null) {
         filter = new IntentFilter("com.example.alan_walker.best_song.AudioCacheSaver.broadcast.SAVED");
         filter.addAction("com.example.alan_walker.best_song.AudioCacheSaver.broadcast.CANCELLED");
         filter.addAction("com.example.alan_walker.best_song.AudioCacheSaver.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         saverReceiver = new AudioCacheSaverReceiver();
         if (saverReceiver != null) {
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            savingFileName = "";
         }
      }
      if (loaderReceiver == null) {
         filter = new IntentFilter("com.example.alan_walker.best_song.AudioCacheLoader.broadcast.LOADED");
         filter.addAction("com.example.alan_walker.best_song.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
         filter.addAction("com.example.alan_walker.best_song.AudioCacheLoader.broadcast.CANCELLED");
         filter.addAction("com.example.alan_walker.best_song.AudioCacheLoader.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         loaderReceiver = new AudioCacheLoaderReceiver();
         if (loaderReceiver != null) {
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFileName = "";
         }
      }
      if (updaterReceiver == null) {
         filter = new IntentFilter("com.example.alan_walker.best_song.AudioCacheUpdater.broadcast.SAVED");
         filter.addAction("com.example.alan_walker.best_song.AudioCacheUpdater.broadcast.CANCELLED");
         filter.addAction("com.example.alan_walker.best_song.AudioCacheUpdater.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         updaterReceiver = new AudioCacheUpdaterReceiver();
         if (updaterReceiver != null) {
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
         }
      }
   }

   /**
    * Receivers are unregistered first, so the save started here runs without this instance hearing
    * its result. currentMap is read by saveCache, so it is cleared only afterwards.
    */
   public void onDestroy() {
      if (downloaderReceiver != null) {
         localBroadcastManager.unregisterReceiver(downloaderReceiver);
         downloaderReceiver = null;
      }
      if (saverReceiver != null) {
         localBroadcastManager.unregisterReceiver(saverReceiver);
         saverReceiver = null;
         savingFileName = "";
      }
      if (loaderReceiver != null) {
         localBroadcastManager.unregisterReceiver(loaderReceiver);
         loaderReceiver = null;
         loadingFileName = "";
      }
      if (updaterReceiver != null) {
         localBroadcastManager.unregisterReceiver(updaterReceiver);
         updaterReceiver = null;
      }

      saveCache();
      // The map may stay in the static registry after this instance dies, so its listeners are
      // detached; setCurrentFile attaches them again if the map becomes current later.
      if (currentMap != null) {
         currentMap.statusListener = null;
         currentMap.mapListener = null;
      }
      currentMap = null;
      super.onDestroy();
   }

   public void onTaskRemoved(Intent rootIntent) {
      super.onTaskRemoved(rootIntent);
   }

   /**
    * Returning true asks the platform to call onRebind when clients bind again.
    */
   public boolean onUnbind(Intent intent) {
      return true;
   }

   public void onLowMemory() {
      super.onLowMemory();
   }

   /**
    * Dispatches start commands by action and expects a non-null intent and action. START does
    * nothing beyond starting the service. SAVE_CACHE and LOAD_CACHE fall back to the current file
    * when no name is given, and SAVE_CACHE with ONLY_IF_CHANGED saves only a dirty cache. DOWNLOAD
    * and DELETE forward to the public methods. START_NOT_STICKY means the service is not restarted
    * if the process is killed.
    */
   public int onStartCommand(Intent intent, int flags, int startId) {
      String action = intent.getAction();
      if (action.equals("com.example.alan_walker.best_song.AudioCache.action.START")) {
      } else if (action.equals("com.example.alan_walker.best_song.AudioCache.action.SAVE_CACHE")) {
         String fileName = intent.getStringExtra("com.example.alan_walker.best_song.extra.FILENAME");
         if ((fileName == null || fileName.length() == 0) && (currentFileName != null && currentFileName.length() > 0))
            fileName = currentFileName;
         if (!intent.getBooleanExtra("com.example.alan_walker.best_song.extra.ONLY_IF_CHANGED", false) || isDirty())
            saveCacheFor(fileName);
      } else if (action.equals("com.example.alan_walker.best_song.AudioCache.action.LOAD_CACHE")) {
         String fileName = intent.getStringExtra("com.example.alan_walker.best_song.extra.FILENAME");
         if ((fileName == null || fileName.length() == 0) && (currentFileName != null && currentFileName.length() > 0))
            fileName = currentFileName;
         startLoader(fileName);
      } else if (action.equals("com.example.alan_walker.best_song.AudioCache.action.SET_ITEM")) {
         // Unused
      } else if (action.equals("com.example.alan_walker.best_song.AudioCache.action.DOWNLOAD")) {
         download(intent.getStringExtra("com.example.alan_walker.best_song.extra.FROM_URI"),
                  intent.getBooleanExtra("com.example.alan_walker.best_song.extra.OVERWRITE", false),
                  intent.getBooleanExtra("com.example.alan_walker.best_song.extra.AUTOPLAY", false),
                  intent.getParcelableExtra("com.example.alan_walker.best_song.extra.AUTOPLAY_INTENT"));
      } else if (action.equals("com.example.alan_walker.best_song.AudioCache.action.DELETE")) {
         deleteItem(intent.getStringExtra("com.example.alan_walker.best_song.extra.FROM_URI"));
      }
      return START_NOT_STICKY;
   }

   /**
    * All AudioCache broadcasts below go through the local broadcast manager with CATEGORY_DEFAULT,
    * matching the category the receivers' filters in this service also require.
    */
   final void broadcastLoaded(String filename) {
      Intent intent = new Intent();
      intent.setAction("com.example.alan_walker.best_song.AudioCache.broadcast.LOADED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.example.alan_walker.best_song.extra.FILENAME", filename);
      localBroadcastManager.sendBroadcast(intent);
   }

   final void broadcastCancelled(String fileName) {
      Intent intent = new Intent();
      intent.setAction("com.example.alan_walker.best_song.AudioCache.broadcast.CANCELLED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.example.alan_walker.best_song.extra.FILENAME", fileName);
      localBroadcastManager.sendBroadcast(intent);
   }

   void broadcastSaved(String filename) {
      Intent intent = new Intent();
      intent.setAction("com.example.alan_walker.best_song.AudioCache.broadcast.SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.example.alan_walker.best_song.extra.FILENAME", filename);
      localBroadcastManager.sendBroadcast(intent);
   }

   /**
    * The empty FILE extra tells receivers this error is not tied to an item, unlike
    * broadcastErrorMessage, which names the key.
    */
   final void broadcastError() {
      Intent intent = new Intent();
      intent.setAction("com.example.alan_walker.best_song.AudioCache.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.example.alan_walker.best_song.extra.FILE", "");
      localBroadcastManager.sendBroadcast(intent);
   }

   final void broadcastDownloaded(String key, String path) {
      Intent intent = new Intent();
      intent.setAction("com.example.alan_walker.best_song.AudioCache.broadcast.DOWNLOADED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.example.alan_walker.best_song.extra.FROM_URI", key);
      intent.putExtra("com.example.alan_walker.best_song.extra.TO_PATH", path);
      localBroadcastManager.sendBroadcast(intent);
   }

   void broadcastDownloading(String key, String path) {
      Intent intent = new Intent();
      intent.setAction("com.example.alan_walker.best_song.AudioCache.broadcast.DOWNLOADING");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.example.alan_walker.best_song.extra.FROM_URI", key);
      intent.putExtra("com.example.alan_walker.best_song.extra.TO_PATH", path);
      localBroadcastManager.sendBroadcast(intent);
   }

   private void broadcastAlreadyInCache(String key, String path) {
      Intent intent = new Intent();
      intent.setAction("com.example.alan_walker.best_song.AudioCache.broadcast.ALREADY_IN_CACHE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.example.alan_walker.best_song.extra.FROM_URI", key);
      intent.putExtra("com.example.alan_walker.best_song.extra.TO_PATH", path);
      localBroadcastManager.sendBroadcast(intent);
   }

   final void broadcastDeleted(String key, String path) {
      Intent intent = new Intent();
      intent.setAction("com.example.alan_walker.best_song.AudioCache.broadcast.DELETED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.example.alan_walker.best_song.extra.FROM_URI", key);
      intent.putExtra("com.example.alan_walker.best_song.extra.TO_PATH", path);
      localBroadcastManager.sendBroadcast(intent);
   }

   /**
    * The status goes out as its enum constant name, so receivers can turn it back with valueOf.
    */
   void broadcastStatusChange(String key, CacheItem.Status status) {
      Intent intent = new Intent();
      intent.setAction("com.example.alan_walker.best_song.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.example.alan_walker.best_song.extra.STATUS", status.name());
      intent.putExtra("com.example.alan_walker.best_song.extra.FILE", key);
      localBroadcastManager.sendBroadcast(intent);
   }

   final void broadcastErrorMessage(String key, String msg) {
      Intent intent = new Intent();
      intent.setAction("com.example.alan_walker.best_song.AudioCache.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.example.alan_walker.best_song.extra.ERROR_MESSAGE", msg);
      intent.putExtra("com.example.alan_walker.best_song.extra.FILE", key);
      localBroadcastManager.sendBroadcast(intent);
   }

   /**
    * Each bind gets a new binder wrapping this instance; callers then invoke the public methods
    * directly.
    */
   public IBinder onBind(Intent intent) {
      return new ServiceBinder<AudioCacheService>(this);
   }

   /**
    * Takes the text after the last '/' or, when there is none, after the last '\\'. For example
    * "/data/music/song.mp3" and "C:\\music\\song.mp3" both give "song.mp3", while "song.mp3" comes
    * back unchanged.
    */
   private static String getFileName(String p) {
      if (p == null)
         return "";
      int slash = p.lastIndexOf('/');
      if (slash < 0)
         slash = p.lastIndexOf('\\');
      if (slash >= 0)
         p = p.substring(slash + 1);
      return p;
   }

}
