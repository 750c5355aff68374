/*
 * Passes Shoutcast track info for one item to the Audio495624 instance, and stores the response
 * HTML only for codes -3 and -1, ignoring every other code.
 */
package com.mivorio.dev413647.app930293;

final class Audio495624_ShoutcastInfoListener implements Callbacks.Listener
{
	final Audio495624 audio;
	final AudioItem item;

	Audio495624_ShoutcastInfoListener(final Audio495624 audio, final AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final ShoutcastInfo info) {
		audio.showTrackInfo(item, info);
	}

	@Override
	public final void onResponse(final String html, final int code) {
		switch (code) {
			case -3:
			case -1:
				audio.lastHtml = html;
			default:
		}
	}
}
