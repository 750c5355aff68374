/*
 * Closes the owner's wait dialog and opens the track-info dialog with the track's title and
 * description, plus the artist, album and year from the details. When the details are null those
 * three are empty strings, and the Shoutcast text is always cleared.
 */
package com.mivorio.dev413647.app930293;

final class Audio495628_TrackDetailsListener implements DialogListener {

	@Override
	public final void onTrackDetails(TrackDetails trackDetails) {
		owner.removeDialog(Audio495628.DIALOG_WAIT);
		owner.trackInfoTitle = track.title;
		if (trackDetails != null) {
			owner.trackInfoArtist = trackDetails.artist;
			owner.trackInfoAlbum = trackDetails.album;
			owner.trackInfoYear = trackDetails.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.track.description;
		this.owner.showingTrackInfo = true;
		owner.showDialog(Audio495628.DIALOG_TRACK_INFO);
	}

	final Audio495628 owner;
	final AudioItem track;

	Audio495628_TrackDetailsListener(Audio495628 audio, AudioItem audioitem)
	{
		owner = audio;
		track = audioitem;
	}
}
