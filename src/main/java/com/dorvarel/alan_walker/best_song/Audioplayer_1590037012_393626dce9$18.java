package com.dorvarel.alan_walker.best_song;

final class Audioplayer_1590037012_393626dce9$18 implements Runnable
{
    final Audioplayer_1590037012_393626dce9 this$0;
    final AudioItem val$item;
    
    Audioplayer_1590037012_393626dce9$18(final Audioplayer_1590037012_393626dce9 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        // Fallback with no track info. Only the item's title and description are shown; the other
        // fields are blanked so an earlier track's values do not remain.
        this.this$0.removeDialog(3);
        Audioplayer_1590037012_393626dce9.access$5300(this.this$0);
        Audioplayer_1590037012_393626dce9.access$5500(this.this$0);
        this.this$0.trackTitle = this.val$item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackGenre = "";
        this.this$0.trackNotes = "";
        this.this$0.trackDescription = this.val$item.description;
        Audioplayer_1590037012_393626dce9.access$5100(this.this$0);
        this.this$0.trackInfoReady = true;
        this.this$0.showDialog(2);
    }
}
