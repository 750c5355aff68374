package com.mivorio.dev413647.app930293;

import android.widget.Toast;

/**
 * Used when track info can't be obtained: removes dialog 3 and shows a toast.
 */
final class Audio495628_TrackInfoFailure
	implements Runnable
{

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio495628 owner;

	Audio495628_TrackInfoFailure(Audio495628 audio)
	{
		owner = audio;
	}
}
