package com.mivorio.dev413647.app930293;

/**
 * Fills the track fields for one item and swaps dialog 3 for dialog 2.
 */
final class Audio495618_TrackDetailsListener
		implements DialogListener {

	final Audio495628 this$0;

	final com.mivorio.dev413647.app930293.AudioItem item;

	Audio495618_TrackDetailsListener(final Audio495628 audio495618, final com.mivorio.dev413647.app930293.AudioItem item) {
		this.this$0 = audio495618;
		this.item = item;
	}

	@Override
	public final void onTrackDetails(final TrackDetails trackDetails) {
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTitle = this.item.title;
		// Null details blank artist and album so values from an earlier track never show.
		// Notes are always cleared.
		if (trackDetails != null) {
			this.this$0.trackInfoArtist = trackDetails.artist;
			this.this$0.trackInfoAlbum = trackDetails.album;
		}
		else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
