/*
 * Callback for TrackInfo.read about one item: it fills the activity's info fields from the item
 * and the tags, then swaps the dialogs.
 */
package com.dorvarel.alan_walker.best_song;

/**
 * Replaces dialog 3 with dialog 2. Without a TrackInfo, artist, album and year become empty
 * strings rather than null, and the comment is always cleared.
 */
final class ShowTrackInfoListener implements TrackInfoListener {
   final AudioPlayerActivity this$0;
   final AudioItem val$item;

   ShowTrackInfoListener(AudioPlayerActivity activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.this$0.removeDialog(3);
      AudioPlayerActivity.cancelInfoTimeout(this.this$0);
      // Title and filename come from the item, never from the tags.
      this.this$0.infoTitle = this.val$item.title;
      // null comes for an untagged or unreadable file. A non-null info already holds empty strings
      // for missing tags.
      if(trackInfo != null) {
         this.this$0.infoArtist = trackInfo.artist;
         this.this$0.infoAlbum = trackInfo.album;
         this.this$0.infoYear = trackInfo.year;
      } else {
         this.this$0.infoArtist = "";
         this.this$0.infoAlbum = "";
         this.this$0.infoYear = "";
      }

      this.this$0.infoComment = "";
      this.this$0.infoFilename = this.val$item.filename;
      AudioPlayerActivity.setTrackInfoText(this.this$0);
      this.this$0.showTrackInfo = true;
      AudioPlayerActivity.removeTrackInfoDialog(this.this$0);
      this.this$0.showDialog(2);
   }
}
