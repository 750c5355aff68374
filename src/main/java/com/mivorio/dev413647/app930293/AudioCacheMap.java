package com.mivorio.dev413647.app930293;

import android.webkit.URLUtil;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache table: one CacheItem per track URI. It is used from the main thread and from worker
 * threads, so every access holds the map's lock, and items are handed out as copies. Every change
 * of a record is reported to statusListener with the record's state, which tells the owner that
 * the table needs saving.
 */
public class AudioCacheMap {

    /**
     * A shared placeholder for a table not yet made.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * The folder of the downloaded files; AudioCacheService sets it from its Context.
     */
    static String directory;

    StatusListener statusListener;

    DeleteListener deleteListener;

    /**
     * The records by key. AudioCacheSaver and AudioCacheLoader reach them while holding the lock.
     */
    final Map<String, CacheItem> items = new LinkedHashMap<>();

    public interface DeleteListener {
        void onDeleted(String uri, String to, boolean success);
    }

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * A copy of the record, or an empty one for an unknown key.
     */
    synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? copy(item) : CacheItem.empty();
    }

    synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.keep;
    }

    synchronized boolean isInCache(String key) {
        return items.containsKey(key);
    }

    /**
     * The stored path of a known key. The screens pass a record's fileName instead, which stands
     * for itself when it is an absolute path. Anything else gives "".
     */
    synchronized String getCachedPath(String keyOrFileName) {
        CacheItem item = items.get(keyOrFileName);
        if (item != null)
            return item.fileName;
        return keyOrFileName != null && new File(keyOrFileName).isAbsolute() ? keyOrFileName : "";
    }

    synchronized CacheItem.State getState(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheItem.State.NONE;
    }

    void setKeep(String uri, boolean keep) {
        CacheItem.State state;
        synchronized (this) {
            CacheItem item = item(uri);
            item.keep = keep;
            state = item.state;
        }
        changed(uri, state);
    }

    void setState(String uri, CacheItem.State state) {
        synchronized (this) {
            item(uri).state = state;
        }
        changed(uri, state);
    }

    void setPath(String uri, String path) {
        CacheItem.State state;
        synchronized (this) {
            CacheItem item = item(uri);
            item.fileName = path;
            state = item.state;
        }
        changed(uri, state);
    }

    void setProgress(String key, int progress) {
        CacheItem.State state;
        synchronized (this) {
            CacheItem item = item(key);
            item.progress = progress;
            state = item.state;
        }
        changed(key, state);
    }

    String getDirectory() {
        return directory;
    }

    /**
     * The file a download of uri goes to: in the cache folder, named after the URL's file name
     * and prefixed with the URI's hash, so that the same URI always gets the same file and two
     * URIs ending in the same name do not share one.
     */
    String getTempPath(String uri) {
        String name = Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * Copies the records of other into this map. other's records win, except that a record kept
     * here is not replaced by one that is not kept.
     */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> theirs = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
                theirs.put(entry.getKey(), copy(entry.getValue()));
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                if (mine == null || !mine.keep || entry.getValue().keep)
                    items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem.State state) {
        StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, state);
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.fileName = item.fileName;
        copy.keep = item.keep;
        copy.state = item.state;
        copy.progress = item.progress;
        return copy;
    }
}
