package com.mivorio.dev413647.app930293;

import android.widget.Toast;

    final class Audio495616_TrackInfoFailure
        implements Runnable
    {

        @Override
        public final void run()
        {
            activity.removeDialog(3);
            // Dialog 3 is dismissed first. Duration 1 is Toast.LENGTH_LONG.
            Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
        }

        final Audio495628 activity;

        Audio495616_TrackInfoFailure(Audio495628 audio)
        {
            activity = audio;
        }
    }
