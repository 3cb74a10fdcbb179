/*
 * Runs playlist jobs on an IntentService worker thread: LOAD reads a playlist file, EXPAND
 * rebuilds the current playlist with tracks from string-array resources and can then save it, and
 * SAVE writes the current playlist to a file. Each job moves a PlaylistStatus through setStatus,
 * which keeps it in memory and persists it to SharedPreferences so the static query methods can
 * read it from any context. Each job reports its outcome through local broadcasts. A loaded or
 * expanded playlist is kept in a static field shared with other callers. CANCEL is taken on the
 * main thread in onStartCommand, which flags and cancels the file or builder in use, and the
 * worker checks those marks after each load or build.
 */
package com.dorvarel.alan_walker.best_song;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioPlayerPlaylistManager
extends IntentService {
    /**
     * Shared by every instance and by callers through the static accessors; this service replaces
     * it only after a successful load or expand and leaves it as is on failure.
     */
    private static Playlist currentPlaylist;
    /**
     * The volatile fields are written by the worker thread and read or set by onStartCommand and
     * onDestroy on the main thread, so a cancel mark set there is seen by the job in flight.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Set in onCreate, which the service lifecycle runs before any onHandleIntent, so every
     * broadcast helper may use it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status; broadcastError and the not-loaded broadcast read it, so
     * setStatus must run before them.
     */
    private volatile PlaylistStatus status;
    /**
     * Set by a CANCEL intent; nothing in this class resets it, so later LOAD and EXPAND jobs of
     * this instance take their cancel paths.
     */
    private volatile boolean cancelled;

    /**
     * The name given to the superclass names the worker thread; the UNKNOWN status is held in
     * memory only and is not persisted until the first setStatus.
     */
    public AudioPlayerPlaylistManager() {
        super("Audioplayer_1590037008_4c65aa6074_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Returns null when the file is missing, unreadable, cancelled, reports an error, or is stale.
     * On cancel the status is left unchanged, so it stays LOADING; an error is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist;
        loading: {
            playlist = null;
            // A new PlaylistFile per load, stored in the field so onStartCommand and onDestroy can
            // set its cancel reason while load runs.
            this.playlistFile = new Playlist.PlaylistFile();
            if (this.playlistFile == null) break loading;
            try {
                // The clock is read before load, so the age counts from when loading began; e.g.
                // with the 86,400,000 ms default, now at 100,000,000 and a file timestamp of
                // 10,000,000, the age is 90,000,000 and the result is STALE.
                long now = System.currentTimeMillis();
                this.playlistFile.load(this, filename);
                if (this.playlistFile.isCancelled()) break loading;
                if (this.playlistFile.isFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    break loading;
                }
                // A timestamp later than now gives a negative age, which also counts as stale when
                // a maximum is set.
                long age = now - this.playlistFile.timestamp;
                // a maximum age of zero or less accepts a playlist of any age
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    this.setStatus(PlaylistStatus.STALE);
                    break loading;
                }
                playlist = this.playlistFile.getPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist here, before onHandleIntent checks for a
                // cancel, so it can be told of a playlist that is then reported as
                // CANCELLED_LOADING.
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Sends a maximum age of 0, so loads started through this helper accept a playlist of any age,
     * unlike an intent without the extra, which gets the 86,400,000 ms (24 hour) default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.example.alan_walker.best_song.Audioplayer_1590037008_4c65aa6074.PlaylistManager.action.LOAD", null, context, AudioPlayerPlaylistManager.class);
        intent.putExtra("com.example.alan_walker.best_song.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.example.alan_walker.best_song.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * A null playlist, a null or empty filename and an IOException from save all end in
     * ERROR_SAVING and an error broadcast; only success sends PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // The new PlaylistFile replaces the field, so a CANCEL now marks this save, while
            // onDestroy skips it because the status is SAVING.
            this.playlistFile = new Playlist.PlaylistFile(playlist);
            if (this.playlistFile == null) {
                return;
            }
            try {
                this.playlistFile.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.alan_walker.best_song.Audioplayer_1590037008_4c65aa6074.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.alan_walker.best_song.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The STATUS extra is the current status, so callers set the failure status first; a null
     * filename or id leaves that extra out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.example.alan_walker.best_song.Audioplayer_1590037008_4c65aa6074.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.alan_walker.best_song.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.example.alan_walker.best_song.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.example.alan_walker.best_song.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted value rather than the field, so it works without a service instance; a
     * missing key yields UNKNOWN. valueOf would throw on a name that is not a constant, but
     * saveStatus writes only constant names.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.example.alan_walker.best_song.Audioplayer_1590037008_4c65aa6074.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return AudioPlayerPlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = AudioPlayerPlaylistManager.getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = AudioPlayerPlaylistManager.getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Matches the action, broadcast and preference names used here, but not the extra keys, which
     * use a shorter prefix.
     */
    public static String getPackagePrefix() {
        return "com.example.alan_walker.best_song.Audioplayer_1590037008_4c65aa6074.PlaylistManager.";
    }

    /**
     * commit writes synchronously, so the status is stored before the job moves on and the static
     * getters see it; its boolean result is ignored.
     */
    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.example.alan_walker.best_song.Audioplayer_1590037008_4c65aa6074.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Keeps the field and the stored value in step; after construction every status change in this
     * class goes through here.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        this.saveStatus("STATUS", playlistStatus);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        AudioPlayerPlaylistManager.currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A file job gets a cancel reason only when no save is in progress, so a running save is
        // left to go on; a builder is cancelled whenever it is pending or running.
        if (this.status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.isPending() || this.playlistFile.isRunning())) {
            this.playlistFile.cancelReason = Playlist.PlaylistFile.FileCancelReason.CANCELLED;
        }
        if (this.playlistBuilder != null && (this.playlistBuilder.isPending() || this.playlistBuilder.isRunning())) {
            this.playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.example.alan_walker.best_song.Audioplayer_1590037008_4c65aa6074.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.example.alan_walker.best_song.PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent.getLongExtra("com.example.alan_walker.best_song.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                // Checked after loading: a cancel mark set meanwhile from onStartCommand turns
                // even a loaded playlist into CANCELLED_LOADING, with no PLAYLIST_LOADED
                // broadcast.
                if (this.cancelled || this.playlistFile != null && this.playlistFile.isCancelled() || this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.example.alan_walker.best_song.Audioplayer_1590037008_4c65aa6074.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast, so receivers of PLAYLIST_LOADED can fetch the
                        // playlist with getCurrentPlaylist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra("com.example.alan_walker.best_song.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("com.example.alan_walker.best_song.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                        return;
                    }
                    return;
                }
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.example.alan_walker.best_song.Audioplayer_1590037008_4c65aa6074.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status is NOT_FOUND, STALE or ERROR_LOADING here.
                notLoadedIntent.putExtra("com.example.alan_walker.best_song.PlaylistManager.extra.STATUS", this.status.name());
                notLoadedIntent.putExtra("com.example.alan_walker.best_song.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(notLoadedIntent);
                return;
            }
            if ("com.example.alan_walker.best_song.Audioplayer_1590037008_4c65aa6074.PlaylistManager.action.EXPAND".equals(action)) {
                Playlist playlist;
                String playlistId;
                String filename;
                boolean saveAfterExpanding;
                // Expansion needs a current playlist, such as one set by an earlier LOAD; without
                // one it fails with ERROR_EXPANDING and no filename or id.
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist current = currentPlaylist;
                if (current != null) {
                    playlistId = current.id;
                    // Each resource id defaults to 0, which is not a valid resource, so
                    // getStringArray would throw Resources.NotFoundException; callers must supply
                    // all four.
                    int filesResId = intent.getIntExtra("com.example.alan_walker.best_song.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.example.alan_walker.best_song.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.example.alan_walker.best_song.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.example.alan_walker.best_song.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.example.alan_walker.best_song.PlaylistManager.extra.FILENAME");
                    // Only an empty string turns saving off; a missing filename still reads the
                    // flag, and savePlaylist then ends in ERROR_SAVING.
                    boolean emptyFilename = "".equals(filename);
                    saveAfterExpanding = false;
                    if (!emptyFilename) {
                        saveAfterExpanding = intent.getBooleanExtra("com.example.alan_walker.best_song.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, current.id);
                        playlist = null;
                    } else if (current != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // Stored in the field before building so a CANCEL can call cancel on
                            // it while the build runs.
                            this.playlistBuilder = new Playlist.PlaylistBuilder(current.id, current.title);
                            if (this.playlistBuilder != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Extras, metadata, settings and attributes are carried over from
                                // the current playlist; only the tracks come from resources.
                                this.playlistBuilder.settings = current.settings;
                                this.playlistBuilder.extras = current.extras;
                                this.playlistBuilder.metadata = current.metadata;
                                this.playlistBuilder.attributes = current.attributes;
                                playlist = this.playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                // A cancelled builder wins over a built playlist, so no EXPANDED status or
                // broadcast follows a cancel during the build.
                if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService hears of the playlist before currentPlaylist changes and before
                    // the broadcast goes out.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.example.alan_walker.best_song.Audioplayer_1590037008_4c65aa6074.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        expandedIntent.putExtra("com.example.alan_walker.best_song.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // savePlaylist moves the status on from EXPANDED to SAVING, then SAVED or
                    // ERROR_SAVING, and sends its own broadcast.
                    if (saveAfterExpanding) {
                        this.savePlaylist(playlist, filename);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
                return;
            }
            if ("com.example.alan_walker.best_song.Audioplayer_1590037008_4c65aa6074.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds; if nothing has set it, savePlaylist
                // reports ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(currentPlaylist, intent.getStringExtra("com.example.alan_walker.best_song.PlaylistManager.extra.FILENAME"));
                return;
            }
            // The CANCEL intent still reaches this queue after onStartCommand and does nothing
            // here.
            if ("com.example.alan_walker.best_song.Audioplayer_1590037008_4c65aa6074.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while the worker may be busy, so CANCEL takes effect now instead
        // of waiting in the queue behind the job it should stop.
        if (intent != null && "com.example.alan_walker.best_song.Audioplayer_1590037008_4c65aa6074.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistFile != null) {
                this.playlistFile.cancelReason = Playlist.PlaylistFile.FileCancelReason.CANCELLED;
            }
            if (this.playlistBuilder != null) {
                this.playlistBuilder.cancel();
            }
            // stopSelf asks the system to stop the service, which leads to onDestroy and its own
            // cancel checks.
            this.stopSelf();
        }
        // The superclass still queues every intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
