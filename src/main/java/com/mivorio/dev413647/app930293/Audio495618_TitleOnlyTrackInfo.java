package com.mivorio.dev413647.app930293;

/**
 * Fallback that shows dialog 2 with only the item's name and description, all other track fields
 * blank.
 */
final class Audio495618_TitleOnlyTrackInfo
		implements Runnable {

	final Audio495628 this$0;

	final com.mivorio.dev413647.app930293.AudioItem item;

	Audio495618_TitleOnlyTrackInfo(final Audio495628 audio495618, final com.mivorio.dev413647.app930293.AudioItem item) {
		this.this$0 = audio495618;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before dialog 2 is shown.
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTitle = this.item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
