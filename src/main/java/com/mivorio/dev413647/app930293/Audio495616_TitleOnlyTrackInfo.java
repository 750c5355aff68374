package com.mivorio.dev413647.app930293;

    final class Audio495616_TitleOnlyTrackInfo
        implements Runnable
    {

        @Override
        public final void run()
        {
            // This fallback shows only the item's title and description, with all other fields
            // blank.
            activity.removeDialog(3);
            activity.trackInfoTitle = val$item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = val$item.description;
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }

        final Audio495628 activity;
        final AudioItem val$item;

        Audio495616_TitleOnlyTrackInfo(Audio495628 audio, AudioItem item)
        {
            activity = audio;
            val$item = item;
        }
    }
