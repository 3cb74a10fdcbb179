package com.dorvarel.alan_walker.best_song;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache's items by key, at most size of them, the least recently used dropping out first. The
 * file of an item that drops out is deleted, and mapListener is told. Its methods are synchronized,
 * because the saver writes a map on its worker thread.
 */
public class AudioCacheMap {

    public interface FileRemovalListener {
        void onFileRemoved(String key, String path, boolean deleted);
    }

    /** A map that holds nothing: every item put into it drops out at once. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public FileRemovalListener mapListener;
    public StatusListener statusListener;
    private final int size;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(int size, FileRemovalListener mapListener) {
        this.size = size;
        this.mapListener = mapListener;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= AudioCacheMap.this.size)
                    return false;
                String path = eldest.getValue().path;
                if (path != null && path.length() > 0) {
                    File f = new File(path);
                    boolean deleted = !f.exists() || f.delete();
                    FileRemovalListener listener = AudioCacheMap.this.mapListener;
                    if (listener != null)
                        listener.onFileRemoved(eldest.getKey(), path, deleted);
                }
                return true;
            }
        };
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean containsItem(String key) {
        return items.containsKey(key);
    }

    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            item(key).status = status;
        }
        StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    /** READY for a key the map doesn't hold. */
    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.Status.READY;
    }

    public synchronized void setFlag(String key, boolean flag) {
        item(key).flag = flag;
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.flag;
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : null;
    }

    /** The key of the item stored at path, or null. */
    public synchronized String getKey(String path) {
        for (CacheItem item : items.values()) {
            if (path != null && path.equals(item.path))
                return item.key;
        }
        return null;
    }

    public synchronized void setSize(String key, int size) {
        item(key).size = size;
    }

    public void setSizeAndStatus(String key, int size, CacheItem.Status status) {
        setSize(key, size);
        setStatus(key, status);
    }

    /** A copy of the item, or CacheItem.empty() for a key the map doesn't hold. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    /**
     * The folder of the cached files: on Android java.io.tmpdir is the app's cache folder.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    /**
     * A new, unique path in the cache folder for the key, keeping the key's file extension.
     */
    public String createTempPath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return new File(getDirectory(), "audio_" + UUID.randomUUID() + (dot >= 0 ? name.substring(dot) : "")).getPath();
    }

    /**
     * Takes a copy of each of the other map's items, which are newer than this map's own.
     */
    public void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            synchronized (this) {
                for (CacheItem item : other.items.values())
                    items.put(item.key, new CacheItem(item));
            }
        }
    }

    public synchronized void writeTo(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(size);
        out.writeInt(items.size());
        for (CacheItem item : items.values()) {
            out.writeUTF(item.key);
            out.writeUTF(item.path != null ? item.path : "");
            out.writeInt(item.size);
            out.writeBoolean(item.flag);
            out.writeUTF(item.status.name());
        }
        out.flush();
    }

    public static AudioCacheMap readFrom(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        AudioCacheMap map = new AudioCacheMap(in.readInt(), null);
        for (int i = in.readInt(); i > 0; i--) {
            CacheItem item = new CacheItem(in.readUTF());
            String path = in.readUTF();
            item.path = path.length() > 0 ? path : null;
            item.size = in.readInt();
            item.flag = in.readBoolean();
            try {
                item.status = CacheItem.Status.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
            map.items.put(item.key, item);
        }
        return map;
    }
}
