/*
 * Replaces the wait dialog with owner's track info dialog, filled only from the item's title and
 * description, with artist, album and shoutcast fields blanked.
 */
package com.mivorio.dev413647.app930293;

final class Audio495618_TitleOnlyTrackInfo
		implements Runnable {

	final Audio495628 owner;

	final AudioItem item;

	Audio495618_TitleOnlyTrackInfo(final Audio495628 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(Audio495628.DIALOG_WAIT);
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(Audio495628.DIALOG_TRACK_INFO);
	}
}
