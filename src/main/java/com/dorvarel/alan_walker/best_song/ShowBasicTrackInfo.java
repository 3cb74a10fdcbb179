/*
 * Shows the track info dialog without tags: closes dialog 3, cancels the info timeout, then fills
 * the activity's fields from the item alone before opening dialog 2.
 */
package com.dorvarel.alan_walker.best_song;

final class ShowBasicTrackInfo implements Runnable {
   final AudioPlayerActivity this$0;
   final AudioItem val$item;

   ShowBasicTrackInfo(AudioPlayerActivity activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      AudioPlayerActivity.cancelInfoTimeout(this.this$0);
      AudioPlayerActivity.removeTrackInfoDialog(this.this$0);
      this.this$0.infoTitle = this.val$item.title;
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoYear = "";
      this.this$0.infoComment = "";
      this.this$0.infoFilename = this.val$item.filename;
      // setTrackInfoText runs after all six fields are set, so it sees only this item's values.
      AudioPlayerActivity.setTrackInfoText(this.this$0);
      this.this$0.showTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
