package com.mivorio.dev413647.app930293;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.Closeable;
import java.io.IOException;

/**
 * The common base of the tasks that fetch a track's info. Each hands its result to its listener in onPostExecute, on
 * the main thread, and a cancelled task never calls back.
 */
public abstract class MetadataFetchTask<P, R> extends AsyncTask<P, Void, R> {

    /** Receives a file's tags; each is null when the file has none or can't be read. */
    public interface Listener {
        void onTrackMetadata(String title, String album, String artist, String year);
    }

    /** The title, artist, album and year of the retriever's data source, as an item without a path. */
    static AudioItem readTags(MediaMetadataRetriever retriever) {
        AudioItem tags = new AudioItem(null, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                null, null);
        tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return tags;
    }

    /** Frees the retriever and, when there is one, the file it read; the tags are read by then. */
    static void release(MediaMetadataRetriever retriever, Closeable file) {
        try {
            retriever.release();
            if (file != null) {
                file.close();
            }
        } catch (IOException ignored) {
            // nothing is left to read from them
        }
    }

    /**
     * Hands a file's tags (null when it can't be read) to whichever listener the task has. A MetadataListener gets
     * them as the item, with no stream info.
     */
    static void deliverTags(AudioItem tags, Listener listener, MetadataListener metadataListener) {
        if (listener != null) {
            if (tags == null) {
                listener.onTrackMetadata(null, null, null, null);
            } else {
                listener.onTrackMetadata(tags.title, tags.album, tags.artist, tags.year);
            }
        } else if (metadataListener != null) {
            metadataListener.onTrackInfo(tags, ShoutcastInfo.empty());
        }
    }
}
