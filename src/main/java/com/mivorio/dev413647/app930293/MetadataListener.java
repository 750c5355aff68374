package com.mivorio.dev413647.app930293;

/**
 * Receives what a metadata task found, on the main thread: a file's tags in the item's title, artist, album and year
 * (null when there are none), and a live stream's status (ShoutcastInfo.empty() when there is none).
 */
public interface MetadataListener {
    void onTrackInfo(AudioItem audioItem, ShoutcastInfo info);
}
