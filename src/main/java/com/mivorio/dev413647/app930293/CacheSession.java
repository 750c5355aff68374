package com.mivorio.dev413647.app930293;

import android.app.PendingIntent;

/**
 * What a bound client may ask of the audio cache; AudioCacheService implements it. Keys are the
 * tracks' URIs.
 */
public interface CacheSession {
    CacheItem getCacheItem(String uri);

    boolean isDownloaded(String key);

    boolean isInCache(String key);

    String getCachedPath(String key);

    boolean enqueueDownload(String uri);

    void cancelDownload(String uri);

    void setKeep(String uri, boolean keep);

    boolean deleteCached(String filename);

    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent);

    void mergeCache(String filename);

    void setCurrent(String filenameToSet);

    void setProgress(String key, int progress);

    void setStatus(String key, CacheItem.State status);
}
