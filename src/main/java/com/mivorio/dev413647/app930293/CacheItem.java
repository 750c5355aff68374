package com.mivorio.dev413647.app930293;

/**
 * One record of the audio cache table, keyed by the track's URI in AudioCacheMap. The screens
 * read its fields directly; AudioCacheMap hands out copies, so a record read once does not change
 * under its reader.
 */
public class CacheItem {

    /**
     * Download and playback states of a track. The name travels in broadcasts and in the saved
     * table, so constants keep their names.
     */
    public enum State {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * The downloaded file's path, as AudioCacheMap.setPath stored it; never null.
     */
    public String fileName = "";

    /**
     * True while the downloaded file is kept in the cache.
     */
    public boolean keep;

    public State state = State.NONE;

    /**
     * The stored playback progress of the track.
     */
    public int progress;

    /**
     * A record with no file, not kept, in state NONE.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
