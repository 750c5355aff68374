/*
 * Once details arrive, closes the progress dialog, fills the Audio495624 track-info fields for one
 * item and shows the track info dialog.
 */
package com.mivorio.dev413647.app930293;

final class Audio495624_TrackDetailsListener implements DialogListener
{
	final Audio495624 audio;
	final AudioItem item;

	Audio495624_TrackDetailsListener(final Audio495624 audio, final AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackDetails(final TrackDetails details) {
		audio.removeDialog(Audio495624.ID_GETTING_TRACK_INFO_DIALOG);
		audio.trackInfoTitle = item.title;
		// Null details still show the dialog, with artist, album and year blank; the Shoutcast
		// field is cleared either way.
		if (details != null) {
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
		audio.showDialog(Audio495624.ID_TRACK_INFO_DIALOG);
	}
}
