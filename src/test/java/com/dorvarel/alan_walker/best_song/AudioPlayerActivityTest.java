/*
 * Drives AudioPlayerActivity end to end: Host runs the services it starts and the song server
 * answers downloads. Each test clears the last playlist and the held cache for CACHE_FILE, and
 * gives every media source a 1000 ms duration with no preparation delay. The tests check where the
 * playlist comes from, tap-to-play through the cache and audio services, and the track-info dialog
 * for a cached and an uncached song. They also check the message shown when no download can start.
 */
package com.dorvarel.alan_walker.best_song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerActivityTest {
    private static final String SUNRISE = "http://127.0.0.1:8765/songs/sunrise.wav";
    private Host host;

    @Before
    public void setUp() throws Exception {
        SongServer.start();
        // With no last playlist, the activity has to expand the playlist from the resource arrays
        // or load it from its saved file.
        Audioplayer_1590037012_393626dce9_PlaylistManager.setLastPlaylist(null);
        AudioCacheService.putCache(AudioPlayerActivity.CACHE_FILE, null);
        // Without media info for a source, ShadowMediaPlayer cannot prepare it; this provider
        // answers for any path.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        host = new Host();
        // The activity's bindService gets this instance's binder, the same service the test later
        // reads.
        host.bindCacheService();
    }

    private AudioPlayerActivity launch() throws Exception {
        AudioPlayerActivity activity = Robolectric.buildActivity(AudioPlayerActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.tracks);
        // launch returns only once the list shows its three rows, one per song in the arrays.
        host.settleUntil(() -> list.getChildCount() == 3);
        return activity;
    }

    private static String status(AudioPlayerActivity activity) {
        return ((TextView)activity.findViewById(R.id.status)).getText().toString();
    }

    private static RecyclerView list(AudioPlayerActivity activity) {
        return activity.findViewById(R.id.tracks);
    }

    private static String rowTitle(AudioPlayerActivity activity, int row) {
        return ((TextView)list(activity).getChildAt(row).findViewById(R.id.track_title)).getText().toString();
    }

    @Test
    public void listsTheSongsFromTheArraysThenFromTheSavedFile() throws Exception {
        AudioPlayerActivity first = launch();
        assertEquals("Sunrise", rowTitle(first, 0));
        assertEquals("Nightfall", rowTitle(first, 2));
        assertEquals("3 songs", status(first));
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1590037012_393626dce9_PlaylistManager.getStatus(first));

        // The first launch expanded and saved the playlist; with the last playlist cleared, the
        // second launch loads that file, so its status is FRESH and not SAVED.
        Audioplayer_1590037012_393626dce9_PlaylistManager.setLastPlaylist(null);
        AudioPlayerActivity second = launch();
        assertEquals("Daylight", rowTitle(second, 1));
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1590037012_393626dce9_PlaylistManager.getStatus(second));
    }

    @Test
    public void tappingASongDownloadsItAndAudioServicePlaysIt() throws Exception {
        AudioPlayerActivity activity = launch();
        // A tap downloads the song through the cache service, and playback starts once it is
        // cached; the status line then begins with Playing.
        list(activity).getChildAt(0).performClick();
        host.settleUntil(() -> status(activity).startsWith("Playing"));

        // host.service returns the one instance per class that Host ran, so this is the cache that
        // handled the tap.
        AudioCacheService cache = host.service(AudioCacheService.class);
        String path = cache.getItemPath(SUNRISE);
        assertEquals(8044, new File(path).length());
        assertEquals("Playing Sunrise", status(activity));
        AudioService audio = host.service(AudioService.class);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(audio.player).getState());
        // The player plays the cached file, not the remote address.
        assertEquals(DataSource.toDataSource(path), shadowOf(audio.player).getDataSource());
        Notification playing = shadowOf(audio).getLastForegroundNotification();
        assertEquals("Sunrise", shadowOf(playing).getContentTitle());
        assertEquals("Best Songs", shadowOf(playing).getContentText());
    }

    @Test
    public void infoOfACachedSongShowsItsTags() throws Exception {
        AudioPlayerActivity activity = launch();
        list(activity).getChildAt(0).performClick();
        host.settleUntil(() -> status(activity).startsWith("Playing"));
        String path = host.service(AudioCacheService.class).getItemPath(SUNRISE);
        // The shadow retriever answers by path, so the tags are added for the downloaded file
        // after the download has made it.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tones");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");

        // A long click opens the info dialog; showTrackInfo turns true once it shows.
        list(activity).getChildAt(0).performLongClick();
        host.settleUntil(() -> activity.showTrackInfo);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        String message = shadowOf(dialog).getMessage().toString();
        // Album was never added, so its line is empty; the message ends with the song's address.
        assertTrue(message, message.contains("Artist: The Tones\nAlbum: \nYear: 2020"));
        assertTrue(message, message.endsWith(SUNRISE));
    }

    @Test
    public void infoOfASongNotCachedShowsTitleAndAddressOnly() throws Exception {
        AudioPlayerActivity activity = launch();
        // Daylight was never downloaded, so the dialog shows at once, with empty tag lines and
        // only title and address filled in.
        list(activity).getChildAt(1).performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("Daylight", shadowOf(dialog).getTitle().toString());
        assertEquals("Artist: \nAlbum: \nYear: \nComment: \nAddress: http://127.0.0.1:8765/songs/daylight.wav",
                shadowOf(dialog).getMessage().toString());
        dialog.dismiss();
        // Idling the main looper lets the dismissal reach the activity, which clears
        // showTrackInfo.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!activity.showTrackInfo);
    }

    @Test
    public void aTapWhileDownloadsCannotStartShowsTheMessage() throws Exception {
        AudioPlayerActivity activity = launch();
        ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no network, a tap cannot start a download, so the status names the song and no
        // service is started.
        shadowOf(cm).setActiveNetworkInfo(null);
        list(activity).getChildAt(2).performClick();
        assertEquals("Unable to start the download of Nightfall", status(activity));
        Intent started = shadowOf(host.app).getNextStartedService();
        assertEquals(null, started);
    }
}
