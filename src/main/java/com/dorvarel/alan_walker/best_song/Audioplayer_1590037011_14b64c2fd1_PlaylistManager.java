/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Cancel requests are handled on the main thread in
 * onStartCommand, so the volatile fields let that thread stop whatever storage or expander object
 * the worker is using. The current status is kept in a field and also written to shared
 * preferences, so the static query helpers can read it without a service instance. The static
 * loadedPlaylist carries a playlist from one request to the next. EXPAND and SAVE need a playlist
 * that LOAD, an earlier EXPAND or setLoadedPlaylist has put there.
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

public class Audioplayer_1590037011_14b64c2fd1_PlaylistManager extends IntentService
{
    /**
     * Mirrors the value last written by setStatus; broadcasts read it to tell receivers why an
     * operation ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on each EXPAND; onStartCommand and onDestroy call cancel on whichever builder is
     * current.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Replaced on each load and save, so a cancel affects only the file operation in progress.
     */
    private volatile Playlist.PlaylistFile storage;
    /**
     * Set only by a CANCEL request and never reset in this class, so it affects the rest of this
     * instance's work.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a single service instance and is shared with callers through
     * getLoadedPlaylist and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist = null;
    
    public Audioplayer_1590037011_14b64c2fd1_PlaylistManager() {
        super("Audioplayer_1590037011_14b64c2fd1_PlaylistManager");
    }
    
    /**
     * The action and broadcast strings are this prefix plus "action.X" or "broadcast.X"; extra
     * keys use a different prefix and do not start with it.
     */
    public static String getActionPrefix() {
        return "com.dorvarel.alan_walker.best_song.Audioplayer_1590037011_14b64c2fd1.PlaylistManager.";
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dorvarel.alan_walker.best_song.Audioplayer_1590037011_14b64c2fd1.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.dorvarel.alan_walker.best_song.PlaylistManager.extra.FILENAME");
                // With no extra, the maximum age is 86400000 ms (24 hours); zero or less turns off
                // the staleness check in loadPlaylist.
                final long maxAgeMillis = intent.getLongExtra("com.dorvarel.alan_walker.best_song.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty filename skips loading and goes straight to ERROR_LOADING, and
                // the error broadcast then omits the filename.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                    // A cancel can arrive while load runs, through the flag or through the storage
                    // cancel reason, so both are checked again before anything is reported.
                    if (!this.cancelled && (this.storage == null || !this.storage.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                        // A null result is reported with the status loadPlaylist set (for example
                        // STALE, NOT_FOUND or ERROR_LOADING), so receivers can tell the cases
                        // apart.
                        if (playlist == null) {
                            final Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction("com.dorvarel.alan_walker.best_song.Audioplayer_1590037011_14b64c2fd1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra("com.dorvarel.alan_walker.best_song.PlaylistManager.extra.STATUS", this.status.name());
                            notLoadedIntent.putExtra("com.dorvarel.alan_walker.best_song.PlaylistManager.extra.FILENAME", filename);
                            this.broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                        else if (playlist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.dorvarel.alan_walker.best_song.Audioplayer_1590037011_14b64c2fd1.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist object is not put in the intent; only its id goes
                            // there, so it is stored statically before sending for receivers to
                            // fetch with getLoadedPlaylist.
                            Audioplayer_1590037011_14b64c2fd1_PlaylistManager.loadedPlaylist = playlist;
                            loadedIntent.putExtra("com.dorvarel.alan_walker.best_song.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.dorvarel.alan_walker.best_song.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            }
            else if ("com.dorvarel.alan_walker.best_song.Audioplayer_1590037011_14b64c2fd1.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // This local copy hides the static field, so the later write to that field at the
                // end of expansion is spelled out with the class name.
                final Playlist loadedPlaylist = getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    final String playlistId = loadedPlaylist.id;
                    final int filesResId = intent.getIntExtra("com.dorvarel.alan_walker.best_song.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.dorvarel.alan_walker.best_song.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.dorvarel.alan_walker.best_song.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.dorvarel.alan_walker.best_song.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.dorvarel.alan_walker.best_song.PlaylistManager.extra.FILENAME");
                    // A missing filename is null, not "", so it passes this test; savePlaylist
                    // then reports ERROR_SAVING for it.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.dorvarel.alan_walker.best_song.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, loadedPlaylist.id);
                    }
                    else if (loadedPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The builder reuses the loaded id and title, so the PLAYLIST_ID in
                            // the expanded broadcast matches the one from the load.
                            this.expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.title);
                            if (this.expander != null) {
                                // Each resource id must name a string-array resource; the four
                                // arrays go to addTracks together.
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The loaded playlist's metadata, extras, settings and attributes
                                // are carried over, so expansion adds tracks without losing them.
                                this.expander.metadata = loadedPlaylist.metadata;
                                this.expander.extras = loadedPlaylist.extras;
                                this.expander.settings = loadedPlaylist.settings;
                                this.expander.attributes = loadedPlaylist.attributes;
                                expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after build because a CANCEL on the main thread can call
                    // expander.cancel while tracks are being added; this takes priority over a
                    // built result.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // The audio service is told before the broadcast goes out, and the static
                        // playlist is swapped for the expanded one so a later SAVE writes it.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.dorvarel.alan_walker.best_song.Audioplayer_1590037011_14b64c2fd1.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audioplayer_1590037011_14b64c2fd1_PlaylistManager.loadedPlaylist = expandedPlaylist;
                            expandedIntent.putExtra("com.dorvarel.alan_walker.best_song.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if ("com.dorvarel.alan_walker.best_song.Audioplayer_1590037011_14b64c2fd1.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is currently stored statically; if there is none, or no
                // filename, savePlaylist reports ERROR_SAVING.
                this.savePlaylist(getLoadedPlaylist(), intent.getStringExtra("com.dorvarel.alan_walker.best_song.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.dorvarel.alan_walker.best_song.Audioplayer_1590037011_14b64c2fd1.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }
    
    @Override
    public void onDestroy() {
        // While saving, the storage is not marked cancelled, so a save in progress is left to
        // finish.
        if (this.status != PlaylistStatus.SAVING && this.storage != null && (this.storage.isPending() || this.storage.isRunning())) {
            this.storage.cancelReason = Playlist.PlaylistFile.FileCancelReason.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // IntentService queues intents for onHandleIntent one after another, so a CANCEL there
        // would wait behind the work it should stop. It is caught here on the main thread instead,
        // before it reaches the queue.
        if (intent != null && "com.dorvarel.alan_walker.best_song.Audioplayer_1590037011_14b64c2fd1.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.storage != null) {
                this.storage.cancelReason = Playlist.PlaylistFile.FileCancelReason.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Returns null when the load is failed or cancelled, stale, missing or failing. The status
     * set here tells these cases apart.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        this.storage = new Playlist.PlaylistFile();
        if (this.storage != null) {
            try {
                final long now = System.currentTimeMillis();
                this.storage.load(this, filename);
                if (this.storage.isFailed() || this.storage.isCancelled()) {
                    if (this.storage.isFailed()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // a non-positive maximum age disables the staleness check
                final long age = now - this.storage.timestamp;
                // Example: with maxAgeMillis 1000 and a timestamp 1500 ms before now, age is 1500
                // and the playlist is STALE. A timestamp later than now gives a negative age and
                // is also STALE.
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = this.storage.getPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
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
    
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
        else {
            this.setStatus(PlaylistStatus.SAVING);
            // Storage is replaced with a file wrapping the playlist, so a cancel during the save
            // targets this write.
            this.storage = new Playlist.PlaylistFile(playlist);
            if (this.storage == null) {
                return;
            }
            try {
                this.storage.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(filename);
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(filename, null);
            }
        }
    }
    
    /**
     * Every status change goes to both the field and shared preferences, so getStatus in other
     * components sees the same value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.putStatus("STATUS", status);
    }
    
    private void putStatus(final String key, final PlaylistStatus playlistStatus) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.dorvarel.alan_walker.best_song.Audioplayer_1590037011_14b64c2fd1.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit writes synchronously, so a getStatus call made right after sees the new
                // value.
                editor.commit();
            }
        }
    }
    
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.dorvarel.alan_walker.best_song.Audioplayer_1590037011_14b64c2fd1.PlaylistManager.action.LOAD", null, context, Audioplayer_1590037011_14b64c2fd1_PlaylistManager.class);
        intent.putExtra("com.dorvarel.alan_walker.best_song.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 turns off the staleness check, so loads started with this intent
        // accept a stored playlist of any age.
        intent.putExtra("com.dorvarel.alan_walker.best_song.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns UNKNOWN when no status has been stored; otherwise it rebuilds the constant from the
     * name that putStatus wrote.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.dorvarel.alan_walker.best_song.Audioplayer_1590037011_14b64c2fd1.PlaylistManager", Context.MODE_PRIVATE);
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as busy in this check and in isSavingOrExpanding, because expansion can end
     * in a save.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * STATUS is always attached so receivers learn the reason; filename and playlist id are added
     * only when known, so a receiver must allow for their absence.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.dorvarel.alan_walker.best_song.Audioplayer_1590037011_14b64c2fd1.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvarel.alan_walker.best_song.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.dorvarel.alan_walker.best_song.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.dorvarel.alan_walker.best_song.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.dorvarel.alan_walker.best_song.Audioplayer_1590037011_14b64c2fd1.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvarel.alan_walker.best_song.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getLoadedPlaylist() {
        return Audioplayer_1590037011_14b64c2fd1_PlaylistManager.loadedPlaylist;
    }
    
    /**
     * Lets a caller supply the playlist that a later EXPAND or SAVE will use, without a LOAD
     * request.
     */
    static void setLoadedPlaylist(final Playlist loadedPlaylist) {
        Audioplayer_1590037011_14b64c2fd1_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }
}
