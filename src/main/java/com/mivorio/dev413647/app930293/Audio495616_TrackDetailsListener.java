/*
 * Shows fetched details for one item on the activity. It closes the wait dialog, fills the
 * track-info fields from the item and the details, then opens the track info dialog.
 */
package com.mivorio.dev413647.app930293;

    final class Audio495616_TrackDetailsListener
        implements DialogListener
    {

        @Override
        public final void onTrackDetails(TrackDetails trackdetails)
        {
            // Dialog 3 is removed before dialog 2 is shown.
            activity.removeDialog(Audio495628.DIALOG_WAIT);
            // The title always comes from the item, never from the details.
            activity.trackInfoTitle = item.title;
            // Without details, artist, album and year are blanked so values from a previous track
            // do not show.
            if (trackdetails != null)
            {
                activity.trackInfoArtist = trackdetails.artist;
                activity.trackInfoAlbum = trackdetails.album;
                activity.trackInfoYear = trackdetails.year;
            } else
            {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            // Shoutcast text is blanked on this path whether or not details arrived.
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.showingTrackInfo = true;
            activity.showDialog(Audio495628.DIALOG_TRACK_INFO);
        }

        /**
         * The activity whose fields are filled; item is the track the request was made for.
         */
        final Audio495628 activity;
        final AudioItem item;

        Audio495616_TrackDetailsListener(Audio495628 audio, AudioItem item)
        {
            activity = audio;
            this.item = item;
        }
    }
