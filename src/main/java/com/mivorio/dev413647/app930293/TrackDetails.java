package com.mivorio.dev413647.app930293;

/** A track's tags, as the track-info dialog shows them. */
public class TrackDetails {
    public String artist;
    public String album;
    public String year;
}
