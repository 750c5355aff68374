/*
 * Passes Shoutcast track info for one AudioItem on to its owner, and keeps the response HTML on
 * the owner for two result codes.
 */
package com.mivorio.dev413647.app930293;

final class Audio495604_ShoutcastInfoListener implements Callbacks.Listener {
   Audio495604_ShoutcastInfoListener(Audio495628 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(ShoutcastInfo info) {
      this.owner.showTrackInfo(this.item, info);
   }

   @Override
   public final void onResponse(String html, int code) {
      // Only codes -3 and -1 store the HTML; any other response is ignored.
      if(code == -3 || code == -1) {
         this.owner.lastBadHtml = html;
      }

   }

   final Audio495628 owner;
   final AudioItem item;
}
