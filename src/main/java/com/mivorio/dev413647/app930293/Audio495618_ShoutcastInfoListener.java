/*
 * Passes track info results to owner: track info is shown for the stored item, the message for
 * statuses -3 and -1 is kept in lastBadHtml, and other statuses are ignored.
 */
package com.mivorio.dev413647.app930293;

final class Audio495618_ShoutcastInfoListener
		implements Callbacks.Listener {

	final Audio495628 owner;

	final AudioItem item;

	Audio495618_ShoutcastInfoListener(final Audio495628 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final ShoutcastInfo info) {
		this.owner.showTrackInfo(this.item, info);
	}

	@Override
	public final void onResponse(final String msg, final int status) {
		switch (status) {
			case -3:
			case -1: {
				this.owner.lastBadHtml = msg;
				break;
			}
		}
	}
}
