/*
 * Drives the playlist manager service only through its intents, run by Host, and records its five
 * broadcasts in arrival order. Expanding builds a playlist's tracks from four resource arrays onto
 * the last playlist held statically, and can then save it to a file. Loading reads that file back
 * and reports loaded, or not loaded with NOT_FOUND, STALE or ERROR_LOADING. Errors and cancels are
 * reported through the ERROR broadcast and the status. Each test first clears the last playlist,
 * since it outlives a test's application.
 */
package com.dorvarel.alan_walker.best_song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * The playlist manager the app starts, driven through its intents.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Kept in the app's private files, where the load intent and the expand's save look for it.
     */
    private static final String FILE = "test_playlist.json";
    private Host host;
    private List<Intent> broadcasts;

    @Before
    public void setUp() {
        // A null last playlist means expanding has nothing to expand and loading has to read the
        // file.
        Audioplayer_1590037012_393626dce9_PlaylistManager.setLastPlaylist(null);
        host = new Host();
        broadcasts = host.record(Audioplayer_1590037012_393626dce9_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
                Audioplayer_1590037012_393626dce9_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
                Audioplayer_1590037012_393626dce9_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED,
                Audioplayer_1590037012_393626dce9_PlaylistManager.BROADCAST_PLAYLIST_SAVED,
                Audioplayer_1590037012_393626dce9_PlaylistManager.BROADCAST_ERROR);
    }

    private void run(Intent intent) throws Exception {
        // One idle after one intent lets only that intent's work run, so the broadcasts can be
        // checked in order.
        host.run(intent);
        host.idle();
    }

    private Intent intent(String action) {
        return new Intent(action, null, host.app, Audioplayer_1590037012_393626dce9_PlaylistManager.class);
    }

    /**
     * The four arrays supply file address, title, description and type of each track; the save
     * flag makes the expand write FILE when it ends.
     */
    private Intent expand(String filename) {
        return intent(Audioplayer_1590037012_393626dce9_PlaylistManager.ACTION_EXPAND)
                .putExtra(Audioplayer_1590037012_393626dce9_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(Audioplayer_1590037012_393626dce9_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(Audioplayer_1590037012_393626dce9_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(Audioplayer_1590037012_393626dce9_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(Audioplayer_1590037012_393626dce9_PlaylistManager.EXTRA_FILENAME, filename)
                .putExtra(Audioplayer_1590037012_393626dce9_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    private Intent load() {
        return Audioplayer_1590037012_393626dce9_PlaylistManager.createLoadIntent(host.app, FILE);
    }

    private List<String> actions() {
        String[] names = new String[broadcasts.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = broadcasts.get(i).getAction().substring(Audioplayer_1590037012_393626dce9_PlaylistManager.getPrefix().length());
        return Arrays.asList(names);
    }

    private Intent last() {
        return broadcasts.get(broadcasts.size() - 1);
    }

    private PlaylistStatus status() {
        return Audioplayer_1590037012_393626dce9_PlaylistManager.getStatus(host.app);
    }

    /** Expands the seed playlist from the arrays and saves it to FILE. */
    private void expandAndSave() throws Exception {
        // The seed has an id and a title but no tracks; the expand adds the three tracks from the
        // arrays.
        Playlist seed = new Playlist("songs", "Songs");
        Audioplayer_1590037012_393626dce9_PlaylistManager.setLastPlaylist(seed);
        run(expand(FILE));
    }

    @Test
    public void expandSavesAndTheSavedFileLoadsBack() throws Exception {
        expandAndSave();
        // Expanding broadcasts first, then saving, and the status after a save is SAVED.
        assertEquals(Arrays.asList("broadcast.PLAYLIST_EXPANDED", "broadcast.PLAYLIST_SAVED"), actions());
        assertEquals(PlaylistStatus.SAVED, status());

        // Cleared so the playlist found afterwards can only be the one the load read.
        Audioplayer_1590037012_393626dce9_PlaylistManager.setLastPlaylist(null);
        run(load());
        // Index 2 follows the expand and save broadcasts at 0 and 1.
        assertEquals("broadcast.PLAYLIST_LOADED", actions().get(2));
        assertEquals("songs", last().getStringExtra(Audioplayer_1590037012_393626dce9_PlaylistManager.EXTRA_PLAYLIST_ID));
        // A load from file leaves the status FRESH, not the SAVED of the expand.
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = Audioplayer_1590037012_393626dce9_PlaylistManager.getLastPlaylist();
        assertEquals("Songs", loaded.title);
        assertEquals(3, loaded.tracks.size());
        assertEquals("Daylight", loaded.tracks.get(1).title);
        assertEquals("http://127.0.0.1:8765/songs/nightfall.wav", loaded.tracks.get(2).filename);
        assertEquals("A falling tone, 1 s", loaded.tracks.get(2).description);
        assertEquals("audio/wav", loaded.tracks.get(0).type);
    }

    @Test
    public void loadOfAMissingFileIsNotFound() throws Exception {
        // Nothing has been saved in this test, so the file is absent and the load reports
        // NOT_FOUND.
        run(load());
        assertEquals(Arrays.asList("broadcast.PLAYLIST_NOT_LOADED"), actions());
        assertEquals("NOT_FOUND", last().getStringExtra(Audioplayer_1590037012_393626dce9_PlaylistManager.EXTRA_STATUS));
    }

    @Test
    public void aFileOlderThanTheMaxAgeIsStale() throws Exception {
        expandAndSave();
        // Sleeping 5 ms makes the file older than the 1 ms maximum age below, so the load reports
        // STALE and not LOADED.
        Thread.sleep(5);
        run(load().putExtra(Audioplayer_1590037012_393626dce9_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1L));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED", actions().get(2));
        assertEquals("STALE", last().getStringExtra(Audioplayer_1590037012_393626dce9_PlaylistManager.EXTRA_STATUS));
    }

    /** A file that is not a playlist fails the load without an exception: not loaded, ERROR_LOADING. */
    @Test
    public void aFileThatIsNotAPlaylistIsNotLoaded() throws Exception {
        // The file exists but its content does not read as a playlist.
        try (FileOutputStream out = host.app.openFileOutput(FILE, 0)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        run(load());
        assertEquals(Arrays.asList("broadcast.PLAYLIST_NOT_LOADED"), actions());
        assertEquals("ERROR_LOADING", last().getStringExtra(Audioplayer_1590037012_393626dce9_PlaylistManager.EXTRA_STATUS));
        // The failed load does not leave the manager marked as loading or expanding.
        assertFalse(Audioplayer_1590037012_393626dce9_PlaylistManager.isLoadingOrExpanding(host.app));
    }

    @Test
    public void expandWithoutAPlaylistIsAnError() throws Exception {
        // With no last playlist to expand, the manager broadcasts ERROR, sets ERROR_EXPANDING and
        // writes no file.
        run(expand(FILE));
        assertEquals(Arrays.asList("broadcast.ERROR"), actions());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertFalse(host.app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void saveWithoutAFilenameIsAnError() throws Exception {
        Audioplayer_1590037012_393626dce9_PlaylistManager.setLastPlaylist(new Playlist("songs", "Songs"));
        // A save intent without EXTRA_FILENAME fails with ERROR_SAVING.
        run(intent(Audioplayer_1590037012_393626dce9_PlaylistManager.ACTION_SAVE));
        assertEquals(Arrays.asList("broadcast.ERROR"), actions());
        assertEquals("ERROR_SAVING", last().getStringExtra(Audioplayer_1590037012_393626dce9_PlaylistManager.EXTRA_STATUS));
    }

    @Test
    public void cancelEndsALoadAsCancelled() throws Exception {
        expandAndSave();
        Audioplayer_1590037012_393626dce9_PlaylistManager.setLastPlaylist(null);
        // The cancel is run while nothing is in progress, yet the next load still ends cancelled:
        // ERROR, CANCELLED_LOADING, and no last playlist set.
        run(intent(Audioplayer_1590037012_393626dce9_PlaylistManager.ACTION_CANCEL));
        run(load());
        assertEquals("broadcast.ERROR", actions().get(2));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertEquals(null, Audioplayer_1590037012_393626dce9_PlaylistManager.getLastPlaylist());
    }
}
