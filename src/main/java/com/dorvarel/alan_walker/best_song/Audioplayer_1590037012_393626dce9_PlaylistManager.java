/*
 * Runs playlist work on an IntentService worker thread: a load intent reads a playlist file and
 * checks its age, an expand intent rebuilds the last playlist with tracks from string array
 * resources, and a save intent writes the last playlist to a file. Results reach listeners as
 * local broadcasts carrying a filename, a playlist id or a status name. The playlist object itself
 * passes through the static lastPlaylist field, so expand and save need an earlier load or expand
 * to have stored one. Every status change is also committed to shared preferences, which the
 * static query methods read. Cancel intents are caught in onStartCommand on the main thread and
 * flag the running work through volatile fields.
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

public class Audioplayer_1590037012_393626dce9_PlaylistManager extends IntentService {
    /**
     * PREFIX names the shared preferences file and starts every action and broadcast string;
     * extras use the shorter EXTRA_PREFIX.
     */
    static final String PREFIX = "com.demoapps.alan_walker.best_song.Audioplayer_1590037012_393626dce9.PlaylistManager";
    static final String EXTRA_PREFIX = "com.demoapps.alan_walker.best_song.PlaylistManager";

    protected static final String ACTION_LOAD = PREFIX + ".action.LOAD";
    protected static final String ACTION_SAVE = PREFIX + ".action.SAVE";
    protected static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
    protected static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";

    protected static final String BROADCAST_PLAYLIST_LOADED = PREFIX + ".broadcast.PLAYLIST_LOADED";
    protected static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    protected static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    protected static final String BROADCAST_PLAYLIST_SAVED = PREFIX + ".broadcast.PLAYLIST_SAVED";
    protected static final String BROADCAST_ERROR = PREFIX + ".broadcast.ERROR";

    protected static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    protected static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    protected static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    protected static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    protected static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    protected static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    /**
     * 24 * 3600 * 1000 = 86,400,000 ms, one day; it fits in an int and is widened to long where it
     * serves as a default.
     */
    protected static final int DEFAULT_MAX_AGE_MILLISECS = 24 * 3600 * 1000;
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

    /**
     * Key of the single status entry in the PREFIX preferences file.
     */
    private static final String PLAYLIST_STATUS = "STATUS";

    /**
     * These fields are volatile because they are shared between the main thread, where
     * onStartCommand and onDestroy run, and the worker thread running onHandleIntent.
     */
    private volatile PlaylistStatus status;
    /**
     * Set by a cancel intent and never cleared, so later load and expand intents handled by the
     * same instance take their cancelled branches.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static so the playlist outlives one service instance; the load and expand branches set it,
     * and the expand and save branches read it.
     */
    private static Playlist lastPlaylist;

    /**
     * Builds a load intent with a max age of 0, which loadPlaylist treats as no age limit, so the
     * file is accepted however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String fileName) {

        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1590037012_393626dce9_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the playlist only when the file loads and is fresh, otherwise null after recording
     * why in the status; a cancelled file leaves the status at LOADING for onHandleIntent to
     * replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        this.playlistFile = new Playlist.PlaylistFile();

        if (this.playlistFile == null) {
            return null;
        }

        Playlist playlist = null;

        try {
            // The clock is read before the file loads, so time spent loading does not add to the
            // computed age.
            long now = System.currentTimeMillis();
            playlistFile.load(this, filename);

            // On a cancelled file this returns null without setting a status, and the caller
            // reports CANCELLED_LOADING. A failed file is ERROR_LOADING.
            if (playlistFile.isCancelled() || playlistFile.isFailed()) {
                if (playlistFile.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }

            long age = now - playlistFile.timestamp;

            // Example: maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now gives
            // STALE; a timestamp later than now gives a negative age and is stale too;
            // maxAgeMillis 0 skips the check entirely.
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            playlist = playlistFile.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // AudioService hears of the playlist before the LOADED broadcast goes out from
            // onHandleIntent.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;

        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Falls back to UNKNOWN when no status has been stored; a stored value has to be a
     * PlaylistStatus constant name, as saveStatus writes it with status.name().
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    /*
    * Get the status of the playlist manager, which is preserved in shared preferences
     */
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            if (sharedPreferences.contains(PLAYLIST_STATUS)) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    public static String getPrefix() {
        return PREFIX + ".";
    }

    static void setLastPlaylist(Playlist playlist) {

        Audioplayer_1590037012_393626dce9_PlaylistManager.lastPlaylist = playlist;
    }

    /**
     * Reports ERROR_SAVING for a missing playlist or an empty filename; otherwise moves through
     * SAVING to SAVED and sends the saved broadcast, or to ERROR_SAVING if the write throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        this.playlistFile = new Playlist.PlaylistFile(playlist);

        if (this.playlistFile == null) {
            return;
        }

        try {
            this.playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void setStatus(PlaylistStatus status) {
    /*
    * Preserve the playlist manager status in the SharedPreferences (these will be available
    * to instances of the playlist manager). That is, the status of the manager isn't only
    * maintained within the scope of this service instance.
     */
        this.status = status;
        // commit() writes synchronously, so the static isX queries see the new status as soon as
        // this returns.
        saveStatus(PLAYLIST_STATUS, status);
    }

    private void saveStatus(String statusKey, PlaylistStatus status) {

        SharedPreferences sharedPreferences = getSharedPreferences(PREFIX, Context.MODE_PRIVATE);

        if (sharedPreferences != null) {

            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString(statusKey, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name, so callers set the status first; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
    /*
    * Is expanding applies to the playlist manager instance and not necessarily particular
    * piece of expanding work
     */
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {

    /*
    * Is loading or expanding apply to the playlist manager instance and not necessarily a
    * particular piece of loading or expanding work
     */
        PlaylistStatus status = getStatus(contextWrapper);
        // These queries read the persisted status, so a status left behind by an earlier service
        // instance still counts.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {

    /*
    * Is saving or expanding apply to the playlist manager instance and not necessarily a
    * particular piece of saving or expanding work
     */
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Each instance starts at UNKNOWN in memory only; the persisted status is untouched until the
     * first intent is handled.
     */
    public Audioplayer_1590037012_393626dce9_PlaylistManager() {
        super("Audioplayer_1590037012_393626dce9_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled because every broadcast path sends through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        /*
        * Tidy up any playlist file and / or expand operations
         */
        if (status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.isPending() || this.playlistFile.isRunning())) {
            this.playlistFile.cancelReason = Playlist.PlaylistFile.FileCancelReason.CANCELLED;
        }

        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, handling one queued intent at a time in arrival
        // order.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // answers true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // set the default max age to 24 hours
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);


                    // Checked before the playlist result, so a cancel that arrives during the load
                    // turns any outcome, even a loaded playlist, into CANCELLED_LOADING.
                    if (cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist itself is handed over through the static field, only its id goes in the broadcast
                            Audioplayer_1590037012_393626dce9_PlaylistManager.setLastPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                        this.broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    // An empty or absent filename skips loading altogether.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING stays stored until one of the outcomes below replaces it.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = Audioplayer_1590037012_393626dce9_PlaylistManager.getLastPlaylist();

                if (playlist != null) {
                    // Kept up front so the cancel and error broadcasts below can name the source
                    // playlist.
                    String playlistId = playlist.id;

                    /*
                    * String array resources the playlist is expanded from.
                     */
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    /*
                    * If a filename has been provided, we may want to save the expanded playlist
                     */
                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // With the flag set, only an empty filename blocks saving; an absent filename
                    // still passes, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpand = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    // A cancel that arrived before this point skips building entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The builder keeps the source id and title and takes the source
                            // playlist's metadata, extras, settings and attributes.
                            this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);

                            if (this.expander != null) {
                                String[] filesList = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                this.expander.metadata = playlist.metadata;
                                this.expander.extras = playlist.extras;
                                this.expander.settings = playlist.settings;
                                this.expander.attributes = playlist.attributes;

                                expandedPlaylist = this.expander.addTracks(filesList, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel that reaches the expander while it builds wins over a built result.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        /*
                        * Notify the AudioService of the expanded playlist.
                         */
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist itself is handed over through the static field, only its id goes in the broadcast
                            Audioplayer_1590037012_393626dce9_PlaylistManager.setLastPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saving follows the expanded broadcast and the lastPlaylist update, so
                        // listeners hear EXPANDED before the status moves on to SAVING and SAVED.
                        if (saveAfterExpand) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No earlier load or expand has stored a playlist, so there is nothing to
                    // expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever lastPlaylist holds, the most recent loaded or expanded playlist
                // from any instance.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = Audioplayer_1590037012_393626dce9_PlaylistManager.getLastPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel requests are handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel takes effect while onHandleIntent is still busy
        // with earlier work; onHandleIntent checks isCancelled on the file and expander
        // afterwards.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;

                if (this.playlistFile != null) {
                    this.playlistFile.cancelReason = Playlist.PlaylistFile.FileCancelReason.CANCELLED;
                }

                if (this.expander != null) {
                    this.expander.cancel();
                }

                /*
                * Stop the service immediately instead of finishing it in the normal way.
                 */
                stopSelf();
            }
        }
        // The cancel intent is still passed to the superclass, which queues it like any other
        // intent; its branch in onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
