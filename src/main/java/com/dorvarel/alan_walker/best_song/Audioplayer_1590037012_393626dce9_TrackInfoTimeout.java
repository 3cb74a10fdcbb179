/*
 * Runs when track info has not arrived in time: closes dialog 3, which the track-info handlers
 * also remove, and shows a long toast.
 */
package com.dorvarel.alan_walker.best_song;

import android.widget.Toast;

final class Audioplayer_1590037012_393626dce9_TrackInfoTimeout implements Runnable
{
    final AudioPlayerActivity this$0;
    
    Audioplayer_1590037012_393626dce9_TrackInfoTimeout(final AudioPlayerActivity this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
