package com.mivorio.dev413647.app930293;

final class Audio495608$18 implements Runnable {
   Audio495608$18(Audio495608 var1, AudioItem var2) {
      this.owner = var1;
      this.item = var2;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      this.owner.clearTrackInfo();
      // Here prepareTrackInfo runs before the fields are filled in, and artist, album and year are
      // always blank.
      this.owner.prepareTrackInfo();
      this.owner.trackInfoTitle = this.item.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.refreshTrackInfo();
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }

   final Audio495608 owner;
   final AudioItem item;
}
