/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus in a volatile
 * field and also in private SharedPreferences, so other components can poll it through the static
 * readStatus helpers. Error and not-loaded broadcasts carry that status name. A loaded or expanded
 * playlist is kept in a static field that EXPAND and SAVE read, so EXPAND needs an earlier
 * successful LOAD or a call to setLoadedPlaylist. A CANCEL intent is handled on the main thread in
 * onStartCommand, which flags the current file operation and the expander and then stops the
 * service.
 */
package com.dorvarel.alan_walker.best_song;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1590037010_42cdc733c7_PlaylistManager extends IntentService {

    /**
     * Created in onCreate and used by every broadcast helper, so no broadcast can be sent before
     * onCreate has run.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * These fields are volatile because onStartCommand and onDestroy read and write them on the
     * main thread while onHandleIntent uses them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set only by a CANCEL intent and never cleared, so every later LOAD that this instance
     * handles reports CANCELLED_LOADING. SAVE does not check it.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it is shared by all instances and outlives the service. It is written by
     * broadcastLoaded, broadcastExpanded and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    /**
     * Every action and broadcast string used in this class starts with this prefix. The extra keys
     * do not.
     */
    public static String getActionPrefix() {
        return "com.samplemaker.alan_walker.best_song.Audioplayer_1590037010_42cdc733c7.PlaylistManager.";
    }

    public Audioplayer_1590037010_42cdc733c7_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1590037010_42cdc733c7_PlaylistManager");
    }

    /**
     * Builds a LOAD request for the given file. Its max age of 0 makes loadPlaylist accept the
     * file however old it is, because any maxAgeMillis of 0 or less skips the age check.
     */
    static Intent createLoadIntent(final Context context,
                                   final String location) {
        final Intent intent = new Intent("com.samplemaker.alan_walker.best_song.Audioplayer_1590037010_42cdc733c7.PlaylistManager.action.LOAD", null,
                context, Audioplayer_1590037010_42cdc733c7_PlaylistManager.class);

        intent.putExtra("com.samplemaker.alan_walker.best_song.PlaylistManager.extra.FILENAME", location);
        intent.putExtra("com.samplemaker.alan_walker.best_song.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Reads the status that setStatus last committed to the same preferences file, so any
     * component with a context can call it, not just this service.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        final String STATUS_FILENAME = "com.samplemaker.alan_walker.best_song.Audioplayer_1590037010_42cdc733c7.PlaylistManager";
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(STATUS_FILENAME, Context.MODE_PRIVATE);
        // The stored string must be a PlaylistStatus name, since valueOf throws
        // IllegalArgumentException on any other value. With no STATUS entry the result is UNKNOWN.
        if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
            return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        else return PlaylistStatus.UNKNOWN;
    }

    /**
     * EXPANDING counts both as saving and as loading, so isSaving and isLoading are both true
     * during an expand.
     */
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(final Playlist value) {
        loadedPlaylist = value;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running file operation is flagged as cancelled unless a save is in
        // progress. A file being saved is never flagged here.
        if (status != PlaylistStatus.SAVING && playlistFile != null &&
                (playlistFile.isPending() || playlistFile.isRunning()))
            playlistFile.cancelReason = Playlist.PlaylistFile.FileCancelReason.CANCELLED;

        // The expander is cancelled whatever the status is.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    /**
     * The field is set first, so broadcasts sent right after this call carry the new value. commit
     * writes the preference synchronously before it returns.
     */
    private void setStatus(final PlaylistStatus value) {
        status = value;
        saveStatus("STATUS", value);
    }

    private void saveStatus(final String key, final PlaylistStatus value) {
        final String STATUS_FILENAME = "com.samplemaker.alan_walker.best_song.Audioplayer_1590037010_42cdc733c7.PlaylistManager";
        final SharedPreferences sharedPreferences = getSharedPreferences(STATUS_FILENAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if (sharedPreferencesEditor != null) {
                sharedPreferencesEditor.putString(key, value.name()).commit();
            }
        }
    }


    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD sets LOADING first. loadPlaylist then moves the status to FRESH, STALE,
            // NOT_FOUND or ERROR_LOADING, and this branch broadcasts the result.
            if ("com.samplemaker.alan_walker.best_song.Audioplayer_1590037010_42cdc733c7.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.samplemaker.alan_walker.best_song.PlaylistManager.extra.FILENAME");
                // If the extra is missing, the max age defaults to 86400000 ms, which is 24 hours.
                // createLoadIntent always sends 0.
                final long maxAgeMillis = intent.getLongExtra("com.samplemaker.alan_walker.best_song.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel can arrive from the main thread while loadPlaylist runs, so all
                    // three cancel markers are checked afterwards. The expander check can also see
                    // a cancel left over from an earlier EXPAND.
                    if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) &&
                            (playlistExpander == null || !playlistExpander.isCancelled())) {
                        // A null playlist is reported with whatever status loadPlaylist left. For
                        // example, a file older than the max age is reported as STALE.
                        if (playlist != null)
                            broadcastLoaded(filename, playlist);
                        else broadcastNotLoaded(filename);
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // An empty or missing filename fails at once, without any file being touched.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.samplemaker.alan_walker.best_song.Audioplayer_1590037010_42cdc733c7.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND builds a new playlist from the loaded one plus tracks read from four
                // string-array resources, whose ids come in the intent extras.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getLoadedPlaylist();
                Playlist expandedPlaylist = null;
                final String playlistId = playlist != null ? playlist.id : null;
                if (playlist != null) {
                    // Each id defaults to 0, which is not a valid resource id, so getStringArray
                    // below would throw Resources.NotFoundException. Callers must supply all four
                    // ids.
                    final int filesArrayId = intent.getIntExtra("com.samplemaker.alan_walker.best_song.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesArrayId = intent.getIntExtra("com.samplemaker.alan_walker.best_song.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsArrayId = intent.getIntExtra("com.samplemaker.alan_walker.best_song.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesArrayId = intent.getIntExtra("com.samplemaker.alan_walker.best_song.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.samplemaker.alan_walker.best_song.PlaylistManager.extra.FILENAME");

                    // When the flag is set and the filename is missing, this is still true,
                    // because !"".equals(null) is true. savePlaylist then rejects the null name
                    // with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra("com.samplemaker.alan_walker.best_song.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A CANCEL that arrived before this point skips the build, so expandedPlaylist
                    // stays null.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else {
                        if (playlist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                                if (playlistExpander != null) {
                                    final String[] filesAry = resources.getStringArray(filesArrayId);
                                    final String[] titlesAry = resources.getStringArray(titlesArrayId);
                                    final String[] descriptionsAry = resources.getStringArray(descriptionsArrayId);
                                    final String[] trackTypesAry = resources.getStringArray(trackTypesArrayId);

                                    //complete expansion of playlist

                                    playlistExpander.metadata = playlist.metadata;
                                    playlistExpander.extras = playlist.extras;
                                    playlistExpander.settings = playlist.settings;
                                    playlistExpander.attributes = playlist.attributes;

                                    // expandedPlaylist stays null if getResources returns null.
                                    // The checks below then report ERROR_EXPANDING.
                                    expandedPlaylist = playlistExpander.addTracks(filesAry, titlesAry, descriptionsAry, trackTypesAry).build();
                                }
                            }
                        }
                    }
                    // The expander is checked first, so a cancel during the build reports
                    // CANCELLED_EXPANDING even if build still returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the expanded playlist. broadcastExpanded then
                        // makes it the loaded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastExpanded(expandedPlaylist);
                        // The save uses expandedPlaylist directly and runs after the EXPANDED
                        // broadcast. It moves the status through SAVING to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no loaded playlist, playlistId is null, so the error broadcast carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.samplemaker.alan_walker.best_song.Audioplayer_1590037010_42cdc733c7.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever playlist the static field holds. A null playlist or
                // filename becomes ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getLoadedPlaylist();
                final String filename = intent.getStringExtra("com.samplemaker.alan_walker.best_song.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.samplemaker.alan_walker.best_song.Audioplayer_1590037010_42cdc733c7.PlaylistManager.action.CANCEL".equals(action))
                ;
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread before the intent is queued, so a CANCEL takes effect while
        // the worker is still busy. The intent is still passed to super afterwards, and its branch
        // in onHandleIntent does nothing.
        if (intent != null && "com.samplemaker.alan_walker.best_song.Audioplayer_1590037010_42cdc733c7.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null)
                playlistFile.cancelReason = Playlist.PlaylistFile.FileCancelReason.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when the file loaded without being cancelled or failing and it
     * passes the age check. Otherwise it returns null, and status holds the reason.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before loading, so the time spent loading the file does not
                // count toward its age.
                final long now = System.currentTimeMillis();

                //load the playlist file
                playlistFile.load(this, filename);

                // A load that was cancelled but did not fail leaves the status at LOADING.
                // onHandleIntent then sets CANCELLED_LOADING.
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    final long age = now - playlistFile.timestamp;
                    // For example, a file saved 90000000 ms ago is STALE under the default max age
                    // of 86400000, but FRESH under a max age of 0. A timestamp later than now
                    // gives a negative age, which is STALE unless the max age is 0 or less.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist here, before broadcastLoaded in
                        // onHandleIntent makes it the loaded playlist.
                        AudioService.onPlaylistLoaded(playlist);
                    } else
                        setStatus(PlaylistStatus.STALE);
                } else if (playlistFile.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (final FileNotFoundException e) {
                // FileNotFoundException is caught before IOException, its superclass, so a missing
                // file is reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(final Playlist playlist,
                              final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // This replaces playlistFile, so a later cancel in onStartCommand acts on this save
            // object. onDestroy skips it while the status is SAVING.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null)
                return;

            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Stores the playlist as the loaded one before sending, so receivers that call
     * getLoadedPlaylist see it. A null playlist sends nothing.
     */
    private void broadcastLoaded(final String filename, final Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction("com.samplemaker.alan_walker.best_song.Audioplayer_1590037010_42cdc733c7.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setLoadedPlaylist(playlist);
            intent.putExtra("com.samplemaker.alan_walker.best_song.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.samplemaker.alan_walker.best_song.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * The broadcast carries the current status, so setStatus must run before this call.
     */
    private void broadcastNotLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.samplemaker.alan_walker.best_song.Audioplayer_1590037010_42cdc733c7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.samplemaker.alan_walker.best_song.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.samplemaker.alan_walker.best_song.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Works like broadcastLoaded but sends no filename.
     */
    private void broadcastExpanded(final Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction("com.samplemaker.alan_walker.best_song.Audioplayer_1590037010_42cdc733c7.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setLoadedPlaylist(playlist);
            intent.putExtra("com.samplemaker.alan_walker.best_song.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.samplemaker.alan_walker.best_song.Audioplayer_1590037010_42cdc733c7.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.samplemaker.alan_walker.best_song.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The filename and playlist id are added only when they are non-null. LOAD and SAVE errors
     * pass a filename, and EXPAND errors pass a playlist id.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.samplemaker.alan_walker.best_song.Audioplayer_1590037010_42cdc733c7.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.samplemaker.alan_walker.best_song.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.samplemaker.alan_walker.best_song.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.samplemaker.alan_walker.best_song.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }
}
