package com.dorvarel.alan_walker.best_song;

 /**
  * Fills the player's info fields from fetched track info, then opens dialog 2.
  */
 final class Audioplayer_1590037011_14b64c2fd1$17 implements TrackInfoListener {
                                      final private   AudioItem item;
                                      private  AudioPlayerActivity outer;Audioplayer_1590037011_14b64c2fd1$17(
                                            AudioPlayerActivity audioplayer_1590037011_14b64c2fd1,final AudioItem item) {
                                            this.outer = audioplayer_1590037011_14b64c2fd1;
                                            this.item=item;
                                        }

                                        @Override
                                        public final void onTrackInfo(final TrackInfo trackInfo) {
                                            // Dialog 3 is removed before the info dialog is shown.
                                            outer.removeDialog(3);
                                            AudioPlayerActivity.access$5300(outer);
                                            outer.infoTitle= item.title;
                                            // Without track info, artist, album and year become
                                            // empty strings rather than null. infoComment is
                                            // always empty.
                                            if (trackInfo!=null){
                                                outer.infoArtist= trackInfo.artist;
                                                outer.infoAlbum= trackInfo.album;
                                                outer.infoYear= trackInfo.year;
                                            }else {
                                                outer.infoArtist= "";
                                                outer.infoAlbum= "";
                                                outer.infoYear= "";
                                            }
                                            outer.infoComment= "";
                                            // infoFilename simply mirrors item.filename and stays null
                                            // when the item has none.
                                            if (item.filename != null){
                                                outer.infoFilename=item.filename;
                                            }
                                            else{
                                                outer.infoFilename=null;
                                            }

                                            AudioPlayerActivity.access$5100(outer);
                                            // The flag is set before access$5500 and
                                            // showDialog(2), so both run with the request already
                                            // marked.
                                            outer.showTrackInfo = true;
                                            AudioPlayerActivity.access$5500(outer);
                                            outer.showDialog(2);
                                        }
                                    }
