package com.mivorio.dev413647.app930293;

final class Audio495604_ShoutcastInfoListener implements Callbacks.Listener {
   Audio495604_ShoutcastInfoListener(Audio495628 var1, AudioItem var2) {
      this.owner = var1;
      this.item = var2;
   }

   @Override
   public final void onTrackInfo(ShoutcastInfo var1) {
      this.owner.showTrackInfo(this.item, var1);
   }

   @Override
   public final void onResponse(String var1, int var2) {
      // Only error codes -3 and -1 keep the offending text in lastBadHtml; any other code is
      // ignored.
      if(var2 == -3 || var2 == -1) {
         this.owner.lastBadHtml = var1;
      }

   }

   final Audio495628 owner;
   final AudioItem item;
}
