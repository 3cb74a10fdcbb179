package com.dorvarel.alan_walker.best_song;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /** Lays a 1600 px wide list out with a default of 3 columns, attached once or twice. */
    private static int spanCountAt1600(int attaches) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        list.setLayoutManager(manager);
        for (int i = 0; i < attaches; i++) {
            activity.setContentView(list, new ViewGroup.LayoutParams(1600, ViewGroup.LayoutParams.MATCH_PARENT));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1600, list.getWidth());
        }
        return manager.getSpanCount();
    }

    /**
     * The comment's example: screen 1200, default 3, container 1600 gives 4, and again when the
     * list is attached anew (the computed 4 is not the next default).
     */
    @Test
    @Config(qualifiers = "w1200dp-h800dp-xlarge-land-mdpi")
    public void onATabletTheColumnsKeepTheScreensColumnWidth() {
        assertEquals(4, spanCountAt1600(1));
        assertEquals(4, spanCountAt1600(2));
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp-normal-mdpi")
    public void onAPhoneTheDefaultStays() {
        assertEquals(3, spanCountAt1600(1));
    }
}
