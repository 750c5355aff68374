package com.mivorio.dev413647.app930293;

/** Receives a track's details for the track-info dialog; null when there are none. */
public interface DialogListener {
    void onTrackDetails(TrackDetails details);
}
