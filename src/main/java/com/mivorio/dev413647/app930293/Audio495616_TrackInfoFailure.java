/*
 * Failure path for a track info request: it closes the wait dialog and shows a long toast. The
 * activity's track-info fields keep whatever values they held.
 */
package com.mivorio.dev413647.app930293;

import android.widget.Toast;

    final class Audio495616_TrackInfoFailure
        implements Runnable
    {

        @Override
        public final void run()
        {
            activity.removeDialog(Audio495628.DIALOG_WAIT);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audio495628 activity;

        Audio495616_TrackInfoFailure(Audio495628 audio)
        {
            activity = audio;
        }
    }
