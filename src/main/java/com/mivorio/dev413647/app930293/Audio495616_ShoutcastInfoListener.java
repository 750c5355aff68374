/*
 * Passes a Shoutcast track-info result for one item to the activity's showTrackInfo, and records
 * some response texts on the activity.
 */
package com.mivorio.dev413647.app930293;

    final class Audio495616_ShoutcastInfoListener
        implements Callbacks.Listener
    {

        @Override
        public final void onTrackInfo(ShoutcastInfo trackinfo)
        {
            activity.showTrackInfo(item, trackinfo);
        }

        @Override
        public final void onResponse(String html, int code)
        {
            // Only codes -3 and -1 keep the response text on the activity. Other codes ignore it.
            if (code == -3 || code == -1)
                activity.lastBadHtml = html;
        }

        /**
         * The activity that displays the result and receives the text; item is the track the
         * lookup was made for.
         */
        final Audio495628 activity;
        final AudioItem item;

        Audio495616_ShoutcastInfoListener(Audio495628 audio, AudioItem item)
        {
            activity = audio;
            this.item = item;
        }
    }
