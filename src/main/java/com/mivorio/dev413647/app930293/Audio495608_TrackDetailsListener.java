package com.mivorio.dev413647.app930293;

final class Audio495608_TrackDetailsListener implements DialogListener {
   Audio495608_TrackDetailsListener(Audio495628 var1, AudioItem var2) {
      this.owner = var1;
      this.item = var2;
   }

   @Override
   public final void onTrackDetails(TrackDetails var1) {
      // Dialog 3 is removed first and dialog 2 is shown last, after all track fields are set.
      this.owner.removeDialog(3);
      this.owner.trackInfoTitle = this.item.title;
      if(var1 != null) {
         this.owner.trackInfoArtist = var1.artist;
         this.owner.trackInfoAlbum = var1.album;
         this.owner.trackInfoYear = var1.year;
      } else {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }

      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }

   final Audio495628 owner;
   final AudioItem item;
}
