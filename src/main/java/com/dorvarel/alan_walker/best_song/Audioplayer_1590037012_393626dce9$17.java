package com.dorvarel.alan_walker.best_song;

final class Audioplayer_1590037012_393626dce9$17 implements TrackInfoListener
{
    final Audioplayer_1590037012_393626dce9 this$0;
    final AudioItem val$item;
    
    Audioplayer_1590037012_393626dce9$17(final Audioplayer_1590037012_393626dce9 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        Audioplayer_1590037012_393626dce9.access$5300(this.this$0);
        this.this$0.trackTitle = this.val$item.title;
        // Without info, artist, album and genre are set to empty strings, so no details from an
        // earlier track remain.
        if (info != null) {
            this.this$0.trackArtist = info.artist;
            this.this$0.trackAlbum = info.album;
            this.this$0.trackGenre = info.genre;
        }
        else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackGenre = "";
        }
        this.this$0.trackNotes = "";
        this.this$0.trackDescription = this.val$item.description;
        Audioplayer_1590037012_393626dce9.access$5100(this.this$0);
        // Set before access$5500 runs, unlike the fallback in $18.
        this.this$0.trackInfoReady = true;
        Audioplayer_1590037012_393626dce9.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
