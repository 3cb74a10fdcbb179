/*
 * Fills the activity's info fields from the item alone and opens dialog 2, after first clearing
 * dialog 3 and the pending info timeout.
 */
package com.dorvarel.alan_walker.best_song;

 /**
  * Fallback that shows the info dialog with only the item's title and filename. Artist, album, year
  * and comment are all empty.
  */
 final class Audioplayer_1590037011_14b64c2fd1_ShowBasicTrackInfo implements
                                            Runnable {
                                        final private   AudioItem item;
                                    private  AudioPlayerActivity outer;
                                              Audioplayer_1590037011_14b64c2fd1_ShowBasicTrackInfo(AudioPlayerActivity activity,final   AudioItem item) {
                                              this.outer = activity;
                                              this.item=item;

                                          }
                                        @Override
                                        public final void run() {
                                            // The track info listener and the timeout remove this
                                            // same dialog 3, so whichever of them runs first
                                            // dismisses it.
                                            outer.removeDialog(3);
                                            // Cancelling the timeout stops it from later removing
                                            // the dialog and showing its unable-to-get-track-info
                                            // toast after this info has been shown.
                                            AudioPlayerActivity.cancelInfoTimeout(outer);
                                            // Here removeTrackInfoDialog runs before the info fields are
                                            // filled and before showTrackInfo is set, unlike
                                            // the track info listener.
                                            AudioPlayerActivity.removeTrackInfoDialog(outer);
                                            outer.infoTitle= item.title;
                                            outer.infoArtist= "";
                                            outer.infoAlbum= "";
                                            outer.infoYear= "";
                                            outer.infoComment= "";
                                            // The if/else simply copies item.filename, including a
                                            // null value.
                                            if (item.filename!= null){
                                                outer.infoFilename=item.filename;
                                            }
                                            else{
                                                outer.infoFilename=null;
                                            }
                                            // setTrackInfoText runs only after every info field
                                            // has been assigned, and showTrackInfo is set before
                                            // dialog 2 is requested.
                                            AudioPlayerActivity.setTrackInfoText(outer);
                                            outer.showTrackInfo = true;
                                            outer.showDialog(2);
                                        }
                                    }
