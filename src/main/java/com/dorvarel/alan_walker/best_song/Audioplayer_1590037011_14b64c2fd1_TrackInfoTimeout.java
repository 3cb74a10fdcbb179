/*
 * Ends a wait for track info by removing dialog 3 and showing a long toast saying the info could
 * not be got. Both info callbacks call cancelInfoTimeout before they remove that dialog
 * themselves.
 */
package com.dorvarel.alan_walker.best_song;

import android.widget.Toast;

 final class Audioplayer_1590037011_14b64c2fd1_TrackInfoTimeout implements
                                        Runnable {
                                    private   AudioPlayerActivity outer;Audioplayer_1590037011_14b64c2fd1_TrackInfoTimeout(AudioPlayerActivity activity) {
                                            this.outer=activity;

                                        }
                                        @Override
                                        public final void run() {
                                            outer.removeDialog(3);
                                            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    }
