package com.mivorio.dev413647.app930293;

/**
 * Told of every change of a cache record, with the record's key and its state.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.State status);
}
