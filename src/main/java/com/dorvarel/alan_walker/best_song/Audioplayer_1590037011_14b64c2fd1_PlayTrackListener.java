/*
 * Track-load callback that plays one item once its data arrives, and copies selected status
 * messages onto the activity.
 */
package com.dorvarel.alan_walker.best_song;

 final class Audioplayer_1590037011_14b64c2fd1_PlayTrackListener implements TrackLoader.TrackLoadListener {

                                           private final  AudioItem
                                                item;
                                            /**
                                             * outer is the activity whose statusMessage and
                                             * playTrack the callbacks use. item is fixed at
                                             * construction, so each load needs its own listener.
                                             */
                                            private  AudioPlayerActivity outer;Audioplayer_1590037011_14b64c2fd1_PlayTrackListener(
                                            AudioPlayerActivity parent,final AudioItem item) {
                                            this.outer = parent;
                                            this.item=item;
                                        }

                                        @Override
                                        public final void onTrackLoaded(final TrackData trackData) {
                                            // Passes the activity, the item given at construction
                                            // and the loaded data to the static
                                            // AudioPlayerActivity.playTrack.
                                            AudioPlayerActivity.playTrack(outer, item, trackData);
                                        }

                                        @Override
                                        public final void onStatus(final String message, final  int id) {
                                            // Only ids -3 and -1 record the message. Any other
                                            // error id is ignored and leaves statusMessage
                                            // unchanged.
                                            if (id==-3 || id==-1){
                                                outer.statusMessage = message;
                                            }

                                        }
                                    }
