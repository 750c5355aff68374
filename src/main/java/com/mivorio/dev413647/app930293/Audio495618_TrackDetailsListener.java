/*
 * Receives track details for an item and shows them in owner's track info dialog in place of the
 * wait dialog. The title and description come from the item, and the artist and album come from
 * the details.
 */
package com.mivorio.dev413647.app930293;

final class Audio495618_TrackDetailsListener
		implements DialogListener {

	final Audio495628 owner;

	final AudioItem item;

	Audio495618_TrackDetailsListener(final Audio495628 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackDetails(final TrackDetails trackDetails) {
		// The wait dialog is removed before any field is set, so it closes whether or not details
		// arrived.
		this.owner.removeDialog(Audio495628.DIALOG_WAIT);
		this.owner.trackInfoTitle = this.item.title;
		// Null details blank artist and album so values from an earlier track never show.
		// Notes are always cleared.
		if (trackDetails != null) {
			this.owner.trackInfoArtist = trackDetails.artist;
			this.owner.trackInfoAlbum = trackDetails.album;
		}
		else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(Audio495628.DIALOG_TRACK_INFO);
	}
}
