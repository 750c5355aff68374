/*
 * Shows fetched details for one item. The title and description come from the item, and artist,
 * album and year come from the details. The owner's fields are filled between closing the wait
 * dialog and opening the track info dialog.
 */
package com.mivorio.dev413647.app930293;

final class Audio495604_TrackDetailsListener implements DialogListener {
   Audio495604_TrackDetailsListener(Audio495628 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onTrackDetails(TrackDetails details) {
      // Dialog 3 is removed first and dialog 2 is shown last, after all track fields are set.
      this.owner.removeDialog(Audio495628.DIALOG_WAIT);
      this.owner.trackInfoTitle = this.item.title;
      // Null details blank the three fields, so values from the previous track do not stay on the
      // owner.
      if(details != null) {
         this.owner.trackInfoArtist = details.artist;
         this.owner.trackInfoAlbum = details.album;
         this.owner.trackInfoYear = details.year;
      } else {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }

      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(Audio495628.DIALOG_TRACK_INFO);
   }

   final Audio495628 owner;
   final AudioItem item;
}
