package com.dorvarel.alan_walker.best_song;

 /**
  * Fallback that shows the info dialog with only the item's title and path. Artist, album, genre
  * and comment are all empty.
  */
 final class Audioplayer_1590037011_14b64c2fd1$18 implements
                                            Runnable {
                                        final private   AudioItem item;
                                    private  Audioplayer_1590037011_14b64c2fd1 outer;
                                              Audioplayer_1590037011_14b64c2fd1$18(Audioplayer_1590037011_14b64c2fd1 audioplayer_1590037011_14b64c2fd1,final   AudioItem item) {
                                              this.outer = audioplayer_1590037011_14b64c2fd1;
                                              this.item=item;

                                          }
                                        @Override
                                        public final void run() {
                                            outer.removeDialog(3);
                                            Audioplayer_1590037011_14b64c2fd1.access$5300(outer);
                                            // Here access$5500 runs before the info fields are
                                            // filled and before infoDialogRequested is set, unlike
                                            // the track info listener.
                                            Audioplayer_1590037011_14b64c2fd1.access$5500(outer);
                                            outer.infoTitle= item.title;
                                            outer.infoArtist= "";
                                            outer.infoAlbum= "";
                                            outer.infoGenre= "";
                                            outer.infoComment= "";
                                            if (item.path!= null){
                                                outer.infoPath=item.path;
                                            }
                                            else{
                                                outer.infoPath=null;
                                            }
                                            Audioplayer_1590037011_14b64c2fd1.access$5100(outer);
                                            // The flag is set just before showDialog(2), as in the
                                            // track info listener.
                                            outer.infoDialogRequested = true;
                                            outer.showDialog(2);
                                        }
                                    }
