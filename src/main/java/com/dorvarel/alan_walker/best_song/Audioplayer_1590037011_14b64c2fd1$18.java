package com.dorvarel.alan_walker.best_song;

 /**
  * Fallback that shows the info dialog with only the item's title and filename. Artist, album, year
  * and comment are all empty.
  */
 final class Audioplayer_1590037011_14b64c2fd1$18 implements
                                            Runnable {
                                        final private   AudioItem item;
                                    private  AudioPlayerActivity outer;
                                              Audioplayer_1590037011_14b64c2fd1$18(AudioPlayerActivity audioplayer_1590037011_14b64c2fd1,final   AudioItem item) {
                                              this.outer = audioplayer_1590037011_14b64c2fd1;
                                              this.item=item;

                                          }
                                        @Override
                                        public final void run() {
                                            outer.removeDialog(3);
                                            AudioPlayerActivity.access$5300(outer);
                                            // Here access$5500 runs before the info fields are
                                            // filled and before showTrackInfo is set, unlike
                                            // the track info listener.
                                            AudioPlayerActivity.access$5500(outer);
                                            outer.infoTitle= item.title;
                                            outer.infoArtist= "";
                                            outer.infoAlbum= "";
                                            outer.infoYear= "";
                                            outer.infoComment= "";
                                            if (item.filename!= null){
                                                outer.infoFilename=item.filename;
                                            }
                                            else{
                                                outer.infoFilename=null;
                                            }
                                            AudioPlayerActivity.access$5100(outer);
                                            // The flag is set just before showDialog(2), as in the
                                            // track info listener.
                                            outer.showTrackInfo = true;
                                            outer.showDialog(2);
                                        }
                                    }
