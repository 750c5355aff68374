/*
 * Closes the owner's wait dialog and opens the track-info dialog, filled only with the track's
 * title and description; artist, album, year and Shoutcast text are set to empty strings.
 */
package com.mivorio.dev413647.app930293;

final class Audio495628_TitleOnlyTrackInfo implements Runnable {

	@Override
	public final void run() {
		owner.removeDialog(Audio495628.DIALOG_WAIT);
		owner.trackInfoTitle = track.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		owner.showingTrackInfo = true;
		owner.showDialog(Audio495628.DIALOG_TRACK_INFO);
	}

	final Audio495628 owner;
	final AudioItem track;


	Audio495628_TitleOnlyTrackInfo(Audio495628 audio, AudioItem audioitem)
	{
		owner = audio;
		track = audioitem;
	}
}
