package com.mivorio.dev413647.app930293;

    final class Audio495616_ShoutcastInfoListener
        implements Callbacks.Listener
    {

        @Override
        public final void onTrackInfo(ShoutcastInfo trackinfo)
        {
            activity.showTrackInfo(val$item, trackinfo);
        }

        @Override
        public final void onResponse(String s, int i)
        {
            // Only codes -3 and -1 keep the response text on the activity. Other codes ignore it.
            if (i == -3 || i == -1)
                activity.lastBadHtml = s;
        }

        final Audio495628 activity;
        final AudioItem val$item;

        Audio495616_ShoutcastInfoListener(Audio495628 audio, AudioItem item)
        {
            activity = audio;
            val$item = item;
        }
    }
