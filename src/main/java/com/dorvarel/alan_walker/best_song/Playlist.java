/*
 * Holds a playlist as final fields with a read-only track list, and offers two ways to make one.
 * PlaylistFile loads it from, or saves it to, a JSON file in the app's private storage.
 * PlaylistBuilder assembles it from parallel arrays. Both keep volatile status flags, so another
 * thread can watch their progress and cancel them mid-way. A cancelled run can still end with the
 * tracks gathered so far.
 */
package com.dorvarel.alan_walker.best_song;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of songs with an id, a title and four free-form properties.
 */
public class Playlist {
    public final String id;
    public final String title;
    public final String metadata;
    public final String extras;
    public final String settings;
    public final String attributes;
    public final List<AudioItem> tracks;

    public Playlist(String id, String title) {
        this(id, title, null, null, null, null, Collections.<AudioItem>emptyList());
    }

    Playlist(String id, String title, String metadata, String extras, String settings, String attributes, List<AudioItem> tracks) {
        this.id = id;
        this.title = title;
        this.metadata = metadata;
        this.extras = extras;
        this.settings = settings;
        this.attributes = attributes;
        // unmodifiableList wraps rather than copies, so callers pass a list no one else changes:
        // build passes a copy, and load passes a list of its own.
        this.tracks = Collections.unmodifiableList(tracks);
    }

    /**
     * Reads or writes one playlist as JSON in the app's private files. It is pending until load or
     * save starts, running while it works, and then done or failed. Another thread may set
     * cancelReason; a load stops at its next step.
     */
    public static class PlaylistFile {
        public enum FileCancelReason { CANCELLED }

        private enum State { PENDING, RUNNING, DONE, FAILED }

        public volatile FileCancelReason cancelReason;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;
        /**
         * Volatile, so a thread polling isPending, isRunning or isFailed sees the state set by the
         * worker.
         */
        private volatile State state = State.PENDING;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file and IOException when it can't be
         * read. A file that is not a playlist leaves this failed.
         */
        public void load(Context context, String filename) throws IOException {
            // Set before the file is opened, so a missing file still passes through running before
            // failed.
            state = State.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                // Cancelling stops the read early. The truncated text then fails to parse, and the
                // JSONException handler below marks the load done, not failed, leaving playlist
                // unchanged.
                while (!isCancelled() && (n = in.read(buffer)) > 0)
                    bytes.write(buffer, 0, n);
                // The bytes are decoded only once all are read, so a multi-byte character split
                // across two reads stays whole.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // tracks here, and timestamp and id below, are required. A missing one throws
                // JSONException and fails the load.
                JSONArray items = json.getJSONArray("tracks");
                List<AudioItem> tracks = new ArrayList<>();
                // A cancel during this loop still builds a playlist from the tracks read so far
                // and marks it done.
                for (int i = 0; i < items.length() && !isCancelled(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    tracks.add(new AudioItem(item.optString("filename", null), item.optString("title", null),
                            item.optString("description", null), item.optString("type", null)));
                }
                timestamp = json.getLong("timestamp");
                playlist = new Playlist(json.getString("id"), json.optString("title", null),
                        json.optString("metadata", null), json.optString("extras", null),
                        json.optString("settings", null), json.optString("attributes", null), tracks);
                state = State.DONE;
            } catch (JSONException e) {
                state = isCancelled() ? State.DONE : State.FAILED;
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        /**
         * Returns the constructor's playlist or the last one loaded. A failed or cancelled load
         * leaves it as it was, which may be null.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes the playlist with the current time as its timestamp.
         */
        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            // MODE_PRIVATE replaces any existing file of that name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray items = new JSONArray();
                for (AudioItem track : playlist.tracks) {
                    // JSONObject.put with a null value leaves the key out, so null fields are
                    // absent from the file and come back as null through optString's fallback in
                    // load.
                    items.put(new JSONObject().put("filename", track.filename).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                // Set before the write, so the timestamp changes even when the write then fails.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("title", playlist.title).put("metadata", playlist.metadata)
                        .put("extras", playlist.extras).put("settings", playlist.settings)
                        .put("attributes", playlist.attributes).put("tracks", items);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                // Wrapped so callers of save deal with IOException only.
                throw new IOException(e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }

        public boolean isCancelled() {
            return cancelReason == FileCancelReason.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }

    /**
     * Builds a playlist from parallel arrays of track files, titles, descriptions and types. It is
     * pending until addTracks starts and running until build; cancel stops addTracks at its next
     * track.
     */
    public static class PlaylistBuilder {
        public String metadata;
        public String extras;
        public String settings;
        public String attributes;
        private final String id;
        private final String title;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            pending = false;
            running = true;
            // titles, descriptions and trackTypes must each be at least as long as files. A cancel
            // stops at the next track but keeps those already added.
            for (int i = 0; i < files.length && !cancelled; i++)
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            return this;
        }

        public Playlist build() {
            // build can be called more than once. Each call returns a snapshot copy, so later
            // addTracks calls don't change an earlier result.
            running = false;
            pending = false;
            return new Playlist(id, title, metadata, extras, settings, attributes, new ArrayList<>(tracks));
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return pending;
        }

        public boolean isRunning() {
            return running;
        }
    }
}
