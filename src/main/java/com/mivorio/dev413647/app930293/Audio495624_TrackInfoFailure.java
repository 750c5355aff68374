/*
 * Closes the progress dialog on the Audio495624 instance and shows a long toast saying the track
 * info could not be obtained.
 */
package com.mivorio.dev413647.app930293;

import android.widget.Toast;

final class Audio495624_TrackInfoFailure implements Runnable
{
	final Audio495624 audio;

	Audio495624_TrackInfoFailure(final Audio495624 audio) {
		super();
		this.audio = audio;
	}

	@Override
    public final void run() {
        // cancel dialog
        audio.removeDialog(Audio495624.ID_GETTING_TRACK_INFO_DIALOG);
        // error
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
