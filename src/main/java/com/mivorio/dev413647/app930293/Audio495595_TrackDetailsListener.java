package com.mivorio.dev413647.app930293;

final class Audio495595_TrackDetailsListener implements DialogListener {

	final Audio495595 audio;
	final AudioItem item;
	
	Audio495595_TrackDetailsListener(Audio495595 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackDetails(TrackDetails details) {
		// 3 is the loading track info dialog
		audio.removeDialog(3);


		audio.trackInfoTitle = item.title;
		// Null details mean no metadata. The fields are blanked so values from an earlier track
		// are not shown.
		if( details != null ) {
			audio.trackInfoArtist = details.artist;
			audio.trackInfoAlbum = details.album;
			audio.trackInfoYear = details.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";			
		}			
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showingTrackInfo = true;
		// Fields are configured after the values and expansion are set, and before dialog 2 is
		// shown.
		// 2 is the track info dialog
		audio.showDialog(2);
	}

}
