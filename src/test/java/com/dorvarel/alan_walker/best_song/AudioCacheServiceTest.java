/*
 * Tests AudioCacheService as the player uses it, with Host running every service it starts and
 * waiting for their worker loopers. Each test begins with the statically held caches of its file
 * names cleared, broadcasts recorded and cache_a switched in. The tests then check downloading,
 * the already-cached answer, working offline, cancelling, an HTML answer, deleting, saving and
 * loading a cache file, merging an old file, and a download that finishes after a switch.
 */
package com.dorvarel.alan_walker.best_song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioCacheService bound as the player binds it, with the services it starts run by the host.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * actions() strips this prefix, so the assertions compare short names such as broadcast.SAVED.
     */
    private static final String PREFIX = "com.example.alan_walker.best_song.AudioCache.";
    private static final String SUNRISE = "http://127.0.0.1:8765/songs/sunrise.wav";
    private Host host;
    private AudioCacheService cache;
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        // start returns at once after its first call in the process, so every test can call it.
        SongServer.start();
        // putCache with null resets the entry held for each name, so a test does not start from a
        // map an earlier test left behind.
        for (String name : new String[] {"cache_a", "cache_b", "old_cache"})
            AudioCacheService.putCache(name, null);
        host = new Host();
        cache = host.bindCacheService();
        // Recording begins before the first switch, so the broadcasts the switch causes are kept
        // too.
        broadcasts = host.record(PREFIX + "broadcast.DOWNLOADED", PREFIX + "broadcast.ALREADY_IN_CACHE",
                PREFIX + "broadcast.DELETED", PREFIX + "broadcast.LOADED", PREFIX + "broadcast.SAVED");
        cache.switchFile("cache_a");
        // settle runs the services the switch started, until none starts another.
        host.settle();
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts)
            actions.add(intent.getAction().substring(PREFIX.length()));
        return actions;
    }

    /**
     * Reads the map as written to the app's private file, so a test can see what was saved apart
     * from the service's memory.
     */
    private AudioCacheMap readCacheFile(String name) throws IOException {
        try (FileInputStream in = host.app.openFileInput(name)) {
            return AudioCacheMap.readFrom(in);
        }
    }


    @Test
    public void aDownloadIsCachedAndSavedAndASecondOneIsAlreadyInCache() throws Exception {
        // true means the download was started; settle then runs it to the end.
        assertTrue(cache.downloadItem(SUNRISE));
        host.settle();
        String path = cache.getItemPath(SUNRISE);
        assertEquals(8044, new File(path).length());
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(SUNRISE).status);
        assertTrue(actions().contains("broadcast.DOWNLOADED"));
        // The DOWNLOADED broadcast carries the same path that getItemPath reports for the item.
        assertEquals(path, broadcasts.get(actions().indexOf("broadcast.DOWNLOADED")).getStringExtra("com.example.alan_walker.best_song.extra.TO_PATH"));
        assertTrue(shadowOf(cache).isForegroundStopped());
        // The download also saves the current cache file, so the item is cached on disk as well.
        assertTrue(readCacheFile("cache_a").isCached(SUNRISE));

        broadcasts.clear();
        // For an item already cached, the only broadcast is ALREADY_IN_CACHE and no service is
        // started.
        assertTrue(cache.downloadItem(SUNRISE));
        host.settle();
        assertEquals(List.of("broadcast.ALREADY_IN_CACHE"), actions());
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    /** An offline attempt must not hold the download notification or the save back. */
    @Test
    public void offlineNothingStartsAndTheNextDownloadStillEndsTheNotification() throws Exception {
        ConnectivityManager cm = (ConnectivityManager)host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, downloadItem returns false before starting any service.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(cache.downloadItem(SUNRISE));
        assertNull(shadowOf(host.app).getNextStartedService());

        // Restoring the network shows that the failed attempt left nothing pending: the next
        // download still ends the foreground notification and writes the file.
        shadowOf(cm).setActiveNetworkInfo(network);
        assertTrue(cache.downloadItem(SUNRISE));
        host.settle();
        assertTrue(cache.isItemCached(SUNRISE));
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertTrue(host.app.getFileStreamPath("cache_a").exists());
    }

    @Test
    public void aCancelledDownloadEndsCancelled() throws Exception {
        cache.downloadItem(SUNRISE);
        // The download intent is taken from the queue unrun, so the cancel can be run ahead of it.
        Intent download = shadowOf(host.app).getNextStartedService();
        cache.cancelDownload(SUNRISE);
        // Running the cancel first means the download meets a cancel already recorded for its
        // address and ends CANCELLED without caching.
        host.run(shadowOf(host.app).getNextStartedService());
        host.run(download);
        host.settle();
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(SUNRISE).status);
        assertFalse(cache.isItemCached(SUNRISE));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void anHtmlAnswerIsAnError() throws Exception {
        // The server answers this address with text/html, which ends the download as ERROR with no
        // file left at the item's path.
        String listing = "http://127.0.0.1:8765/songs/";
        assertTrue(cache.downloadItem(listing));
        host.settle();
        assertEquals(CacheItem.Status.ERROR, cache.getItem(listing).status);
        assertFalse(new File(cache.getItemPath(listing)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteItemRemovesTheFile() throws Exception {
        cache.downloadItem(SUNRISE);
        host.settle();
        File file = new File(cache.getItemPath(SUNRISE));
        assertTrue(cache.deleteItem(SUNRISE));
        // Waiting for the DELETED broadcast covers deletion done on a thread of the service's own,
        // which a single settle need not wait for.
        host.settleUntil(() -> actions().contains("broadcast.DELETED"));
        assertFalse(file.exists());
        assertFalse(cache.isItemCached(SUNRISE));
    }

    @Test
    public void aCacheFileRoundTripsThroughSaveSwitchAndLoad() throws Exception {
        cache.downloadItem(SUNRISE);
        host.settle();
        // The save is started by its action directly and answered with SAVED.
        host.run(new Intent(PREFIX + "action.SAVE_CACHE", null, host.app, AudioCacheService.class));
        host.settle();
        assertTrue(actions().contains("broadcast.SAVED"));

        cache.switchFile("cache_b");
        host.settle();
        assertFalse(cache.isItemCached(SUNRISE));

        // Clearing the held copy of cache_a makes the switch back read the file, which broadcasts
        // LOADED.
        AudioCacheService.putCache("cache_a", null);
        cache.switchFile("cache_a");
        host.settle();
        assertTrue(actions().contains("broadcast.LOADED"));
        assertTrue(cache.isItemCached(SUNRISE));

        broadcasts.clear();
        // LOAD_CACHE rereads the current file; the item saved earlier is still there.
        host.run(new Intent(PREFIX + "action.LOAD_CACHE", null, host.app, AudioCacheService.class));
        host.settle();
        assertEquals(List.of("broadcast.LOADED"), actions());
        assertTrue(cache.isItemCached(SUNRISE));
    }

    @Test
    public void aSwitchFromAnUnnamedFileKeepsTheStatusesHeldSoFar() {
        // Built without Host and never switched to a named file, so its statuses live only in
        // memory until the switch.
        AudioCacheService unnamed = Robolectric.buildService(AudioCacheService.class).create().get();
        unnamed.setItemFlag("song", true);
        unnamed.switchFile("cache_b");
        assertTrue(unnamed.isItemCached("song"));
    }

    @Test
    public void loadForMergeTakesTheOldFilesItemsAndDeletesIt() throws Exception {
        // Room for ten items and no removal listener; the map is only written out as the old file.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setPath("old_song", "/some/where.wav");
        old.setFlag("old_song", true);
        // Mode 0 is a private file in the app's storage, where loadForMerge looks for it.
        try (FileOutputStream out = host.app.openFileOutput("old_cache", 0)) {
            old.writeTo(out);
        }
        cache.loadForMerge("old_cache");
        // The merge ends by deleting the old file, so its absence marks the end of the work.
        host.settleUntil(() -> !host.app.getFileStreamPath("old_cache").exists());
        assertTrue(cache.isItemCached("old_song"));
        assertEquals("/some/where.wav", cache.getItemPath("old_song"));
        // The merge also drops the statically held map for the old name.
        assertNull(AudioCacheService.getCache("old_cache"));
    }

    @Test
    public void aDownloadForAnotherCacheFileGoesIntoThatFile() throws Exception {
        cache.downloadItem(SUNRISE);
        // The download is started while cache_a is current and run only after the switch to
        // cache_b.
        Intent download = shadowOf(host.app).getNextStartedService();
        cache.switchFile("cache_b");
        host.settle();
        host.run(download);
        host.settle();
        assertTrue(actions().contains("broadcast.DOWNLOADED"));
        // The finished download is recorded in cache_a, the file current when it began, and not in
        // the cache_b map now in use.
        assertFalse(cache.containsItem(SUNRISE));
        assertTrue(readCacheFile("cache_a").isCached(SUNRISE));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }
}
