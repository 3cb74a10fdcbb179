/*
 * Takes the track info delivered for one item and shows it in the activity's info dialog, after
 * clearing dialog 3 and the pending info timeout.
 */
package com.dorvarel.alan_walker.best_song;

 final class Audioplayer_1590037011_14b64c2fd1_ShowTrackInfoListener implements TrackInfoListener {
                                      final private   AudioItem item;
                                      private  AudioPlayerActivity outer;Audioplayer_1590037011_14b64c2fd1_ShowTrackInfoListener(
                                            AudioPlayerActivity activity,final AudioItem item) {
                                            this.outer = activity;
                                            this.item=item;
                                        }

                                        @Override
                                        public final void onTrackInfo(final TrackInfo trackInfo) {
                                            // Dialog 3 and the info timeout are cleared first, so
                                            // the timeout's toast cannot follow a successful
                                            // result. The fallback runnable does the same.
                                            outer.removeDialog(3);
                                            AudioPlayerActivity.cancelInfoTimeout(outer);
                                            // The title always comes from the item and never from
                                            // trackInfo.
                                            outer.infoTitle= item.title;
                                            // Without track info, artist, album and year become
                                            // empty strings rather than null. infoComment is
                                            // always empty.
                                            if (trackInfo!=null){
                                                // Values from trackInfo are copied as they are, so a
                                                // null artist, album or year stays null rather than
                                                // becoming empty.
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

                                            // This is called only after all six info fields are
                                            // set, whether or not trackInfo was null.
                                            AudioPlayerActivity.setTrackInfoText(outer);
                                            // The flag is set before removeTrackInfoDialog and
                                            // showDialog(2), so both run with the request already
                                            // marked.
                                            outer.showTrackInfo = true;
                                            AudioPlayerActivity.removeTrackInfoDialog(outer);
                                            outer.showDialog(2);
                                        }
                                    }
