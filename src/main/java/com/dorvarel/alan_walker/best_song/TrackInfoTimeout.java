/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a long toast, with the
 * activity as Context.
 */
package com.dorvarel.alan_walker.best_song;

import android.widget.Toast;

final class TrackInfoTimeout implements Runnable {
   final AudioPlayerActivity this$0;

   TrackInfoTimeout(AudioPlayerActivity activity) {
      this.this$0 = activity;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
