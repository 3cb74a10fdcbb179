package com.dorvarel.alan_walker.best_song;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (see README): serves the songs, launches the player with Robolectric as its host and
 * prints what the screen shows once the playlist is in. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        SongServer.start();
        Host host = new Host();
        host.bindCacheService();
        AudioPlayerActivity activity = Robolectric.buildActivity(AudioPlayerActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.tracks);
        host.settleUntil(() -> list.getChildCount() > 0);

        System.out.println("== " + activity.getTitle() + " ==");
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.track_title);
            TextView description = list.getChildAt(i).findViewById(R.id.track_description);
            System.out.println((i + 1) + ". " + title.getText() + " - " + description.getText());
        }
        System.out.println("status: " + ((TextView)activity.findViewById(R.id.status)).getText());
    }
}
