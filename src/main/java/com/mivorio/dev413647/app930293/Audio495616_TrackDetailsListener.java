package com.mivorio.dev413647.app930293;

    final class Audio495616_TrackDetailsListener
        implements DialogListener
    {

        @Override
        public final void onTrackDetails(TrackDetails trackdetails)
        {
            // Dialog 3 is removed before dialog 2 is shown.
            activity.removeDialog(3);
            activity.trackInfoTitle = val$item.title;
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
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = val$item.description;
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }

        final Audio495628 activity;
        final AudioItem val$item;

        Audio495616_TrackDetailsListener(Audio495628 audio, AudioItem item)
        {
            activity = audio;
            val$item = item;
        }
    }
