/*
 * Forwards track-loader callbacks for one AudioItem to its AudioPlayerActivity, which plays the
 * loaded track through its static playTrack.
 */
package com.dorvarel.alan_walker.best_song;

final class PlayTrackListener implements TrackLoader.TrackLoadListener {
   final AudioPlayerActivity this$0;
   final AudioItem val$item;

   PlayTrackListener(AudioPlayerActivity activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   @Override
   public final void onTrackLoaded(TrackData trackData) {
      AudioPlayerActivity.playTrack(this.this$0, this.val$item, trackData);
   }

   @Override
   public final void onStatus(String message, int code) {
      // Only codes -3 and -1 set the status message; other codes are ignored.
      if(code == -3 || code == -1) {
         this.this$0.statusMessage = message;
      }

   }
}
