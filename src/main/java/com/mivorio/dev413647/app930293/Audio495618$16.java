package com.mivorio.dev413647.app930293;

/**
 * Track-info listener for one item.
 */
final class Audio495618$16
		implements Callbacks.Listener {

	final Audio495618 this$0;

	final com.mivorio.dev413647.app930293.AudioItem item;

	Audio495618$16(final Audio495618 audio495618, final com.mivorio.dev413647.app930293.AudioItem item) {
		this.this$0 = audio495618;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final ShoutcastInfo info) {
		Audio495618.access$3300(this.this$0, this.item, info);
	}

	@Override
	public final void onError(final String msg, final int status) {
		// Only statuses -3 and -1 record the message; all others are ignored.
		switch (status) {
			case -3:
			case -1: {
				this.this$0.trackInfoError = msg;
				break;
			}
		}
	}
}
