/*
 * Shows the track info dialog for an item with only its title and description, after closing the
 * loading dialog and clearing the artist, album, year and stream fields left from any earlier
 * lookup.
 */
package com.mivorio.dev413647.app930293;

final class Audio495595_TitleOnlyTrackInfo implements Runnable {
	final Audio495595 audio;
	final AudioItem item;
	
	Audio495595_TitleOnlyTrackInfo(Audio495595 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// 3 is the loading track info dialog
		audio.removeDialog(3);
			

		audio.trackInfoTitle = item.title;
	 	audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showingTrackInfo = true;
		
		// 2 is the track info dialog
		audio.showDialog(2);
	}
}
