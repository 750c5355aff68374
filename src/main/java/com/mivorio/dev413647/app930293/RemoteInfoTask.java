/*
 * Fetches a remote track's tags in the background. The retriever opens the URL, the inherited
 * readTags turns its tags into an AudioItem, and onPostExecute hands the result to whichever
 * listener the chosen constructor set.
 */
package com.mivorio.dev413647.app930293;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote audio file, given as its URL. */
public class RemoteInfoTask extends MetadataFetchTask<String, AudioItem> {
    private final Listener listener;
    private final MetadataListener metadataListener;

    public RemoteInfoTask(Listener listener) {
        this.listener = listener;
        this.metadataListener = null;
    }

    public RemoteInfoTask(MetadataListener metadataListener) {
        this.listener = null;
        this.metadataListener = metadataListener;
    }

    @Override
    protected AudioItem doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first URL is read, and the empty header map adds no request headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A URL that the retriever cannot open throws a RuntimeException, and the task then
            // delivers null instead of tags.
            return null;
        } finally {
            release(retriever, null);
        }
    }

    @Override
    protected void onPostExecute(AudioItem tags) {
        deliverTags(tags, listener, metadataListener);
    }
}
