/*
 * Passes Shoutcast track info for one track to its Audio495628 owner for display, and keeps the
 * raw HTML of any response with status -3 or -1 in the owner's lastBadHtml.
 */
package com.mivorio.dev413647.app930293;

final class Audio495628_ShoutcastInfoListener implements Callbacks.Listener {

	@Override
	public final void onTrackInfo(ShoutcastInfo shoutcastInfo) {
		owner.showTrackInfo(track, shoutcastInfo);
	}
	
	@Override
	public final void onResponse(String html, int status) {
		if (status == -3 || status == -1)
			owner.lastBadHtml = html;
	}
	final Audio495628 owner;
	final AudioItem track;
	
	Audio495628_ShoutcastInfoListener(Audio495628 audio, AudioItem audioitem)
	{
		owner = audio;
		track = audioitem;
	}
}
