/*
 * Checks AudioCacheMap's size limit. With room for two items, setting one item's flag makes the
 * other the least recently used, so adding a third item evicts it. The eviction deletes that
 * item's file, reports key and deletion to the listener, and leaves the touched item cached.
 */
package com.dorvarel.alan_walker.best_song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AudioCacheMapTest {

    /** The least recently used item drops out over the size: its file is deleted and told. */
    @Test
    public void overTheSizeTheLeastRecentlyUsedFileIsDeleted() throws Exception {
        List<String> removed = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, (key, path, deleted) -> removed.add(key + " " + deleted));
        File first = File.createTempFile("first", ".wav");
        File second = File.createTempFile("second", ".wav");
        map.setPath("first", first.getPath());
        map.setPath("second", second.getPath());
        // Setting the flag counts as a use of first, which leaves second as the eldest item when
        // third arrives.
        map.setFlag("first", true);

        map.setPath("third", "/nowhere/third.wav");
        assertEquals(List.of("second true"), removed);
        assertFalse(second.exists());
        assertTrue(first.exists());
        assertTrue(map.isCached("first"));
        assertFalse(map.containsItem("second"));
        first.delete();
    }
}
