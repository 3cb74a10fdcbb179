/*
 * Lists the playlist's tracks and starts two kinds of work from them. A tap shows a loading status
 * and hands the track to a TrackLoader whose PlayTrackListener calls playTrack, which starts
 * AudioService. A long press reads the track's info from its cached file and shows it in dialog 2,
 * or shows title and address only when the track isn't cached. The playlist comes from
 * Audioplayer_1590037012_393626dce9_PlaylistManager through local broadcasts. The cache comes from
 * binding to AudioCacheService, so cacheService stays null until the connection is made. The
 * helper classes read and write the package-visible fields, statusMessage, the info fields and
 * showTrackInfo, directly.
 */
package com.dorvarel.alan_walker.best_song;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: lists the playlist's songs. A tap loads a song through the audio cache and plays
 * it; a long press shows its info (dialog 2), read off the cached file while dialog 3 waits.
 */
public class AudioPlayerActivity extends Activity {
    /**
     * PLAYLIST_FILE is both the file the playlist is loaded from and the file an expanded playlist
     * is saved to. CACHE_FILE is the cache file the service is switched to once bound.
     */
    static final String PLAYLIST_FILE = "playlist.json";
    static final String CACHE_FILE = "audio_cache";
    static final String PLAYLIST_ID = "best_songs";
    /**
     * After 10000 ms the posted TrackInfoTimeout runs, unless an info listener cancels it first.
     */
    private static final long INFO_TIMEOUT_MILLIS = 10000;

    /**
     * Written here and by the track listeners, and shown by showStatus. PlayTrackListener only
     * records messages for ids -3 and -1.
     */
    String statusMessage = "";
    /**
     * Filled by the info listeners just before setTrackInfoText joins them into infoText.
     * infoTitle becomes the dialog's title.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoFilename;
    /** True from the info request until its dialog is dismissed. */
    boolean showTrackInfo;
    /**
     * Built by setTrackInfoText and read only when dialog 2 is created.
     */
    private String infoText;

