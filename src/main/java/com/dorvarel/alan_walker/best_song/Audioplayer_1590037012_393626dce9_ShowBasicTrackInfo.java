package com.dorvarel.alan_walker.best_song;

final class Audioplayer_1590037012_393626dce9_ShowBasicTrackInfo implements Runnable
{
    final AudioPlayerActivity this$0;
    final AudioItem val$item;
    
    Audioplayer_1590037012_393626dce9_ShowBasicTrackInfo(final AudioPlayerActivity this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        // Fallback with no track info. Only the item's title and filename are shown; the other
        // fields are blanked so an earlier track's values do not remain.
        this.this$0.removeDialog(3);
        AudioPlayerActivity.cancelInfoTimeout(this.this$0);
        AudioPlayerActivity.removeTrackInfoDialog(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoYear = "";
        this.this$0.infoComment = "";
        this.this$0.infoFilename = this.val$item.filename;
        AudioPlayerActivity.setTrackInfoText(this.this$0);
        this.this$0.showTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
