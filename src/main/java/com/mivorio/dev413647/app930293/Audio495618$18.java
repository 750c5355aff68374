package com.mivorio.dev413647.app930293;

/**
 * Fallback that shows dialog 2 with only the item's name and description, all other track fields
 * blank.
 */
final class Audio495618$18
		implements Runnable {

	final Audio495618 this$0;

	final com.mivorio.dev413647.app930293.AudioItem item;

	Audio495618$18(final Audio495618 audio495618, final com.mivorio.dev413647.app930293.AudioItem item) {
		this.this$0 = audio495618;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before dialog 2 is shown.
		this.this$0.removeDialog(3);
		Audio495618.access$5300(this.this$0);
		Audio495618.access$5500(this.this$0);
		this.this$0.trackItemName = this.item.name;
		this.this$0.trackArtist = "";
		this.this$0.trackTitle = "";
		this.this$0.trackAlbum = "";
		this.this$0.trackNotes = "";
		this.this$0.trackItemDescription = this.item.description;
		Audio495618.access$5100(this.this$0);
		this.this$0.trackInfoAvailable = true;
		this.this$0.showDialog(2);
	}
}
