package com.mivorio.dev413647.app930293;

final class Audio495608_TitleOnlyTrackInfo implements Runnable {
   Audio495608_TitleOnlyTrackInfo(Audio495628 var1, AudioItem var2) {
      this.owner = var1;
      this.item = var2;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      // Artist, album and year are always blank here.
      this.owner.trackInfoTitle = this.item.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }

   final Audio495628 owner;
   final AudioItem item;
}
