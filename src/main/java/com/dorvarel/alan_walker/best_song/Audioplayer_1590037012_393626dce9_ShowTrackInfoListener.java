package com.dorvarel.alan_walker.best_song;

final class Audioplayer_1590037012_393626dce9_ShowTrackInfoListener implements TrackInfoListener
{
    final AudioPlayerActivity this$0;
    final AudioItem val$item;
    
    Audioplayer_1590037012_393626dce9_ShowTrackInfoListener(final AudioPlayerActivity this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        AudioPlayerActivity.cancelInfoTimeout(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        // Without info, artist, album and year are set to empty strings, so no details from an
        // earlier track remain.
        if (info != null) {
            this.this$0.infoArtist = info.artist;
            this.this$0.infoAlbum = info.album;
            this.this$0.infoYear = info.year;
        }
        else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoYear = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoFilename = this.val$item.filename;
        AudioPlayerActivity.setTrackInfoText(this.this$0);
        // Set before removeTrackInfoDialog runs, unlike the fallback in
        // Audioplayer_1590037012_393626dce9_ShowBasicTrackInfo.
        this.this$0.showTrackInfo = true;
        AudioPlayerActivity.removeTrackInfoDialog(this.this$0);
        this.this$0.showDialog(2);
    }
}
