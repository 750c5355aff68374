/*
 * Fallback for an Audio495624 screen, using that class's own dialog IDs. It closes the
 * getting-info dialog, fills the track-info fields from the item alone, and opens the track info
 * dialog.
 */
package com.mivorio.dev413647.app930293;

final class Audio495624_TitleOnlyTrackInfo implements Runnable
{
	final Audio495624 audio;
	final AudioItem item;

	Audio495624_TitleOnlyTrackInfo(final Audio495624 audio, final AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}
	
	@Override
    public final void run() {
        // cancel dialog
        audio.removeDialog(Audio495624.ID_GETTING_TRACK_INFO_DIALOG);
        // Only the title and description come from the item; everything else is blank.
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio495624.ID_TRACK_INFO_DIALOG);
    }
}
