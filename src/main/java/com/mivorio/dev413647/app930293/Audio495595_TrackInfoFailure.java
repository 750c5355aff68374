package com.mivorio.dev413647.app930293;

import android.widget.Toast;

final class Audio495595_TrackInfoFailure implements Runnable {
	final Audio495595 audio;
   	
	Audio495595_TrackInfoFailure(Audio495595 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// 3 is the loading track info dialog
		audio.removeDialog(3);
 	   	// The loading dialog is removed first so the toast is not hidden
 	   	// behind it.
 	   	Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
