package com.mivorio.dev413647.app930293;

/**
 * Fills the track fields for one item and swaps dialog 3 for dialog 2.
 */
final class Audio495618$17
		implements DialogListener {

	final Audio495618 this$0;

	final com.mivorio.dev413647.app930293.AudioItem item;

	Audio495618$17(final Audio495618 audio495618, final com.mivorio.dev413647.app930293.AudioItem item) {
		this.this$0 = audio495618;
		this.item = item;
	}

	@Override
	public final void onTrackDetails(final TrackDetails trackDetails) {
		this.this$0.removeDialog(3);
		Audio495618.access$5300(this.this$0);
		this.this$0.trackItemName = this.item.name;
		// Null details blank artist, title and album so values from an earlier track never show.
		// Notes are always cleared.
		if (trackDetails != null) {
			this.this$0.trackArtist = trackDetails.artist;
			this.this$0.trackTitle = trackDetails.title;
			this.this$0.trackAlbum = trackDetails.album;
		}
		else {
			this.this$0.trackArtist = "";
			this.this$0.trackTitle = "";
			this.this$0.trackAlbum = "";
		}
		this.this$0.trackNotes = "";
		this.this$0.trackItemDescription = this.item.description;
		Audio495618.access$5100(this.this$0);
		this.this$0.trackInfoAvailable = true;
		Audio495618.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}
}
