package com.mivorio.dev413647.app930293;

/** The figures of a Shoutcast status page (/7.html) for a live stream. */
public class ShoutcastInfo {

    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Not 0 while the stream is on air. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String currentSong;

    /** The values in the order of the status page. */
    public ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
                         int uniqueListeners, int bitrate, String currentSong) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.currentSong = currentSong != null ? currentSong : "";
    }

    /** The one instance that stands for "no info"; callers compare it by reference. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The title of the song on air, never null. */
    public String getCurrentSong() {
        return currentSong;
    }
}
