/*
 * Fallback that closes the wait dialog and fills the owner's track-info fields from the item
 * alone, using its title and description and blanking the rest. It then opens the track info
 * dialog.
 */
package com.mivorio.dev413647.app930293;

final class Audio495608_TitleOnlyTrackInfo implements Runnable {
   Audio495608_TitleOnlyTrackInfo(Audio495628 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(Audio495628.DIALOG_WAIT);
      // Artist, album and year are always blank here.
      this.owner.trackInfoTitle = this.item.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(Audio495628.DIALOG_TRACK_INFO);
   }

   final Audio495628 owner;
   final AudioItem item;
}
