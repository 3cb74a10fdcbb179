/*
 * Track-load callback for one audio item: a loaded track is passed with the item to the activity's
 * playTrack, and some status messages are kept on the activity.
 */
package com.dorvarel.alan_walker.best_song;

final class Audioplayer_1590037012_393626dce9_PlayTrackListener implements TrackLoader.TrackLoadListener
{
    final AudioPlayerActivity this$0;
    final AudioItem val$item;
    
    Audioplayer_1590037012_393626dce9_PlayTrackListener(final AudioPlayerActivity this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackLoaded(final TrackData result) {
        // The item captured at construction is passed along with the result.
        AudioPlayerActivity.playTrack(this.this$0, this.val$item, result);
    }
    
    @Override
    public final void onStatus(final String message, final int n) {
        // only the codes -3 and -1 keep their message
        if (n == -3 || n == -1) {
            this.this$0.statusMessage = message;
        }
    }
}
