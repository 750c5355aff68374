/*
 * Failure path for a track info request: it closes the wait dialog, shows a long toast, and leaves
 * the owner's track-info fields untouched.
 */
package com.mivorio.dev413647.app930293;

import android.widget.Toast;

final class Audio495608_TrackInfoFailure implements Runnable {
   Audio495608_TrackInfoFailure(Audio495628 owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(Audio495628.DIALOG_WAIT);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }

   final Audio495628 owner;
}
