/*
 * Reads an asset's tags off the main thread and hands them to a listener. doInBackground opens a
 * MediaMetadataRetriever on the descriptor's byte range and reads the tags into an AudioItem.
 * onPostExecute passes that AudioItem, or null if reading failed, to whichever of the two
 * listeners the constructor set.
 */
package com.mivorio.dev413647.app930293;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of an asset file, given as its open AssetFileDescriptor, which the task closes. */
public class AssetMetadataTask extends MetadataFetchTask<AssetFileDescriptor, AudioItem> {
    /**
     * Each constructor sets exactly one of these two fields and leaves the other null.
     */
    private final Listener listener;
    private final MetadataListener metadataListener;

    public AssetMetadataTask(Listener listener) {
        this.listener = listener;
        this.metadataListener = null;
    }

    public AssetMetadataTask(MetadataListener metadataListener) {
        this.listener = null;
        this.metadataListener = metadataListener;
    }

    @Override
    protected AudioItem doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset descriptor can cover only part of a larger file, so the offset and length
            // keep reading inside this asset.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Null stands for no tags.
            return null;
        } finally {
            release(retriever, descriptor);
        }
    }

    @Override
    protected void onPostExecute(AudioItem tags) {
        deliverTags(tags, listener, metadataListener);
    }
}
