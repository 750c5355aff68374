package com.mivorio.dev413647.app930293;

/**
 * Track-info listener for one item.
 */
final class Audio495618_ShoutcastInfoListener
		implements Callbacks.Listener {

	final Audio495628 this$0;

	final com.mivorio.dev413647.app930293.AudioItem item;

	Audio495618_ShoutcastInfoListener(final Audio495628 audio495618, final com.mivorio.dev413647.app930293.AudioItem item) {
		this.this$0 = audio495618;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final ShoutcastInfo info) {
		this.this$0.showTrackInfo(this.item, info);
	}

	@Override
	public final void onResponse(final String msg, final int status) {
		// Only statuses -3 and -1 record the message; all others are ignored.
		switch (status) {
			case -3:
			case -1: {
				this.this$0.lastBadHtml = msg;
				break;
			}
		}
	}
}
