package com.dorvarel.alan_walker.best_song;

/**
 * One entry of the audio cache: the key (the song's address), the local path, the size, whether
 * the file is cached, and the download status.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public final String key;
    public String path;
    public int size;
    public boolean flag;
    public Status status = Status.READY;

    public CacheItem(String key) {
        this.key = key;
    }

    CacheItem(CacheItem other) {
        this(other.key);
        path = other.path;
        size = other.size;
        flag = other.flag;
        status = other.status;
    }

    /**
     * A fresh item with no key, for callers that need an item where there is none.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
