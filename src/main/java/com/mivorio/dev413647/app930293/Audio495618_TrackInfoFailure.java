package com.mivorio.dev413647.app930293;

import android.widget.Toast;

final class Audio495618_TrackInfoFailure
		implements Runnable {

	final Audio495628 this$0;

	Audio495618_TrackInfoFailure(final Audio495628 audio495618) {
		this.this$0 = audio495618;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
