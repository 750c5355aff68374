/*
 * Passes stream callbacks for one AudioItem to the Audio495595 screen, which shows the track info
 * and keeps the response HTML only for codes -3 and -1.
 */
package com.mivorio.dev413647.app930293;

final class Audio495595_ShoutcastInfoListener implements Callbacks.Listener {
	final AudioItem item;
	final Audio495595 audio;
	
	Audio495595_ShoutcastInfoListener(Audio495595 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(ShoutcastInfo info) {
		audio.showTrackInfo( item, info );
	}

	@Override
	public final void onResponse(String html, int code) {
		if (code != -3) {
			if (code != -1)
				return;
		}
		audio.lastHtml = html;
	}
}