    private final List<AudioItem> tracks = new ArrayList<>();
    /**
     * Runs the info timeout and is given to TrackInfo.read, so both run on the main thread.
     * onDestroy clears everything posted to it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The timeout of the latest info request. cancelInfoTimeout removes exactly this one.
     */
    private Runnable infoTimeout;
    private TextView statusView;
    private TrackAdapter adapter;
    private TrackLoader trackLoader;
    /**
     * Null before the binding completes and after a disconnect. requestTrackInfo treats null as
     * not cached.
     */
    private AudioCacheService cacheService;
    private LocalBroadcastManager broadcastManager;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The unchecked cast holds only if the service's onBind returns a ServiceBinder.
            cacheService = ((ServiceBinder<AudioCacheService>)binder).getService();
            // The loader gets the service only here, so loads before the connection have no
            // service.
            trackLoader.service = cacheService;
            cacheService.switchFile(CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Both references are cleared together so neither keeps a service that is gone.
            cacheService = null;
            trackLoader.service = null;
        }
    };

    /**
     * A playlist that is not loaded is seeded empty and expanded from the string arrays, then saved.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The filter admits four actions. This branch handles NOT_LOADED, the next handles
            // ERROR, and the final else covers LOADED and EXPANDED.
            if (Audioplayer_1590037012_393626dce9_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // Sets an empty playlist with PLAYLIST_ID and the app name as the last playlist.
                // It then asks for it to be expanded from four string arrays and saved to
                // PLAYLIST_FILE. Expanding leads to another broadcast, which reaches the else
                // branch below.
                Audioplayer_1590037012_393626dce9_PlaylistManager.setLastPlaylist(new Playlist(PLAYLIST_ID, getString(R.string.app_name)));
                startService(new Intent(Audioplayer_1590037012_393626dce9_PlaylistManager.ACTION_EXPAND, null, context, Audioplayer_1590037012_393626dce9_PlaylistManager.class)
                        .putExtra(Audioplayer_1590037012_393626dce9_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                        .putExtra(Audioplayer_1590037012_393626dce9_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                        .putExtra(Audioplayer_1590037012_393626dce9_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                        .putExtra(Audioplayer_1590037012_393626dce9_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                        .putExtra(Audioplayer_1590037012_393626dce9_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE)
                        .putExtra(Audioplayer_1590037012_393626dce9_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
            } else if (Audioplayer_1590037012_393626dce9_PlaylistManager.BROADCAST_ERROR.equals(action)) {
                statusMessage = getString(R.string.playlist_error, intent.getStringExtra(Audioplayer_1590037012_393626dce9_PlaylistManager.EXTRA_STATUS));
                showStatus();
            } else {
                // Replaces the list with the last playlist's tracks. For example, a playlist of 12
                // songs makes the status read with 12.
                tracks.clear();
                tracks.addAll(Audioplayer_1590037012_393626dce9_PlaylistManager.getLastPlaylist().tracks);
                adapter.notifyDataSetChanged();
                statusMessage = getString(R.string.status_songs, tracks.size());
                showStatus();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        statusView = findViewById(R.id.status);
        RecyclerView list = findViewById(R.id.tracks);
        list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        adapter = new TrackAdapter();
        list.setAdapter(adapter);
        // The loader must exist before bindService, because onServiceConnected writes its service
        // field.
        trackLoader = new TrackLoader(this, this::showStatus);

        // The receiver is registered before the load intent below is started, so the load's answer
        // can't arrive unheard.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter(Audioplayer_1590037012_393626dce9_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1590037012_393626dce9_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1590037012_393626dce9_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(Audioplayer_1590037012_393626dce9_PlaylistManager.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, filter);

        // Started as well as bound, so unbinding in onDestroy does not by itself end the service.
        Intent cache = new Intent("com.example.alan_walker.best_song.AudioCache.action.START", null, this, AudioCacheService.class);
        startService(cache);
        bindService(cache, connection, BIND_AUTO_CREATE);
        // The answer comes back as one of the broadcasts handled by playlistReceiver.
        startService(Audioplayer_1590037012_393626dce9_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        broadcastManager.unregisterReceiver(playlistReceiver);
        unbindService(connection);
        // Drops a pending info timeout, so it can't touch dialogs after destruction.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void showStatus() {
        statusView.setText(statusMessage);
    }

    private void loadTrack(AudioItem item) {
        statusMessage = getString(R.string.status_loading, item.title);
        showStatus();
        trackLoader.load(item, new PlayTrackListener(this, item));
    }

    /**
     * A track that is not cached shows its title and address only.
     */
    private void requestTrackInfo(AudioItem item) {
        // Runs at once on the main thread, with no progress dialog or timeout.
        if (cacheService == null || !cacheService.isItemCached(item.filename)) {
            new ShowBasicTrackInfo(this, item).run();
            return;
        }
        // Dialog 3 and the timeout stay until the info listener or the timeout takes them away.
        showDialog(3);
        infoTimeout = new TrackInfoTimeout(this);
        handler.postDelayed(infoTimeout, INFO_TIMEOUT_MILLIS);
        TrackInfo.read(cacheService.getItemPath(item.filename), new ShowTrackInfoListener(this, item), handler);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is built only while an info request is marked. Otherwise the id falls through
        // to super.
        if (id == 2 && showTrackInfo) {
            Dialog dialog = new AlertDialog.Builder(this).setTitle(infoTitle).setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null).create();
            // Dismissal ends the request, so a later creation of id 2 without a new request falls
            // through.
            dialog.setOnDismissListener(d -> showTrackInfo = false);
            return dialog;
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Plays the loaded track through AudioService.
     */
    static void playTrack(AudioPlayerActivity activity, AudioItem item, TrackData trackData) {
        // Only the file path and the title travel to the service.
        activity.startService(AudioService.createPlayIntent(activity, item, trackData));
        activity.statusMessage = activity.getString(R.string.status_playing, item.title);
        activity.showStatus();
    }

    /**
     * Puts the info fields into the info dialog's text.
     */
    static void setTrackInfoText(AudioPlayerActivity activity) {
        // The format string receives artist, album, year, comment and filename in that order.
        activity.infoText = activity.getString(R.string.track_info, activity.infoArtist, activity.infoAlbum,
                activity.infoYear, activity.infoComment, activity.infoFilename);
    }

    /**
     * Cancels the pending info timeout.
     */
    static void cancelInfoTimeout(AudioPlayerActivity activity) {
        activity.handler.removeCallbacks(activity.infoTimeout);
    }

    /**
     * Drops the previous info dialog, so the next one is made with the new text.
     */
    static void removeTrackInfoDialog(AudioPlayerActivity activity) {
        activity.removeDialog(2);
    }

    private class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.track_title);
            description = view.findViewById(R.id.track_description);
            // The position is read at click time, so after notifyDataSetChanged a click maps to
            // the current track.
            view.setOnClickListener(v -> loadTrack(tracks.get(getAdapterPosition())));
            view.setOnLongClickListener(v -> {
                requestTrackInfo(tracks.get(getAdapterPosition()));
                return true;
            });
        }
    }

    /**
     * Reads the tracks list directly. The receiver calls notifyDataSetChanged after replacing its
     * contents.
     */
    private class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_item, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            holder.title.setText(tracks.get(position).title);
            holder.description.setText(tracks.get(position).description);
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
