/*
 * Closes the owner's wait dialog and shows a long toast saying the track info could not be
 * retrieved.
 */
package com.mivorio.dev413647.app930293;

import android.widget.Toast;

final class Audio495628_TrackInfoFailure
	implements Runnable
{

	@Override
	public final void run()
	{
		owner.removeDialog(Audio495628.DIALOG_WAIT);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio495628 owner;

	Audio495628_TrackInfoFailure(Audio495628 audio)
	{
		owner = audio;
	}
}
