package com.mivorio.dev413647.app930293;

import android.widget.Toast;

final class Audio495604_TrackInfoFailure implements Runnable {
   Audio495604_TrackInfoFailure(Audio495628 var1) {
      this.owner = var1;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      // Closes dialog 3, then shows a long toast; 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
   }

   final Audio495628 owner;
}
