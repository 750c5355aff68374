/*
 * Fallback that shows the track info dialog from the item's own data. It closes the wait dialog,
 * sets the activity's track-info fields, then opens the dialog.
 */
package com.mivorio.dev413647.app930293;

    final class Audio495616_TitleOnlyTrackInfo
        implements Runnable
    {

        @Override
        public final void run()
        {
            // This fallback shows only the item's title and description, with all other fields
            // blank.
            activity.removeDialog(Audio495628.DIALOG_WAIT);
            // Only the item is read here, so this path needs no fetched data at all.
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.showingTrackInfo = true;
            activity.showDialog(Audio495628.DIALOG_TRACK_INFO);
        }

        final Audio495628 activity;
        final AudioItem item;

        Audio495616_TitleOnlyTrackInfo(Audio495628 audio, AudioItem item)
        {
            activity = audio;
            this.item = item;
        }
    }
